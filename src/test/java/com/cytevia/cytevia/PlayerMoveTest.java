package com.cytevia.cytevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The player's touches: selection, a wrong square, a compulsory capture chain that crowns. */
@RunWith(RobolectricTestRunner.class)
public class PlayerMoveTest {
    static int sq(String s) {
        return EngineTest.sq(s);
    }

    @Test
    public void captureChainWithTheSamePieceCrownsAMan() throws Exception {
        Device.savedGame(0, 0, -1, -2, 0, 10, "b2", -1, "h2", -1, "c3", -2, "e5", -2, "g7", -2, "a7", -2);
        Device.toMenu();
        Device.toLevelChoice();
        Device.toPlayersTurn();
        // the capture is compulsory: h2's quiet moves are not offered, b2 is chosen for the player
        assertArrayEquals(new int[]{sq("b2")}, Game.ui_figs);
        assertEquals(sq("b2"), Game.GameAPI.tek_hod0);
        Device.tap("h2");
        Device.waitMs(300);
        assertEquals(-1, Game.GameAPI.tek_hod0);
        java.lang.reflect.Field color = Game.GameTable.class.getDeclaredField("select_color");
        color.setAccessible(true);
        assertEquals(0xFFFF0000, ((int[]) color.get(null))[1]);
        Device.tap("b2");
        Device.waitMs(300);
        assertEquals(sq("b2"), Game.GameAPI.tek_hod0);
        assertArrayEquals(new int[]{sq("d4")}, Game.ui_figs_vars[0]);
        Device.move("b2", "d4");
        Device.waitForPlayersTurn();
        // the chain goes on with the same piece; the jumped piece waits on the board
        assertArrayEquals(new int[]{sq("d4")}, Game.ui_figs);
        assertEquals(-2, Game.GameTable.pole[sq("c3")]);
        Device.move("d4", "f6");
        Device.waitForPlayersTurn();
        Device.move("f6", "h8");
        Device.waitFor(() -> Game.GameAPI.pers == Game.POS_CPU, 10000);
        assertEquals(Game.POS_USER_DAM, Game.GameTable.pole[sq("h8")]);
        Device.waitFor(() -> !Game.GameTable.pole_dels[sq("g7")], 10000);
        for (String s : new String[]{"c3", "e5", "g7"}) {
            assertEquals(0, Game.GameTable.pole[sq(s)]);
            assertFalse(Game.GameTable.pole_dels[sq(s)]);
        }
    }
}
