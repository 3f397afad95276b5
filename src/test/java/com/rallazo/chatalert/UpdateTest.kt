package com.rallazo.chatalert

import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

/** Selbst-Update gegen den Stand-in als Update-Host, ueber MainActivity.onResume. */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {

    private val apk = File.createTempFile("app", ".apk").apply { writeText("APK 1.1") }
    private var stub: Stub? = null
    private val log get() = ShadowLog.getLogsForTag("ChatAlert").map { it.msg }
    private val dialog: AlertDialog? get() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?

    @After fun nachher() {
        stub?.close()
        apk.delete()
    }

    /** Der Admin geht auf, mit dem Stand-in als Update-Host; gewartet wird, bis die Pruefung durch ist. */
    private fun oeffnen(vararg host: String): MainActivity {
        stub = Stub("geheim", *host).also { updatesNach(it.url) }
        Store.save(ctx, "https://chat.example.org", "geheim", "Tresen")
        return Robolectric.buildActivity(MainActivity::class.java).setup().get().also { fertig() }
    }

    /** Der Host bietet versionCode 2 an, die App hat 1. */
    private fun neuer(signer: String = "") = oeffnen("--apk", apk.path, "2", "1.1", signer)

    private fun fertig() {
        val laeuft = Updater::class.java.getDeclaredField("laeuft").apply { isAccessible = true }
        warte("Update-Pruefung") { !(laeuft.get(null) as Boolean) }
    }

    private fun klick(knopf: Int) {
        dialog!!.getButton(knopf).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun pruefungen() = log.count { it.startsWith("update check") }

    @Test fun `neuere Fassung mit gleicher Signatur wird angeboten`() {
        neuer()
        assertEquals("Update auf 1.1", shadowOf(dialog).title)
    }

    @Test fun `andere Signatur - einmal deinstallieren, der Knopf laedt die neue Fassung`() {
        val a = neuer("ab12")
        assertEquals("ChatFlamingo 1.1", shadowOf(dialog).title)
        klick(DialogInterface.BUTTON_POSITIVE)
        assertEquals(Uri.parse(Updater.APK_URL), shadowOf(a).nextStartedActivity.data)
    }

    @Test fun `Spaeter sperrt die Fassung 24 h, ohne sofort keine Pruefung binnen 6 h`() {
        val a = neuer()
        val angeboten = dialog
        klick(DialogInterface.BUTTON_NEGATIVE)
        val bis = a.getSharedPreferences("chatalert-update", Context.MODE_PRIVATE).getLong("spaeter-2", 0)
        assertEquals(System.currentTimeMillis() + 24 * 3600_000.0, bis.toDouble(), 60_000.0)

        Updater.pruefen(a); fertig()
        assertEquals(1, pruefungen())
        Updater.pruefen(a, sofort = true); fertig()
        assertEquals(2, pruefungen())
        assertSame(angeboten, dialog)
    }

    @Test fun `ein Fehlschlag laesst die naechste Pruefung frei`() {
        val a = oeffnen()   // ohne --apk: version.json gibt 404
        Updater.pruefen(a); fertig()
        assertEquals(listOf("update check failed: HTTP 404", "update check failed: HTTP 404"),
            log.filter { it.startsWith("update check") })
        assertNull(dialog)
    }

    /** Installieren mit Freigabe; gibt die Nummer der Installer-Sitzung. */
    private fun installieren(a: MainActivity): Int {
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        klick(DialogInterface.BUTTON_POSITIVE)
        warte("Rueckmeldung des Installers") { log.any { it.startsWith("update status") } }
        return a.packageManager.packageInstaller.allSessions.single().sessionId
    }

    @Test fun `Installieren laedt, prueft und uebergibt dem PackageInstaller`() {
        val a = neuer()
        installieren(a)
        // Robolectrics commit meldet ohne Status, das liest sich als Fehlschlag.
        assertEquals("Update abgebrochen.", ShadowToast.getTextOfLatestToast())
    }

    @Test fun `falsche Pruefsumme - kein Installieren`() {
        val a = neuer()
        apk.writeText("APK 1.1, spaeter ausgetauscht")
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        klick(DialogInterface.BUTTON_POSITIVE)
        warte("Meldung") { ShadowToast.getTextOfLatestToast() == "Update ging nicht: Prüfsumme stimmt nicht" }
        assertTrue(a.packageManager.packageInstaller.allSessions.isEmpty())
    }

    @Test fun `ohne Freigabe oeffnet sich die Einstellung`() {
        val a = neuer()
        shadowOf(a.packageManager).setCanRequestPackageInstalls(false)
        klick(DialogInterface.BUTTON_POSITIVE)
        val einstellung = shadowOf(a).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, einstellung.action)
        assertEquals("package:com.rallazo.chatalert", einstellung.dataString)
    }

    @Test fun `die Rueckmeldung des Installers`() {
        val a = neuer()
        val ziel = PendingIntent.getBroadcast(a, installieren(a),
            Intent(a, UpdateReceiver::class.java).setAction(UpdateReceiver.ACTION),
            PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_MUTABLE)
        fun melden(status: Int, mehr: Intent.() -> Unit = {}) {
            ziel.send(a, 0, Intent().putExtra(PackageInstaller.EXTRA_STATUS, status).apply(mehr))
            shadowOf(Looper.getMainLooper()).idle()
        }

        melden(PackageInstaller.STATUS_SUCCESS)
        assertTrue("update installed" in log)

        val bestaetigen = Intent("android.content.pm.action.CONFIRM_INSTALL")
        melden(PackageInstaller.STATUS_PENDING_USER_ACTION) { putExtra(Intent.EXTRA_INTENT, bestaetigen) }
        val gestartet = shadowOf(a.application).nextStartedActivity
        assertEquals(bestaetigen.action, gestartet.action)
        assertTrue(gestartet.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

        melden(PackageInstaller.STATUS_FAILURE_CONFLICT)
        assertTrue(ShadowToast.getTextOfLatestToast().contains("anders signiert"))
        val angezeigt = ShadowToast.shownToastCount()
        melden(PackageInstaller.STATUS_FAILURE_ABORTED)
        assertEquals(angezeigt, ShadowToast.shownToastCount())
        melden(PackageInstaller.STATUS_FAILURE_STORAGE) { putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "kein Platz") }
        assertEquals("Update abgebrochen: kein Platz", ShadowToast.getTextOfLatestToast())
    }
}
