/*
 * Lets the user pick a spot on a map and passes it to AddEditSpotActivity when the continue
 * container is tapped. A spot can be chosen by tapping the map, typing coordinates, running an
 * address text search over HTTP, or recentering on the device location. The last three paths call
 * onMapClick with alwaysPlaceMarker set, and onMapClick is the one place that sets
 * selectedSpotLocation, draws the marker, reveals the continue container and hides the search
 * container. A shake read from the accelerometer slides the search container back into view. The
 * MapView gets its lifecycle calls forwarded from the activity, and the hasTapped and
 * alwaysPlaceMarker flags carry state between the tap and animation methods.
 */
package com.solnetor

import android.Manifest.permission
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.view.inputmethod.EditorInfo

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.gson.Gson
import com.solnetor.common.CommonKeys
import com.solnetor.model.GoogleAddressAPIResult
import com.solnetor.model.toLatLng
import com.solnetor.utils.toSpotLocation
import com.solnetor.utils.HandyUtils

import java.net.URLEncoder

import kotlin.math.sqrt

import kotlinx.android.synthetic.main.activity_add_spot_map.*
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

class AddSpotMapActivity : AppCompatActivity(), OnMapReadyCallback, GoogleMap.OnMapClickListener {
    private var map: GoogleMap? = null
    private var sensorManager: SensorManager? = null
    /**
     * currentAcceleration and lastAcceleration hold the two latest acceleration magnitudes, and
     * acceleration holds their smoothed change; configureShakeListener seeds all three.
     */
    private var currentAcceleration = 0f
    private var lastAcceleration = 0f
    private var acceleration = 0f
    /**
     * Gate for animateContinueContainer: onMapClick clears it, and either animation sets it, so
     * the continue container slides in only once per chosen spot.
     */
    private var hasTapped = false
    private var selectedSpotLocation: LatLng? = null
    private var showUserLocationOnly = false
    private val gson = Gson()
    /**
     * Offsets in pixels for the hidden position of each container; a translationY of 0 means the
     * container is fully shown.
     */
    private val CONTINUE_CONTAINER_TRANSLATION_Y = 200
    private val SEARCH_CONTAINER_TRANSLATION_Y = 800
    private lateinit var alertDialog: AlertDialog
    /**
     * Set by the onMapClick overload and read once by onMapClick, which always resets it to false.
     */
    private var alwaysPlaceMarker = false
    // One Volley queue serves every search, so no dispatcher threads pile up.
    private val queue by lazy { Volley.newRequestQueue(applicationContext) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_spot_map)
        // MapView needs every lifecycle callback forwarded; getMapAsync later calls onMapReady on
        // this activity.
        mapView.onCreate(savedInstanceState)
        mapView.getMapAsync(this)
        backBtn.setOnClickListener { finish() }
        configureShakeListener()
        configureSearchButtons()
        window.navigationBarColor = ContextCompat.getColor(this, R.color.fancyBlack)

        continueContainer.setOnClickListener {
            // Nothing happens until a spot has been chosen.
            if (selectedSpotLocation == null) return@setOnClickListener
            startActivity(Intent(this@AddSpotMapActivity, AddEditSpotActivity::class.java).apply {
                putExtra(CommonKeys.EXTRA_SPOT_LOCATION, selectedSpotLocation?.toSpotLocation())
            })
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // EasyPermissions gets the result and, on a grant, runs the @AfterPermissionGranted
        // methods with the matching request code; showUserLocation and recenter both use
        // REQUEST_LOCATION_PERMISSION.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    @AfterPermissionGranted(REQUEST_LOCATION_PERMISSION)
    fun showUserLocation() {
        // Without the permission this asks for it and returns; a grant runs the method again
        // through the annotation.
        if (!EasyPermissions.hasPermissions(this, permission.ACCESS_FINE_LOCATION)) {
            EasyPermissions.requestPermissions(this,
                    "Please grant the location permission so you can experience solnetor in the best possible way",
                    REQUEST_LOCATION_PERMISSION, permission.ACCESS_FINE_LOCATION)
            return
        }

        Log.i(TAG, "Permission granted")

        // The permission can arrive before the map is ready; onMapReady calls this method again
        // once map is set.
        if(map == null) return

        map?.isMyLocationEnabled = true
        // The location dot is shown, but the built-in button is off because goToLocationButton
        // does the recentering.
        map?.uiSettings?.isMyLocationButtonEnabled = false
    }

    override fun onResume() {
        // Registers again because onPause unregisters the listener.
        sensorManager?.registerListener(sensorListener, sensorManager!!.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
        super.onResume()
        mapView.onResume()
    }

    override fun onStart() {
        mapView.onStart()
        super.onStart()
    }

    override fun onStop() {
        mapView.onStop()
        super.onStop()
    }

    override fun onDestroy() {
        mapView.onDestroy()
        super.onDestroy()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView.onLowMemory()
    }

    override fun onPause() {
        mapView.onPause()
        // No shake readings are taken while the activity is paused.
        sensorManager!!.unregisterListener(sensorListener)
        super.onPause()
    }

    override fun onMapReady(googleMap: GoogleMap?) {
        map = googleMap
        // Plain map taps reach the single-argument onMapClick, so alwaysPlaceMarker keeps its
        // current value.
        map?.setOnMapClickListener(this)
        showUserLocation()
    }

    private fun configureSearchButtons() {
        addressSearchBtn.setOnClickListener {
            searchForAddress()
        }

        goToLocationButton.setOnClickListener {
            recenter()
        }

        coordinateSearchBtn.setOnClickListener {
            searchForCoordinates()
        }

        // Returning true consumes the GO action so the keyboard does not handle it again.
        searchForAddressEditText.setOnEditorActionListener { view, id, event ->
            when (id) {
                EditorInfo.IME_ACTION_GO -> {
                    searchForAddress()
                    true
                }
                else -> false
            }
        }

        // Only the longitude field runs the coordinate search on GO.
        searchForLngEditText.setOnEditorActionListener { v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_GO -> {
                    searchForCoordinates()
                    true
                }
                else -> false
            }
        }
    }

    private fun configureShakeListener() {
        sensorManager = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        sensorManager?.registerListener(sensorListener, sensorManager!!
            .getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL)
        // Seeding both magnitudes with gravity makes the first delta near 0 at rest, but
        // acceleration starts at 10, so early readings still pass the threshold of 5: at rest it
        // decays 9, 8.1, 7.29, 6.56, 5.90, 5.31, then 4.78.
        acceleration = 10f
        currentAcceleration = SensorManager.GRAVITY_EARTH
        lastAcceleration = SensorManager.GRAVITY_EARTH
    }

    private fun animateSearchContainer(hide: Boolean) {
        val animation = object: Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // Showing moves 800 to 0 as interpolatedTime goes 0 to 1, and hiding moves 0 to
                // 800; at 0.5 both give 400.
                searchContainer.translationY = if(!hide) SEARCH_CONTAINER_TRANSLATION_Y.times(1 - interpolatedTime) else SEARCH_CONTAINER_TRANSLATION_Y.times(interpolatedTime)
            }
        }
        animation.duration = 250

        // Skips the animation when the container already sits at its target position.
        if(hide && searchContainer.translationY == SEARCH_CONTAINER_TRANSLATION_Y.toFloat()) return
        if(!hide && searchContainer.translationY == 0f) return

        searchContainer.startAnimation(animation)
        // Also blocks animateContinueContainer, which is why onMapClick clears hasTapped before
        // calling that method.
        hasTapped = true
    }

    private fun animateContinueContainer() {
        if(hasTapped) return
        val animation = object: Animation() {
            override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
                // Slides the continue container from 200 up to 0.
                continueContainer.translationY = CONTINUE_CONTAINER_TRANSLATION_Y.times((1 - interpolatedTime) )
            }
        }
        animation.duration = 250
            continueContainer.startAnimation(animation)
            hasTapped = true
    }

    // Shake detection: a smoothed change in acceleration magnitude brings the search box back
    private val sensorListener: SensorEventListener = object: SensorEventListener {
        override fun onSensorChanged(se: SensorEvent) {
            val x = se.values[0]
            val y = se.values[1]
            val z = se.values[2]
            lastAcceleration = currentAcceleration
            // Magnitude of the acceleration vector; at rest it is about
            // SensorManager.GRAVITY_EARTH.
            currentAcceleration = sqrt((x * x + y * y + z * z).toDouble()).toFloat()
            val delta = currentAcceleration - lastAcceleration
            // A low-pass sum of changes: from a settled value near 0, a jump in magnitude from 9.8
            // to 16 gives 6.2, which is above 5 and shows the search container.
            acceleration = acceleration * 0.9f + delta
            if (acceleration > 5) animateSearchContainer(false)
        }
        override fun onAccuracyChanged(sensor: Sensor, accuracy: Int) {

        }
    }

    /**
     * Coordinate, address and location searches use this overload to place a marker even while the
     * search container is open.
     */
    fun onMapClick(latlng: LatLng?, alwaysPlaceMarker: Boolean = false) {
        this.alwaysPlaceMarker = alwaysPlaceMarker
        onMapClick(latlng)
    }

    override fun onMapClick(latLng: LatLng?) {
        if (latLng == null || map == null) return
        // While the search box is open, a plain tap only hides it
        if(searchContainer.translationY == 0f && !alwaysPlaceMarker) {
            animateSearchContainer(true)
            // The flag is cleared on both branches, so a forced placement lasts for one call only.
            alwaysPlaceMarker = false
            return
        } else {
            alwaysPlaceMarker = false
        }

        // Clearing the map first keeps exactly one marker.
        map?.clear()
        selectedSpotLocation = latLng
        val marker = MarkerOptions()
            .position(latLng)
            .icon(HandyUtils.bitmapDescriptorFromVector(applicationContext, R.drawable.ic_spot_marker_default))
        map!!.addMarker(marker)

        // Lets animateContinueContainer run for this new spot.
        hasTapped = false

        animateContinueContainer()
        animateSearchContainer(true)
        // Moves the camera to the marker at zoom 8.
        map?.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.position, 8f))
    }

    private fun searchForCoordinates() {
        // Either empty field shows the error without parsing.
        if (searchForLngEditText.text.isEmpty() || searchForLatEditText.text.isEmpty()) {
            coordinateErrorContainer.visibility = View.VISIBLE
            return
        }

        val lat = searchForLatEditText.text.toString().toDoubleOrNull()
        val lng = searchForLngEditText.text.toString().toDoubleOrNull()

        // Text that is no number, such as a lone "-", is an error like a number out of range;
        // validateCoordinates decides the accepted ranges for latitude and longitude.
        if (lat == null || lng == null || !HandyUtils.validateCoordinates(lat, lng)) {
            coordinateErrorContainer.visibility = View.VISIBLE
            return
        } else {
            coordinateErrorContainer.visibility = View.GONE
            // Forced placement, because the search container is open while the user types.
            onMapClick(LatLng(lat, lng), alwaysPlaceMarker = true)
        }
    }

    @AfterPermissionGranted(REQUEST_LOCATION_PERMISSION)
    fun recenter() {
        if (!EasyPermissions.hasPermissions(applicationContext, permission.ACCESS_FINE_LOCATION)) {
            EasyPermissions.requestPermissions(this,
                    "Please grant the location permission so you can experience solnetor in the best possible way",
                    REQUEST_LOCATION_PERMISSION, permission.ACCESS_FINE_LOCATION)
            return
        }

        Log.i(TAG, "Permission granted")

        if(map == null) return

        // Either only enables the location dot or moves to the device location and selects it as
        // the spot.
        if(showUserLocationOnly) {
            map?.isMyLocationEnabled = true
            map?.uiSettings?.isMyLocationButtonEnabled = false
        } else {
            // Runs on the main thread so the map calls happen there; a null location leaves the
            // map as it is.
            GlobalScope.launch(Dispatchers.Main) {
                val location = HandyUtils.getDeviceLocation(applicationContext)
                location?.let {
                    val latLng = LatLng(it.latitude, it.longitude)
                    // Zoom 10 here, but onMapClick then starts its own zoom-8 camera animation on
                    // the same point.
                    val loc = CameraPosition(latLng, 10f, 0f, 0f)
                    map?.animateCamera(CameraUpdateFactory.newCameraPosition(loc))
                    onMapClick(latLng, alwaysPlaceMarker = true)
                }
            }
        }
    }

    private fun searchForAddress() {
        val addressTxt = searchForAddressEditText.text.toString()
        // Blank or whitespace-only input sends nothing and shows no dialog.
        if (addressTxt.trim().isNotEmpty()) {
            showDialog()
            // The address is URL-encoded as UTF-8 and added to the end of the query URL.
            val request = StringRequest(
                Request.Method.GET, GOOGLE_ADDRESS_API_URL + URLEncoder.encode(addressTxt, "UTF-8"),
                Response.Listener { response ->
                    val place = gson.fromJson(response, GoogleAddressAPIResult::class.java)
                    // No results shows the address error; otherwise the first result becomes the
                    // spot.
                    if (place.results.isEmpty()) {
                        addressErrorContainer.visibility = View.VISIBLE
                    } else {
                        addressErrorContainer.visibility = View.GONE
                        val firstPlace = place.results.first()
                        val latlng = firstPlace.geometry.location.toLatLng()
                        onMapClick(latlng, alwaysPlaceMarker = true)
                    }
                    // Runs after either branch so the dialog closes once a response arrives.
                    hideDialog()
                },
                Response.ErrorListener {
                    Log.e("APIRequest", "error with request")
                    // The dialog can't be cancelled, so a failed request must dismiss it too.
                    hideDialog()
                })
            queue.add(request)
        }
    }

    /**
     * Builds a new dialog on each search; alertDialog is lateinit, so hideDialog must only run
     * after this method.
     */
    private fun showDialog() {
        val builder = AlertDialog.Builder(this)
        builder.setView(R.layout.search_progress)
        alertDialog = builder.create()
        alertDialog.setCanceledOnTouchOutside(false)
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    private fun hideDialog() {
        alertDialog.dismiss()
    }

    override fun onBackPressed() {
        // Finishes the activity directly.
        finish()
    }

    companion object {
        private const val TAG = "AddMapy"
        private const val GOOGLE_ADDRESS_API_URL =
                "https://maps.googleapis.com/maps/api/place/textsearch/json?key=YOUR_API_KEY&query="
        private const val REQUEST_LOCATION_PERMISSION = 420
    }
}
