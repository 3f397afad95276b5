package com.rallazo.chatalert

import android.app.Notification
import android.app.NotificationManager
import android.graphics.Color
import android.os.VibratorManager
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowVibrator

/** Zuhoeren und Alarm gegen den Stand-in aus stubs/. */
@RunWith(RobolectricTestRunner::class)
class AlertServiceTest {

    private val stub = Stub("geheim", "Flamingo", "#e91e63")
    private var dienst: ServiceController<AlertService>? = null
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val vibrator get() = shadowOf(ctx.getSystemService(VibratorManager::class.java).defaultVibrator)

    @Before fun vorher() {
        ShadowVibrator.reset()
        MainActivity.sichtbar = false   // statisch: ein offener Admin aus einem frueheren Test
    }

    @After fun nachher() {
        dienst?.destroy()
        Ringer.stop()
        stub.close()
    }

    /** Startet den Dienst wie MainActivity ihn startet und wartet auf seine erste Antwort vom Server. */
    private fun zuhoeren(key: String = "geheim") {
        koppeln(stub.url, key)
        AlertService.start(ctx)
        dienst = Robolectric.buildService(AlertService::class.java, shadowOf(ctx).nextStartedService).create().startCommand(0, 1)
        if (key == "geheim") warte("erste Antwort") { Store.brandName(ctx) == "Flamingo" }
    }

    private fun gemeldet(id: Int): Notification? = nm.getNotification(id)

    @Test fun `der Admin startet den Dienst im Vordergrund`() {
        koppeln(stub.url)
        val admin = Robolectric.buildActivity(MainActivity::class.java).setup()
        val intent = shadowOf(admin.get()).nextStartedService
        assertEquals(AlertService::class.java.name, intent.component?.className)
        dienst = Robolectric.buildService(AlertService::class.java, intent).create().startCommand(0, 1)

        val vorne = shadowOf(dienst!!.get()).lastForegroundNotification
        assertEquals(Notifications.CHANNEL_SERVICE, vorne.channelId)
        assertTrue(vorne.extras.getString(Notification.EXTRA_TEXT)!!.contains("Tresen"))
        assertEquals(setOf(Notifications.CHANNEL_ALERT, Notifications.CHANNEL_MESSAGE,
            Notifications.CHANNEL_SERVICE, Notifications.CHANNEL_QUIET), nm.notificationChannels.map { it.id }.toSet())
        warte("Marke") { Store.brandColor(ctx) == Color.parseColor("#e91e63") }
    }

    @Test fun `ein wartender Besucher - Alarm und Vibration, bis der Admin aufgeht`() {
        zuhoeren()
        stub.post("/chat/anna", "Hallo?")
        warte("ALERT") { gemeldet(Notifications.ID_ALERT) != null }
        val alarm = gemeldet(Notifications.ID_ALERT)!!
        assertEquals(Notifications.CHANNEL_ALERT, alarm.channelId)
        assertEquals("Flamingo", alarm.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(R.drawable.ic_logo, alarm.smallIcon.resId)
        assertEquals(MainActivity::class.java.name, shadowOf(alarm.contentIntent).savedIntent.component?.className)
        assertTrue(vibrator.isVibrating)
        assertArrayEquals(longArrayOf(0, 700, 500), vibrator.pattern)
        assertEquals(0, vibrator.repeat)

        koppeln(stub.url)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(vibrator.isCancelled)
    }

    @Test fun `Offline nur still`() {
        zuhoeren()
        assertEquals(200, stub.post("/api/offline", "true", "geheim"))
        stub.post("/chat/ben", "Hallo?")
        warte("QUIET") { gemeldet(Notifications.ID_QUIET) != null }
        assertEquals(Notifications.CHANNEL_QUIET, gemeldet(Notifications.ID_QUIET)!!.channelId)
        assertNull(gemeldet(Notifications.ID_ALERT))
        assertFalse(vibrator.isVibrating)
    }

    @Test fun `neue Nachricht nach der Antwort - einmal kurz`() {
        zuhoeren()
        stub.post("/chat/cem", "Hallo?")
        warte("ALERT") { gemeldet(Notifications.ID_ALERT) != null }
        Ringer.stop()
        stub.post("/api/reply/cem", "Gern!", "geheim")
        stub.post("/chat/cem", "Danke")
        warte("MESSAGE") { gemeldet(Notifications.ID_MESSAGE) != null }
        assertEquals("cem: Danke", gemeldet(Notifications.ID_MESSAGE)!!.extras.getString(Notification.EXTRA_TEXT))
        assertArrayEquals(longArrayOf(0, 300), vibrator.pattern)
        assertEquals(-1, vibrator.repeat)
    }

    @Test fun `ein abgelehnter Schluessel entkoppelt das Handy`() {
        zuhoeren("falsch")
        warte("entkoppelt") { !Store.isPaired(ctx) }
        assertTrue(shadowOf(dienst!!.get()).isStoppedBySelf)
    }
}
