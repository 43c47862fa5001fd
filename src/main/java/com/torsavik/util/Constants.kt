/*
 * Holds the site address, its app query flag and the preference and notification-data keys the
 * other files share.
 */
package com.torsavik.util

object Constants {
        const val BaseUrl = "https://www.news-site.example/"
        const val BaseUrlFlag = "?is_app=true"

        const val FirstLaunch = "FIRST_LAUNCH"
        const val EnableNotifications = "ENABLE_NOTIFICATIONS"
        const val NotificationUrl = "url"
        const val NotificationPendingUrl = "pending_url"
}
