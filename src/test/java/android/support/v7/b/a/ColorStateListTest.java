/*
 * Checks b.a and b.b under Robolectric. At the run's own SDK level, the test expects the
 * framework's list object itself. With Build.VERSION.SDK_INT forced to 22, it expects a list whose
 * colours match the framework's for each state set, that is reused until the configuration
 * changes, and that falls back or throws for ids that are not selectors. setUp must run before
 * each test so that context and materialText are filled in.
 */
package android.support.v7.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;

import com.norralix.bubbleshoot.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The bundled support-library loader: colour state lists and drawables.
 */
@RunWith(RobolectricTestRunner.class)
public class ColorStateListTest {
    /**
     * ENABLED and DISABLED are state sets passed to getColorForState; DISABLED is empty, so it
     * carries no state_enabled and stands for a view that is not enabled.
     */
    private static final int[] ENABLED = {android.R.attr.state_enabled};
    private static final int[] DISABLED = {};
    private Context context;
    private int materialText;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        // The colour is looked up by name in the android package at run time, not through
        // android.R, and the tests need it to be a selector with a lower alpha when disabled.
        materialText = context.getResources().getIdentifier("primary_text_material_dark", "color", "android");
    }

    /**
     * Rewrites the static SDK_INT, so code that branches on Build.VERSION.SDK_INT takes its pre-23
     * path for the rest of the test.
     */
    private static void belowApi23() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
    }

    @Test
    public void fromApi23TheFrameworkListIsReturned() {
        // Compared by identity: at this level the test expects the very list object the context
        // returns.
        assertSame(context.getColorStateList(materialText), b.a(context, materialText));
    }

    @Test
    public void belowApi23TheSelectorIsInflatedWithStatesAndAlpha() {
        // Read before the SDK is lowered, so this is the reference the result must match.
        ColorStateList framework = context.getColorStateList(materialText);
        belowApi23();
        ColorStateList list = b.a(context, materialText);
        assertEquals(framework.getColorForState(ENABLED, 0), list.getColorForState(ENABLED, 0));
        assertEquals(framework.getColorForState(DISABLED, 0), list.getColorForState(DISABLED, 0));
        // The disabled colour must be more transparent than the enabled one, so each selector
        // item's alpha must be applied, not only its colour.
        assertTrue(Color.alpha(list.getColorForState(DISABLED, 0)) < Color.alpha(list.getColorForState(ENABLED, 0)));
        ColorStateList states = b.a(context, android.R.color.primary_text_dark);
        // A three-state set checks that a selector with several state items resolves the same
        // entry the framework picks.
        int[] pressed = {android.R.attr.state_enabled, android.R.attr.state_window_focused, android.R.attr.state_pressed};
        assertEquals(context.getColorStateList(android.R.color.primary_text_dark).getColorForState(pressed, 0), states.getColorForState(pressed, 0));
    }

    @Test
    public void belowApi23TheListIsCachedPerConfiguration() {
        belowApi23();
        ColorStateList list = b.a(context, materialText);
        // The same id under the same configuration must give back the same object.
        assertSame(list, b.a(context, materialText));
        Resources resources = context.getResources();
        Configuration changed = new Configuration(resources.getConfiguration());
        changed.orientation = Configuration.ORIENTATION_LANDSCAPE;
        resources.updateConfiguration(changed, resources.getDisplayMetrics());
        // After the orientation changes, a new list is expected, so any reuse is tied to the
        // configuration.
        assertNotSame(list, b.a(context, materialText));
    }

    @Test
    public void belowApi23WhatIsNoSelectorFallsBack() {
        belowApi23();
        // A plain colour, not a selector, still gives a list whose default colour is black.
        assertEquals(Color.BLACK, b.a(context, android.R.color.black).getDefaultColor());
        // A layout id is neither a colour nor a selector, so NotFoundException is expected; across
        // both fallback calls, exactly one entry is logged under AppCompatResources.
        assertThrows(Resources.NotFoundException.class, () -> b.a(context, R.layout.main));
        assertEquals(1, ShadowLog.getLogsForTag("AppCompatResources").size());
    }

    @Test
    public void drawableIsLoadedById() {
        // Only checks that something non-null comes back for a framework drawable id.
        assertNotNull(b.b(context, android.R.drawable.star_on));
    }
}
