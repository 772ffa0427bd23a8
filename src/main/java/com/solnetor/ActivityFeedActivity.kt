package com.solnetor

import android.os.Bundle
import android.util.Log
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import com.google.firebase.firestore.Query
import com.solnetor.adapters.ActivityFeedAdapter
import com.solnetor.model.firebase.PushNotification
import java.util.Date

/**
 * Shows the signed-in user's feed notifications, newest first.
 */
class ActivityFeedActivity : UserActivity() {

    private lateinit var _notificationsRecyclerView: RecyclerView
    private lateinit var notificationsViewAdapter: RecyclerView.Adapter<*>
    private lateinit var notificationsViewManager: RecyclerView.LayoutManager
    private lateinit var notificationRef: Query
    private val db = FirebaseFirestore.getInstance()

    /**
     * Query limit; loadNotifications drops the first (limit - 100) results, so with 100 nothing is
     * dropped and up to 100 items load.
     */
    private var displayedNotifications = 100L

    private var notifications: MutableList<PushNotification> = mutableListOf()

    companion object {
        const val TAG = "ActivityFeedy"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feed)

        configureRecyclerView()
    }

    /**
     * Reloads the feed each time the screen becomes visible, not only when the user changes.
     */
    override fun onStart() {
        super.onStart()
        onFirebaseUserUpdated()
        Log.i(TAG, "onStart")
    }

    override fun onFirebaseUserUpdated() {
        super.onFirebaseUserUpdated()

        // With no signed-in user the query is not built and nothing loads.
        firebaseUser?.let { firebaseUser ->
            // get notifications
            notificationRef = db.collection("pushNotifications")
                .whereEqualTo("to", firebaseUser.uid)
                .whereGreaterThan("dateSent", Timestamp(Date(1000)))
                .whereEqualTo("showInFeed", true)
                .orderBy("dateSent", Query.Direction.DESCENDING)

            loadNotifications()
        }
    }

    /**
     * The adapter is given the same list that updateNotifications fills, so new items land in
     * the shown data.
     */
    private fun configureRecyclerView() {
        notificationsViewManager = LinearLayoutManager(applicationContext, RecyclerView.VERTICAL, false)

        notificationsViewAdapter = ActivityFeedAdapter(notifications, this, null, null)
        _notificationsRecyclerView = findViewById<RecyclerView>(R.id.activityRecyclerView).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = notificationsViewManager

            adapter = notificationsViewAdapter
        }
    }

    private fun loadNotifications() {
        notificationRef.limit(displayedNotifications)
            .get()
            .addOnCompleteListener { task ->
                // A failed load has no result; the failure listener logs it.
                if (!task.isSuccessful) return@addOnCompleteListener
                task.result!!.documents.drop((displayedNotifications - 100).toInt())
                    .map { it.toObject(PushNotification::class.java)!! }
                    .also {
                        updateNotifications(it)
                    }
            }.addOnFailureListener { error ->
                Log.e(TAG, error.message, error)
            }
    }

    private fun updateNotifications(docs: List<PushNotification>) {
        // Replaces the list in place, as the adapter holds this same list instance.
        notifications.clear()
        notifications.addAll(docs)
        notificationsViewAdapter.notifyDataSetChanged()
    }

}
