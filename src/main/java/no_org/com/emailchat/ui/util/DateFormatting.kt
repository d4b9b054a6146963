package no_org.com.emailchat.ui.util

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import no_org.com.emailchat.R

/**
 * Timestamp of a conversation list row, in the device's zone and locale: the time for today,
 * "Yesterday" for yesterday, else a short date. A conversation without messages shows nothing.
 */
@Composable
fun formatConversationListTimestamp(instant: Instant?): String {
    val yesterday = stringResource(R.string.date_yesterday)
    if (instant == null) return ""
    val zone = ZoneId.systemDefault()
    val dateTime = instant.atZone(zone)
    val today = LocalDate.now(zone)
    return when (dateTime.toLocalDate()) {
        today -> DateTimeFormatter.ofLocalizedTime(FormatStyle.SHORT).format(dateTime)
        today.minusDays(1) -> yesterday
        else -> DateTimeFormatter.ofLocalizedDate(FormatStyle.SHORT).format(dateTime)
    }
}

/**
 * Short date and time in the device's zone and locale, for example "3/7/24, 9:05 AM".
 */
fun formatShortDateTime(instant: Instant): String =
    DateTimeFormatter.ofLocalizedDateTime(FormatStyle.SHORT).format(instant.atZone(ZoneId.systemDefault()))
