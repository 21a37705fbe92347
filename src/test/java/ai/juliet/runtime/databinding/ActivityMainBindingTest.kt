/*
 * Checks ActivityMainBinding. inflate must expose the same view objects that findViewById returns
 * from activity_main, and bind on a tree lacking a required view must throw with that view's full
 * resource name. The comparisons are by identity, so a binding that built or looked up a different
 * view fails.
 */
package ai.juliet.runtime.databinding

import ai.juliet.runtime.R
import android.view.LayoutInflater
import android.view.ViewGroup
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ActivityMainBindingTest {
    private val inflater = LayoutInflater.from(RuntimeEnvironment.getApplication())

    @Test
    fun bindGivesEveryViewOfActivityMain() {
        val binding = ActivityMainBinding.inflate(inflater)
        val root = binding.root
        // The layout root is itself one of the bound views.
        assertSame(root, binding.rootLayout)
        assertSame(root.findViewById(R.id.orb_view), binding.orbView)
        assertSame(root.findViewById(R.id.exec_waveform_view), binding.execWaveformView)
        assertSame(root.findViewById(R.id.layout_hub), binding.layoutHub)
        assertSame(root.findViewById(R.id.edit_goal_input), binding.editGoalInput)
        assertSame(root.findViewById(R.id.tv_exec_step_logs), binding.tvExecStepLogs)
        assertSame(root.findViewById(R.id.chip_wifi), binding.chipWifi)
        assertSame(root.findViewById(R.id.btn_hub_legal), binding.btnHubLegal)
    }

    @Test
    fun bindOfATreeMissingAViewNamesItsId() {
        // The layout is inflated without a parent, and then one required view is taken out before
        // bind.
        val root = inflater.inflate(R.layout.activity_main, null)
        val chip = root.findViewById<android.view.View>(R.id.chip_wifi)
        (chip.parent as ViewGroup).removeView(chip)
        val error = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(root) }
        // The message names the id as package:id/name.
        assertEquals("Missing required view with ID: ai.juliet.runtime:id/chip_wifi", error.message)
    }
}
