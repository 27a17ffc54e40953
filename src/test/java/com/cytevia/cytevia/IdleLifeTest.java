package com.cytevia.cytevia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the characters blink and look around; speech clouds type out with the mouth moving. */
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
            mouth[Math.min(1, Game.GameAPI.cpu.picman.kadrs[8])] = true;
            typed[1] = cloud.ip;
            return mouth[0] && mouth[1] && typed[1] > typed[0] + 2;
        }, 10000));
    }
}
