/*
 * Base screen that gives each activity its own TrackService and SettingsService, a helper that
 * starts a screen with extras, and an interstitial ad. It records the last created screen so
 * static code can set that screen's action bar title.
 */
package com.fenrenex.doaa.ramadan.activity

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.fenrenex.doaa.ramadan.utils.SettingsService
import com.fenrenex.doaa.ramadan.utils.TrackService

open class CommonActivity : AppCompatActivity() {

    val trackService = TrackService()
    val settingsService = SettingsService()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentActivity = this
    }

    fun startActivity(activityClass: Class<*>, data: Bundle) {
        startActivity(Intent(this, activityClass).putExtras(data))
    }

    fun showInterstitial() {
        // A new ad object is made on each call and shown from onAdLoaded as soon as loading ends,
        // so a failed load shows nothing.
        val interstitialAd = InterstitialAd(this)
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                interstitialAd.show()
            }
        }
        interstitialAd.loadAd(AdRequest.Builder().build())
    }

    companion object {
        /** The most recently created screen, whose action bar setToolbarTitle writes to. */
        private var currentActivity: CommonActivity? = null

        fun setToolbarTitle(title: String?) {
            // Does nothing while no screen has been created or the screen has no action bar.
            currentActivity?.supportActionBar?.title = title
        }
    }
}
