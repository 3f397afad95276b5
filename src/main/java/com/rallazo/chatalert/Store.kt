/*
 * Keeps pairing, branding and alert-tone settings in one private SharedPreferences file, reading
 * each value fresh on every call and returning an empty string or zero when unset. Every write
 * goes through apply, so it is stored asynchronously. isPaired holds only after save stored a
 * non-empty base URL and token; clearToken then removes just the token, so isPaired turns false
 * while URL and label stay.
 */
package com.rallazo.chatalert

import android.content.Context
import android.content.SharedPreferences

object Store {

    private const val FILE = "chatalert"

    private fun prefs(c: Context): SharedPreferences =
        c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    var baseUrlCache: String = ""

    fun baseUrl(c: Context): String = prefs(c).getString("baseUrl", "") ?: ""
    fun token(c: Context): String = prefs(c).getString("token", "") ?: ""
    fun label(c: Context): String = prefs(c).getString("label", "") ?: ""

    /** Das Erscheinungsbild dieses Handys: Farbe und Name der Marke. */
    fun brandColor(c: Context): Int = prefs(c).getInt("brandColor", 0)
    fun brandName(c: Context): String = prefs(c).getString("brandName", "") ?: ""

    /**
     * Color and name go into one edit, so both are applied together.
     */
    fun saveBrand(c: Context, color: Int, name: String) {
        prefs(c).edit()
            .putInt("brandColor", color)
            .putString("brandName", name)
            .apply()
    }

    /** URI des im Admin gewaehlten Alarmtons; leer heisst: Standard-Ton des Handys. */
    fun tonUri(c: Context): String = prefs(c).getString("tonUri", "") ?: ""
    /** Sein Anzeigename, damit das Web-Admin ihn nennen kann. */
    fun tonName(c: Context): String = prefs(c).getString("tonName", "") ?: ""
    /**
     * An empty uri stands for the phone's default tone, so saving the default clears the choice.
     */
    fun saveTon(c: Context, uri: String, name: String) {
        prefs(c).edit().putString("tonUri", uri).putString("tonName", name).apply()
    }

    fun isPaired(c: Context): Boolean = baseUrl(c).isNotEmpty() && token(c).isNotEmpty()

    /**
     * Trailing slashes are stripped so callers can append paths like "/admin" without getting a
     * doubled slash.
     */
    fun save(c: Context, baseUrl: String, token: String, label: String) {
        prefs(c).edit()
            .putString("baseUrl", baseUrl.trimEnd('/'))
            .putString("token", token)
            .putString("label", label)
            .apply()
    }

    fun clearToken(c: Context) {
        prefs(c).edit().remove("token").apply()
    }
}
