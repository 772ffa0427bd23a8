/*
 * Shows published spots from Firestore as clustered markers on a Google Map, with three sliding
 * overlays: the selected spot's details, a category filter grid and a legal-restriction card.
 * Setup follows a fixed order. onCreateView builds the base query, the handler and the lookup
 * tables, and onMapReady sets up the cluster manager, which starts the first getSpots load.
 * Tapping a marker sets lastClickedMarker, whose setter copies the matching Spot from spots into
 * the overlay. The category filter and the bucketlist switch both pass a pro check and then reload
 * through getSpots, whose spotsLoad counter drops outdated results. The legal card writes the
 * device position to Firestore and listens to that document until a restriction colour appears.
 */
package com.solnetor

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.Transformation

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMap.OnMapClickListener
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.google.maps.android.clustering.ClusterManager
import com.solnetor.adapters.CategoriesAdapter
import com.solnetor.adapters.CategoryTapped
import com.solnetor.common.Category
import com.solnetor.common.CommonKeys
import com.solnetor.common.LegalRestriction
import com.solnetor.common.ReviewState
import com.solnetor.model.MarkerClusterRendered
import com.solnetor.model.SpotItem
import com.solnetor.model.firebase.LegalPosition
import com.solnetor.model.firebase.Spot
import com.solnetor.model.firebase.SpotLocation
import com.solnetor.model.firebase.SolnetorUser
import com.solnetor.model.firebase.toLatLng
import com.solnetor.utils.HandyUtils

import kotlinx.android.synthetic.main.fragment_map.*

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

import kotlin.concurrent.thread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Acts as the map-ready callback, the marker and map click listener and the receiver of category
 * taps from the filter grid adapter.
 */
class MapFragment : UserFragment(), OnMapReadyCallback, OnMarkerClickListener,
    CategoryTapped, OnMapClickListener {

    companion object {
        private const val TAG = "Mapy"
        private const val REQUEST_LOCATION_PERMISSION = 420
    }

    /**
     * Null until onMapReady; the cluster setup and getSpots dereference it with !!, so they must
     * run after that callback.
     */
    private var map: GoogleMap? = null
    private val db = FirebaseFirestore.getInstance()
    /**
     * Published documents of submittedSpots; set in onCreateView and narrowed by category inside
     * getSpots.
     */
    private lateinit var spotsRef: Query
    /**
     * Spots currently on the map, changed only on the main thread by getSpots; updateSelectedSpot
     * searches it by position to turn a tapped marker back into its Spot.
     */
    private var spots: MutableList<Spot> = mutableListOf()
    /**
     * Bucketlist document IDs of the signed-in user; empty until the query in
     * onFirebaseUserUpdated succeeds, so a bucketlist-only load before then shows no spots.
     */
    private var bucketlistedSpots: List<String> = listOf()
    /**
     * Spot shown in the selected overlay and used for details and navigation; null when the tapped
     * marker matches no loaded spot.
     */
    private var selectedSpot: Spot? = null

    //UI
    private lateinit var clusterManager: ClusterManager<SpotItem>

    private var reviewStates: Map<Int, ReviewState>? = null

    //UI Overlay animations
    private val SELECT_SPOT_OVERLAY_TRANSLATION_Y
        get() = resources.getDimension(R.dimen.selected_spot_overlay_translation)
    /**
     * Each of these three offsets is read from resources on every access, so the fragment must be
     * attached; it is the translationY at which its overlay is fully hidden, while 0 means fully
     * shown.
     */
    private val FILTER_OVERLAY_TRANSLATION_Y
        get() = resources.getDimension(R.dimen.filter_overlay_translation)
    private val LEGAL_OVERLAY_TRANSLATION_Y
        get() = resources.getDimension(R.dimen.legal_overlay_translation)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_map, container, false)
        val mapView = rootView.findViewById<MapView>(R.id.mapView)
        // MapView needs its lifecycle calls forwarded by hand, starting with onCreate before
        // getMapAsync.
        mapView.onCreate(savedInstanceState)
        reviewStates = ReviewState.getReviewStates(context!!)
        // The map arrives later in onMapReady, which starts the clustering and the first load.
        mapView.getMapAsync(this)
        spotsRef =
            db.collection("submittedSpots")
                .whereEqualTo("currentState", ReviewState.PUBLISHED)
        categories = Category.getCategories(context!!)
        // Used by getSpots to move results from its worker thread back to the main thread.
        mainHandler = Handler(context!!.mainLooper)
        legalRestrictions = LegalRestriction.getRestrictions(context!!)
        return rootView
    }

    override fun onAuthStateChange() {
        super.onAuthStateChange()
    }

    override fun onFirebaseUserUpdated() {
        super.onFirebaseUserUpdated()
        // Nothing happens while signed out, and a failed query keeps the previous list.
        userActivity!!.firebaseUser?.let { firebaseUser ->
            db.collection("users").document(firebaseUser.uid).collection("bucketlist").get()
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        // Only the document IDs are kept, to be compared with spot document IDs;
                        // no reload starts here, so a new list takes effect on the next getSpots.
                        bucketlistedSpots = task.result.documents.map { it.id }
                    }
                }
        }

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        configureRecyclerView()
        configureFilterCategoriesRecyclerView()
        // These three views all open the same details screen for selectedSpot.
        selectedSpotContainer!!.setOnClickListener { showSpotDetails() }
        detailsContainer.setOnClickListener { showSpotDetails() }
        detailsBtn.setOnClickListener { showSpotDetails() }

        navigateContainer.setOnClickListener { navigateToSelectedSpot() }

        configureButtons()
    }

    private fun checkShouldShowPro() {
        // The pro label is shown for users who are not pro and hidden for pro users.
        HandyUtils.isUserNoProOrNull(userActivity?.firebaseUser) {
            if (it) {
                filterProLabel?.visibility = View.VISIBLE
            } else {
                filterProLabel?.visibility = View.INVISIBLE
            }
        }
    }

    private fun setUpClusterer() {
        // Without a context, clusterManager stays uninitialised and every getSpots returns early.
        context ?: return
        clusterManager = ClusterManager(context, map)
        // The cluster manager regroups markers each time the camera stops after a pan or zoom.
        map!!.setOnCameraIdleListener(clusterManager)
        val renderer = MarkerClusterRendered(context!!, map!!, clusterManager)
        renderer.setupClusterIconGenerator()
        clusterManager.renderer = renderer
        getSpots()
    }

    /**
     * Runs on every change of the bucketlist switch, including the reverts made here. A pro user
     * gets a reload under the new switch state. A signed-in non-pro user gets the switch reverted
     * and the pro screen, and a signed-out user gets the switch reverted and the login screen.
     */
    private fun checkForProInBucketlistSwitch() {
        userActivity!!.firebaseUser?.let {
            HandyUtils.isUserPro(it) { isPro ->
                if (isPro) {
                    getSpots()
                } else if (bucketlistSwitch.isChecked) {
                    // Turning the switch back off runs this check again; only the first pass opens
                    // a screen.
                    bucketlistSwitch.isChecked = false
                    startActivity(Intent(context, SolnetorProActivity::class.java))
                }
            }
        } ?: run {
            // The revert below fires this listener again with the switch off, and this guard ends
            // that second pass.
            if (!bucketlistSwitch.isChecked) return@run
            bucketlistSwitch.isChecked = false
            startActivity(Intent(context!!, LoginActivity::class.java))
        }
    }

    private fun configureButtons() {
        filterBtn?.setOnClickListener { showFilterOverlay() }
        mapTypeBtn?.setOnClickListener { toggleMapType() }
        locateBtn?.setOnClickListener { recenter() }
        refreshBtn?.setOnClickListener { getSpots() }
        legalBtn?.setOnClickListener { showLegalOverlay() }
        legalCloseBtn?.setOnClickListener { hideLegalOverlay() }
        legalOverlay?.setOnClickListener { hideLegalOverlay() }
        // Both turning on and turning off go through the pro check, so a non-pro user never sees a
        // bucketlist-filtered map.
        bucketlistSwitch?.setOnCheckedChangeListener { switch, isChecked -> checkForProInBucketlistSwitch() }

        addBtn?.setOnClickListener {
            Log.i(TAG, "addBntOnClick")
            // A signed-in user goes to the add-spot screen, anyone else to login.
            if (userActivity!!.user != null) {
                val addIntent = Intent(context!!, AddSpotMapActivity::class.java)
                startActivity(addIntent)
            } else {
                val loginIntent = Intent(context!!, LoginActivity::class.java)
                startActivity(loginIntent)
            }
        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Forward results to EasyPermissions
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * The first call after onMapReady, with permission granted, only turns on the my-location
     * layer with its built-in button hidden. Later calls move the camera. When bearing or tilt is
     * above 10 degrees, they level the camera and keep its target and zoom. Otherwise they fly to
     * the device at zoom 10. For example, bearing 45 only straightens the view, and a second tap
     * then goes to the user.
     */
    @AfterPermissionGranted(REQUEST_LOCATION_PERMISSION)
    fun recenter() {
        if (EasyPermissions.hasPermissions(activity!!.applicationContext, Manifest.permission.ACCESS_FINE_LOCATION)) {
            Log.i(TAG, "Permission granted")
            // Without a map there is nothing to do, and the showUserLocationOnly flag keeps its
            // value.
            val thisMap = map ?: return
            if (showUserLocationOnly) {
                thisMap.isMyLocationEnabled = true
                thisMap.uiSettings.isMyLocationButtonEnabled = false
                showUserLocationOnly = false
            } else {
                showUserLocationOnly = false
                GlobalScope.launch(Dispatchers.Main) {
                    // A null device location leaves the camera where it is.
                    HandyUtils.getDeviceLocation(context!!)?.let {
                        val latLng =
                            LatLng(it.latitude, it.longitude)
                        if (thisMap.cameraPosition.bearing > 10f || thisMap.cameraPosition.tilt > 10f) {
                            val newCamPos =
                                CameraPosition(
                                    thisMap.cameraPosition.target,
                                    thisMap.cameraPosition.zoom,
                                    0f,
                                    0f
                                )
                            thisMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamPos))

                        } else {
                            val newCamPos =
                                CameraPosition(
                                    latLng,
                                    10f,
                                    0f,
                                    0f
                                )
                            thisMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCamPos))
                        }
                    }
                }
            }
        } else {
            // Do not have permissions, request them now
            EasyPermissions.requestPermissions(
                this, "Please grant the location permission so you can experience solnetor in the best possible way",
                REQUEST_LOCATION_PERMISSION, Manifest.permission.ACCESS_FINE_LOCATION
            )
        }
    }

    /**
     * Switches between the normal and hybrid map types and swaps the button icon with them: ic_map
     * while hybrid, ic_earth while normal.
     */
    private fun toggleMapType() {
        map?.let {
            if (it.mapType == GoogleMap.MAP_TYPE_NORMAL) {
                it.mapType = GoogleMap.MAP_TYPE_HYBRID
                mapTypeBtn.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_map))
            } else {
                it.mapType = GoogleMap.MAP_TYPE_NORMAL
                mapTypeBtn.setImageDrawable(ContextCompat.getDrawable(context!!, R.drawable.ic_earth))
            }
        }
    }

    /**
     * True only from onMapReady until the first recenter that has the location permission.
     */
    private var showUserLocationOnly = false
    /**
     * Assigning a marker loads its spot into the overlay. Assigning null only drops the reference,
     * and selectedSpot and the overlay contents stay as they were.
     */
    private var lastClickedMarker: Marker? = null
        set(value) {
            field = value
            if (value != null) {
                updateSelectedSpot(value.position)
            }
        }

    private fun navigateToSelectedSpot() {
        selectedSpot?.let {
            val latitude = it.location.latitude
            val longitude = it.location.longitude
            // For example, latitude 47.1, longitude 8.5 and title Lake give
            // geo:47.1,8.5?q=47.1,8.5(Label+Lake), which a maps app shows as a labelled pin.
            val gmmIntentUri = Uri.parse("geo:$latitude,$longitude?q=$latitude,$longitude(Label+${it.title})")
            val mapIntent = Intent(Intent.ACTION_VIEW, gmmIntentUri)
            startActivity(mapIntent)
        }
    }

    private fun showSpotDetails() {
        val detailsIntent = Intent(context!!, SpotDetailsActivity::class.java)
        // With no selection, the extra is put as null.
        detailsIntent.putExtra(CommonKeys.EXTRA_SPOT, selectedSpot)
        startActivity(detailsIntent)
    }

    /**
     * This list instance is shared with its CategoriesAdapter, so updateCategories fills it in
     * place and notifies instead of reassigning it.
     */
    private var selectedCategories: MutableList<Category> = mutableListOf()
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private var recyclerView: RecyclerView? = null

    private fun configureRecyclerView() {
        // View lookups and context!! below need an attached fragment.
        if (!isAdded) return
        val applicationContext =
            activity!!.applicationContext
        // Shows the selected spot's categories in one horizontal row.
        viewManager = LinearLayoutManager(applicationContext, LinearLayoutManager.HORIZONTAL, false)
        viewAdapter = CategoriesAdapter(selectedCategories, context = context!!)

        recyclerView = selectedSpotCategoriesRecyclerView.apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter

        }
    }

    private lateinit var filterCategoriesViewManager: RecyclerView.LayoutManager
    private var filterCategoriesRecyclerView: RecyclerView? = null
    private lateinit var filterCategoriesViewAdapter: RecyclerView.Adapter<*>
    /**
     * Names of the active filter categories, shared with the filter adapter; addOrRemoveCategory
     * keeps it to at most 5 names, and getSpots passes it to the query.
     */
    private var selectedFilterCategories: MutableList<String> = mutableListOf()

    private fun configureFilterCategoriesRecyclerView() {
        if (!isAdded) return
        // A grid of 3 rows that scrolls sideways.
        filterCategoriesViewManager = GridLayoutManager(context!!, 3, GridLayoutManager.HORIZONTAL, false)
        // Cell height comes from the screen width: on a 1080 px wide screen, 1080 / 3.8 is about
        // 284 px, which HandyUtils then converts to dp.
        val width = resources.displayMetrics.widthPixels / 3.8
        filterCategoriesViewAdapter =
            CategoriesAdapter(
                categories,
                selectedFilterCategories,
                this,
                context = context!!,
                cellHeight = HandyUtils.convertPixelsToDp(width.toFloat(), context!!),
                iconSize = 25f,
                textSize = 15f
            )

        filterCategoriesRecyclerView = filterSpotCategoriesRecyclerView.apply {
            setHasFixedSize(true)
            layoutManager = filterCategoriesViewManager
            adapter = filterCategoriesViewAdapter
        }
    }

    private lateinit var mainHandler: Handler
    /** Counts spot loads, so only the newest one fills the map. */
    private var spotsLoad = 0
    /**
     * Clears the selection, the spots and all markers, then runs the query. The results are
     * filtered off the main thread and posted back. A result is applied only if it belongs to the
     * newest load. For example, if load 1 is still pending when load 2 starts, load 1's post sees
     * 1 != 2 and drops its spots.
     */
    private fun getSpots() {
        // Before the map is ready there is nothing to load into; onMapReady loads the spots.
        if (!::clusterManager.isInitialized) return
        val load = ++spotsLoad
        mapsSpotsLoadingSpinner?.isVisible = true
        // Cleared at once, so a marker tap during the load finds no spot from the previous result.
        spots.clear()
        lastClickedMarker?.let {
            unselectSpot(it)
            lastClickedMarker = null
            hideSelectedOverlay()
        }
        clusterManager.clearItems()
        // Removes everything drawn on the map, including markers the cluster renderer added.
        map!!.clear()
        // The switch state is read once per load; a later toggle starts a new load.
        val shouldOnlyShowBucketlist = bucketlistSwitch?.isChecked ?: false
        val query: Query
        if (selectedFilterCategories.isNotEmpty()) {
            // whereArrayContainsAny matches a spot whose categories array holds at least one
            // selected name; for example, filtering on two names also returns spots that have just
            // one of them.
            query = spotsRef.whereArrayContainsAny("categories", selectedFilterCategories)
        } else {
            query = spotsRef
        }
        query.get()
            .addOnCompleteListener { task ->
                // A failed query has no result; the failure listener logs it.
                if (!task.isSuccessful) {
                    mapsSpotsLoadingSpinner?.isVisible = false
                    return@addOnCompleteListener
                }

                // Spots are mapped on this thread and handed to the map on the main thread, which
                // alone touches spots and the cluster manager.
                val loaded = mutableListOf<Spot>()
                thread {
                    for (document in task.result!!.documents) {
                        val spot = document.toObject(Spot::class.java)!!
                        // With the switch on, a spot is kept only if its document ID is in
                        // bucketlistedSpots; with the switch off, every spot is kept.
                        if (!shouldOnlyShowBucketlist || bucketlistedSpots.contains(document.id)) {
                            loaded.add(spot)
                        }
                    }
                    // Clustering and hiding the spinner both touch views, so they run on the main
                    // thread, and only while a map is still set and no newer load has started.
                    mainHandler.post {
                        map?.let {
                            // A newer getSpots has already cleared the map, so this result is
                            // outdated.
                            if (load != spotsLoad) return@post
                            for (spot in loaded) {
                                spots.add(spot)
                                val spotItem =
                                    SpotItem(
                                        spot.location.toLatLng(),
                                        spot.title
                                    )
                                clusterManager.addItem(spotItem)
                            }

                            mapsSpotsLoadingSpinner?.isVisible = false
                            // Items added to the manager show up only after cluster() renders
                            // them.
                            clusterManager.cluster()
                        }
                    }
                }

            }
            .addOnFailureListener { exception ->
                Log.e(TAG, exception.message!!, exception)
            }
    }

    /**
     * Resets a spot marker to the default icon; cluster markers, titled "cluster", keep theirs.
     * Any exception from setIcon is logged and swallowed, so the caller's reset goes on.
     */
    private fun unselectSpot(marker: Marker?) {
        try {
            if (marker?.title != "cluster") {
                marker?.let {
                    it.setIcon(
                        HandyUtils.bitmapDescriptorFromVector(
                            context!!,
                            R.drawable.ic_spot_marker_default
                        )
                    )
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex.message, ex)
        }
    }

    /**
     * Counterpart of unselectSpot that sets the selected icon; a null marker or a cluster marker
     * is left alone.
     */
    private fun selectSpot(marker: Marker?) {
        if (marker?.title != "cluster") {
            marker?.let {
                it.setIcon(
                    HandyUtils.bitmapDescriptorFromVector(
                        context!!,
                        R.drawable.ic_spot_marker_selected
                    )
                )
            }
        }
    }

    private fun showFilterOverlay() {
        checkShouldShowPro()
        animateFilterOverlay(false)
    }

    private fun hideFilterOverlay() {
        animateFilterOverlay(true)
    }

    /**
     * Hiding slides translationY from 0 to the offset, and showing slides it from the offset to 0,
     * over 250 ms. applyTransformation sets the property itself, so the end value stays after the
     * animation ends.
     */
    private fun animateFilterOverlay(hideOverlay: Boolean) {
        val animation: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                if (hideOverlay) {
                    filterContainer.translationY = FILTER_OVERLAY_TRANSLATION_Y * interpolatedTime
                } else {
                    filterContainer.translationY = FILTER_OVERLAY_TRANSLATION_Y * (1 - interpolatedTime)
                }
            }
        }
        animation.duration = 250
        // If the overlay is already at the target, starting the animation would make it jump back
        // to the start and slide again, so it is skipped.
        if ((!hideOverlay && filterContainer.translationY == 0f) || (hideOverlay && filterContainer.translationY == FILTER_OVERLAY_TRANSLATION_Y)) {
            return
        }
        filterContainer.startAnimation(animation)
    }

    private fun showSelectedOverlay() {
        animateSelectedSpotOverlay(false)
    }

    private fun hideSelectedOverlay() {
        animateSelectedSpotOverlay(true)
    }

    /**
     * Same scheme as the filter overlay; a hide at half time leaves translationY at half the
     * offset.
     */
    private fun animateSelectedSpotOverlay(hideSpot: Boolean) {
        val animation: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                if (hideSpot) {
                    selectedSpotContainer.translationY =
                        SELECT_SPOT_OVERLAY_TRANSLATION_Y * interpolatedTime
                } else {
                    selectedSpotContainer.translationY =
                        SELECT_SPOT_OVERLAY_TRANSLATION_Y * (1 - interpolatedTime)
                }
            }
        }
        animation.duration = 250
        // The null check allows a call after the view is gone, such as from getSpots during a
        // load.
        selectedSpotContainer?.let {
            if ((hideSpot && it.translationY == SELECT_SPOT_OVERLAY_TRANSLATION_Y) || (!hideSpot && it.translationY == 0f)) {
                return
            }
            it.startAnimation(animation)
        }

    }


    private lateinit var categories: List<Category>
    /**
     * Keeps the order of the full categories list; a null spot leaves the list empty.
     */
    private fun updateCategories(spot: Spot?) {
        selectedCategories.clear()
        selectedCategories.addAll(categories.filter { category ->
            spot?.let {
                it.categories.contains(category.name)
            } ?: false
        })
    }

    private fun updateSelectedSpot(latLng: LatLng) {
        // Matches by exact equality between the marker position and the spot location; when two
        // spots share coordinates, the first in spots wins.
        selectedSpot = spots.firstOrNull { it.location.toLatLng() == latLng }
        updateCategories(selectedSpot)
        if (selectedSpot == null) {
            selectedSpotLabel?.text = ""
            selectedSpotImageView?.setImageDrawable(null)
        } else {
            selectedSpotLabel?.text = selectedSpot!!.title
            // Loads the spot's first image, with a placeholder shown while loading.
            Glide.with(activity!!.applicationContext)
                .load(selectedSpot!!.images[0])
                .placeholder(R.drawable.ic_loading_image)
                .into(selectedSpotImageView)
        }
        // The adapter must be notified because selectedCategories was changed in place.
        viewAdapter.notifyDataSetChanged()
    }

    override fun onStart() {
        mapView.onStart()
        super.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        mapView.onPause()
        // Hiding also clears the card's texts and click handler, so the next showLegalOverlay
        // starts from a blank card.
        hideLegalOverlay()
        super.onPause()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    /**
     * A restriction lookup still waiting for its colour stops with the view it would fill.
     */
    override fun onDestroyView() {
        legalListener?.remove()
        mapView?.onDestroy()
        super.onDestroyView()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    /**
     * First the listeners are set, then setUpClusterer loads the spots. The flag is then set so
     * that recenter only turns on the location layer, or asks for permission if it is missing.
     */
    override fun onMapReady(googleMap: GoogleMap?) {
        this.map = googleMap
        map?.setOnMarkerClickListener(this)
        map?.setOnMapClickListener(this)
        setUpClusterer()
        showUserLocationOnly = true
        recenter()
    }

    /**
     * Tapping the selected spot marker again deselects it and hides both overlays. A tap on a
     * cluster zooms in by 2, capped at 18: zoom 12 becomes 14 and 17.5 becomes 18. A cluster tap
     * resets the previous marker's icon but leaves lastClickedMarker unchanged. Returning true
     * uses up the tap, so the map's default marker behaviour does not run.
     */
    override fun onMarkerClick(marker: Marker?): Boolean {
        val previouslyClicked = lastClickedMarker
        if (marker != null && previouslyClicked == marker && marker.title != "cluster") {
            unselectSpot(lastClickedMarker)
            hideSelectedOverlay()
            hideFilterOverlay()
            lastClickedMarker = null
            return true
        }
        unselectSpot(previouslyClicked)
        selectSpot(marker)

        if (marker?.title != "cluster") {
            lastClickedMarker = marker
        } else {
            map!!.animateCamera(
                CameraUpdateFactory
                    .newLatLngZoom(marker.position, Math.min(map!!.cameraPosition.zoom + 2, 18f))
            )
        }
        // The overlay slides in only when going from no selection to a spot; moving from one spot
        // to another only updates the overlay's contents through the setter.
        if (previouslyClicked == null && marker != null && marker.title != "cluster") {
            showSelectedOverlay()
        }
        return true
    }

    /**
     * A tap on empty map clears the selection and closes the selected-spot and filter overlays.
     */
    override fun onMapClick(latLng: LatLng?) {
        unselectSpot(lastClickedMarker)
        hideSelectedOverlay()
        hideFilterOverlay()
        lastClickedMarker = null
    }

    override fun categoryTapped(category: Category) {
        checkForProInCategories(category)
    }

    /**
     * Tapping a selected name removes it and reloads. Tapping an unselected name adds it only
     * while fewer than 5 are selected, so with 5 selected the tap is ignored and nothing reloads.
     */
    private fun addOrRemoveCategory(category: Category) {
        val name = category.name

        if (selectedFilterCategories.contains(name)) {
            selectedFilterCategories.remove(name)
            filterCategoriesViewAdapter.notifyDataSetChanged()
            getSpots()
        } else if (selectedFilterCategories.size < 5) {
            selectedFilterCategories.add(name)
            filterCategoriesViewAdapter.notifyDataSetChanged()
            getSpots()
        }
    }

    /**
     * A signed-out user is sent to login and a non-pro user to the pro screen; only pro users
     * change the filter.
     */
    private fun checkForProInCategories(category: Category) {
        userActivity!!.firebaseUser?.let {
            HandyUtils.isUserPro(it) { isPro ->
                if (isPro) {
                    addOrRemoveCategory(category)
                } else {
                    startActivity(Intent(context, SolnetorProActivity::class.java))
                }
            }
        } ?: startActivity(Intent(context!!, LoginActivity::class.java))

    }

    /**
     * Resets the card to its default colours, shows the spinner and slides the card in. The
     * outcome then depends on the user: signed out gets the login message, non-pro gets the pro
     * message, and pro starts the location lookup.
     */
    private fun showLegalOverlay() {
        val bgColor = ContextCompat.getColor(context!!, R.color.colorPrimary)
        val textColor = ContextCompat.getColor(context!!, R.color.fancyBlack)
        val closeBtnColor = ContextCompat.getColor(context!!, R.color.colorAccent)
        updateLegalColors(bgColor, textColor, closeBtnColor)
        legalSpinner?.visibility = View.VISIBLE
        legalOverlay?.visibility = View.VISIBLE
        animateLegalOverlay(false)

        userActivity!!.firebaseUser?.let { firebaseUser ->
            HandyUtils.isUserPro(firebaseUser) { isPro ->
                if (isPro) {
                    makeLegalAPICall(firebaseUser)
                } else {
                    showLegalPro()
                }
            }
        } ?: run {
            showLegalLogin()
        }

    }

    private fun hideLegalOverlay() {
        // Does nothing if the card is already hidden; otherwise it clears the texts and puts a
        // no-op click handler on the card, so a login or pro handler from the last showing does
        // not linger.
        if (mapsLegalContainer.translationY == LEGAL_OVERLAY_TRANSLATION_Y) return
        legalOverlay?.visibility = View.GONE
        mapsLegalText?.text = ""
        legalHint?.text = ""
        mapsLegalContainer?.setOnClickListener { }
        animateLegalOverlay(true)

    }

    /**
     * Snapshot listener on the pending positions document; removed once a colour arrives or when
     * the view is destroyed.
     */
    private var legalListener: ListenerRegistration? = null
    /**
     * Restriction descriptions keyed by their colour string, as written in the position document.
     */
    private lateinit var legalRestrictions: HashMap<String, LegalRestriction>
    /**
     * Writes the device location with the user ID to the positions collection. It then listens to
     * that document until its restriction colour field is non-empty, shows the matching
     * restriction, stops listening and deletes the document. If there is no device location, the
     * card asks the user to allow location instead.
     */
    private fun makeLegalAPICall(firebaseUser: SolnetorUser) {


        GlobalScope.launch(Dispatchers.Main) {
            HandyUtils.getDeviceLocation(context!!)?.let {
                val uid = firebaseUser.uid
                val spotLocation =
                    SpotLocation(
                        it.latitude,
                        it.longitude
                    )
                val legalPosition = LegalPosition(spotLocation, uid)

                db.collection("positions").add(legalPosition)
                    .addOnCompleteListener {
                        // A failed write has no document to listen to.
                        if (!it.isSuccessful) return@addOnCompleteListener
                        legalListener =
                            it.result!!.addSnapshotListener { snapshot, exception ->
                                if (exception != null) {
                                    Log.e(TAG, exception.message!!)
                                    return@addSnapshotListener
                                }
                                if (snapshot != null) {
                                    val position = snapshot.toObject(LegalPosition::class.java)!!
                                    // An empty colour means no answer yet; the listener waits for
                                    // the next snapshot.
                                    if (position.airmapRestrictionColor.isNotEmpty()) {
                                        val restriction = legalRestrictions[position.airmapRestrictionColor]
                                        showLegalInfo(restriction!!)
                                        // The listener is removed before the delete, so the delete
                                        // produces no further callback here.
                                        legalListener!!.remove()
                                        db.collection("positions").document(snapshot.id)
                                            .delete()
                                    }
                                }
                            }
                    }
            } ?: run {
                showActivateLocation()
            }
        }
    }

    /**
     * The restriction's own colour becomes the card background, with text and close button in the
     * primary colour.
     */
    private fun showLegalInfo(restriction: LegalRestriction) {
        legalSpinner?.visibility = View.GONE
        mapsLegalText?.text = restriction.short
        legalHint?.text = getString(R.string.legal_hint)
        updateLegalColors(
            restriction.color,
            ContextCompat.getColor(context!!, R.color.colorPrimary),
            ContextCompat.getColor(context!!, R.color.colorPrimary)
        )
    }

    private fun showLegalLogin() {
        legalSpinner?.visibility = View.GONE

        mapsLegalText?.text = getString(R.string.legal_please_login)
        legalHint?.text = ""
        mapsLegalContainer?.setOnClickListener { startActivity(Intent(context, LoginActivity::class.java)) }
        updateLegalColors(
            ContextCompat.getColor(context!!, R.color.colorAccent),
            ContextCompat.getColor(context!!, R.color.colorPrimary),
            ContextCompat.getColor(context!!, R.color.colorPrimary)
        )
    }

    /**
     * Only the text changes; the colours stay at the defaults set by showLegalOverlay.
     */
    private fun showActivateLocation() {
        legalSpinner?.visibility = View.GONE
        mapsLegalText?.text = getString(R.string.legal_allow_location)
    }

    private fun showLegalPro() {
        legalSpinner?.visibility = View.GONE
        mapsLegalText?.text = getString(R.string.legal_get_pro)
        legalHint?.text = getString(R.string.legal_tap_to_get)
        mapsLegalContainer?.setOnClickListener { startActivity(Intent(context, SolnetorProActivity::class.java)) }
        updateLegalColors(
            ContextCompat.getColor(context!!, R.color.colorAccent),
            ContextCompat.getColor(context!!, R.color.colorPrimary),
            ContextCompat.getColor(context!!, R.color.colorPrimary)
        )
    }

    /**
     * Every legal-card state sets its colours through here, so text, heading, hint, background and
     * close button change together.
     */
    private fun updateLegalColors(bgColor: Int, textColor: Int, closeBtnColor: Int) {
        mapsLegalText?.setTextColor(textColor)
        legalHeading?.setTextColor(textColor)
        legalHint?.setTextColor(textColor)
        mapsLegalContainer?.setCardBackgroundColor(bgColor)
        legalCloseBtn?.setColorFilter(closeBtnColor)
    }

    /**
     * Uses the same slide scheme as the other overlays, with the legal offset: 0 is shown and the
     * offset is hidden, over 250 ms.
     */
    private fun animateLegalOverlay(hideOverlay: Boolean) {
        val animation: Animation = object : Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation?) {
                if (hideOverlay) {
                    mapsLegalContainer.translationY = LEGAL_OVERLAY_TRANSLATION_Y * interpolatedTime
                } else {
                    mapsLegalContainer.translationY = LEGAL_OVERLAY_TRANSLATION_Y * (1 - interpolatedTime)
                }
            }
        }
        animation.duration = 250
        if ((hideOverlay && mapsLegalContainer.translationY == SELECT_SPOT_OVERLAY_TRANSLATION_Y) || (!hideOverlay && mapsLegalContainer.translationY == 0f)) {
            return
        }
        mapsLegalContainer.startAnimation(animation)
    }

}
