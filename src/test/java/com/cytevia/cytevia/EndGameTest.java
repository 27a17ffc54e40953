package com.cytevia.cytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A won game in checkers: the remark, her change of garment, the walk off and back, the next game. */
@RunWith(RobolectricTestRunner.class)
public class EndGameTest {
    @Test
    public void playerWinsAndSheChangesHerGarment() {
        Device.savedGame(0, 0, -1, -2, 0, 10, "c3", -1, "h2", -1, "d4", -2);
        Device.toMenu();
        Device.toLevelChoice();
        Device.toPlayersTurn();
        Device.move("c3", "e5");
        assertTrue(Device.waitFor(() -> ScriptManager.ip == 920, 20000));
        assertEquals(-1, Game.SaveState.flag_pred_result);
        assertEquals(1, Game.SaveState.save_mass[Game.SaveState.SP_LEVEL_POS]);
        assertTrue(Device.said(Game.GameAPI.cpu).contains("Моё поражение!"));
        Device.waitForGameForm();
        Device.tap(UI.game_form, UI.game_btns[0]);
        // she walks off the right edge and comes back in her next garment
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_END_GAME
                && ScriptManager.ip >= 25, 30000));
        assertTrue(Game.GameAPI.cpu.x1 > MainActivity.width);
        assertSame(Game.GameAPI.cpu_garbs[0][1], Game.GameAPI.cpu.picman.garb);
        assertTrue(Device.waitFor(() -> Game.GameAPI.cpu.x1 == Game.GameAPI.pos_scene_x2, 20000));
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP
                && Game.GameTable.pole[0] == Game.POS_CPU, 60000));
        // the first move alternates: the saved game had -1
        assertEquals(-2, Game.GameAPI.first_hod);
    }
}
