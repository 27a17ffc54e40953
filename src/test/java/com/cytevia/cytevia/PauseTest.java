package com.cytevia.cytevia;

import static org.junit.Assert.assertEquals;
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
        Device.savedGame(0, 0, -1, -2, 0, 10, "c3", -1, "e3", -1, "b6", -2, "f6", -2, "h8", -2);
        Device.toMenu();
        Device.toLevelChoice();
        Device.toPlayersTurn();
        Device.move("c3", "d4");
        Device.waitForPlayersTurn();
        Device.move("e3", "f4");
        // move 12 was written; move 13 is kept in memory only, until the pause writes it
        assertTrue(Device.waitFor(() -> Game.SaveState.save_mass[Game.SaveState.SP_TEK_HOD] >= 13, 10000));
        assertEquals("12", MainActivity.settings.getString("SAVE_STATE", "").split(",")[6]);
        Device.pause();
        assertTrue(Integer.parseInt(MainActivity.settings.getString("SAVE_STATE", "").split(",")[6]) >= 13);
        assertTrue(Bomda.adView.isPaused());
        Device.resume();
        assertFalse(Bomda.adView.isPaused());
        Device.waitForPlayersTurn();
        assertTrue(Game.GameTable.col_hods >= 14);
    }
}
