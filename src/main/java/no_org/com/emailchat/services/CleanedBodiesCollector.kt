/*
 * Cleans each record's parsed message through the coordinator and cleaner, returning one result
 * per record, in order.
 */
package no_org.com.emailchat.services

internal class CleanedBodiesCollector(
    private val records: List<HydratedMessageRecord>,
    private val coordinator: DataCoordinator,
    private val cleaner: BodyCleaner,
) {
    operator fun invoke(): List<String?> = records.map { record ->
        coordinator.cleanMessageBody(record.parsedMessage, cleaner)
    }
}
