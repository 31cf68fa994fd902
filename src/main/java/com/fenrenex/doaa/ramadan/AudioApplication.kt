/*
 * Stores a process-wide context in the companion object and opens the ActiveAndroid database once,
 * as the app process starts.
 */
package com.fenrenex.doaa.ramadan

import android.app.Application
import android.content.Context

import com.activeandroid.ActiveAndroid

class AudioApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        appContext = applicationContext
        ActiveAndroid.initialize(this)
    }

    companion object {
        var appContext: Context? = null
    }
}
