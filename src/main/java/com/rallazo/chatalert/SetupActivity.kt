package com.rallazo.chatalert

import android.content.Intent
import android.os.Bundle
import android.text.InputType
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * Koppeln: Server-Adresse, Admin-Schluessel und ein Name fuer dieses Handy.
 * Nach dem Speichern oeffnet sich der Admin, der dann auch das Zuhoeren startet.
 */
class SetupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        fun feld(hinweis: String, typ: Int) = EditText(this).apply {
            hint = hinweis
            inputType = typ
            setSingleLine()
        }

        val server = feld("Server-Adresse (z.B. https://chat.example.org)",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI)
        val schluessel = feld("Admin-Schlüssel",
            InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        val name = feld("Name dieses Handys", InputType.TYPE_CLASS_TEXT)

        val koppeln = Button(this).apply {
            text = "Koppeln"
            setOnClickListener {
                val adresse = server.text.toString().trim()
                val key = schluessel.text.toString().trim()
                // Ohne Adresse oder Schluessel gibt es nichts zu koppeln - nichts speichern.
                if (adresse.isEmpty() || key.isEmpty()) {
                    Toast.makeText(this@SetupActivity,
                        "Bitte Server-Adresse und Admin-Schlüssel eingeben.", Toast.LENGTH_LONG).show()
                    return@setOnClickListener
                }
                Store.save(this@SetupActivity, adresse, key, name.text.toString().trim())
                startActivity(Intent(this@SetupActivity, MainActivity::class.java))
                finish()
            }
        }

        val abstand = (16 * resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(abstand, abstand, abstand, abstand)
            addView(server); addView(schluessel); addView(name); addView(koppeln)
        })
    }
}
