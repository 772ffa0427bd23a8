/*
 * Feeds a profile's RecyclerView with square cards: one header card at position 0 showing the spot
 * and like counts, then one card per spot. getItemViewType marks position 0 as type 0 and every
 * other position as type 1, onCreateViewHolder inflates the matching layout, and onBindViewHolder
 * passes data to that holder's bindItems. Spot cards read review state and ownership from the
 * hosting ProfileFragment and send taps back to it.
 */
package com.solnetor.adapters

import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.makeramen.roundedimageview.RoundedImageView
import com.solnetor.ProfileFragment
import com.solnetor.R
import com.solnetor.common.ReviewState
import com.solnetor.model.firebase.Spot
import com.solnetor.utils.HandyUtils
import com.solnetor.utils.inflate

/**
 * Spots appear in list order after the header; width is the card side in dp.
 */
class SpotOverviewAdapter(
    private val spots: List<Spot>,
    private val likeCount: Int,
    private val width: Float,
    private val parent: ProfileFragment
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * viewType 0 gets the count header layout, any other value a spot card layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 0) {
            return SpotCountViewHolder(
                parent.inflate(
                    R.layout.spot_count_item,
                    false
                )
            )
        }
        return SpotOverviewViewHolder(
            parent.inflate(
                R.layout.spot_overview_item,
                false
            )
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The context is force-unwrapped, so binding needs the fragment to be attached; the dp
        // width becomes a truncated pixel size shared by both card types.
        val w = HandyUtils.convertDpToPixel(width, parent.context!!).toInt()
        if (holder.itemViewType == 0) {
            val countHolder = holder as SpotCountViewHolder
            countHolder.bindItems(spots.size, parent.likeCount, parent, width, w)
        } else {
            // Position 0 is the count header, so spots are shifted by one
            val spotItem = spots[position - 1]
            val spotHolder = holder as SpotOverviewViewHolder
            spotHolder.bindItems(spotItem, parent, width, w)
        }


    }

    override fun getItemViewType(position: Int): Int {

        if (position == 0) {
            return 0
        }
        return 1
    }

    override fun getItemCount(): Int {
        // The extra row is the header, so an empty spot list still shows a header reading 0.
        return spots.size + 1
    }

    class SpotCountViewHolder(val v: View) : RecyclerView.ViewHolder(v) {
        val TAG = "SpotOverviewAdaptery"
        var view: View = v
        var spotCountNumberLabel: TextView
        var likeCountLabel: TextView
        var container: CardView

        init {
            spotCountNumberLabel = v.findViewById(R.id.spotCountNumber)
            likeCountLabel = view.findViewById(R.id.spotCountLikeCount)
            container = view.findViewById(R.id.spotCountItemContainer)
        }

        /**
         * likeCount 1 uses nr_like, 5 uses nr_likes, and 0 or less clears the label instead of
         * showing a count.
         */
        fun bindItems(spotCount: Int, likeCount: Int, parent: ProfileFragment, width: Float, widthInPx:Int) {
            var likePart = parent.getString(R.string.nr_like)
            val likesPart = parent.getString(R.string.nr_likes)
            if(likeCount>1) {
                likePart = likesPart
            }
            if(likeCount>0) {
                likeCountLabel.text = String.format(likePart, HandyUtils.formatCount(likeCount))
            } else {
                likeCountLabel.text = ""
            }
            spotCountNumberLabel.text = spotCount.toString()

            // Equal width and height keep the header square; requestLayout makes the new size
            // apply to a recycled view.
            container.layoutParams.width= widthInPx
            container.layoutParams.height= widthInPx
            container.requestLayout()
        }
    }

    class SpotOverviewViewHolder(val v: View) : RecyclerView.ViewHolder(v) {
        val TAG = "SpotOverviewAdaptery"
        var view: View = v
        var imageView: RoundedImageView
        var reviewLabel: TextView
        var spotLabel: TextView
        var reviewStateIndicator: CardView
        var reviewContainer: LinearLayout
        var container: CardView

        init {
            imageView = v.findViewById(R.id.spotOverviewSpotImg)
            reviewLabel = view.findViewById(R.id.spotOverviewReviewLabel)
            reviewStateIndicator = view.findViewById(R.id.spotOverviewReviewIndicator)
            spotLabel = view.findViewById(R.id.spotOverviewSpotTitleLabel)
            reviewContainer = view.findViewById(R.id.reviewContainer)
            container = view.findViewById(R.id.spotOverviewItemContainer)
        }

        fun bindItems(spot: Spot, parent: ProfileFragment, width: Float, widthInPx: Int) {
            // getValue throws if currentState has no entry in the review state map, so every
            // stored state must be present there.
            val state = ReviewState.getReviewStates(parent.context!!).getValue(spot.currentState)
            // Only the first image is shown, so the spot needs at least one; Glide decodes it at
            // the card's square pixel size.
            Glide.with(itemView.context)
                .load(spot.images[0])
                .apply(RequestOptions().override(widthInPx, widthInPx))
                .into(imageView)
            spotLabel.text = spot.title
            reviewLabel.text = state.description
            reviewLabel.setTextColor(state.color)
            reviewStateIndicator.setCardBackgroundColor(state.color)
            // Review status is shown only on the user's own profile; GONE also removes its space.
            if (parent.isOwnProfile) {
                reviewContainer.visibility = View.VISIBLE
            } else {
                reviewContainer.visibility = View.GONE
            }
            val w = HandyUtils.convertDpToPixel(width, parent.context!!).toInt()
            container.layoutParams.width = w
            container.layoutParams.height = w
            container.requestLayout()
            // The listener captures this bind's spot, so a recycled holder opens the spot it was
            // last bound to.
            container.setOnClickListener { parent.showSpot(spot)}
        }
    }
}
