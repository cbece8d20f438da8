package com.cyvidor.android.managers

import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import com.cyvidor.android.R

object NuraAudioManager {

    var mediaPlayer: MediaPlayer? = null

    var mediaSession: MediaSessionCompat? = null

    private var audioManager: AudioManager? = null

    // One listener, so stop() can give back the focus that stopOtherMusic takes
    private val focusListener = AudioManager.OnAudioFocusChangeListener {
        when (it) {
            AudioManager.AUDIOFOCUS_LOSS -> {
                NuraAudioManager.stop()
                mediaSession?.release()
                mediaSession = null
            }
        }
    }

    fun prepare(context: Context) {

        // Each is built once and then kept; a session released on focus loss is built again.
        if (mediaSession == null) {
            mediaSession = MediaSessionCompat(context, "Session")
            mediaSession?.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS)
            mediaSession?.setCallback(object : MediaSessionCompat.Callback() {
                // Returning true consumes every media button event, so headset buttons have no
                // effect while the session is active.
                override fun onMediaButtonEvent(mediaButtonEvent: Intent?): Boolean {
                    return true
                }
            })
        }
        if (mediaPlayer == null) {
            mediaPlayer = MediaPlayer.create(context, R.raw.view2_original_mix)
            // Loops until stop() is called.
            mediaPlayer!!.isLooping = true
        }
    }

    fun start(context: Context) {
        // Focus is requested before playback so other players pause first.
        stopOtherMusic(context)
        mediaPlayer?.start()
        mediaSession?.isActive = true
        mediaSession?.setPlaybackState(PlaybackStateCompat.Builder().setActions(PlaybackStateCompat.ACTION_PAUSE).build())
    }

    // Takes audio focus so other players pause; on permanent loss playback stops and the session is released
    fun stopOtherMusic(context: Context) {
        val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        this.audioManager = audioManager
        audioManager.requestAudioFocus(focusListener,
                AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN)
    }

    fun stop() {
        mediaPlayer?.pause()
        // Rewinding makes the next start() play from the beginning; the player is kept for reuse.
        mediaPlayer?.seekTo(0)
        mediaSession?.isActive = false
        // Gives the focus back, so other players may resume
        audioManager?.abandonAudioFocus(focusListener)
    }
}
