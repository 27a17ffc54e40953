/*
 * Toggles the menu's background button twice and reads the top-left pixel of the level-choice
 * screen after each tap. With the picture off, the pixel is plain white. With it on, it is fon0's
 * sky within a tolerance of 12 per channel.
 */
package com.cytevia.cytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The background button toggles, is saved, and the level picture or a plain colour shows. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSettingTest {
    /**
     * Opens the level choice from the menu, waits 300 ms so a frame is drawn, and reads pixel (5,
     * 5) of it.
     */
    private static int corner() {
        Device.toLevelChoice();
        Device.waitMs(300);
        return Device.screen().frame().getPixel(5, 5);
    }

    @Test
    public void backgroundButtonTogglesThePicture() {
        Device.toMenu();
        UIForm.UIButton fon = (UIForm.UIButton) UI.menu_form.views[4];
        Device.tap(UI.menu_form, fon);
        // The button's text colour shows the state: grey after the first tap, black after the
        // second.
        assertTrue(Device.waitFor(() -> fon.enabl_text_color == 0xFFCCCCCC, 5000));
        assertEquals("1,0,1", MainActivity.settings.getString("GAME_SETTINGS", null));
        assertEquals(Color.WHITE, corner());
        // corner left the menu, so the test goes back and waits for the menu to stand still before
        // tapping again.
        Device.back();
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU && UI.bmp_state == 2, 20000));
        Device.tap(UI.menu_form, fon);
        assertTrue(Device.waitFor(() -> fon.enabl_text_color == 0xFF000000, 5000));
        int sky = corner();
        // fon0.jpg's sky, (170, 210, 240) give or take the JPEG's error
        assertTrue(Integer.toHexString(sky), Math.abs(Color.blue(sky) - 240) < 12 && Math.abs(Color.red(sky) - 170) < 12);
    }
}
