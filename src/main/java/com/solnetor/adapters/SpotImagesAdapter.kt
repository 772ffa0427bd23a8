/*
 * Lists image URLs as thumbnails for SpotDetailsActivity, loads each with Glide, and outlines the
 * one whose position equals the activity's selectedImageIndex. A tap hands the tapped URL back
 * through selectImage. The activity owns the selection index, so the outline is decided only at
 * bind time and changes only when the adapter rebinds.
 */
package com.solnetor.adapters

import android.view.View
import android.view.ViewGroup
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.solnetor.R
import com.solnetor.SpotDetailsActivity
import com.solnetor.utils.HandyUtils
import com.solnetor.utils.inflate

class SpotImagesAdapter(private val imageUrls: List<String>,
                        private val parent: SpotDetailsActivity) : RecyclerView.Adapter<SpotImagesAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        val inflatedView = parent.inflate(R.layout.image_item, false)
        return MyViewHolder(inflatedView)
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val itemPhoto = imageUrls[position]
        // Selection is by position while taps report the URL, so two identical URLs give the same
        // click result, but only one of them can be outlined.
        holder.bindItems(itemPhoto, position == parent.selectedImageIndex, parent)
    }

    override fun getItemCount(): Int {
        return imageUrls.size
    }

    class MyViewHolder(val v: View) : RecyclerView.ViewHolder(v) {
        val TAG = "SpotImageAdaptery"
        var view: View = v
        var imageView: RoundedImageView
        var imageContainer: CardView
        var imageUrl = ""
        init {
            imageView = view.findViewById(R.id.image)
            imageContainer = view.findViewById(R.id.imageContainer)
        }

        fun bindItems(imageUrl: String, showBorder: Boolean, parent: SpotDetailsActivity) {
            this.imageUrl = imageUrl

            imageContainer.setOnClickListener{
                parent.selectImage(imageUrl)
            }

            // Glide receives the application context, so this load is not tied to the activity's
            // lifecycle; the placeholder drawable shows until the image is loaded.
            Glide.with(parent.applicationContext)
                .load(imageUrl)
                .placeholder(R.drawable.ic_loading_image)
                .into(imageView)

            // Both branches set color, width and padding because the holder is reused; without the
            // else branch, a recycled view would keep the accent border. A selected image gets a 2
            // dp border in colorAccent with 2 px padding on each side.
            if(showBorder) {
                val borderSize = HandyUtils.convertDpToPixel(2f, parent.applicationContext).toInt()
                imageView.borderColor = ContextCompat.getColor(parent.applicationContext, R.color.colorAccent)
                imageView.borderWidth = borderSize.toFloat()
                imageView.setPadding(2, 2, 2, 2)
            }
            else {
                val borderSize = HandyUtils.convertDpToPixel(0f, parent.applicationContext).toInt()
                imageView.borderColor = ContextCompat.getColor(parent.applicationContext, R.color.transparent)
                imageView.borderWidth = borderSize.toFloat()
                imageView.setPadding(borderSize, borderSize, borderSize, borderSize)
            }
            imageView.requestLayout()
            imageContainer.requestLayout()
        }
    }
}
