/*
 * Robolectric tests that drive the app's screens through the Act and AppHost helpers and check the
 * results two ways: in views, dialogs, toasts and Robolectric shadows, and on the server through
 * Act.fb, whose reads come back as JSON text ("null" when a path is empty, quoted strings for text
 * values). Most tests sign in, open a company's times screen and take the departure now on its way
 * as their subject. They then click its row buttons and follow the activity or service the app
 * asks Android to start. Services are never started by Android here: a test takes the queued
 * intent and runs the service itself, then feeds it later intents by hand. Each test gets a fresh
 * instance, so the fix counter of locate starts at zero. Every test begins and ends signed out.
 */
package br.com.garnovio.japassou

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.app.Activity
import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Environment
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import br.com.garnovio.japassou.app.App
import br.com.garnovio.japassou.empresas.metroplan.MetroplanWebActivity
import br.com.garnovio.japassou.empresas.stadtbus.StadtbusContactActivity
import br.com.garnovio.japassou.empresas.stadtbus.StadtbusFindActivity
import br.com.garnovio.japassou.empresas.stadtbus.StadtbusTimesActivity
import br.com.garnovio.japassou.empresas.transcal.TranscalContactActivity
import br.com.garnovio.japassou.empresas.visate.VisateWhatsappActivity
import br.com.garnovio.japassou.events.LocationActivity_LocationStopEvent
import br.com.garnovio.japassou.events.LocationActivity_LocationUpdateEvent
import br.com.garnovio.japassou.broadcasts.AlarmReceiver
import br.com.garnovio.japassou.broadcasts.JPReceiver
import br.com.garnovio.japassou.models.AlarmBase
import br.com.garnovio.japassou.models.InfoWindowData
import br.com.garnovio.japassou.models.SharedData
import br.com.garnovio.japassou.models.SharedUserData
import br.com.garnovio.japassou.models.backend.Schedule
import br.com.garnovio.japassou.services.AlarmNotificationService
import br.com.garnovio.japassou.services.AlarmSoundService
import br.com.garnovio.japassou.services.LocationService
import cn.bingoogolapple.qrcode.zxing.ZXingView
import com.google.android.gms.location.DetectedActivity
import com.google.firebase.auth.FirebaseAuth
import im.delight.android.webview.AdvancedWebView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast
import server.StandInServer
import java.io.File
import java.util.Calendar

/**
 * The actions on a departure and the company extras, from the Stadtbus
 * times screen (line SB10 runs around the clock on the stand-in server), through the stand-ins
 * and the server; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AppToastShadow::class])
class ActionJobsTest {
    /**
     * A getter, so each use returns the application Robolectric built for the running test rather
     * than one captured earlier.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * The user whose shares and alarms most tests read under users/<uid>/; in the find test this
     * user is the sharer while someone else is signed in.
     */
    private val uid = "uid-ana"

    /**
     * Runs before every test: AppHost.serve() first, then a sign-out so no user is left from
     * another test; a test that needs a user calls Act.signIn itself.
     */
    @Before
    fun setUp() {
        AppHost.serve()
        FirebaseAuth.getInstance().signOut()
    }

    /**
     * Signs out again after each test, whether it passed or failed.
     */
    @After
    fun tearDown() = FirebaseAuth.getInstance().signOut()

    /** Minutes of the day of "HH:mm". */
    private fun minutes(hour: String) = hour.split(":").let { it[0].toInt() * 60 + it[1].toInt() }

    /**
     * Same scale as minutes(): at 14:05 this gives 14 * 60 + 5 = 845, and minutes("09:30") gives
     * 570, so the two compare directly.
     */
    private fun nowMinutes() = Calendar.getInstance().let { it[Calendar.HOUR_OF_DAY] * 60 + it[Calendar.MINUTE] }

    /**
     * filtered can hold rows that are not Schedule; only the departures are kept, in list order,
     * and current() takes the last match, so it relies on that order running by time.
     */
    private fun schedules(times: StadtbusTimesActivity) = times.filtered.filterIsInstance<Schedule>()

    /** The last departure that has left (the one on its way now). */
    private fun current(times: StadtbusTimesActivity) = schedules(times).last { minutes(it.hour) <= nowMinutes() }

    /**
     * The times screen's departures list; Act.hourRow looks up a row in it by its hour text.
     */
    private fun list(times: Activity) = times.findViewById<RecyclerView>(R.id.stadtbus_times_horario_list)

    /**
     * The button with that id inside the row of the given hour; tests read isShown on it to see
     * whether the action is offered, then performClick.
     */
    private fun rowButton(times: Activity, hour: String, id: Int): View = Act.hourRow(list(times), hour).findViewById(id)

    /**
     * An empty string when no toast has been shown, so equality asserts fail with both texts
     * instead of a null.
     */
    private fun lastToast() = ShadowToast.getTextOfLatestToast()?.toString() ?: ""

    /**
     * Counts the fixes posted by locate in this test, so each new fix gets a later time than the
     * one before.
     */
    private var fixes = 0

    /**
     * Posts one GPS fix through the shadow LocationManager with 5 m accuracy, as if the receiver
     * had just measured it.
     */
    private fun locate(lat: Double, lng: Double) {
        val manager = app.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // The GPS provider is switched on before the fix is posted.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Each fix a tracking interval (10 s) after the last, as the GPS gives them.
        fixes++
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; accuracy = 5f
            // Each fix is dated fixes * 20 s after now, so times only rise: the first fix is now +
            // 20 000 ms, the third now + 60 000 ms.
            time = System.currentTimeMillis() + fixes * 20_000
            // The same offset on the elapsed-realtime clock: 20 000 000 000 ns is 20 s, keeping
            // both clocks of a fix in step.
            elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos() + fixes * 20_000_000_000L
        })
    }

    /** Runs the service the app asked Android to start ([action]), as Android would. */
    private fun startedService(action: String): Intent {
        // Kept outside the lambda so the matching intent is still at hand once waitFor returns.
        var intent: Intent? = null
        // Each poll takes the next queued started-service intent off the queue, so intents with
        // other actions are dropped while waiting.
        AppHost.waitFor("a service started with $action") {
            intent = shadowOf(app).nextStartedService
            intent?.action == action
        }
        // The condition only holds for a non-null intent with the asked action, so this intent is
        // set here.
        return intent!!
    }

    /**
     * Builds the LocationService with the app's intent, runs its create and then onStartCommand
     * with flags 0 and start id 1, and waits until it has gone to the foreground. The live
     * instance is returned so tests can send it more intents and activity readings directly.
     */
    private fun runService(intent: Intent): LocationService {
        val service = Robolectric.buildService(LocationService::class.java, intent).create().startCommand(0, 1).get()
        AppHost.waitFor("the sharing notification") { shadowOf(service).lastForegroundNotification != null }
        return service
    }

    /** Stop reasons posted by LocationService. */
    class Stops {
        /**
         * Reasons in the order they were posted; stopped() expects exactly one per stop and clears
         * the list after.
         */
        val reasons = mutableListOf<Int>()

        /**
         * An EventBus subscriber with the default thread mode, so this runs on the thread that
         * posts the event.
         */
        @Subscribe
        fun onEvent(event: LocationActivity_LocationStopEvent) {
            reasons += event.reason
        }
    }

    // ---- Share my position, follow it and stop it ----

    @Test
    fun shareMyPositionFollowItAndStopIt() {
        // The share needs the fine-location permission granted before the times screen opens.
        Act.grant(ACCESS_FINE_LOCATION)
        Act.signIn(uid)
        val times = Act.stadtbusTimes()
        // The subject of this test: the departure that has left most recently and so is on its way
        // now.
        val h = current(times)
        val all = schedules(times).map { it.hour }
        // The window: from timeLimitToShare (30) minutes before to 2 minutes after the departure.
        val before = all.firstOrNull { minutes(it) == minutes(h.hour) - 40 }
        // Likewise the departure 40 minutes after, 10:40 for h at 10:00; both lie outside the
        // window, so neither row may offer sharing.
        val after = all.firstOrNull { minutes(it) == minutes(h.hour) + 40 }
        assertTrue("share on the departure on its way", rowButton(times, h.hour, R.id.horariorow_btn_share).isShown)
        before?.let { assertFalse("no share 40+ minutes after $it", rowButton(times, it, R.id.horariorow_btn_share).isShown) }
        after?.let { assertFalse("no share 20+ minutes before $it", rowButton(times, it, R.id.horariorow_btn_share).isShown) }

        // Sharing is asked for in two dialogs: a warning, then a confirmation repeating direction
        // and hour; only after both does the app ask for the service.
        rowButton(times, h.hour, R.id.horariorow_btn_share).performClick()
        AppHost.idle()
        assertTrue(Act.dialogTexts().toString(), Act.dialogTexts().contains("EXPERIMENTAL!!!"))
        Act.dialogButton("Sim")
        assertTrue(Act.dialogTexts().toString(), Act.dialogTexts().any { it.contains("Sentido: BAIRRO-CENTRO") && it.contains("Hora: ${h.hour}") })
        Act.dialogButton("Sim")

        // The app only asks Android to start the service with the start action; the test runs it
        // with that very intent.
        val service = runService(startedService("br.com.garnovio.japassou.action.start"))
        val notification = shadowOf(service).lastForegroundNotification!!
        assertEquals("Compartilhando a localização do ônibus", shadowOf(notification).contentTitle.toString())
        // The notification's first action is the stop that the cancel step further down delivers
        // as the stop action.
        assertEquals("Parar", notification.actions[0].title.toString())
        // Three server records appear: the share itself under shares/<company>/<id>, its entry in
        // the company's list, and the user's own record; the wait is on the last, then all three
        // are checked.
        AppHost.waitFor("the share written to the server") { Act.fb("GET", "users/$uid/shares/${h.id}/company") != "null" }
        // Values come back as JSON text, so a string keeps its quotes and the list flag reads true
        // without them.
        assertEquals("\"BAIRRO-CENTRO\"", Act.fb("GET", "shares/stadtbus/${h.id}/direction"))
        assertEquals("true", Act.fb("GET", "shares/list/stadtbus/con/${h.id}"))
        assertEquals("\"STADTBUS\"", Act.fb("GET", "users/$uid/shares/${h.id}/company"))

        // The first fix of this test, which the service writes as the user's lat and lng in the
        // share.
        locate(-29.66932, -51.14192)
        // lat and lng are two writes: both must have landed.
        AppHost.waitFor("the position on the server") { Act.fb("GET", "shares/stadtbus/${h.id}/users/$uid/lat") == "-29.66932" &&
                Act.fb("GET", "shares/stadtbus/${h.id}/users/$uid/lng") == "-51.14192" }
        assertEquals("-51.14192", Act.fb("GET", "shares/stadtbus/${h.id}/users/$uid/lng"))

        // The row's find button of my own share opens my share's screen.
        AppHost.waitFor("the find button of my share") { rowButton(times, h.hour, R.id.horariorow_btn_find).isShown }
        // With the share on the server and owned by the signed-in user, the row's find button
        // opens the user's own share screen, not the find screen of other sharers.
        rowButton(times, h.hour, R.id.horariorow_btn_find).performClick()
        val mine = AppHost.follow(times) as LocationActivity
        assertEquals("BAIRRO-CENTRO", mine.findViewById<TextView>(R.id.location_direction).text.toString())
        assertEquals(h.hour, mine.findViewById<TextView>(R.id.location_hour).text.toString())
        // A second fix at another place; the marker must move to it, so the wait looks for the new
        // latitude only.
        locate(-29.6783, -51.1309)
        AppHost.waitFor("my marker") { AppHost.map(mine).markers.any { it.position.latitude == -29.6783 } }
        // The timeout label then shows the time of the last position.
        assertTrue(mine.findViewById<TextView>(R.id.location_timeout).text.startsWith("Último:"))
        // An update that comes before the map is ready is let go.
        val early = Robolectric.buildActivity(LocationActivity::class.java).create()
        // The activity is only created, so its map never gets ready; the update must be dropped
        // without failing.
        early.get().onEvent(LocationActivity_LocationUpdateEvent(App().internal.sharedData))
        // Lets any work the event posted run before the early activity is destroyed.
        AppHost.idle()
        early.destroy()

        // The cancel button makes the app ask for the service again with the stop action.
        mine.findViewById<View>(R.id.location_btn_share_cancel).performClick()
        // That stop intent is given to the running service by hand, with start id 2 since start id
        // 1 began it.
        service.onStartCommand(startedService("br.com.garnovio.japassou.action.stop"), 0, 2)
        AppHost.waitFor("the share screen closing") { mine.isFinishing }
        // The service stops itself once the share is over.
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals("A linha parou de ser compartilhada.", lastToast())
        // Both the share and its list entry leave the server.
        AppHost.waitFor("the share removed") { Act.fb("GET", "shares/stadtbus/${h.id}") == "null" }
        assertEquals("null", Act.fb("GET", "shares/list/stadtbus/con/${h.id}"))
        // Back on the times screen, the floating cancel button goes away once nothing is shared.
        AppHost.waitFor("the cancel button hidden") { !times.findViewById<View>(R.id.main_fab_cancel).isShown }
    }

    // ---- Only the expected QR code starts sharing ----

    @Test
    fun qrCodeConfirmsTheShare() {
        // The camera permission lets the scanner screen open without asking.
        Act.grant(ACCESS_FINE_LOCATION, CAMERA)
        Act.signIn(uid)
        val times = Act.stadtbusTimes()
        // Set after the times screen opened, so it is this value the share dialog reads.
        App().firebase.settings.sharedBy = 2 // as the settings document gives it: QR code only
        val h = current(times)
        // One round of the QR path: click share, check that no plain confirm button is offered,
        // pick the QR option, open the scanner with the intent the app asked for, scan text or go
        // back when text is null, and hand the scanner's result to the times screen.
        fun scan(text: String?): Unit {
            rowButton(times, h.hour, R.id.horariorow_btn_share).performClick()
            AppHost.idle()
            // AppHost.button gives null when a dialog has no button with that text.
            assertFalse("no 'Sim' when sharedBy is 2", Act.dialogs().any { AppHost.button(it.window!!.decorView, "Sim") != null })
            Act.dialogButton("QR CODE")
            val asked = shadowOf(times).nextStartedActivityForResult
            // The times screen started the scanner for a result with request code 9001.
            assertEquals(9001, asked.requestCode)
            val scanner = Robolectric.buildActivity(CodeScannerActivity::class.java, asked.intent).setup().get()
            if (text != null) scanner.findViewById<ZXingView>(R.id.zbarview).onDecoded(text) else scanner.onBackPressed()
            assertTrue(scanner.isFinishing)
            // Delivers the scanner's result code and data to the times screen, as Android does
            // when the scanner finishes.
            shadowOf(times).receiveResult(asked.intent, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent)
            AppHost.idle()
        }
        // A readable code that is not the one expected only shows a toast.
        scan("https://goo.gl/other")
        assertEquals("QRCode inválido.", lastToast())
        // Leaving the scanner with nothing scanned shows a different toast.
        scan(null)
        assertEquals("QRCode não encontrado.", lastToast())
        // peek leaves the queue as it is; neither failed scan asked for the service.
        assertNull(shadowOf(app).peekNextStartedService())
        // Only the expected text leads on to the confirmation dialog and the service start.
        scan("https://goo.gl/Vn1wCQ")
        Act.dialogButton("Sim")
        startedService("br.com.garnovio.japassou.action.start")
        // The times screen shows its cancel button once sharing has started.
        assertTrue(times.findViewById<View>(R.id.main_fab_cancel).isShown)
    }

    // ---- The stop reasons of the location service ----

    @Test
    fun sharingStopsForEachReason() {
        // The splash screen is launched and followed first, so the app has gone through its
        // opening screen before any service runs.
        val splash = AppHost.launch(SplashActivity::class.java)
        AppHost.follow(splash)
        Act.signIn(uid)
        Act.grant(ACCESS_FINE_LOCATION)
        // Registered on the default EventBus for this test only; the finally block unregisters it
        // even when an assert fails.
        val stops = Stops()
        EventBus.getDefault().register(stops)
        try {
            // Puts the share the service is to publish in App().internal.sharedData, starts the
            // service, and returns it once the share's direction is on the server.
            fun share(id: String): LocationService {
                App().internal.sharedData = SharedData(company = "STADTBUS", service = "COM", direction = "BAIRRO-CENTRO",
                        days = "UTE", line = "SB10", hour = "10:00", id = id, users = mutableMapOf(uid to SharedUserData()))
                val service = runService(Intent(app, LocationService::class.java).setAction("br.com.garnovio.japassou.action.start"))
                AppHost.waitFor("the share of $id") { Act.fb("GET", "shares/stadtbus/$id/direction") != "null" }
                return service
            }
            // Checks one stop: exactly this reason and no other, the service stopped by itself,
            // the share gone from the server; the list is then emptied for the next case.
            fun stopped(reason: Int, id: String, service: LocationService) {
                AppHost.waitFor("stop reason $reason") { stops.reasons.isNotEmpty() }
                assertEquals(listOf(reason), stops.reasons)
                assertTrue(shadowOf(service).isStoppedBySelf)
                AppHost.waitFor("share $id removed") { Act.fb("GET", "shares/stadtbus/$id") == "null" }
                stops.reasons.clear()
            }
            // 2: as many negatives as negativatesThreshold (3).
            var s = share("s2")
            // Three votes against the user's share written straight to the server.
            Act.fb("PUT", "shares/stadtbus/s2/users/$uid/negativates", """{"u1":false,"u2":false,"u3":false}""")
            // A fix after the votes makes the service handle its share again, and it stops with
            // reason 2.
            locate(-29.66, -51.14)
            stopped(2, "s2", s)
            // Two negatives are not enough; the admin's one stops it (4), before the count.
            s = share("s4")
            Act.fb("PUT", "shares/stadtbus/s4/users/$uid/negativates", """{"u1":false,"u2":false}""")
            locate(-29.66, -51.14)
            // Waits until this fix has been handled, so the empty list below shows two votes were
            // not enough, not that the check has not run yet.
            AppHost.waitFor("the position pushed") { Act.fb("GET", "shares/stadtbus/s4/users/$uid/lat") == "-29.66" }
            assertTrue(stops.reasons.isEmpty())
            // The third vote, from the admin uid with true, is the one that stops this share.
            Act.fb("PUT", "shares/stadtbus/s4/users/$uid/negativates", """{"u1":false,"u2":false,"admin-standin-uid":true}""")
            // A new position so the service handles the share once more.
            locate(-29.67, -51.14)
            stopped(4, "s4", s)
            // 0: more than notInVehicleThreshold (10) confident readings out of a vehicle in a row;
            // a still reading or a low-confidence one starts the count again.
            s = share("s0")
            // Ten confident readings of walking are not more than the threshold of 10.
            repeat(10) { s.onActivityUpdated(DetectedActivity(DetectedActivity.ON_FOOT, 90)) }
            // A still reading starts the count over.
            s.onActivityUpdated(DetectedActivity(DetectedActivity.STILL, 90))
            repeat(10) { s.onActivityUpdated(DetectedActivity(DetectedActivity.ON_FOOT, 90)) }
            // So does a walking reading with low confidence (50).
            s.onActivityUpdated(DetectedActivity(DetectedActivity.ON_FOOT, 50))
            repeat(10) { s.onActivityUpdated(DetectedActivity(DetectedActivity.ON_FOOT, 90)) }
            // Lets any posted stop arrive before asserting there was none: after the last reset
            // only 10 confident readings came.
            AppHost.idle()
            assertTrue(stops.reasons.isEmpty())
            // The eleventh confident reading in a row is more than 10, and the share stops with
            // reason 0.
            s.onActivityUpdated(DetectedActivity(DetectedActivity.ON_FOOT, 90))
            stopped(0, "s0", s)
            // 1: a position after maxTimeToShare minutes (here a setting of 0), paused or not.
            App().firebase.settings.maxTimeToShare = 0
            s = share("s1")
            // Lets the clock move on from the share's start before the fix comes.
            Thread.sleep(5)
            // Even while a still bus has paused the share.
            s.updateShare = false
            locate(-29.66, -51.14)
            stopped(1, "s1", s)
            // 3: the "Parar" action of the notification.
            App().firebase.settings.maxTimeToShare = 120
            s = share("s3")
            // The same stop intent the notification's action sends, given by hand with start id 2.
            s.onStartCommand(Intent(app, LocationService::class.java).setAction("br.com.garnovio.japassou.action.stop"), 0, 2)
            stopped(3, "s3", s)
            val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The sharing notification is gone once the service stops.
            assertTrue(shadowOf(manager).allNotifications.isEmpty())
        } finally {
            EventBus.getDefault().unregister(stops)
        }
    }

    // ---- Find a bus someone shares and vote it down ----

    @Test
    fun findASharedBusAndVoteItDown() {
        Act.grant(ACCESS_FINE_LOCATION)
        // Another user signs in; the share under test belongs to the user in uid.
        Act.signIn("uid-bia", "bia@mail.example", "Bia")
        val company = Act.openCompany("STADTBUS")
        var times = Act.stadtbusTimes(company = company)
        val h = current(times)
        // The share's timeout is a minute ahead, so the share counts as live.
        val inAMinute = System.currentTimeMillis() + 60_000
        // A share with one sharer, written straight to the server with activity 0 and sharedBy 1.
        Act.fb("PUT", "shares/stadtbus/${h.id}", """{"direction":"BAIRRO-CENTRO","service":"COM","days":"UTE","line":"SB10","hour":"${h.hour}",
            "users":{"$uid":{"lat":-29.6734,"lng":-51.1379,"activity":0,"sharedBy":1,"timeout":$inAMinute}}}""")
        // The list entry that tells the times screen a share exists.
        Act.fb("PUT", "shares/list/stadtbus/con/${h.id}", "true")
        // The screen read the shares when it opened, before these writes, so it offers no find
        // button yet.
        assertFalse(rowButton(times, h.hour, R.id.horariorow_btn_find).isShown)
        // Back to the line list and the same line again: the screen now knows the share.
        times = Act.reopen(company, times)
        rowButton(times, h.hour, R.id.horariorow_btn_find).performClick()
        val find = AppHost.follow(times) as FindActivity
        assertEquals(h.hour, find.findViewById<TextView>(R.id.location_hour).text.toString())
        assertEquals("BAIRRO-CENTRO", find.findViewById<TextView>(R.id.location_direction).text.toString())
        // Lets 15 s of the find screen's timers run so it fetches the sharer's position.
        AppHost.idle(15_000)
        AppHost.waitFor("the sharer's marker") { AppHost.map(find).markers.any { it.position.latitude == -29.6734 } }
        // The snippet counts the sharers; here one.
        assertEquals("1 usuário(s)", AppHost.map(find).markers.last().snippet)
        // Activity 0 of the sharer shows as walking.
        assertEquals("Andando", find.findViewById<TextView>(R.id.location_activity).text.toString())
        find.findViewById<View>(R.id.location_btn_negativate).performClick()
        Act.dialogButton("Sim")
        // The vote is kept under the sharer's negativates, keyed by the voter's uid, with false
        // for a user who is not the admin.
        AppHost.waitFor("the negative on the server") { Act.fb("GET", "shares/stadtbus/${h.id}/users/$uid/negativates/uid-bia") == "false" }
    }

    // ---- Set and cancel an alarm 15 minutes before a departure ----

    @Test
    fun setAndCancelAnAlarm() {
        Act.signIn(uid)
        val times = Act.stadtbusTimes()
        val h = current(times)
        // The first departure at least 40 minutes after h, whose alarm 15 minutes earlier is still
        // ahead today.
        val later = schedules(times).first { minutes(it.hour) >= minutes(h.hour) + 40 }
        val alarms = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        // The time of day of hour on the day days from today, with seconds and millis zeroed:
        // at("10:05", 0) is 10:05:00.000 today.
        fun at(hour: String, days: Int) = Calendar.getInstance().apply {
            set(Calendar.HOUR_OF_DAY, minutes(hour) / 60); set(Calendar.MINUTE, minutes(hour) % 60)
            set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0); add(Calendar.DAY_OF_MONTH, days)
        }.timeInMillis
        // The days string has one flag per weekday from Sunday on; a weekday gives Monday to
        // Friday, a Saturday only the last flag, a Sunday only the first.
        val days = when (Calendar.getInstance()[Calendar.DAY_OF_WEEK]) {
            Calendar.SUNDAY -> "1000000"; Calendar.SATURDAY -> "0000001"; else -> "0111110"
        }
        // A departure whose alarm time has passed rings tomorrow; a later one today.
        for ((s, day) in listOf(h to 1, later to 0)) {
            rowButton(times, s.hour, R.id.horariorow_btn_notification).performClick()
            AppHost.idle()
            // Exactly one scheduled alarm carries this departure's id in its alarm extra.
            val alarm = alarms.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getStringExtra("alarm")!!.contains(s.id) }
            // It rings 15 minutes before the departure: for later at 11:00 today, at 10:45; 999 ms
            // of slack covers the rounding.
            assertEquals(s.hour, (at(s.hour, day) - 15 * 60_000).toDouble(), alarm.triggerAtTime.toDouble(), 999.0)
            AppHost.waitFor("the alarm on the server") { Act.fb("GET", "users/$uid/alarms/${s.id}/days") == "\"$days\"" }
            // The server keeps the departure's time, not the ringing time.
            assertEquals(at(s.hour, day).toDouble(), Act.fb("GET", "users/$uid/alarms/${s.id}/hour").toDouble(), 999.0)
            // The row's alarm button marks an alarm that is set with the description *.
            assertEquals("*", rowButton(times, s.hour, R.id.horariorow_btn_notification).contentDescription)
        }
        // A second click on the same button cancels h's alarm.
        rowButton(times, h.hour, R.id.horariorow_btn_notification).performClick()
        AppHost.waitFor("the alarm gone from the server") { Act.fb("GET", "users/$uid/alarms/${h.id}") == "null" }
        assertEquals(1, alarms.scheduledAlarms.size)
        // The user's alarms are keyed by the departure id.
        assertEquals(setOf(later.id), App().user.alarms.keys)
    }

    // ---- List, sort, toggle days and delete alarms ----

    @Test
    fun manageMyAlarms() {
        // Tomorrow at whole minutes, so every alarm is still ahead.
        val base = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }
        // Sets the hour on the shared base and reads its millis at once, so each call gives that
        // hour tomorrow.
        fun hour(h: Int) = base.apply { set(Calendar.HOUR_OF_DAY, h); set(Calendar.MINUTE, 0) }.timeInMillis
        // Written before signing in, so the alarms come to the app with the user.
        Act.fb("PUT", "users/$uid/alarms", """{
            "a1":{"company":"STADTBUS","alarmID":7500001,"hour":${hour(9)},"line":"Centro","service":"COM","days":"0111110"},
            "a2":{"company":"SOGIL","alarmID":7500002,"hour":${hour(7)},"line":"Vila Nova","service":"COM","days":"1000000"},
            "a3":{"company":"TRANSBUS","alarmID":7500003,"hour":${hour(8)},"line":"Avenida","service":"COM","days":"0000001"}}""")
        Act.signIn(uid)
        val main = Act.main()
        main.findViewById<View>(R.id.main_notifications).performClick()
        val screen = AppHost.follow(main) as NotificationsActivity
        val list = screen.findViewById<RecyclerView>(R.id.main_notifications_list)
        // Lays the list out and reads the line name of each child; children with no line label are
        // left out.
        fun lines(): List<String> {
            AppHost.lay(list)
            return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.notificationrow_line)?.text?.toString() }
        }
        assertEquals(setOf("Vila Nova", "Centro", "Avenida"), lines().toSet())
        // Sorted by line name.
        clickText(screen.window.decorView, "LINHA")
        assertEquals(listOf("Avenida", "Centro", "Vila Nova"), lines())
        // Sorted by company name, whose alphabetical order puts the 7:00 alarm first, then the
        // 9:00 one, then the 8:00 one.
        clickText(screen.window.decorView, "EMPRESA")
        assertEquals(listOf("Vila Nova", "Centro", "Avenida"), lines())
        // Sorted by hour: 7:00, 8:00, then 9:00.
        clickText(screen.window.decorView, "HORA")
        assertEquals(listOf("Vila Nova", "Avenida", "Centro"), lines())
        // Monday on, Sunday off for the Sogil alarm (the first row).
        val row = { i: Int -> AppHost.lay(list); list.getChildAt(i + 1) }
        // Days of this alarm start as 1000000: Monday on gives 1100000, and then Sunday off gives
        // 0100000.
        row(0).findViewById<View>(R.id.notificationrow_days_seg).performClick()
        row(0).findViewById<View>(R.id.notificationrow_days_dom).performClick()
        AppHost.waitFor("the days on the server") { Act.fb("GET", "users/$uid/alarms/a2/days") == "\"0100000\"" }
        // The delete button removes the alarm from the server and from the list.
        row(0).findViewById<View>(R.id.notificationrow_del).performClick()
        AppHost.waitFor("the alarm deleted") { Act.fb("GET", "users/$uid/alarms/a2") == "null" }
        assertEquals(listOf("Avenida", "Centro"), lines())
        assertEquals(setOf("a1", "a3"), App().user.alarms.keys)
    }

    // ---- The alarm rings, moves to the next day, and is scheduled again at boot ----

    @Test
    fun alarmRingsAndIsRescheduled() {
        Act.signIn(uid)
        AppHost.follow(AppHost.launch(SplashActivity::class.java))
        // The index of today's flag in a days string, Sunday being 0.
        val today = Calendar.getInstance()[Calendar.DAY_OF_WEEK] - 1
        // Half an hour ahead, so each alarm rings in 15 minutes.
        val hour = System.currentTimeMillis() + 30 * 60_000
        fun alarm(id: String, alarmID: Int, days: String) = AlarmBase().apply {
            this.id = id; this.alarmID = alarmID; company = "STADTBUS"; line = "Centro"; service = "COM"
            this.hour = hour; this.days = days
        }
        // Only today's flag set: on a Tuesday, index 2, this is 0010000.
        val ringing = alarm("r1", 7500011, "0000000".replaceRange(today, today + 1, "1"))
        // Every flag but today's.
        val silent = alarm("r2", 7500012, "1111111".replaceRange(today, today + 1, "0"))
        val manager = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
        val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        val vibrator = shadowOf(app.getSystemService(Context.VIBRATOR_SERVICE) as android.os.Vibrator)
        // Alarms are told apart by the request code of their PendingIntent, which is the alarmID.
        fun scheduled(a: AlarmBase) = manager.scheduledAlarms.single { shadowOf(it.operation).requestCode == a.alarmID }
        for (a in listOf(ringing, silent)) {
            // Schedules the alarm with AlarmManager; alarmAdd then keeps it in the user's alarms.
            a.notificationCreate(app)
            App().user.alarmAdd(a)
            assertEquals(hour - 15 * 60_000, scheduled(a).triggerAtTime)
        }
        // Today's flag off: no sound, no notification, but the next day's alarm is set.
        fun ring(a: AlarmBase) {
            // Calls the receiver with the intent the scheduled PendingIntent holds, as
            // AlarmManager would when it fires.
            AlarmReceiver().onReceive(app, shadowOf(scheduled(a).operation).savedIntent)
            AppHost.idle()
        }
        ring(silent)
        // With today's flag off nothing is started.
        assertNull(shadowOf(app).peekNextStartedService())
        // It is still moved a day on: the same ringing time tomorrow.
        assertEquals(hour + 24 * 3_600_000 - 15 * 60_000, scheduled(silent).triggerAtTime)
        // Today's flag on: it vibrates, plays the sound and posts the notification.
        ring(ringing)
        // The ringing alarm vibrates for 250 ms.
        assertEquals(250L, vibrator.milliseconds)
        // Takes every queued service start, in order: the sound first, then the notification.
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertEquals(listOf(AlarmSoundService::class.java.name, AlarmNotificationService::class.java.name), started.map { it.component!!.className })
        // The notification service is run by hand with the intent the app asked for.
        Robolectric.buildService(AlarmNotificationService::class.java, started[1]).create().startCommand(0, 1)
        AppHost.waitFor("the alarm's notification") { notifications.getNotification(ringing.alarmID) != null }
        val n = notifications.getNotification(ringing.alarmID)
        assertEquals("STADTBUS", shadowOf(n).contentTitle.toString())
        assertTrue(shadowOf(n).contentText.toString().startsWith("Centro "))
        // Tapping the notification opens the main screen.
        val open = shadowOf(n.contentIntent).savedIntent
        assertEquals(MainActivity3::class.java.name, open.component!!.className)
        assertEquals(hour + 24 * 3_600_000 - 15 * 60_000, scheduled(ringing).triggerAtTime)
        assertEquals(AlarmReceiver::class.java.name, shadowOf(scheduled(ringing).operation).savedIntent.component!!.className)
        // The server's hour moves on by a day as well.
        AppHost.waitFor("the moved hour on the server") { Act.fb("GET", "users/$uid/alarms/r1/hour") == "${hour + 24 * 3_600_000}" }

        // At boot the alarms are read again and scheduled (an alarm already past moves a day on).
        manager.scheduledAlarms.forEach { (app.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(it.operation) }
        // Puts r2's hour in the past, a minute ago.
        App().user.alarms.getValue("r2").hour = System.currentTimeMillis() - 60_000
        // The boot broadcast reads the alarms again and schedules both.
        JPReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        AppHost.waitFor("both alarms scheduled again") { manager.scheduledAlarms.size == 2 }
        // r2, already past, is set a day on: a minute ago plus 24 h less 15 minutes, within 5 s.
        assertEquals((System.currentTimeMillis() - 60_000 + 24 * 3_600_000 - 15 * 60_000).toDouble(), scheduled(silent).triggerAtTime.toDouble(), 5_000.0)
    }

    // ---- The live bus position on the Find screen ----

    @Test
    fun busPositionOnTheMap() {
        Act.grant(ACCESS_FINE_LOCATION)
        val times = Act.stadtbusTimes()
        val h = current(times)
        // The row's GPS button is waited for before it is clicked.
        AppHost.waitFor("the gps button of the bus on its way") { rowButton(times, h.hour, R.id.horariorow_btn_gps).isShown }
        rowButton(times, h.hour, R.id.horariorow_btn_gps).performClick()
        val find = AppHost.follow(times) as StadtbusFindActivity
        val map = AppHost.map(find)
        // Markers with type 0 in their InfoWindowData are buses; type 1 are the line's stops.
        fun buses() = map.markers.filter { (it.tag as? InfoWindowData)?.type == 0 }
        AppHost.waitFor("the bus marker") { buses().isNotEmpty() }
        // One polyline draws the line's track.
        assertEquals(1, map.polylines.size)
        assertEquals(listOf("canudos", "av. pedro adams filho", "centro"),
                map.markers.mapNotNull { (it.tag as? InfoWindowData)?.takeIf { d -> d.type == 1 }?.linha })
        val first = buses()
        // The info of each bus ends with the stop it heads for.
        assertTrue(first.all { (it.tag as InfoWindowData).linha.endsWith(") Centro") })
        // On the line's track, between its ends.
        assertTrue(first.all { it.position.latitude in -29.6783..-29.6583 && it.position.longitude in -51.1509..-51.1309 })
        // The timer (10 s) fetches the positions again and puts new markers in place of the old ones.
        AppHost.idle(10_100)
        // Every bus marker now is a new one.
        AppHost.waitFor("the refreshed markers") { buses().isNotEmpty() && buses().none { it in first } }
        assertTrue(map.markers.none { it in first })
        // The times screen's refresh that fails (no server) still starts its timer over.
        StandInServer.stop()
        AppHost.idle(10_100)
        // The progress is below 9 000 again, so its bar has started over.
        AppHost.waitFor("the bar starting over") { times.findViewById<android.widget.ProgressBar>(R.id.stadtbus_times_progress).progress < 9_000 }
    }

    // ---- The line's route; the departure's itinerary ----

    @Test
    fun routeAndItinerary() {
        Act.grant(ACCESS_FINE_LOCATION)
        val times = Act.stadtbusTimes()
        val h = current(times)
        // Tapping the row's terminals area opens a dialog with the departure's itinerary.
        Act.hourRow(list(times), h.hour).findViewById<View>(R.id.horariorow_terminals_container).performClick()
        AppHost.idle()
        val dialog = Act.dialogs().last()
        // Laid out so the dialog's texts can be read.
        AppHost.lay(dialog.window!!.decorView)
        // A title counting the points, then one line per point, upper-cased.
        assertEquals(listOf("Itinerário (3 pontos)", ".: CANUDOS", ".: AV. PEDRO ADAMS FILHO", ".: CENTRO"), AppHost.texts(dialog.window!!.decorView))
        dialog.dismiss()

        rowButton(times, h.hour, R.id.horariorow_btn_route).performClick()
        val routes = AppHost.follow(times) as RoutesActivity
        val map = AppHost.map(routes)
        AppHost.waitFor("the route") { map.polylines.isNotEmpty() }
        // The route runs from latitude -29.6583 to -29.6783, its two ends.
        val route = map.polylines.single().points
        assertEquals(-29.6583, route.first().latitude, 1e-4)
        assertEquals(-29.6783, route.last().latitude, 1e-4)
        // One marker for each point of the itinerary.
        assertEquals(3, map.markers.size)
    }

    // ---- A WhatsApp message to the company ----

    @Test
    fun whatsappMessageToTheCompany() {
        // WhatsApp is installed as a package, so the app sees it on the device.
        shadowOf(app.packageManager).installPackage(android.content.pm.PackageInfo().apply {
            packageName = "com.whatsapp"; applicationInfo = android.content.pm.ApplicationInfo().apply { packageName = "com.whatsapp" }
        })
        // A contacts provider registered for the test that keeps the rows the app inserts.
        val contacts = Robolectric.setupContentProvider(Contacts::class.java, android.provider.ContactsContract.AUTHORITY)
        val company = Act.openCompany("VISATE")
        // Without the contact permissions the screen asks for them and stays open for the message.
        shadowOf(company).clickMenuItem(R.id.menu_action_contact)
        val asking = AppHost.follow(company)
        AppHost.idle()
        assertFalse(asking.isFinishing)
        // The asking screen is closed and the queue cleared, so the second menu click is the one
        // followed.
        asking.finish()
        shadowOf(app).clearNextStartedActivities()
        Act.grant(android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_CONTACTS)
        shadowOf(company).clickMenuItem(R.id.menu_action_contact)
        val screen = AppHost.follow(company) as VisateWhatsappActivity
        AppHost.idle()
        assertTrue(Act.dialogTexts().toString(), Act.dialogTexts().any { it.contains("celular da VISATE") })
        Act.dialogButton("Cadastrar")
        // Phone rows give their number; every other row its given name.
        val added = contacts.rows.map {
            if (it.getAsString(android.provider.ContactsContract.Data.MIMETYPE) == android.provider.ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                it.getAsString(android.provider.ContactsContract.CommonDataKinds.Phone.NUMBER)
            else it.getAsString(android.provider.ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
        }
        // The name row comes first, then the phone.
        assertEquals(listOf("VISATE", "5551990000126"), added)
        assertTrue(lastToast().startsWith("OK, telefone da VISATE adicionado aos contatos."))
        val message = screen.findViewById<android.widget.EditText>(R.id.visate_contact_message)
        screen.findViewById<View>(R.id.visate_contact_btn_send).performClick()
        // An empty message only sets an error on its field, and nothing is started.
        assertEquals("Falta preencher a Mensagem.", message.error?.toString())
        assertNull(shadowOf(screen).peekNextStartedActivity())
        message.setText("O ônibus das 10h")
        screen.findViewById<View>(R.id.visate_contact_btn_send).performClick()
        val sent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, sent.action)
        // The part before the first & is the phone number of the link.
        assertEquals("https://api.whatsapp.com/send?phone=5551990000126", sent.dataString!!.substringBefore("&"))
        // The text parameter, decoded, holds subject, message and a closing line.
        assertEquals("*Assunto*:\nInformações\n\n*Mensagem*:\nO ônibus das 10h\n\n\n\n_enviado via JáPassou?_", sent.data!!.getQueryParameter("text"))
    }

    // ---- The Stadtbus contact form; the company's website ----

    @Test
    fun contactFormAndWebsite() {
        val company = Act.openCompany("STADTBUS")
        shadowOf(company).clickMenuItem(R.id.menu_action_www)
        val web = AppHost.follow(company) as MetroplanWebActivity
        // 200 ms for the web view to load the company's page.
        AppHost.idle(200)
        // The first AdvancedWebView inside the container.
        assertEquals("https://www.stadtbus.example/", shadowOf(web.findViewById<View>(R.id.metroplan_webview_container)
                .let { Act.first(it) { v -> v is AdvancedWebView } as AdvancedWebView }).lastLoadedUrl)
        web.finish()

        shadowOf(company).clickMenuItem(R.id.menu_action_contact)
        val form = AppHost.follow(company) as StadtbusContactActivity
        val text = { id: Int -> form.findViewById<android.widget.EditText>(id) }
        text(R.id.stadtbus_contact_email).setText("ana@mail.example")
        text(R.id.stadtbus_contact_mensagem).setText("Ônibus lotado.")
        form.findViewById<View>(R.id.stadtbus_contact_btn_send).performClick()
        // Without a name the form shows an error and does not send.
        assertEquals("Falta preencher o Nome.", text(R.id.stadtbus_contact_nome).error?.toString())
        assertFalse(form.presenter.sent)
        text(R.id.stadtbus_contact_nome).setText("Ana")
        // The city is filled in too before the second try.
        text(R.id.stadtbus_contact_cidade).setText("Novo Hamburgo")
        form.findViewById<View>(R.id.stadtbus_contact_btn_send).performClick()
        AppHost.waitFor("the form sent") { form.presenter.sent }
    }

    // ---- The Transcal contact form, posted to the company's Contact Form 7 ----

    @Test
    fun transcalContactForm() {
        val company = Act.openCompany("TRANSCAL")
        shadowOf(company).clickMenuItem(R.id.menu_action_contact)
        // The contact menu opens a popup; its SAC e-mail item opens the form.
        AppJobsSupport.popupItem("E-mail (SAC)")
        val form = AppHost.follow(company) as TranscalContactActivity
        val text = { id: Int -> form.findViewById<android.widget.EditText>(id) }
        text(R.id.transcal_contact_email).setText("ana@mail.example")
        text(R.id.transcal_contact_mensagem).setText("Horário das 7h atrasado.")
        form.findViewById<View>(R.id.transcal_contact_btn_send).performClick()
        assertEquals("Falta preencher o Nome.", text(R.id.transcal_contact_nome).error?.toString())
        text(R.id.transcal_contact_nome).setText("Ana")
        form.findViewById<View>(R.id.transcal_contact_btn_send).performClick()
        // The success toast shows once the form is posted.
        AppHost.waitFor("the form sent") { lastToast() == "Agradecemos a sua mensagem. Ela foi enviada." }
    }

    /**
     * Clicks the first shown TextView whose text equals text, ignoring case, found depth-first,
     * then idles 100 ms for the click's work.
     */
    private fun clickText(root: View, text: String) {
        fun find(v: View): View? = when {
            v is TextView && v.isShown && v.text.toString().equals(text, true) -> v
            v is android.view.ViewGroup -> (0 until v.childCount).asSequence().mapNotNull { find(v.getChildAt(it)) }.firstOrNull()
            else -> null
        }
        // Fails listing every text under root.
        var v = find(root) ?: throw AssertionError("no '$text' in ${AppHost.texts(root)}")
        // A label may sit inside a clickable container, so the click goes to the nearest view with
        // a listener, itself or an ancestor.
        while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        v.performClick()
        AppHost.idle(100)
    }

    // ---- The timetable as a PDF, handed to the share sheet ----

    @Test
    fun timetableAsPdf() {
        Act.grant(WRITE_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION)
        // As on a phone: the public folders lie in the external storage, and Download exists.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath())
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs()
        val times = Act.stadtbusTimes()
        val hours = times.filtered.filterIsInstance<Schedule>().map { it.hour }
        shadowOf(times).clickMenuItem(R.id.schedule_action_share)
        var chooser: Intent? = null
        // Each poll drains the queued activity starts and keeps the chooser once found, so it is
        // not lost on a later poll.
        AppHost.waitFor("the share sheet") {
            chooser = generateSequence { shadowOf(times).nextStartedActivityForResult }.map { it.intent }
                    .firstOrNull { it.action == Intent.ACTION_CHOOSER } ?: chooser
            chooser != null
        }
        // The chooser wraps the send intent that carries the PDF.
        val send = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("application/pdf", send.type)
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file lies in Download, named by the URI's last path segment.
        val file = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), uri.lastPathSegment!!)
        assertTrue(file.name, file.name.matches(Regex("jpm_stadtbus_\\d+\\.pdf")))
        // Read as ISO-8859-1, matching PDFWriter's one character per byte, so the accented title
        // reads back as written.
        val pdf = file.readText(Charsets.ISO_8859_1)
        assertTrue(pdf.startsWith("%PDF") && pdf.trimEnd().endsWith("%%EOF"))
        // Each hour is drawn as a text show of the hour followed by ::, as PDFWriter.addText
        // writes it.
        assertTrue(hours.all { pdf.contains("($it::) Tj") })
        assertTrue(pdf.contains("(JáPassou? Metropolitano POA) Tj"))
        // Back from the share sheet, the temporary file is deleted.
        shadowOf(times).receiveResult(chooser, Activity.RESULT_OK, null)
        assertFalse(file.exists())
    }
}
