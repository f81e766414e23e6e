/*
 * Enumerates which transport channels are permitted, each mode carrying its stored string and a
 * display title.
 */
package ru.garvatix.app.data.local

enum class MobileTransportMode(
    val persistedValue: String,
    val title: String,
) {
    API_ONLY(
        persistedValue = "api_only",
        title = "Только основной канал",
    ),
    IMAP_ONLY(
        persistedValue = "imap_only",
        title = "Только резервный канал",
    ),
    AUTO(
        persistedValue = "auto",
        title = "Оба канала (по умолчанию)",
    );

    /**
     * AUTO permits both channels, and only IMAP_ONLY excludes the API.
     */
    val allowsApi: Boolean
        get() = this != IMAP_ONLY

    /**
     * Only API_ONLY excludes IMAP.
     */
    val allowsImap: Boolean
        get() = this != API_ONLY

    companion object {
        fun fromPersistedValue(value: String?): MobileTransportMode {
            return API_ONLY
        }
    }
}
