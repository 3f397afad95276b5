package com.rallazo.chatalert

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

// Was Tests und Start teilen: der Stand-in aus stubs/, die Umleitung von updates.example, Warten.

val ctx: Application get() = RuntimeEnvironment.getApplication()

/** Startet `java stubs/ChatServer.java 0 KEY …` als eigenen Prozess, wie im README. */
class Stub(key: String, vararg rest: String) : AutoCloseable {
    private val prozess = ProcessBuilder(
        listOf(System.getProperty("java.home") + "/bin/java", "stubs/ChatServer.java", "0", key) + rest)
        .redirectError(ProcessBuilder.Redirect.INHERIT).start()
    val url: String = prozess.inputStream.bufferedReader().readLine().substringAfter(" on ")

    fun post(pfad: String, text: String, key: String? = null): Int {
        val con = URL(url + pfad).openConnection() as HttpURLConnection
        con.requestMethod = "POST"; con.doOutput = true
        key?.let { con.setRequestProperty("Authorization", "Bearer $it") }
        con.outputStream.use { it.write(text.toByteArray()) }
        return con.responseCode.also { con.disconnect() }
    }

    override fun close() = prozess.destroy()
}

/**
 * Leitet https://updates.example/… auf den Stand-in um; Updaters Adressen bleiben wie sie sind.
 * Die Fabrik gibt es einmal je JVM, das Ziel steht in der System-Property updates.host.
 */
fun updatesNach(stub: String) {
    System.setProperty("updates.host", stub)
    if (System.getProperty("updates.fabrik") != null) return
    val normal = URL("https://updates.example/")   // behaelt den https-Handler des JDK
    URL.setURLStreamHandlerFactory { proto ->
        if (proto != "https") null else object : URLStreamHandler() {
            override fun openConnection(u: URL): URLConnection =
                if (u.host == "updates.example") URL(System.getProperty("updates.host") + u.file).openConnection()
                else URL(normal, u.toString()).openConnection()
        }
    }
    System.setProperty("updates.fabrik", "ja")
}

/** Koppelt das Handy ueber Store, wie es SetupActivity tut. */
fun koppeln(server: String = "https://chat.example.org", key: String = "geheim") {
    Store.save(ctx, server, key, "Tresen")
    ohneUpdate()
}

/** Sperrt die Update-Pruefung fuer 6 h, wo ein Test nicht von Updates handelt. */
fun ohneUpdate() = ctx.getSharedPreferences("chatalert-update", Context.MODE_PRIVATE).edit()
    .putLong("zuletzt", System.currentTimeMillis()).apply()

/** Laesst Hauptschleife und Hintergrund-Faeden laufen, bis [bedingung] gilt (hoechstens 15 s). */
fun warte(was: String, bedingung: () -> Boolean) {
    val ende = System.currentTimeMillis() + 15_000
    while (System.currentTimeMillis() < ende) {
        shadowOf(Looper.getMainLooper()).idle()
        if (bedingung()) return
        Thread.sleep(30)
    }
    fail("gewartet auf: $was")
}

fun webView(a: Activity) = a.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

/** Alle Views unter [v], in der Reihenfolge des Bildschirms. */
fun alle(v: View): List<View> =
    listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { alle(g.getChildAt(it)) } } ?: emptyList())
