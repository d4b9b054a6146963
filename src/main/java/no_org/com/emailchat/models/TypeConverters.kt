/*
 * Adds a UUID parse that never throws.
 */
package no_org.com.emailchat.models

import java.util.UUID

/**
 * Any exception raised by UUID.fromString is turned into null.
 */
fun String.toUuidOrNull(): UUID? = runCatching {
    UUID.fromString(this)
}.getOrNull()
