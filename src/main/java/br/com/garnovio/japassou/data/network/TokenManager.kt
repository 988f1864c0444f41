/*
 * Keeps the access and refresh tokens in a private SharedPreferences file, read through retrieve
 * and written through save. init must run before any other call, because prefs and editor are
 * lateinit and throw until they are set.
 */
package br.com.garnovio.japassou.data.network

import android.content.Context
import android.content.SharedPreferences

object TokenManager {
    private lateinit var prefs: SharedPreferences
    private lateinit var editor: SharedPreferences.Editor
    operator fun invoke(): TokenManager {
        return this
    }

    fun init(context: Context) {
        prefs = context.getSharedPreferences(
            "br.com.garnovio.japassou.prefs", Context.MODE_PRIVATE
        )
        editor = prefs.edit()
    }

    fun save(token: Tokens) {
        // armazenado no shared preferences
        editor.putString("ACCESS_TOKEN", token.accessToken).commit()
        editor.putString("REFRESH_TOKEN", token.refreshToken).commit()
    }

    fun delete() {
        editor.remove("ACCESS_TOKEN").commit()
        editor.remove("REFRESH_TOKEN").commit()
    }

    fun retrieve(): Tokens {
        var tokens = Tokens()
        // A missing key falls back to the default, so callers get an empty token, never null.
        tokens.accessToken = prefs.getString("ACCESS_TOKEN", "")!!
        tokens.refreshToken = prefs.getString("REFRESH_TOKEN", "")!!
        return tokens
    }
}
