/*
 * Turns a push data map into a ready Android notification. The title comes from the subject, the
 * text from body or alert, a tap intent carries the link, and a sound is chosen from the payload's
 * sound name. On Android O and later the constructor registers two channels whose sounds are raw
 * resources, and each build picks its channel from the same sound name. Below O there are no
 * channels, so the builder's sound URI and default flags decide how it alerts. buildNotification
 * stores the map in messageData first, because the lazy sound URI and the content intent read it
 * from there.
 */
package com.calbeza.pushnotificationslib

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.net.Uri
import android.os.Build
import com.calbeza.pushnotificationslib.PushConstants.ALERT_KEY
import com.calbeza.pushnotificationslib.PushConstants.BODY_KEY
import com.calbeza.pushnotificationslib.PushConstants.LINK_KEY
import com.calbeza.pushnotificationslib.PushConstants.PUSH_KEY
import com.calbeza.pushnotificationslib.PushConstants.SOUND_KEY
import com.calbeza.pushnotificationslib.PushConstants.SUBJECT_KEY
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.R
import androidx.core.app.NotificationCompat

class PushNotificationFactory(val context: Context) {

    /**
     * Defaults mask for the builder. It gains DEFAULT_SOUND once no matching sound resource is
     * found, and keeps it from then on.
     */
    private var channelFlags = Notification.DEFAULT_LIGHTS or Notification.DEFAULT_VIBRATE

    private lateinit var messageData : Map<String,String>

    /**
     * Resolved once, from the sound of the first map built; later builds reuse it.
     */
    private val defaultSoundUri: Uri by lazy {
        resolveSoundUri()
    }

    init {
        if (Build.VERSION.SDK_INT >=  Build.VERSION_CODES.O) {
            createNotificationChannels()
        }
    }

    private fun createChannel(channelId: NotificationChannelType,
                              channelName: String,
                              soundName: String,
                              audioAttributes: AudioAttributes): NotificationChannel {
        return NotificationChannel(channelId.value, channelName, NotificationManager.IMPORTANCE_HIGH).apply {
            lightColor = Color.GRAY
            enableLights(true)
            setSound(Uri.parse("android.resource://" + context.packageName + "/raw/" + soundName), audioAttributes)
        }
    }


    /**
     * For a sound of "1.caf" it looks up raw "s_1". getIdentifier returns 0 when the resource is
     * absent, which yields Uri.EMPTY and turns on the default sound flag.
     */
    private fun resolveSoundUri() =
            stripExtension(messageData[SOUND_KEY])
                    .let { name -> context.resources.getIdentifier("s_$name", "raw", context.packageName) }
                    .let { soundResId ->
                        if (soundResId > 0) {
                            Uri.parse("${ContentResolver.SCHEME_ANDROID_RESOURCE}://${context.packageName}/$soundResId")
                        } else {
                            channelFlags = channelFlags or Notification.DEFAULT_SOUND
                            Uri.EMPTY
                        }
                    }


    fun buildNotification(map: Map<String, String>): Notification {
        this.messageData = map

        val info = map[SUBJECT_KEY] ?: "sportsbook"
        val msg = messageData[BODY_KEY] ?: messageData[ALERT_KEY]

        val bigTextStyle = NotificationCompat.BigTextStyle()
        bigTextStyle.bigText(msg)
        bigTextStyle.setBigContentTitle(info)
        bigTextStyle.setSummaryText("")


        // The channel id depends on the sound name; NotificationCompat ignores it before O.
        val builder = NotificationCompat.Builder(
                context,
                channelTypeFor(stripExtension(messageData[SOUND_KEY])).value).apply {
            setContentTitle(info)
            setContentText(msg)
            setContentIntent(createContentIntent())
            setSmallIcon(getIconResource())
            setWhen(System.currentTimeMillis())
            setAutoCancel(true)
            // Reading defaultSoundUri here forces its resolution before computeChannelFlags checks
            // it.
            setSound(defaultSoundUri)
        }

        builder.setDefaults(computeChannelFlags())
        builder.setOnlyAlertOnce(false)

        builder.priority = (Notification.PRIORITY_HIGH)
        builder.setStyle(bigTextStyle)

        return builder.build()
    }

    /**
     * A sound of "0.wav" strips to "0" and picks ZERO. Null, empty or any other name picks the
     * default type, whose channel PushManager.initialize creates.
     */
    private fun channelTypeFor(soundFilename: String?) =
            when {
                Build.VERSION.SDK_INT < Build.VERSION_CODES.O -> NotificationChannelType.BET_365
                soundFilename == "0" -> NotificationChannelType.ZERO
                soundFilename == "1" -> NotificationChannelType.ONE
                else -> NotificationChannelType.BET_365
            }

    /**
     * Adds the same flag as resolveSoundUri's fallback and stores the widened mask back.
     */
    private fun computeChannelFlags() =
            if (defaultSoundUri != Uri.EMPTY) channelFlags
            else (channelFlags or Notification.DEFAULT_SOUND)
                    .also { channelFlags = it }


    /**
     * "x.mp3" gives "x". A name whose only dot is at the start, such as ".mp3", stays whole. Null
     * or empty gives "".
     */
    private fun stripExtension(soundFilename: String?): String {
        return if (soundFilename.isNullOrEmpty()) "" else {
            soundFilename.lastIndexOf('.')
                    .takeIf { it > 0 }
                    ?.let { soundFilename.substring(0, it) }
                    ?: soundFilename
        }
    }

    private fun getIconResource() =
        R.drawable.icon_silhouette


    /**
     * PendingIntents match on request code and intent, not extras. A time-based code keeps each
     * notification's own link, where one shared code with FLAG_UPDATE_CURRENT would overwrite
     * earlier extras.
     */
    private fun createContentIntent(): PendingIntent? {
        val contentIntent = Intent(context, AppDelegate::class.java)
                .putExtra(LINK_KEY, messageData[LINK_KEY])
                .putExtra(PUSH_KEY, true)
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

        // Request code derived from the current time
        val requestCode = System.currentTimeMillis().toInt()

        //Create a pending intent
        val pendingFlags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // FLAG_IMMUTABLE exists from API 23, hence the version check.
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        } else {
            PendingIntent.FLAG_UPDATE_CURRENT
        }
        return PendingIntent.getActivity(context, requestCode, contentIntent, pendingFlags)
    }


    /**
     * A channel's sound is fixed when it is created; re-creating an existing id on later
     * constructions doesn't change that sound.
     */
    private fun createNotificationChannels() {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

            notificationManager.createNotificationChannel(
                    createChannel(NotificationChannelType.ZERO, "sportsbookwhistle", "s_0", audioAttributes))

            notificationManager.createNotificationChannel(
                    createChannel(NotificationChannelType.ONE, "sportsbookcheer", "s_1", audioAttributes))

    }

    /**
     * The values are the channel ids passed to the system; BET_365's value must match the channel
     * PushManager.initialize creates.
     */
    enum class NotificationChannelType(val value: String) {
        BET_365("bet365"),
        ZERO("ZERO_CHANNEL"),
        ONE("ONE_CHANNEL")
    }
}
