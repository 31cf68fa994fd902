/*
 * Builds the media-style notification for the playing service and posts it through
 * startForeground. The notification has previous, play or pause, and next actions, plus a delete
 * intent. createPlayingNotification reads the current track and the paused flag from
 * PlayerActivity's static state, so a change of track or pause state shows only after it is called
 * again. It loads the track's category image from assets and falls back to the logo if that fails.
 * On Android O and later it also makes sure a channel exists before posting. The five pending
 * intents are built once per instance and reused on every call.
 */
package com.fenrenex.doaa.ramadan.notification

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.AssetManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.os.Build

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

import com.fenrenex.doaa.ramadan.R
import com.fenrenex.doaa.ramadan.activity.PlayerActivity
import com.fenrenex.doaa.ramadan.receiver.NotificationBroadcast
import com.fenrenex.doaa.ramadan.service.PlayingService
import com.fenrenex.doaa.ramadan.utils.UtilFunctions

import java.io.File
import java.io.IOException
import java.io.InputStream

class PlayingNotification(private val service: PlayingService) {

    /**
     * Each action intent targets the same receiver and differs only in its action. Because the
     * action takes part in intent matching, the five PendingIntents stay distinct even though all
     * use request code 0. EXTRA_NOTIFICATION_ID exists only from O on, so the extra is added only
     * there.
     */
    private val playIntent: Intent = Intent(service, NotificationBroadcast::class.java).apply {
        action = PlayingService.NOTIFY_PLAY

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            putExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        }
    }
    /**
     * With flags 0, an existing matching PendingIntent is returned as it is rather than replaced.
     */
    private val playPendingIntent =
        PendingIntent.getBroadcast(service, 0, playIntent, 0)

    private val pauseIntent: Intent = Intent(service, NotificationBroadcast::class.java).apply {
        action = PlayingService.NOTIFY_PAUSE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            putExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        }
    }
    private val pausePendingIntent =
        PendingIntent.getBroadcast(service, 0, pauseIntent, 0)

    private val nextIntent: Intent = Intent(service, NotificationBroadcast::class.java).apply {
        action = PlayingService.NOTIFY_NEXT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            putExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        }
    }
    private val nextPendingIntent =
        PendingIntent.getBroadcast(service, 0, nextIntent, 0)

    private val previousIntent: Intent = Intent(service, NotificationBroadcast::class.java).apply {
        action = PlayingService.NOTIFY_PREVIOUS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            putExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        }
    }
    private val previousPendingIntent =
        PendingIntent.getBroadcast(service, 0, previousIntent, 0)

    private val deleteIntent: Intent = Intent(service, NotificationBroadcast::class.java).apply {
        action = PlayingService.NOTIFY_DELETE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            putExtra(Notification.EXTRA_NOTIFICATION_ID, 0)
        }
    }
    private val deletePendingIntent =
        PendingIntent.getBroadcast(service, 0, deleteIntent, 0)

    companion object {
        // This is class-wide, so every new PlayingNotification overwrites the value for all
        // instances.
        private var currentVersionSupportBigNotification = false
    }

    init {
        currentVersionSupportBigNotification = UtilFunctions.currentVersionSupportBigNotification()
    }

    /**
     * The package name serves as the channel id, and the channel is created only when it is
     * missing. Repeated calls therefore keep a single channel.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun getNotificationChannel(): String {
        val channelId = service.packageName
        val notificationManager =
            service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        if (notificationManager.getNotificationChannel(channelId) == null) {
            createNotificationChannel(channelId)
        }

        return channelId
    }

    fun createPlayingNotification() {

        // Requires TRACK_POSITION to be a valid index into TRACK_LIST; otherwise this throws
        // before any notification is posted.
        val trackTitle =
            PlayerActivity.TRACK_LIST[PlayerActivity.TRACK_POSITION].title

        val notificationManager =
            service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val assetManager: AssetManager = service.assets

        val imageInput: InputStream

        var bitmap: Bitmap

        // The asset path is "category/<categoryId>.png", so categoryId 3 opens "category/3.png". A
        // missing file raises IOException, and the logo drawable's bitmap is used instead.
        try {
            imageInput = assetManager.open(
                "category" + File.separator + PlayerActivity.TRACK_LIST[PlayerActivity.TRACK_POSITION].categoryId + ".png"
            )
            bitmap = BitmapFactory.decodeStream(imageInput)
            imageInput.close()
        } catch (e: IOException) {
            bitmap = (ContextCompat.getDrawable(service.applicationContext, R.drawable.logo) as BitmapDrawable).bitmap
        }

        // Channels exist only from O on. Older versions get an empty id, which they do not use.
        val channelId: String =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                getNotificationChannel()
            } else {
                ""
            }

        // The delete intent broadcasts NOTIFY_DELETE when the notification is dismissed. The
        // previous action is added first, so the buttons read previous, play or pause, then next.
        val notificationBuilder = NotificationCompat.Builder(service, channelId)
            .setContentTitle(trackTitle)
            .setSmallIcon(R.drawable.ic_notification)
            .setLargeIcon(bitmap)
            .setOngoing(false)
            .setAutoCancel(true)
            .setShowWhen(true)
            .setChannelId(channelId)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setDeleteIntent(deletePendingIntent)

            .addAction(
                R.drawable.ic_previous,
                service.getString(R.string.previous),
                previousPendingIntent
            )
            .setStyle(androidx.media.app.NotificationCompat.MediaStyle())

        // The middle button offers play while paused and pause while playing, so it always acts as
        // the toggle.
        if (PlayerActivity.TRACK_PAUSED) {
            notificationBuilder.addAction(
                R.drawable.ic_play,
                service.getString(R.string.play),
                playPendingIntent
            )
        } else {
            notificationBuilder.addAction(
                R.drawable.ic_pause,
                service.getString(R.string.pause),
                pausePendingIntent
            )
        }

        notificationBuilder.addAction(
            R.drawable.ic_next,
            service.getString(R.string.next),
            nextPendingIntent
        )

        val notification = notificationBuilder.build()

        // This flag marks the notification as belonging to a foreground service.
        notification.flags = notification.flags or Notification.FLAG_FOREGROUND_SERVICE

        // Registering an id that already exists keeps that channel's importance and updates its
        // name. After this call the channel shows the app name instead of "Player".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationChannel = NotificationChannel(
                channelId,
                service.getString(R.string.app_name),
                NotificationManager.IMPORTANCE_HIGH
            )
            notificationChannel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            notificationBuilder.setChannelId(channelId)

            notificationManager.createNotificationChannel(notificationChannel)

        }

        // The id is fixed at 999, so each call replaces the earlier notification instead of adding
        // a new one, and keeps the service in the foreground.
        service.startForeground(999, notification)
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String) {

        // Only reached when no channel with this id exists yet. An app can lower a channel's
        // importance later but never raise it, so it is created with the importance it keeps.
        val notificationChannel = NotificationChannel(
            channelId,
            "Player",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            // Lights are set here only, because the channel is built once and this call is skipped
            // for an existing id. Its first name, "Player", lasts until createPlayingNotification
            // registers the same id again with the app name.
            enableLights(false)
        }

        val notificationManager =
            service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.createNotificationChannel(notificationChannel)
    }
}
