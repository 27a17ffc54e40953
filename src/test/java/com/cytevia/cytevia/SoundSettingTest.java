package com.cytevia.cytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCloseGuard;

import java.util.Arrays;

/** The sound button toggles, is saved, and sounds load, unload and play or not. */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingTest {
    private static void offOn(boolean on) {
        UIForm.UIButton sound = (UIForm.UIButton) UI.menu_form.views[3];
        Device.tap(UI.menu_form, sound);
        int color = on ? 0xFF000000 : 0xFFCCCCCC;
        assertTrue(Device.waitFor(() -> sound.enabl_text_color == color, 5000));
        assertEquals(on ? 1 : 0, Game.SaveState.game_settings[Game.SaveState.GS_SOUNDS]);
        assertEquals((on ? "1" : "0") + ",1,1", MainActivity.settings.getString("GAME_SETTINGS", null));
        Device.toLevelChoice();
        if (on) assertNotEquals(0, Game.playSound(3, 0, 1f));
        else assertEquals(0, Game.playSound(3, 0, 1f));
        Device.back();
        assertTrue(Device.waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU && UI.bmp_state == 2, 20000));
    }

    @Test
    public void soundButtonTogglesSavesAndLoads() {
        Device.toMenu();
        assertEquals(1, Game.SaveState.game_settings[Game.SaveState.GS_SOUNDS]);
        offOn(false);
        offOn(true);
        offOn(false);
        offOn(true);
        // every load closed the sound pack's file it opened
        assertEquals(0, ShadowCloseGuard.getErrors().stream()
                .filter(t -> Arrays.toString(t.getStackTrace()).contains("Game.InitSound")).count());
    }
}
