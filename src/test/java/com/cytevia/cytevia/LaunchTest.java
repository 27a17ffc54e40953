package com.cytevia.cytevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The logo, then Game.Init and the main menu. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void logoThenMainMenu() {
        Device.launch();
        assertTrue(Device.waitFor(() -> Device.screen().frames() > 0, 10000));
        Bitmap logo = Device.screen().frame();
        // the logo's field colour fills the first frame
        assertEquals(0xFF005A46, logo.getPixel(5, 5));
        assertTrue(Device.waitFor(() -> Device.ready() && ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU
                && UI.bmp_state == 2, 30000));
        assertArrayEquals(new String[]{"РУССКИЕ", "ШАШКИ"}, ((UIForm.UILabel) UI.menu_form.views[0]).getText());
        assertArrayEquals(new String[]{"РЕЖИМ : ШАШКИ"}, UI.main_menu_label.getText());
        assertEquals(5, UI.menu_form.col_views);
        assertTrue(MiniMaxThreads.col_threads > 0);
        // the native engine is up: the opening position has seven moves for the player
        Game.GameTable.reset();
        Game.app.set_pars(Game.GameTable.pole, Game.GameTable.pole_dels, -1, null, 0, true);
        assertEquals(7, Game.app.get_mass_hodov(0, -1, -1)[0] >>> 5);
    }
}
