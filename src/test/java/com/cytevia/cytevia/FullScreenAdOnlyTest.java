/*
 * Stores ad settings and a one-move win, then checks that launch makes no banner view, that the
 * full-screen ad is loaded by the player's turn, and that it shows once after the game form's
 * first button is tapped.
 */
package com.cytevia.cytevia;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Stored ad settings that turn the banner off and the full-screen ad on. */
@RunWith(RobolectricTestRunner.class)
public class FullScreenAdOnlyTest {
    @Test
    public void fullScreenAdLoadsWithoutTheBanner() {
        Device.pref("bomda0", "banner-unit");
        Device.pref("bomda1", "full-screen-unit");
        Device.pref("bomda2", "0");
        Device.pref("bomda3", "1");
        Device.savedGame(0, 0, -1, -2, 0, 10, "c3", -1, "h2", -1, "d4", -2);
        Device.toMenu();
        assertNull(Bomda.adView);
        Device.toLevelChoice();
        Device.toPlayersTurn();
        assertTrue(Bomda.adView2.isLoaded());
        // c3 jumps d4 to e5, taking the only piece valued -2.
        Device.move("c3", "e5");
        Device.waitForGameForm();
        Device.tap(UI.game_form, UI.game_btns[0]);
        assertTrue(Device.waitFor(() -> Bomda.adView2.getShownCount() == 1, 30000));
    }
}
