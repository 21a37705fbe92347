package ai.juliet.runtime.ui

import ai.juliet.runtime.core.JulietRuntimeCore
import ai.juliet.runtime.core.event.AgentEvent

/** 
 * Simulates an incoming message, logs it and hands it to the coordinator.
 */
suspend fun MainActivity.simulateShopkeeperInquiry(sender: String, messageText: String, pkg: String) {
    // Stamped with the device clock at the moment of simulation.
    val event = AgentEvent.IncomingMessage(
        sender = sender, 
        messageText = messageText, 
        appPackage = pkg, 
        timestamp = System.currentTimeMillis()
    )
    
    // Logged before the hand-off, so the inquiry appears even if handling throws.
    appendExecLog("[INCOMING EVENT] Message on $pkg from $sender")
    appendExecLog("Content: \"$messageText\"")
    
    // Let the coordinator handle the message autonomously
    JulietRuntimeCore.coordinator.handleAutonomousIncomingMessage(event)
}
