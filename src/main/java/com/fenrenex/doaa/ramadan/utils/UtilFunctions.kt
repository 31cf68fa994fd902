/*
 * Stateless helpers that check running services and network state, format playback durations, test
 * the API level for expanded notifications and read a track's download flag.
 */
package com.fenrenex.doaa.ramadan.utils

import android.app.ActivityManager
import android.content.Context
import android.net.ConnectivityManager
import android.os.Build

import com.fenrenex.doaa.ramadan.model.Track

object UtilFunctions {

    fun isServiceRunning(serviceName: String, context: Context): Boolean {
        var serviceRunning = false
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val servicesList = manager.getRunningServices(Integer.MAX_VALUE)

        // Scans every running service without stopping early, so the result is true if any entry's
        // class name matches exactly.
        for (rsi in servicesList) {
            if (serviceName == rsi.service.className) {
                serviceRunning = true
            }
        }

        return serviceRunning
    }

    fun getDuration(milliseconds: Int): String {
        if (milliseconds == 0) return "00:00"

        // Integer division splits the total: 3723000 ms gives 3 seconds, 2 minutes and 1 hour.
        val seconds = milliseconds / 1000 % 60
        val minutes = milliseconds / (1000 * 60) % 60
        val hours = milliseconds / (1000 * 60 * 60)

        val secondsString = if (seconds < 10) "0$seconds" else "$seconds"
        val minutesString = if (minutes < 10) "0$minutes" else "$minutes"
        val hoursString = "$hours"

        // Hours appear only when nonzero and are not padded, so 3723000 ms gives 1:02:03 and
        // 123000 ms gives 02:03.
        return if (hours > 0) "$hoursString:$minutesString:$secondsString" else "$minutesString:$secondsString"
    }

    fun currentVersionSupportBigNotification(): Boolean {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
    }

    /**
     * Returns false when there is no active network, and a network that is still connecting counts
     * as connected.
     */
    fun checkInternetConnection(context: Context): Boolean {
        val conMgr = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = conMgr.activeNetworkInfo

// ARE WE CONNECTED TO THE NET
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting
    }

    /**
     * Reads only the stored flag and does not check for a file on disk.
     */
    fun isTrackDownloadedBefore(track: Track): Boolean {
        return track.download
    }

}
