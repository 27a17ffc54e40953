/*
 * Watches the computer's face frames: slot 7 must change while the level choice stands, then, once
 * a speech cloud shows, slot 8 must be seen both at zero and above zero while the cloud's ip grows
 * by more than two. Last, a cloud built by hand checks its character count and row limit.
 */
package com.cytevia.cytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The characters blink and look around; speech clouds type out with the mouth moving. */
@RunWith(RobolectricTestRunner.class)
public class IdleLifeTest {
    @Test
    public void eyesBlinkAndTheMouthMovesWithTheText() {
        Device.toMenu();
        Device.toLevelChoice();
        PicMan face = Game.GameAPI.cpu.picman;
        int open = face.kadrs[7];
        assertTrue(Device.waitFor(() -> face.kadrs[7] != open, 20000));
        Device.tap(UI.level_form, UI.level_btn);
        assertTrue(Device.waitFor(() -> Device.said(Game.GameAPI.cpu) != null, 30000));
        Clouds.Cloud cloud = Game.GameAPI.cpu.cloud;
        boolean[] mouth = new boolean[2];
        int[] typed = new int[2];
        typed[0] = cloud.ip;
        assertTrue(Device.waitFor(() -> {
            // Math.min folds any frame above zero into index 1, so the two flags record a zero and
            // a nonzero mouth frame.
            mouth[Math.min(1, Game.GameAPI.cpu.picman.kadrs[8])] = true;
            typed[1] = cloud.ip;
            return mouth[0] && mouth[1] && typed[1] > typed[0] + 2;
        }, 10000));
        // a long text, more spaces and rows than any remark, scrolls in one cloud
        String text = String.join(" ", Collections.nCopies(60, "ход"));
        Clouds.Cloud long_cloud = new Clouds.Cloud();
        long_cloud.SetPars(Game.GameAPI.cpu, text, 0, false);
        assertEquals(text.length(), long_cloud.col_s);
        assertEquals(3, long_cloud.max_col_rows);
    }
}
