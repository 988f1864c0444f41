/*
 * Android Context helpers that check running services and granted permissions, and that share text
 * through WhatsApp, Facebook or the system chooser. The WhatsApp and Facebook helpers first check
 * that the app is installed. If it is not, they show a toast, open its store page and return
 * without sharing.
 */
package br.com.garnovio.japassou.extensions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.widget.Toast
import com.blankj.utilcode.util.AppUtils
import com.facebook.share.model.ShareHashtag
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import org.jetbrains.anko.activityManager
import org.jetbrains.anko.browse

/**
 * Services are matched by fully qualified class name. On newer Android versions this list holds
 * only the caller's own services.
 */
fun Context.isServiceRunning(serviceClass: Class<*>): Boolean {
    activityManager.getRunningServices(Integer.MAX_VALUE)!!.also { services ->
        if (services.isNotEmpty()) {
            for (service in services) {
                if (serviceClass.name == service.service.className) {
                    return true
                }
            }
        }
    }
    return false
}

fun Context.hasPermission(permission: String): Boolean =
    checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED

/**
 * Every permission is checked, even after one fails. An empty list returns true.
 */
fun Context.hasPermissions(permissions: List<String>): Boolean {
    var hasPermission = true
    for (permission in permissions) {
        if (!hasPermission(permission)) {
            hasPermission = false
        }
    }
    return hasPermission
}


fun Context.whatsapp(phone: String = "", message: String = "") {
    if (!AppUtils.isAppInstalled("com.whatsapp")) {
        Toast.makeText(this, "WhatsApp não está instalado", Toast.LENGTH_SHORT).show()
        try {
            this.browse("market://details?id=com.whatsapp")
        } catch (exc: ActivityNotFoundException) {
            this.browse("https://play.google.com/store/apps/details?id=com.whatsapp")
        }
        return
    }

    // With a phone number, a send URL is opened that carries the message passed through encoded().
    // Without one, the raw text goes to WhatsApp's share intent, and the user picks the chat.
    if (phone.length > 0) {
        this.browse("https://api.whatsapp.com/send?phone=" + phone + "&text=" + message.encoded())
    } else {
        val sendIntent = Intent(Intent.ACTION_SEND)
        sendIntent.setType("text/plain")
        sendIntent.setPackage("com.whatsapp")
        sendIntent.putExtra(Intent.EXTRA_TEXT, message)
        startActivity(sendIntent)
    }
}

fun Context.facebookLink(activity: Activity, message: String = "", link: String = "") {
    if (!AppUtils.isAppInstalled("com.facebook.katana")) {
        Toast.makeText(this, "Facebook não está instalado", Toast.LENGTH_SHORT).show()
        try {
            this.browse("market://details?id=com.facebook.katana")
        } catch (exc: ActivityNotFoundException) {
            this.browse("https://play.google.com/store/apps/details?id=com.facebook.katana")
        }
        return
    }

    // The message rides inside the hashtag text, after the fixed tag and two line breaks. The link
    // becomes the shared URL, and an empty link parses to an empty Uri.
    val content =
        ShareLinkContent.Builder()
            .setContentUrl(Uri.parse(link))
            .setShareHashtag(ShareHashtag.Builder().setHashtag("#JáPassou?\n\n" + message).build())
            .build()
    // The dialog is built from the activity argument, not from the receiver context.
    ShareDialog(activity).show(content)
}

fun Context.share(message: String = "") {
    val share = Intent(Intent.ACTION_SEND)
    share.type = "text/plain"
    share.putExtra(Intent.EXTRA_TEXT, message)
    // The chooser lists every app that accepts plain text.
    startActivity(Intent.createChooser(share, "Enviar para"))
}
