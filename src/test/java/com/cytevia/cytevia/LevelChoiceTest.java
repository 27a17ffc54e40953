/*
 * Launches with a saved state on level 1 and no game, then opens the level choice and checks its
 * layout: the computer's figure and the play button centred in the middle third of the width, the
 * player hidden, and the label texts and colour. Then Back must return to the main menu.
 */
package com.cytevia.cytevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The level choice with the opponent in her third and the play button under her level. */
@RunWith(RobolectricTestRunner.class)
public class LevelChoiceTest {
    @Test
    public void levelChoiceShowsTheCurrentLevelAndBackReturns() {
        // a returning player on level 1, no game in progress
        Device.pref("SAVE_STATE", "1,0,-1,0,-1,0,0" + ",0".repeat(32));
        Device.toMenu();
        Device.toLevelChoice();
        int third = MainActivity.width / 3;
        // The middle is x1 plus half the scaled width; on an 800-pixel-wide screen third is 266,
        // so the middle must lie between 266 and 532.
        float middle = Game.GameAPI.cpu.x1 + Game.GameAPI.cpu.width * Game.picman_scal / 2;
        assertTrue("cpu at " + middle, middle > third && middle < 2 * third);
        assertFalse(Game.GameAPI.man.visible);
        int button = UI.level_btn.x1 + UI.level_btn.width / 2;
        assertTrue("button at " + button, button > third && button < 2 * third);
        assertEquals(0xFFFF0000, UI.lab_names[1].disabl_text_color);
        assertArrayEquals(new String[]{"ЛЮБА"}, UI.lab_names[0].getText());
        assertArrayEquals(new String[]{"2 разряд"}, UI.lab_descr[1].getText());
        Device.back();
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU && UI.bmp_state == 2, 20000));
    }
}
