package ai.juliet.runtime.core.action

import kotlinx.serialization.Serializable

/**
 * System-level control actions.
 */
@Serializable
enum class SystemControlAction {
    /** Open notification panel */
    NOTIFICATIONS,
    /** Open quick settings */
    QUICK_SETTINGS,
    /** Open recents / app switcher */
    RECENTS,
    /** Take a screenshot */
    TAKE_SCREENSHOT,
    /** Lock the screen */
    LOCK_SCREEN,
    /** Increase volume */
    VOLUME_UP,
    /** Decrease volume */
    VOLUME_DOWN,
    /** Mute volume */
    VOLUME_MUTE,
    /** Turn on the torch */
    TORCH_ON,
    /** Turn off the torch */
    TORCH_OFF,
}
