package fensaro.game;

import javax.microedition.lcdui.Graphics;

/**
 * One screen of the game run by Engine: one update() then one render() a frame. Keys arrive as
 * bits through onKeyAction, directions through onAxisInput.
 */
public interface Scene {
    void onHide();

    void onLeave();

    void onPause();

    void restart();

    void setActive(boolean isActive);

    void onAxisInput(int horizontalAxis, int verticalAxis);

    void onKeyAction(int keyCode, boolean pressed);

    /**
     * Returns false when the application is to end.
     */
    boolean update();

    void render(Graphics canvas);
}
