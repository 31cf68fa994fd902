/*
 * Robolectric tests of PlayerActivity, PlayingService and the Controls singleton. These share
 * playback state through PlayerActivity's statics TRACK_POSITION, TRACK_PAUSED and TRACK_LIST, and
 * through the stored settings. play() opens the screen and then starts the service through Host,
 * since Robolectric does not create a service from startService. ShadowMediaPlayer gets each
 * track's duration from Host.reset and advances with the main looper's clock, so idleFor stands in
 * for listening time. The tests cover the buttons, repeat and shuffle order, track end, calls,
 * missing files, no network and the notification's actions.
 */
package com.fenrenex.doaa.ramadan

import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.media.MediaPlayer
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.View
import android.widget.SeekBar
import android.widget.TextView

import com.fenrenex.doaa.ramadan.activity.PlayerActivity
import com.fenrenex.doaa.ramadan.controls.Controls
import com.fenrenex.doaa.ramadan.model.Settings.RepeatMode
import com.fenrenex.doaa.ramadan.service.PlayingService
import com.fenrenex.doaa.ramadan.utils.SettingsService
import com.fenrenex.doaa.ramadan.utils.TrackService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerTest {

    private lateinit var activity: PlayerActivity
    private lateinit var service: PlayingService
    /**
     * A getter, because Controls is a singleton whose cached settings Host.reset clears before
     * each test.
     */
    private val controls get() = Controls.getInstance()

    @Before
    fun setUp() = Host.reset()

    private fun play(categoryId: Long = 1, trackPos: Int = 0) {
        activity = Host.openPlayer(categoryId, trackPos)
        // Must follow openPlayer: Robolectric records the start request but does not create the
        // service.
        service = Host.startPlayingService()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    private fun click(id: Int) {
        activity.findViewById<View>(id).performClick()
        Host.idle()
    }

    /**
     * The tests take a visible pause button to mean the player is playing.
     */
    private fun playing() = activity.findViewById<View>(R.id.pause_button).visibility == View.VISIBLE

    /** Lets the player's one-second timer report to the screen. */
    private fun tick() {
        // The wait is in real time, not looper time, so the timer fires, and idle then runs what
        // it posted to the main thread.
        Thread.sleep(1500)
        Host.idle()
    }

    @Test
    fun playerShowsTheTrackAndFollowsPlayback() {
        activity = Host.openPlayer(1, 1)
        assertEquals("Dua of the second day", text(R.id.track_title_text_view))
        assertEquals("Dua of the second day", activity.supportActionBar!!.title)
        // The registered duration of 172 s, shown as minutes and seconds.
        assertEquals("02:52", text(R.id.duration_text_view))
        // The screen asks for PlayingService itself; startPlayingService below only does what
        // Android would do on that request.
        assertEquals(PlayingService::class.java.name, shadowOf(Host.app).nextStartedService.component!!.className)

        service = Host.startPlayingService()
        assertTrue(playing())
        assertEquals("Dua of the second day", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
        // The notification channel is registered under the package name with high importance.
        assertEquals(NotificationManager.IMPORTANCE_HIGH,
            Host.app.getSystemService(NotificationManager::class.java).getNotificationChannel(Host.app.packageName).importance)
        // 43 s of looper time moves ShadowMediaPlayer's position to 43 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(43))
        tick()
        assertEquals("00:43", text(R.id.buffer_duration_text_view))
        // Progress is a percentage of the 172 s duration: 43 / 172 = 25%.
        assertEquals(25, activity.findViewById<SeekBar>(R.id.progress_bar).progress)

        val seekBar = activity.findViewById<SeekBar>(R.id.progress_bar)
        seekBar.progress = 50
        // Setting progress in code never calls onStopTrackingTouch, so the test calls it as a
        // finished drag would.
        shadowOf(seekBar).onSeekBarChangeListener.onStopTrackingTouch(seekBar)
        tick()
        // A seek to 50% of 172 s lands on 86 s, shown as 01:26.
        assertEquals("01:26", text(R.id.buffer_duration_text_view))
    }

    @Test
    fun controlsPlayPauseAndMoveThroughTheTracks() {
        play()
        click(R.id.pause_button)
        assertTrue(PlayerActivity.TRACK_PAUSED)
        assertFalse(playing())
        click(R.id.play_button)
        assertTrue(playing())

        // Kept so the test can check that moving on releases the old player.
        val firstPlayer = ReflectionHelpers.getStaticField<MediaPlayer>(PlayingService::class.java, "mp")
        click(R.id.next_button)
        assertEquals(1, PlayerActivity.TRACK_POSITION)
        assertEquals("Dua of the second day", text(R.id.track_title_text_view))
        // END is the state a MediaPlayer enters once it is released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(firstPlayer).state)
        click(R.id.previous_button)
        assertEquals(0, PlayerActivity.TRACK_POSITION)

        // Each click of repeat saves the next mode: none to all, all to one, one back to none.
        click(R.id.repeat_button)
        assertEquals(RepeatMode.REPEAT_ALL.value, SettingsService().load().playingRepeatMode)
        click(R.id.previous_button)
        // Under repeat-all, previous from position 0 wraps to the last of the three tracks, 2.
        assertEquals(2, PlayerActivity.TRACK_POSITION)
        click(R.id.repeat_button)
        assertEquals(RepeatMode.REPEAT_ONE.value, SettingsService().load().playingRepeatMode)
        click(R.id.repeat_button)
        assertEquals(RepeatMode.REPEAT_NONE.value, SettingsService().load().playingRepeatMode)
        click(R.id.shuffle_button)
        assertTrue(SettingsService().load().isPlayingShuffle)
    }

    @Test
    fun movesFollowRepeatAndShuffle() {
        play(trackPos = 2)
        // Changed below without saving; Controls picks the changes up, so it must hold this same
        // object.
        val settings = SettingsService().load()
        controls.nextControl(activity)
        Host.idle()
        // With repeat off, next from the last track stays on it and pauses.
        assertEquals(2, PlayerActivity.TRACK_POSITION)
        assertTrue(PlayerActivity.TRACK_PAUSED)
        PlayerActivity.TRACK_POSITION = 0
        controls.previousControl(activity, true)
        Host.idle()
        // In the same way, previous from the first track stays at 0.
        assertEquals(0, PlayerActivity.TRACK_POSITION)

        settings.playingRepeatMode = RepeatMode.REPEAT_ONE.value
        controls.nextControl(activity)
        Host.idle()
        // Repeat-one keeps next on the same track and keeps playing.
        assertEquals(0, PlayerActivity.TRACK_POSITION)
        assertFalse(PlayerActivity.TRACK_PAUSED)
        controls.nextControl(activity, true)
        Host.idle()
        // With true as the second argument, next moves on even under repeat-one.
        assertEquals(1, PlayerActivity.TRACK_POSITION)

        settings.playingRepeatMode = RepeatMode.REPEAT_NONE.value
        settings.isPlayingShuffle = true
        PlayerActivity.TRACK_POSITION = 2
        val seen = HashSet<Int>()
        // Forty moves leave a random pick almost no chance of missing one of the three positions.
        repeat(40) {
            controls.nextControl(activity)
            Host.idle()
            seen.add(PlayerActivity.TRACK_POSITION)
        }
        assertEquals(setOf(0, 1, 2), seen)
        // After the shuffled moves the player is still playing, unlike repeat-off at the last
        // track.
        assertFalse(PlayerActivity.TRACK_PAUSED)
    }

    @Test
    fun endOfTrackPlaysTheNextAndACallPauses() {
        play()
        // 186 s of looper time runs past the first track's registered duration, so the service
        // moves to the next track on its own.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(186))
        assertEquals(1, PlayerActivity.TRACK_POSITION)
        assertEquals("Dua of the second day", text(R.id.track_title_text_view))
        assertTrue(playing())

        val telephony = Host.app.getSystemService(TelephonyManager::class.java)
        // The ringing call reaches the service's phone state listener, which pauses playback.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING, "0123")
        Host.idle()
        assertTrue(PlayerActivity.TRACK_PAUSED)
        assertFalse(playing())

        service.onDestroy()
        // onDestroy unregisters the service's phone state listener from TelephonyManager.
        assertTrue(ReflectionHelpers.getField<Map<*, *>>(shadowOf(telephony), "phoneStateRegistrations").isEmpty())
        // Recreated by the system after its process was killed: a null intent and no tracks loaded.
        PlayerActivity.TRACK_LIST = ArrayList()
        val restarted: Service = Robolectric.buildService(PlayingService::class.java).create().get()
        // With a null intent and an empty TRACK_LIST, the service asks not to be restarted and
        // stops itself.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 1))
        assertTrue(shadowOf(restarted).isStoppedBySelf)
    }

    @Test
    fun aMissingFileIsClearedAndStreamedOrStopsWhenOffline() {
        val tracks = TrackService().getTracks(1)
        // A path to a file that does not exist, on a track flagged downloaded.
        tracks[0].path = "/missing/0.mp3"
        TrackService().updateTrackDownloadedStatus(tracks[0], true)
        play()
        // Playing such a track clears its path and flag and plays it from its url while online.
        assertEquals("", tracks[0].path)
        assertFalse(tracks[0].download)
        assertTrue(playing())

        tracks[1].path = "/missing/1.mp3"
        // Offline, a missing local file leaves nothing to play: the path is cleared, the error
        // toast shows and the service is stopped.
        Host.goOffline()
        click(R.id.next_button)
        assertEquals("", tracks[1].path)
        assertEquals(activity.getString(R.string.network_connection_error), ShadowToast.getTextOfLatestToast())
        assertEquals(PlayingService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
    }

    @Test
    fun notificationActionsDriveThePlayer() {
        play()
        // Read again on each use, since the service posts a new foreground notification after each
        // change, as the Pause-to-Play label shows.
        fun notification() = shadowOf(service).lastForegroundNotification
        assertEquals(listOf("Previous", "Pause", "Next"), notification().actions.map { it.title.toString() })

        // The actions are Previous, Pause or Play, and Next, at indices 0, 1 and 2.
        notification().actions[2].actionIntent.send()
        Host.idle()
        assertEquals(1, PlayerActivity.TRACK_POSITION)
        notification().actions[1].actionIntent.send()
        Host.idle()
        assertTrue(PlayerActivity.TRACK_PAUSED)
        assertEquals("Play", notification().actions[1].title.toString())
        notification().actions[1].actionIntent.send()
        Host.idle()
        assertTrue(playing())
        notification().actions[0].actionIntent.send()
        Host.idle()
        assertEquals(0, PlayerActivity.TRACK_POSITION)

        // The delete intent, sent when the notification is dismissed, pauses playback and stops
        // the service.
        notification().deleteIntent.send()
        Host.idle()
        assertTrue(PlayerActivity.TRACK_PAUSED)
        assertEquals(PlayingService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
    }

    @Test
    fun offlinePlayerWithoutALocalFileStops() {
        Host.goOffline()
        // Offline, and with no local file in the fresh database, opening the player shows the
        // error and stops the service without ever starting it.
        activity = Host.openPlayer(1, 0)
        assertEquals(activity.getString(R.string.network_connection_error), ShadowToast.getTextOfLatestToast())
        assertEquals(PlayingService::class.java.name, shadowOf(Host.app).nextStoppedService.component!!.className)
        assertNull(shadowOf(Host.app).nextStartedService)
    }
}
