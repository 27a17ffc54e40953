package com.cytevia.cytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The computer's move through MiniMaxThreads at the level's size; her capture explodes. */
@RunWith(RobolectricTestRunner.class)
public class ComputerMoveTest {
    @Test
    public void computerSearchesWithAProgressBarAndCaptures() {
        // level 2: the search is large enough for the progress bar; d6 must take c5 or e5
        Device.savedGame(2, 0, -1, -1, 0, 10, "d6", -2, "a7", -2, "h8", -2, "c5", -1, "e5", -1, "c1", -1, "g1", -1);
        Device.toMenu();
        Device.toLevelChoice();
        Device.tap(UI.level_form, UI.level_btn);
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP && Game.show_progress, 20000));
        assertEquals(500000, ScriptManager.iq_int);
        Device.waitForPlayersTurn();
        int men = 0;
        for (int v : Game.GameTable.pole) if (v == -1) men++;
        assertEquals(3, men);
        assertEquals(0, Game.GameTable.pole[EngineTest.sq("d6")]);
        assertEquals(-2, Game.GameTable.pole[EngineTest.sq("b4")] + Game.GameTable.pole[EngineTest.sq("f4")]);
        assertTrue(MiniMaxThreads.by_first_call);
        assertTrue(Game.GameAPI.cpu.get_mood() >= 2);
    }
}
