package com.cytevia.cytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** In giveaway the side without a move wins; past her last garment comes a new level. */
@RunWith(RobolectricTestRunner.class)
public class GiveawayEndTest {
    @Test
    public void playerWithoutPiecesWinsGiveawayAndReachesTheNextLevel() {
        // c3 must take d4, then f6 must take it back: the player has nothing left and wins
        Device.savedGame(0, 2, -1, -2, 1, 10, "c3", -1, "d4", -2, "f6", -2, "g7", -2);
        Device.toMenu();
        assertEquals("РЕЖИМ : ПОДДАВКИ", UI.main_menu_label.getText()[0]);
        Device.toLevelChoice();
        Device.toPlayersTurn();
        Device.move("c3", "e5");
        assertTrue(Device.waitFor(() -> ScriptManager.ip == 920, 30000));
        assertEquals(-1, Game.SaveState.flag_pred_result);
        assertTrue(Game.SaveState.flag_new_level);
        Device.waitForGameForm();
        Device.tap(UI.game_form, UI.game_btns[0]);
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_END_GAME
                && ScriptManager.ip == 810, 30000));
        assertTrue(Device.said(Game.GameAPI.cpu).contains("Новый уровень!"));
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_LEVEL_SELECT && UI.bmp_state == 2, 30000));
        assertEquals(1, Game.SaveState.save_mass[Game.SaveState.SP_LEVEL]);
        assertEquals(0, Game.SaveState.save_mass[Game.SaveState.SP_LEVEL_POS]);
    }
}
