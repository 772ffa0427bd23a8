/*
 * Shows a list of Category items as cards in a RecyclerView, outlines those whose name appears in
 * selectedCategories, and reports card taps to an optional CategoryTapped receiver.
 * onBindViewHolder works out the selection flag for each position. It then passes that flag, the
 * category and the adapter's optional sizes to MyViewHolder.bindItems, which fills in views the
 * holder looked up once when it was created. Sizes left null keep whatever the inflated layout
 * defines.
 */
package com.solnetor.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.solnetor.R
import com.solnetor.common.Category
import com.solnetor.utils.HandyUtils
import com.solnetor.utils.inflate

class CategoriesAdapter(private val categories: List<Category>,
                        private val selectedCategories: List<String> = emptyList(),
                        private val parent: CategoryTapped? = null,
                        private val context: Context,
                        private val iconSize: Float? = null,
                        private val textSize: Float? = null,
                        private val cellHeight: Float? = null,
                        private val cellWidth: Float? = null) : RecyclerView.Adapter<CategoriesAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflatedView = parent.inflate(R.layout.category_item, false)
        return MyViewHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemCategory = categories[position]
        // Selection matches by name, not object identity, using a linear scan; an empty
        // selectedCategories outlines nothing, and duplicate names change nothing.
        val selected = selectedCategories.any { it == itemCategory.name }

        holder.bindItems(itemCategory, selected, context, parent, iconSize, textSize, cellHeight, cellWidth)
    }

    override fun getItemCount(): Int {
        return categories.size
    }

    class MyViewHolder(val v: View) : RecyclerView.ViewHolder(v) {
        var view: View = v
        var labelTextView: TextView
        var iconImageView: ImageView
        var iconImageContainer: CardView
        var backgroundView: CardView
        var border: ImageView
        var category: Category? = null


        init {
            labelTextView = view.findViewById(R.id.categoryLabel)
            iconImageView = view.findViewById(R.id.categoryIconView)
            iconImageContainer = view.findViewById(R.id.categoryIconContainer)
            backgroundView = view.findViewById(R.id.categoryBackground)
            border = view.findViewById(R.id.categoryBorder)

        }



        /**
         * Each optional argument that is null skips its block entirely. The adapter passes the
         * same values on every bind, so recycled holders all receive consistent sizing.
         */
        fun bindItems(category: Category, isActive: Boolean, context: Context, parent: CategoryTapped? = null,
                      iconSize: Float? = null, textSize: Float? = null,cellHeight: Float? = null, cellWidth: Float? = null) {

            this.category = category
            this.labelTextView.text = category.displayName
            this.iconImageView.setImageDrawable(category.icon)
            this.backgroundView.setCardBackgroundColor(category.bgColor)


            // The click listener is attached only when a receiver exists; with none, tapping the
            // card does nothing here.
            parent?.apply {

                backgroundView.setOnClickListener {
                    categoryTapped(category)
                }
            }



            // The icon container is made square from a single value, truncated to Int; for
            // example, a converted size of 48.7 px sets both width and height to 48.
            iconSize?.apply {
                val height = HandyUtils.convertDpToPixel(this, context).toInt()
                iconImageContainer.layoutParams.height = height
                iconImageContainer.layoutParams.width = height
                iconImageContainer.requestLayout()
            }

            cellWidth?.apply {
                val width = HandyUtils.convertDpToPixel(this, context).toInt()
                backgroundView.layoutParams.width = width
                  backgroundView.requestLayout()
            }

            // The corner radius is half the height, so the card's ends are fully rounded; for
            // example, a height of 40 px gives a radius of 20.
            cellHeight?.apply {
                val height = HandyUtils.convertDpToPixel(this, context).toInt()
                backgroundView.layoutParams.height = height
                backgroundView.radius = height/2f
                backgroundView.requestLayout()
            }

            // TextView.textSize treats a bare float as sp, so this value does not go through the
            // pixel conversion used for the sizes above.
            textSize?.apply {
                labelTextView.textSize = this
                labelTextView.requestLayout()

            }


            // Visibility is set in both branches because holders are recycled; otherwise a border
            // left VISIBLE from an earlier selected item would persist.
            if(isActive) {
                border.visibility = View.VISIBLE
            }
            else {
                border.visibility = View.GONE
            }


        }
    }
}
