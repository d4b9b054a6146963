/*
 * On a base-comparator tie, puts address-book contacts first: swapping rhs and lhs makes true sort
 * before false.
 */
package no_org.com.emailchat.services

import java.util.Comparator

class FromAddressBookThenComparator<T>(
    private val baseComparator: Comparator<AccountContactRow>,
) : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        val baseComparison = baseComparator.compare(lhs as AccountContactRow, rhs as AccountContactRow)
        if (baseComparison != 0) return baseComparison
        return compareValues(rhs.isFromAddressBook, lhs.isFromAddressBook)
    }
}
