package no_org.com.emailchat.models

/** No kind of opt-out is written yet; rows are only cleared with their account. */
enum class ConversationOptOutType
