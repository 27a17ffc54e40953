package com.cytevia.cytevia;

import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * The device's part of a run: it launches MainActivity on the landscape screen, makes its surface,
 * and delivers touches, the Back key and the lifecycle. The activity is never destroyed: its
 * onDestroy ends the process.
 */
final class Device {
    static ActivityController<MainActivity> controller;

    private Device() {
    }

    static void pref(String key, String value) {
        SharedPreferences p = RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
        p.edit().putString(key, value).commit();
    }

    static void launch() {
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            System.out.println("thread " + t.getName() + " ended by " + e);
            e.printStackTrace(System.out);
        });
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        screen().create(MainActivity.width, MainActivity.height);
    }

    static ShadowScreen.Holder screen() {
        return ((ShadowScreen) Shadow.extract(MainActivity.MSV)).holder;
    }

    /** Waits, running what the app posted to the main thread meanwhile. */
    static void waitMs(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Waits until cond holds, at most maxMs; returns whether it held. */
    static boolean waitFor(BooleanSupplier cond, long maxMs) {
        long end = System.currentTimeMillis() + maxMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            waitMs(20);
        }
        return true;
    }

    static void tap(float x, float y) {
        MotionEvent e = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        MainActivity.MSV.onTouchEvent(e);
        e.recycle();
    }

    /** The screen point of a board square's centre, e.g. "c3", as the game draws the board. */
    static float[] square(String name) {
        int col = name.charAt(0) - 'a', row = '8' - name.charAt(1);
        float[] p = {(col + 0.5f) * Game.GameTable.cell_w, (row + 0.5f) * Game.GameTable.cell_h};
        Game.GameTable.matrixs[1].mapPoints(p);
        return p;
    }

    static void tap(String square) {
        float[] p = square(square);
        tap(p[0], p[1]);
    }

    static void back() {
        controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    static void pause() {
        controller.pause();
    }

    static void resume() {
        controller.resume();
    }

    static File shot(String name) throws IOException {
        File dir = new File("target/screens");
        dir.mkdirs();
        File f = new File(dir, name + ".png");
        Bitmap frame = screen().frame();
        // the banner is a view of its own above the surface: the device shows both
        android.view.View ad = Bomda.adView;
        if (ad != null && ad.getVisibility() == android.view.View.VISIBLE && ad.getWidth() > 0) {
            android.graphics.Canvas c = new android.graphics.Canvas(frame);
            c.translate(ad.getLeft(), ad.getTop());
            c.clipRect(0, 0, ad.getWidth(), ad.getHeight());
            ad.draw(c);
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            frame.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return f;
    }

    /** Launches and waits for the main menu to stand still. */
    static void toMenu() {
        launch();
        if (!waitFor(() -> ready() && ScriptManager.script_mode == ScriptManager.SCM_MAIN_MENU && UI.bmp_state == 2, 30000))
            throw new AssertionError("no main menu: " + state());
    }

    /** A touch on the middle of a view of a shown form. */
    static void tap(UIForm form, UIForm.UIView v) {
        tap(form.x + v.x1 + v.width / 2f, UI.bmp_y + form.y + v.y1 + v.height / 2f);
    }

    /** From the menu, the first button: the level choice, its form standing still. */
    static void toLevelChoice() {
        tap(UI.menu_form, UI.menu_form.views[2]);
        if (!waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_LEVEL_SELECT && ScriptManager.ip == 20
                && UI.bmp_state == 2, 20000))
            throw new AssertionError("no level choice: " + state());
    }

    /** From the level choice, the play button; waits for the player's turn. */
    static void toPlayersTurn() {
        tap(UI.level_form, UI.level_btn);
        waitForPlayersTurn();
    }

    static void waitForPlayersTurn() {
        if (!waitFor(() -> ScriptManager.script_mode == ScriptManager.SCM_GAME_LOOP && ScriptManager.ip == 10
                && Game.GameAPI.pers == Game.POS_USER && Game.ui_figs != null && !Game.tbl.runing, 60000))
            throw new AssertionError("no player's turn: " + state());
    }

    /** Plays the player's move from-to by touches, e.g. "c3", "d4". */
    static void move(String from, String to) {
        tap(from);
        waitMs(300);
        tap(to);
        if (!waitFor(() -> ScriptManager.ip != 10, 5000)) throw new AssertionError("the move was not taken");
    }

    /** The text of the speech cloud the person shows now, or null. */
    static String said(Game.GamePerson person) {
        for (int i = 0; i < Clouds.col_clds; i++) {
            Clouds.Cloud c = Clouds.clds[i];
            if (c != null && c.runing && c.obj == person) {
                try {
                    java.lang.reflect.Field f = Clouds.Cloud.class.getDeclaredField("chrs");
                    f.setAccessible(true);
                    StringBuilder sb = new StringBuilder();
                    for (char ch : (char[]) f.get(c)) sb.append(ch > 9 ? ch : ' ');
                    return sb.toString();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return null;
    }

    /** The opening position as square and value pairs, for savedGame. */
    static final Object[] OPENING = {"b8", -2, "d8", -2, "f8", -2, "h8", -2, "a7", -2, "c7", -2, "e7", -2, "g7", -2,
            "b6", -2, "d6", -2, "f6", -2, "h6", -2, "a3", -1, "c3", -1, "e3", -1, "g3", -1, "b2", -1, "d2", -1,
            "f2", -1, "h2", -1, "a1", -1, "c1", -1, "e1", -1, "g1", -1};

    /** A saved game in the preferences: level, level position, first move, side that moved last,
     * mode, move count, then pieces as square and value pairs, e.g. "c3", -1. */
    static void savedGame(int level, int pos, int first, int moved, int mode, int moves, Object... pieces) {
        int[] b = new int[32];
        for (int i = 0; i < pieces.length; i += 2) {
            b[EngineTest.sq((String) pieces[i])] = (Integer) pieces[i + 1];
        }
        StringBuilder sb = new StringBuilder(level + "," + pos + "," + first + ",1," + moved + "," + mode + "," + moves);
        for (int v : b) sb.append(',').append(v);
        pref("SAVE_STATE", sb.toString());
    }

    /** Whether Game.Init has run: before that, ScriptManager and UI cannot be loaded. */
    static boolean ready() {
        return Game.fon_menu_spr != null;
    }

    /** The player's move that the last search found best for him, or his first legal move. */
    static void bestMove() {
        int best = Game.GameAPI.get_best_user_hod();
        int[] h = best < 0 ? null : Game.GameAPI.get_user_h0_h1(best);
        if (h == null) h = new int[]{Game.ui_figs[0], Game.ui_figs_vars[0][0]};
        move(EngineTest.name(h[0]), EngineTest.name(h[1]));
    }

    /** Waits for the game form with its buttons to stand still. */
    static void waitForGameForm() {
        if (!waitFor(() -> UI.game_form.runing && UI.bmp_state == 2, 60000))
            throw new AssertionError("no game form: " + state());
    }

    static String state() {
        if (!ready()) return "loading";
        return "script_mode=" + ScriptManager.script_mode + " ip=" + ScriptManager.ip;
    }
}
