package com.rallazo.chatalert

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Spielt den Alarm-Ton in Schleife als Alarm (USAGE_ALARM) und laesst das Handy
 * vibrieren, bis [stop] gerufen wird.
 */
object Ringer {

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    fun start(c: Context, ton: Uri? = gewaehlt(c)) {
        stop()
        var mp: MediaPlayer? = null
        try {
            // Gewaehlter Ton, sonst der Standard-Alarm des Handys, sonst der Benachrichtigungston.
            var uri: Uri? = ton
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)

            mp = MediaPlayer()
            player = mp.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(c, uri)
                isLooping = true
                prepare()
                start()
            }
        } catch (e: Exception) {
            // Ein fehlender Ton darf niemals die App runterreissen. Stille ist schlimm,
            // ein Absturz schlimmer - also: im Zweifel klein halten, nicht crashen.
            mp?.release()
            // Geht der gewaehlte Ton nicht (mehr), klingelt der Standard statt zu schweigen.
            if (ton != null) return start(c, null)
        }

        // Handy vibrieren lassen - auch das laeuft ueber [stop] sauber aus.
        try {
            vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION") (c.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
            }
            val muster = longArrayOf(0, 700, 500)   // 700 ms vibrieren, 500 ms Pause, dann von vorn
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                vibrator?.vibrate(VibrationEffect.createWaveform(muster, 0))   // 0 = wiederholen, bis gestoppt
            } else {
                @Suppress("DEPRECATION") vibrator?.vibrate(muster, 0)
            }
        } catch (e: Exception) { }
    }

    /**
     * Spielt den (gewaehlten) Ton einmal ab -- ohne Dauerschleife.
     * Laeuft schon der Alarm, passiert nichts.
     */
    fun einmal(c: Context, ton: Uri? = gewaehlt(c)) {
        if (player != null) return   // der Alarm hat Vorrang und klingelt schon
        var mp: MediaPlayer? = null
        try {
            // Der gewaehlte Ton; sonst der Benachrichtigungston des Handys statt des Weckers.
            var uri: Uri? = ton
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
            // Einen evtl. noch laufenden Einmal-Ton abraeumen, sonst haengen Player herum.
            try { kurz?.release() } catch (_: Exception) {}
            mp = MediaPlayer()
            mp.apply {
                setAudioAttributes(
                    AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build()
                )
                setDataSource(c, uri)
                setOnCompletionListener { it.release(); if (kurz === it) kurz = null }
                prepare(); start()
            }
            kurz = mp
        } catch (e: Exception) {
            // Ein Hinweiston darf nie die App reissen -- im Zweifel einfach schweigen.
            mp?.release()
            if (ton != null) return einmal(c, null)
        }
        try {
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                (c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
            } else {
                @Suppress("DEPRECATION") (c.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
            }
            val muster = longArrayOf(0, 300)   // einmal kurz vibrieren
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(muster, -1))   // -1 = kein Wiederholen
            } else {
                @Suppress("DEPRECATION") v.vibrate(muster, -1)
            }
        } catch (e: Exception) { }
    }
    private var kurz: MediaPlayer? = null

    /** Der im Web-Admin gewaehlte Ton, falls vorhanden. */
    private fun gewaehlt(c: Context): Uri? =
        Store.tonUri(c).takeIf { it.isNotEmpty() }?.let { Uri.parse(it) }

    fun stop() {
        try { player?.stop(); player?.release() } catch (e: Exception) { }
        player = null
        try { vibrator?.cancel() } catch (e: Exception) { }
        vibrator = null
    }
}
