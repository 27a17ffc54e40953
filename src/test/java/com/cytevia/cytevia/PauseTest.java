package com.cytevia.cytevia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Pause saves the game and pauses the banner; resume goes on. */
@RunWith(RobolectricTestRunner.class)
public class PauseTest {
    @Test
    public void pauseSavesTheGameAndResumeGoesOn() {
        Device.savedGame(0, 0, -1, -2, 0, 10, Device.OPENING);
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
