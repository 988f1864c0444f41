// Stand-in for khronos (package khronos: Dates.today, Duration, Int.hours/minutes, Date + Duration, Date..Date,
// Date.with(...), beginningOfDay/endOfDay, isMonday()..isSunday()), which no registry serves here.
// Works on java.util.Calendar.
package khronos

import java.util.Calendar
import java.util.Date

object Dates {
    /** The current moment. */
    val today: Date
        get() = Date()
}

/** An amount of a Calendar field, e.g. Duration(Calendar.HOUR, 12). */
class Duration(val unit: Int, val value: Int)

val Int.hours: Duration
    get() = Duration(Calendar.HOUR_OF_DAY, this)

val Int.minutes: Duration
    get() = Duration(Calendar.MINUTE, this)

private fun Date.calendar(): Calendar = Calendar.getInstance().also { it.time = this }

operator fun Date.plus(duration: Duration): Date =
    calendar().apply { add(duration.unit, duration.value) }.time

operator fun Date.rangeTo(other: Date): ClosedRange<Date> = object : ClosedRange<Date> {
    override val start: Date = this@rangeTo
    override val endInclusive: Date = other
}

/** A copy of this date with the given fields set; a field left at -1 keeps its value. */
fun Date.with(hour: Int = -1, minute: Int = -1, second: Int = -1): Date = calendar().apply {
    if (hour > -1) set(Calendar.HOUR_OF_DAY, hour)
    if (minute > -1) set(Calendar.MINUTE, minute)
    if (second > -1) set(Calendar.SECOND, second)
}.time

val Date.beginningOfDay: Date
    get() = calendar().apply {
        set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0)
    }.time

val Date.endOfDay: Date
    get() = calendar().apply {
        set(Calendar.HOUR_OF_DAY, 23); set(Calendar.MINUTE, 59); set(Calendar.SECOND, 59); set(Calendar.MILLISECOND, 999)
    }.time

private fun Date.dayOfWeek(): Int = calendar().get(Calendar.DAY_OF_WEEK)

fun Date.isMonday(): Boolean = dayOfWeek() == Calendar.MONDAY
fun Date.isTuesday(): Boolean = dayOfWeek() == Calendar.TUESDAY
fun Date.isWednesday(): Boolean = dayOfWeek() == Calendar.WEDNESDAY
fun Date.isThursday(): Boolean = dayOfWeek() == Calendar.THURSDAY
fun Date.isFriday(): Boolean = dayOfWeek() == Calendar.FRIDAY
fun Date.isSaturday(): Boolean = dayOfWeek() == Calendar.SATURDAY
fun Date.isSunday(): Boolean = dayOfWeek() == Calendar.SUNDAY

// Property forms (used as `Dates.today.isSaturday`); one `import khronos.isSaturday` brings in both forms.
// Their getters get other JVM names so they don't clash with the functions above.
val Date.isSaturday: Boolean
    @JvmName("isSaturdayProperty") get() = isSaturday()

val Date.isSunday: Boolean
    @JvmName("isSundayProperty") get() = isSunday()
