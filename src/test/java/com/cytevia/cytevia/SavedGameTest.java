package com.cytevia.cytevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A saved game resumes; the state is written every 4th move. */
@RunWith(RobolectricTestRunner.class)
public class SavedGameTest {
    private static String[] saved() {
        return MainActivity.settings.getString("SAVE_STATE", "").split(",");
    }

    @Test
    public void savedGameResumesAndIsWrittenEveryFourthMove() {
        Device.savedGame(0, 0, -1, -2, 0, 10, "c3", -1, "e3", -1, "b6", -2, "f6", -2, "h8", -2);
        String before = org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0)
                .getString("SAVE_STATE", null);
        Device.toMenu();
        Device.toLevelChoice();
        Device.toPlayersTurn();
        int[] expected = new int[32];
        expected[EngineTest.sq("c3")] = -1;
        expected[EngineTest.sq("e3")] = -1;
        expected[EngineTest.sq("b6")] = -2;
        expected[EngineTest.sq("f6")] = -2;
        expected[EngineTest.sq("h8")] = -2;
        assertArrayEquals(expected, Game.GameTable.pole);
        Device.move("c3", "d4");
        // move 11 is kept in memory only, move 12 (the computer's) is written
        assertTrue(Device.waitFor(() -> Game.GameAPI.pers == Game.POS_CPU, 10000));
        assertEquals(before, MainActivity.settings.getString("SAVE_STATE", null));
        assertTrue(Device.waitFor(() -> saved()[6].equals("12"), 60000));
        Device.waitForPlayersTurn();
        String[] s = saved();
        assertEquals("1", s[3]);
        for (int i = 0; i < 32; i++) assertEquals(Game.GameTable.pole[i], Integer.parseInt(s[7 + i]));
    }
}
