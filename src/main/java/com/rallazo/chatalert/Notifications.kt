package com.rallazo.chatalert

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/**
 * Die Benachrichtigungskanaele der App - getrennt, weil sie unterschiedlich dringlich sind:
 *
 *  - ALARM   = jemand wartet auf eine Antwort. Hohe Wichtigkeit, darf "Nicht stoeren" umgehen.
 *  - MESSAGE = neue Nachricht in einer Unterhaltung. Hohe Wichtigkeit.
 *  - QUIET   = jemand wartet, waehrend man Offline ist. Niedrige Wichtigkeit.
 *  - SERVICE = "ich hoere dir zu". Still, nur sichtbar.
 *
 * Ton und Vibration kommen nicht aus diesen Kanaelen; der Ton laeuft ueber [Ringer].
 */
object Notifications {

    const val CHANNEL_ALERT = "chat-alert"
    const val CHANNEL_MESSAGE = "chat-message"
    const val CHANNEL_SERVICE = "chat-alert-service"
    const val CHANNEL_QUIET = "chat-alert-quiet"   // Offline: kein Ton, nur Anzeige

    const val ID_ALERT = 2
    const val ID_MESSAGE = 4
    const val ID_SERVICE = 1
    const val ID_QUIET = 3

    fun ensure(c: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val m = c.getSystemService(NotificationManager::class.java)

        // Alarm: hohe Wichtigkeit, aber ohne Kanal-Ton - den Ton macht der Ringer.
        // Der Kanal darf "Nicht stoeren" umgehen.
        val alert = NotificationChannel(
            CHANNEL_ALERT, "Waiting visitor",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Someone is waiting for a reply in the chat"
            setSound(null, null)              // der Ton kommt aus dem Ringer, nicht aus dem Kanal
            enableVibration(false)            // ebenfalls Ringer
            setBypassDnd(true)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        // Service: still, nicht bei jeder Erwaehnung aufpoppen.
        val service = NotificationChannel(
            CHANNEL_SERVICE, "Connection",
            NotificationManager.IMPORTANCE_MIN
        ).apply {
            description = "Shows that the app is listening for alerts"
            setShowBadge(false)
        }

        // Als "Offline": niedrige Wichtigkeit -> kein Ton und kein Aufpoppen, erscheint trotzdem im Verlauf.
        val quiet = NotificationChannel(
            CHANNEL_QUIET, "Waiting visitor (while Offline)",
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = "A visitor is waiting while you are set to Offline"
            setSound(null, null)
            enableVibration(false)
        }

        // Nachricht in einer Unterhaltung: hohe Wichtigkeit, aber ohne Kanal-Ton und Vibration.
        val message = NotificationChannel(
            CHANNEL_MESSAGE, "New message in a chat",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "A visitor wrote again in a conversation with a person"
            setSound(null, null)
            enableVibration(false)
            lockscreenVisibility = Notification.VISIBILITY_PUBLIC
        }

        m.createNotificationChannel(alert)
        m.createNotificationChannel(message)
        m.createNotificationChannel(service)
        m.createNotificationChannel(quiet)
    }
}
