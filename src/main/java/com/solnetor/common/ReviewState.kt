/*
 * Defines numeric review states for spots and builds a map from each code to its color and
 * description. The companion holds the eight state codes. getReviewStates resolves colors through
 * a Context and keys each ReviewState by the same code it carries, so a map key and that entry's
 * number always match.
 */
package com.solnetor.common

import android.content.Context

import androidx.core.content.ContextCompat

import com.solnetor.R

/**
 * Various review states for spots, each with a number, color and description
 */

open class ReviewState (val number: Int, val color: Int, val description: String){
    companion object {
        /**
         * The codes are not sequential, and declaration order differs from numeric order:
         * READY_TO_PUBLISH (307) is declared after DECLINED (400).
         */
        val SUBMITTED: Int = 100
        val IN_REVIEW: Int = 117
        val PUBLISHED: Int = 300
        val DELETED: Int = 317
        val DECLINED: Int = 400
        val READY_TO_PUBLISH: Int = 307
        val REPORTED_WAITING_FOR_REVIEW: Int = 700
        val REPORTED_IN_REVIEW: Int = 717

        /**
         * Returns a fresh map on each call with one entry for each of the eight codes, so a lookup
         * with any other number gives null. The HashMap is returned through the read-only Map
         * type.
         */
        fun getReviewStates(context: Context): Map<Int, ReviewState> {
            val reviewStates = HashMap<Int, ReviewState>()

            reviewStates[SUBMITTED] = ReviewState(SUBMITTED, ContextCompat.getColor(context, R.color.review_state_submitted), "Submitted (Waiting for review)")
            reviewStates[IN_REVIEW] = ReviewState(IN_REVIEW, ContextCompat.getColor(context, R.color.review_state_in_review), "In Review")
            reviewStates[PUBLISHED] = ReviewState(PUBLISHED, ContextCompat.getColor(context, R.color.review_state_published), "Published")
            reviewStates[DECLINED] = ReviewState(DECLINED, ContextCompat.getColor(context, R.color.review_state_declined), "Declined (Click for more info)")
            reviewStates[READY_TO_PUBLISH] = ReviewState(READY_TO_PUBLISH, ContextCompat.getColor(context, R.color.review_state_ready_to_publish), "Ready to publish")
            reviewStates[REPORTED_WAITING_FOR_REVIEW] = ReviewState(REPORTED_WAITING_FOR_REVIEW, ContextCompat.getColor(context, R.color.review_state_reported_waiting_for_review), "Reported (Waiting for Review)")
            reviewStates[REPORTED_IN_REVIEW] = ReviewState(REPORTED_IN_REVIEW, ContextCompat.getColor(context, R.color.review_state_reported_in_review), "Reported (In Review)")
            // DELETED is inserted last, although its code 317 falls between PUBLISHED and
            // DECLINED. HashMap iteration follows neither insertion nor numeric order.
            reviewStates[DELETED] = ReviewState(DELETED, ContextCompat.getColor(context, R.color.review_state_deleted), "Deleted")

            return reviewStates
        }
    }

}
