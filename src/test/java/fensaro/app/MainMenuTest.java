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
    public void upAndDownCycleTheSixEntries() throws Exception {
        int first = entry();
        Phone.press(Phone.UP);
        Thread.sleep(150);
        assertEquals((first + 5) % 6, entry());
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        Thread.sleep(150);
        assertEquals((first + 5) % 6, entry());
        Phone.press(Phone.DOWN);
        Thread.sleep(150);
        assertEquals(first, entry());
        // The rows above and below show the previous and next entries.
        assertEquals(2 + (first + 5) % 6, Engine.buffer(0)[4918]);
        assertEquals(2 + (first + 1) % 6, Engine.buffer(0)[4938]);
    }

    @Test
    public void exitPromptReturnsToTheMenuOrSavesAndEnds() throws Exception {
        Phone.command(Command.BACK);
        Phone.waitFor(0x10);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(0x87);

        // The sound entry switches its label; saving and ending keeps the choice.
        while (entry() != 3) {
            Phone.press(Phone.DOWN);
            Thread.sleep(60);
        }
        boolean before = GameState.soundOn;
        Phone.press(Phone.FIRE);
        Thread.sleep(150);
        assertNotEquals(before, GameState.soundOn);
        assertEquals(Phone.text(GameState.soundOn ? 9 : 8), Phone.text(5));

        Phone.command(Command.BACK);
        Phone.waitFor(0x10);
        Phone.press(Phone.FIRE);
        long end = System.currentTimeMillis() + 5000;
        while (Phone.screen() != 0x11 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0x11, Phone.screen());
        synchronized (Splashdown.canvas) {
            assertFalse(Splashdown.canvas.getScene().update());
        }

        // Started again, the game reads the saved sound choice back.
        GameState.soundOn = before;
        Splashdown.canvas.setScene(new SeasonScreen(true));
        for (int frame = 0; frame < 200 && Phone.screen() != 0x87; frame++) {
            Splashdown.canvas.frame();
            if (frame % 10 == 0) {
                Phone.press(Phone.FIRE);
            }
        }
        assertEquals(0x87, Phone.screen());
        assertTrue(GameState.soundOn != before);
    }
}
