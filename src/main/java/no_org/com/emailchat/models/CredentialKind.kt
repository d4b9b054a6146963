package no_org.com.emailchat.models

enum class CredentialKind { PASSWORD, OAUTH_TOKEN_SET }
