/*
 * Orders candidate/score pairs by score, highest first, comparing the scores as doubles.
 */
package no_org.com.emailchat.services

internal class SimilarThreadDescendingByScore<T> : Comparator<Pair<GroupCandidate, Number>> {
    override fun compare(
        lhs: Pair<GroupCandidate, Number>,
        rhs: Pair<GroupCandidate, Number>,
    ): Int = compareValues(rhs.second.toDouble(), lhs.second.toDouble())
}
