/*
 * Owns the one outgoing Twilio Voice call and the audio state around it. startCall switches the
 * activity volume stream and asks for microphone permission if needed. connectCall then builds the
 * connect options and starts the call with this object as its listener. The listener methods take
 * or release audio focus, drive the sound controller, restore the saved stream, and invoke
 * connectCallback or disconnectCallback once before clearing it. Those callbacks are read only
 * when a listener event arrives.
 */
package com.calbeza.twiliomodule

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import androidx.core.content.ContextCompat
import com.calbeza.gen6.reporting.ErrorReporter
import com.calbeza.gen6.reporting.InfoReporter
import com.calbeza.gen6.reporting.LogGroup
import com.calbeza.sportsbook.App
import com.calbeza.sportsbook.AppDelegate
import com.calbeza.sportsbook.PermissionType
import com.twilio.voice.Call
import com.twilio.voice.CallException
import com.twilio.voice.ConnectOptions
import com.twilio.voice.Voice

class TwilioCallManager : Call.Listener {

    /**
     * Current call; while it is non-null, listener events for any other call object are ignored.
     */
    private var call: Call? = null
    /**
     * Cleared before each connection, so PhoneNumber is the only parameter sent.
     */
    private val params = mutableMapOf<String, String>()
    private var audioManager: AudioManager? = null
    private var connectOptions: ConnectOptions? = null
    /**
     * Audio mode saved when focus is taken and restored when it is released.
     */
    private var previousAudioMode: Int = 0
    /**
     * Kept so that release abandons the same request object that was used on API 26 and above.
     */
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Activity volume stream from before the call; restored on denial, failure or disconnect,
     * falling back to the default stream type when unset.
     */
    private var savedVolumeStream: Int? = null
    var audioController: TwilioSoundManager? = null
    var connectCallback: ((TwilioBaseResponse) -> Unit)? = null
    var disconnectCallback: ((TwilioBaseResponse) -> Unit)? = null

    init {
        // initAudio must run first because it sets audioManager; without an application context,
        // audioManager and audioController both stay null.
        initAudio()
        audioController = audioManager?.let { TwilioSoundManager.getOrCreate(it) }
        audioController?.load()
    }

    fun startCall(number: String, token: String) {
        audioController?.let {
            if(!it.isLoaded()) {
                it.load()
            }
        }

        // With no current activity nothing happens, and connectCallback is never invoked.
        App.currentActivity?.let { activity ->
            savedVolumeStream = activity.volumeControlStream
            activity.volumeControlStream = AudioManager.STREAM_VOICE_CALL

            if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                AppDelegate.requestPermissions(activity, PermissionType.RECORD_AUDIO) { results ->
                    if (results.isNotEmpty()) {
                        // Only the first permission result is checked; an empty array starts
                        // nothing, and a denial returns without invoking connectCallback.
                        when (results[0]) {
                            PackageManager.PERMISSION_DENIED -> {
                                activity.volumeControlStream = savedVolumeStream ?: AudioManager.USE_DEFAULT_STREAM_TYPE
                                InfoReporter.log(LogGroup.BET_SLIP_ENTRY, "User permission declined for Twilio")
                            }
                            PackageManager.PERMISSION_GRANTED -> connectCall(number, token)
                        }
                    }
                }
            } else {
                connectCall(number, token)
            }
        }

    }

    fun endCall() {
        // Because call is cleared here, the later onDisconnected passes its identity check, which
        // accepts a null current call.
        if(call != null) {

            audioController?.playDisconnect()
            call?.disconnect()
            call = null
        }
    }

    // Call.Listener Methods

    override fun onConnected(call: Call) {
        // There is no identity check here; any connected call takes focus, stops the sound loop
        // and reports OK once.
        setAudioFocus(true)
        audioController?.stopLoop()
        connectCallback?.invoke(TwilioBaseResponse())
        connectCallback = null
    }

    override fun onConnectFailure(call: Call, error: CallException) {
        // Ignores a stale call, such as one that connectCall replaced after disconnecting it.
        if (this.call != null && this.call !== call) return
        App.currentActivity?.let {
            it.volumeControlStream = savedVolumeStream ?: AudioManager.USE_DEFAULT_STREAM_TYPE
        }
        setAudioFocus(false)
        audioController?.stopLoop()
        this.call = null
        // Because only OK counts as success, a missing localized message still gives isOk false
        // and errorCode 1.
        connectCallback?.invoke(TwilioBaseResponse(error.localizedMessage ?: ""))
        connectCallback = null
    }

    override fun onReconnecting(call: Call, callException: CallException) {
    }

    override fun onReconnected(call: Call) {
    }

    override fun onDisconnected(call: Call, error: CallException?) {
        if (this.call != null && this.call !== call) return
        App.currentActivity?.let {
            it.volumeControlStream = savedVolumeStream ?: AudioManager.USE_DEFAULT_STREAM_TYPE
        }

        setAudioFocus(false)
        audioController?.playDisconnect()
        this.call = null
        // For example, a disconnect with an error reports that error's message and errorCode 1,
        // while a clean disconnect reports the default OK response.
        if (error != null && disconnectCallback != null) {
            disconnectCallback?.invoke(TwilioBaseResponse(error.localizedMessage ?: ""))
        } else {
            disconnectCallback?.invoke(TwilioBaseResponse())
        }
        disconnectCallback = null
    }

    override fun onRinging(call: Call) {
    }

    /**
     * Returns false when there is no AudioManager. Otherwise the callback, if given, receives a
     * response with isOn filled in and runs synchronously before the same state is returned.
     */
    fun querySpeakerState(callback: ((state: TwilioIsSpeakerOnResponse) -> Unit)?): Boolean {

        val audioManager = audioManager ?: run {
            ErrorReporter.trace("AudioManager is null")
            return false
        }

        if (callback != null) {
            audioManager.let {
                val response = TwilioIsSpeakerOnResponse()
                response.isOn = it.isSpeakerphoneOn
                callback.invoke(response)
                return it.isSpeakerphoneOn
            }
        } else {
            audioManager.let {
                return it.isSpeakerphoneOn
            }
        }
    }

    fun toggleSpeaker(): Boolean {
        val audioManager = audioManager ?: run {
            ErrorReporter.trace("AudioManager is null")
            return false
        }

        // Reads the state, writes its inverse, then reads again, so the result is what the system
        // now reports; for example, on becomes off and false is returned.
        audioManager.isSpeakerphoneOn = !querySpeakerState(null)
        return querySpeakerState(null)
    }

    private fun initAudio() {

        App.applicationContext?.let { context ->
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val am = audioManager ?: run { return }
            am.isSpeakerphoneOn = true
        }
    }

    private fun setAudioFocus(setFocus: Boolean) {
        val am = audioManager ?: return
        if (setFocus) {
            previousAudioMode = am.mode

            // For Android SDK >= 26, use new AudioFocusRequest API for requesting focus
            if (Build.VERSION.SDK_INT >= 26) {
                val playbackAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()

                // Asks for transient gain for voice-communication speech and accepts a delayed
                // grant; the listener ignores focus changes.
                audioFocusRequest = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    .setAudioAttributes(playbackAttributes)
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener { }
                    .build()
                audioFocusRequest?.let { am.requestAudioFocus(it) } ?: return
            } else {
                am.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            }
        } else {
            am.mode = previousAudioMode

            if (Build.VERSION.SDK_INT >= 26) {
                audioFocusRequest = audioFocusRequest ?: return
                am.abandonAudioFocusRequest(audioFocusRequest!!)
            } else {
                am.abandonAudioFocus(null)
            }
        }
    }

    companion object {
        /**
         * Created eagerly, so init reads App.applicationContext when the companion is first used,
         * and the audio stays uninitialized if no context exists yet.
         */
        val instance = TwilioCallManager()
    }

    private fun connectCall(number: String, token: String) {
        // Any previous call is disconnected before it is replaced, and its later listener events
        // are then ignored by the identity checks.
        call?.disconnect()
        params.clear()
        params["PhoneNumber"] = number

        connectOptions = ConnectOptions.Builder(token)
            .params(params)
            .build()

        connectOptions?.let {
            App.applicationContext?.let { context ->
                Voice.setRegion("au1") // Set region
                call = Voice.connect(context, it, this)
                audioController?.playOutgoing()

            }
        }
    }
}
