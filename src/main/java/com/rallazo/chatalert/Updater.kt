/*
 * Checks a remote version file at most every six hours and compares its versionCode with the
 * installed one. It also compares its signer digest with the app's own signing certificate. If
 * there is a newer version, it offers it in a dialog on the UI thread. Network work runs on daemon
 * threads, and SharedPreferences under PREFS hold the time of the last successful fetch and a
 * snooze deadline per version. Accepting the offer downloads the APK into the cache directory,
 * checks its SHA-256 and hands it to a PackageInstaller session, whose result is broadcast to
 * UpdateReceiver.
 */
package com.rallazo.chatalert

import android.app.Activity
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import android.widget.Toast
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread
import org.json.JSONObject

// Selbst-Update: liest version.json, vergleicht Version und Signatur und bietet die neue
// Fassung an. Passt die Signatur, wird sie geladen, geprüft und an den PackageInstaller
// gereicht. Passt sie nicht, erklärt ein Dialog den einmaligen Umweg über Deinstallieren.
object Updater {

    private const val TAG = "ChatAlert"
    private const val PREFS = "chatalert-update"
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000.
     */
    private const val ALLE_H = 6 * 60 * 60 * 1000L

    const val VERSION_URL = "https://updates.example/android/version.json"
    const val APK_URL = "https://updates.example/android/app.apk"

    /**
     * Set before the check thread starts and cleared in its finally block, so a finished or failed
     * check releases it again.
     */
    @Volatile private var laeuft = false

    // Leise und selten: höchstens alle 6 Stunden, außer auf ausdrückliche Bitte (sofort).
    // „Später" sperrt diese Fassung 24 Stunden lang.
    fun pruefen(a: Activity, sofort: Boolean = false) {
        val prefs = a.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val jetzt = System.currentTimeMillis()
        // Example: last check at t, called again at t + 5 h without sofort: 18,000,000 <
        // 21,600,000, so it returns; with sofort only a running check blocks it.
        if (laeuft || (!sofort && jetzt - prefs.getLong("zuletzt", 0L) < ALLE_H)) return
        laeuft = true
        thread(isDaemon = true) {
            try {
                val v = JSONObject(holeText(VERSION_URL))
                // The timestamp is stored only after the JSON parses, so a failed fetch leaves the
                // interval open and the next call tries again.
                prefs.edit().putLong("zuletzt", jetzt).apply()
                val neu = v.optLong("versionCode", 0L)
                val eigene = eigeneVersion(a)
                Log.i(TAG, "update check: installed $eigene, offered $neu")
                // Skips when the offer is not newer, or when a snooze deadline for exactly this
                // versionCode still lies ahead; a missing versionCode is read as 0.
                if (neu <= eigene || prefs.getLong("spaeter-$neu", 0L) > jetzt) return@thread
                // Compared case-insensitively against the lowercase hex digest that
                // eigenerSchluessel builds.
                val signerPasst = v.optString("signer", "").equals(
                    eigenerSchluessel(a), ignoreCase = true)
                // The dialog has to be built on the UI thread, so the result hops back from the
                // worker thread.
                a.runOnUiThread { anbieten(a, v, signerPasst) }
            } catch (e: Exception) {
                // Fehler beim Prüfen werden nur geloggt, nicht angezeigt.
                Log.i(TAG, "update check failed: ${e.message ?: e.javaClass.simpleName}")
            } finally {
                laeuft = false
            }
        }
    }

    private fun anbieten(a: Activity, v: JSONObject, signerPasst: Boolean) {
        // The activity may have closed during the network fetch; the offer is then dropped.
        if (a.isFinishing) return
        val version = v.optString("versionName", "")
        if (!signerPasst) {
            // A differently signed package cannot replace the installed one, so the positive
            // button only opens the APK URL with ACTION_VIEW instead of starting the installer.
            AlertDialog.Builder(a)
                .setTitle("ChatFlamingo $version")
                .setMessage("Diese Fassung lässt sich nicht über die installierte App spielen, " +
                    "weil sie anders signiert ist. Einmalig: App deinstallieren, die neue " +
                    "Fassung laden und installieren, neu anmelden. Danach aktualisiert sie sich selbst.")
                .setPositiveButton("Neue Fassung laden") { _, _ ->
                    runCatching { a.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(APK_URL))) }
                }
                .setNegativeButton("Später") { _, _ -> spaeter(a, v) }
                .show()
            return
        }
        AlertDialog.Builder(a)
            .setTitle("Update auf $version")
            .setMessage("Eine neue Fassung von ChatFlamingo ist da. Anmeldung und " +
                "Einstellungen bleiben erhalten.")
            .setPositiveButton("Installieren") { _, _ -> installieren(a, v) }
            .setNegativeButton("Später") { _, _ -> spaeter(a, v) }
            .show()
    }

    private fun spaeter(c: Context, v: JSONObject) {
        // Stores a deadline 24 hours ahead under a key such as spaeter-42; pruefen skips
        // versionCode 42 until then, but a higher code is offered at once.
        c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong("spaeter-${v.optLong("versionCode", 0L)}",
                System.currentTimeMillis() + 24 * 60 * 60 * 1000L)
            .apply()
    }

    private fun installieren(a: Activity, v: JSONObject) {
        // Ohne Freigabe für diese Quelle lässt sich nichts installieren: Einstellung öffnen
        // und die nächste Prüfung sofort wieder zulassen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            !a.packageManager.canRequestPackageInstalls()) {
            Toast.makeText(a,
                "Bitte „Aus dieser Quelle zulassen“ einschalten und zurückkommen.",
                Toast.LENGTH_LONG).show()
            a.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong("zuletzt", 0L).apply()
            runCatching {
                // The package: URI opens the switch for this app directly; runCatching keeps a
                // missing settings screen from crashing the app.
                a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${a.packageName}")))
            }
            return
        }
        Toast.makeText(a, "Update wird geladen…", Toast.LENGTH_SHORT).show()
        // The worker thread uses the application context for files and the installer; the activity
        // is only used for the failure toast.
        val ctx = a.applicationContext
        thread(isDaemon = true) {
            try {
                // The fixed name means each download overwrites the previous one.
                val datei = java.io.File(ctx.cacheDir, "update.apk")
                lade(APK_URL, datei)
                val soll = v.optString("sha256", "")
                // Hex compare, ignoring case, against the digest computed by sha256.
                if (soll.isNotEmpty() && !soll.equals(sha256(datei), ignoreCase = true))
                    throw IllegalStateException("Prüfsumme stimmt nicht")
                uebergeben(ctx, datei)  // löst UpdateReceiver aus
            } catch (e: Exception) {
                Log.i(TAG, "update failed: ${e.message ?: e.javaClass.simpleName}")
                a.runOnUiThread {
                    Toast.makeText(a, "Update ging nicht: ${e.message ?: "unbekannt"}",
                        Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    // Reicht das Paket an den PackageInstaller; das Ergebnis kommt beim UpdateReceiver an.
    private fun uebergeben(c: Context, datei: java.io.File) {
        val installer = c.packageManager.packageInstaller
        // MODE_FULL_INSTALL hands over a complete package rather than a partial one.
        val sessionId = installer.createSession(PackageInstaller.SessionParams(
            PackageInstaller.SessionParams.MODE_FULL_INSTALL))
        installer.openSession(sessionId).use { session ->
            try {
                // The file length tells the session how many bytes to expect; fsync flushes them
                // to disk before the commit.
                session.openWrite("ChatFlamingo.apk", 0, datei.length()).use { out ->
                    datei.inputStream().use { it.copyTo(out) }
                    session.fsync(out)
                }
            } catch (e: Exception) { session.abandon(); throw e }
            // sessionId doubles as the request code, so each session gets its own PendingIntent;
            // FLAG_MUTABLE from Android 12 lets the installer add EXTRA_STATUS and the other
            // extras.
            val ziel = PendingIntent.getBroadcast(c, sessionId,
                Intent(c, UpdateReceiver::class.java).setAction(UpdateReceiver.ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0))
            // commit returns at once; the outcome, including a request for user confirmation,
            // arrives later as a broadcast.
            session.commit(ziel.intentSender)
        }
    }

    /**
     * Uses longVersionCode from Android 9 on and the deprecated int before that, so both compare
     * as Long against the JSON value.
     */
    fun eigeneVersion(c: Context): Long {
        val info = c.packageManager.getPackageInfo(c.packageName, 0)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    }

    /**
     * Returns the SHA-256 of the first signing certificate as lowercase hex, two digits per byte,
     * or an empty string when no signer is reported.
     */
    fun eigenerSchluessel(c: Context): String {
        val pm = c.packageManager
        val sig = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android 9 on, apkContentsSigners lists the current signers; older versions use
            // the deprecated signatures array.
            pm.getPackageInfo(c.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
                .signingInfo?.apkContentsSigners?.firstOrNull()
        } else {
            @Suppress("DEPRECATION")
            pm.getPackageInfo(c.packageName, PackageManager.GET_SIGNATURES)
                .signatures?.firstOrNull()
        } ?: return ""
        return MessageDigest.getInstance("SHA-256").digest(sig.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    private fun holeText(url: String): String {
        val con = URL(url).openConnection() as HttpURLConnection
        // Both timeouts are in milliseconds: 10 s to connect and 15 s between reads.
        con.connectTimeout = 10_000; con.readTimeout = 15_000
        // no-cache asks caches along the way for a fresh copy of the version file.
        con.setRequestProperty("Cache-Control", "no-cache")
        try {
            // Any status other than 200, redirects included, becomes an exception that pruefen
            // only logs.
            if (con.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${con.responseCode}")
            return con.inputStream.bufferedReader().use { it.readText() }
        } finally { con.disconnect() }
    }

    private fun lade(url: String, ziel: java.io.File) {
        val con = URL(url).openConnection() as HttpURLConnection
        // The longer 60 s read timeout allows for the larger APK download.
        con.connectTimeout = 10_000; con.readTimeout = 60_000
        try {
            if (con.responseCode != HttpURLConnection.HTTP_OK) throw IllegalStateException("HTTP ${con.responseCode}")
            ziel.outputStream().use { out -> con.inputStream.use { it.copyTo(out) } }
        } finally { con.disconnect() }
    }

    private fun sha256(f: java.io.File): String {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { ins ->
            val puffer = ByteArray(65536)
            // Reads in 64 KiB chunks, so the APK never has to fit in memory; read returns -1 at
            // the end of the stream.
            while (true) {
                val n = ins.read(puffer); if (n < 0) break
                md.update(puffer, 0, n)
            }
        }
        // Uses the same lowercase hex form as eigenerSchluessel, so both compare directly with the
        // strings from the JSON.
        return md.digest().joinToString("") { "%02x".format(it) }
    }
}
