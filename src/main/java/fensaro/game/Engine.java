package fensaro.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * The game canvas: runs the current scene's frames and turns keys and commands into the scene's
 * key bits and axis calls. The scene is only called while the canvas is locked, so key events
 * never fall between a frame's update and its render.
 */
public class Engine extends Canvas implements CommandListener {
    public static final int FIRE_BIT = 512;
    public static final int SCREEN_COMMAND_BIT = 65536;
    public static final int BACK_COMMAND_BIT = 16384;
    private static final int FRAME_MILLIS = 50;

    // Time of the current frame, in ms.
    public static long time;
    // Buffer 0: the menu.bin image.
    public static byte[] data;

    private Scene scene;

    public Engine() {
        setCommandListener(this);
    }

    public static void allocate(int size) {
        data = new byte[size];
    }

    /**
     * Only buffer 0 exists.
     */
    public static byte[] buffer(int index) {
        return data;
    }

    public synchronized Scene getScene() {
        return scene;
    }

    public synchronized void setScene(Scene next) {
        if (scene != null) {
            scene.onLeave();
        }
        scene = next;
        scene.setActive(true);
    }

    /**
     * Runs one frame, an update and then a render, and waits out the rest of its time. Returns
     * false when the scene asks to quit.
     */
    public boolean frame() {
        long start = System.currentTimeMillis();
        synchronized (this) {
            time = start;
            if (!scene.update()) {
                return false;
            }
        }
        repaint();
        serviceRepaints();
        long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
        if (rest > 0) {
            try {
                Thread.sleep(rest);
            } catch (InterruptedException e) {
            }
        }
        return true;
    }

    protected synchronized void paint(Graphics g) {
        scene.render(g);
    }

    protected synchronized void hideNotify() {
        if (scene != null) {
            scene.onHide();
        }
    }

    protected void keyPressed(int keyCode) {
        key(keyCode, true);
    }

    protected void keyRepeated(int keyCode) {
        key(keyCode, true);
    }

    protected void keyReleased(int keyCode) {
        key(keyCode, false);
    }

    /**
     * The number keys 1..5 give bits 2..32; FIRE gives FIRE_BIT; the four directions go to
     * onAxisInput, with down and right as 1 and (0, 0) on release.
     */
    private synchronized void key(int keyCode, boolean pressed) {
        if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM5) {
            scene.onKeyAction(1 << (keyCode - KEY_NUM0), pressed);
            return;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return;
        }
        int step = pressed ? 1 : 0;
        switch (action) {
            case UP:
                scene.onAxisInput(0, -step);
                break;
            case DOWN:
                scene.onAxisInput(0, step);
                break;
            case LEFT:
                scene.onAxisInput(-step, 0);
                break;
            case RIGHT:
                scene.onAxisInput(step, 0);
                break;
            case FIRE:
                scene.onKeyAction(FIRE_BIT, pressed);
                break;
            default:
                break;
        }
    }

    /**
     * A BACK command arrives as BACK_COMMAND_BIT, any other as SCREEN_COMMAND_BIT, pressed and
     * released at once.
     */
    public synchronized void commandAction(Command command, Displayable displayable) {
        int bit = command.getCommandType() == Command.BACK ? BACK_COMMAND_BIT : SCREEN_COMMAND_BIT;
        scene.onKeyAction(bit, true);
        scene.onKeyAction(bit, false);
    }
}
