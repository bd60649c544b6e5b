/*
 * Starts the game on first start: creates the canvas, sets View's size from it, opens the menus
 * and runs frames on a new thread; later starts restart the current scene instead. When a frame
 * returns false, the thread stops the sound and ends the MIDlet.
 */
package fensaro.app;

import fensaro.game.Engine;
import fensaro.game.View;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and runs its frames until a scene asks to quit.
 */
public final class Splashdown extends MIDlet implements Runnable {
    public static Engine canvas;

    protected void startApp() {
        if (canvas == null) {
            canvas = new Engine();
            View.width = canvas.getWidth();
            View.height = canvas.getHeight();
            canvas.setScene(new SeasonScreen(true));
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
        } else {
            // Locked like Engine's own scene calls, so the restart never lands between a frame's
            // update and its render.
            synchronized (canvas) {
                canvas.getScene().restart();
            }
        }
    }

    protected void pauseApp() {
        synchronized (canvas) {
            canvas.getScene().onPause();
        }
    }

    protected void destroyApp(boolean unconditional) {
        GameState.stopSound();
    }

    public void run() {
        while (canvas.frame()) {
        }
        destroyApp(true);
        notifyDestroyed();
    }
}
