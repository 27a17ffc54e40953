/*
 * Drives Game.SaveState.add_level_pos directly, without the game loop: each case writes level,
 * position and mode into save_mass, applies one step of +1 or -1, and compares the resulting three
 * values and three flags. The cases show a win raising the position and a loss lowering it, and
 * the level changing past the last garment. They also show nothing changing for a loss at level 0
 * position -2, and the mode flipping when level 2 is passed.
 */
package com.cytevia.cytevia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The level position's rules (SaveState.add_level_pos) that the end of a game rests on. */
@RunWith(RobolectricTestRunner.class)
public class LevelPositionTest {
    @Before
    public void loadCharacters() {
        // one activity for the process, as on a device
        if (Game.app != null) return;
        Game.app = Robolectric.buildActivity(MainActivity.class).create().get();
        PicMan.Init(Game.app);
    }

    /** level, position, mode after the step, then new level, changed cloth, changed mode as 0/1. */
    private static int[] step(int level, int pos, int mode, int add) {
        int[] m = Game.SaveState.save_mass;
        m[Game.SaveState.SP_LEVEL] = level;
        m[Game.SaveState.SP_LEVEL_POS] = pos;
        m[Game.SaveState.SP_ITOG_ALL_HODS] = mode;
        Game.SaveState.add_level_pos(add);
        return new int[]{m[Game.SaveState.SP_LEVEL], m[Game.SaveState.SP_LEVEL_POS], m[Game.SaveState.SP_ITOG_ALL_HODS],
                Game.SaveState.flag_new_level ? 1 : 0, Game.SaveState.flag_change_cloth ? 1 : 0,
                Game.SaveState.flag_change_mode ? 1 : 0};
    }

    @Test
    public void winsWalkHerGarmentsAndLossesHis() {
        assertArrayEquals(new int[]{0, 1, 0, 0, 1, 0}, step(0, 0, 0, 1));
        assertArrayEquals(new int[]{0, -1, 0, 0, 1, 0}, step(0, 0, 0, -1));
        assertArrayEquals(new int[]{1, 3, 0, 0, 1, 0}, step(1, 2, 0, 1));
    }

    @Test
    public void pastTheLastGarmentTheLevelChanges() {
        assertArrayEquals(new int[]{1, 0, 0, 1, 1, 0}, step(0, 2, 0, 1));
        // From level 1 position 3, a win passes the last garment: level 2, position 0, mode
        // unchanged at 1.
        assertArrayEquals(new int[]{2, 0, 1, 1, 1, 0}, step(1, 3, 1, 1));
        assertArrayEquals(new int[]{0, 0, 0, 1, 1, 0}, step(1, -2, 0, -1));
    }

    @Test
    public void levelZeroIsTheFloor() {
        assertArrayEquals(new int[]{0, -2, 0, 0, 0, 0}, step(0, -2, 0, -1));
    }

    @Test
    public void pastTheThirdLevelTheModeFlips() {
        assertArrayEquals(new int[]{0, 0, 1, 1, 1, 1}, step(2, 4, 0, 1));
        assertArrayEquals(new int[]{0, 0, 0, 1, 1, 1}, step(2, 4, 1, 1));
        assertEquals(5, Game.GameAPI.cpu_garbs[2].length);
    }
}
