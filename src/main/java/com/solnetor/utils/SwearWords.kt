package com.solnetor.utils

import android.content.Context
import com.solnetor.R
import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset

class SwearWords {
    companion object {
        private var words : Array<String> = arrayOf()
        fun getWords(context: Context) : Array<String> {
            // An empty result is never cached, so an empty resource is reread on every call.
            if (words.isNotEmpty()) {
                return words
            }

            val inputStream: InputStream = context.resources.openRawResource(R.raw.nono_words)
            val reader = BufferedReader( InputStreamReader(inputStream, Charset.forName("UTF-8")) )

            val lines = reader.readLines()
            for (line in lines) {
                // Each pass replaces words, so only the last line's comma-separated entries are
                // kept; a file like "a,b\nc" yields just ["c"].
                words = line.split(",").toTypedArray()
            }

            return words
        }
    }
}
