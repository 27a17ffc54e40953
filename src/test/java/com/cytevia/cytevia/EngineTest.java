/*
 * Exercises move generation and search on a 32-square board, pole, with dels marking pieces
 * already jumped in the current capture chain. Every query first loads the board and side with
 * set_pars. get_mass_hodov then returns a packed list, which MiniMaxThreads.decode_vars unpacks
 * into source and target squares in hds_v0 and hds_v1. Searches call set_pars again with that list
 * and a budget, then call _minimax once per root move. setUp zeroes SP_ITOG_ALL_HODS, which one
 * test sets to 1.
 */
package com.cytevia.cytevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The native engine through MainActivity's methods, called as Game, ScriptManager and MiniMaxThreads do. */
@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    private MainActivity app;
    /**
     * -1 and -2 are men of the two sides, 1 and 2 their kings, and 0 is empty. The index comes
     * from sq.
     */
    private final int[] pole = new int[32];
    /**
     * A true square holds a piece already taken in this chain: it blocks the way and cannot be
     * jumped again.
     */
    private final boolean[] dels = new boolean[32];

    @Before
    public void setUp() {
        app = Robolectric.buildActivity(MainActivity.class).get();
        Game.SaveState.save_mass[Game.SaveState.SP_ITOG_ALL_HODS] = 0;
    }

    /**
     * Rank 8 is row 0, and each row has four dark squares, so col / 2 picks the slot. For example,
     * "c3" gives row 5 and col 2, so 5*4 + 1 = 21.
     */
    static int sq(String name) {
        int col = name.charAt(0) - 'a', row = '8' - name.charAt(1);
        return row * 4 + col / 2;
    }

    /** The opening position, as the game sets it up. */
    private void openingPosition() {
        Game.GameTable.reset();
        System.arraycopy(Game.GameTable.pole, 0, pole, 0, 32);
    }

    /**
     * Takes name and value pairs and writes each value at sq of the name.
     */
    private void put(Object... v) {
        for (int i = 0; i < v.length; i += 2) pole[sq((String) v[i])] = (Integer) v[i + 1];
    }

    /** The moves of side as "from-to" names, in list order. */
    private List<String> moves(int side, int from) {
        // A null list and zero budget only load the board. A from of -1 lists moves for all
        // pieces, any other value only the piece on that square. A null result means no moves and
        // gives an empty list.
        app.set_pars(pole, dels, side, null, 0, true);
        long[] v = app.get_mass_hodov(0, side, from);
        List<String> res = new ArrayList<>();
        if (v == null) return res;
        MiniMaxThreads.decode_vars(v);
        for (int i = 0; i < MiniMaxThreads.hds_v0.length; i++)
            res.add(name(MiniMaxThreads.hds_v0[i]) + "-" + name(MiniMaxThreads.hds_v1[i]));
        return res;
    }

    /**
     * Inverse of sq for dark squares. Rows 0, 2, 4 and 6 start on file b, hence the +1: 21 gives r
     * = 5, c = 2, which is "c3".
     */
    static String name(int i) {
        int r = i / 4, c = (i % 4) * 2 + (r % 2 == 0 ? 1 : 0);
        return "" + (char) ('a' + c) + (char) ('8' - r);
    }

    @Test
    public void openingMovesArePackedByPiece() {
        openingPosition();
        app.set_pars(pole, dels, -1, null, 0, true);
        long[] v = app.get_mass_hodov(0, -1, -1);
        // The first word holds the move count shifted left by 5, seven here, with 4 in the low
        // five bits.
        assertEquals((7L << 5) | 4, v[0]);
        assertFalse(app.get_last_call_srub());
        assertEquals(List.of("a3-b4", "c3-b4", "c3-d4", "e3-d4", "e3-f4", "g3-f4", "g3-h4"), moves(-1, -1));
        assertEquals(List.of("b6-a5", "b6-c5", "d6-c5", "d6-e5", "f6-e5", "f6-g5", "h6-g5"), moves(-2, -1));
    }

    @Test
    public void captureIsCompulsoryAndMenTakeBackward() {
        put("c3", -1, "d4", -2, "g3", -1, "f2", -2);
        // c3 takes d4 forward and g3 takes f2 backward. get_last_call_srub confirms the list is
        // captures only.
        assertEquals(List.of("c3-e5", "g3-e1"), moves(-1, -1));
        assertTrue(app.get_last_call_srub());
        pole[sq("c3")] = 0;
        assertEquals(List.of("g3-e1"), moves(-1, -1));
    }

    @Test
    public void kingFliesAndCapturesFromAfar() {
        put("a1", 1, "d4", -2);
        // The king may land on any free square beyond d4. With d4 removed it has 7 plain moves, b2
        // to h8.
        assertEquals(List.of("a1-e5", "a1-f6", "a1-g7", "a1-h8"), moves(-1, -1));
        pole[sq("d4")] = 0;
        assertEquals(7, moves(-1, -1).size());
        // where a landing square allows a further capture, only it is legal
        put("d4", -2, "f4", -2);
        // Landing on e5 allows a further capture of f4, so the farther squares drop out.
        assertEquals(List.of("a1-e5"), moves(-1, -1));
    }

    @Test
    public void chainGoesOnFromTheLandingSquareAndSkipsJumpedPieces() {
        put("e5", -1, "d6", -2, "d4", -2, "b6", -2);
        dels[sq("f6")] = true;
        put("f6", -2);
        // f6 is marked jumped, so only d6 and d4 can be taken. A from square with no piece gives
        // null.
        assertEquals(List.of("e5-c7", "e5-c3"), moves(-1, sq("e5")));
        assertEquals(List.of(), moves(-1, sq("a1")));
        assertNull(app.get_mass_hodov(0, -1, sq("a1")));
        // a piece already jumped blocks the way and cannot be jumped again
        dels[sq("d6")] = true;
        assertEquals(List.of("e5-c3"), moves(-1, sq("e5")));
    }

    @Test
    public void aManCrownedOnTheFarRowCapturesOnAsAKing() {
        // The board mid-chain: c5 is already jumped and d8 holds a king, which takes c7 and may
        // land on b6 or a5.
        put("b6", -1, "c7", -2, "c5", -2);
        dels[sq("c5")] = true;
        pole[sq("b6")] = 0;
        put("d8", 1);
        assertEquals(List.of("d8-b6", "d8-a5"), moves(-1, sq("d8")));
    }

    /** Runs a whole search the way MiniMaxThreads' threads do: one _minimax call a root move. */
    private int[] search(int side, long budget) {
        // The second set_pars passes the move list and budget. Root moves are spread over thread
        // indexes 0 to 3 in turn, and after each one progress is (i+1)*100/n: for 7 root moves it
        // is 14 after the first.
        app.set_pars(pole, dels, side, null, 0, true);
        long[] v = app.get_mass_hodov(0, side, -1);
        MiniMaxThreads.decode_vars(v);
        int[] h0 = MiniMaxThreads.hds_v0.clone(), h1 = MiniMaxThreads.hds_v1.clone();
        app.set_pars(pole, dels, side, v, budget, true);
        int[] res = new int[h0.length];
        for (int i = 0; i < h0.length; i++) {
            res[i] = app._minimax(i % 4, h0[i], h1[i]);
            assertEquals((i + 1) * 100 / h0.length, app.get_progress());
        }
        return res;
    }

    /**
     * Picks the lowest score when min is true and the highest otherwise. Ties keep the earliest
     * move.
     */
    private String best(int side, long budget, boolean min) {
        int[] s = search(side, budget);
        int b = 0;
        for (int i = 1; i < s.length; i++) if (min ? s[i] < s[b] : s[i] > s[b]) b = i;
        return name(MiniMaxThreads.hds_v0[b]) + "-" + name(MiniMaxThreads.hds_v1[b]);
    }

    @Test
    public void searchSeesTheWinAndTheLoss() {
        // d6-e5 leaves a3 one step, onto b4, where c5 takes it: the player has nothing left.
        // c5-b4 gives a man that a3 takes on, through c5 and d6.
        put("c5", -2, "d6", -2, "a3", -1);
        int[] s = search(-2, 20000);
        List<String> root = new ArrayList<>();
        for (int i = 0; i < s.length; i++)
            root.add(name(MiniMaxThreads.hds_v0[i]) + "-" + name(MiniMaxThreads.hds_v1[i]));
        // A forced win scores MAX_SCORE - 3, the forced loss its negative, and a move with neither
        // lies strictly between.
        assertEquals(MiniMaxThreads.MAX_SCORE - 3, s[root.indexOf("d6-e5")]);
        assertEquals(-(MiniMaxThreads.MAX_SCORE - 3), s[root.indexOf("c5-b4")]);
        assertTrue(Math.abs(s[root.indexOf("c5-d4")]) < MiniMaxThreads.MAX_SCORE - 3);
    }

    @Test
    public void giveawayPrefersGivingAPieceAway() {
        // With this set to 1, giving the man to e3 gets the lowest score.
        Game.SaveState.save_mass[Game.SaveState.SP_ITOG_ALL_HODS] = 1;
        put("c5", -2, "e3", -1);
        assertEquals("c5-d4", best(-2, 5000, true));
    }

    @Test
    public void cachesLineUpWithTheMoveLists() {
        openingPosition();
        int[] s = search(-2, 3000);
        // Root move 2 is applied to a copy of the board, and side -1's replies are listed in
        // generator order. The level-one cache holds one score per reply, and the root score is
        // their minimum. Indexes past either end return null.
        int m = 2;
        int[] l1 = app.get_level1_cache(m);
        assertNotNull(l1);
        // the replies after root move m, in get_mass_hodov order
        int h0 = MiniMaxThreads.hds_v0[m], h1 = MiniMaxThreads.hds_v1[m];
        int[] pole1 = pole.clone();
        pole1[h1] = pole1[h0];
        pole1[h0] = 0;
        app.set_pars(pole1, dels, -1, null, 0, true);
        long[] replies = app.get_mass_hodov(0, -1, -1);
        assertEquals(replies[0] >>> 5, l1.length);
        int min = Integer.MAX_VALUE;
        for (int x : l1) min = Math.min(min, x);
        assertEquals(s[m], min);
        int[] l2 = app.get_level2_cache(m, 0);
        assertNotNull(l2);
        assertNull(app.get_level2_cache(m, l1.length));
        assertNull(app.get_level1_cache(s.length));
        assertNull(app.get_level1_cache(-1));
        assertTrue(h0 != h1);
    }

    @Test
    public void stopEndsASearchAndTheNextStartsClean() {
        openingPosition();
        app.set_pars(pole, dels, -2, null, 0, true);
        long[] v = app.get_mass_hodov(0, -2, -1);
        MiniMaxThreads.decode_vars(v);
        // A huge budget is set, but stop_threads comes first. _minimax must then return within a
        // second with progress 0, and a later small search must still run to full progress.
        app.set_pars(pole, dels, -2, v, 100000000L, true);
        app.stop_threads();
        long t = System.currentTimeMillis();
        app._minimax(0, MiniMaxThreads.hds_v0[0], MiniMaxThreads.hds_v1[0]);
        assertTrue(System.currentTimeMillis() - t < 1000);
        assertEquals(0, app.get_progress());
        search(-2, 100);
    }
}
