/*
 * Starts from two kings and a move count of 40, then plays the player's best moves until the
 * computer offers a draw. The test accepts the offer and checks that the game ends as a draw and
 * that the player's person speaks. ScriptManager's private random source is swapped first, so her
 * choice never falls on declining.
 */
package com.cytevia.cytevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Random;

/** The computer's draw offer, which the player accepts. */
@RunWith(RobolectricTestRunner.class)
public class ComputerDrawOfferTest {
    @Test
    public void computerOffersADrawAndThePlayerAccepts() throws Exception {
        // kings only, the player to move: after his moves the no-capture count reaches 20
        Device.savedGame(2, 0, -1, -2, 0, 40, "c1", 1, "f8", 2);
        Device.toMenu();
        // her coin always says offer
        Field rnd = ScriptManager.class.getDeclaredField("rnd");
        rnd.setAccessible(true);
        // Every nextInt(bound) returns 0, so each roll made through nextInt takes its first
        // outcome.
        rnd.set(null, new Random() {
            @Override
            public int nextInt(int bound) {
                return 0;
            }
        });
        Device.toLevelChoice();
        Device.tap(UI.level_form, UI.level_btn);
        // Each pass plays one move, waits up to 10 s for her turn to start, then up to 60 s for
        // the player's turn to return. Both waits also end as soon as the game form is showing,
        // which stops the loop.
        while (!UI.game_form.runing) {
            Device.waitForPlayersTurn();
            Device.bestMove();
            Device.waitFor(() -> UI.game_form.runing || Game.GameAPI.pers == Game.POS_CPU, 10000);
            Device.waitFor(() -> UI.game_form.runing || Game.GameAPI.pers == Game.POS_USER && ScriptManager.ip == 10, 60000);
        }
        Device.waitForGameForm();
        // The offer arrives once the no-capture count reaches 20, and the second game button then
        // carries the accept text.
        assertEquals(20, Game.GameTable.col_hods_after_srub);
        assertArrayEquals(new String[]{"ПРИНЯТЬ", "НИЧЬЮ"}, UI.game_btns[1].getText());
        Device.tap(UI.game_form, UI.game_btns[1]);
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_END_GAME, 10000));
        // A result of 0 marks the draw, against -2 for a lost game.
        assertEquals(0, Game.SaveState.flag_pred_result);
        assertTrue(Device.waitFor(() -> Device.said(Game.GameAPI.man) != null, 10000));
    }
}
