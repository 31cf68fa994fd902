/*
 * Routes the notification's button broadcasts to the shared Controls object by comparing the
 * intent action with the package-prefixed action strings defined in PlayingService. A delete
 * action pauses playback first and then stops PlayingService.
 */
package com.fenrenex.doaa.ramadan.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.fenrenex.doaa.ramadan.controls.Controls
import com.fenrenex.doaa.ramadan.service.PlayingService
import com.fenrenex.doaa.ramadan.service.PlayingService.Companion.NOTIFY_DELETE
import com.fenrenex.doaa.ramadan.service.PlayingService.Companion.NOTIFY_NEXT
import com.fenrenex.doaa.ramadan.service.PlayingService.Companion.NOTIFY_PAUSE
import com.fenrenex.doaa.ramadan.service.PlayingService.Companion.NOTIFY_PLAY
import com.fenrenex.doaa.ramadan.service.PlayingService.Companion.NOTIFY_PREVIOUS

class NotificationBroadcast : BroadcastReceiver() {

    /**
     * The Controls instance is looked up only when a matching action first needs it.
     */
    private val controls: Controls by lazy { Controls.getInstance() }

    override fun onReceive(context: Context, intent: Intent) {
        // A null action, or one that matches none of the five constants, falls through every
        // branch and is ignored.
        val action = intent.action
        if(action == NOTIFY_PLAY){
            controls.playControl(context)
        } else if(action == NOTIFY_PAUSE){
            controls.pauseControl(context)
        } else if(action == NOTIFY_NEXT){
            controls.nextControl(context, true)
        } else if(action == NOTIFY_DELETE){
            // Playback is paused through Controls before the service is stopped, so the service's
            // onDestroy releases a player that is already paused.
            controls.pauseControl(context)
            try{
                context.stopService(Intent(context, PlayingService::class.java))
            } catch(exception: Exception) {
                context.stopService(Intent(context, PlayingService::class.java))
            }
        } else if(action == NOTIFY_PREVIOUS){
            controls.previousControl(context, true)
        }
    }
}
