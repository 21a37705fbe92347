package ai.juliet.runtime.core.action

/** Scroll direction for gesture commands. */
enum class ScrollDirection { UP, DOWN, LEFT, RIGHT }
