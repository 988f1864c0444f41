/*
 * Base screen for schedule lists that subclasses extend. It applies the current company's theme to
 * the window. It exports a schedule as a PNG or as a paged PDF, writes the file to the public
 * Downloads folder and hands it to a share chooser. It finds the next departure in a filtered list
 * and routes taps to the route, find, share and alarm flows. Sharing stores the chosen schedule in
 * horario before a QR scan, so onActivityResult can start the location service with it.
 * startLocationService does nothing here and is meant to be overridden. Both exports and
 * onActivityResult use newFile, and onActivityResult deletes it when the PDF chooser (request
 * 3000) returns.
 */
package br.com.garnovio.japassou.empresas.traversal.activities

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.LruCache
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.AppParentCompatActivity
import br.com.garnovio.japassou.CodeScannerActivity
import br.com.garnovio.japassou.FindActivity
import br.com.garnovio.japassou.LocationActivity
import br.com.garnovio.japassou.ProfileActivity
import br.com.garnovio.japassou.R
import br.com.garnovio.japassou.RoutesActivity
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.sogil.models.SogilType
import br.com.garnovio.japassou.extensions.asColor
import br.com.garnovio.japassou.extensions.asHtml
import br.com.garnovio.japassou.extensions.day
import br.com.garnovio.japassou.extensions.h
import br.com.garnovio.japassou.extensions.hasPermission
import br.com.garnovio.japassou.extensions.isServiceRunning
import br.com.garnovio.japassou.extensions.min
import br.com.garnovio.japassou.extensions.month
import br.com.garnovio.japassou.extensions.pad
import br.com.garnovio.japassou.extensions.tlc
import br.com.garnovio.japassou.extensions.tuc
import br.com.garnovio.japassou.extensions.year
import br.com.garnovio.japassou.models.AlarmBase
import br.com.garnovio.japassou.models.SharedUserData
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.services.LocationService
import br.com.garnovio.japassou.util.Consts
import br.com.garnovio.japassou.util.apwlibrary.PDFWriter
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import khronos.Dates
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.selector
import org.jetbrains.anko.uiThread

open class ScheduleBaseActivity : AppParentCompatActivity() {

    /**
     * Schedule picked in shareListener. onActivityResult reads it after a QR scan (request 9001),
     * so it must be set before that scan is launched, or the lateinit read throws.
     */
    lateinit var horario: Schedule

    /**
     * Last exported PNG or PDF. Each export overwrites it, and onActivityResult deletes it when
     * request 3000 returns.
     */
    var newFile: File? = null

    /**
     * Items shown by the subclass list. They may mix Schedule with other objects;
     * searchForNearHour skips any entry that is not a Schedule.
     */
    var filtered: MutableList<Any> = arrayListOf()
    var days: Array<String> =  arrayOf("UTE","SAB","DOM");

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The theme and the status bar colour both come from the current company held on app.
        setTheme(app.currentCompany.themeID)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val window = window
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
            // finally change the color
            try {
                // If resolving the company colour throws, the catch falls back to the default dark
                // primary colour and reports the exception, so the screen still opens.
                window.statusBarColor = app.currentCompany.statusBarColorID.asColor()
            } catch (e: Exception) {
                window.statusBarColor = R.color.colorPrimaryDark.asColor()
                App().crashlytics.recordException(e)
            }
        }
    }

    override fun onPause() {
        // Clears the shortcut flag each time the screen leaves the foreground.
        app.internal.fromShortcut = false
        super.onPause()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 9001 is the QR scanner launched by shareListener. 3000 is the PDF share
        // chooser from sendAsPDF. Any other code goes to the parent.
        when(requestCode){
            //from code scanner
            9001 -> {
                val value =  data?.getStringExtra("value")
                // Sharing starts only when the scan returned OK and its value equals the fixed
                // expected string. A cancel shows the not-found warning. An OK result with any
                // other value, or any other result code, shows the invalid message.
                if(resultCode == Activity.RESULT_OK && value == "https://goo.gl/Vn1wCQ"){
                    startLocationService(horario)
                }else if(resultCode == Activity.RESULT_CANCELED) {
                    toastyShow("w", "QRCode não encontrado.")
                }else{
                    toastyShow("e", "QRCode inválido.")
                }
            }
            //from share chooser
            3000 -> {
                // Removes the temporary PDF once the chooser returns; the safe call does nothing
                // if no file was made.
                newFile?.delete()
            }
            else -> {
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    /**
     * Renders every adapter item off-screen and stacks the rows into one bitmap. Returns null when
     * the view has no adapter.
     */
    fun getScreenshotFromRecyclerView(view: RecyclerView): Bitmap? {
        var bigBitmap: Bitmap? = null
        val adapter = view.adapter
        if (adapter != null) {
            val size = adapter.itemCount

            var height = 0
            val paint = Paint()


            // Use 1/8th of the available memory for this memory cache.
            val cacheSize = (Runtime.getRuntime().maxMemory() / 1024).toInt() / 8

            // Keyed by item position as a string. An entry that is evicted before the drawing pass
            // comes back null and is skipped.
            val bitmapCache = LruCache<String, Bitmap>(cacheSize)

            for (i in 0 until size) {
                // A fresh holder is created and bound for each position, independent of the rows
                // on screen, so items scrolled out of view are drawn too.
                val holder = adapter.createViewHolder(view, adapter.getItemViewType(i))
                adapter.onBindViewHolder(holder, i)
                // Width is forced to the RecyclerView width and height is left unspecified, so
                // each row takes its natural wrapped height.
                holder.itemView.measure(
                    View.MeasureSpec.makeMeasureSpec(view.width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
                )

                holder.itemView
                    .layout(0, 0, holder.itemView.measuredWidth, holder.itemView.measuredHeight)

                // The drawing cache is built only after layout has given the view a size. A null
                // cache skips the row, but the row's height is still added to the total.
                holder.itemView.isDrawingCacheEnabled = true
                holder.itemView.buildDrawingCache()
                val drawingCache = holder.itemView.drawingCache

                if (drawingCache != null) {
                    bitmapCache.put(i.toString(), drawingCache)
                }
                height += holder.itemView.measuredHeight

            }

            bigBitmap =
                Bitmap.createBitmap(view.measuredWidth, maxOf(height, 1), Bitmap.Config.ARGB_8888)
            val bigCanvas = Canvas(bigBitmap!!)

            // The white fill covers any area the rows leave empty, such as space left for a row
            // whose bitmap was missing.
            bigCanvas.drawColor(Color.WHITE)

            var iHeight = 0f

            for (i in 0 until size) {
                val bitmap = bitmapCache.get(i.toString())
                if (bitmap != null) {
                    bigCanvas.drawBitmap(bitmap, 0f, iHeight, paint)
                    // The y position advances only for drawn bitmaps, so a skipped row leaves no
                    // gap. Rows of 120, 80 and 100 px land at y 0, 120 and 200.
                    iHeight += bitmap.height.toFloat()
                }
            }

        }
        return bigBitmap
    }

    /**
     * On a background thread, saves the ImageView's drawing cache as a PNG in the public Downloads
     * folder, then offers it through a share chooser on the UI thread.
     */
    fun sendAsIMG(view:ImageView){
        progressShow("Aguarde.")
        doAsync {
            view.buildDrawingCache()
            val bmp = view.getDrawingCache()

            // The file name joins the company name passed through tlc with the current time in
            // milliseconds, so each export normally gets a new name.
            newFile = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() +
                        "/jpm_${app.currentCompany.name.tlc()}_${System.currentTimeMillis()}.png"
            )
            try {
                newFile?.createNewFile()
                try {
                    val out: FileOutputStream?
                    out = FileOutputStream(newFile)
                    // PNG is lossless, so the quality argument 90 has no effect on the output.
                    bmp.compress(Bitmap.CompressFormat.PNG, 90, out)
                    out.flush()
                    out.close()
                } catch (e: FileNotFoundException) {
                }

            } catch (e: IOException) {
                // When createNewFile fails, the progress is hidden and write permission is
                // requested if it is not granted. A permanent denial opens the settings dialog
                // instead.
                uiThread {
                    progressHide()
                    if(!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) { _, permanentlyDenied ->
                            if(permanentlyDenied) showSettingsDialog("Olá!\n\nO App precisa da permissão para criar um arquivo temporário de horários para poder enviá-lo.\n\nVá nas configurações e abilite esta permissão.")
                        }
                    }
                }
                // Leaves the async block, so no share intent is built for a file that was not
                // created.
                return@doAsync
            }
            uiThread {
                progressHide()
                // The authority string must match a FileProvider declared for the app, so the
                // receiving app gets a content URI rather than a raw file path.
                val uri: Uri = FileProvider.getUriForFile(this@ScheduleBaseActivity, "br.com.garnovio.japassou.provider", newFile!!)
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.type = "image/png"
                startActivity(Intent.createChooser(intent, "Enviar para"))
            }
        }
    }

    /**
     * Builds a multi-page PDF of the given schedules with a header of company, line, service,
     * direction and days, then adds a closing page. It writes the file to Downloads and opens a
     * share chooser with request code 3000.
     */
    fun sendAsPDF(scheduleList: List<Schedule>, service: String, line: String, direction:String, days:String){
        // Permission is checked up front. After asking, the method returns, and the user has to
        // tap share again, as the toast says.
        if(!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)){
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) { _, permanentlyDenied ->
                if(permanentlyDenied) openSettings()
                else toastyShow("i","Tente compartilhar novamente")
            }
            return
        }

        progressShow("Aguarde.")
        doAsync {
            val contentStream: PDFWriter
            // The page is 420 by 595 units. y counts up from the bottom, which is why the header
            // lines at 555 down to 510 sit near the top.
            contentStream = PDFWriter(420, 595)


            val logo2 = BitmapFactory.decodeResource(resources, R.drawable.ic_jpm)
            // The logo goes in the top-right corner with a 10-unit margin. A 64-unit square image
            // starts at x 346, y 521.
            contentStream.addImage(420 - logo2.width - 10, 595 - logo2.height - 10, logo2)

            contentStream.setFont("Type1","Helvetica-Bold", "WinAnsiEncoding")
            contentStream.addText(20, 555, 12, "${app.currentCompany.name}")
            contentStream.setFont("Type1","Helvetica-Oblique", "WinAnsiEncoding")
            contentStream.addText(20, 540, 10, "${line.tuc()}")
            contentStream.addText(20, 525, 10, "${service.tuc()}")

            contentStream.setFont("Type1","Helvetica", "WinAnsiEncoding")
            // With both direction and days, the two share the 510 line, with days at x 100. With
            // only one, it takes x 20. With neither, the line stays empty.
            if(direction.isNotEmpty() && days.isNotEmpty()) {
                contentStream.addText(20, 510, 8, "${direction.tuc()}")
                contentStream.addText(100, 510, 8, "${days.tuc()}")
            }
            else if(direction.isNotEmpty() && days.isEmpty()) {
                contentStream.addText(20, 510, 8, "${direction.tuc()}")
            }
            else if(direction.isEmpty() && days.isNotEmpty()) {
                contentStream.addText(20, 510, 8, "${days.tuc()}")
            }
            // offset is the distance from the top edge to the next row. With a 510 line, the first
            // row sits at y 595 - 110 = 485. Without it, offset 95 moves the first row up to y
            // 500.
            var offset = if(direction.isEmpty() && days.isEmpty()) 95 else 110
            contentStream.setFont("Type1","Helvetica", "WinAnsiEncoding")
            // Sorting is by the hour string, so the order is chronological only when every hour
            // uses the same zero-padded format.
            scheduleList.sortedBy {b -> b.hour}.let {
                // i counts printed lines on the current page, starting at 1 for the first row.
                var i = 1
                it.forEach { schedule ->
                    val y = 595 - offset
                    // The time column sits at x 40. What the second column at x 70 shows depends
                    // on the current company's nameF key.
                    contentStream.addText(40, y, 8, schedule.hour + "::")
                    if(app.currentCompany.nameF == "CATSUL"){
                        contentStream.addText(70, y, 8, "${if(schedule.via.isNotEmpty()) schedule.via.tuc() else ""}")
                    }
                    else if(app.currentCompany.nameF == "CENTRAL"){
                        contentStream.addText(70, y, 8, "${if(schedule.via.isNotEmpty()) schedule.via.tuc() else ""}")
                    }
                    else if(app.currentCompany.nameF == "CITRAL"){
                        // This branch also prints the schedule's day in small italic text 10 units
                        // below the row, and counts it as an extra line.
                        contentStream.addText(70, y, 8, "${if(schedule.via.isNotEmpty()) schedule.via.tuc() else ""}")
                        contentStream.setFont("Type1", "Helvetica-Oblique", "WinAnsiEncoding")
                        contentStream.addText(70, y-10, 6, schedule.day)
                        offset += 10; i++
                    }
                    else if(app.currentCompany.nameF == "CMT"){
                        contentStream.addText(70, y, 8, "${if(schedule.via.isNotEmpty()) schedule.via.tuc() else ""}")
                    }
                    else if(app.currentCompany.nameF == "GUAIBA"){
                        // This branch adds a "via " prefix before the via text.
                        contentStream.addText(70, y, 8, "${if(schedule.via.isNotEmpty()) "via " + schedule.via.tuc() else ""}")
                    }
                    else if(app.currentCompany.nameF == "REAL"){
                        // Here, and in one later branch, the second column is printed empty,
                        // leaving only the time.
                        contentStream.addText(70, y, 8, "")
                    }
                    else if(app.currentCompany.nameF == "TRANSCAL"){
                        // This key shows the abbr field instead of via.
                        contentStream.addText(70, y, 8, "${if(schedule.abbr.isNotEmpty()) schedule.abbr.tuc() else ""}")
                    }
                    else if(app.currentCompany.nameF == "VICASA"){
                        contentStream.addText(70, y, 8, "")
                    }
                    else {
                        // Default layout: the signpost, followed by " :: " and the via text only
                        // when via is non-empty.
                        contentStream.addText(70, y, 8,
                            "${schedule.signpost.tuc()}" + "${if (schedule.via.isNotEmpty()) " :: " + schedule.via.tuc() else ""}"
                        )
                    }
                    // The info line is set in italic at size 6. The font is reset to regular
                    // afterwards for the next row.
                    contentStream.setFont("Type1", "Helvetica-Oblique", "WinAnsiEncoding")
                    // Info is printed only when it still differs from via after trimming and tlc,
                    // so a note that repeats via is not shown twice. It adds 10 to offset and one
                    // to i.
                    if (schedule.info.isNotEmpty() && schedule.info.trim().tlc() != schedule.via.trim().tlc() ) {
                        contentStream.addText(70, 595 - offset - 10, 6, schedule.info)
                        offset += 10; i++
                    }
                    contentStream.setFont("Type1", "Helvetica", "WinAnsiEncoding")
                    // Each row takes 15 units. Example: a row at y 485 with an info line at 475
                    // pushes offset to 110 + 10 + 15 = 135, so the next row sits at y 460.
                    offset += 15
                    // The counter i tracks printed lines, not schedules: the day line and the info
                    // line each add one, so those count toward the 30-line page. When i reaches
                    // 30 a new page starts, the header is redrawn, offset goes back to the header
                    // height and the counter restarts.
                    if (i >= 30) {
                        contentStream.newPage()

                        contentStream.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding")
                        contentStream.addText(20, 555, 12, "${app.currentCompany.name}")
                        contentStream.setFont("Type1", "Helvetica-Oblique", "WinAnsiEncoding")
                        contentStream.addText(20, 540, 10, "${line.tuc()}")
                        contentStream.addText(20, 525, 10, "${service.tuc()}")

                        contentStream.setFont("Type1", "Helvetica", "WinAnsiEncoding")
                        if(direction.isNotEmpty() && days.isNotEmpty()) {
                            contentStream.addText(20, 510, 8, "${direction.tuc()}")
                            contentStream.addText(100, 510, 8, "${days.tuc()}")
                        }
                        else if(direction.isNotEmpty() && days.isEmpty()) {
                            contentStream.addText(20, 510, 8, "${direction.tuc()}")
                        }
                        else if(direction.isEmpty() && days.isNotEmpty()) {
                            contentStream.addText(20, 510, 8, "${days.tuc()}")
                        }
                        offset = if(direction.isEmpty() && days.isEmpty()) 95 else 110
                        // Setting i to 0 here, followed by the i++ below, makes the next page
                        // start at 1, like the first. With plain rows, each page holds 30 rows,
                        // and the last one sits at y 595 - (110 + 29 × 15) = 50.
                        i = 0

                    }
                    i++
                }
            }
            // A final page is always added after the rows, even when scheduleList is empty.
            contentStream.newPage()
            contentStream.setFont("Type1", "Helvetica", "WinAnsiEncoding")
            contentStream.addText(20, 555, 10, "Ajude a divulgar o JáPassou? Metropolitano POA")
            val logo = BitmapFactory.decodeResource(resources, R.drawable.ic_qrcode)
            // The QR image is centred with integer division. A 200-unit image starts at x 110, y
            // 197.
            contentStream.addImage((420 - logo.width) / 2, (595 - logo.height) / 2, logo)
            contentStream.addText(20, 45, 10, "gerado por:")
            contentStream.setFont("Type1", "Helvetica-Bold", "WinAnsiEncoding")
            contentStream.addText(20, 30, 10, "JáPassou? Metropolitano POA")

            //criar arquivo
            newFile = File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString() +
                        "/jpm_${app.currentCompany.name.tlc()}_${System.currentTimeMillis()}.pdf"
            )
            try {
                newFile?.createNewFile()
                try {
                    val out = FileOutputStream(newFile)
                    // The page content is encoded as ISO-8859-1, one byte per character, in line
                    // with the single-byte WinAnsiEncoding set on every font.
                    val bytes = contentStream.asString().toByteArray(charset = Charsets.ISO_8859_1)
                    out.write(bytes)
                    out.close()
                } catch (e: FileNotFoundException) {
                }

            } catch (e: IOException) {
                // If the file cannot be created, the user gets a write-permission warning and the
                // async block ends before sharing.
                uiThread {
                    progressHide()
                    toastyShow("w", "O app precisa de PERMISSÃO DE ESCRITA.")
                }
                return@doAsync
            }

            uiThread {
                progressHide()
                val uri: Uri = FileProvider.getUriForFile(this@ScheduleBaseActivity, "br.com.garnovio.japassou.provider", newFile!!)
                val intent = Intent()
                intent.action = Intent.ACTION_SEND
                intent.putExtra(Intent.EXTRA_STREAM, uri)
                intent.type = "application/pdf"
                // Request code 3000 makes onActivityResult delete newFile once the chooser
                // returns.
                startActivityForResult(Intent.createChooser(intent, "Enviar para"), 3000)
            }

        }
    }

    /**
     * Returns the index of the first Schedule in filtered whose time today is at or after now.
     * Returns 0 when none is, so the list falls back to its top.
     */
    fun searchForNearHour():Int{
        val now = Dates.today.time
        val y = Dates.today.year()
        val m = Dates.today.month()
        val d = Dates.today.day()
        var i = 0

        for(o in filtered){
            // Items that are not a Schedule get -1, which is always below the current time in
            // milliseconds, so they are never chosen.
            val compareValue =
                if(o is Schedule) {
                    // Keeps only digits and colons, so an hour such as "14:30h" becomes "14:30"
                    // before it is joined with today's date.
                    val value = o.hour.replace(Regex("[^\\d:]"), "")
                    // The parse uses the ptBR locale from Consts and fills seconds and
                    // milliseconds with zero. The day is not padded, but SimpleDateFormat still
                    // reads a one-digit day for this numeric field.
                    SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS",Consts.ptBR).parse("$y-${m.pad("<00")}-$d $value:00.000")!!.time
                }
                else
                    -1L

            // filtered is scanned in its own order, so the result is the nearest later departure
            // only if the list is sorted by time.
            if(compareValue >= now ) return i
            i++
        }

        return 0
    }

    /**
     * Opens RoutesActivity for a schedule after the fine location permission check. Which extras
     * are passed depends on the current company name after tlc.
     */
    open fun routeListener(h: Schedule) {
        if(!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION) { _, permanentlyDenied ->
                if(permanentlyDenied) showSettingsDialog("Olá!\n\nSe o app não tiver a permissão de uso do GPS, você não conseguirá utilizar o recurso de compartilhamento/localização do ônibus.\n\nVá nas configurações e abilite esta permissão.")
                else toastyShow("i","Tente novamente")
            }
            return
        }

        val intent = Intent(this, RoutesActivity::class.java)
        intent.putExtra("company",h.company)
        // The first branch matches one name exactly. The others use regexes with matches, which
        // must cover the whole string, so ".*(...).*" means the name contains one of the listed
        // words. The first matching branch wins.
        when (app.currentCompany.name.tlc()) {
            "sogil" -> {
                intent.putExtra("linha",h.signpost)
                intent.putExtra("value",h.variantID)
                intent.putExtra("sentido", h.direction)
                // For the municipal type, this second putExtra replaces the direction with the
                // fixed value BC.
                if("${h.type}" == SogilType.MUNICIPAL.value) { intent.putExtra("sentido", "BC"); }
            }
            else -> {
                when {
                    app.currentCompany.name.tlc().matches(".*(sogal).*".toRegex()) -> {
                        intent.putExtra("linha",h.signpost)
                        intent.putExtra("lineID",h.lineID)
                        intent.putExtra("sentido", h.direction)
                    }
                    app.currentCompany.name.tlc().matches(".*(stadtbus|transbus|vimsa|visate).*".toRegex()) -> {
                        intent.putExtra("linha",h.signpost)
                        // Here the lineID extra carries the variant field, not h.lineID.
                        intent.putExtra("lineID", h.variant)
                        intent.putExtra("variantID",h.variantID)
                    }
                    app.currentCompany.name.tlc().matches(".*(teu).*".toRegex()) -> {
                        intent.putExtra("linha",h.signpost)
                        intent.putExtra("lineID",h.lineID)
                        intent.putExtra("sentido", h.direction)
                        intent.putExtra("cidade", h.city1)
                    }
                    else -> {
                        // The fallback passes line rather than signpost, and no line id.
                        intent.putExtra("linha",h.line)
                        intent.putExtra("sentido", h.direction)
                    }
                }
            }
        }

        startActivity(intent)
    }

    fun showRouteListener(h:Schedule) {
        // Lists the schedule's stop names, with the stop count in the title. The click handler is
        // empty, so picking an item only closes the list.
        selector("Itinerário (${h.addresses.size} pontos)", h.addresses.map { ".: " + it.name.tuc() }) { dialogInterface, i -> }
    }

    /**
     * Starts the bus-location sharing flow. It checks location permission, then sign-in. If the
     * location service already runs, it jumps to LocationActivity. Otherwise it asks for
     * confirmation by button or QR code, as the sharedBy value in app.firebase.settings decides.
     */
    open fun shareListener(sb: Schedule){
        if(!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION) { _, permanentlyDenied ->
                if(permanentlyDenied) showSettingsDialog("Olá!\n\nSe o app não tiver a permissão de uso do GPS, você não conseguirá utilizar o recurso de compartilhamento/localização do ônibus.\n\nVá nas configurações e abilite esta permissão.")
                else toastyShow("i","Tente novamente")
            }
            return
        }

        //test login
        if (app.user.auth.currentUser == null) {
            toastyShow("e", "Você só pode usar este recurso se estiver com sua conta do Google associada no aplicativo.")
            // Users who are not signed in are sent to the profile screen, and the flow stops.
            AnkoInternals.internalStartActivity(this, ProfileActivity::class.java, arrayOf())
            return
        }

        // Seeds an entry for this user before any button handler runs. The handlers below read
        // this entry with !! and set sharedBy on it.
        app.internal.sharedData.users[app.user.uid] = SharedUserData() //valor inicial

        // When already sharing, opens the live screen instead of starting a second service.
        if(isServiceRunning(LocationService::class.java)){
            toastyShow("i", "Você já está compartilhando a localização do ônibus.")
            val intent = Intent(this, LocationActivity::class.java)
            intent.action = "br.com.garnovio.japassou.action.share"
            startActivity(intent)
            return
        }
        //save item reference
        app.internal.sharedID = sb.id
        // Stored so that onActivityResult can start sharing with this schedule after the QR scan
        // returns.
        horario = sb
        //alert
        val builder: AlertDialog = AlertDialog.Builder(this)
            .setTitle("EXPERIMENTAL!!!")
            .setCancelable(false)
            .setMessage(("Este procedimento irá compartilhar sua posição (que é a mesma do ônibus) para os usuários do aplicativo.<br><br>Desejas continuar?<br>").asHtml())
            .setNegativeButton("Não") { di, i ->
                di.cancel()
                // Declining only shows a reminder toast; the seeded entry is left as it is.
                toastyShow("i", "Lembre do espírito colaborativo: Um dia você pode precisar desta informação.")
            }
            .create()

        // 1: confirmation only, 2: QR code only, 3: confirmation or QR code
        when (app.firebase.settings.sharedBy) {
            // Value 1 offers only the confirmation button, which records sharedBy 1 and starts
            // sharing directly.
            1 -> {
                builder.setButton(AlertDialog.BUTTON_POSITIVE, "Sim") { dialogInterface, i ->
                    app.internal.sharedData.users[app.user.uid]!!.sharedBy = 1
                    startLocationService(sb)
                }
            }
            2 -> {
                builder.setButton(AlertDialog.BUTTON_POSITIVE,"QR CODE") { dialogInterface, i ->
                    if(hasPermission(Manifest.permission.CAMERA)){
                        dialogInterface.cancel()
                        app.internal.sharedData.users[app.user.uid]!!.sharedBy = 2
                        val intent2 = Intent(this, CodeScannerActivity::class.java)
                        // The scan result arrives in onActivityResult under 9001, which calls
                        // startLocationService(horario) when the code matches.
                        startActivityForResult(intent2,9001)
                    }else{
                        // Without camera permission, the permission is only requested. The user
                        // must press the button again after granting it.
                        requestPermission(Manifest.permission.CAMERA) { _, permanentlyDenied ->
                            if(permanentlyDenied) showSettingsDialog("Olá!\n\nSe o app não tiver a permissão de uso da CÂMERA, você não conseguirá utilizar o recurso de leitura do QRCODE para o compartilhamento do ônibus.\n\nVá nas configurações e abilite esta permissão.")
                            else toastyShow("i","Tente novamente")
                        }
                    }
                }
            }
            3 -> {
                builder.setButton(AlertDialog.BUTTON_POSITIVE, "Sim") { dialogInterface, i ->
                    app.internal.sharedData.users[app.user.uid]!!.sharedBy = 1
                    startLocationService(sb)
                }
                // Value 3 offers both paths: Sim as the positive button and QR CODE as the neutral
                // one.
                builder.setButton(AlertDialog.BUTTON_NEUTRAL,"QR CODE") { dialogInterface, i ->
                    if(hasPermission(Manifest.permission.CAMERA)){
                        dialogInterface.cancel()
                        app.internal.sharedData.users[app.user.uid]!!.sharedBy = 2
                        val intent2 = Intent(this, CodeScannerActivity::class.java)
                        startActivityForResult(intent2,9001)
                    }else{
                        requestPermission(Manifest.permission.CAMERA) { _, permanentlyDenied ->
                            if(permanentlyDenied) showSettingsDialog("Olá!\n\nSe o app não tiver a permissão de uso da CÂMERA, você não conseguirá utilizar o recurso de leitura do QRCODE para o compartilhamento do ônibus.\n\nVá nas configurações e abilite esta permissão.")
                            else toastyShow("i","Tente novamente")
                        }
                    }
                }
            }
            else -> {}
        }

        // With any other sharedBy value, the dialog shows only the Não button.
        builder.show()
    }

    /**
     * Opens the find screen for a schedule after the location and sign-in checks. If the user is
     * already sharing this same schedule id, it opens the live sharing screen instead.
     */
    open fun findListener(h: Schedule){
        if(!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION)){
            requestPermission(Manifest.permission.ACCESS_FINE_LOCATION) { _, permanentlyDenied ->
                if(permanentlyDenied) showSettingsDialog("Olá!\n\nSe o app não tiver a permissão de uso do GPS, você não conseguirá utilizar o recurso de compartilhamento/localização do ônibus.\n\nVá nas configurações e abilite esta permissão.")
                else toastyShow("i","Tente novamente")
            }
            return
        }
        //test login
        if (app.user.auth.currentUser == null) {
            toastyShow("e", "Você só pode usar este recurso se estiver com sua conta do Google associada ao aplicativo.")
            AnkoInternals.internalStartActivity(this, ProfileActivity::class.java, arrayOf())
            return
        }
        //save user
        app.internal.foundData.user = app.user.uid
        //new activity
        var intent = Intent(this, FindActivity::class.java)
        intent.action = "br.com.garnovio.japassou.action.find"
        // isSharing and sharedID are read from app.internal. sharedID is the id stored by
        // shareListener.
        if(app.internal.isSharing && h.id == app.internal.sharedID) {
            intent = Intent(this, LocationActivity::class.java)
            intent.action = "br.com.garnovio.japassou.action.share"
        }
        startActivity(intent)
    }

    /**
     * Adds ("*") or removes ("o") a reminder for the schedule. Any other type builds the alarm but
     * does nothing with it. A signed-in user is required.
     */
    fun alarmListener(h: Schedule, type: String) {
        //test login - take user uid
        if (app.user.auth.currentUser == null) {
            toastyShow("e", "Você só pode usar este recurso se estiver com sua conta do Google associada ao aplicativo.")
            AnkoInternals.internalStartActivity(this, ProfileActivity::class.java, arrayOf())
            return
        }
        val c = Calendar.getInstance()

        // hour must have the form H:MM. The part before the first colon gives the hour and the
        // next part the minutes, so "07:45" gives 7 and 45.
        val hours = h.hour.split(":")[0]
        val minutes = h.hour.split(":")[1]

        c.set(Calendar.YEAR, Dates.today.year())
        // Calendar months are zero-based, hence the minus one on the month taken from Dates.
        c.set(Calendar.MONTH, Dates.today.month() - 1)
        c.set(Calendar.DAY_OF_MONTH, Dates.today.day())
        c.set(Calendar.HOUR_OF_DAY, hours.toInt())
        c.set(Calendar.MINUTE, minutes.toInt())
        c.set(Calendar.SECOND, 0)

        // When c minus 15.min() is not later than now, c is moved one day ahead, so a trip already
        // past its reminder time today is set for tomorrow.
        if (c.timeInMillis - 15.min() <= Dates.today.time) { //adiantar um dia
            c.add(Calendar.DAY_OF_MONTH, 1) //+1 dia!!!
            24.h()
        }

        // Seven-character day mask. DOM sets only the first position, SAB only the last, and any
        // other day code the five middle ones.
        val alarmeDias = if (h.day == "DOM") "1000000" else if (h.day == "SAB") "0000001" else "0111110"

        val alarme =
            AlarmBase()
                .apply {
                    this.id = h.id
                    this.alarmID = h.alarmID
                    this.company = h.company
                    // hour holds the full trigger time in milliseconds, not the "H:MM" text.
                    this.hour = c.timeInMillis
                    this.line = h.signpost
                    this.direction = h.direction
                    this.service = h.service
                    this.days = alarmeDias
                }

        when (type) {
            //plus
            "*" -> {
                // Creates the notification before saving the alarm to the user. Removal below runs
                // in the same order.
                alarme.notificationCreate(this)
                app.user.alarmAdd(alarme)
                toastyShow("s","Notificação adicionada.\nVocê será avisado 15 minutos antes do início da viagem.")
            }
            //ok
            "o" -> {
                alarme.notificationDelete(this)
                app.user.alarmDelete(alarme)
                toastyShow("i","Notificação cancelada.")
            }
        }
    }

    /**
     * Called after the share confirmation or a matching QR scan. It does nothing here, so
     * subclasses must override it for sharing to start.
     */
    open fun startLocationService(h: Schedule){
        // overridden by subclasses
    }


}
