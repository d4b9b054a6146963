/*
 * Wraps a plain lambda in a suspend execute() that simply invokes it.
 */
package no_org.com.emailchat.services

class WithCommandGateAction(private val operation: () -> Any?) {
    suspend fun execute(): Any? = operation()
}
