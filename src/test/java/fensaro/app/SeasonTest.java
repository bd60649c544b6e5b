/*
 * Plays a Freestyle season through the real screens and checks what the season leaves in memory
 * and in the record store. The three tests share one running game and depend on name order: a_
 * enters the name and plays round one, b_ plays the four remaining rounds on top of that, and c_
 * restarts the menus. Before restarting, c_ overwrites the in-memory values, so only a read-back
 * from the save can restore them. Races run on the test thread through Phone.finishRace, which
 * holds the canvas lock while the race's frames run.
 */
package fensaro.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import fensaro.game.Engine;
import fensaro.game.Util;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A whole Freestyle season from the main menu, as one story: the first round, the four more
 * up to the series' end, then a new start that reads it all back.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SeasonTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.bootToMenu();
    }

    private static SeasonScreen screen() {
        return (SeasonScreen) Splashdown.canvas.getScene();
    }

    private static int[] totals() throws Exception {
        synchronized (Splashdown.canvas) {
            // The array is cloned under the lock, so the checks see a snapshot and not the
            // screen's live totals.
            return ((int[]) Phone.field(screen(), "scoresA")).clone();
        }
    }

    private static byte roundsA() throws Exception {
        // roundsA is a static of SeasonScreen, so it is read with a null owner.
        return (Byte) Phone.field(SeasonScreen.class, null, "roundsA");
    }

    // From the next-round screen: the race, then its result, standings and back.
    private static void playRound(int trick) throws Exception {
        Phone.waitFor(0x16);
        Phone.press(Phone.FIRE);
        // trick is a key bit, 1 << k for key k, or 0. Passing 2 types key 1, Spin, on the player's
        // first jump.
        Phone.finishRace(Phone.waitForRace(), trick);
        Phone.waitFor(6);
    }

    @Test
    public void a_firstRoundAddsItsPointsToTheSavedTotals() throws Exception {
        Phone.choose(1);
        Phone.waitFor(0x9a);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x94);
        assertEquals("a", Phone.text(83));
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x93);
        Phone.press(Phone.FIRE);
        playRound(0);
        Runner[] racers = GameState.racers;
        // With no earlier rounds, the saved totals equal this race's scores, in racer order with
        // the player at index 0.
        assertArrayEquals(new int[] {racers[0].score, racers[1].score, racers[2].score}, totals());
        assertEquals(16, roundsA());
        RecordStore store = RecordStore.openRecordStore("sdv1", false);
        // Record 2 of store sdv1 starts with the same 16, so the round counter was saved and not
        // only set in memory. 16 is also the index of "Ramp Alley" in MakeData's TRACKS, the track
        // named below.
        assertEquals(16, store.getRecord(2)[0]);
        store.closeRecordStore();
        Phone.press(Phone.FIRE);
        Phone.waitFor(8);
        int[] totals = totals();
        // The standings leader's character, taken relative to the player's, picks its slot in
        // totals; the loop then checks that this slot holds the highest total.
        int leader = Util.wrap(GameState.standings[0].character - racers[0].character, 3);
        for (int total : totals) {
            assertEquals(true, totals[leader] >= total);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x16);
        assertEquals("Ramp Alley", Phone.text(49));
    }

    /**
     * Overwrites the five Freestyle score texts (60..64) and name texts (73..77) in place, at
     * offsets read from the pointer table at 4317. The names become "1. p" to "5. s" so the test
     * can see which entries move. The values must fit the 6 and 14 bytes that MakeData reserves
     * for them.
     */
    private static void setTable(String... entries) {
        byte[] data = Engine.buffer(0);
        for (int i = 0; i < 5; i++) {
            Util.writeString(entries[i], data, Util.readShort(data, 4317 + 2 * (60 + i)));
            Util.writeString((i + 1) + ". " + (char) ('p' + i), data, Util.readShort(data, 4317 + 2 * (73 + i)));
        }
    }

    /**
     * Three rounds without tricks, then one Spin on the last round's first jump: the player's
     * total, 30, goes in at place 2 of the table; the names below move down one, and a score
     * below 10 keeps its five digits.
     */
    @Test
    public void b_lastRoundMergesTheTotalIntoTheTable() throws Exception {
        for (int round = 2; round <= 4; round++) {
            playRound(0);
            Phone.press(Phone.FIRE);
            Phone.waitFor(8);
            Phone.press(Phone.FIRE);
        }
        // The three trickless rounds leave the player's total at 0, so the final 30 comes from the
        // last round alone.
        assertEquals(0, totals()[0]);
        setTable("00040", "00020", "00008", "00005", "00002");
        playRound(2);
        // One Spin pays 30, the one-trick amount listed on the Tricks page.
        assertEquals(30, totals()[0]);
        assertEquals(true, GameState.seriesAFinished);
        Phone.press(Phone.FIRE);
        Phone.waitFor(8);
        String[] scores = new String[5];
        String[] names = new String[5];
        for (int i = 0; i < 5; i++) {
            scores[i] = Phone.text(60 + i);
            names[i] = Phone.text(73 + i);
        }
        // Worked example: 30 ranks below 00040 and above 00020, so it takes place 2 under the name
        // "a". 00002 drops out, and q, r and s move from places 2..4 to 3..5 with their numbers
        // rewritten.
        assertArrayEquals(new String[] {"00040", "00030", "00020", "00008", "00005"}, scores);
        assertArrayEquals(new String[] {"1. p", "2. a", "3. q", "4. r", "5. s"}, names);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x23);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x16);
        // The season record's first option now reads text 56, "Final results", where it read 22.
        assertEquals(56, Engine.buffer(0)[5247 + 1 + 15 + 2]);
    }

    @Test
    public void c_aNewStartReadsTheSeasonAndTheTablesBack() throws Exception {
        byte[] data = Engine.buffer(0);
        // Under the lock, the engine thread cannot draw or update while the buffer is overwritten
        // and the menus restart here.
        synchronized (Splashdown.canvas) {
            setTable("99999", "99999", "99999", "99999", "99999");
            Util.writeString("zz", data, Util.readShort(data, 4317 + 2 * 83));
            GameState.seriesAFinished = false;
            Phone.startAgain();
        }
        // 19 is the round counter saved after the last round; the name and table values below come
        // back from the save too.
        assertEquals(19, roundsA());
        assertEquals(true, GameState.seriesAFinished);
        assertEquals("a", Phone.text(83));
        assertEquals("00030", Phone.text(61));
        assertEquals("2. a", Phone.text(74));
    }
}
