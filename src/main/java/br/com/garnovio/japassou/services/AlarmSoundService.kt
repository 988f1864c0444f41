/*
 * Plays the bundled alarm sound once as a started, unbound service. onCreate creates and starts
 * the player, the service stops itself when playback completes, and onDestroy stops, resets and
 * releases the player.
 */
package br.com.garnovio.japassou.services

import android.app.Service
import android.content.Intent
import android.media.MediaPlayer
import android.os.IBinder

import br.com.garnovio.japassou.R

class AlarmSoundService : Service() {
    override fun onBind(intent: Intent): IBinder? = null

    private var mediaPlayer: MediaPlayer? = null

    override fun onCreate() {
        super.onCreate()

        mediaPlayer = MediaPlayer.create(this, R.raw.alarm_bus_break)
        mediaPlayer!!.start()
        mediaPlayer!!.setOnCompletionListener { stopSelf() }
    }

    override fun onDestroy() {
        super.onDestroy()

        mediaPlayer?.run {
            stop()
            reset()
            release()
        }
    }
}
