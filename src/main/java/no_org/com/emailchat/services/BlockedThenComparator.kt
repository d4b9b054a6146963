/*
 * Sorts contact rows by a base comparator and, only on a tie, puts unblocked rows before blocked
 * ones, because false compares below true.
 */
package no_org.com.emailchat.services

import java.util.Comparator

class BlockedThenComparator<T>(
    private val baseComparator: Comparator<AccountContactRow>,
) : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        val baseComparison = baseComparator.compare(lhs as AccountContactRow, rhs as AccountContactRow)
        if (baseComparison != 0) return baseComparison
        return compareValues(lhs.isBlocked, rhs.isBlocked)
    }
}
