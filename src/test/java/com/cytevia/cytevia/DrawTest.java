package com.cytevia.cytevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's draw offer, answered by the computer's score; an accepted draw replays. */
@RunWith(RobolectricTestRunner.class)
public class DrawTest {
    /** Plays until the player is offered to propose a draw, then proposes it. */
    private static void proposeDraw(int score) {
        while (!(ScriptManager.ip == 810 && UI.game_form.runing)) {
            assertTrue(Device.state(), Device.waitFor(() -> (ScriptManager.ip == 810 && UI.bmp_state == 2)
                    || (ScriptManager.ip == 10 && Game.GameAPI.pers == Game.POS_USER && !Game.tbl.runing), 60000));
            if (ScriptManager.ip == 10) Device.bestMove();
        }
        assertArrayEquals(new String[]{"ПРЕДЛОЖИТЬ", "НИЧЬЮ"}, UI.game_btns[1].getText());
        assertTrue(Game.GameTable.col_hods_after_srub % 10 == 0);
        MiniMaxThreads.last_best_hod_pts = score;
        Device.tap(UI.game_form, UI.game_btns[1]);
    }

    @Test
    public void drawOfferIsRefusedWhenWinningAndAcceptedWhenLosing() {
        // kings only, the computer to move: after her moves the no-capture count reaches 20, 30
        Device.savedGame(2, 0, -1, -1, 0, 40, "c1", 1, "f8", 2);
        Device.toMenu();
        Device.toLevelChoice();
        Device.tap(UI.level_form, UI.level_btn);
        proposeDraw(MiniMaxThreads.WIN_SCORE);
        assertTrue(Device.waitFor(() -> Device.said(Game.GameAPI.cpu) != null, 10000));
        assertEquals(20, Game.GameTable.col_hods_after_srub);
        Device.waitForPlayersTurn();
        proposeDraw(-MiniMaxThreads.WIN_SCORE);
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_END_GAME, 10000));
        assertEquals(0, Game.SaveState.flag_pred_result);
        // the replay: a new game on a full board
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP && Game.GameTable.col_hods == 0
                && Game.GameTable.pole[0] == Game.POS_CPU, 60000));
    }
}
