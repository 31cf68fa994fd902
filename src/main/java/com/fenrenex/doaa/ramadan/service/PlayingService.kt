/*
 * Plays the current entry of PlayerActivity's shared TRACK_LIST and TRACK_POSITION in a background
 * service, using one MediaPlayer held in the companion object. onStartCommand starts that track,
 * posts the notification and installs the track-change and play/pause handlers in PlayerActivity,
 * which other code messages to switch or toggle tracks. playSong picks the saved file or the
 * track's URL, and initMediaPlayer prepares the player asynchronously and then starts it through
 * togglePlayPause. When a track completes, Controls moves to the next one. Once playback starts, a
 * timer posts to CustomHandler every second, and CustomHandler forwards position, duration and
 * percent to PlayerActivity's progress handler.
 */
package com.fenrenex.doaa.ramadan.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.telephony.PhoneStateListener
import android.telephony.TelephonyManager
import android.view.View
import android.widget.Toast

import com.fenrenex.doaa.ramadan.AudioApplication
import com.fenrenex.doaa.ramadan.R
import com.fenrenex.doaa.ramadan.activity.PlayerActivity
import com.fenrenex.doaa.ramadan.activity.PlayerActivity.Companion.TRACK_LIST
import com.fenrenex.doaa.ramadan.activity.PlayerActivity.Companion.TRACK_POSITION
import com.fenrenex.doaa.ramadan.controls.Controls
import com.fenrenex.doaa.ramadan.model.Track
import com.fenrenex.doaa.ramadan.notification.PlayingNotification
import com.fenrenex.doaa.ramadan.utils.TrackService
import com.fenrenex.doaa.ramadan.utils.UtilFunctions
import com.fenrenex.doaa.ramadan.utils.UtilFunctions.checkInternetConnection

import java.io.File
import java.io.IOException
import java.util.Timer
import java.util.TimerTask

class PlayingService : Service() {

    private var playingNotification: PlayingNotification? = null
    private lateinit var trackService: TrackService
    private val mainTask = MainTask()
    /**
     * A ringing or active call sends the pause label to the same play/pause handler that the UI
     * uses, so TRACK_PAUSED becomes true. The idle state sends nothing, so playback does not
     * resume by itself after the call.
     */
    private var phoneStateListener: PhoneStateListener? = object: PhoneStateListener() {
        override fun onCallStateChanged(state: Int, incomingNumber: String) {
            if(TelephonyManager.CALL_STATE_RINGING == state || TelephonyManager.CALL_STATE_OFFHOOK == state) {
                PlayerActivity.PLAY_PAUSE_HANDLER!!.sendMessage(
                    PlayerActivity.PLAY_PAUSE_HANDLER!!.obtainMessage(0, resources.getString(
                    R.string.pause
                )))
            }
            super.onCallStateChanged(state, incomingNumber)
        }
    }
    private val handler: CustomHandler = CustomHandler()

    override fun onCreate() {
        playingNotification = PlayingNotification(this)
        trackService = TrackService()
        val telephonyManager: TelephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
        // The listener is unregistered in onDestroy by listening again with LISTEN_NONE.
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE)
        super.onCreate()
    }

    private fun initMediaPlayer(url: String){
        // Any earlier player is stopped and released first, so only one player ever exists.
        releasePlayer()
        mp = MediaPlayer()
        mp!!.setAudioStreamType(AudioManager.STREAM_MUSIC)
        // The track is read before the asynchronous preparation, so the duration is saved to the
        // track that was current when preparation began.
        val track = TRACK_LIST[TRACK_POSITION]
        try {
            mp!!.setDataSource(url)
            mp!!.prepareAsync()
            mp!!.setOnPreparedListener(object: MediaPlayer.OnPreparedListener{
                override fun onPrepared(player: MediaPlayer) {
                    // The stored duration in milliseconds is what changeSeekBar uses to turn a
                    // percentage into a seek position.
                    track.duration = player.duration
                    track.save()
                    PlayerActivity.durationTextView.text = UtilFunctions.getDuration(track.duration!!)
                    // The completion listener is attached only after preparation, so a player that
                    // never prepares never advances to the next track.
                    player.setOnCompletionListener(object: MediaPlayer.OnCompletionListener{
                        override fun onCompletion(player: MediaPlayer) {
                            Controls.getInstance().nextControl(applicationContext)
                        }
                    })
                    // This starts the prepared player, or pauses it again at once if TRACK_PAUSED
                    // is already set.
                    togglePlayPause()
                }
            })
        } catch(exception: IOException){
            exception.printStackTrace()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A service that the system recreates after its process was killed gets a null intent
        // and has no tracks loaded, so there is nothing to play.
        if (TRACK_LIST.isEmpty()) {
            stopSelf()
            return START_NOT_STICKY
        }

        // Every start command re-creates the player, because initMediaPlayer releases any earlier
        // one.
        playSong(TRACK_LIST[TRACK_POSITION])
        playingNotification!!.createPlayingNotification()

        // The handlers are replaced on each start command. This one reads TRACK_POSITION when the
        // message arrives, so senders must update the position before they post.
        PlayerActivity.TRACK_CHANGE_HANDLER = Handler(object: Handler.Callback{
            override fun handleMessage(message: Message): Boolean {
                val track = TRACK_LIST[TRACK_POSITION]
                playingNotification!!.createPlayingNotification()
                try {
                    playSong(track)
                    PlayerActivity.changeUI()
                } catch(exception: Exception) {
                    exception.printStackTrace()
                }
                return false
            }
        })

        // message.obj must be a String button label. A play label clears TRACK_PAUSED, a pause
        // label sets it, and any other text leaves it unchanged. For example, a paused player that
        // receives the play label gets TRACK_PAUSED set to false, and togglePlayPause then starts
        // it.
        PlayerActivity.PLAY_PAUSE_HANDLER = Handler(object: Handler.Callback{
            override fun handleMessage(message: Message): Boolean {
                val buttonContent = message.obj as String
                if(mp == null){
                    return false
                }
                if (buttonContent.equals(resources.getString(R.string.play), ignoreCase = true)) {
                    PlayerActivity.TRACK_PAUSED = false
                } else if (buttonContent.equals(resources.getString(R.string.pause), ignoreCase = true)) {
                    PlayerActivity.TRACK_PAUSED = true
                }
                playingNotification!!.createPlayingNotification()
                togglePlayPause()
                if(PlayerActivity.TRACK_PAUSED){
                    // With false, the service leaves the foreground state but the notification
                    // stays posted.
                    stopForeground(false)
                }
                PlayerActivity.changeButton()
                return false
            }
        })
        // After the process is killed, START_STICKY has the system recreate the service with a
        // null intent. The empty TRACK_LIST check above handles that case.
        return START_STICKY
    }

    override fun onDestroy() {
        releasePlayer()
        (getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager).listen(phoneStateListener, PhoneStateListener.LISTEN_NONE)
        super.onDestroy()
    }

    /**
     * The player is stopped, reset and released in that order, then set to null so that the null
     * checks in the handlers see that no player exists.
     */
    private fun releasePlayer(){
        if(mp != null){
            mp!!.stop()
            mp!!.reset()
            mp!!.release()
            mp = null
        }
    }

    /**
     * A non-empty path means the track is downloaded. If that file is missing, the path is cleared
     * and saved, and the URL is used when online. When offline, a toast is shown and the service
     * is stopped. A track that is not downloaded plays from its URL only when online. A null or
     * empty URL starts nothing.
     */
    private fun playSong(track: Track){
        var url: String? = null
        if(checkTrackDownloaded(track)){
            url = track.path!!
            if(!File(url).exists()){
                // Clearing the path makes later calls treat the track as not downloaded.
                track.path = ""
                trackService.updateTrack(track)
                if(checkInternetConnection(this)) {
                    url =  track.url
                } else {
                    Toast.makeText(this,
                        resources.getString(R.string.network_connection_error),
                        Toast.LENGTH_LONG).show()
                    url = null
                    try{
                        stopService(Intent(this, PlayingService::class.java))
                    } catch(exception: Exception) {
                        stopService(Intent(this, PlayingService::class.java))
                    }
                }
            }
        } else {
            if(checkInternetConnection(this)) {
                url =  track.url
            } else {
                Toast.makeText(this,
                    resources.getString(R.string.network_connection_error),
                    Toast.LENGTH_LONG).show()
            }
        }
        if(url != null && url != ""){
            initMediaPlayer(url)
        }
    }

    /**
     * A null path and an empty path both count as not downloaded.
     */
    private fun checkTrackDownloaded(track: Track): Boolean {
        return (track.path != null && track.path != "")
    }

    /**
     * Needs mp to be non-null. The method first flips the player's state and then enforces
     * TRACK_PAUSED. For example, a stopped player with TRACK_PAUSED true is started and then
     * paused at once, and the play button is shown.
     */
    fun togglePlayPause() {

        if (mp!!.isPlaying) {
            mp!!.pause()
        } else {
            mp!!.start()

            // The timer lives in the companion object and is created once, so a single timer
            // drives progress updates across all tracks.
            if (timer == null) {
                timer = Timer()
                // The first run happens immediately, then one runs every 1000 ms.
                timer!!.scheduleAtFixedRate(mainTask, 0, 1000)
            }
            PlayerActivity.pauseButton.visibility = View.VISIBLE
            PlayerActivity.playButton.visibility = View.GONE
        }
        //if track is paused, just pause it
        if (PlayerActivity.TRACK_PAUSED) {
            mp!!.pause()
            PlayerActivity.pauseButton.visibility = View.GONE
            PlayerActivity.playButton.visibility = View.VISIBLE
        }

    }

    /**
     * The task runs on the Timer's own thread and posts through handler, so the progress work runs
     * on the thread whose looper the handler uses.
     */
    private inner class MainTask : TimerTask() {

        override fun run() {
            handler.sendEmptyMessage(0)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    companion object {

        /**
         * The player is held in the companion object so that changeSeekBar and CustomHandler can
         * reach it without a service instance.
         */
        private var mp: MediaPlayer? = null
        private var timer: Timer? = null

        /**
         * Each action string is the package name plus a suffix, so AudioApplication.appContext
         * must be set before the companion object is first used.
         */
        val NOTIFY_PREVIOUS = getNotifyString(".previous")
        val NOTIFY_DELETE = getNotifyString(".delete")
        val NOTIFY_PAUSE = getNotifyString(".pause")
        val NOTIFY_PLAY = getNotifyString(".play")
        val NOTIFY_NEXT = getNotifyString(".next")

        /**
         * position is a percentage from 0 to 100. For a 200000 ms track, a position of 25 seeks to
         * 50000 ms.
         */
        fun changeSeekBar(position: Float) {
            mp!!.seekTo((TRACK_LIST[TRACK_POSITION].duration!! * (position / 100)).toInt())
        }

        private fun getNotifyString(action: String): String {
            return AudioApplication.appContext!!.packageName + action
        }

        private class CustomHandler : Handler() {
            override fun handleMessage(msg: Message) {
                if (mp != null) {
                    // The array holds the current position, the duration and the progress percent,
                    // in that order.
                    val integers = arrayOfNulls<Int>(3)
                    try {
                        integers[0] = mp!!.currentPosition
                        integers[1] = mp!!.duration
                        // This uses integer percent, so 30000 * 100 / 120000 gives 25. A duration
                        // of zero throws an exception, and the fallback values 0, 10000 and 0 are
                        // used instead.
                        integers[2] = (mp!!.currentPosition * 100 / mp!!.duration)
                    } catch (exception: Exception) {
                        integers[0] = 0
                        integers[1] = 10000
                        integers[2] = 0
                    }
                    try {
                        // Any failure while sending, such as a missing progress handler, is
                        // ignored, and the next tick tries again.
                        PlayerActivity.PROGRESSBAR_HANDLER!!.sendMessage(
                                PlayerActivity.PROGRESSBAR_HANDLER!!.obtainMessage(0, integers))
                    } catch (ignored: Exception) {}
                }
            }
        }
    }
}
