/*
 * Hosts the tutorial pages in a LiquidPager filled by TutorialAdapter, and turns the back button
 * into a step back through those pages.
 */
package com.solnetor

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.cuberto.liquid_swipe.LiquidPager
import com.solnetor.tutorial.TutorialAdapter

import kotlin.math.max

class TutorialContainerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_tutorial_container)

        val liquidPager = findViewById<LiquidPager>(R.id.liquidViewPager)

        liquidPager?.let {
            liquidPager.adapter = TutorialAdapter(supportFragmentManager)
        }
    }

    override fun onBackPressed() {
        findViewById<LiquidPager>(R.id.liquidViewPager)?.let {
            // Going from page 2, back moves to page 1, then 0, then stays at 0, so back never
            // closes this activity.
            it.currentItem = max(it.currentItem - 1, 0)
        }
    }

}
