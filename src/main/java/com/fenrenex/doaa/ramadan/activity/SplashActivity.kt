/*
 * Shows the splash layout full screen with no title bar. A background thread waits a fixed time,
 * then closes the splash and opens CategoryListActivity.
 */
package com.fenrenex.doaa.ramadan.activity

import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager

import androidx.appcompat.app.AppCompatActivity

import com.fenrenex.doaa.ramadan.R

class SplashActivity : AppCompatActivity() {

    companion object {
        /**
         * Wait in milliseconds before leaving the splash; 1500 gives 1.5 seconds.
         */
        private var SPLASH_WAITING_MILLIS: Long = 1500
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        //Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)

        //Remove notification bar
        this.window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
        // Window features must be requested before the content view is set, so the no-title
        // request above has to stay ahead of this call.
        setContentView(R.layout.activity_splash)
        //Thread for displaying splash screen
        val mySplashThread = object : java.lang.Thread() {
            override fun run() {
                try {
                    sleep(SPLASH_WAITING_MILLIS)
                    finish()
                    val myIntent = Intent(baseContext, CategoryListActivity::class.java)
                    startActivity(myIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        mySplashThread.start()
    }
}
