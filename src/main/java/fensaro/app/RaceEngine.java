package fensaro.app;

import fensaro.game.Engine;
import fensaro.game.MathUtil;
import fensaro.game.Util;

/**
 * The course of a race and the state its racers share. A course is a closed line of points; the
 * stretch from point i to point i + 1 (the last back to the first) is tile i.
 */
public final class RaceEngine {
    // Pixels per outline unit, and the room left around the course.
    public static final int UNIT = 48;
    public static final int MARGIN = 64;
    // Flags of a point, for the stretch it starts: a ramp run rightward or leftward, and the
    // bonus marker at the point itself.
    public static final int RAMP_RIGHT = 0x20;
    public static final int RAMP_LEFT = 0x10;
    public static final int BONUS = 0x40;
    // Frames a closed round's combo stays on the screen.
    public static final int SHOW_TICKS = 30;
    // Tangents of 11.25, 33.75, 56.25 and 78.75 degrees, times 1000: the heading boundaries.
    private static final int[] TANGENTS = {199, 668, 1497, 5027};

    /**
     * x, y pairs: pairs 0..2 are the start places of runners[0..2], the course's points follow
     * from entry 6 on.
     */
    public static int[] positions = new int[8];
    public static Runner[] runners = new Runner[3];
    public static long startMillis;
    // Frames since the start; Runner starts no jump before tick 15.
    public static int tick;
    // Set when the player reaches a bonus marker; the player's next combo pays triple.
    public static boolean comboBonus;
    public static boolean lastComboBonus;
    public static boolean roundOver;
    // Tick of the last endRound().
    public static int roundTick = -SHOW_TICKS;

    /**
     * Three shorts a tile: the point's flags, the ramp's x minus 29 (Runner measures the jump
     * from 29 px past it) and the x of the stretch's other end.
     */
    public short[] tiles;
    // The tile Runner.render looks at, and its ramp flags (0 where there is no ramp).
    public int tileIndex;
    public int flags;

    /**
     * Loads track t: tracks 0..14 from the Circuit outlines in menu.bin, 15..19 from
     * /freestyle.bin. Both hold 3 bytes a point (x, y, flags) after a table of end offsets.
     */
    public RaceEngine(int track) {
        if (track < 15) {
            load(Engine.buffer(0), 8239, 8628, track);
        } else {
            byte[] data = new byte[256];
            Util.loadResource("/freestyle.bin", data);
            load(data, 12, 0, track - 15);
        }
    }

    /**
     * Track t's points start at base + short(table + 2t) and end at base + short(table + 2t + 2).
     */
    private void load(byte[] data, int base, int table, int t) {
        int start = base + Util.readShort(data, table + 2 * t);
        int count = (base + Util.readShort(data, table + 2 * t + 2) - start) / 3;
        positions = new int[6 + 2 * count];
        tiles = new short[3 * count];
        for (int i = 0; i < count; i++) {
            positions[6 + 2 * i] = MARGIN + UNIT * data[start + 3 * i];
            positions[7 + 2 * i] = MARGIN + UNIT * data[start + 3 * i + 1];
            tiles[3 * i] = (short) (data[start + 3 * i + 2] & 0xff);
        }
        for (int i = 0; i < count; i++) {
            int x = positions[6 + 2 * i];
            // The ramp stands 20 px into the stretch, in the direction it is run.
            int ramp = (tiles[3 * i] & RAMP_LEFT) != 0 ? x - 20 : x + 20;
            tiles[3 * i + 1] = (short) (ramp - 29);
            tiles[3 * i + 2] = (short) positions[6 + 2 * ((i + 1) % count)];
        }
    }

    /**
     * Closing a jump's round (a jump on which tricks were done) means, for the race, that its
     * combo is announced: the race shows the kind Runner is about to set in currentState, and
     * the bonus if it applied, for SHOW_TICKS frames from this one.
     */
    public static void endRound() {
        roundTick = tick;
    }

    /**
     * The heading frame (0 right, 4 down, 8 left, 12 up) nearest to the direction (dx, dy).
     */
    public static int heading(int dx, int dy) {
        int ax = Math.abs(dx);
        int ay = Math.abs(dy);
        int k = 0;
        while (k < 4 && 1000 * ay >= TANGENTS[k] * ax) {
            k++;
        }
        if (dx < 0) {
            k = 8 - k;
        }
        return MathUtil.wrap(dy < 0 ? -k : k, 16);
    }

    public static int length(int dx, int dy) {
        return (int) Math.sqrt(dx * dx + dy * dy);
    }
}
