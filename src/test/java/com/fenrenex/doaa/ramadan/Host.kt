package com.fenrenex.doaa.ramadan

import android.app.ActivityManager
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import android.telephony.TelephonyManager

import com.fenrenex.doaa.ramadan.activity.PlayerActivity
import com.fenrenex.doaa.ramadan.controls.Controls
import com.fenrenex.doaa.ramadan.service.PlayingService
import com.fenrenex.doaa.ramadan.utils.TrackService

import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers

/**
 * The host's part where Robolectric does not play it, and the reset of what the app keeps in
 * statics, which outlive a test while each test gets a new database.
 */
object Host {

    val app: Application get() = RuntimeEnvironment.getApplication()

    fun reset() {
        Controls::class.java.getDeclaredField("mSettings").apply { isAccessible = true }.set(null, null)
        for (category in TrackService().getCategories()) {
            for (track in TrackService().getTracks(category.id!!)) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(track.url), ShadowMediaPlayer.MediaInfo(track.duration!!, 0))
            }
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun goOffline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    fun openPlayer(categoryId: Long, trackPos: Int): PlayerActivity {
        val intent = Intent(app, PlayerActivity::class.java).putExtra("trackPos", trackPos).putExtra("categoryId", categoryId)
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
    }

    /**
     * Creates and starts PlayingService as Android would after startService, and reports it
     * running. Android hands call-state listeners an empty number where Robolectric hands null.
     */
    fun startPlayingService(): PlayingService {
        ReflectionHelpers.setField(shadowOf(app.getSystemService(TelephonyManager::class.java)), "incomingPhoneNumber", "")
        val service = Robolectric.buildService(PlayingService::class.java).create().startCommand(0, 1).get()
        val running = ActivityManager.RunningServiceInfo()
        running.service = ComponentName(app, PlayingService::class.java)
        shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(listOf(running))
        idle()
        return service
    }
}
