package com.cytevia.cytevia;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** While the player thinks, the computer walks over his best move or speaks. */
@RunWith(RobolectricTestRunner.class)
public class IdleTest {
    @Test
    public void computerWalksOrSpeaksWhileThePlayerThinks() {
        Device.savedGame(0, 0, -1, -1, 0, 10, "b6", -2, "d6", -2, "f6", -2, "c3", -1, "e3", -1, "g3", -1);
        Device.toMenu();
        Device.toLevelChoice();
        Device.tap(UI.level_form, UI.level_btn);
        Device.waitForPlayersTurn();
        // the last search's caches name the player's best and worst moves
        int best = Game.GameAPI.get_best_user_hod(), bad = Game.GameAPI.get_bad_user_hod();
        assertTrue(best >= 0 && bad >= 0 && best < Game.ui_col_all_hods && bad < Game.ui_col_all_hods);
        assertNotNull(Game.GameAPI.get_user_h0_h1(best));
        float x = Game.GameAPI.cpu.x1;
        assertTrue(Device.waitFor(() -> Game.GameAPI.cpu.x1 != x || Device.said(Game.GameAPI.cpu) != null, 30000));
    }
}
