package com.fenrenex.doaa.ramadan

import android.app.Activity
import android.os.Looper
import android.widget.ListView

import com.fenrenex.doaa.ramadan.activity.SplashActivity

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app in its host here, Robolectric (README: `mvn -q test -Dtest=StartApp`): the
 * launcher activity under AudioApplication, then the screen it opens, whose list is printed.
 * Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Thread.sleep(2000)
        shadowOf(Looper.getMainLooper()).idle()
        val next = shadowOf(splash).nextStartedActivity
        val screen = Robolectric.buildActivity(Class.forName(next.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        println("${screen.javaClass.simpleName}: ${screen.title}")
        val list = screen.findViewById<ListView>(R.id.category_list_view)
        for (i in 0 until list.adapter.count) {
            println("  ${list.adapter.getItem(i)}")
        }
    }
}
