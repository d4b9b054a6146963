/*
 * Lists the four roles that a ParticipantEntity can hold, with no default among them.
 */
package no_org.com.emailchat.models

enum class ParticipantRole { OWNER, ADMIN, MEMBER, SUBSCRIBER }
