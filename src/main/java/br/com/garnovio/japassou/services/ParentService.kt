/*
 * Gives unbound subclass services an app reference that is assigned in onCreate. Reading it before
 * onCreate runs throws, since the field is lateinit.
 */
package br.com.garnovio.japassou.services

import android.app.Service
import android.content.Intent
import android.os.IBinder

import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.app.JPApplication

open class ParentService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    lateinit var app: JPApplication

    override fun onCreate() {
        super.onCreate()

        app = App()
    }
}
