package no_org.com.emailchat.services

internal class SimilarThreadThenById<T>(
    private val thenBy: Comparator<Pair<GroupCandidate, T>>,
) : Comparator<Pair<GroupCandidate, T>> {
    override fun compare(
        o: Pair<GroupCandidate, T>,
        o1: Pair<GroupCandidate, T>,
    ): Int {
        val result = thenBy.compare(o, o1)
        if (result != 0) {
            return result
        }
        // Ties fall back to the conversation id compared as text, ascending, so equal candidates
        // still get a fixed order.
        return compareValues(
            o.first.conversation.id.toString(),
            o1.first.conversation.id.toString(),
        )
    }
}
