/*
 * Plays two call sounds through a single-stream SoundPool: a looping outgoing tone and a one-shot
 * disconnect tone. One shared instance is kept in the companion object. load must run before
 * playback, and the play methods do nothing until the pool reports a finished load. The looping
 * flag keeps the outgoing tone from starting twice, and it is cleared before the disconnect tone
 * plays.
 */
package com.calbeza.twiliomodule

import android.media.AudioManager
import android.media.SoundPool
import com.calbeza.sportsbook.App
import com.calbeza.sportsbook.R

class TwilioSoundManager(private val audio: AudioManager) {
    private var soundPool: SoundPool? = null
    private var outgoingSoundId = 0
    private var disconnectSoundId = 0
    private var loopStreamId = 0
    private var poolReady = false
    private var looping = false
    private var volume = 0.5F

    private var loaded = false

    fun isLoaded(): Boolean {
        return loaded
    }

    companion object {
        private var instance: TwilioSoundManager? = null

        /**
         * The first call creates the instance; later calls return it and ignore the AudioManager
         * passed in.
         */
        fun getOrCreate(audio: AudioManager): TwilioSoundManager {
            if (instance == null) {
                instance = TwilioSoundManager(audio)
            }
            return instance!!
        }

        fun getInstance(): TwilioSoundManager? {
            return instance
        }

        fun setInstance(manager: TwilioSoundManager?) {
            instance = manager
        }
    }


    fun load(){
        // Volume is the music stream's level as a fraction of its maximum, so 6 of 15 gives 0.4.
        // It stays fixed until load runs again.
        volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC).toFloat() /
                audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC)

        soundPool = SoundPool.Builder().setMaxStreams(1).build()
        // poolReady becomes true as soon as either sound finishes loading.
        soundPool?. setOnLoadCompleteListener { _, _, _ -> poolReady = true }
        val context = App.applicationContext
        if (context != null) {
            val pool = soundPool ?: return
            outgoingSoundId = pool.load(context, R.raw.outgoing, 1)
            disconnectSoundId = pool.load(context, R.raw.disconnect, 1)
        }
        // loaded is set even when there was no context and nothing was loaded.
        loaded = true
    }

    fun release(){
        soundPool?.let {
            it.unload(outgoingSoundId)
            it.unload(disconnectSoundId)
            it.release()
        }
    }

    fun playDisconnect() {
        // Stopping the loop first clears looping, so the disconnect tone can play right after the
        // outgoing tone.
        if (looping) stopLoop()
        if (poolReady && !looping) {
            soundPool?.play(disconnectSoundId, volume, volume, 1, 0, 1.0f)
        }
    }

    fun playOutgoing() {
        if (poolReady && !looping) {
            // A loop count of -1 repeats the tone until stopLoop stops the saved stream id.
            soundPool?.let { pool ->
                loopStreamId = pool.play(outgoingSoundId, volume, volume, 1, -1, 1.0f)
                looping = true
            }
        }
    }

    fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }

    fun stopLoop() {
        if (looping) {
            soundPool?.stop(loopStreamId)
            looping = false
        }
    }
}
