/*
 * On a base-comparator tie, orders contact rows by display name, built from first name, last name
 * and email. Lowercasing with Locale.US keeps case out of the order and avoids locale-specific
 * case rules.
 */
package no_org.com.emailchat.services

import java.util.Comparator
import java.util.Locale

class DisplayNameThenComparator<T>(
    private val baseComparator: Comparator<AccountContactRow>,
) : Comparator<T> {
    override fun compare(lhs: T, rhs: T): Int {
        val baseComparison = baseComparator.compare(lhs as AccountContactRow, rhs as AccountContactRow)
        if (baseComparison != 0) return baseComparison
        val lhsName = ContactName.displayName(lhs.firstName, lhs.lastName, lhs.emailAddress).lowercase(Locale.US)
        val rhsName = ContactName.displayName(rhs.firstName, rhs.lastName, rhs.emailAddress).lowercase(Locale.US)
        return compareValues(lhsName, rhsName)
    }
}
