/*
 * Holds the app's preferences file. init must run before prefs is read, since it is lateinit.
 */
package br.com.garnovio.japassou.data.db

import android.content.Context
import android.content.SharedPreferences

object Database {
    lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("br.com.garnovio.japassou.prefs", Context.MODE_PRIVATE)
    }
}
