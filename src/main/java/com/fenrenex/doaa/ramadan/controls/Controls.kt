package com.fenrenex.doaa.ramadan.controls

import android.annotation.SuppressLint
import android.content.Context
import android.os.Handler

import com.fenrenex.doaa.ramadan.R
import com.fenrenex.doaa.ramadan.activity.PlayerActivity
import com.fenrenex.doaa.ramadan.model.Settings
import com.fenrenex.doaa.ramadan.service.PlayingService
import com.fenrenex.doaa.ramadan.utils.SettingsService
import com.fenrenex.doaa.ramadan.utils.UtilFunctions

import java.util.Random

/**
 * Controller to send commands to player for playing and change track and ...
 * Sends definite messages to the player handlers to execute commands
 */

class Controls {
    /**
     * send play command
     *
     * @param context Activity or service context to use get localized texts
     */
    fun playControl(context: Context) {
        // Play and pause are sent only while PlayerActivity.isPrepared is not true.
        if (PlayerActivity.isPrepared == true) {
            return
        }
        val message = context.resources.getString(R.string.play)
        sendMessage(message)
    }

    /**
     * send pause command
     *
     * @param context Activity or service context to use get localized texts
     */
    fun pauseControl(context: Context) {
        if (PlayerActivity.isPrepared == true) {
            return
        }
        val message = context.resources.getString(R.string.pause)
        sendMessage(message)
    }

    /**
     * send next track command
     *
     * @param context Activity or service context to use get localized texts
     */
    fun nextControl(context: Context) {
        playNextSong(context, false, false)
    }

    /**
     * send previous track command
     *
     * @param context Activity or service context to use get localized texts
     */
    fun previousControl(context: Context) {
        playNextSong(context, true, false)
    }

    /**
     * send next track command
     *
     * @param context Activity or service context to use get localized texts
     * @param forceMove move even when repeating one track
     */
    fun nextControl(context: Context, forceMove: Boolean) {
        playNextSong(context, false, forceMove)
    }

    /**
     * send previous track command
     *
     * @param context Activity or service context to use get localized texts
     * @param forceMove move even when repeating one track
     */
    fun previousControl(context: Context, forceMove: Boolean) {
        playNextSong(context, true, forceMove)
    }

    /**
     * Logic of move to next and previous track
     *
     * @param context Activity or service context to use get localized texts
     * @param isPrevious check movement to previous or next
     * @param forceMove move even when repeating one track
     */
    @SuppressLint("DefaultLocale")
    private fun playNextSong(context: Context, isPrevious: Boolean, forceMove: Boolean) {
        // Track changes do nothing unless PlayingService is running.
        if (UtilFunctions.isServiceRunning(PlayingService::class.java.name, context) == false) {
            return
        }

        // In REPEAT_ONE mode the position stays the same unless forceMove is set. The change
        // message is still sent, so the current track starts again.
        if (mSettings!!.playingRepeatMode != Settings.RepeatMode.REPEAT_ONE.value || forceMove == true) {
            if (mSettings!!.isPlayingShuffle == false) {
                // With REPEAT_NONE, moving past either end of the list pauses playback instead of
                // wrapping around.
                if (isPrevious == false && mSettings!!.playingRepeatMode == Settings.RepeatMode.REPEAT_NONE.value && PlayerActivity.TRACK_POSITION == PlayerActivity.TRACK_LIST.size - 1) {
                    pauseControl(context)
                    return
                }
                if (isPrevious == true && mSettings!!.playingRepeatMode == Settings.RepeatMode.REPEAT_NONE.value && PlayerActivity.TRACK_POSITION == 0) {
                    pauseControl(context)
                    return
                }

                // Stepping back adds size - 1 instead of subtracting 1, so the modulo never goes
                // negative. With 5 tracks at position 0, (0 + 4) % 5 = 4.
                val movement = if (isPrevious) PlayerActivity.TRACK_LIST.size - 1 else 1
                PlayerActivity.TRACK_POSITION = (PlayerActivity.TRACK_POSITION + movement) % PlayerActivity.TRACK_LIST.size
            } else {
                // Shuffle picks any index in [0, size), which can be the current track again. An
                // empty TRACK_LIST makes nextInt throw.
                PlayerActivity.TRACK_POSITION = Random().nextInt(PlayerActivity.TRACK_LIST.size)
            }
        }
        // The handler reloads the track at TRACK_POSITION. TRACK_PAUSED is cleared because a track
        // change always starts playback.
        PlayerActivity.TRACK_CHANGE_HANDLER!!.sendMessage(PlayerActivity.TRACK_CHANGE_HANDLER!!.obtainMessage())
        PlayerActivity.TRACK_PAUSED = false
    }

    private fun sendMessage(message: String) {
        try {
            // The message text is the localized play or pause string, which the handler receives
            // as obj. A missing handler is swallowed by the catch, so the command is silently
            // dropped.
            PlayerActivity.PLAY_PAUSE_HANDLER!!.sendMessage(PlayerActivity.PLAY_PAUSE_HANDLER!!.obtainMessage(0, message))
        } catch (e: Exception) {
        }

    }

    companion object {
        private var mControls: Controls? = null
        private var mSettings: Settings? = null
        private var settingService = SettingsService()

        /**
         * Settings are loaded once, on the first call, and then cached for the life of the
         * process. Later changes saved through SettingsService are not seen here.
         */
        fun getInstance(): Controls {
            if (null == mControls) {
                mControls = Controls()
            }
            if (null == mSettings) {
                mSettings = settingService.load()
            }
            return mControls!!
        }
    }
}
