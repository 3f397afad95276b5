package com.rallazo.chatalert

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.media.RingtoneManager
import android.net.Uri
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

/**
 * Die Admin-Oberflaeche, innen in einem WebView /admin.
 *
 * Anmelden entfaellt -- der gespeicherte Admin-Schluessel wird nach dem ersten Laden in
 * localStorage geschrieben, danach wird die Seite einmal neu geladen.
 *
 * Mikrofon-Anfragen der eigenen Seite werden nach der Android-Berechtigung erlaubt, die
 * Datei-Auswahl oeffnet den Auswahl-Dialog von Android. Ueber die Bruecke ChatFlamingoApp
 * kann die Seite den Android-Ton-Picker oeffnen.
 *
 * Beim Oeffnen wird ein laufender Alarm-Ton gestoppt.
 */
class MainActivity : AppCompatActivity() {

    companion object {
        /** Ob der Admin gerade sichtbar ist. */
        @Volatile var sichtbar = false

        private const val REQ_MIC   = 201
        private const val REQ_FILES = 202
        private const val REQ_TON   = 203
    }

    private lateinit var web: WebView
    private var base = ""

    // Wo eine Berechtigung gerade erst erfragt wird. Der WebView wartet, bis
    // grant/deny an diesem Objekt gerufen wird -- also merken wir es uns fuer
    // die Rueckmeldung der Android-Berechtigung.
    private var pendingMic: PermissionRequest? = null
    private var pendingFiles: ValueCallback<Array<Uri>>? = null

    // Das Token an den WebView uebergeben und dann genau einmal neu laden.
    // Wichtig: das Neuladen darf nicht bei jedem Laden geschehen, sonst ruft es sich
    // selbst immer wieder auf -- darum merkt sich die App, ob dieser Schritt schon lief.
    private var handedOver = false

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (!Store.isPaired(this)) {
            startActivity(Intent(this, SetupActivity::class.java))
            finish(); return
        }

        // Der Admin ist offen - ein laufender Alarm-Ton wird gestoppt.
        Ringer.stop()
        AlertService.start(this)

        base = Store.baseUrl(this)
        val token = Store.token(this)

        web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.settings.mediaPlaybackRequiresUserGesture = false   // Medien duerfen ohne Nutzergeste abspielen
        web.webViewClient = object : WebViewClient() {

            // Externe Links oeffnet der WebView sonst im selben Fenster -- dann ist der
            // Admin weg. Fremde Adressen gehen stattdessen im Browser auf.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                val url = req.url.toString()
                if (url.startsWith("$base/")) return false
                try { startActivity(Intent(Intent.ACTION_VIEW, req.url)) } catch (_: Exception) {}
                return true
            }

            override fun onPageFinished(view: WebView, url: String?) {
                if (handedOver) return
                handedOver = true
                view.evaluateJavascript("try{localStorage.setItem('cc-admin-token',${quote(token)})}catch(e){}") {
                    view.reload()
                }
            }
        }

        web.webChromeClient = object : WebChromeClient() {

            // Das Mikrofon bekommt nur die eigene Admin-Seite, andere Herkuenfte werden abgewiesen.
            override fun onPermissionRequest(request: PermissionRequest) {
                val origin = request.origin?.toString()
                val vertraut = origin != null &&
                    origin.trimEnd('/').equals(Uri.parse(base).run { "$scheme://$authority" }, ignoreCase = true)
                val mikrofon = PermissionRequest.RESOURCE_AUDIO_CAPTURE in request.resources

                if (!vertraut || !mikrofon) { request.deny(); return }

                // Ohne Android-Berechtigung erst nachfragen; die Antwort kommt in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(this@MainActivity, Manifest.permission.RECORD_AUDIO)
                    == PackageManager.PERMISSION_GRANTED) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                } else {
                    pendingMic = request
                    requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), REQ_MIC)
                }
            }

            // "Datei auswaehlen" im WebView: oeffnet den Auswahl-Dialog von Android.
            override fun onShowFileChooser(
                view: WebView,
                callback: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // Eine frueher begonnene Auswahl abbrechen, sonst haengt sie fuer immer.
                pendingFiles?.onReceiveValue(null)
                pendingFiles = callback
                return try {
                    val intent = params.createIntent()
                    if (params.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                    }
                    startActivityForResult(intent, REQ_FILES)
                    true
                } catch (e: Exception) {
                    pendingFiles = null
                    false
                }
            }
        }

        // Die Bruecke fuer den Ton-Picker im Web-Admin.
        web.addJavascriptInterface(TonBruecke(), "ChatFlamingoApp")

        setContentView(web)
        web.loadUrl("$base/admin")
    }

    override fun onResume() {
        super.onResume()
        sichtbar = true
        // Beim Oeffnen nach einer neuen Version sehen.
        Updater.pruefen(this)
    }

    override fun onPause() { sichtbar = false; super.onPause() }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQ_MIC) return
        val anfrage = pendingMic ?: return
        pendingMic = null
        if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            anfrage.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
        } else {
            anfrage.deny()
        }
    }

    // Ergebnis des Ton-Pickers und der Datei-Auswahl. Beides kommt hier zurueck.
    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {

            REQ_TON -> if (resultCode == Activity.RESULT_OK && data != null) {
                val uri = data.getParcelableExtra<Uri>(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
                // "Standard" wird nicht als Datei gespeichert -- sondern dadurch, dass es
                // keinen gewaehlten Ton gibt. Dann nimmt Ringer.kt den Systemstandard.
                val istStandard = uri == null || RingtoneManager.isDefault(uri)
                val name = if (istStandard) "" else
                    try { RingtoneManager.getRingtone(this, uri)?.getTitle(this) ?: "" } catch (_: Exception) { "" }
                Store.saveTon(this, if (istStandard) "" else uri.toString(), name)
                // Die Anzeige im Web-Admin bleibt nur richtig, wenn er es erfaehrt.
                web.evaluateJavascript("if(window.tonGewaehlt)tonGewaehlt(" + quote(name) + ")", null)
            }

            REQ_FILES -> {
                val cb = pendingFiles ?: return
                pendingFiles = null
                if (resultCode != Activity.RESULT_OK || data == null) { cb.onReceiveValue(null); return }
                val uris = ArrayList<Uri>()
                val clip = data.clipData
                if (clip != null && clip.itemCount > 0) {
                    for (k in 0 until clip.itemCount) uris.add(clip.getItemAt(k).uri)
                } else {
                    data.data?.let { uris.add(it) }
                }
                cb.onReceiveValue(if (uris.isEmpty()) null else uris.toTypedArray())
            }
        }
    }

    /** Text sicher als JavaScript-Textstueckchen schreiben. */
    private fun quote(s: String) = "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'"

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        if (web.canGoBack()) web.goBack() else super.onBackPressed()
    }

    /**
     * Was die Web-Oberflaeche ueber die App erfahren darf: nur der gewaehlte Ton,
     * kein Zugriff auf das Token oder sonst etwas.
     */
    inner class TonBruecke {

        /** Name des gewaehlten Tons, damit die Anzeige im Web-Admin stimmt. */
        @JavascriptInterface
        fun tonName(): String = Store.tonName(this@MainActivity)

        /** Oeffnet den Android-Ton-Picker. */
        @JavascriptInterface
        fun tonWaehlen() {
            runOnUiThread {
                val bisher = Store.tonUri(this@MainActivity)
                val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER).apply {
                    putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION)
                    putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                    putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                    putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        if (bisher.isEmpty()) RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
                        else Uri.parse(bisher))
                }
                try { startActivityForResult(intent, REQ_TON) } catch (_: Exception) { }
            }
        }
    }
}
