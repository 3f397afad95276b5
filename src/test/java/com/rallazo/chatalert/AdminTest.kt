package com.rallazo.chatalert

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.media.RingtoneManager
import android.net.Uri
import android.provider.Settings
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Der Admin im WebView. */
@RunWith(RobolectricTestRunner::class)
class AdminTest {

    private fun admin(): MainActivity {
        koppeln()
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test fun `admin laedt, Schluessel in localStorage, genau einmal neu laden`() {
        val a = admin()
        val web = shadowOf(webView(a))
        assertEquals("https://chat.example.org/admin", web.lastLoadedUrl)

        web.webViewClient.onPageFinished(webView(a), web.lastLoadedUrl)
        assertEquals("try{localStorage.setItem('cc-admin-token','geheim')}catch(e){}", web.lastEvaluatedJavascript)
        web.lastEvaluatedJavascriptCallback.onReceiveValue(null)
        web.webViewClient.onPageFinished(webView(a), web.lastLoadedUrl)
        assertEquals(1, web.reloadInvocations)
    }

    @Test fun `fremde Links im Browser, eigene bleiben`() {
        val a = admin()
        val client = shadowOf(webView(a)).webViewClient
        fun klick(url: String) = client.shouldOverrideUrlLoading(webView(a), object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = true
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

        assertFalse(klick("https://chat.example.org/admin/chat/7"))
        assertNull(shadowOf(a).nextStartedActivity)
        assertTrue(klick("https://anderswo.example/"))
        val browser = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://anderswo.example/", browser.dataString)
        assertTrue(klick("https://chat.example.org.de/"))
    }

    private class Anfrage(val herkunft: String) : PermissionRequest() {
        var erlaubt: Array<String>? = null
        var abgelehnt = false
        override fun getOrigin(): Uri = Uri.parse(herkunft)
        override fun getResources() = arrayOf(RESOURCE_AUDIO_CAPTURE)
        override fun grant(r: Array<String>) { erlaubt = r }
        override fun deny() { abgelehnt = true }
    }

    @Test fun `Mikrofon nur fuer die eigene Seite, nach der Android-Berechtigung`() {
        val a = admin()
        val chrome = shadowOf(webView(a)).webChromeClient

        val erste = Anfrage("https://chat.example.org/")
        chrome.onPermissionRequest(erste)
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(a).lastRequestedPermission.requestedPermissions[0])
        assertNull(erste.erlaubt)
        a.onRequestPermissionsResult(201, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        assertTrue(erste.abgelehnt)

        shadowOf(a.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val eigene = Anfrage("https://chat.example.org/")
        chrome.onPermissionRequest(eigene)
        assertEquals(listOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), eigene.erlaubt?.toList())

        for (fremde in listOf(Anfrage("https://anderswo.example/"), Anfrage("https://chat.example.org.de/"))) {
            chrome.onPermissionRequest(fremde)
            assertTrue(fremde.abgelehnt)
        }
    }

    @Test fun `Datei-Auswahl gibt eine oder mehrere Dateien, Abbrechen keine`() {
        val a = admin()
        val chrome = shadowOf(webView(a)).webChromeClient
        var bekommen: List<Uri>? = listOf()
        fun waehlen(modus: Int): Intent {
            chrome.onShowFileChooser(webView(a), ValueCallback { bekommen = it?.toList() }, object : FileChooserParams() {
                override fun getMode() = modus
                override fun getAcceptTypes() = arrayOf("*/*")
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
            })
            return shadowOf(a).nextStartedActivityForResult.intent
        }

        val eine = Uri.parse("content://docs/1")
        shadowOf(a).receiveResult(waehlen(FileChooserParams.MODE_OPEN), Activity.RESULT_OK, Intent().setData(eine))
        assertEquals(listOf(eine), bekommen)

        val mehrere = waehlen(FileChooserParams.MODE_OPEN_MULTIPLE)
        assertTrue(mehrere.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        val zwei = Uri.parse("content://docs/2")
        val clip = ClipData.newRawUri("", eine).apply { addItem(ClipData.Item(zwei)) }
        shadowOf(a).receiveResult(mehrere, Activity.RESULT_OK, Intent().apply { clipData = clip })
        assertEquals(listOf(eine, zwei), bekommen)

        shadowOf(a).receiveResult(waehlen(FileChooserParams.MODE_OPEN), Activity.RESULT_CANCELED, null)
        assertNull(bekommen)
    }

    @Test fun `Alarm-Ton waehlen, speichern, der Seite sagen, abspielen`() {
        val a = admin()
        val web = shadowOf(webView(a))
        val bruecke = web.getJavascriptInterface("ChatFlamingoApp") as MainActivity.TonBruecke
        fun waehlen(): Intent {
            bruecke.tonWaehlen()
            return shadowOf(a).nextStartedActivityForResult.intent
        }

        val picker = waehlen()
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
        assertEquals(Settings.System.DEFAULT_NOTIFICATION_URI,
            picker.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))

        val ton = Uri.parse("content://media/internal/audio/media/7")
        val quelle = DataSource.toDataSource(a, ton)
        ShadowMediaPlayer.addMediaInfo(quelle, ShadowMediaPlayer.MediaInfo(1000, 0))
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, ton))
        assertEquals(ton.toString(), Store.tonUri(a))
        // Ohne Eintrag im MediaStore nennt Android den Ton nach dem Ende seiner URI.
        assertEquals("7", bruecke.tonName())
        assertEquals("if(window.tonGewaehlt)tonGewaehlt('7')", web.lastEvaluatedJavascript)
        assertEquals(ton, waehlen().getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI))

        var gespielt: ShadowMediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { _, s -> gespielt = s }
        Ringer.start(a)
        assertEquals(quelle, gespielt?.dataSource)
        assertTrue(gespielt!!.isReallyPlaying)
        Ringer.stop()
        // Ist der gewaehlte Ton weg, klingelt der Standard-Alarm statt Stille.
        ShadowMediaPlayer.addException(quelle, java.io.IOException("geloescht"))
        val standard = DataSource.toDataSource(a, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
        ShadowMediaPlayer.addMediaInfo(standard, ShadowMediaPlayer.MediaInfo(1000, 0))
        Ringer.start(a)
        assertEquals(standard, gespielt?.dataSource)
        assertTrue(gespielt!!.isReallyPlaying)
        Ringer.stop()

        shadowOf(a).receiveResult(waehlen(), Activity.RESULT_OK,
            Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Settings.System.DEFAULT_NOTIFICATION_URI))
        assertEquals("", Store.tonUri(a))
        assertEquals("", bruecke.tonName())
    }

    @Test fun `zurueck im Verlauf, sonst verlassen`() {
        val a = admin()
        val web = shadowOf(webView(a))
        web.setCanGoBack(true)
        a.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(a.isFinishing)
        web.setCanGoBack(false)
        a.onBackPressed()
        assertTrue(a.isFinishing)
    }
}
