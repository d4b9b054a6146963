package no_org.com.emailchat.services

import android.util.Patterns

/**
 * Android's address pattern: a local part, "@", and a domain with at least one dot.
 */
val EMAIL_ADDRESS_REGEX: Regex = Patterns.EMAIL_ADDRESS.toRegex()
