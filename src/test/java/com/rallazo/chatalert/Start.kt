package com.rallazo.chatalert

import android.app.Notification
import android.app.NotificationManager
import android.os.Looper
import android.os.VibratorManager
import android.widget.Button
import android.widget.EditText
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer

/**
 * Der Start (README): die App auf ihrem Wirt hier, Robolectric, wie ein Handy sie laufen laesst.
 *
 *   mvn -B test -Dtest=Start -Dserver=http://127.0.0.1:8080 -Dkey=geheim -Dlabel=Tresen -Dseconds=120
 *
 * Der Stand-in laeuft schon unter -Dserver. Start tut den Teil des Wirts und tippt, was ein Mensch tippt,
 * und schreibt auf, was man auf dem Handy saehe. Kein Teil der Tests.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    private fun zeige(was: String) = println("[Handy] $was")

    private fun text(n: Notification) = "Benachrichtigung [${n.channelId}] " +
        "${n.extras.getString(Notification.EXTRA_TITLE)}: ${n.extras.getString(Notification.EXTRA_TEXT)}"

    @Test fun start() {
        val server = System.getProperty("server")
        updatesNach(server)
        // Jeder Ton laesst sich abspielen; die Spieler merken wir uns, um zu sagen, ob es klingelt.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(3000, 0) }
        val spieler = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, s -> spieler += s }

        // Android startet die Launcher-Activity; frisch installiert gibt sie schon in onCreate an das Koppeln ab.
        val launcher = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        val start = Robolectric.buildActivity(MainActivity::class.java, launcher).create().get()
        val setup = Robolectric.buildActivity(SetupActivity::class.java, shadowOf(start).nextStartedActivity).setup().get()
        zeige("Bildschirm: Koppeln")
        val alles = alle(setup.window.decorView)
        alles.filterIsInstance<EditText>().zip(listOf("server", "key", "label")).forEach { (feld, p) ->
            feld.setText(System.getProperty(p, ""))
            zeige("tippt in „${feld.hint}“: ${feld.text}")
        }
        alles.filterIsInstance<Button>().single().also { zeige("drückt „${it.text}“") }.performClick()

        val admin = Robolectric.buildActivity(MainActivity::class.java, shadowOf(setup).nextStartedActivity).setup()
        val web = webView(admin.get())
        val seite = shadowOf(web)
        zeige("Bildschirm: Admin, lädt ${seite.lastLoadedUrl}")
        seite.webViewClient.onPageFinished(web, seite.lastLoadedUrl)   // der WebView: Seite geladen
        zeige("Skript an die Seite: ${seite.lastEvaluatedJavascript}")
        seite.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        zeige("lädt neu (${seite.reloadInvocations}×)")

        val dienst = Robolectric.buildService(AlertService::class.java, shadowOf(ctx).nextStartedService)
            .create().startCommand(0, 1)
        val vorne = shadowOf(dienst.get()).lastForegroundNotification
        zeige("Vordergrund-Dienst, " + text(vorne))
        admin.pause().stop()
        zeige("Bildschirm: Startseite, der Admin liegt im Hintergrund")

        val nm = shadowOf(ctx.getSystemService(NotificationManager::class.java))
        val vibrator = shadowOf(ctx.getSystemService(VibratorManager::class.java).defaultVibrator)
        val gesehen = mutableSetOf<Any>(vorne)
        var zustand = ""
        val ende = System.currentTimeMillis() + System.getProperty("seconds", "60").toLong() * 1000
        while (System.currentTimeMillis() < ende) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            nm.allNotifications.filter { gesehen.add(it) }.forEach { zeige(text(it)) }
            ShadowAlertDialog.getLatestAlertDialog()?.takeIf { gesehen.add(it) }?.let {
                zeige("Dialog: ${shadowOf(it).title} - ${shadowOf(it).message}")
            }
            val jetzt = (if (spieler.any { it.isReallyPlaying }) "klingelt" else "still") +
                (if (vibrator.isVibrating) ", vibriert ${vibrator.pattern.toList()}" +
                    (if (vibrator.repeat >= 0) " in Schleife" else " einmal") else ", vibriert nicht")
            if (jetzt != zustand) zeige("Handy $jetzt")
            zustand = jetzt
            Thread.sleep(100)
        }
        dienst.destroy()
    }
}
