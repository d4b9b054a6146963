package no_org.com.emailchat.services

import java.util.Properties

/**
 * The Google OAuth client of this build. oauth.properties beside this class is filled from the
 * pom at build time: the redirect scheme is the manifest placeholder appAuthRedirectScheme that
 * AppAuth's redirect activity listens on, the client id the property oauth.googleAndroidClientId.
 */
class OAuthConfiguration(
    val googleAndroidClientId: String,
    val googleAndroidRedirectScheme: String,
) {
    companion object {
        private const val RESOURCE_NAME = "oauth.properties"

        /**
         * Throws OAuthConfigurationInvalid when the file is missing or a value is blank.
         */
        fun load(): OAuthConfiguration {
            val properties = OAuthConfiguration::class.java.getResourceAsStream(RESOURCE_NAME)
                ?.use { stream -> Properties().apply { load(stream) } }
                ?: throw AuthError.OAuthConfigurationInvalid("$RESOURCE_NAME is missing from the build.")
            fun value(name: String): String = properties.getProperty(name)?.trim()?.takeIf { it.isNotEmpty() }
                ?: throw AuthError.OAuthConfigurationInvalid("The Google OAuth setting $name is not configured.")
            return OAuthConfiguration(
                googleAndroidClientId = value("googleAndroidClientId"),
                googleAndroidRedirectScheme = value("googleAndroidRedirectScheme"),
            )
        }
    }
}
