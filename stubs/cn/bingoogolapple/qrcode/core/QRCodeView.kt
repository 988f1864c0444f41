// Stand-in for BGAQRCode's cn.bingoogolapple.qrcode.core.QRCodeView, which no registry serves here and whose
// camera these machines lack: a plain view that accepts the camera, spot (scanning), scan-frame and flash calls
// and draws the scan frame when shown. No camera is opened: a decoded text reaches the Delegate only when
// something hands it one through onDecoded, and only while the camera is on and spotting.
package cn.bingoogolapple.qrcode.core

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout

abstract class QRCodeView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface Delegate {
        fun onScanQRCodeSuccess(result: String?)
        fun onScanQRCodeOpenCameraError()
    }

    private var delegate: Delegate? = null
    private var isCameraOn = false
    private var isSpotting = false
    private var isScanRectShown = false
    private var isFlashlightOn = false
    /** True for the barcode frame style, false for the QR code one. */
    private var isBarcodeStyle = false
    private val paint = Paint().apply { style = Paint.Style.STROKE; color = Color.WHITE; strokeWidth = 4f }
    private val handler = Handler(Looper.getMainLooper())
    private val spotStarter = Runnable { startSpot() }

    init {
        setWillNotDraw(false)
        setBackgroundColor(Color.BLACK)
    }

    fun setDelegate(delegate: Delegate) {
        this.delegate = delegate
    }

    fun startCamera() { isCameraOn = true }

    fun stopCamera() {
        stopSpotAndHiddenRect()
        isFlashlightOn = false
        isCameraOn = false
    }

    fun startSpot() {
        if (!isCameraOn) startCamera()
        handler.removeCallbacks(spotStarter)
        isSpotting = true
    }

    fun startSpotDelay(delay: Int) {
        handler.removeCallbacks(spotStarter)
        handler.postDelayed(spotStarter, delay.toLong())
    }

    fun stopSpot() {
        handler.removeCallbacks(spotStarter)
        isSpotting = false
    }

    fun startSpotAndShowRect() { startSpot(); showScanRect() }

    fun stopSpotAndHiddenRect() { stopSpot(); hiddenScanRect() }

    fun showScanRect() { isScanRectShown = true; invalidate() }

    fun hiddenScanRect() { isScanRectShown = false; invalidate() }

    fun openFlashlight() { if (isCameraOn) isFlashlightOn = true }

    fun closeFlashlight() { isFlashlightOn = false }

    fun changeToScanBarcodeStyle() { isBarcodeStyle = true; invalidate() }

    fun changeToScanQRCodeStyle() { isBarcodeStyle = false; invalidate() }

    fun onDestroy() {
        stopCamera()
        delegate = null
    }

    /** Hands a decoded text over: while spotting, spotting stops and the Delegate gets it. */
    fun onDecoded(result: String?) {
        if (!isCameraOn || !isSpotting) return
        isSpotting = false
        delegate?.onScanQRCodeSuccess(result)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (!isScanRectShown) return
        val side = minOf(width, height) * 0.6f
        val h = if (isBarcodeStyle) side / 2 else side
        canvas.drawRect((width - side) / 2, (height - h) / 2, (width + side) / 2, (height + h) / 2, paint)
    }
}
