/*
 * Sets up OneSignal push notifications when the app process starts, but only while the
 * EnableNotifications preference is true or unset. When a notification is opened, its "url" extra
 * is saved in shared preferences under NotificationPendingUrl. WebViewActivity later reads that
 * key once and loads the link.
 */
package com.torsavik.onm.usecases.launch

import android.app.Application
import android.preference.PreferenceManager

import com.onesignal.OSNotificationOpenResult
import com.onesignal.OneSignal
import com.torsavik.util.Constants.EnableNotifications
import com.torsavik.util.Constants.NotificationPendingUrl
import com.torsavik.util.Constants.NotificationUrl

class ApplicationClass: Application() {

    override fun onCreate() {
        super.onCreate()

        // Defaults to true, so a fresh install starts OneSignal before the first-launch dialog has
        // been answered.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(EnableNotifications, true)) {
            OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .setNotificationOpenedHandler { result: OSNotificationOpenResult ->
                    val data = result.notification.payload.additionalData
                    // Nothing is stored when additionalData is null or has no url entry, and a
                    // later tap overwrites an earlier pending link.
                    data?.optString(NotificationUrl, null)?.also {
                        val editor = PreferenceManager.getDefaultSharedPreferences(this).edit()
                        editor.putString(NotificationPendingUrl, it)
                        editor.apply()
                    }
                }
                .init();
        }
    }
}
