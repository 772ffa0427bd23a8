/*
 * Reads a raw text resource once, splits it into words, and caches the result in a
 * companion-object array, so later calls return the same array without reading the resource again.
 */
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
            // An empty cache counts as not yet loaded, so an empty resource is read again on each
            // call.
            if (words.isNotEmpty()) {
                return words
            }

            val inputStream: InputStream = context.resources.openRawResource(R.raw.nono_words)
            val reader = BufferedReader( InputStreamReader(inputStream, Charset.forName("UTF-8")) )

            val lines = reader.readLines()
            // Every line's comma-separated entries are kept; "a,b\nc" yields ["a", "b", "c"].
            words = lines.flatMap { it.split(",") }.toTypedArray()

            return words
        }
    }
}
