package no_org.com.emailchat.services

internal class SimilarThreadDescendingByScore<T> : Comparator<Pair<GroupCandidate, Number>> {
    /**
     * The arguments are swapped so higher scores sort first; scores are compared as doubles.
     */
    override fun compare(
        o: Pair<GroupCandidate, Number>,
        o1: Pair<GroupCandidate, Number>,
    ): Int = compareValues(o1.second.toDouble(), o.second.toDouble())
}
