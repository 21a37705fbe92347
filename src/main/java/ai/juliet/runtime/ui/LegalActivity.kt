/*
 * Builds a scrollable legal and privacy screen entirely in code, with no layout resource. A
 * vertical LinearLayout inside a ScrollView holds a header line, a title, four numbered section
 * headings each followed by a card of body text, and a button that finishes the activity. Headings
 * come from createTextView, which sets the size, optional bold, color and padding on each call.
 * Body text comes from createBodyCard, which gives every card the same size, line spacing, color
 * and rounded, outlined background. All the text is fixed in this code, so changing the
 * disclosures means editing the strings here.
 */
package ai.juliet.runtime.ui

import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class LegalActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A ScrollView accepts only one direct child, so all content goes into the single
        // LinearLayout that is added to it at the end.
        val scrollView = ScrollView(this)
        scrollView.setBackgroundColor(Color.parseColor("#090A0F"))

        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // setPadding takes raw pixels, not dp, so this spacing looks smaller on denser
            // screens.
            setPadding(40, 60, 40, 80)
        }

        // The four trailing numbers are left, top, right and bottom padding. The header gets 10px
        // below it and the title 20px, while section headings use a top padding of 30 to separate
        // them from the card above.
        layout.addView(createTextView("ACME LABS GROUP • NORTHWIND HOLDINGS", 11f, true, "#A78BFA", 0, 0, 0, 10))
        layout.addView(createTextView("Legal, Privacy & Compliance", 22f, true, "#FFFFFF", 0, 0, 0, 20))

        // Accessibility Service Disclosure
        layout.addView(createTextView("1. Google Play Accessibility Service Disclosure", 15f, true, "#C4B5FD", 0, 30, 0, 10))
        // The embedded blank lines split the card into subsections. The bullets are plain
        // characters inside one string, so the whole section renders as a single TextView.
        val a11yDisc = "JJ Juliet AI uses the Android AccessibilityService API strictly to provide autonomous mobile phone operations on behalf of its user.\n\n" +
                "WHAT WE ACCESS:\n" +
                "• On-screen UI elements (buttons, text fields, labels, container hierarchies) to recognize active application interfaces.\n" +
                "• Window state transitions (TYPE_WINDOW_STATE_CHANGED) to detect which application is currently active.\n\n" +
                "HOW IT IS USED:\n" +
                "• To execute user-requested tasks (e.g. searching contacts, opening conversations, typing draft responses, selecting photos).\n" +
                "• To verify that requested actions actually succeeded on screen before completing tasks.\n\n" +
                "WHAT WE NEVER DO:\n" +
                "• We NEVER collect, transmit, or record passwords, banking credentials, credit card details, or sensitive security codes.\n" +
                "• Financial and payment applications (Google Pay, PhonePe, Paytm, Banking apps) are quarantined by our Authority Engine and blocked from automated access.\n" +
                "• Screen contents are processed locally on your phone and NEVER sold, leased, or transmitted to third-party ad networks."
        // The card is added without LayoutParams, so it gets the vertical LinearLayout defaults:
        // full width and wrap-content height.
        layout.addView(createBodyCard(a11yDisc))

        // Notification Service Disclosure
        layout.addView(createTextView("2. Notification Access Disclosure", 15f, true, "#C4B5FD", 0, 30, 0, 10))
        val notifDisc = "JJ Juliet AI requires Notification Listener access exclusively for Mode B (Event-Driven Autonomous Responsibilities).\n\n" +
                "PURPOSE:\n" +
                "• When configured as an autonomous business assistant (e.g. Shopkeeper mode), Juliet inspects incoming notifications from designated apps (WhatsApp, Telegram) to detect customer inquiries regarding products in your catalog.\n" +
                "• If an inquiry matches your business catalog, Juliet autonomously formulates an authorized response within your pre-configured pricing and discount limits.\n\n" +
                "PRIVACY SAFEGUARDS:\n" +
                "• Non-business notifications are disregarded.\n" +
                "• External message contents are treated strictly as UNTRUSTED DATA and are quarantined against prompt injection attempts."
        layout.addView(createBodyCard(notifDisc))

        // Privacy Policy
        layout.addView(createTextView("3. Privacy Policy (Northwind Holdings)", 15f, true, "#C4B5FD", 0, 30, 0, 10))
        val privacyPol = "Entity: Acme Labs Group, a Northwind Holdings enterprise.\n" +
                "Contact: legal@acmelabs.example | juliet.acmelabs.example\n\n" +
                "DATA COLLECTION PRINCIPLES:\n" +
                "1. Zero Unsolicited Data Harvesting: Juliet operates directly inside your phone. Memory, product catalogs, and episodic logs are stored locally.\n" +
                "2. AI Inference Data: When an external model provider (such as Groq LPU) is configured by the user, only compact, token-efficient semantic summaries are sent via encrypted HTTPS solely to reason about the requested action.\n" +
                "3. User Data Control: You can clear episodic memory, reset policies, and revoke all permissions at any time via App Settings."
        layout.addView(createBodyCard(privacyPol))

        // Terms of Service
        layout.addView(createTextView("4. Terms of Service & User Responsibility", 15f, true, "#C4B5FD", 0, 30, 0, 10))
        val tos = "• Autonomous Operation: Juliet acts as an intelligent assistant on your phone. You retain full ownership and ultimate responsibility for communications sent and actions initiated.\n" +
                "• Authority Boundaries: You establish discount limits, prohibited operations, and escalation rules. Juliet will never exceed your designated thresholds without explicit owner approval.\n" +
                "• Emergency Stop: A persistent floating HUD with an emergency STOP button is provided at all times during operation to instantly halt execution.\n" +
                "• Disclaimer of Warranty: The software is provided \"as is\", without warranty of any kind, express or implied."
        layout.addView(createBodyCard(tos))

        // Close Button
        val closeBtn = Button(this).apply {
            text = "Close & Return"
            setTextColor(Color.WHITE)
            setBackgroundColor(Color.parseColor("#7C3AED"))
            // finish() closes this screen and returns to whichever activity started it.
            setOnClickListener { finish() }
        }
        // MATCH_PARENT stretches the button across the layout's width, less the 40px side padding.
        // The margins add 40px above the button and 20px below it.
        val btnParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            setMargins(0, 40, 0, 20)
        }
        layout.addView(closeBtn, btnParams)

        scrollView.addView(layout)
        setContentView(scrollView)
    }

    /**
     * Assigning textSize sets the size in sp, while the padding is in pixels. When isBold is false
     * the default typeface is kept. Color.parseColor throws IllegalArgumentException if colorHex
     * is not a valid color string.
     */
    private fun createTextView(text: String, size: Float, isBold: Boolean, colorHex: String, left: Int, top: Int, right: Int, bottom: Int): TextView {
        return TextView(this).apply {
            this.text = text
            textSize = size
            if (isBold) typeface = Typeface.DEFAULT_BOLD
            setTextColor(Color.parseColor(colorHex))
            setPadding(left, top, right, bottom)
        }
    }

    private fun createBodyCard(content: String): TextView {
        return TextView(this).apply {
            text = content
            textSize = 13f
            // Each line height is scaled by 1.15 and then 6px is added. For example, a 20px line
            // becomes 20 × 1.15 + 6 = 29px.
            setLineSpacing(6f, 1.15f)
            setTextColor(Color.parseColor("#D1D5DB"))
            setPadding(35, 30, 35, 30)
            // A new GradientDrawable is built for each call, so no two cards share one background
            // object. It draws a 1px outline and 16px rounded corners.
            val shape = GradientDrawable().apply {
                setColor(Color.parseColor("#131620"))
                setStroke(1, Color.parseColor("#262B3D"))
                cornerRadius = 16f
            }
            background = shape
        }
    }
}
