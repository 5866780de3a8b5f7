/*
 * Turns raw values into display text: digits-only phone numbers, capitalised full dates,
 * locale-aware dates and times with today and yesterday labels, and message bodies. Message bodies
 * are Base64-decoded through KeyUtils, then rendered as HTML or plain spans by MIME type.
 * getTextToCopy builds on formatMessageByMimeType and skips PNG parts.
 */
package com.melrinia.vestochka.utils

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.SpannedString
import android.text.format.DateFormat
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.Locale

object FormatUtils {
    /**
     * Drops every non-digit, e.g. "+1 (23) 4-5" becomes "12345"; input with no digits gives an
     * empty string.
     */
    fun formatPhone(phone: String) = phone.replace("[^0-9]".toRegex(), "")

    fun formatCalendarWithWeek(calendar: Calendar): String = SimpleDateFormat(
        "EEEE, dd MMMM yyyy", Locale.getDefault()
    ).format(calendar.timeInMillis).let {
        // Upper-cases only the first character, which matters in locales whose weekday names are
        // lowercase.
        it.substring(0, 1).uppercase(Locale.getDefault()) + it.substring(1)
    }

    fun formatDateRelative(context: Context, dateTime: Date): String {
        val calendarDate = Calendar.getInstance()
        calendarDate.time = dateTime
        val calendarTomorrow = Calendar.getInstance()
        calendarTomorrow.set(Calendar.MILLISECOND, 0)
        calendarTomorrow.set(Calendar.SECOND, 0)
        calendarTomorrow.set(Calendar.MINUTE, 0)
        calendarTomorrow.set(Calendar.HOUR_OF_DAY, 0)
        calendarTomorrow.add(Calendar.DAY_OF_MONTH, 1)
        val calendarToday = calendarTomorrow.clone() as Calendar
        calendarToday.add(Calendar.DAY_OF_MONTH, -1)
        // Example: now is 15 March 10:00, so tomorrow is 16 March 00:00 and today is 15 March
        // 00:00. A date of 14 March 23:00 fails both checks and lands in the yesterday branch. A
        // date of 16 March 08:00 is shown as a plain date.
        return if (calendarDate >= calendarTomorrow)
        // Вернет дату в зависимости от настроек локализации
            DateFormat.getDateFormat(context).format(dateTime) else if (calendarDate >= calendarToday
        ) {
            // The label is looked up by the resource name "today", so a string resource must exist
            // under exactly that name.
            context.getString(
                context.resources
                    .getIdentifier(
                        "today",
                        "string", context.packageName
                    )
            )
        } else {
            val calendarYesterday = calendarToday.clone() as Calendar
            calendarYesterday.add(Calendar.DAY_OF_MONTH, -1)
            if (calendarDate >= calendarYesterday) {
                context.getString(
                    context.resources
                        .getIdentifier(
                            "yesterday",
                            "string", context.packageName
                        )
                )
            } else {
                // Вернет дату в зависимости от настроек локализации
                DateFormat.getDateFormat(context).format(dateTime)
            }
        }
    }

    fun formatDateMonth(context: Context, dateTime: Date): String =
        // Вернет дату в зависимости от настроек локализации
        DateFormat.getMediumDateFormat(context).format(dateTime)

    fun formatTimeRelative(context: Context, dateTime: Date): String =
        // Вернет дату в зависимости от настроек локализации
        DateFormat.getTimeFormat(context).format(dateTime)

    /**
     * Any MIME type other than text/html is shown without markup. In both branches the message is
     * first Base64-decoded, or kept as is if it is not Base64.
     */
    fun formatMessageByMimeType(message: String, mimeType: String): Spanned = when (mimeType) {
        "text/html" -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(KeyUtils.decodeMessage(message), Html.FROM_HTML_MODE_LEGACY)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(KeyUtils.decodeMessage(message))
        }
        else -> SpannedString(KeyUtils.decodeMessage(message))
    }

    fun getTextToCopy(message: Collection<Pair<String, String>>): ArrayList<Spanned> {
        // Parts typed image/png are left out, and the remaining parts keep their order.
        return message.filterNot { it.second == "image/png" }.map {
            formatMessageByMimeType(it.first, it.second)
        } as ArrayList<Spanned>
    }
}
