package fensaro.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture. Its frames come either from a frame table in buffer 0, 9 bytes a frame
 * (image index, then source x, source y, width and height as shorts), or from equal frames side
 * by side in one image. x and y are the top left corner; getX and getY give the centre.
 */
public class Sprite extends Bounds {
    // The left edge where place() last put the sprite.
    public int left;
    private final Image[] images;
    private final int frameTable;
    private int frame;
    private Image image;
    private int sourceX;
    private int sourceY;

    public Sprite(Image[] images, int frameTable) {
        this.images = images;
        this.frameTable = frameTable;
        setFrame(0);
    }

    public Sprite(Image strip, int frameWidth, int frameHeight) {
        images = new Image[] {strip};
        frameTable = -1;
        width = frameWidth;
        height = frameHeight;
        setFrame(0);
    }

    public void setFrame(int index) {
        frame = index;
        if (frameTable < 0) {
            image = images[0];
            sourceX = index * width;
            sourceY = 0;
            return;
        }
        byte[] data = Engine.buffer(0);
        int pos = frameTable + 9 * index;
        image = images[data[pos]];
        sourceX = Util.readShort(data, pos + 1);
        sourceY = Util.readShort(data, pos + 3);
        width = Util.readShort(data, pos + 5);
        height = Util.readShort(data, pos + 7);
    }

    public int getFrame() {
        return frame;
    }

    public void paint(Graphics g) {
        g.drawRegion(image, sourceX, sourceY, width, height, 0, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void place(int x, int y) {
        this.x = x;
        this.y = y;
        left = x;
    }

    public int getX() {
        return x + width / 2;
    }

    public int getY() {
        return y + height / 2;
    }
}
