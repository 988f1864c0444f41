// Stand-in for RichUtilsKt (pyxis.uzuki.live.richutilskt.utils: RichUtils.getJSONString/copyText/runOnUiThread,
// JSONObject.getJSONString, Date.asDateString, Context.inflate), which no registry serves here.
package pyxis.uzuki.live.richutilskt.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object RichUtils {
    /** The value of [name] as a string, or [def] when the object lacks it. */
    fun getJSONString(json: JSONObject, name: String, def: String): String = json.getJSONString(name, def)

    fun copyText(context: Context, text: CharSequence) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    fun runOnUiThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else Handler(Looper.getMainLooper()).post(action)
    }
}

fun JSONObject.getJSONString(name: String, def: String): String = if (has(name)) getString(name) else def

fun Date.asDateString(format: String): String = SimpleDateFormat(format, Locale.getDefault()).format(this)

fun Context.inflate(layoutID: Int): View = LayoutInflater.from(this).inflate(layoutID, null)
