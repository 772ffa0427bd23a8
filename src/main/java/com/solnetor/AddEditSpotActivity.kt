/*
 * Lets a user create a new spot or edit one passed in the intent, with a title, a description, one
 * video link, up to five photos, up to three categories and a fixed map preview of its location. A
 * Spot extra switches the screen to edit mode and fills the form. New photos are kept as local
 * files in selectedPhotos, while photos already stored stay as URLs in spot.images, and both count
 * toward the limit. Saving validates the form, copies it into the Spot and marks it SUBMITTED.
 * Without new photos it writes the Spot straight to the "submittedSpots" Firestore collection;
 * otherwise it first uploads each file to Firebase Storage and writes once every upload has
 * reported back.
 */
package com.solnetor

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.MarkerOptions
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.storage.FirebaseStorage
import com.opensooq.supernova.gligar.GligarPicker
import com.solnetor.adapters.AddPhotosAdapter
import com.solnetor.adapters.CategoriesAdapter
import com.solnetor.adapters.CategoryTapped
import com.solnetor.common.Category
import com.solnetor.common.CommonKeys
import com.solnetor.common.ReviewState
import com.solnetor.model.firebase.Spot
import com.solnetor.model.firebase.SpotLocation
import com.solnetor.model.firebase.toLatLng
import com.solnetor.utils.HandyUtils
import com.solnetor.utils.HideKeyboardActivity
import com.solnetor.utils.sizeInMb
import com.solnetor.utils.textString
import java.io.File

/**
 * Implements CategoryTapped so the categories adapter can report taps back here, and
 * OnMapReadyCallback to draw the location preview.
 */
class AddEditSpotActivity : HideKeyboardActivity(), CategoryTapped,
    OnMapReadyCallback {

    private val TAG = "AddEdity"

    /**
     * Null when adding. In edit mode this same object is filled from the form on save, so removing
     * a stored image edits its images list directly.
     */
    private var spot: Spot? = null
    /**
     * When present, this overrides the spot's stored location on the map and in the saved spot.
     */
    private var spotLocation: SpotLocation? = null

    private lateinit var categories: List<Category>

    private lateinit var photosViewManager: RecyclerView.LayoutManager
    private lateinit var photosViewAdapter: RecyclerView.Adapter<*>
    private var _photosRecyclerView: RecyclerView? = null

    private lateinit var categoriesViewManager: RecyclerView.LayoutManager
    private lateinit var categoriesViewAdapter: RecyclerView.Adapter<*>
    private var _categoriesRecyclerView: RecyclerView? = null

    /**
     * Counts new files and stored image URLs together. For example, 2 stored and 1 picked leaves
     * room for 2.
     */
    private val MAX_IMAGES = 5
    private val PICKER_REQUEST_CODE = 69

    /**
     * Local files not uploaded yet. This list instance is shared with the photos adapter, so it is
     * changed in place and the adapter is then notified.
     */
    private var selectedPhotos = mutableListOf<File>()
    private var selectedCategories = mutableListOf<String>()

    /**
     * Decides whether a new document id and creation timestamp are made, and which texts the
     * dialogs show.
     */
    private var isEditing = false

    private val db = FirebaseFirestore.getInstance()
    private val storage = FirebaseStorage.getInstance()
    private lateinit var spotRef: CollectionReference

    /**
     * A single slot for whichever loading, error or success dialog was shown last.
     */
    private lateinit var alertDialog: AlertDialog

    private var finishedUploads: Int = 0
    /**
     * Maps each download URL to the index at which its file was picked, so order can be restored
     * after uploads finish out of order.
     */
    private val imgDownloadUrls = hashMapOf<String, Long>()
    private val YOUTUBE_REGEX = ("^(https?:\\/\\/)?" + "(www\\.)?" + "(m\\.)?" +
            "(youtube\\.com\\/watch|youtu.be\\/)" + ".+").toRegex()

    private var map: GoogleMap? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        setContentView(R.layout.activity_add_edit_spot)

        categories = Category.getCategories(this)

        // as? yields null both when the extra is missing and when it is not a Spot.
        spot = intent.getParcelableExtra<Parcelable>(CommonKeys.EXTRA_SPOT) as? Spot
        populateFieldsIfSpotExists()

        // spot must already be read here, because the photo adapter is handed spot.images at this
        // point.
        configurePhotoRecyclerView()

        configureCategoriesRecyclerView()

        findViewById<CardView>(R.id.saveUpdateContainer).setOnClickListener {
            saveOrUpdateSpot()
        }

        findViewById<CardView>(R.id.addOrEditBackBtn).setOnClickListener {
            finish()
        }

        findViewById<Button>(R.id.addEditSpotCancelBtn).setOnClickListener {
            finish()
        }

        // Nothing above reads this flag, but saving and every dialog do.
        isEditing = this.spot != null
        window.navigationBarColor = ContextCompat.getColor(this, R.color.colorPrimary)

        spotLocation = intent.getParcelableExtra<Parcelable>(CommonKeys.EXTRA_SPOT_LOCATION) as? SpotLocation

        // MapView needs onCreate forwarded before getMapAsync. The map then reports to onMapReady.
        findViewById<MapView>(R.id.addEditSpotMapView).onCreate(savedInstanceState)
        findViewById<MapView>(R.id.addEditSpotMapView).getMapAsync(this)

        spotRef = db.collection("submittedSpots")

        findViewById<EditText>(R.id.spotDescriptionEditText).addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Shows the current length after each edit, e.g. 57 characters gives "57/200".
                // This listener only displays the count.
                findViewById<TextView>(R.id.descriptionRemainingCharsLabel).text =
                    "${s?.length}/200"
            }

            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }
        })
    }

    /**
     * Once the signed-in user is known, the form is refilled only if that user created the spot,
     * which replaces anything typed so far.
     */
    override fun onFirebaseUserUpdated() {
        super.onFirebaseUserUpdated()
        if (this.spot != null && this.firebaseUser?.uid == this.spot?.creator)
            populateFieldsIfSpotExists();
    }

    /**
     * Does nothing in add mode.
     */
    private fun populateFieldsIfSpotExists() {
        if (this.spot != null) {
            findViewById<EditText>(R.id.spotTitleEditText).setText(this.spot!!.title)
            findViewById<EditText>(R.id.spotDescriptionEditText).setText(this.spot!!.description)
            // Only the first video has a field; saving writes the field back.
            findViewById<EditText>(R.id.spotVideoEditText).setText(this.spot!!.videos.firstOrNull() ?: "")

            // Filled in place: the categories adapter holds this same list instance.
            selectedCategories.clear()
            selectedCategories.addAll(this.spot!!.categories)
        }
    }

    private fun configurePhotoRecyclerView() {
        photosViewManager = LinearLayoutManager(applicationContext, RecyclerView.HORIZONTAL, false)
        // Both lists are passed by reference. onActivityResult and both removeImage overloads
        // change them in place, then notify this adapter.
        photosViewAdapter =
            AddPhotosAdapter(selectedPhotos, this.spot?.images ?: emptyList(), this)

        _photosRecyclerView = findViewById<RecyclerView>(R.id.spotPhotosRecyclerView).apply {
            setHasFixedSize(true)
            layoutManager = photosViewManager
            adapter = photosViewAdapter
        }
    }

    private fun configureCategoriesRecyclerView() {
        categoriesViewManager = GridLayoutManager(applicationContext, 3, RecyclerView.VERTICAL, false)

        // A quarter of the width divided by 3.5 per cell. For example, 1080 px gives about 308.6
        // px, which is converted to dp for cellWidth in a 3-column grid.
        val columnWidth = resources.displayMetrics.widthPixels / 3.5
        categoriesViewAdapter =
            CategoriesAdapter(
                categories, selectedCategories, this, this,
                20F, 10F, 30F,
                cellWidth = HandyUtils.convertPixelsToDp(
                    columnWidth.toFloat(),
                    applicationContext
                )
            )

        _categoriesRecyclerView =
            findViewById<RecyclerView>(R.id.spotCategoriesRecyclerView).apply {
                setHasFixedSize(true)
                layoutManager = categoriesViewManager
                adapter = categoriesViewAdapter
            }
    }

    /**
     * Runs all four checks without stopping early, so every failing field shows its error and
     * every passing field hides a stale one.
     */
    private fun checkForErrors(): Boolean {
        var isCorrect = true

        if (!isSpotTitleCorrect()) {
            isCorrect = false
            findViewById<LinearLayout>(R.id.spotTitleErrorContainer).visibility =
                View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.spotTitleErrorContainer).visibility = View.GONE
        }

        if (!areSpotPhotosCorrect()) {
            isCorrect = false
            findViewById<LinearLayout>(R.id.spotPhotosErrorContainer).visibility =
                View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.spotPhotosErrorContainer).visibility = View.GONE
        }

        if (!isSpotVideoLinkCorrect()) {
            isCorrect = false
            findViewById<LinearLayout>(R.id.spotVideoErrorContainer).visibility =
                View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.spotVideoErrorContainer).visibility = View.GONE
        }

        if (!areSpotCategoriesCorrect()) {
            isCorrect = false
            findViewById<LinearLayout>(R.id.categoriesErrorContainer).visibility =
                View.VISIBLE
        } else {
            findViewById<LinearLayout>(R.id.categoriesErrorContainer).visibility = View.GONE
        }

        return isCorrect
    }

    /**
     * Does nothing once the limit is reached. Otherwise the picker is capped at the remaining
     * slots, e.g. 5 - 3 = 2.
     */
    fun addImage() {
        if (getAllSelectedSpotsSize() < MAX_IMAGES) {
            GligarPicker().requestCode(PICKER_REQUEST_CODE)
                .limit(MAX_IMAGES - getAllSelectedSpotsSize()).withActivity(this).show()
        }

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // A cancelled pick leaves the selection unchanged.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            PICKER_REQUEST_CODE -> {
                val returnedValue = data?.extras?.getStringArray("images")

                returnedValue?.let { imgs ->
                    if (imgs.isNotEmpty()) {
                        val imgFiles = imgs.map { File(it) }
                        // Keeps files of at most 20 MB. For example, if 3 are picked and one is 25
                        // MB, 2 are added and the dialog explains the rejected one.
                        val validImgs = imgFiles.filter {
                            return@filter it.sizeInMb <= 20
                        }

                        this.selectedPhotos.addAll(validImgs)
                        if (validImgs.size < imgs.size) {
                            // we have an invalid file
                            showErrorDialog(getString(R.string.invalid_images), R.string.invalid_imgs_dialog_title)

                        }
                        photosViewAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    /**
     * Removes a newly picked local file that has not been uploaded yet.
     */
    fun removeImage(image: File) {
        this.selectedPhotos.remove(image)
        photosViewAdapter.notifyDataSetChanged()
    }

    /**
     * Removes an already stored URL from the spot itself, so it is absent from the document on the
     * next save.
     */
    fun removeImage(image: String) {
        this.spot?.images?.remove(image)
        photosViewAdapter.notifyDataSetChanged()
    }

    private fun saveOrUpdateSpot() {
        // Shown before validation. On failure it is hidden and the error dialog takes its place in
        // alertDialog.
        showLoadingDialog()

        if (!checkForErrors()) {
            hideLoadingDialog()
            showErrorDialog(getString(R.string.fix_errors_on_screen))
            return
        }

        // In edit mode, the passed Spot is modified in place rather than copied.
        val spot = if (this.spot == null) Spot() else this.spot

        spot!!.title = findViewById<EditText>(R.id.spotTitleEditText).textString()
        spot.description = findViewById<EditText>(R.id.spotDescriptionEditText).textString()
        // Assigns the live list instance that categoryTapped keeps changing.
        spot.categories = this.selectedCategories

        val videoLink = findViewById<EditText>(R.id.spotVideoEditText).textString()
        // Any text replaces all previous videos with this one link. An empty field stores no
        // video.
        val videoLinks: List<String> = if (videoLink.isEmpty()) emptyList() else listOf(videoLink)
        spot.videos = videoLinks.toMutableList()

        // The creator is set to the current user's uid on every save, including edits.
        spot.creator = user!!.uid

        // Without a location extra, an edited spot keeps the location it already has.
        if (this.spotLocation != null)
            spot.location = this.spotLocation!!

        if (!isEditing) spot.creationDateTimestamp = Timestamp.now()
        spot.lastUpdateTimestamp = Timestamp.now()
        spot.lastUpdatePlatform = "Android"
        // Every save, including an edit, returns the spot to SUBMITTED.
        spot.currentState = ReviewState.SUBMITTED

        saveSpot(spot);
    }

    private fun saveSpot(spot: Spot) {
        // get spot id
        if (!isEditing) {
            // Creates only a local reference to obtain a generated id; nothing is written yet.
            // Edits keep their existing id.
            val spotDoc = spotRef.document()
            spot.id = spotDoc.id
        }

        // upload imgs if there is at least one
        if (this.selectedPhotos.size > 0)
            saveImages(spot)
        else
            saveSpotAfterUploadingImages(spot)
    }

    private fun saveImages(spot: Spot) {
        val storageRef = storage.reference
        // A save after a failed one counts and orders this attempt's uploads only.
        finishedUploads = 0
        imgDownloadUrls.clear()

        for ((index, selectedImg) in this.selectedPhotos.withIndex()) {
            // The pick index keeps names from the same millisecond apart and orders the images as
            // they were picked.
            val currentTime: Long = System.currentTimeMillis()
            // Path shape is spotImgs/<spot id>/spot_<millis>_<index>.jpg. Every upload starts at
            // once, so completions can arrive in any order.
            val imgRef = storageRef.child("spotImgs").child(spot.id)
                .child("spot_${currentTime}_${index}.jpg")

            val uploadTask = imgRef.putFile(Uri.fromFile(selectedImg))

            // Turns a finished upload into a request for its download URL. Throwing makes the
            // chained task fail, which the listener below sees.
            uploadTask.continueWithTask {
                if (!it.isSuccessful) {
                    it.exception?.let { error ->
                        hideLoadingDialog()
                        showErrorDialog(getString(R.string.error_uploading_img))
                        throw  error
                    }
                }

                return@continueWithTask imgRef.downloadUrl
            }.addOnCompleteListener {
                if (it.isSuccessful) {
                    val uri: Uri = it.result
                    // The pick index travels with the URL so finishedUpload can restore pick
                    // order.
                    finishedUpload(pickIndex = index.toLong(), downloadUrl = uri.toString(), spot = spot)

                } else {
                    hideLoadingDialog()
                    showErrorDialog(getString(R.string.error_uploading_img))
                }
            }
        }
    }

    fun finishedUpload(pickIndex: Long, downloadUrl: String, spot: Spot) {
        finishedUploads++
        imgDownloadUrls[downloadUrl] = pickIndex

        // The spot is saved only when every selected file has reported success. If one upload
        // fails, the count never reaches the list size, so the spot is not written and the error
        // dialog is what remains until the next save.
        if (finishedUploads == this.selectedPhotos.size) {
            //ordering the imgs in the order they were picked
            val orderedImgUrls = imgDownloadUrls.toList().sortedBy { it.second }.toMap().keys.toList()

            // Appended after the stored images, so images kept from an earlier save stay first.
            spot.images.addAll(orderedImgUrls)
            saveSpotAfterUploadingImages(spot)
        }
    }

    private fun saveSpotAfterUploadingImages(spot: Spot) {
        // set writes the whole object under its id and replaces any existing document. The dialogs
        // below follow at once, without waiting for the write's result.
        spotRef.document(spot.id).set(spot)
        hideLoadingDialog()

        showSuccessDialog()
    }

    /**
     * Replaces alertDialog, so a later hideLoadingDialog call would act on this dialog.
     */
    private fun showErrorDialog(message: String, titleId: Int = R.string.spot_save_error_title) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(message)
        builder.setTitle(titleId)
        builder.setNegativeButton(
            R.string.okay
        ) { dialog, _ ->
            dialog.dismiss()
        }
        alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.setCancelable(true)
        alertDialog.show()
    }

    /**
     * Closing the dialog in any way, whether by the button, a tap outside or back, fires the
     * dismiss listener, which returns to MainActivity with FLAG_ACTIVITY_CLEAR_TOP.
     */
    private fun showSuccessDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(if (isEditing) R.string.update_spot_success else R.string.save_spot_success)
        builder.setTitle(if (isEditing) R.string.update_spot_title else R.string.save_spot_title)
        builder.setNegativeButton(
            R.string.alright
        ) { dialog, _ ->
            dialog.dismiss()
            val main = Intent(this, MainActivity::class.java)
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(main)
        }
        alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.setCancelable(true)
        alertDialog.setOnDismissListener {
            val main = Intent(this, MainActivity::class.java)
            main.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            startActivity(main)
        }
        alertDialog.show()
    }

    /**
     * Cannot be cancelled, so the user waits for the save. The message view exists only after
     * show, which is why it is looked up afterward.
     */
    private fun showLoadingDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setView(R.layout.search_progress)
        alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        alertDialog.show()
        alertDialog.findViewById<TextView>(R.id.loading_msg).text =
            if (isEditing) getString(R.string.updating_spot) else getString(R.string.saving_spot)
    }

    /**
     * Hides whichever dialog alertDialog refers to at the moment of the call.
     */
    fun hideLoadingDialog() {
        alertDialog.hide()
    }

    /**
     * Toggles a category by name. With 3 already selected, tapping a fourth is ignored, while
     * tapping a selected one still removes it.
     */
    override fun categoryTapped(category: Category) {
        val categoryName = category.name
        if (selectedCategories.contains(categoryName)) {
            selectedCategories.remove(categoryName)
        } else if (selectedCategories.size < 3) {
            selectedCategories.add(categoryName)
        }

        categoriesViewAdapter.notifyDataSetChanged()
    }

    private fun isSpotTitleCorrect(): Boolean {
        val title = findViewById<EditText>(R.id.spotTitleEditText)

        // A title made only of whitespace fails.
        return title.textString().isNotBlank()
    }

    /**
     * Stored images count, so an edit that keeps at least one stored image passes without new
     * picks.
     */
    private fun areSpotPhotosCorrect(): Boolean {
        return getAllSelectedSpotsSize() > 0
    }

    /**
     * Sum of new local files and stored image URLs.
     */
    private fun getAllSelectedSpotsSize(): Int {
        return this.selectedPhotos.size + (this.spot?.images?.size ?: 0)
    }

    private fun areSpotCategoriesCorrect(): Boolean {
        return selectedCategories.isNotEmpty()
    }

    /**
     * Only a full match passes, with surrounding spaces trimmed first. "youtube.com/watch?v=a"
     * passes, while "vimeo.com/1" fails.
     */
    private fun isSpotVideoLinkCorrect(): Boolean {
        val videoInput = findViewById<EditText>(R.id.spotVideoEditText)
        var videoLink = videoInput.textString()

        videoLink = videoLink.trim();
        // accept empty input (user didn't input video)
        if (videoLink.isEmpty()) return true

        // Group 4 is the required youtube.com/watch or youtu.be part; the scheme before it is optional.
        Log.i(TAG, "${(YOUTUBE_REGEX.matchEntire(videoLink))?.groups?.get(4)?.value != null} is YT")
        return (YOUTUBE_REGEX.matchEntire(videoLink))?.groups?.get(4)?.value != null
    }

    /**
     * Finishes directly, without asking to discard changes.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Gestures are off so the map only previews the spot. The location extra takes priority over
     * the spot's own location, and clear removes any earlier marker before the new one is added at
     * zoom 10.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        this.map = googleMap

        googleMap?.uiSettings?.isAllGesturesEnabled = false

        val spotLocation: SpotLocation? = this.spotLocation ?: this.spot!!.location

        val markerOpts =
            MarkerOptions().position(spotLocation!!.toLatLng()).icon(
                HandyUtils.bitmapDescriptorFromVector(applicationContext,
                    R.drawable.ic_spot_marker_default
                )
            )

        googleMap!!.clear()
        googleMap.addMarker(markerOpts)
        googleMap.moveCamera(
            CameraUpdateFactory.newLatLngZoom(
                markerOpts.position,
                10F
            )
        )
    }

    /**
     * MapView needs each activity lifecycle event forwarded to it. These overrides do that for
     * start, resume, pause, stop, destroy and low memory.
     */
    override fun onStart() {
        findViewById<MapView>(R.id.addEditSpotMapView).onStart()
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        findViewById<MapView>(R.id.addEditSpotMapView).onResume()
    }

    override fun onPause() {
        findViewById<MapView>(R.id.addEditSpotMapView).onPause()
        super.onPause()
    }

    override fun onStop() {
        findViewById<MapView>(R.id.addEditSpotMapView).onStop()
        super.onStop()
    }

    override fun onDestroy() {
        findViewById<MapView>(R.id.addEditSpotMapView).onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        findViewById<MapView>(R.id.addEditSpotMapView).onLowMemory()
    }
}
