/*
 * Shows push notifications in a RecyclerView, one row each, with a title and emoji chosen by the
 * notification type plus its in-app text and send date. Binding a row close to the end of the
 * loaded range makes the owning fragment raise its displayed count by 100 and reload, so more rows
 * arrive as the user scrolls.
 */
package com.solnetor.adapters

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.solnetor.ActivityFeedFragment
import com.solnetor.R
import com.solnetor.model.firebase.PushNotification
import com.solnetor.utils.inflate

import java.text.SimpleDateFormat

/**
 * With a null parent no further loading is ever triggered, and with a null onClick row taps do
 * nothing.
 */
class ActivityFeedAdapter(private val notifications: List<PushNotification>, private val context: Context, private val parent: ActivityFeedFragment?, private val onClick: PushNotificationClickListener?) : RecyclerView.Adapter<ActivityFeedAdapter.MyViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyViewHolder {
        return MyViewHolder(parent.inflate(R.layout.activity_item, false))
    }

    override fun onBindViewHolder(holder: MyViewHolder, position: Int) {
        val notification = notifications.get(position)
        if (parent != null) {
            // Example: with displayedNotifications at 100, binding position 50 or above raises it
            // to 200 and reloads; the check runs on every bind, so the next step needs a bind at
            // position 150 or above.
            if (position >= parent.displayedNotifications - 50) {
                parent.displayedNotifications = parent.displayedNotifications + 100
                parent.loadNotifications()
            }
        }
        holder.bindItems(notification, context, onClick)

    }

    override fun getItemCount(): Int {
        return notifications.size
    }

    class MyViewHolder(val v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Formats the send date as day, abbreviated month and four-digit year in the default
         * locale.
         */
        private val sdf: SimpleDateFormat = SimpleDateFormat("dd MMM yyyy")
        var pn: PushNotification? = null
        var view: View = v
        var titleLabel: TextView
        var descLabel: TextView
        var emojiLabel: TextView
        var dateLabel: TextView

        init {
            titleLabel = view.findViewById(R.id.notificationTitleLabel)
            descLabel = view.findViewById(R.id.notificationDescriptionlabel)
            emojiLabel = view.findViewById(R.id.emojiLabel)
            dateLabel = view.findViewById(R.id.dateLabel)
        }

        /**
         * The click listener is replaced on each bind, so a recycled row reports the notification
         * it currently shows.
         */
        fun bindItems(pn: PushNotification, context: Context, onClick: PushNotificationClickListener?) {
            this.pn = pn
            titleLabel.text = getTitleForType(pn, context)
            descLabel.text = pn.inAppText
            emojiLabel.text = getEmojiForType(pn, context)
            dateLabel.text = sdf.format(pn.dateSent.toDate())
            itemView.setOnClickListener {
                // Follow notifications are displayed, but tapping them does nothing.
                if(!pn.type.equals(PushNotification.FOLLOW)) {
                    onClick?.onClick(pn)
                }
            }
        }

        /**
         * Types other than the four known ones get an empty emoji, and getTitleForType below
         * applies the same rule to the title.
         */
        private fun getEmojiForType(notification: PushNotification, context: Context): String{
            if(notification.type.equals(PushNotification.FOLLOW)){
                return context.getString(R.string.emoji_follow)
            }
            if(notification.type.equals(PushNotification.LIKE)){
                return context.getString(R.string.emoji_like)
            }
            if(notification.type.equals(PushNotification.PUBLISHED)){
                return context.getString(R.string.emoji_published)
            }
            if(notification.type.equals(PushNotification.DECLINED)){
                return context.getString(R.string.emoji_declined)
            }
            return ""
        }

        private fun getTitleForType(notification: PushNotification, context: Context): String{
            if(notification.type.equals(PushNotification.FOLLOW)){
                return context.getString(R.string.title_follow)
            }
            if(notification.type.equals(PushNotification.LIKE)){
                return context.getString(R.string.title_like)
            }
            if(notification.type.equals(PushNotification.PUBLISHED)){
                return context.getString(R.string.title_published)
            }
            if(notification.type.equals(PushNotification.DECLINED)){
                return context.getString(R.string.title_decliend)
            }
            return ""
        }

    }

}
