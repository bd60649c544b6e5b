package fensaro.app;

import javax.microedition.lcdui.Graphics;

/**
 * The wake behind a racer: its last few points, oldest first, drawn as a line of a given width.
 */
public final class Trail {
    private static final int CAPACITY = 8;

    // Points kept.
    public int count;
    private final int width;
    private final int[] xs = new int[CAPACITY];
    private final int[] ys = new int[CAPACITY];

    public Trail(int width) {
        this.width = width;
    }

    public void reset() {
        count = 0;
    }

    /**
     * Appends a point; when the trail is full the oldest point makes room.
     */
    public void add(int x, int y) {
        if (count == CAPACITY) {
            drop(1);
        }
        xs[count] = x;
        ys[count] = y;
        count++;
    }

    /**
     * Drops the oldest points beyond limit; a negative limit means the capacity.
     */
    public void trim(int limit) {
        if (limit < 0) {
            limit = CAPACITY;
        }
        if (count > limit) {
            drop(count - limit);
        }
    }

    private void drop(int n) {
        count -= n;
        System.arraycopy(xs, n, xs, 0, count);
        System.arraycopy(ys, n, ys, 0, count);
    }

    /**
     * Draws the line through the points, width px thick (rows stacked downward), in the current
     * colour.
     */
    public void paint(Graphics g) {
        for (int i = 1; i < count; i++) {
            for (int w = 0; w < width; w++) {
                g.drawLine(xs[i - 1], ys[i - 1] + w, xs[i], ys[i] + w);
            }
        }
    }
}
