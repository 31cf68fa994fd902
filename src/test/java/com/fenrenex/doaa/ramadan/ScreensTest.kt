/*
 * Robolectric tests of the screen flow: the splash hands over to the category list, categories
 * open their track lists, the about fragment shows the version and links, and tracks open the
 * player. The tests check the extras each screen passes on: categoryId as a Long and trackPos as
 * an Int.
 */
package com.fenrenex.doaa.ramadan

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ListView
import android.widget.TextView

import com.fenrenex.doaa.ramadan.activity.CategoryListActivity
import com.fenrenex.doaa.ramadan.activity.PlayerActivity
import com.fenrenex.doaa.ramadan.activity.SplashActivity
import com.fenrenex.doaa.ramadan.activity.TrackListActivity
import com.fenrenex.doaa.ramadan.fragment.AboutFragment
import com.fenrenex.doaa.ramadan.model.Track

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    @Before
    fun setUp() = Host.reset()

    @Test
    fun launchShowsSplashThenOpensCategories() {
        // AudioApplication.onCreate has already run for the test's application and stored its
        // context.
        assertEquals(Host.app.applicationContext, AudioApplication.appContext)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Nothing starts at once, because the hand-off is delayed.
        assertNull(shadowOf(splash).nextStartedActivity)

        // The delay runs in real time, so the test sleeps past it and then runs what reached the
        // main looper.
        Thread.sleep(2500)
        Host.idle()
        assertTrue(splash.isFinishing)
        // The splash finishes itself as it starts the category list.
        assertEquals(CategoryListActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }

    @Test
    fun categoriesAreListedAndOpenTheirTracks() {
        val activity = Robolectric.buildActivity(CategoryListActivity::class.java).setup().get()
        val list = activity.findViewById<ListView>(R.id.category_list_view)
        // The adapter holds the titles as plain strings, in the order TrackService gives them.
        assertEquals(listOf("Duas of the days of Ramadan", "Duas of fasting", "Duas of the night prayer"),
            (0 until list.adapter.count).map { list.adapter.getItem(it) })

        shadowOf(list).performItemClick(1)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(TrackListActivity::class.java.name, intent.component!!.className)
        // Row 1 is the category with id 2, and the extra is that id, not the row.
        assertEquals(2L, intent.getLongExtra("categoryId", 0))
    }

    @Test
    fun aboutShowsVersionAndOpensLinks() {
        val activity = Robolectric.buildActivity(CategoryListActivity::class.java).setup().get()
        shadowOf(activity).clickMenuItem(R.id.action_about)
        Host.idle()
        // Found by the tag that CategoryListActivity passes to show().
        val view = (activity.supportFragmentManager.findFragmentByTag("about") as AboutFragment).requireView()
        assertEquals("Version 1.0", view.findViewById<TextView>(R.id.aboutVersion).text.toString())

        // Each label opens a chooser that wraps an intent for the link in its string resource.
        for ((label, url) in listOf(R.id.fenrenexFacebook to R.string.face_url, R.id.fenrenexWebsite to R.string.web_url)) {
            view.findViewById<View>(label).performClick()
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            assertEquals(Uri.parse(activity.getString(url)), chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.data)
        }
    }

    @Test
    fun tracksOfTheCategoryAreListedAndOpenThePlayer() {
        val intent = Intent(Host.app, TrackListActivity::class.java).putExtra("categoryId", 2L)
        val activity = Robolectric.buildActivity(TrackListActivity::class.java, intent).setup().get()
        assertEquals("Duas of fasting", activity.supportActionBar!!.title)
        val list = activity.findViewById<ListView>(R.id.track_list_view)
        // getView builds a single row without laying out the list.
        val row = list.adapter.getView(0, null, list)
        assertEquals("Dua of breaking the fast", row.findViewById<TextView>(R.id.track_title_text_view).text.toString())
        // Tracks in a fresh database are not downloaded, so the icon is hidden.
        assertEquals(View.GONE, row.findViewById<View>(R.id.downloaded_image_view).visibility)
        // Category 2 holds ids 4 to 6, so list positions and ids differ.
        assertEquals(listOf(4L, 5L, 6L), (0 until list.adapter.count).map { (list.adapter.getItem(it) as Track).id })

        shadowOf(list).performItemClick(2)
        val player = shadowOf(activity).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, player.component!!.className)
        // The player gets the row position 2, not the id 6, together with the category id.
        assertEquals(2, player.getIntExtra("trackPos", -1))
        assertEquals(2L, player.getLongExtra("categoryId", 0))
    }
}
