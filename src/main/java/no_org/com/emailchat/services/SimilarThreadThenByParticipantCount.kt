/*
 * Wraps a comparator and breaks its ties by participant email count, larger first; for example,
 * equal scores with 5 and 3 participants put the 5 first.
 */
package no_org.com.emailchat.services

internal class SimilarThreadThenByParticipantCount<T>(
    private val thenByDescending: Comparator<Pair<GroupCandidate, T>>,
) : Comparator<Pair<GroupCandidate, T>> {
    override fun compare(
        lhs: Pair<GroupCandidate, T>,
        rhs: Pair<GroupCandidate, T>,
    ): Int {
        val result = thenByDescending.compare(lhs, rhs)
        if (result != 0) {
            return result
        }
        return compareValues(
            rhs.first.participantEmails.size,
            lhs.first.participantEmails.size,
        )
    }
}
