/*
 * Checks that the packed asset files hold every picture and sound the game loads, and that each
 * person and garment pairing builds into a character that can play each named animation. The
 * activity is only created, and Game.app and PicMan are set up from it. PicMan.pimg is loaded from
 * IMG.bin before any character is built. The pictures are then read from PICS.bin and the sounds
 * located in SNDS.bin.
 */
package com.cytevia.cytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The packs hold every name the game asks for, and every character of the game builds and moves. */
@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
    @Test
    public void everyPictureSoundAndCharacterIsThere() throws Exception {
        // Only create() runs, not setup(). Game.app is pointed at this activity for the code under
        // test.
        Game.app = Robolectric.buildActivity(MainActivity.class).create().get();
        PicMan.Init(Game.app);
        PicMan.pimg = new PackIMG(MainActivity.assets, "IMG.bin", true);
        PackIMG pics = new PackIMG(MainActivity.assets, "PICS.bin", false);
        for (Bitmap b : pics.getImages(new String[]{"cell_0.png", "cell_1.png", "fig_0.png", "fig_1.png", "fig_2.png",
                "fig_3.png", "bang.png", "man_shadow.png", "mainmenu.jpg", "fon0.jpg", "fon1.jpg", "fon2.jpg"}, false))
            assertNotNull(b);
        // sound_files is a private static field, so it is read by reflection with a null receiver.
        Field f = Game.class.getDeclaredField("sound_files");
        f.setAccessible(true);
        String[] sounds = (String[]) f.get(null);
        int[][] offs = new PackIMG(MainActivity.assets, "SNDS.bin", false).get_offsets_and_sizes(sounds);
        // Null entries in the list are skipped. Every named sound must sit past offset 0 in
        // SNDS.bin and be larger than 44 bytes.
        for (int i = 0; i < sounds.length; i++)
            if (sounds[i] != null) assertTrue(sounds[i], offs[i][0] > 0 && offs[i][1] > 44);
        PicMan.Person[][] persons = {Game.GameAPI.man_pers, Game.GameAPI.cpu_pers[0], Game.GameAPI.cpu_pers[1],
                Game.GameAPI.cpu_pers[2]};
        PicMan.Garb[][] garbs = {Game.GameAPI.man_garb, Game.GameAPI.cpu_garbs[0], Game.GameAPI.cpu_garbs[1],
                Game.GameAPI.cpu_garbs[2]};
        String[] anims = {"WALK", "WALK2", "WALK+HANDS", "SIT_DOWN", "DESPAIR", "DESPAIR+HANDS", "DONT-KNOW", "ПЛЕЧИ",
                "HAND_WIN", "JUMP", "JUMP2", "JUMP+HANDS"};
        // persons[l][k] is paired with garbs[l][k], the player's row first and then the three
        // computer rows, so each garment row needs at least as many entries as its person row.
        for (int l = 0; l < persons.length; l++)
            for (int k = 0; k < persons[l].length; k++) {
                PicMan pm = new PicMan(persons[l][k], garbs[l][k], null, null);
                // Each of slots 0 to 9 needs a frame entry in bt9 and every image in imgs loaded.
                // A missing image is reported under that slot's file name.
                for (int slot : new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9}) {
                    assertNotNull("slot " + slot, pm.bt9[slot]);
                    for (Bitmap b : pm.imgs[slot]) assertNotNull(pm.bt9[slot].filename, b);
                }
                // These two calls run in the same order as in drawing, so main_bmp exists for the
                // height check.
                pm.RecalcCanvasSize_ONE_CALL_FROM_DRAW();
                pm.Rebuild_ONE_CALL();
                assertTrue(pm.main_bmp.getHeight() > 100);
                for (String a : anims) assertEquals(a, 0, pm.testAnimation(PicMan.findAnimation(a)));
            }
    }
}
