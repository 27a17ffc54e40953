package com.cytevia.cytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Back during a game stops the search and brings back the level choice. */
@RunWith(RobolectricTestRunner.class)
public class BackTest {
    @Test
    public void backStopsTheSearchAndReturnsToTheLevelChoice() {
        // the opening position with the computer to move at her largest search
        Device.savedGame(2, 4, -1, -1, 0, 10, Device.OPENING);
        Device.toMenu();
        Device.toLevelChoice();
        Device.tap(UI.level_form, UI.level_btn);
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP && Game.show_progress
                && MiniMaxThreads.col_running.get() > 0, 30000));
        Device.waitMs(300);
        Device.back();
        assertTrue(Device.waitFor(() -> MiniMaxThreads.col_running.get() == 0, 3000));
        assertTrue(Game.app.get_progress() < 100);
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_LEVEL_SELECT && UI.bmp_state == 2, 20000));
        assertFalse(Game.show_progress);
        assertEquals(View.GONE, Bomda.adView.getVisibility());
    }
}
