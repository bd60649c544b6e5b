/*
 * Drives each screen reached from the main menu with key presses and soft-key commands, then
 * checks screen ids, texts and scene fields. Every test starts from Phone.menu, so a test that
 * leaves a race or a sub-screen open does not carry over into the next one; name order puts f_,
 * which quits, last. Most checks read the shared menu.bin buffer at fixed offsets, which are
 * text-id bytes inside the screen records MakeData lays out. Private fields of the current scene
 * are read by reflection under the canvas lock.
 */
package fensaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fensaro.game.Engine;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Each test starts on the main menu, with no save; the last one ends the game.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuScreensTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.bootToMenu();
    }

    @Before
    public void toMenu() throws Exception {
        // The main menu is rebuilt even when the previous test left a race running, as b_ does.
        Phone.menu();
    }

    private static Object scene() {
        return Splashdown.canvas.getScene();
    }

    private static int field(String name) throws Exception {
        // Holding the canvas lock keeps the engine thread from swapping the scene between getScene
        // and the reflective read.
        synchronized (Splashdown.canvas) {
            return (Integer) Phone.field(scene(), name);
        }
    }

    @Test
    public void a_characterFollowsTheCursorAndLeadsToTheSeries() throws Exception {
        Phone.choose(0);
        Phone.waitFor(0x94);
        // 5027 is the text-id byte of the fourth item in the character record at 5009 (5009 + 1
        // count byte + 3 items of 5 bytes + 2). Ids 18, 19 and 20 are the three character names,
        // so Down from 18 shows 19, and two Ups go to 18 and then wrap to 20.
        assertEquals(18, Engine.buffer(0)[5027]);
        Phone.press(Phone.DOWN);
        assertEquals(19, Engine.buffer(0)[5027]);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(20, Engine.buffer(0)[5027]);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x93);
        Phone.command(Command.BACK);
        Phone.waitFor(0x94);
    }

    @Test
    public void b_singleRaceOffersTheTracksReached() throws Exception {
        Phone.choose(0);
        Phone.waitFor(0x94);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x93);
        // Circuit is the second option of the series record, after Freestyle, so Down then Fire
        // opens its track list.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Circuit offers at least three tracks, and the name follows the cursor.
        Phone.waitFor(0x95);
        assertEquals(3, field("cursorCount"));
        Phone.press(Phone.UP);
        // Track 2 is "Canal" in MakeData's TRACKS, and the screen copies that name into the
        // 20-byte text 49.
        assertEquals(2, GameState.track);
        assertEquals("Canal", Phone.text(49));
        // Freestyle has only its first track open: no list, and action starts the race.
        Phone.command(Command.BACK);
        Phone.waitFor(0x93);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x20);
        // Track 15 is index 15 of TRACKS, the first Freestyle track.
        assertEquals(15, GameState.track);
        Phone.press(Phone.FIRE);
        Phone.waitForRace();
        assertTrue(scene() instanceof Race);
    }

    @Test
    public void c_nameEntryTypesDeletesAndEnds() throws Exception {
        Phone.choose(1);
        Phone.waitFor(0x9a);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.command(Command.BACK);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // Up from 'c' wraps to the end marker after 'z'.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.UP);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x94);
        // Text 83 has 11 bytes reserved and holds the typed name once Fire on the end marker
        // closes the entry.
        assertEquals("ac", Phone.text(83));

        // The season's next-round screen names the first Freestyle track.
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x93);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x16);
        assertEquals("Jump Park", Phone.text(49));
        // 5247 + 1 + 15 + 2 is the text id of the first option in the Freestyle season record,
        // text 22 "Next race". SeasonTest sees it become 56 once the series is over.
        assertEquals(22, Engine.buffer(0)[5247 + 1 + 15 + 2]);
        // New season: No goes back, Yes clears the season and asks for a name.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // The new-season record lists No (33) before Yes (32), so Fire alone declines and only
        // Down then Fire accepts.
        Phone.waitFor(0x18);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x16);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x18);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x9a);
    }

    @Test
    public void d_highScoreTablesSwitchWithAction() throws Exception {
        Phone.choose(2);
        Phone.waitFor(0x19);
        // Fire switches to the other table and, a second time, back again, without leaving for the
        // menu.
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x1b);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x19);
        Phone.command(Command.BACK);
        Phone.waitFor(0x87);
    }

    /**
     * The key is held rather than pressed, so the page keeps scrolling. The method polls
     * scrollOffset every 300 ms until two readings match, then releases the key and returns the
     * offset the page rests at.
     */
    private static int holdUntilStill(int gameAction) throws Exception {
        int keyCode = Splashdown.canvas.getKeyCode(gameAction);
        Phone.key("keyPressed", keyCode);
        int last = -1;
        int offset = field("scrollOffset");
        while (offset != last) {
            Thread.sleep(300);
            last = offset;
            offset = field("scrollOffset");
        }
        Phone.key("keyReleased", keyCode);
        return offset;
    }

    @Test
    public void e_informationPagesScrollAndStopAtBothEnds() throws Exception {
        Phone.choose(4);
        Phone.waitFor(0x8a);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0xc);
        int max = field("scrollMax");
        // A scrollMax above 0 means the page is taller than the screen, so it can be scrolled to
        // both ends.
        assertTrue(max > 0);
        assertEquals(max, holdUntilStill(Canvas.DOWN));
        assertEquals(0, holdUntilStill(Canvas.UP));
        Phone.command(Command.BACK);
        Phone.waitFor(0x8a);
    }

    @Test
    public void f_continueScreenEndsTheGameOnItsSecondOption() throws Exception {
        synchronized (Splashdown.canvas) {
            // Calling restart on the main menu's own scene leads to screen 0x22, the same screen
            // Phone.menu waits for after its restart.
            Splashdown.canvas.getScene().restart();
        }
        Phone.waitFor(0x22);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        // 0x11 quits the game in its first update, so nothing can run after this test.
        Phone.waitFor(0x11);
    }
}
