/*
 * Launches on a 380 by 240 dp landscape screen, checks that ads are switched off with no banner
 * view, and checks that the level choice still opens.
 */
package com.cytevia.cytevia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Screens under 400 dp get no banner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w380dp-h240dp-land-mdpi")
public class NarrowScreenTest {
    @Test
    public void narrowScreenHasNoBanner() {
        Device.toMenu();
        assertFalse(Bomda.show_rekl);
        assertNull(Bomda.adView);
        Device.toLevelChoice();
    }
}
