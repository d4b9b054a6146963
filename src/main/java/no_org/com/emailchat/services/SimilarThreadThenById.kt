/*
 * Wraps a comparator and breaks its ties by the string form of the conversation id, in ascending
 * order, so candidates that rank equal still sort in a fixed order.
 */
package no_org.com.emailchat.services

internal class SimilarThreadThenById<T>(
    private val thenBy: Comparator<Pair<GroupCandidate, T>>,
) : Comparator<Pair<GroupCandidate, T>> {
    override fun compare(
        lhs: Pair<GroupCandidate, T>,
        rhs: Pair<GroupCandidate, T>,
    ): Int {
        val result = thenBy.compare(lhs, rhs)
        if (result != 0) {
            return result
        }
        return compareValues(
            lhs.first.conversation.id.toString(),
            rhs.first.conversation.id.toString(),
        )
    }
}
