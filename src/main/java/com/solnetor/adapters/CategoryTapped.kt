/*
 * Callback through which CategoriesAdapter reports the Category whose card was tapped.
 */
package com.solnetor.adapters

import com.solnetor.common.Category

interface CategoryTapped {
    fun categoryTapped(category: Category)
}
