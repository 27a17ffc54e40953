package com.cytevia.cytevia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Her remarks follow the game: three kings against one is Petrov's triangle. */
@RunWith(RobolectricTestRunner.class)
public class RemarksTest {
    @Test
    public void threeKingsAgainstOneIsPetrovsTriangle() {
        Device.savedGame(0, 0, -1, -2, 0, 30, "c1", 1, "f8", 2, "h6", 2, "a7", 2);
        Device.toMenu();
        Device.toLevelChoice();
        Device.tap(UI.level_form, UI.level_btn);
        assertTrue(Device.waitFor(() -> {
            String said = Device.said(Game.GameAPI.cpu);
            return said != null && said.contains("Треугольник Петрова!");
        }, 20000));
    }
}
