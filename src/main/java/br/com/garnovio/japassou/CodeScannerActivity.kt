/*
 * Runs a camera barcode and QR scan and hands the decoded text back to the calling activity. All
 * steps act on the one ZXingView with id zbarview. Resume starts the camera, the scan frame and
 * recognition, and pause stops them. A successful scan vibrates, returns the text under the
 * "value" extra with RESULT_OK and finishes; leaving any other way returns RESULT_CANCELED with
 * "n/a". The options menu toggles the flashlight.
 */
package br.com.garnovio.japassou

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.Menu
import android.view.MenuItem
import android.view.View
import br.com.garnovio.japassou.extensions.asDrawable
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView

class CodeScannerActivity : AppParentCompatActivity(), QRCodeView.Delegate {

    /**
     * Result intent; it is replaced with a fresh one on a successful scan.
     */
    private var i = Intent()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_code_scanner)
        i.putExtra("value", "n/a")
        // Preset so that backing out without a scan still gives the caller a cancelled result that
        // carries a "value" extra.
        setResult(Activity.RESULT_CANCELED, i)
        findViewById<ZXingView>(R.id.zbarview).setDelegate(this)
        findViewById<ZXingView>(R.id.zbarview).setOnClickListener {
            // Tapping the preview starts recognition again, with a delay argument of 500.
            findViewById<ZXingView>(R.id.zbarview).startSpotDelay(500)
        }
    }

    override fun onResume() {
        super.onResume()
        findViewById<ZXingView>(R.id.zbarview).startCamera()
        findViewById<ZXingView>(R.id.zbarview).showScanRect()
        findViewById<ZXingView>(R.id.zbarview).startSpot()
    }

    override fun onPause() {
        // Recognition is stopped before the camera is released, the reverse of the order used in
        // onResume.
        findViewById<ZXingView>(R.id.zbarview).stopSpot()
        findViewById<ZXingView>(R.id.zbarview).stopCamera()
        super.onPause()
    }

    override fun onDestroy() {
        findViewById<ZXingView>(R.id.zbarview).onDestroy()
        super.onDestroy()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // 加载菜单文件
        menuInflater.inflate(R.menu.qrcode_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.qrcode_action_flash) {
            // The item title doubles as the flashlight state: "0" means off, so this tap turns it
            // on and stores "1"; any other title turns it off and stores "0".
            if (item.title == "0") {
                item.title = "1"
                item.setIcon(R.drawable.ic_flash_on_white_24dp.asDrawable())
                findViewById<ZXingView>(R.id.zbarview).openFlashlight()
            } else {
                item.title = "0"
                item.setIcon(R.drawable.ic_flash_off_white_24dp.asDrawable())
                findViewById<ZXingView>(R.id.zbarview).closeFlashlight()
            }
        }
        // Every item, flash included, still goes on to the default handling.
        return super.onOptionsItemSelected(item)
    }

    private fun vibrate() {
        val vibrator = getSystemService(VIBRATOR_SERVICE) as Vibrator
        if (vibrator.hasVibrator()) {
            // 震动一次！
            if (Build.VERSION.SDK_INT >= 26) {
                // API 26 and up take a VibrationEffect; both branches vibrate once for 200 ms at
                // default strength.
                vibrator.vibrate(
                    VibrationEffect.createOneShot(
                        200L,
                        VibrationEffect.DEFAULT_AMPLITUDE
                    )
                )

            } else {
                @Suppress("DEPRECATION")
                vibrator.vibrate(200)
            }
        }
    }

    /**
     * Maps a clicked view's id to the matching scanner call; ids not listed are ignored.
     */
    fun onClick(v: View) {

        when (v.id) {
            R.id.start_preview -> findViewById<ZXingView>(R.id.zbarview).startCamera()

            R.id.stop_preview -> findViewById<ZXingView>(R.id.zbarview).stopCamera()

            R.id.start_spot -> findViewById<ZXingView>(R.id.zbarview).startSpot()

            R.id.stop_spot -> findViewById<ZXingView>(R.id.zbarview).stopSpot()

            R.id.start_spot_showrect -> findViewById<ZXingView>(R.id.zbarview).startSpotAndShowRect()

            R.id.stop_spot_hiddenrect -> findViewById<ZXingView>(R.id.zbarview).stopSpotAndHiddenRect()

            R.id.show_rect -> findViewById<ZXingView>(R.id.zbarview).showScanRect()

            R.id.hidden_rect -> findViewById<ZXingView>(R.id.zbarview).hiddenScanRect()

            R.id.open_flashlight -> findViewById<ZXingView>(R.id.zbarview).openFlashlight()

            R.id.close_flashlight -> findViewById<ZXingView>(R.id.zbarview).closeFlashlight()

            R.id.scan_barcode -> findViewById<ZXingView>(R.id.zbarview).changeToScanBarcodeStyle()

            R.id.scan_qrcode -> findViewById<ZXingView>(R.id.zbarview).changeToScanQRCodeStyle()
        }
    }

    override fun onScanQRCodeSuccess(result: String?) {
        vibrate()
        i = Intent()
        // result may be null; it is passed on as is.
        i.putExtra("value", result)
        setResult(Activity.RESULT_OK, i)
        finish()
    }

    /**
     * A failure to open the camera is ignored, so the preset cancelled result stays in place.
     */
    override fun onScanQRCodeOpenCameraError() {
        // no-op
    }

}
