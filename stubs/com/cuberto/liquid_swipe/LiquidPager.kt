// Stand-in for Cuberto's LiquidPager (not served here): the plain androidx ViewPager under that name,
// without the liquid swipe animation.
package com.cuberto.liquid_swipe

import android.content.Context
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

class LiquidPager @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    ViewPager(context, attrs)
