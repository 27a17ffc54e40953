/*
 * Loses a game on purpose: the player's only man must step where the computer captures it. The
 * test then follows the end of the game into the next one. It checks result -2, saved level
 * position -1, and the player wearing his second garment.
 */
package com.cytevia.cytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A lost game in checkers: the player loses a garment. */
@RunWith(RobolectricTestRunner.class)
public class EndGameLossTest {
    @Test
    public void computerWinsAndThePlayerChangesHisGarment() {
        // h2 can only step to g3, where f4 takes it
        Device.savedGame(0, 0, -1, -2, 0, 10, "h2", -1, "f4", -2, "a7", -2);
        Device.toMenu();
        Device.toLevelChoice();
        Device.toPlayersTurn();
        Device.move("h2", "g3");
        // Step 920 is awaited before the result fields are read.
        assertTrue(Device.waitFor(() -> ScriptManager.ip == 920, 30000));
        assertEquals(-2, Game.SaveState.flag_pred_result);
        assertEquals(-1, Game.SaveState.save_mass[Game.SaveState.SP_LEVEL_POS]);
        Device.waitForGameForm();
        // The first game button goes on past the result. The garment is checked only once the
        // end-game script has reached step 30 or later.
        Device.tap(UI.game_form, UI.game_btns[0]);
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_END_GAME
                && ScriptManager.ip >= 30, 30000));
        assertSame(Game.GameAPI.man_garb[1], Game.GameAPI.man.picman.garb);
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP, 60000));
    }
}
