package de.prinotor.cardlink.api

/**
 * The CardLink environments. The server address of each comes from a setting, the system property
 * [settingName] (for example `-Dcardlink.integration.url=http://127.0.0.1:8080`); no address is
 * built in.
 */
enum class SdkEnvironment {
    PRODUCTION,
    INTEGRATION;

    val settingName: String
        get() = "cardlink.${name.lowercase()}.url"

    /**
     * The configured base URL without a trailing slash; throws when the setting is missing.
     */
    val baseUrl: String
        get() = System.getProperty(settingName)?.trimEnd('/')
            ?: throw IllegalStateException("No CardLink server configured: set $settingName")
}
