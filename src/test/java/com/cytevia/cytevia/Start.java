package com.cytevia.cytevia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the game and follows a script (not a test): mvn -q test -Dtest=Start -Dscript=FILE.
 * Lines: pref KEY VALUE (before the launch), tap X Y, tap c3, back, wait MS, shot NAME, pause,
 * resume, best (the player's move that the game's last search rates best for him); # starts a
 * comment.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        boolean launched = false;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("script", "script.txt")))) {
            String[] w = line.trim().split("\\s+");
            if (w[0].isEmpty() || w[0].startsWith("#")) continue;
            if (w[0].equals("pref")) {
                Device.pref(w[1], w[2]);
                continue;
            }
            if (!launched) {
                Device.launch();
                launched = true;
            }
            switch (w[0]) {
                case "tap":
                    if (w.length == 2) Device.tap(w[1]);
                    else Device.tap(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                    break;
                case "back": Device.back(); break;
                case "wait": Device.waitMs(Long.parseLong(w[1])); break;
                case "shot": System.out.println("screen " + Device.shot(w[1])); break;
                case "pause": Device.pause(); break;
                case "resume": Device.resume(); break;
                case "best": Device.bestMove(); break;
                default: throw new IllegalArgumentException("unknown line: " + line);
            }
            System.out.println(line.trim() + " -> " + Device.state());
        }
    }
}
