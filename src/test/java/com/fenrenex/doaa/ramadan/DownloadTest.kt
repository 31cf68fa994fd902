/*
 * Robolectric tests of TrackListActivity's download mode on category 1. The first press of the
 * download action shows a selection list, and taps or row buttons mark tracks. The second press
 * enqueues the marked tracks with DownloadManager and shows the track list again. Completion is
 * simulated by broadcasting DownloadManager's completion intent for each request id. The tests
 * check which tracks end flagged with a path, that back leaves the mode, and that nothing is
 * enqueued when offline.
 */
package com.fenrenex.doaa.ramadan

import android.Manifest
import android.app.DownloadManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.view.View
import android.widget.ListView

import com.fenrenex.doaa.ramadan.activity.TrackListActivity
import com.fenrenex.doaa.ramadan.model.Track
import com.fenrenex.doaa.ramadan.utils.TrackService

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadTest {

    private lateinit var activity: TrackListActivity
    /**
     * A getter, so each use calls getTracks(1) again instead of keeping one list.
     */
    private val tracks get() = TrackService().getTracks(1)
    /**
     * The shadow records enqueued requests instead of downloading; here their ids run 0, 1 in
     * enqueue order.
     */
    private val downloadManager get() = shadowOf(Host.app.getSystemService(DownloadManager::class.java))

    @Before
    fun setUp() {
        Host.reset()
        val intent = Intent(Host.app, TrackListActivity::class.java).putExtra("categoryId", 1L)
        activity = Robolectric.buildActivity(TrackListActivity::class.java, intent).setup().get()
    }

    /** Presses the download action; the first press asks for the permission, which is granted. */
    private fun pressDownload() {
        // Read before the click, because once the permission is granted later presses skip the
        // request branch below.
        val granted = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
        shadowOf(activity).clickMenuItem(R.id.action_download)
        if (!granted) {
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0])
            // Robolectric does not answer permission requests, so the test grants the permission
            // itself and delivers the result the activity waits for.
            shadowOf(Host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        // Runs the work that the click and the result posted to the main looper.
        Host.idle()
    }

    private fun selectionList(): ListView = activity.findViewById(R.id.download_list_view)

    /**
     * Gives the titles of the Track items in the selection list, in adapter order.
     */
    private fun selectionTitles() = selectionList().let { list -> (0 until list.adapter.count).map { (list.adapter.getItem(it) as Track).title } }

    /** The file DownloadManager writes for a track of category 1 once its download succeeds. */
    private fun fileOf(title: String) = File(File(activity.getExternalFilesDir(null), activity.getString(R.string.app_name)), "1$title.mp3")

    private fun complete(vararg ids: Long) {
        for (id in ids) {
            // Sends the intent that DownloadManager broadcasts when a download ends; it carries
            // only the id.
            Host.app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id))
        }
        Host.idle()
    }

    @Test
    fun markedTracksAreDownloadedAndSaved() {
        // The first press enters selection mode, rows 0 and 2 mark the first and third day, and
        // the second press enqueues both.
        pressDownload()
        assertEquals(View.VISIBLE, selectionList().visibility)
        shadowOf(selectionList()).performItemClick(0)
        shadowOf(selectionList()).performItemClick(2)
        pressDownload()

        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.track_list_view).visibility)
        assertEquals(2, downloadManager.requestCount)
        // fileOf("Dua of the third day") is <external files dir>/<app_name>/1Dua of the third
        // day.mp3, with the category id put before the title.
        assertEquals(Uri.fromFile(fileOf("Dua of the third day")), shadowOf(downloadManager.getRequest(1)).destination)

        // The first day's download succeeds; the third day's fails and leaves no file.
        fileOf("Dua of the first day").createNewFile()
        complete(0)
        // After only one of the two ids has reported, nothing is saved yet.
        assertFalse(tracks[0].download)
        complete(1)
        assertEquals(fileOf("Dua of the first day").absolutePath, tracks[0].path)
        // Only the first day, whose file exists, ends flagged; the third day, with no file on
        // disk, stays false.
        assertEquals(listOf(true, false, false), tracks.map { it.download })
        assertEquals(activity.getString(R.string.download_completed), ShadowToast.getTextOfLatestToast())
        val list = activity.findViewById<ListView>(R.id.track_list_view)
        // In the track list, the row of a saved track shows the downloaded icon.
        assertEquals(View.VISIBLE, list.adapter.getView(0, null, list).findViewById<View>(R.id.downloaded_image_view).visibility)
    }

    @Test
    fun tapsAndButtonsMarkTheShownTrackAndBackLeaves() {
        // Flagged in memory only, with no save(); the selection list must then leave this track
        // out.
        tracks[0].download = true
        pressDownload()
        assertEquals(listOf("Dua of the second day", "Dua of the third day"), selectionTitles())

        // A tap flags its track at once and shows that row's floating marker, and a second tap
        // clears it.
        shadowOf(selectionList()).performItemClick(0)
        assertEquals(listOf(true, true, false), tracks.map { it.download })
        assertEquals(View.VISIBLE, selectionList().getChildAt(0).findViewById<View>(R.id.download_floating_button).visibility)
        shadowOf(selectionList()).performItemClick(0)
        assertFalse(tracks[1].download)
        // A row's start button marks its track, as a tap does.
        selectionList().getChildAt(1).findViewById<View>(R.id.download_start_floating_button).performClick()
        assertTrue(tracks[2].download)

        // Back during selection returns to the track list instead of closing the screen, and it
        // drops the pending mark.
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        assertFalse(tracks[2].download)
        assertEquals(View.GONE, selectionList().visibility)
    }

    @Test
    fun aSecondRoundListsAndEnqueuesOnlyItsOwnTracks() {
        pressDownload()
        shadowOf(selectionList()).performItemClick(0)
        pressDownload()
        fileOf("Dua of the first day").createNewFile()
        complete(0)

        // In the second round the first day, now downloaded, is no longer offered, so row 1 is the
        // third day.
        pressDownload()
        assertEquals(listOf("Dua of the second day", "Dua of the third day"), selectionTitles())
        shadowOf(selectionList()).performItemClick(1)
        pressDownload()
        // The shadow counts the requests of both rounds, one each, so the first day was not
        // enqueued again.
        assertEquals(2, downloadManager.requestCount)
        assertEquals("Dua of the third day", shadowOf(downloadManager.getRequest(1)).title)
    }

    @Test
    fun withoutAConnectionNothingIsEnqueued() {
        // Clears the active network, which the app reads as no connection.
        Host.goOffline()
        pressDownload()
        shadowOf(selectionList()).performItemClick(0)
        pressDownload()
        assertEquals(activity.getString(R.string.network_connection_error), ShadowToast.getTextOfLatestToast())
        // The marked track is not enqueued at all.
        assertEquals(0, downloadManager.requestCount)
    }
}
