// Stand-in for Android-AdvancedWebView (im.delight.android.webview.AdvancedWebView), which no registry serves
// here: a WebView that reports page starts, finishes, errors and downloads to its Listener, while the
// WebViewClient the app sets still gets every callback.
package im.delight.android.webview

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.util.AttributeSet
import android.view.ViewGroup
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

class AdvancedWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : WebView(context, attrs) {

    interface Listener {
        fun onPageStarted(url: String?, favicon: Bitmap?)
        fun onPageFinished(url: String?)
        fun onPageError(errorCode: Int, description: String?, failingUrl: String?)
        fun onDownloadRequested(
            url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long,
            contentDisposition: String?, userAgent: String?
        )
        fun onExternalPageRequest(url: String?)
    }

    private var listener: Listener? = null
    private var client: WebViewClient? = null

    init {
        super.setWebViewClient(object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                listener?.onPageStarted(url, favicon)
                client?.onPageStarted(view, url, favicon)
            }

            override fun onPageFinished(view: WebView, url: String?) {
                // Reported even after an error in this stub; the library reports a finished page
                // only when the load had no error.
                listener?.onPageFinished(url)
                client?.onPageFinished(view, url)
            }

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView, errorCode: Int, description: String?, failingUrl: String?) {
                listener?.onPageError(errorCode, description, failingUrl)
                @Suppress("DEPRECATION")
                client?.onReceivedError(view, errorCode, description, failingUrl)
            }

            // This stub never calls onExternalPageRequest, whatever the URL; the library calls it
            // for hosts outside its permitted list.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean =
                client?.shouldOverrideUrlLoading(view, request) ?: false
        })
        setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            listener?.onDownloadRequested(
                url, URLUtil.guessFileName(url, contentDisposition, mimeType), mimeType, contentLength,
                contentDisposition, userAgent
            )
        }
    }

    /**
     * The activity argument is ignored in this stub, while the library keeps it for its
     * file-upload chooser.
     */
    fun setListener(activity: Activity?, listener: Listener?) {
        this.listener = listener
    }

    override fun setWebViewClient(client: WebViewClient) {
        this.client = client
    }

    fun onDestroy() {
        (parent as? ViewGroup)?.removeView(this)
        destroy()
    }
}
