/*
 * Measures how much two string sets overlap, as intersection size over the smaller set's size.
 */
package no_org.com.emailchat.services

object ParticipantSimilarity {
    const val DEFAULT_THRESHOLD: Double = 0.75

    fun overlapCoefficient(lhs: Set<String>, rhs: Set<String>): Double {
        val denominator = minOf(lhs.size, rhs.size)
        // An empty set yields 0.0; {a,b} against {a,b,c} yields 2/2 = 1.0.
        if (denominator == 0) {
            return 0.0
        }

        val intersection = lhs.intersect(rhs).size.toDouble()
        return intersection / denominator.toDouble()
    }
}
