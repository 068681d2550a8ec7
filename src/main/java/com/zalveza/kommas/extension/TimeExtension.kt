/*
 * Helpers for date strings and timestamps. getMonth, splitDate and splitTime split "-" or ":"
 * separated text into fields, the two formatting functions go through SimpleDateFormat and fall
 * back to 0 or an empty string when parsing fails, and getTimeAgo turns an epoch value into an
 * Indonesian relative-time phrase. The functions share no state.
 */
package com.zalveza.kommas.extension

import android.util.Log

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Reads the second "-" separated field as the month. For example "2021-03-15" gives 3, so the
 * result is "Mar". Empty input gives "-", a number outside 0..12 gives null, and a field that is
 * not numeric throws NumberFormatException.
 */
fun getMonth(datetime: String): String? {
    var month = 0
    if (datetime != "") {
        month = splitDate(datetime)[1].toInt()
    }
    var mm: String? = null
    when (month) {
        0 -> mm = "-"
        1 -> mm = "Jan"
        2 -> mm = "Feb"
        3 -> mm = "Mar"
        4 -> mm = "Apr"
        5 -> mm = "May"
        6 -> mm = "Jun"
        7 -> mm = "Jul"
        8 -> mm = "Aug"
        9 -> mm = "Sep"
        10 -> mm = "Oct"
        11 -> mm = "Nov"
        12 -> mm = "Dec"
    }
    return mm
}

fun splitDate(date: String): List<String> {
    val arrayDate = date.split("-")
    return arrayDate
}

/**
 * The extension and the top-level splitDate would both compile to splitDate(String) on the JVM, so
 * this one needs a distinct JVM name.
 */
@JvmName("splitDateOf")
fun String.splitDate(): List<String> = splitDate(this)

fun splitTime(time: String): List<String> {
    val arrayTime = time.split(":")
    return arrayTime
}

fun formateTimeToMilis(time: String): Long {
    // The pattern has no zone field, so the text is read in the device's default time zone.
    val simpleDateFormat  = SimpleDateFormat("yyyy'-'MM'-'dd'T'HH':'mm':'ss")

    var milis : Long = 0L

    try {
        val date = simpleDateFormat.parse(time)
        Log.d("formatTimeToMilis", "date : " + date)
        milis = date.getTime()
    } catch (e: Exception) {
        e.printStackTrace()
    }

    // Any parse failure leaves the result at 0L, so callers cannot tell a failure apart from the
    // epoch.
    return milis
}

fun formateDateToString(inputFormat: String, outputFormat: String, inputDate: String): String{
    var outputDate = ""
    // Both formats use the Indonesian locale, so month and day names are read and written in
    // Indonesian. Unparseable input returns "".
    val dateInput = SimpleDateFormat(inputFormat, Locale("id"))
    val dateOutput = SimpleDateFormat(outputFormat, Locale("id"))
    try{
        val parsed = dateInput.parse(inputDate)
        outputDate = dateOutput.format(parsed)
    } catch (pe: ParseException){

    }
    return outputDate


}

fun getTimeAgo(milis: Long): String? {
    var time = milis
    var ago: String? = null
    // Values below 1e12 are taken as seconds. For example 1,600,000,000 becomes 1,600,000,000,000
    // ms.
    time = if(time < 1000000000000L) {
        time * 1000
    } else {
        time
    }
    val now = System.currentTimeMillis()
    // Zero, negative or future times return null.
    if (time <= 0 || time > now) {
        return ago
    }

    val diff = now - time
    val diffSeconds = diff / 1000
    val diffMinutes = diff / (60 * 1000)
    val diffHours = diff / (60 * 60 * 1000)
    val diffDays = diff / (24 * 60 * 60 * 1000)
    val diffWeeks = diff / (24 * 60 * 60 * 1000 * 7)
    // average month length in milliseconds
    val diffMonths = (diff / (30.41666666 * (24 * 60 * 60 * 1000))).toLong()
    val diffYears = diff / (365L * 24 * 60 * 60 * 1000)
    // The first unit that is still below 1 picks the text, using the next smaller unit. For
    // example a diff of 90,000 ms gives minutes 1 and hours 0, so the result is "1 menit yang
    // lalu".
    if (diffSeconds < 1) {
        ago = "baru saja"
    } else if (diffMinutes < 1) {
        ago = "$diffSeconds detik yang lalu"
    } else if (diffHours < 1) {
        ago = "$diffMinutes menit yang lalu"
    } else if (diffDays < 1) {
        ago = "$diffHours jam yang lalu"
    } else if (diffWeeks < 1) {
        ago = "$diffDays hari yang lalu"
    } else if (diffMonths < 1) {
        ago = "$diffWeeks minggu yang lalu"
    } else if (diffYears < 1) {
        ago = "$diffMonths bulan yang lalu"
    } else {
        ago = "$diffYears tahun yang lalu"
    }
    return ago
}
