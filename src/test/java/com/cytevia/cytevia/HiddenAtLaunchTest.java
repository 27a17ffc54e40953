package com.cytevia.cytevia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.SurfaceHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The window hides before the logo could be drawn, and the launch goes on when it shows. */
@RunWith(RobolectricTestRunner.class)
public class HiddenAtLaunchTest {
    @Test
    public void surfaceGoneBeforeTheLogoThenMainMenu() throws InterruptedException {
        Device.controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowScreen.Holder screen = Device.screen();
        // a surface that hands out no canvas yet, then goes
        for (SurfaceHolder.Callback c : screen.callbacks) c.surfaceCreated(screen);
        Thread hide = new Thread(() -> {
            for (SurfaceHolder.Callback c : screen.callbacks) c.surfaceDestroyed(screen);
        });
        hide.start();
        hide.join(5000);
        assertFalse(hide.isAlive());
        screen.create(MainActivity.width, MainActivity.height);
        assertTrue(Device.waitFor(() -> Device.ready() && ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU
                && UI.bmp_state == 2, 30000));
    }
}
