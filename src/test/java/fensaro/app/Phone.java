package fensaro.app;

import fensaro.game.Engine;
import fensaro.game.View;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Boots the MIDlet headless in this JVM and presses its keys as a player would.
 */
final class Phone {
    static final int FIRE = Canvas.FIRE;
    static final int UP = Canvas.UP;
    static final int DOWN = Canvas.DOWN;

    static void boot() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "fensaro.app.Splashdown"});
        long end = System.currentTimeMillis() + 10000;
        while (Splashdown.canvas == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    /** Boots and skips the splash and the title with the fire key. */
    static void bootToMenu() throws Exception {
        boot();
        waitFor(2);
        press(FIRE);
        waitFor(3);
        press(FIRE);
        waitFor(0x87);
    }

    /** Presses and releases a key, then lets two frames pass. */
    static void press(int gameAction) throws Exception {
        key("keyPressed", Splashdown.canvas.getKeyCode(gameAction));
        key("keyReleased", Splashdown.canvas.getKeyCode(gameAction));
        Thread.sleep(120);
    }

    /** Opens the main menu the way the program does after a race is aborted. */
    static void menu() throws Exception {
        synchronized (Splashdown.canvas) {
            SeasonScreen menus = new SeasonScreen(true);
            menus.restart();
            Splashdown.canvas.setScene(menus);
        }
        waitFor(0x22);
        press(FIRE);
        waitFor(0x87);
    }

    /** Moves the main menu to entry and selects it. */
    static void choose(int entry) throws Exception {
        while (Engine.buffer(0)[4928] - 2 != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    static void key(String method, int keyCode) throws Exception {
        Method m = Engine.class.getDeclaredMethod(method, int.class);
        m.setAccessible(true);
        m.invoke(Splashdown.canvas, keyCode);
    }

    /** The soft key of a command of this type (Command.BACK or Command.SCREEN). */
    static void command(int type) throws Exception {
        Splashdown.canvas.commandAction(new Command("", type, 1), Splashdown.canvas);
        Thread.sleep(120);
    }

    static Object field(Object owner, String name) throws Exception {
        return field(owner.getClass(), owner, name);
    }

    /** A field of a SeasonScreen, or one of its statics (owner null). */
    static Object field(Class<?> type, Object owner, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int screen() throws Exception {
        synchronized (Splashdown.canvas) {
            return (Integer) field(Splashdown.canvas.getScene(), "screenId");
        }
    }

    /**
     * Waits until the screen is open and laid out (its first update has run; 0x11 quits in its
     * first update, before it is laid out).
     */
    static void waitFor(int screenId) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (Splashdown.canvas) {
                Object scene = Splashdown.canvas.getScene();
                if (scene instanceof SeasonScreen && (Integer) field(scene, "screenId") == screenId
                        && (!(Boolean) field(scene, "screenChanged") || screenId == 0x11)) {
                    return;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("screen " + Integer.toHexString(screenId) + " not reached; at "
                + Integer.toHexString(screen()));
    }

    /** Waits for the race that the menus start. */
    static Race waitForRace() throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!(Splashdown.canvas.getScene() instanceof Race) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        return (Race) Splashdown.canvas.getScene();
    }

    /**
     * Runs the race's frames here, holding the canvas lock, until it hands over to the result;
     * trick (a key bit, or 0) is typed on the player's first jump.
     */
    static void finishRace(Race race, int trick) {
        Graphics g = Image.createImage(View.width, View.height).getGraphics();
        synchronized (Splashdown.canvas) {
            for (int frame = 0; Splashdown.canvas.getScene() == race; frame++) {
                if (frame > 20000) {
                    throw new AssertionError("the race does not end");
                }
                if (trick != 0 && RaceEngine.runners[0].direction != 0) {
                    race.onKeyAction(trick, true);
                    trick = 0;
                }
                race.update();
                race.render(g);
            }
        }
    }

    /**
     * Starts the menus anew as the program's start does, running the frames here, offscreen,
     * up to the main menu (the title reads the save and the tables).
     */
    static SeasonScreen startAgain() throws Exception {
        SeasonScreen again = new SeasonScreen(true);
        Graphics g = Image.createImage(View.width, View.height).getGraphics();
        for (int frame = 0; frame < 100 && (Integer) field(again, "screenId") != 0x87; frame++) {
            again.update();
            again.render(g);
            again.onKeyAction(Engine.FIRE_BIT, true);
        }
        return again;
    }

    /** Text n of menu.bin, as the screens show it. */
    static String text(int id) {
        byte[] data = Engine.buffer(0);
        int pos = ((data[4317 + 2 * id] & 0xff) << 8) | (data[4318 + 2 * id] & 0xff);
        StringBuilder text = new StringBuilder();
        while (data[pos] != 0) {
            text.append((char) data[pos++]);
        }
        return text.toString();
    }
}
