package com.rallazo.chatalert

import android.widget.Button
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Koppeln: der Weg einer frischen Installation ueber MainActivity zu SetupActivity. */
@RunWith(RobolectricTestRunner::class)
class SetupTest {

    private fun ausfuellen(vararg texte: String): SetupActivity {
        ohneUpdate()
        val start = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val intent = shadowOf(start).nextStartedActivity
        assertEquals(SetupActivity::class.java.name, intent.component?.className)
        val s = Robolectric.buildActivity(SetupActivity::class.java, intent).setup().get()
        val alles = alle(s.window.decorView)
        alles.filterIsInstance<EditText>().zip(texte).forEach { (feld, text) -> feld.setText(text) }
        alles.filterIsInstance<Button>().single().performClick()
        return s
    }

    @Test fun `koppeln oeffnet den Admin ohne doppelten Schraegstrich`() {
        val s = ausfuellen("https://chat.example.org/", "geheim", "Tresen")
        assertEquals("Tresen", Store.label(s))
        val admin = shadowOf(s).nextStartedActivity
        assertEquals(MainActivity::class.java.name, admin.component?.className)
        val a = Robolectric.buildActivity(MainActivity::class.java, admin).setup().get()
        assertEquals("https://chat.example.org/admin", shadowOf(webView(a)).lastLoadedUrl)
    }

    @Test fun `ohne Schluessel wird nichts gespeichert`() {
        val s = ausfuellen("https://chat.example.org", "", "Tresen")
        assertFalse(Store.isPaired(s))
        assertEquals("", Store.baseUrl(s))
        assertEquals("Bitte Server-Adresse und Admin-Schlüssel eingeben.", ShadowToast.getTextOfLatestToast())
    }
}
