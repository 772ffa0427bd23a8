/*
 * Shows one submitted spot from Firestore. The spot comes from the launching intent, or is fetched
 * by id when only the id is passed. populateFields then fills the title, description, categories,
 * images, creator card, edit, report, delete, like and bucketlist controls, and for pro users the
 * weather and legal card. Rendering starts in onFirebaseUserUpdated. When no spot is held yet,
 * populateFields fetches it and runs again once the fetch succeeds. Like and bucketlist snapshot
 * listeners are gathered in spotListeners and removed at the start of each render and in onStop.
 * Like, bucketlist, report and delete actions write straight to Firestore, and the live listeners
 * redraw the buttons from the result.
 */
package com.solnetor

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.Log
import android.view.View

import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.firebase.Timestamp
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.ktx.analytics
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.DocumentReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.QuerySnapshot
import com.google.firebase.firestore.SetOptions
import com.google.firebase.ktx.Firebase
import com.kwabenaberko.openweathermaplib.implementation.OpenWeatherMapHelper
import com.kwabenaberko.openweathermaplib.implementation.callbacks.CurrentWeatherCallback
import com.kwabenaberko.openweathermaplib.models.currentweather.CurrentWeather
import com.solnetor.adapters.CategoriesAdapter
import com.solnetor.adapters.SpotImagesAdapter
import com.solnetor.common.CommonKeys
import com.solnetor.common.LegalRestriction
import com.solnetor.common.ReviewState
import com.solnetor.model.firebase.PushNotification
import com.solnetor.model.firebase.Spot
import com.solnetor.model.firebase.SolnetorUser
import com.solnetor.utils.HandyUtils
import com.solnetor.utils.removeListeners
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_spot_details.*

import java.util.HashMap

import kotlin.math.roundToInt

class SpotDetailsActivity : UserActivity() {
    private lateinit var firebaseAnalytics: FirebaseAnalytics

    /**
     * Tag passed to every Log call in this activity.
     */
    val TAG = "Detaily"
    /**
     * setWeatherInfo fills %s with the icon code of the first weather entry to get the icon image
     * address.
     */
    private val OPEN_WEATHER_MAP_URL = "https://openweathermap.org/img/w/%s.png"

    /**
     * Set only when the creator's profile loaded and is visible; the profile card's click handler
     * reads its uid at tap time.
     */
    private var spotter: SolnetorUser? = null

    /**
     * Set by selectImage from spot.images.indexOf, so it is -1 when the URL is not in the list.
     */
    var selectedImageIndex = 0

    private val db = FirebaseFirestore.getInstance()
    /**
     * Assigned in onCreate, like spotRef and likeRef; every Firestore read and write later goes
     * through them, so onCreate must run first.
     */
    private lateinit var userRef: CollectionReference

    /**
     * Document submittedSpots/{spotId}; its likes subcollection holds one document per user id.
     */
    private lateinit var spotRef: DocumentReference
    private lateinit var likeRef: CollectionReference

    /**
     * Null while no user is signed in, and then every bucketlist read and write through the ?.
     * calls does nothing.
     */
    var bucketlistRef: CollectionReference? = null

    private lateinit var _categoriesRecyclerView: RecyclerView
    private lateinit var categoriesViewAdapter: RecyclerView.Adapter<*>
    private lateinit var categoriesViewManager: RecyclerView.LayoutManager

    private lateinit var _imagesRecyclerView: RecyclerView
    private lateinit var imagesViewAdapter: RecyclerView.Adapter<*>
    private lateinit var imagesViewManager: RecyclerView.LayoutManager

    /**
     * Null until read from the intent or fetched; most methods use spot!! and rely on
     * populateFields having checked it first.
     */
    private var spot: Spot? = null
    /** Like and bucketlist listeners of the current render; they stop with the screen. */
    private val spotListeners = mutableListOf<ListenerRegistration>()

    /**
     * The like and bucketlist flags mirror the last snapshot state; the toggle methods use them to
     * choose between delete and write.
     */
    private var isSpotLiked = false
    private var isSpotOnBucketlist = false

    /**
     * Looked up by spot.airmapRestrictionColor in setRestrictions.
     */
    private lateinit var legalRestrictions: HashMap<String, LegalRestriction>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_spot_details)

        firebaseAnalytics = Firebase.analytics


        val bundle = Bundle()

        // as? gives null when the extra is missing or is not a Spot, and the id extra is used
        // instead.
        spot = intent.getParcelableExtra<Parcelable>(CommonKeys.EXTRA_SPOT) as? Spot
        // A passed spot wins over the id extra; with only an id, the first populateFields call
        // fetches the spot.
        val spotId = spot?.id ?: intent.getStringExtra(CommonKeys.EXTRA_SPOT_ID)
        bundle.putString("spotId", spotId)
        bundle.putString("platform", "android")

        // Logged with spotId and platform before anything is fetched, so a view counts even if
        // loading later fails.
        firebaseAnalytics.logEvent("view_spot", bundle)

        legalRestrictions = LegalRestriction.getRestrictions(applicationContext)

        userRef = db.collection("users")
        // Only references are built here; no read happens until populateFields or one of the
        // action methods runs.
        spotRef = db.collection("submittedSpots").document(spotId)
        likeRef = spotRef.collection("likes")

        // Same effect as onBackPressed: the activity just finishes.
        backBtn.setOnClickListener {
            finish()
        }
    }

    /**
     * Records the index of the tapped image and loads it into the large view with Glide. The whole
     * thumbnail list is then redrawn.
     */
    fun selectImage(imageUrl: String) {
        if (spot == null) return
        selectedImageIndex = spot!!.images.indexOf(imageUrl)
        Glide.with(applicationContext)
                .load(imageUrl)
                .placeholder(R.drawable.ic_loading_image)
                .into(selectedImageImgView)

        // imagesViewAdapter must already be set, which is why populateFields calls
        // configureImagesRecyclerView before the first selectImage.
        imagesViewAdapter.notifyDataSetChanged()
    }

    private fun loadSpot() {
        // The spinner stays visible until the complete listener below runs, which happens on
        // success and on failure alike.
        spotDetailLoadingBar.visibility = View.VISIBLE
        spotRef.get()
                .addOnCompleteListener {
                    // A failed fetch or a missing document leaves spot null and the screen empty,
                    // without fetching again.
                    spot = if (it.isSuccessful) it.result.toObject(Spot::class.java) else null
                    // spot is now non-null, so populateFields renders instead of calling loadSpot
                    // again.
                    if (spot != null) populateFields()
                    spotDetailLoadingBar.visibility = View.GONE
                }
                .addOnFailureListener {
                    // Only logs; the complete listener already hid the spinner for the same
                    // failure.
                    Log.e(TAG, it.message, it)
                }
    }

    /**
     * Central render. With no spot it only starts a fetch. Otherwise it drops the previous
     * listeners and rebuilds the bucketlist path for the current user. It then fills every view
     * and starts the async loads for the creator, likes, bucketlist and, for pro users, the
     * weather.
     */
    private fun populateFields() {
        if (spot == null) {
            loadSpot()
            return
        }
        spotListeners.removeListeners()


        // Local copy, so the null check still holds inside the branch.
        val user = user
        if (user != null) {
            // Bucketlist path is users/{uid}/bucketlist, with one document per spot id.
            bucketlistRef = userRef.document(user.uid).collection("bucketlist")
        } else {
            bucketlistRef = null
        }

        val s = spot!!
        spotNameLabel.text = s.title
        spotDescriptionLabel.text = s.description
        configureCategoriesRecyclerView()
        configureImagesRecyclerView()
        // Shows the first image in the large view; this runs after configureImagesRecyclerView
        // because selectImage notifies that adapter.
        selectImage(s.images[0])

        // Each of these calls reads spot directly; the loaders return at once and finish in their
        // own callbacks.
        loadSpotter()
        updateEditBtn()
        updateReportBtn()
        updateDeleteBtn()
        loadDeclineReasoning()
        getLikedState()
        getBucketlistState()
        setNavigateClickListener()

        // Both checks are needed: a list holding only an empty string, such as [""], also hides
        // the video row.
        if (s.videos.isNotEmpty() && s.videos[0].isNotEmpty()) {
            spotVideoContainer.visibility = View.VISIBLE
            spotVideoContainer.setOnClickListener {
                openLink(s.videos[0])
            }
        } else {
            spotVideoContainer.visibility = View.GONE
        }

        shareBtn.setOnClickListener {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "text/plain"
            // The shared text is a fixed address prefix followed by the spot id.
            val shareBody = "https://www.droneplaces.example/spots/" + s.id
            intent.putExtra(Intent.EXTRA_TEXT, shareBody)
            startActivity(Intent.createChooser(intent, "Share spot"))
        }

        // The pro check answers in a callback, so the weather and legal card appear after the rest
        // of the screen; signed-out users get neither.
        firebaseUser?.let {
            HandyUtils.isUserPro(it) { isPro ->
                if (isPro) {
                    loadWeather()
                    setRestrictions()
                } else {
                    legalHintLabel?.visibility = View.GONE
                }
            }
        }

    }

    /**
     * Hands the link to whichever app handles ACTION_VIEW for that URI.
     */
    private fun openLink(link: String) {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
    }

    private fun setNavigateClickListener() {
        navBtn.setOnClickListener {
            navigateInMaps()
        }
    }

    /**
     * Builds a geo URI that centres on the spot and drops a labelled pin. For example, latitude
     * 50.1, longitude 14.4 and title Lake give geo:50.1,14.4?q=50.1,14.4(Label+Lake).
     */
    private fun navigateInMaps() {
        val latitude = spot!!.location.latitude
        val longitude = spot!!.location.longitude
        val gmmIntentUri = Uri.parse("geo:$latitude,$longitude?q=${latitude},${longitude}(Label+${spot!!.title})")
        val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
        startActivity(mapIntent)
    }

    /**
     * Compares the signed-in user's uid with the spot's creator id.
     */
    private fun isOwnSpot(): Boolean {
        return user?.uid == spot!!.creator
    }

    /**
     * Only the creator sees the review notes, and only while the spot is DECLINED; every other
     * case hides and clears them.
     */
    private fun loadDeclineReasoning() {
        val s = spot!!

        // Nested checks: a creator whose spot is not declined falls through to the hiding code
        // below.
        if (user?.uid == s.creator) {
            if (s.currentState == ReviewState.DECLINED) {
                notesContainer.visibility = View.VISIBLE
                declineReasoningLabel.text = s.notes
                return
            }
        }

        notesContainer.visibility = View.GONE
        declineReasoningLabel.text = ""
    }

    /**
     * Ownership comes from isOwnSpot and pro status from the async isUserPro callback; signed-out
     * users and non-owners get both views hidden.
     */
    private fun updateDeleteBtn() {
        val user = firebaseUser
        if (user == null || !isOwnSpot()) {
            hideDeleteBtn()
        } else {
            HandyUtils.isUserPro(user) { isPro ->
                if (!isPro) {
                    // Non-pro owners are sent to the pro upgrade screen instead of deleting
                    showView(addEditSpotProLabel)
                    showView(deleteBtn)
                    deleteBtn?.setOnClickListener {
                        Log.i(TAG, "delet pressed")
                        startActivity(Intent(applicationContext, SolnetorProActivity::class.java))
                    }
                } else {
                    // Pro owners get the real delete flow behind a confirmation dialog.
                    hideView(addEditSpotProLabel)
                    showView(deleteBtn)
                    deleteBtn?.setOnClickListener {
                        showConfirmDeleteDialog()
                    }
                }
            }
        }
    }

    /**
     * showView and hideView accept null, so a view missing from the layout is skipped instead of
     * failing.
     */
    fun showView(view: View?) {
        if (view == null) return
        view.visibility = View.VISIBLE
    }

    fun hideView(view: View?) {
        if (view == null) return
        view.visibility = View.GONE
    }

    private fun hideDeleteBtn() {
        hideView(deleteBtn)
        hideView(addEditSpotProLabel)
    }

    /**
     * The report button is shown only to signed-in users.
     */
    private fun updateReportBtn() {
        if (user != null) {
            reportBtn.visibility = View.VISIBLE
            reportBtn.setOnClickListener {
                report()
            }
        } else {
            reportBtn.visibility = View.GONE
            // The empty listener replaces any handler set by an earlier render, so a signed-out
            // user's tap does nothing.
            reportBtn.setOnClickListener {
            }
        }
    }

    private fun report() {
        showConfirmReportDialog()
    }

    /**
     * Soft delete: only currentState is merged into the document, and its other fields stay
     * unchanged. The local spot object also moves to DELETED.
     */
    fun deleteSpot() {
        if (spot != null) {
            spot!!.currentState = ReviewState.DELETED
            spotRef.set(spot!!, SetOptions.mergeFields("currentState"))
        }
    }

    /**
     * The owner's edit screen gets the whole spot as a Parcelable extra.
     */
    private fun updateEditBtn() {
        if (isOwnSpot()) {
            editBtn.visibility = View.VISIBLE
            editBtn.setOnClickListener {
                val intent = Intent(this, AddEditSpotActivity::class.java)
                intent.putExtra(CommonKeys.EXTRA_SPOT, spot)
                startActivity(intent)
            }
        } else {
            editBtn.visibility = View.GONE
        }
    }

    /**
     * Signed-out users still see the live like count, but a tap on the button opens the login
     * screen.
     */
    private fun getLikedState() {
        if (user == null) {
            likeBtn.setOnClickListener {
                val intent = Intent(applicationContext, LoginActivity::class.java)
                startActivity(intent)
            }

            spotListeners += likeRef.addSnapshotListener { value: QuerySnapshot?, e: FirebaseFirestoreException? ->
                if (value != null) {
                    // The like count is the number of documents in the likes subcollection.
                    updateLikeLabel(value.documents.size)
                } else if (e != null) {
                    Log.e(TAG, e.message, e)
                }
            }
            return
        }

        likeBtn.setOnClickListener {
            likeOrDislike()
        }

        // populateFields removes the listeners of its previous run before this adds new ones.
        spotListeners += likeRef.addSnapshotListener { value: QuerySnapshot?, e: FirebaseFirestoreException? ->
            if (value != null) {
                updateLikeLabel(value.documents.size)
            } else if (e != null) {
                Log.e(TAG, e.message, e)
            }
        }

        // The user's own like document decides the heart: it exists means liked, and an error or a
        // missing document means not liked.
        spotListeners += likeRef.document(user!!.uid)
                .addSnapshotListener { value, e ->
                    if (e != null) {
                        Log.e(TAG, e.message, e)
                        updateLike(false)
                    } else if (value != null && value.exists()) {
                        updateLike(true)
                    } else {
                        updateLike(false)
                    }
                }
    }

    /**
     * Sets isSpotLiked together with the icon, so likeOrDislike always acts on what the button
     * shows.
     */
    private fun updateLike(isLiked: Boolean) {
        if (isLiked) {
            likeBtn.setColorFilter(getColor(R.color.colorAccent))
            isSpotLiked = true
            likeBtn.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_heart))
        } else {
            likeBtn.setColorFilter(getColor(R.color.fancyBlack))
            isSpotLiked = false
            likeBtn.setImageDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.ic_heart_outline))
        }
    }

    /**
     * 0 hides the label, 1 uses the singular string and any other count uses the plural, for
     * example 3 gives the plural string with the count formatted by HandyUtils.formatCount.
     */
    private fun updateLikeLabel(likesCount: Int) {
        if (likesCount == 0) {
            likeCountLabel.visibility = View.GONE
        } else {
            likeCountLabel.visibility = View.VISIBLE
            likeCountLabel.text = String.format(
                    if (likesCount == 1) getString(R.string.pilot_likes_this_spot) else getString(R.string.pilots_like_this_spot),
                    HandyUtils.formatCount(likesCount))
        }
    }

    /**
     * Toggles on isSpotLiked. The notification id is built from the user, the spot and the LIKE
     * suffix, for example u1_s9_LIKE. Unliking therefore deletes the same notification that liking
     * wrote, and liking again overwrites it rather than adding another.
     */
    private fun likeOrDislike() {
        val user = user!!
        val pushNotificationId = user.uid + "_" + spot!!.id + "_LIKE"

        if (isSpotLiked) {
            likeRef.document(user.uid).delete()
            db.collection("pushNotifications").document(pushNotificationId).delete()
        } else {
            val likeData = mapOf(
                    "liked" to true,
                    "spotter" to spot!!.creator,
                    "user" to user.uid
            )
            // The like document is keyed by uid, so each user adds at most one like to the count.
            likeRef.document(user.uid).set(likeData)

            // No notification is written when users like their own spot.
            if (!isOwnSpot()) {
                db.collection("pushNotifications").document(pushNotificationId)
                        .set(PushNotification(pushNotificationId,
                                user.uid,
                                spot!!.creator,
                                "Pilots like your spot\uD83D\uDE4C",
                                "Someone liked your spot " + spot!!.title,
                                spot!!.title,
                                PushNotification.LIKE,
                                Timestamp.now(),
                                spot!!.id))
            }
        }
    }

    /**
     * Signed-out users are sent to login. For signed-in users the tap handler depends on pro
     * status: non-pro users go to the pro screen, and only pro users get the live bucketlist
     * listener.
     */
    private fun getBucketlistState() {
        if (user == null) {
            favBtn.setOnClickListener {
                val intent = Intent(applicationContext, LoginActivity::class.java)
                startActivity(intent)
            }
            return
        }

        firebaseUser?.let {
            HandyUtils.isUserPro(it) { isPro ->
                favBtn.setOnClickListener {
                    if (!isPro) {
                        startActivity(Intent(applicationContext, SolnetorProActivity::class.java))
                    } else {
                        addOrRemoveFromBucketlist()
                    }
                }
                if (isPro) {
                    bucketlistRef?.document(spot!!.id)?.addSnapshotListener { value, e ->
                        if (e != null) {
                            Log.e(TAG, e.message, e)
                            updateBucketlist(false)
                        } else if (value != null && value.exists()) {
                            updateBucketlist(true)
                        } else {
                            updateBucketlist(false)
                        }
                    }?.let { spotListeners += it }
                }
            }
        }
    }

    /**
     * Sets isSpotOnBucketlist together with the icon and tint; addOrRemoveFromBucketlist reads
     * that flag.
     */
    fun updateBucketlist(isOnBucketlist: Boolean) {
        if (isOnBucketlist) {
            favBtn.setColorFilter(getColor(R.color.colorAccent))
            isSpotOnBucketlist = true
            favBtn.setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_bucketlist_filled
                )
            )
        } else {
            favBtn.setColorFilter(getColor(R.color.fancyBlack))
            isSpotOnBucketlist = false
            favBtn.setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.ic_bucketlist_outline
                )
            )
        }
    }

    /**
     * Toggles the spot's document in the user's bucketlist; the listener then flips the button.
     * Without a signed-in user bucketlistRef is null and nothing happens.
     */
    fun addOrRemoveFromBucketlist() {
        if (isSpotOnBucketlist) {
            bucketlistRef?.document(spot!!.id)
                ?.delete()
        } else {
            val sharedData = mapOf(
                "isBucketlisted" to true
            )
            bucketlistRef?.document(spot!!.id)?.set(sharedData)
        }
    }

    /**
     * Colours the legal card and sets its short text from the restriction that matches the spot's
     * colour key.
     */
    private fun setRestrictions() {
        if (spot == null) return

        // A spot whose airspace is not checked yet (no known colour) leaves the legal card as it is.
        val restriction = legalRestrictions[spot!!.airmapRestrictionColor] ?: return
        legalContainer.setCardBackgroundColor(restriction.color)
        legalText.text = restriction.short
        legalHintLabel?.visibility = View.VISIBLE
    }

    /**
     * Shows the spinner and hides the creator card until the creator's user document arrives.
     */
    private fun loadSpotter() {
        if (spot == null) return

        spotterSpinner.visibility = View.VISIBLE
        spotterContainer.visibility = View.GONE

        userRef.document(spot!!.creator)
                .get()
                .addOnCompleteListener {
                    val user = if (it.isSuccessful) it.result.toObject(SolnetorUser::class.java) else null
                    // Creators who are missing, not visible or not readable are hidden, not shown
                    // as blank.
                    if (user != null && user.isVisible) {
                        spotter = user
                        setSpotterFields()
                    } else {
                        spotter = null
                        hideSpotterFields()
                    }
                }
    }

    /**
     * Clears the name and image as well as hiding them, so a previous creator's details do not
     * linger.
     */
    private fun hideSpotterFields() {
        spotterSpinner.visibility = View.GONE
        spotterContainer.visibility = View.GONE
        spotterNameLabel.text = ""
        spotterImg.setImageDrawable(null)
    }

    /**
     * Checks visibility again, so a call with no loaded or no longer visible creator hides the
     * card.
     */
    private fun setSpotterFields() {
        val s = spotter
        if (s == null || !s.isVisible) {
            hideSpotterFields()
            return
        }

        spotterSpinner.visibility = View.GONE
        spotterContainer.visibility = View.VISIBLE

        // Name and profile image come from the loaded user; Glide shows a placeholder while the
        // image loads.
        spotterNameLabel.text = s.name


        Glide.with(applicationContext).load(s.profileImg)
                .placeholder(R.drawable.ic_loading_image)
                .into(spotterImg)

        spotterContainer.setOnClickListener {
            val intent = Intent(applicationContext, ProfileActivity::class.java)
            // Reads spotter when the card is tapped, not when the card was set up.
            intent.putExtra(CommonKeys.EXTRA_SELECTED_USER, spotter!!.uid)
            startActivity(intent)
        }

    }

    /**
     * Both branches render the spot. When the callback reports true, the legal card first switches
     * to the get-pro text and accent colour, and the weather card is hidden.
     */
    override fun onFirebaseUserUpdated() {
        super.onFirebaseUserUpdated()
        HandyUtils.isUserNoProOrNull(firebaseUser) { isNoPro ->
            if (isNoPro) {
                legalText.text = getString(R.string.get_solnetor_pro)
                legalContainer.setCardBackgroundColor(resources.getColor(R.color.colorAccent))
                weatherContainer.visibility = View.GONE
                populateFields()
            } else {
                populateFields()
            }
        }
    }

    /**
     * Metric units make the temperature Celsius, which matches the suffix in setWeatherInfo; the
     * API key comes from a string resource.
     */
    private fun loadWeather() {
        if (spot == null) return

        val helper = OpenWeatherMapHelper(getString(R.string.open_weather_map_key))
        helper.setUnits("metric")

        // The card shows its spinner and hides old content until the callback returns.
        weatherContainer.visibility = View.VISIBLE
        weatherContent.visibility = View.GONE
        weatherSpinner.visibility = View.VISIBLE

        helper.getCurrentWeatherByGeoCoordinates(spot!!.location.latitude, spot!!.location.longitude, object : CurrentWeatherCallback {
            override fun onSuccess(currentWeather: CurrentWeather) {
                setWeatherInfo(currentWeather)
            }

            override fun onFailure(throwable: Throwable) {
                weatherContent.visibility = View.GONE
            }
        })
    }

    /**
     * Uses only the first weather entry; an empty list hides the whole card.
     */
    private fun setWeatherInfo(weatherInfo: CurrentWeather) {
        if (weatherInfo.weather.size <= 0) {
            weatherContainer.visibility = View.GONE
            return
        }

        weatherContent.visibility = View.VISIBLE
        weatherSpinner.visibility = View.GONE

        val icon = weatherInfo.weather[0].icon
        weatherText.text = weatherInfo.weather[0].main
        // Rounded to a whole degree, for example 12.6 shows as 13°C.
        weatherTemperatureText.text = "${weatherInfo.main.temp.roundToInt()}°C"
        Picasso.get().load(String.format(OPEN_WEATHER_MAP_URL, icon))
                .into(weatherIcon)
        Glide.with(applicationContext).load(String.format(OPEN_WEATHER_MAP_URL, icon))
                .placeholder(R.drawable.ic_loading_image)
                .into(weatherIcon)
    }

    /**
     * Builds the vertical list of image thumbnails; this activity is passed to SpotImagesAdapter.
     */
    private fun configureImagesRecyclerView() {
        imagesViewManager = LinearLayoutManager(applicationContext, LinearLayoutManager.VERTICAL, false)
        val s = spot!!
        imagesViewAdapter = SpotImagesAdapter(s.images, this)

        imagesRecyclerView.setHasFixedSize(true)
        imagesRecyclerView.layoutManager = imagesViewManager
        imagesRecyclerView.adapter = imagesViewAdapter
        _imagesRecyclerView = imagesRecyclerView

        // With a single image the large view already shows it, so the list is hidden.
        if (s.images.size == 1) {
            _imagesRecyclerView.visibility = View.GONE
        }
    }

    /**
     * Generic dialog built from string resources. With enablePositiveBtn false there is no
     * positive button, and the negative button runs positiveTap instead, which turns it into a
     * one-button notice. Closing by back or an outside touch never runs positiveTap.
     */
    fun showConfirmDialog(
        @StringRes msg: Int,
        @StringRes title: Int,
        @StringRes negativeTitle: Int,
        @StringRes positiveTitle: Int,
        enablePositiveBtn: Boolean,
        positiveTap: () -> Unit
    ) {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(msg)
        builder.setTitle(title)

        if (enablePositiveBtn) {
            builder.setPositiveButton(positiveTitle) { dialogInterface, i ->
                run {
                    dialogInterface.dismiss()
                    positiveTap()
                }
            }
        }

        builder.setNegativeButton(negativeTitle) { dialogInterface, i ->
            run {
                dialogInterface.dismiss()
                if (!enablePositiveBtn) positiveTap()
            }
        }

        val dialog: AlertDialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.show()
    }

    /**
     * After confirmation, the report goes into the spot's reports subcollection, keyed by the
     * reporter's uid, so reporting again overwrites it; then the thank-you dialog opens. Nothing
     * happens without a signed-in user.
     */
    private fun showConfirmReportDialog() {
        showConfirmDialog(
                R.string.spot_report_confirm_message,
                R.string.spot_report_confirm_title,
                R.string.no,
                R.string.yes,
                true
        ) {
            user?.let {
                val reportData = mapOf(
                        "spotId" to spot!!.id,
                        "userId" to it.uid,
                        "isReported" to true
                )
                spotRef.collection("reports").document(it.uid).set(reportData)

                showReportDialog()
            }
        }
    }

    /**
     * After confirmation the spot is soft-deleted, then a one-button notice follows, and its
     * button finishes the screen.
     */
    fun showConfirmDeleteDialog() {
        showConfirmDialog(
                R.string.spot_delete_confirm_message,
                R.string.spot_delete_confirm_title,
                R.string.no,
                R.string.yes,
                true
        ) {
            deleteSpot()

            showConfirmDialog(
                    R.string.spot_deleted_message,
                    R.string.spot_deleted_title,
                    R.string.alright,
                    R.string.yes,
                    false
            ) {
                finish()
            }
        }
    }

    /**
     * Whether closed by the button, back or an outside touch, the report notice finishes the
     * activity, since the dismiss listener also calls finish.
     */
    private fun showReportDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setMessage(R.string.spot_reported_message)
        builder.setTitle(R.string.spot_reported_title)

        builder.setNegativeButton(R.string.alright) { dialogInterface, i ->
            run {
                dialogInterface.dismiss()
                finish()
            }
        }

        val dialog: AlertDialog = builder.create()
        dialog.setCanceledOnTouchOutside(true)
        dialog.setCancelable(true)
        dialog.setOnDismissListener {
            finish()
        }
        dialog.show()
    }

    /**
     * Builds a horizontal row of the spot's categories as resolved by
     * HandyUtils.getSelectedCategories, with 35-unit icons.
     */
    private fun configureCategoriesRecyclerView() {
        categoriesViewManager = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        categoriesViewAdapter = CategoriesAdapter(
                HandyUtils.getSelectedCategories(spot!!.categories, applicationContext),
                context = applicationContext,
                iconSize = 35F
        )

        categoriesRecyclerView.setHasFixedSize(true)
        categoriesRecyclerView.layoutManager = categoriesViewManager
        categoriesRecyclerView.adapter = categoriesViewAdapter
        _categoriesRecyclerView = categoriesRecyclerView
    }

    /**
     * Finishes directly instead of using the default back handling.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * The like and bucketlist listeners stop here; onStart's user update renders the spot again
     * and registers them anew.
     */
    override fun onStop() {
        super.onStop()
        spotListeners.removeListeners()
    }
}
