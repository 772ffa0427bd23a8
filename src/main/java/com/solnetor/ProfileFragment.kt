/*
 * Shows a user's profile screen, filled from Firestore: their details, social links, spots, like
 * count, follower count and a follow or edit button. onStart, onResume and onFirebaseUserUpdated
 * all go through checkShouldLaunchLogin to populateFields. That method either takes the signed-in
 * user or fetches another one through loadUser, then fills the labels and starts loadSpots and
 * getFollowedState. The spots list is one instance shared with the grid adapter. followRef is
 * assigned in populateFields before getFollowedState reads it. Snapshot listeners set
 * isUserFollowed, which followOrUnfollow reads to decide whether to delete or create the follower
 * document.
 */
package com.solnetor

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.CollectionReference
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.Query
import com.makeramen.roundedimageview.RoundedImageView
import com.solnetor.adapters.SpotOverviewAdapter
import com.solnetor.common.CommonKeys
import com.solnetor.common.ReviewState
import com.solnetor.model.firebase.PushNotification
import com.solnetor.model.firebase.Spot
import com.solnetor.model.firebase.SolnetorUser
import com.solnetor.utils.HandyUtils
import com.solnetor.utils.removeListeners
import info.androidhive.fontawesome.FontTextView

/**
 * With idToLoad null the fragment shows the signed-in user and their own controls; with an id it
 * loads that user, hides sign out, settings and the pro button, and shows a back button. The id is
 * kept in the arguments, so a fragment the system recreates shows the same user.
 */
class ProfileFragment(idToLoad: String? = null) : UserFragment()
{
    /**
     * Arguments are only replaced when an id is given; otherwise they stay as they are, and the
     * getter below yields null when they are absent.
     */
    init {
        if (idToLoad != null) arguments = Bundle().apply { putString("idToLoad", idToLoad) }
    }
    val idToLoad: String?
        get() = arguments?.getString("idToLoad")
    /**
     * Snapshot registrations made by getFollowedState; cleared at the start of each
     * getFollowedState call and in onStop.
     */
    private val followListeners = mutableListOf<ListenerRegistration>()
    /**
     * Written by populateFields from the uid comparison; followOrUnfollow reads it to skip the
     * push notification on one's own profile.
     */
    var isOwnProfile: Boolean = false
    private lateinit var _spotsRecyclerView: RecyclerView
    private val db = FirebaseFirestore.getInstance()
    private lateinit var followRef: CollectionReference
    private lateinit var spotsRef: Query
    private lateinit var likeRef: Query
    private lateinit var spotsViewAdapter: RecyclerView.Adapter<*>
    private lateinit var spotsViewManager: RecyclerView.LayoutManager
    /**
     * The adapter is built with this very list, so it must be cleared and refilled in place, never
     * reassigned.
     */
    private var spots: MutableList<Spot> = mutableListOf()
    /**
     * loadSpots overwrites this with the number of like documents whose spotter field is the shown
     * user's uid.
     */
    var likeCount = 0
    /**
     * Mirrors the existence of the signed-in user's document under followRef, as reported to
     * updateFollow.
     */
    private var isUserFollowed = false
    /**
     * Null until populateFields takes the signed-in user or loadUser stores a fetched one; once
     * set for another user's profile, it is reused on later calls instead of fetching again.
     */
    private var loadedUser: SolnetorUser? = null
    private val TAG = "Profily"

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View?
    {
        return inflater.inflate(R.layout.fragment_profile, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        // These click handlers are bound once per view; populateFields only toggles the buttons'
        // visibility afterwards.
        requireView().findViewById<ImageButton>(R.id.signOutBtn).setOnClickListener {
            userActivity?.signOut()
        }
        requireView().findViewById<ImageButton>(R.id.settingsBtn).setOnClickListener {
            startActivity(Intent(requireContext(), AboutActivity::class.java))
        }
        // Must run here, before onStart reaches populateFields, because loadSpots notifies
        // spotsViewAdapter and updateEmptyState uses _spotsRecyclerView, both lateinit.
        configureRecyclerView()
        requireView().findViewById<CardView>(R.id.profileBackBtn).setOnClickListener {
            // Finishes the hosting activity instead of popping a back stack entry.
            userActivity?.finish()
        }
    }

    private fun configureRecyclerView()
    {
        // Three columns, scrolling vertically.
        spotsViewManager = GridLayoutManager(requireContext(), 3, GridLayoutManager.VERTICAL, false)
        val displayMetrics = resources.displayMetrics
        // A third of the screen width in pixels divided by 3.5, e.g. 1080 px wide gives about
        // 308.6 px, which HandyUtils.convertPixelsToDp turns into the size handed to the adapter.
        val dpWidth = displayMetrics.widthPixels / 3.5
        spotsViewAdapter = SpotOverviewAdapter(
            spots,
            likeCount,
            HandyUtils.convertPixelsToDp(dpWidth.toFloat(), requireContext()),
        this
        )

        requireView().findViewById<RecyclerView>(R.id.spotsContainer).apply {
            setHasFixedSize(true)
            setItemViewCacheSize(20)
            layoutManager = spotsViewManager
            adapter = spotsViewAdapter
            // Kept so updateEmptyState can switch the grid without looking it up again.
            _spotsRecyclerView = this
        }
    }

    /**
     * Runs only after a successful spots query; shows the placeholder for an empty list and the
     * grid otherwise.
     */
    private fun updateEmptyState()
    {
        if (spots.isEmpty()){
            requireView().findViewById<ConstraintLayout>(R.id.noSpotsContainer)?.visibility = View.VISIBLE
            _spotsRecyclerView.visibility = View.GONE
        }else{
            requireView().findViewById<ConstraintLayout>(R.id.noSpotsContainer)?.visibility = View.GONE
            _spotsRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Does nothing without an id; on success it stores the user and re-enters populateFields,
     * which then takes the loadedUser branch. A failed fetch leaves the loading spinner showing,
     * and a missing user document hides it without fetching again.
     */
    private fun loadUser(){
        if (idToLoad == null){
            return
        }
        val userLoadRef = db.collection("users").document(idToLoad)
        userLoadRef.get().addOnCompleteListener {
            // The fetch can finish after the view is destroyed, and populateFields would then fail
            // in requireView.
            if (it.isSuccessful && view != null){
                val loadedSpotter = it.result.toObject(SolnetorUser::class.java)
                loadedUser = loadedSpotter
                // populateFields now sees a non-null loadedUser, so it does not call loadUser
                // again and goes on to fill the fields.
                if (loadedSpotter != null) populateFields()
                else view?.findViewById<ProgressBar>(R.id.userLoadingSpinner)?.visibility = View.GONE
            }
        }
    }

    /**
     * Starts two independent queries, one for the spots and one for the like count; each refreshes
     * the adapter when it completes, in either order. The spinner and the hidden grid are reset
     * only by the spots query.
     */
    private fun loadSpots(user: SolnetorUser, isOwnProfile: Boolean){
        requireView().findViewById<ProgressBar>(R.id.spotsLoadingSpinner)?.visibility = View.VISIBLE
        requireView().findViewById<RecyclerView>(R.id.spotsContainer)?.visibility = View.GONE

        // The owner sees every spot of theirs except deleted ones, while a visitor sees only
        // published ones; a pending spot therefore shows for its creator but not for others.
        spotsRef = if (isOwnProfile){
            db.collection("submittedSpots").whereEqualTo("creator", user.uid).whereNotEqualTo("currentState", ReviewState.DELETED)
        }else{
            db.collection("submittedSpots").whereEqualTo("creator", user.uid).whereEqualTo("currentState", ReviewState.PUBLISHED)
        }
        spotsRef.get().addOnCompleteListener {
            // A failed query has no result, which the failure listener logs; a view left before
            // the result came has nothing to show it in.
            if (!it.isSuccessful || view == null) return@addOnCompleteListener
            // populateFields runs this on every start and resume, so the list is cleared before
            // refilling to keep entries from doubling.
            spots.clear()
            for (document in it.result.documents) {
                val spot = document.toObject(Spot::class.java)!!
                spots.add(spot)
            }
            // Group by review state, newest spots first within each state
            // Sorted in place: the adapter holds this same list instance.
            spots.sortWith(compareBy<Spot> { it.currentState }.thenByDescending() { it.creationDateTimestamp }
                .thenByDescending() { it.creationDate })
            // The whole list may have changed, so the full data set is refreshed.
            spotsViewAdapter.notifyDataSetChanged()
            requireView().findViewById<ProgressBar>(R.id.spotsLoadingSpinner)?.visibility = View.GONE
            // Only this call makes the grid visible again after it was hidden above, and only when
            // there are spots.
            updateEmptyState()
        }.addOnFailureListener {
            Log.e(TAG, it.message!!, it)
        }

        // A collection group query covers every subcollection named likes, so the count spans
        // likes on all spots, not one spot's likes.
        likeRef = db
            .collectionGroup("likes")
            .whereEqualTo("spotter", user.uid)
        likeRef.get().addOnCompleteListener {
            if (!it.isSuccessful) return@addOnCompleteListener
            likeCount = it.result.size()
            // No view check here, since refreshing the adapter does not need the fragment's view.
            spotsViewAdapter.notifyDataSetChanged()
        }.addOnFailureListener {
            Log.e(TAG, it.message!!, it)
        }
    }

    /**
     * Public and separate from the grid setup; the adapter receives this fragment and so can call
     * it. Spot travels as an intent extra, so it must be a type putExtra accepts.
     */
    fun showSpot(spot: Spot){
        val spotIntent = Intent(requireContext(), SpotDetailsActivity::class.java)
        spotIntent.putExtra(CommonKeys.EXTRA_SPOT, spot)
        startActivity(spotIntent)
    }

    /**
     * Called repeatedly (on start, on resume, on user updates and after loadUser), so every call
     * rebinds click listeners and restarts the queries. The user spinner is hidden only at the end
     * of the loadedUser branch, so it stays visible while a fetch is pending.
     */
    private fun populateFields(){
        requireView().findViewById<ProgressBar>(R.id.userLoadingSpinner)?.visibility = View.VISIBLE
        if (idToLoad != null){
            requireView().findViewById<CardView>(R.id.profileBackBtn)?.visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.signOutBtn)?.visibility = View.GONE
            requireView().findViewById<Button>(R.id.solnetorProButton)?.visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.settingsBtn)?.visibility = View.GONE

            if (loadedUser == null){
                loadUser()
            }
        }else{
            // Re-read on each call, so a changed firebaseUser replaces the earlier value.
            loadedUser = userActivity?.firebaseUser
            requireView().findViewById<CardView>(R.id.profileBackBtn)?.visibility = View.GONE
            requireView().findViewById<ImageButton>(R.id.signOutBtn)?.visibility = View.VISIBLE
            requireView().findViewById<ImageButton>(R.id.settingsBtn)?.visibility = View.VISIBLE

            // The answer comes back through a callback, so the pro button may change after the
            // rest of the fields are filled.
            HandyUtils.isUserPro(loadedUser!!){ isSolnetorProMember ->
                // An answer that comes after the view is gone has no button to set.
                if (view == null) return@isUserPro
                if (isSolnetorProMember){
                    requireView().findViewById<Button>(R.id.solnetorProButton)?.visibility = View.GONE
                }else{
                    requireView().findViewById<Button>(R.id.solnetorProButton)?.visibility = View.VISIBLE
                    requireView().findViewById<Button>(R.id.solnetorProButton).setOnClickListener {
                        startActivity(Intent(context, SolnetorProActivity::class.java))
                    }
                }
            }
        }
        // Skipped while loadUser is still fetching; the fields fill when loadUser calls back in.
        if (loadedUser != null){
            val user = loadedUser!!
            // Compared against the auth user rather than firebaseUser, so isOwnProfile stays false when
            // no signed-in user is available.
            val isOwnProfile = user.uid ==  userActivity?.user?.uid
            requireView().findViewById<ImageButton>(R.id.profileShareBtn).setOnClickListener {
                val sendIntent: Intent = Intent().apply {
                    action = Intent.ACTION_SEND
                    // The shared text is a profile link built from the username.
                    putExtra(Intent.EXTRA_TEXT, "https://www.profiles.example/@${user.username}")
                    type = "text/plain"
                }
                val shareIntent = Intent.createChooser(sendIntent, "Share spotter")
                startActivity(shareIntent)
            }
            this.isOwnProfile = isOwnProfile
            // Must be assigned before getFollowedState below, which registers its listeners on
            // this reference.
            followRef = db.collection("users").document(user.uid).collection(
                "followers"
            )
            if (isOwnProfile){
                requireView().findViewById<TextView>(R.id.followText)?.text = getString(R.string.edit_profile)
                requireView().findViewById<CardView>(R.id.followBtn).setOnClickListener {
                    if (isOwnProfile){
                        startActivity(Intent(requireContext(), EditProfileActivity::class.java))
                    }
                }
                // With updateBtn false, only the follower count is watched and the edit-profile
                // click handler set above stays in place.
                getFollowedState(false)
            }else{
                requireView().findViewById<TextView>(R.id.followText)?.text = getString(R.string.follow)
                // Clears any handler from an earlier render; getFollowedState then installs either
                // the login launcher or the follow toggle.
                requireView().findViewById<CardView>(R.id.followBtn).setOnClickListener {  }
                getFollowedState()
            }

            if (user.profileImg.isNotBlank()) {
                // Loaded through the application context, so the request is not bound to this
                // fragment's lifecycle.
                Glide.with(requireActivity().applicationContext)
                    .load(user.profileImg)
                    .placeholder(R.drawable.ic_loading_image)
                    .into(requireView().findViewById<RoundedImageView>(R.id.profileImg))
            }else{
                requireView().findViewById<RoundedImageView>(R.id.profileImg).setImageDrawable(ContextCompat.getDrawable(requireContext(), R.drawable.ic_no_photo))
            }

            requireView().findViewById<TextView>(R.id.usernameLabel).text = "@${user.username}"
            requireView().findViewById<TextView>(R.id.profileNameLabel).text = user.name

            if (user.country.isNotBlank()) {
                requireView().findViewById<TextView>(R.id.locationLabel)?.text = user.country
                requireView().findViewById<LinearLayout>(R.id.locationContainer)?.visibility = View.VISIBLE
            }else{
                requireView().findViewById<LinearLayout>(R.id.locationContainer)?.visibility = View.GONE
            }

            requireView().findViewById<TextView>(R.id.bioLabel)?.text = user.description

            populateSocials(user)

            // Re-queried on every populateFields call, so spots and likes refresh whenever the
            // screen resumes.
            loadSpots(user, isOwnProfile)
            requireView().findViewById<ProgressBar>(R.id.userLoadingSpinner)?.visibility = View.GONE
            requireView().findViewById<CardView>(R.id.myBuildContainer).setOnClickListener {
                // The bottom sheet gets the shown user through its property before it is shown.
                val bottomSheet = BuildFragment()
                bottomSheet.spotter = user
                bottomSheet.show(requireActivity().supportFragmentManager, bottomSheet.tag)
            }
        }
    }

    private fun populateSocials(user: SolnetorUser){
        if (user.instagram.isNotBlank()){
            addSocialClickListener(requireView().findViewById(R.id.instaIcon), "https://www.instagram.com/${user.instagram}")
        }else{
            requireView().findViewById<FontTextView>(R.id.instaIcon)?.visibility = View.GONE
        }
        if (user.twitter.isNotBlank()){
            addSocialClickListener(requireView().findViewById(R.id.twitterIcon), "https://www.twitter.com/${user.twitter}")
        }else{
            requireView().findViewById<FontTextView>(R.id.twitterIcon)?.visibility = View.GONE
        }
        if (user.tiktok.isNotBlank()){
            addSocialClickListener(requireView().findViewById(R.id.tiktokIcon), "https://www.tiktok.com/@${user.tiktok}")
        }else{
            requireView().findViewById<ImageView>(R.id.tiktokIcon)?.visibility = View.GONE
        }
        if (user.twitch.isNotBlank()){
            addSocialClickListener(requireView().findViewById(R.id.twitchIcon), "https://www.twitch.tv/${user.twitch}")
        }else{
            requireView().findViewById<FontTextView>(R.id.twitchIcon)?.visibility = View.GONE
        }
        if (user.facebook.isNotBlank()){
            addSocialClickListener(requireView().findViewById(R.id.facebookIcon), "https://www.facebook.com/${user.facebook}")
        }else{
            requireView().findViewById<FontTextView>(R.id.facebookIcon)?.visibility = View.GONE
        }
        if (user.youtube.isNotBlank()){
            addSocialClickListener(requireView().findViewById(R.id.youtubeIcon), "https://www.youtube.com/${user.youtube}")
        }else{
            requireView().findViewById<FontTextView>(R.id.youtubeIcon)?.visibility = View.GONE
        }
        if (user.web.isNotBlank()){
            addSocialClickListener(requireView().findViewById(R.id.websiteIcon), user.web)
        }else{
            requireView().findViewById<FontTextView>(R.id.websiteIcon)?.visibility = View.GONE
        }
    }

    private fun addSocialClickListener(view: View, target: String){
        view.setOnClickListener {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(target))
            // A link without a scheme, or one no installed app opens, is only logged.
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                Log.e(TAG, e.message, e)
            }
        }
        // Set explicitly because an earlier render with a blank handle may have hidden this icon.
        view.visibility = View.VISIBLE
    }

    override fun onStart()
    {
        super.onStart()
        // onResume also calls this, so a normal start runs populateFields twice; getFollowedState
        // drops the earlier listeners each time.
        checkShouldLaunchLogin()
    }

    override fun onResume()
    {
        super.onResume()
        checkShouldLaunchLogin()
    }

    /**
     * The follower listeners stop with the screen; populateFields registers them again on start.
     */
    override fun onStop()
    {
        super.onStop()
        followListeners.removeListeners()
    }

    override fun onFirebaseUserUpdated()
    {
        super.onFirebaseUserUpdated()
        checkShouldLaunchLogin()
    }

    /**
     * Without a firebase user, inside MainActivity this selects the profile tab on the bottom
     * navigation instead of filling the fields; in any other host it fills them.
     */
    private fun checkShouldLaunchLogin(){
        // The non-null assertion means this fragment must be hosted by an activity that
        // userActivity resolves.
        if(userActivity!!.firebaseUser == null){
            val mainActivity = requireActivity() as? MainActivity
            if (mainActivity != null) {
                requireActivity().findViewById<BottomNavigationView>(R.id.bottomNavigation).selectedItemId = R.id.tab_profile
            }else{
                populateFields()
            }
        }else{
            populateFields()
        }
    }

    /**
     * Signed out, the follow button opens LoginActivity and only the follower count is watched.
     * Signed in, the count is watched as well; with updateBtn true, the button also toggles
     * following and a listener tracks whether the signed-in user is among the followers.
     */
    private fun getFollowedState(updateBtn: Boolean = true){
        // Listeners of an earlier render are replaced, not stacked.
        followListeners.removeListeners()
        val currentlyLoggedInUser = userActivity?.user
        if (currentlyLoggedInUser == null){
            requireView().findViewById<CardView>(R.id.followBtn).setOnClickListener {
                val followLoginIntent = Intent(context, LoginActivity::class.java)
                startActivity(followLoginIntent)
            }
            followListeners += followRef.addSnapshotListener { value, error ->
                value?.let {
                    // The label shows the number of follower documents; zero hides it.
                    updateFollowLabel(it.documents.size)
                    return@addSnapshotListener
                }
                if (error != null) {
                    Log.e(TAG, error.message, error)
                }
            }
            return
        }
        followListeners += followRef.addSnapshotListener { value, error ->
            value?.let {
                updateFollowLabel(it.documents.size)
                return@addSnapshotListener
            }
            if (error != null) {
                Log.e(TAG, error.message, error)
            }
        }
        if (!updateBtn){
            return
        }
        requireView().findViewById<CardView>(R.id.followBtn).setOnClickListener {
            followOrUnfollow()
        }
        // The follower document is keyed by the signed-in user's uid, so its existence means that
        // user follows the shown one; a listener error is treated as not followed.
        followListeners += followRef.document(currentlyLoggedInUser.uid).addSnapshotListener { snapshot, err ->
            if (err != null) {
                Log.e(TAG, err.message, err)
                updateFollow(false)
                return@addSnapshotListener
            }
            if (snapshot != null && snapshot.exists()) {
                updateFollow(true)
            }else{
                updateFollow(false)
            }
        }
    }

    /**
     * Writes are not awaited; the label and isUserFollowed change only when the snapshot listener
     * reports the new document state. The notification id is fixed per pair, e.g. "a_b_FOLLOW"
     * when user a follows user b, so unfollowing deletes that same notification and following
     * again overwrites it.
     */
    private fun followOrUnfollow(){
        val currentlyLoggedInUser = userActivity?.user!!
        val spotterUser = loadedUser!!
        val notificationId = "${currentlyLoggedInUser.uid}_${spotterUser.uid}_FOLLOW"
        if (isUserFollowed){
            followRef.document(currentlyLoggedInUser.uid).delete()
            db.collection("pushNotifications").document(notificationId).delete()
            return
        }else{
            val followData = mapOf(
                "spotter" to spotterUser.uid,
                "user" to currentlyLoggedInUser.uid,
                "followed" to true
            )
            followRef.document(currentlyLoggedInUser.uid).set(followData)

            // No notification is written when the profile is the signed-in user's own.
            if (!isOwnProfile){
                db.collection("pushNotifications").document(notificationId).set(
                    PushNotification(
                        notificationId,
                        currentlyLoggedInUser.uid,
                        spotterUser.uid,
                        "New follower 🙌",
                        "Someone just followed you!",
                        "",
                        PushNotification.FOLLOW,
                        Timestamp.now(),
                        ""
                    )
                )
            }
            return
        }
    }

    /**
     * Zero hides the count. Any other count is formatted by HandyUtils.formatCount and placed into
     * the R.string.follower format string.
     */
    private fun updateFollowLabel(followerCount: Int){
        if (followerCount == 0){
            requireView().findViewById<TextView>(R.id.followerCountText)?.visibility = View.GONE
            return
        }
        val followerString = getString(R.string.follower)
        requireView().findViewById<TextView>(R.id.followerCountText)?.apply {
            visibility = View.VISIBLE
            text = String.format(followerString, HandyUtils.formatCount(followerCount));
        }

    }

    /**
     * Keeps isUserFollowed, the button text and the followed icon in step; followOrUnfollow relies
     * on the flag being current.
     */
    private fun updateFollow(isFollowed: Boolean){
        if (isFollowed){
            isUserFollowed = true
            requireView().findViewById<TextView>(R.id.followText)?.text = getString(R.string.followed)
            requireView().findViewById<ImageView>(R.id.followedIcon)?.visibility = View.VISIBLE
        }else{
            isUserFollowed = false
            requireView().findViewById<TextView>(R.id.followText)?.text = getString(R.string.follow)
            requireView().findViewById<ImageView>(R.id.followedIcon)?.visibility = View.GONE
        }
    }
}
