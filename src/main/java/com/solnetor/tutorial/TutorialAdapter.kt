/*
 * Supplies a pager with six tutorial pages, all built up front in the constructor. Each page
 * carries its index under the "POSITION" argument, and getItem hands back the stored instance for
 * that index.
 */
package com.solnetor.tutorial

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class TutorialAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

    private val total = 6
    private val data = ArrayList<TutorialPageFragment>(total)

    init {
        for (position in 0 until total) {
            val page = TutorialPageFragment()
            val b = Bundle()
            b.putInt("POSITION", position)
            page.arguments = b
            data.add(page)
        }
    }

    /**
     * An index outside 0..5 throws IndexOutOfBoundsException from the list.
     */
    override fun getItem(position: Int): Fragment {
        return data[position]
    }

    override fun getCount(): Int {
        return total
    }
}
