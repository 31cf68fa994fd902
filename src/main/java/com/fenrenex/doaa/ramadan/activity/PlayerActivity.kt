/*
 * Plays the tracks of one category and keeps the player controls in step with a background
 * PlayingService. onCreate reads the category id and start position from the intent, loads that
 * category's tracks and the saved settings, then calls initViews, which binds the widgets and
 * either starts the service or signals the running one. The track list, position, paused flag and
 * three Handlers live in the companion object, so any code holding them can reach the current
 * playback state and the bound widgets. Taps go to the Controls singleton or flip the shuffle and
 * repeat settings, which are saved at once. CustomHandler, installed on each resume, turns
 * progress messages into buffered-time text and seek bar position.
 */
package com.fenrenex.doaa.ramadan.activity

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageButton
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.github.siyamed.shapeimageview.CircularImageView
import com.fenrenex.doaa.ramadan.R
import com.fenrenex.doaa.ramadan.controls.Controls
import com.fenrenex.doaa.ramadan.model.Settings
import com.fenrenex.doaa.ramadan.model.Settings.RepeatMode
import com.fenrenex.doaa.ramadan.model.Track
import com.fenrenex.doaa.ramadan.service.PlayingService
import com.fenrenex.doaa.ramadan.utils.UtilFunctions

import java.io.IOException
import java.util.ArrayList

class PlayerActivity : CommonActivity(), View.OnClickListener {

    private val controls = Controls.getInstance()

    /**
     * Must run after setContentView and after TRACK_LIST, TRACK_POSITION and settings are set,
     * since every line below reads them. It also assigns the lateinit widgets that the companion
     * helpers use.
     */
    private fun initViews() {

        durationTextView = findViewById(R.id.duration_text_view)
        playButton = findViewById(R.id.play_button)
        pauseButton = findViewById(R.id.pause_button)
        repeatButton = findViewById(R.id.repeat_button)
        shuffleButton = findViewById(R.id.shuffle_button)
        titleTextView = findViewById(R.id.track_title_text_view)
        bufferDurationTextView = findViewById(R.id.buffer_duration_text_view)
        progressBar = findViewById(R.id.progress_bar)

        playButton.setOnClickListener(this)
        pauseButton.setOnClickListener(this)
        repeatButton.setOnClickListener(this)
        shuffleButton.setOnClickListener(this)
        findViewById<ImageButton>(R.id.next_button).setOnClickListener(this)
        findViewById<ImageButton>(R.id.previous_button).setOnClickListener(this)

        // TRACK_LIST must hold an entry at TRACK_POSITION, or this indexing throws.
        setToolbarTitle(TRACK_LIST[TRACK_POSITION].title)

        progressBar.setPadding(0, 0, 0, 0)
        progressBar.setOnSeekBarChangeListener(PlayerSeekBarListener())

        // The image comes from the asset category/<categoryId>.png, so category 3 reads
        // category/3.png. If that asset cannot be opened, the app logo is used instead. Either
        // source has to yield a BitmapDrawable, because the image view line below casts it to one.
        var drawable: Drawable? = null
        try {
            val ims = assets.open("category/" + TRACK_LIST[TRACK_POSITION].categoryId + ".png")
            drawable = ims.use { Drawable.createFromStream(it, null) }
        } catch (e: IOException) {
            try {
                drawable = ContextCompat.getDrawable(this, R.drawable.logo)
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        findViewById<CircularImageView>(R.id.track_image_view).setImageBitmap((drawable as BitmapDrawable).bitmap)

        val currentTrack = TRACK_LIST[TRACK_POSITION]
        // With no network and no local path, the track cannot play. The method shows an error,
        // stops the service and returns early, so the duration, title and buttons are left as they
        // are.
        if (!UtilFunctions.checkInternetConnection(this) && currentTrack.path.isNullOrEmpty()) {
            val text = resources.getString(R.string.network_connection_error)
            val duration = Toast.LENGTH_LONG
            val toast = Toast.makeText(this, text, duration)
            toast.show()
            try {
                stopService(Intent(this, PlayingService::class.java))
            } catch (e: Exception) {
                stopService(Intent(this, PlayingService::class.java))
            }
            return
        }
        durationTextView.text = UtilFunctions.getDuration(currentTrack.duration!!)
        // When the service is already running, TRACK_CHANGE_HANDLER must be set, or the non-null
        // assertion throws. An empty message is sent to it.
        if (!UtilFunctions.isServiceRunning(PlayingService::class.java.name, applicationContext)) {
            startService(Intent(applicationContext, PlayingService::class.java))
            TRACK_PAUSED = false
        } else {
            TRACK_CHANGE_HANDLER!!.sendMessage(TRACK_CHANGE_HANDLER!!.obtainMessage())
        }
        updateUI()
        changeButton()
    }

    /**
     * The clicked view is compared with each button, looked up again by id.
     */
    override fun onClick(v: View?) {
        if (v == findViewById<View>(R.id.play_button)) {
            if (!UtilFunctions.isServiceRunning(PlayingService::class.java.name, applicationContext)) {
                startService(Intent(applicationContext, PlayingService::class.java))
            } else {
                // When the track is paused, PLAY_PAUSE_HANDLER gets a message with what 0 and the
                // localized pause string as obj. Otherwise the track-change message is sent, as in
                // initViews.
                if (TRACK_PAUSED) {
                    PLAY_PAUSE_HANDLER!!.sendMessage(PLAY_PAUSE_HANDLER!!.obtainMessage(0, resources.getString(R.string.pause)))
                } else {
                    TRACK_CHANGE_HANDLER!!.sendMessage(TRACK_CHANGE_HANDLER!!.obtainMessage())
                }
            }
            TRACK_PAUSED = false
            controls.playControl(applicationContext)

        } else if (v == findViewById<View>(R.id.pause_button)) {
            controls.pauseControl(applicationContext)

        } else if (v == findViewById<View>(R.id.next_button)) {
            controls.nextControl(applicationContext, true)
            // The title is read after the control call, so it shows whatever TRACK_POSITION holds
            // once that call returns.
            setToolbarTitle(TRACK_LIST[TRACK_POSITION].title)

        } else if (v == findViewById<View>(R.id.previous_button)) {
            controls.previousControl(applicationContext, true)
            setToolbarTitle(TRACK_LIST[TRACK_POSITION].title)

        } else if (v == findViewById<View>(R.id.shuffle_button)) {
            // The shuffle flag is flipped and saved before the icon is changed to match it.
            settings.isPlayingShuffle = !settings.isPlayingShuffle
            settings.save()
            if (settings.isPlayingShuffle) {
                findViewById<ImageButton>(R.id.shuffle_button).setImageResource(R.drawable.ic_shuffle_active)
            } else {
                findViewById<ImageButton>(R.id.shuffle_button).setImageResource(R.drawable.ic_shuffle)
            }

        } else if (v == findViewById<View>(R.id.repeat_button)) {
            // Repeat cycles NONE to ALL to ONE and back to NONE, and the icon shows the new mode.
            // If the stored value matches none of the three, mode stays null and the assertion
            // throws.
            var drawable = 0
            var mode: RepeatMode? = null
            if (settings.playingRepeatMode == RepeatMode.REPEAT_NONE.value) {
                drawable = R.drawable.ic_repeat_active
                mode = RepeatMode.REPEAT_ALL

            } else if (settings.playingRepeatMode == RepeatMode.REPEAT_ALL.value) {
                drawable = R.drawable.ic_repeat_one_active
                mode = RepeatMode.REPEAT_ONE

            } else if (settings.playingRepeatMode == RepeatMode.REPEAT_ONE.value) {
                drawable = R.drawable.ic_repeat
                mode = RepeatMode.REPEAT_NONE
            }
            findViewById<ImageButton>(R.id.repeat_button).setImageResource(drawable)
            settings.playingRepeatMode = mode!!.value
            settings.save()
        }
    }

    override fun onResume() {
        super.onResume()
        // Only one button is hidden here. changeButton below sets both buttons fully.
        if (TRACK_PAUSED) {
            findViewById<ImageButton>(R.id.pause_button).visibility = View.GONE
        } else {
            findViewById<ImageButton>(R.id.play_button).visibility = View.GONE

        }
        findViewById<TextView>(R.id.buffer_duration_text_view).visibility = View.VISIBLE
        // A new handler is installed on every resume, which replaces the one seen by any code
        // reading PROGRESSBAR_HANDLER.
        PROGRESSBAR_HANDLER = CustomHandler()
        try {
            if (UtilFunctions.isServiceRunning(PlayingService::class.java.name, applicationContext)) {
                updateUI()
                changeButton()

                findViewById<TextView>(R.id.duration_text_view).text = UtilFunctions.getDuration(TRACK_LIST[TRACK_POSITION].duration!!)

            }
            // This runs whether or not the service is running. Any exception in this block is
            // swallowed.
            changeButton()
        } catch (e: Exception) {
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        showInterstitial()

        // Missing extras default to category 0 and position 0.
        val categoryId = intent.getLongExtra("categoryId", 0)
        TRACK_POSITION = intent.getIntExtra("trackPos", 0)
        TRACK_LIST = trackService.getTracks(categoryId)
        settings = settingsService.load()
        initViews()
    }

    /**
     * Handler() with no arguments binds to the looper of the creating thread, here the main thread
     * in onResume. msg.obj must be an array whose element 0 is an Int time for the
     * buffered-duration text and whose element 2 is an Int progress value. Element 1 is not read.
     */
    class CustomHandler : Handler() {
        override fun handleMessage(msg: Message?) {
            val data = msg!!.obj as Array<*>
            bufferDurationTextView.text = UtilFunctions.getDuration(data[0] as Int)
            if (data[2] == 0) {
                progressBar.progress = 0
            } else {
                progressBar.progress = data[2] as Int
            }
        }
    }

    companion object {
        /**
         * These widgets are shared statically. Touching them before initViews throws
         * UninitializedPropertyAccessException.
         */
        lateinit var durationTextView: TextView
        lateinit var playButton: ImageButton
        lateinit var pauseButton: ImageButton
        lateinit var repeatButton: ImageButton
        lateinit var shuffleButton: ImageButton
        lateinit var titleTextView: TextView
        lateinit var bufferDurationTextView: TextView
        lateinit var progressBar: SeekBar
        lateinit var settings: Settings

        /**
         * Only PROGRESSBAR_HANDLER is assigned in this class. The other two are only read here,
         * with non-null assertions.
         */
        var PROGRESSBAR_HANDLER: Handler? = null
        var TRACK_CHANGE_HANDLER: Handler? = null
        var PLAY_PAUSE_HANDLER: Handler? = null
        var TRACK_POSITION = 0
        /**
         * Starts true, so the play button shows until playback is marked as started.
         */
        var TRACK_PAUSED = true
        var isPrepared = false
        var TRACK_LIST: List<Track> = ArrayList()

        /**
         * Refreshes the title and then the button states, using the statics set by initViews.
         */
        fun changeUI() {
            updateUI()
            changeButton()
        }

        fun updateUI() {
            titleTextView.text = TRACK_LIST[TRACK_POSITION].title
            setToolbarTitle(TRACK_LIST[TRACK_POSITION].title)
        }

        /**
         * Shows pause while playing and play while paused, then sets the repeat and shuffle icons
         * from the saved settings. An unknown repeat value leaves the resource id at 0.
         */
        fun changeButton() {
            if (TRACK_PAUSED) {
                pauseButton.visibility = View.GONE
                playButton.visibility = View.VISIBLE
            } else {
                pauseButton.visibility = View.VISIBLE
                playButton.visibility = View.GONE
            }

            var drawable = 0
            if (settings.playingRepeatMode == RepeatMode.REPEAT_NONE.value) {
                drawable = R.drawable.ic_repeat

            } else if (settings.playingRepeatMode == RepeatMode.REPEAT_ALL.value) {
                drawable = R.drawable.ic_repeat_active

            } else if (settings.playingRepeatMode == RepeatMode.REPEAT_ONE.value) {
                drawable = R.drawable.ic_repeat_one_active
            }

            repeatButton.setImageResource(drawable)
            drawable = if (settings.isPlayingShuffle) R.drawable.ic_shuffle_active else R.drawable.ic_shuffle
            shuffleButton.setImageResource(drawable)
        }
    }

}
