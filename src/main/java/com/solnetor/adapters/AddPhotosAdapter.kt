package com.solnetor.adapters

import android.view.View
import android.view.ViewGroup

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.makeramen.roundedimageview.RoundedImageView
import com.solnetor.AddEditSpotActivity
import com.solnetor.R
import com.solnetor.utils.inflate

import java.io.File

/**
 * Shows already uploaded photos (as strings) first, then newly picked files, with an "add" tile at
 * the front while fewer than MAX_IMAGES are present.
 */
class AddPhotosAdapter(private val photos: List<File>, private val alreadyAddedPhotos: List<String>, private val parent: AddEditSpotActivity): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val MAX_IMAGES = 5

    override fun getItemViewType(position: Int): Int {
        // Only position 0 can be the add tile, and only while the total is below the limit; at the
        // limit every position is a photo.
        return if(position == 0 && photos.size + alreadyAddedPhotos.size < MAX_IMAGES){
            /**
             * If there are less than MAX_IMAGE number of images then additional view
             * will be shown which will say whether user want to add more images
             */
            0
        }else{
            1
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if(viewType==0){
            AddPhotoViewHolder(parent.inflate(R.layout.add_photo_item, false))
        }else{
            AddedPhotoViewHolder(parent.inflate(R.layout.added_photo_item, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        var pos = position
        // Must use the same limit test as getItemViewType and getItemCount, or positions shift and
        // the lookups below go out of range.
        var showMoreView = if(photos.size + alreadyAddedPhotos.size < MAX_IMAGES){
            /**
             * If there are less than MAX_IMAGE number of images then additional view
             * will be shown which will say whether user want to add more images
             */
            true
        }else{
            false
        }
        if(holder.itemViewType==0){
            (holder as AddPhotoViewHolder).bindItems(parent)
        }else{
            // Shifts past the add tile so pos indexes the photo list; e.g. with two uploaded and
            // one new photo, adapter position 3 becomes pos 2, which maps to photos[0].
            if(showMoreView) pos -- // decrement position as first view is for showing whether user wants to add more images
            if (pos <= alreadyAddedPhotos.size - 1){
                val image = alreadyAddedPhotos.get(pos)
                (holder as AddedPhotoViewHolder).bindItems(image, parent)
            }else{
                val image = photos.get(pos - alreadyAddedPhotos.size)
                (holder as AddedPhotoViewHolder).bindItems(image, parent)
            }
        }
    }

    override fun getItemCount(): Int {
        // Counts one extra item for the add tile while below the limit; e.g. 3 photos give 4
        // items, 5 photos give 5.
        return if(photos.size + alreadyAddedPhotos.size < MAX_IMAGES){
            /**
             * If there are less than MAX_IMAGE number of images then additional view
             * will be shown which will say whether user want to add more images
             */
            photos.size + alreadyAddedPhotos.size + 1
        }else{
            photos.size + alreadyAddedPhotos.size
        }
    }

    class AddPhotoViewHolder(val v: View): RecyclerView.ViewHolder(v){
        var view: View = v
        val TAG = "AddPhotosAdaptery"
        var cardContainer: CardView = view.findViewById(R.id.addPhotoContainer)

        fun bindItems(parent: AddEditSpotActivity){
            cardContainer.setOnClickListener {
                parent.addImage()
            }
        }

    }

    class AddedPhotoViewHolder(val v: View): RecyclerView.ViewHolder(v) {
        var view: View = v
        val TAG = "AddPhotosAdaptery"
        var imageView: RoundedImageView
        var deleteBtn: CardView

        init{
            imageView = view.findViewById(R.id.photoImgView)
            deleteBtn = view.findViewById(R.id.clearPhotoBtn)
        }

        fun bindItems(image: File, parent: AddEditSpotActivity){
            // Loads with the application context, so the request is not bound to the activity
            // lifecycle.
            Glide.with(parent.applicationContext)
                    .load(image)
                    .placeholder(R.drawable.ic_loading_image)
                    .into(imageView)

            // Removal is handed to the activity, which owns both photo lists.
            deleteBtn.setOnClickListener {
                parent.removeImage(image)
            }
        }

        /**
         * Overload for already uploaded photos, which are held as strings instead of files.
         */
        fun bindItems(image: String, parent: AddEditSpotActivity){
            Glide.with(parent.applicationContext)
                    .load(image)
                    .placeholder(R.drawable.ic_loading_image)
                    .into(imageView)

            deleteBtn.setOnClickListener {
                parent.removeImage(image)
            }

        }
    }



}
