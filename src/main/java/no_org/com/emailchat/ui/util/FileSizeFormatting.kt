package no_org.com.emailchat.ui.util

import java.util.Locale

/**
 * Formats a byte count using 1024 per step, for example 1536 gives "1.5 KB". Anything past GB
 * stays in GB. Values below 1024 are printed raw, for example "512 B".
 */
fun formatFileSize(bytes: Long): String {
    if (bytes < 1024) return "$bytes B"
    val units = listOf("KB", "MB", "GB")
    var value = bytes.toDouble()
    var index = -1
    while (value >= 1024 && index < units.lastIndex) {
        value /= 1024
        index += 1
    }
    // Locale.US keeps the decimal separator a dot whatever the device locale is.
    return String.format(Locale.US, "%.1f %s", value, units[index])
}
