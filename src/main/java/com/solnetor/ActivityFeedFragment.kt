/*
 * Shows the signed-in user's push notifications from Firestore as a pull-to-refresh list, newest
 * first. onStart calls onFirebaseUserUpdated, which builds the query and calls loadNotifications.
 * loadNotifications fetches up to displayedNotifications documents and hands them to
 * updateNotifications. updateNotifications refills the shared notifications list that the adapter
 * reads, stops the spinner and switches between the list and the empty state. A swipe resets the
 * limit and reloads, and tapping a notification that is not a follow opens its spot.
 */
package com.solnetor

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.solnetor.adapters.ActivityFeedAdapter
import com.solnetor.adapters.PushNotificationClickListener
import com.solnetor.common.CommonKeys
import com.solnetor.model.firebase.PushNotification
import java.util.Date

class ActivityFeedFragment : UserFragment(), PushNotificationClickListener {
    companion object {
        const val TAG = "ActivityFeedy"
    }

    /**
     * The same list object is handed to the adapter, so it is cleared and refilled in place rather
     * than replaced.
     */
    private val notifications = mutableListOf<PushNotification>()
    private lateinit var notificationsRecyclerView: RecyclerView
    private lateinit var notificationsAdapter: RecyclerView.Adapter<*>
    private lateinit var notificationsViewManager: RecyclerView.LayoutManager
    private val db = FirebaseFirestore.getInstance()
    /**
     * Must be assigned, which happens only when a user is signed in, before loadNotifications
     * runs, since that method reads it.
     */
    private lateinit var notificationRef: Query
    /**
     * Passed to limit() on each load; the refresh listener puts it back to 100, and it is public,
     * so other code can change it before a reload.
     */
    var displayedNotifications: Long = 100

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_activity_feed, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Called here rather than in onCreate because configureRecyclerView finds its views
        // through view, which exists only after onCreateView returns.
        configureRecyclerView()
    }

    override fun onStart() {
        super.onStart()
        // Reloads the feed every time the fragment starts, not only on first creation.
        onFirebaseUserUpdated()
    }

    override fun onFirebaseUserUpdated() {
        super.onFirebaseUserUpdated()

        val currentUser = userActivity!!.firebaseUser

        // With no signed-in user nothing is queried and the list keeps whatever it last showed.
        if (currentUser != null) {
            // Matches notifications whose to equals the user's uid, whose showInFeed is true and
            // whose dateSent is later than one second after the epoch. Firestore needs the first
            // orderBy to be the field with the range filter, which dateSent is.
            notificationRef = db.collection("pushNotifications")
                .whereEqualTo("to", currentUser.uid)
                .whereGreaterThan("dateSent", Timestamp(Date(1000)))
                .whereEqualTo("showInFeed", true)
                .orderBy("dateSent", Query.Direction.DESCENDING)

            loadNotifications()
        }


    }

    private fun configureRecyclerView(){
        notificationsViewManager = LinearLayoutManager(context, RecyclerView.VERTICAL, false)
        // The fragment is passed twice: as the parent that loads more near the end, and as the click listener.
        notificationsAdapter = ActivityFeedAdapter(notifications, activity!!, this, this)


        notificationsRecyclerView = view!!.findViewById<RecyclerView>(R.id.activityRecyclerView).apply {
            // The list's own size does not change with its contents, so adapter updates need not
            // trigger a relayout of the RecyclerView itself.
            setHasFixedSize(true)
            layoutManager = notificationsViewManager
            adapter = notificationsAdapter
        }

        view!!.findViewById<SwipeRefreshLayout>(R.id.activityRefreshContainer).setOnRefreshListener {
            displayedNotifications = 100
            loadNotifications()
        }
    }

    fun loadNotifications(){
        // The spinner is turned on for every load, from onStart or a swipe; a successful load
        // clears it in updateNotifications and a failed one in the failure listener.
        view!!.findViewById<SwipeRefreshLayout>(R.id.activityRefreshContainer).isRefreshing = true
        // With displayedNotifications at 100, at most the 100 newest matching notifications
        // arrive.
        notificationRef
            .limit(displayedNotifications)
            .get()
            .addOnCompleteListener { t ->
                // A failed load has no result; the failure listener stops the spinner.
                if (!t.isSuccessful) return@addOnCompleteListener
                val fetchedNotifications = arrayListOf<PushNotification>()

                for (doc in t.result.documents){
                    // Documents are mapped in query order, so fetchedNotifications stays newest
                    // first.
                    val notification = doc.toObject(PushNotification::class.java)!!
                    fetchedNotifications.add(notification)
                }
                this.updateNotifications(fetchedNotifications)
            }
            .addOnFailureListener{e ->
                Log.e(TAG, e.message, e)
                // Uses ?. because the failure can arrive after the view has been destroyed.
                view?.findViewById<SwipeRefreshLayout>(R.id.activityRefreshContainer)?.isRefreshing = false
            }
    }

    private fun updateEmptyState() {
        if (notifications.isEmpty()) {
            // The empty-state container is looked up and null-checked each time, so the code still
            // runs if the layout has none.
            if (view!!.findViewById<ConstraintLayout>(R.id.emptyStateContainer) != null) {
                view!!.findViewById<ConstraintLayout>(R.id.emptyStateContainer).visibility =
                    View.VISIBLE
            }
            notificationsRecyclerView.visibility = View.GONE
        } else {
            if (view!!.findViewById<ConstraintLayout>(R.id.emptyStateContainer) != null) {
                view!!.findViewById<ConstraintLayout>(R.id.emptyStateContainer).visibility =
                    View.GONE
            }
            notificationsRecyclerView.visibility = View.VISIBLE
        }
    }

    /**
     * Each load returns the whole first page, so the list is replaced wholesale rather than
     * merged.
     */
    private fun updateNotifications(docs: List<PushNotification>) {
        // A load that arrives after the user left the tab finds no view and is dropped.
        if (view == null) return
        notifications.clear()

        for (notification in docs) {
            notifications.add(notification)
        }

        // A full refresh is signalled because every item may have changed.
        notificationsAdapter.notifyDataSetChanged()

        if (view!!.findViewById<SwipeRefreshLayout>(R.id.activityRefreshContainer) != null) {
            view!!.findViewById<SwipeRefreshLayout>(R.id.activityRefreshContainer).isRefreshing =
                false
        }

        updateEmptyState()
    }

    override fun onClick(notification: PushNotification) {
        // Follow notifications do nothing on tap. Every other type is treated as pointing at a
        // spot whose id is in metadataId.
        if (notification.type != PushNotification.FOLLOW){
            val detailIntent = Intent(context!!, SpotDetailsActivity::class.java)
            detailIntent.putExtra(CommonKeys.EXTRA_SPOT_ID, notification.metadataId)
            startActivity(detailIntent)
        }
    }

}
