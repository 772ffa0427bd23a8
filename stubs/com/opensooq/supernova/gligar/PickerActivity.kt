// Stand-in for Gligar's picker screen (not served here): lists the image files of the device's
// pictures folder; taps choose up to the limit, "Done" returns their absolute paths (RESULT_OK).
package com.opensooq.supernova.gligar

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import java.io.File

class PickerActivity : Activity() {
    lateinit var list: ListView
        private set
    lateinit var done: Button
        private set
    private var paths: List<String> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val limit = intent.getIntExtra(LIMIT, 1)
        val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        // Only image files lying directly in the public Pictures folder are offered, listed by
        // file name, rather than the device's whole gallery that Gligar's picker browses.
        paths = dir.listFiles().orEmpty()
            .filter { it.isFile && it.extension.lowercase() in EXTENSIONS }
            .sortedBy { it.name }
            .map { it.absolutePath }

        list = ListView(this).apply {
            choiceMode = ListView.CHOICE_MODE_MULTIPLE
            adapter = ArrayAdapter(this@PickerActivity, android.R.layout.simple_list_item_multiple_choice,
                paths.map { File(it).name })
            // A tap beyond the limit is undone.
            setOnItemClickListener { _, _, position, _ ->
                if (checkedItemCount > limit) setItemChecked(position, false)
            }
        }
        done = Button(this).apply {
            text = "Done"
            setOnClickListener { returnChosen() }
        }
        val root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        root.addView(done, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.WRAP_CONTENT))
        root.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    private fun returnChosen() {
        val checked = list.checkedItemPositions
        val chosen = paths.indices.filter { checked[it] }.map { paths[it] }
        setResult(RESULT_OK, Intent().putExtra(GligarPicker.IMAGES_RESULT, chosen.toTypedArray()))
        finish()
    }

    companion object {
        const val LIMIT = "limit"
        private val EXTENSIONS = setOf("jpg", "jpeg", "png", "webp")
    }
}
