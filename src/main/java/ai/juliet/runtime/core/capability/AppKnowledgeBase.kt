/*
 * Holds a package-keyed table of app profiles that the capability planners read to pick selectors
 * for search, chat input, send and attach controls. The constructor seeds it through
 * registerProfile, the same method callers use later to add or replace entries. Lookups go by
 * exact package through getProfile, by a loose name match through findProfileByName, or by
 * category through getAllMessagingPackages. All three read one mutable map, so any later
 * registration changes what every lookup returns.
 */
package ai.juliet.runtime.core.capability

import ai.juliet.runtime.core.action.ElementSelector
import ai.juliet.runtime.core.model.SemanticRole

class AppKnowledgeBase {
    /**
     * Keyed by package name, so a second profile with the same package replaces the first. It is
     * declared above the init block because Kotlin runs property initializers and init blocks in
     * source order, and the seeding calls need the map to exist.
     */
    private val profiles = mutableMapOf<String, AppProfile>()

    /**
     * Selector arguments left out here take AppProfile's defaults, and those defaults are what the
     * planners receive for that control.
     */
    init {
        // Initialize common profiles
        registerProfile(AppProfile(
            packageName = "com.whatsapp",
            displayName = "WhatsApp",
            category = AppCategory.MESSAGING,
            chatInputSelector = ElementSelector(role = SemanticRole.TEXT_INPUT),
            sendButtonSelector = ElementSelector(contentDescription = "send", role = SemanticRole.BUTTON),
            searchButtonSelector = ElementSelector(contentDescription = "search", role = SemanticRole.BUTTON),
            attachButtonSelector = ElementSelector(queryText = "Attach")
        ))
        
        // Same selectors as WhatsApp, but lookups key on the exact package, so the business
        // variant needs its own entry.
        registerProfile(AppProfile(
            packageName = "com.whatsapp.w4b",
            displayName = "WhatsApp Business",
            category = AppCategory.MESSAGING,
            chatInputSelector = ElementSelector(role = SemanticRole.TEXT_INPUT),
            sendButtonSelector = ElementSelector(contentDescription = "send", role = SemanticRole.BUTTON),
            searchButtonSelector = ElementSelector(contentDescription = "search", role = SemanticRole.BUTTON),
            attachButtonSelector = ElementSelector(queryText = "Attach")
        ))

        // Telegram's controls are matched by visible text rather than by content description.
        registerProfile(AppProfile(
            packageName = "org.telegram.messenger",
            displayName = "Telegram",
            category = AppCategory.MESSAGING,
            chatInputSelector = ElementSelector(role = SemanticRole.TEXT_INPUT),
            sendButtonSelector = ElementSelector(queryText = "Send", role = SemanticRole.BUTTON),
            searchButtonSelector = ElementSelector(queryText = "Search", role = SemanticRole.BUTTON),
            attachButtonSelector = ElementSelector(queryText = "Attach")
        ))

        registerProfile(AppProfile(
            packageName = "org.thunderdog.challegram",
            displayName = "Telegram X",
            category = AppCategory.MESSAGING,
            chatInputSelector = ElementSelector(role = SemanticRole.TEXT_INPUT),
            sendButtonSelector = ElementSelector(queryText = "Send", role = SemanticRole.BUTTON),
            searchButtonSelector = ElementSelector(queryText = "Search", role = SemanticRole.BUTTON),
            attachButtonSelector = ElementSelector(queryText = "Attach")
        ))

        // Shares the display name Telegram with org.telegram.messenger, which was registered
        // earlier, so a name lookup for "telegram" never returns this entry.
        registerProfile(AppProfile(
            packageName = "org.telegram.messenger.web",
            displayName = "Telegram",
            category = AppCategory.MESSAGING,
            chatInputSelector = ElementSelector(role = SemanticRole.TEXT_INPUT),
            sendButtonSelector = ElementSelector(queryText = "Send", role = SemanticRole.BUTTON)
        ))

        // No search selector is set, so planSendMessage with a recipient taps AppProfile's default
        // search selector for this app.
        registerProfile(AppProfile(
            packageName = "com.google.android.apps.messaging",
            displayName = "Messages",
            category = AppCategory.MESSAGING,
            chatInputSelector = ElementSelector(role = SemanticRole.TEXT_INPUT),
            sendButtonSelector = ElementSelector(contentDescription = "send", role = SemanticRole.BUTTON)
        ))
        
        // Default package of Media.planFindAndSelectMedia, which reads only this profile's search
        // selector.
        registerProfile(AppProfile(
            packageName = "com.google.android.apps.photos",
            displayName = "Photos",
            category = AppCategory.MEDIA,
            searchButtonSelector = ElementSelector(contentDescription = "search")
        ))

        // Filed as BROWSER, so getAllMessagingPackages leaves it out even though it sets a chat
        // input selector.
        registerProfile(AppProfile(
            packageName = "com.android.chrome",
            displayName = "Chrome",
            category = AppCategory.BROWSER,
            chatInputSelector = ElementSelector(role = SemanticRole.TEXT_INPUT)
        ))

        registerProfile(AppProfile(
            packageName = "com.google.android.youtube",
            displayName = "YouTube",
            category = AppCategory.MEDIA,
            searchButtonSelector = ElementSelector(contentDescription = "search", queryText = "Search", role = SemanticRole.BUTTON),
            chatInputSelector = ElementSelector(role = SemanticRole.TEXT_INPUT)
        ))

        registerProfile(AppProfile(
            packageName = "com.google.android.apps.maps",
            displayName = "Maps",
            category = AppCategory.UTILITY,
            searchButtonSelector = ElementSelector(contentDescription = "search", queryText = "Search here", role = SemanticRole.BUTTON),
            chatInputSelector = ElementSelector(role = SemanticRole.TEXT_INPUT)
        ))

        // The shutter control is stored in the send slot, the only tap target this profile sets.
        registerProfile(AppProfile(
            packageName = "com.android.camera",
            displayName = "Camera",
            category = AppCategory.MEDIA,
            sendButtonSelector = ElementSelector(contentDescription = "shutter", queryText = "Shutter", role = SemanticRole.BUTTON)
        ))

        // Name and category alone are enough for getProfile and findProfileByName to resolve the
        // app.
        registerProfile(AppProfile(
            packageName = "com.android.settings",
            displayName = "Settings",
            category = AppCategory.SYSTEM
        ))

        registerProfile(AppProfile(
            packageName = "com.spotify.music",
            displayName = "Spotify",
            category = AppCategory.MEDIA,
            searchButtonSelector = ElementSelector(contentDescription = "search", queryText = "Search", role = SemanticRole.BUTTON),
            chatInputSelector = ElementSelector(role = SemanticRole.TEXT_INPUT)
        ))

        // Categorised as MESSAGING, so it is returned by getAllMessagingPackages alongside the
        // chat apps.
        registerProfile(AppProfile(
            packageName = "com.instagram.android",
            displayName = "Instagram",
            category = AppCategory.MESSAGING,
            chatInputSelector = ElementSelector(role = SemanticRole.TEXT_INPUT),
            sendButtonSelector = ElementSelector(contentDescription = "send", queryText = "Send", role = SemanticRole.BUTTON),
            searchButtonSelector = ElementSelector(contentDescription = "search", queryText = "Search and explore", role = SemanticRole.BUTTON)
        ))

        // Registered after Spotify, so findProfileByName("music") resolves to com.spotify.music
        // through the package substring test.
        registerProfile(AppProfile(
            packageName = "com.google.android.apps.youtube.music",
            displayName = "YouTube Music",
            category = AppCategory.MEDIA,
            searchButtonSelector = ElementSelector(contentDescription = "search", queryText = "Search", role = SemanticRole.BUTTON),
            chatInputSelector = ElementSelector(role = SemanticRole.TEXT_INPUT)
        ))

        registerProfile(AppProfile(
            packageName = "com.google.android.calculator",
            displayName = "Calculator",
            category = AppCategory.UTILITY
        ))

        registerProfile(AppProfile(
            packageName = "com.google.android.deskclock",
            displayName = "Clock",
            category = AppCategory.UTILITY
        ))

        registerProfile(AppProfile(
            packageName = "com.google.android.calendar",
            displayName = "Calendar",
            category = AppCategory.UTILITY
        ))

        registerProfile(AppProfile(
            packageName = "com.google.android.apps.nbu.files",
            displayName = "Files",
            category = AppCategory.UTILITY
        ))

        registerProfile(AppProfile(
            packageName = "com.google.android.dialer",
            displayName = "Phone",
            category = AppCategory.UTILITY,
            searchButtonSelector = ElementSelector(contentDescription = "search", queryText = "Search contacts", role = SemanticRole.BUTTON)
        ))

        registerProfile(AppProfile(
            packageName = "com.google.android.contacts",
            displayName = "Contacts",
            category = AppCategory.UTILITY,
            searchButtonSelector = ElementSelector(contentDescription = "search", queryText = "Search contacts", role = SemanticRole.BUTTON)
        ))

        registerProfile(AppProfile(
            packageName = "com.google.android.keep",
            displayName = "Keep Notes",
            category = AppCategory.UTILITY
        ))

        registerProfile(AppProfile(
            packageName = "com.android.vending",
            displayName = "Play Store",
            category = AppCategory.SYSTEM,
            searchButtonSelector = ElementSelector(contentDescription = "search", queryText = "Search Google Play", role = SemanticRole.BUTTON)
        ))
    }

    /**
     * mutableMapOf gives a LinkedHashMap, so replacing a package keeps its original position; that
     * order decides which match findProfileByName returns first.
     */
    fun registerProfile(profile: AppProfile) {
        profiles[profile.packageName] = profile
    }

    /**
     * Exact, case-sensitive key match; the planners treat null as an unknown app and build a
     * fallback profile.
     */
    fun getProfile(packageName: String): AppProfile? = profiles[packageName]
    
    fun findProfileByName(appName: String): AppProfile? {
        // Only the query is normalised: " Chrome " becomes "chrome", while stored names are
        // lowercased at comparison time.
        val normalizedName = appName.lowercase().trim()
        // Returns the first profile, in registration order, that passes either test, so "youtube"
        // gives com.google.android.youtube by display name.
        return profiles.values.firstOrNull { 
            // Display names must match whole, but package names match by substring, so "google"
            // hits com.google.android.apps.messaging, the first Google package registered.
            it.displayName.lowercase() == normalizedName || 
            it.packageName.contains(normalizedName) 
        }
    }

    /**
     * Rebuilt from the live map on each call, so later registrations are included; with the seeded
     * data this yields the WhatsApp, Telegram and Messages packages plus Instagram, in
     * registration order.
     */
    fun getAllMessagingPackages(): Set<String> {
        return profiles.values.filter { it.category == AppCategory.MESSAGING }.map { it.packageName }.toSet()
    }
}
