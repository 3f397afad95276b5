package com.rallazo.chatalert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import android.widget.Toast

// Die Rückmeldung der PackageInstaller-Session. Bei STATUS_PENDING_USER_ACTION
// steht in EXTRA_INTENT der Systemdialog zur Bestätigung; wer ihn nicht startet,
// bekommt das Update nie. Alles außer Erfolg sind Absagen, die geloggt und
// (außer beim Abbruch durch den Nutzer) angezeigt werden.
class UpdateReceiver : BroadcastReceiver() {

    /**
     * A missing EXTRA_STATUS reads as STATUS_FAILURE, so an intent without status lands in the
     * refusal branch.
     */
    override fun onReceive(c: Context, i: Intent) {
        when (val status =
            i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> Log.i("ChatAlert", "update installed")
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // Without the confirmation intent there is nothing to show, so the status is
                // dropped quietly.
                val dialog = i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // The receiver's context is not an activity, so the dialog has to start in its own
                // task.
                dialog.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                runCatching { c.startActivity(dialog) }
            }
            else -> {
                val grund = when (status) {
                    PackageInstaller.STATUS_FAILURE_CONFLICT,
                    PackageInstaller.STATUS_FAILURE_INCOMPATIBLE ->
                        "Update abgelehnt: anders signiert. Einmal deinstallieren und neu installieren."
                    else -> "Update abgebrochen" +
                        (i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)
                            ?.let { ": $it" } ?: ".")
                }
                Log.i("ChatAlert", "update status $status: $grund")
                if (status != PackageInstaller.STATUS_FAILURE_ABORTED)
                    Toast.makeText(c, grund, Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Must match the action that Updater.uebergeben sets on the PendingIntent for this receiver.
     */
    companion object { const val ACTION = "com.rallazo.chatalert.UPDATE_STATUS" }
}
