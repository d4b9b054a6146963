/*
 * Defines three user plan values, with ordinals 0, 1 and 2 in declaration order.
 */
package no_org.com.emailchat.models

enum class UserPlan {
    FREE,
    BASIC,
    PREMIUM,
}
