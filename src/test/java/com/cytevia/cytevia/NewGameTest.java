package com.cytevia.cytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** A new game: both walk in, the computer says who starts, the board is set, the banner shows. */
@RunWith(RobolectricTestRunner.class)
public class NewGameTest {
    @Test
    public void bothWalkInAndTheComputerStartsAfterThePlayer() {
        // the player started the last game, so the computer starts this one
        Device.pref("SAVE_STATE", "0,0,-2,0,-1,0,0" + ",0".repeat(32));
        Device.toMenu();
        Device.toLevelChoice();
        Device.tap(UI.level_form, UI.level_btn);
        // he comes in from the left, she from the right
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_START_GAME_1
                && Game.GameAPI.man.x1 < 0, 10000));
        assertTrue(Game.GameAPI.man.visible && Game.GameAPI.cpu.visible);
        assertTrue(Device.waitFor(() -> Game.GameAPI.man.x1 == Game.GameAPI.pos_scene_x1, 15000));
        assertTrue(Game.GameAPI.cpu.x1 > MainActivity.width);
        assertTrue(Device.waitFor(() -> Game.GameAPI.cpu.x1 == Game.GameAPI.pos_scene_x2, 15000));
        assertTrue(Device.waitFor(() -> Device.said(Game.GameAPI.cpu) != null, 20000));
        String said = Device.said(Game.GameAPI.cpu);
        assertTrue(said, Arrays.asList(Game.GameAPI.getMassResStr(R.string.i_first)).contains(said.trim()));
        assertEquals(-1, Game.GameAPI.first_hod);
        // the computer's first move, then the player's turn on a full board less nothing
        Device.waitForPlayersTurn();
        assertEquals(1, Game.GameTable.col_hods);
        int[] count = new int[3];
        for (int v : Game.GameTable.pole) count[-v]++;
        assertEquals(12, count[1]);
        assertEquals(12, count[2]);
        assertTrue(Device.waitFor(() -> Bomda.adView.getVisibility() == View.VISIBLE, 5000));
    }
}
