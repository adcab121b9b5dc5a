/*
 * Checks two helpers. findTabByTag returns the first TabConfig with a given tag, or null.
 * FlowRunner.runSequence runs its third and fourth steps only when the second step accepts the
 * first step's value; it runs them at the same time and passes on a failure from either.
 */
package app.tab

import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.ansen.shape.AnsenTextView
import com.norvovia.TestBackend
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TabsAndFlowsTest {
    @Test
    fun theFirstTabWithATagWins() {
        val context = TestBackend.context()
        fun tab(tag: String) = TabConfig(tag, 1, 2, ImageView(context), AnsenTextView(context), { Fragment() })
        val tabs = listOf(tab("home"), tab("mine"), tab("home"))
        assertSame(tabs[0], tabs.findTabByTag("home"))
        assertNull(tabs.findTabByTag("mall"))
    }

    @Test
    fun runSequenceRunsStep3AndStep4TogetherOnlyWhenStep2Agrees() = runBlocking {
        val ran = mutableListOf<String>()
        FlowRunner.runSequence({ 5 }, { it > 9 }, { ran += "step3" }, { ran += "step4" })
        assertEquals(emptyList<String>(), ran)
        val step4Started = CompletableDeferred<Int>()
        // Step 3 waits for a value that step 4 supplies only once it starts, so this call finishes
        // only if both steps run concurrently.
        FlowRunner.runSequence({ 5 }, { true }, { ran += "step3 after step4 got ${step4Started.await()}" }, { step4Started.complete(it) })
        assertEquals(listOf("step3 after step4 got 5"), ran)
        val failed = runCatching {
            // Step 4 never completes, so the call can end only through step 3's error.
            FlowRunner.runSequence({ 1 }, { true }, { error("step3 failed") }, { CompletableDeferred<Unit>().await() })
        }
        assertTrue(failed.exceptionOrNull() is IllegalStateException)
    }
}
