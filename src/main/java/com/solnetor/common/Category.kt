/*
 * Builds the fixed list of eleven spot categories, each pairing a lookup name, a display label, a
 * resolved color and a drawable from app resources. The companion's getCategories needs a Context
 * to resolve those resources. It returns a new mutable list on every call, always in the same
 * order.
 */
package com.solnetor.common

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.solnetor.R

/**
 * Spot category
 */

class Category(val name: String, val displayName: String, val bgColor: Int, val icon: Drawable){

    companion object {
        /**
         * Each call creates a fresh list and resolves every color and drawable again, so a caller
         * can add, remove or reorder entries without affecting lists returned to other callers.
         */
        fun getCategories(context: Context): MutableList<Category> {
            val categories = mutableListOf<Category>()

            // The !! means a missing drawable throws a NullPointerException here, so every
            // returned category always has an icon.
            categories.add(Category("bando", "Bando",
                    ContextCompat.getColor(context, R.color.category_bando),
                    ContextCompat.getDrawable(context, R.drawable.category_bando)!!))
            categories.add(Category("city", "City",
                    ContextCompat.getColor(context, R.color.category_city),
                    ContextCompat.getDrawable(context, R.drawable.category_city)!!))
            categories.add(Category("forest", "Forest",
                    ContextCompat.getColor(context, R.color.category_forest),
                    ContextCompat.getDrawable(context, R.drawable.category_forest)!!))
            categories.add(Category("grass", "Grass",
                    ContextCompat.getColor(context, R.color.category_grass),
                    ContextCompat.getDrawable(context, R.drawable.category_grass)!!))
            categories.add(Category("landmark", "Landmark",
                    ContextCompat.getColor(context, R.color.category_landmark),
                    ContextCompat.getDrawable(context, R.drawable.category_landmark)!!))
            // The name may contain a space, as "long range" does, while the resource names use an
            // underscore, so name is not usable as a resource key.
            categories.add(Category("long range", "Long Range",
                    ContextCompat.getColor(context, R.color.category_long_range),
                    ContextCompat.getDrawable(context, R.drawable.category_long_range)!!))
            categories.add(Category("mountain", "Mountain",
                    ContextCompat.getColor(context, R.color.category_mountain),
                    ContextCompat.getDrawable(context, R.drawable.category_mountain)!!))
            categories.add(Category("racing", "Racing",
                    ContextCompat.getColor(context, R.color.category_racing),
                    ContextCompat.getDrawable(context, R.drawable.category_racing)!!))
            categories.add(Category("tree", "Tree",
                    ContextCompat.getColor(context, R.color.category_tree),
                    ContextCompat.getDrawable(context, R.drawable.category_tree)!!))
            categories.add(Category("water", "Water",
                    ContextCompat.getColor(context, R.color.category_water),
                    ContextCompat.getDrawable(context, R.drawable.category_water)!!))
            categories.add(Category("beach", "Beach",
                    ContextCompat.getColor(context, R.color.category_beach),
                    ContextCompat.getDrawable(context, R.drawable.category_beach)!!))
            // List order is the order of the add calls, so beach comes last rather than in
            // alphabetical position.
            return categories
        }
    }
}
