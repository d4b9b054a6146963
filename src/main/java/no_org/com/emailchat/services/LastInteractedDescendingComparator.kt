/*
 * Orders contact rows by last interaction time, newest first, by passing rhs before lhs.
 */
package no_org.com.emailchat.services

import java.util.Comparator

class LastInteractedDescendingComparator<T> : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int =
        compareValues(
            (rhs as AccountContactRow).lastInteractedAt,
            (lhs as AccountContactRow).lastInteractedAt,
        )
}
