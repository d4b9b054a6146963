/*
 * Pins the locale to US English through Robolectric's qualifier and checks two formatters. The
 * conversation list timestamp is called inside a composition, and formatFileSize is called
 * directly.
 */
package no_org.com.emailchat.ui.util

import androidx.compose.ui.test.junit4.createComposeRule
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import java.time.ZonedDateTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rUS")
class FormattingTest {
    @get:Rule
    val compose = createComposeRule()

    @Test
    fun conversationListTimestampShowsTimeTodayYesterdayThenShortDate() {
        val zone = ZoneId.systemDefault()
        val today = LocalDate.now(zone)
        val todayMorning = ZonedDateTime.of(today, LocalTime.of(9, 5), zone).toInstant()
        val lateYesterday = ZonedDateTime.of(today.minusDays(1), LocalTime.of(23, 59), zone).toInstant()
        val older = ZonedDateTime.of(LocalDate.of(2024, 3, 7), LocalTime.NOON, zone).toInstant()
        val shown = mutableListOf<String>()
        compose.setContent {
            // Clearing first keeps the list at four entries even if the content recomposes.
            shown.clear()
            listOf(todayMorning, lateYesterday, older, null).forEach {
                shown += formatConversationListTimestamp(it)
            }
        }
        // waitForIdle lets the first composition finish, so the list is filled before it is read.
        compose.waitForIdle()

        assertTrue(shown[0], shown[0].startsWith("9:05"))
        // A time just before midnight yesterday must read Yesterday, a fixed older day reads as a
        // numeric US short date, and null gives an empty string.
        assertEquals(listOf("Yesterday", "3/7/24", ""), shown.drop(1))
    }

    @Test
    fun fileSizeStepsBy1024AndStaysInGbPastIt() {
        // Worked through: 512 stays in bytes; 1536 / 1024 = 1.5 KB; 5 shl 30 is 5 GB; 2 shl 40 is
        // 2048 GB, which still shows in GB because no larger unit is used.
        assertEquals(
            listOf("512 B", "1.5 KB", "5.0 GB", "2048.0 GB"),
            listOf(512L, 1536L, 5L shl 30, 2L shl 40).map(::formatFileSize),
        )
    }
}
