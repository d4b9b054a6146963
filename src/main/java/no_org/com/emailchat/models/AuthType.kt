/*
 * Two ways to authenticate: OAuth2 or an app password.
 */
package no_org.com.emailchat.models

enum class AuthType { OAUTH2, APP_PASSWORD }
