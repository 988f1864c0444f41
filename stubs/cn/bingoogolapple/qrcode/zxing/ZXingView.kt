// Stand-in for BGAQRCode's cn.bingoogolapple.qrcode.zxing.ZXingView (the ZXing-decoding scanner view): see
// QRCodeView; no camera is opened here.
package cn.bingoogolapple.qrcode.zxing

import android.content.Context
import android.util.AttributeSet
import cn.bingoogolapple.qrcode.core.QRCodeView

class ZXingView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : QRCodeView(context, attrs)
