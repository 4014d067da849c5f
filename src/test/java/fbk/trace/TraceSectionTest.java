/*
 * Checks TraceSection against Robolectric's trace shadow. Long names are cut to 124 characters
 * plus three dots, plain sections nest and pop in order, and async sections begin and end under
 * the same cut name and cookie.
 */
package fbk.trace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTrace;

@RunWith(RobolectricTestRunner.class)
public class TraceSectionTest {
    private static final String LONG = "x".repeat(200);
    private static final String CUT = "x".repeat(124) + "...";

    @Test
    public void longNamesAreTruncatedAndSectionsPair() {
        try (TraceSection ignored = TraceSection.open(LONG)) {
            TraceSection.begin("short");
            // begin nests a section on top of the one opened by open; end pops back to it, and
            // closing the try pops the last one.
            assertEquals("short", ShadowTrace.getCurrentSections().peek());
            TraceSection.end();
            assertEquals(CUT, ShadowTrace.getCurrentSections().peek());
        }
        assertTrue(ShadowTrace.getCurrentSections().isEmpty());
        assertTrue(ShadowTrace.getPreviousSections().contains(CUT));

        TraceSection.beginWithValue(LONG, 7);
        assertEquals(CUT, ShadowTrace.getCurrentAsyncSections().iterator().next().getSectionName());
        // The end call is given the long name too, and must cut it the same way to match the open
        // async section.
        TraceSection.endWithValue(LONG, 7);
        assertTrue(ShadowTrace.getCurrentAsyncSections().isEmpty());
        assertEquals(CUT, ShadowTrace.getPreviousAsyncSections().iterator().next().getSectionName());
    }
}
