package ai.juliet.runtime.core.model

import kotlinx.serialization.Serializable

/**
 * Normalized roles for screen elements, independent of specific Android widget classes.
 */
@Serializable
enum class SemanticRole {
    /**
     * Serialized by constant name, so renaming a constant changes the encoded form.
     */
    BUTTON,
    TEXT_INPUT,
    LIST_ITEM,
    IMAGE,
    CONTAINER,
    HEADER,
    CHECKBOX,
    SWITCH,
    TAB,
    DIALOG,
    ICON,
    UNKNOWN
}
