package fensaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import fensaro.game.Engine;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The exit test ends the game, so it runs last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.bootToMenu();
    }

    // The middle row of the main menu shows text 2 + entry.
    private static int entry() {
        return Engine.buffer(0)[4928] - 2;
    }

    @Test
    public void a_upAndDownCycleTheSixEntries() throws Exception {
        int first = entry();
        Phone.press(Phone.UP);
        assertEquals((first + 5) % 6, entry());
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals((first + 5) % 6, entry());
        Phone.press(Phone.DOWN);
        assertEquals(first, entry());
        // The rows above and below show the previous and next entries.
        assertEquals(2 + (first + 5) % 6, Engine.buffer(0)[4918]);
        assertEquals(2 + (first + 1) % 6, Engine.buffer(0)[4938]);
    }

    @Test
    public void b_exitPromptReturnsToTheMenuOrSavesAndEnds() throws Exception {
        Phone.command(Command.BACK);
        Phone.waitFor(0x10);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x87);

        // The sound entry switches its label; saving and ending keeps the choice.
        boolean before = GameState.soundOn;
        Phone.choose(3);
        assertNotEquals(before, GameState.soundOn);
        assertEquals(Phone.text(GameState.soundOn ? 9 : 8), Phone.text(5));

        Phone.command(Command.BACK);
        Phone.waitFor(0x10);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x11);
        synchronized (Splashdown.canvas) {
            assertFalse(Splashdown.canvas.getScene().update());
        }

        // Started again, the game reads the saved sound choice back. The MIDlet has ended, so
        // this test runs the new start's frames itself.
        GameState.soundOn = before;
        SeasonScreen again = Phone.startAgain();
        assertEquals(0x87, Phone.field(again, "screenId"));
        assertTrue(GameState.soundOn != before);
    }
}
