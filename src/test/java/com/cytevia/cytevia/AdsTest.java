package com.cytevia.cytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The banner in a game, the full-screen ad at its end, the ad-settings request failing quietly. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    @Test
    public void bannerShowsInAGameAndTheFullScreenAdAtItsEnd() {
        Device.savedGame(0, 0, -1, -2, 0, 10, "c3", -1, "h2", -1, "d4", -2);
        Device.toMenu();
        assertNotNull(Bomda.adView);
        assertEquals(View.GONE, Bomda.adView.getVisibility());
        // the settings request went to a closed port on this machine and left nothing behind
        assertFalse(MainActivity.settings.contains("bomda_date"));
        Device.toLevelChoice();
        Device.toPlayersTurn();
        assertEquals(View.VISIBLE, Bomda.adView.getVisibility());
        assertTrue(Bomda.adView2.isLoaded());
        Device.move("c3", "e5");
        Device.waitForGameForm();
        Device.tap(UI.game_form, UI.game_btns[0]);
        assertTrue(Device.waitFor(() -> Bomda.adView2.getShownCount() == 1, 30000));
        Device.waitForPlayersTurn();
        Device.back();
        assertTrue(Device.waitFor(() -> Bomda.adView.getVisibility() == View.GONE, 20000));
    }
}
