package no_org.com.emailchat.services

internal class SimilarThreadThenByParticipantCount<T>(
    private val thenByDescending: Comparator<Pair<GroupCandidate, T>>,
) : Comparator<Pair<GroupCandidate, T>> {
    override fun compare(
        o: Pair<GroupCandidate, T>,
        o1: Pair<GroupCandidate, T>,
    ): Int {
        val result = thenByDescending.compare(o, o1)
        if (result != 0) {
            return result
        }
        // The arguments are swapped, so on a tie the candidate with more participant emails sorts
        // first.
        return compareValues(
            o1.first.participantEmails.size,
            o.first.participantEmails.size,
        )
    }
}
