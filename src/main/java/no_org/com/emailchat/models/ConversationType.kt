package no_org.com.emailchat.models

enum class ConversationType { DM, GROUP, CHANNEL, EMAIL_THREAD }
