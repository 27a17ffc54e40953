package com.cytevia.cytevia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: pause saves the game and pauses the banner; resume goes on. */
@RunWith(RobolectricTestRunner.class)
public class PauseTest {
    @Test
    public void pauseSavesTheGameAndResumeGoesOn() {
        Device.savedGame(0, 0, -1, -2, 0, 10, "b8", -2, "d8", -2, "f8", -2, "h8", -2, "a7", -2, "c7", -2,
                "e7", -2, "g7", -2, "b6", -2, "d6", -2, "f6", -2, "h6", -2, "a3", -1, "c3", -1, "e3", -1, "g3", -1,
                "b2", -1, "d2", -1, "f2", -1, "h2", -1, "a1", -1, "c1", -1, "e1", -1, "g1", -1);
        Device.toMenu();
        Device.toLevelChoice();
        Device.toPlayersTurn();
        Device.bestMove();
        Device.waitForPlayersTurn();
        Device.bestMove();
        // a move kept in memory only, not on a 4th move that is written anyway
        int[] mass = Game.SaveState.save_mass;
        assertTrue(Device.waitFor(() -> mass[Game.SaveState.SP_TEK_HOD] > 12 && mass[Game.SaveState.SP_TEK_HOD] % 4 != 0, 20000));
        int moves = mass[Game.SaveState.SP_TEK_HOD];
        assertTrue(Integer.parseInt(MainActivity.settings.getString("SAVE_STATE", "").split(",")[6]) < moves);
        Device.pause();
        assertTrue(Integer.parseInt(MainActivity.settings.getString("SAVE_STATE", "").split(",")[6]) >= moves);
        assertTrue(Bomda.adView.isPaused());
        Device.resume();
        assertFalse(Bomda.adView.isPaused());
        Device.waitForPlayersTurn();
        assertTrue(Game.GameTable.col_hods > moves);
    }
}
