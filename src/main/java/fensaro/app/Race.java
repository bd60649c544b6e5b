package fensaro.app;

import fensaro.game.Engine;
import fensaro.game.MathUtil;
import fensaro.game.Scene;
import fensaro.game.Sprite;
import fensaro.game.Util;
import fensaro.game.View;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A race over the course of GameState.track: runners[0] is the player, the other two are
 * computer racers. Every racer runs two laps; the race ends when the player has, on the result
 * screen.
 */
public final class Race implements Scene {
    // Points for 1st, 2nd and 3rd place.
    private static final int[] PLACE_POINTS = {10, 6, 3};
    private static final int WATER = 2450357;
    private static final int COURSE = 0x8fd4f4;
    private static final int RAMP = 0xd88a2c;
    private static final int MARKER = 0xffe020;
    private static final int FOAM = 0xffffff;

    private final RaceEngine course;
    // The computer racers' tricks; seeded by the track, so a race runs the same way each time.
    private final Random random = new Random(GameState.track);
    private final boolean freestyle;
    // The racers in their current places, leader first.
    private final Runner[] order = new Runner[3];
    private boolean paused;
    // The racer of the last closed round, its kind and bonus, read right after the render that
    // closed it; the combo is shown over that racer.
    private Runner shownBy;
    private int shownKind;
    private boolean shownBonus;

    /**
     * Loads the course and lines the racers up side by side, 48 px before the first point on
     * the closing stretch, facing along it.
     */
    public Race() {
        course = new RaceEngine(GameState.track);
        freestyle = GameState.track > 14;
        RaceEngine.runners = GameState.racers;
        RaceEngine.tick = 0;
        RaceEngine.startMillis = System.currentTimeMillis();
        RaceEngine.comboBonus = false;
        RaceEngine.roundTick = -RaceEngine.SHOW_TICKS;
        int[] p = RaceEngine.positions;
        int ex = p[6] - p[p.length - 2];
        int ey = p[7] - p[p.length - 1];
        int d = RaceEngine.length(ex, ey);
        int heading = RaceEngine.heading(ex, ey);
        for (int i = 0; i < 3; i++) {
            Runner r = RaceEngine.runners[i];
            // The player in the middle, the others 28 px to either side.
            int side = 28 * ((i + 1) % 3 - 1);
            int x = p[6] - (48 * ex + side * ey) / d;
            int y = p[7] - (48 * ey - side * ex) / d;
            p[2 * i] = x;
            p[2 * i + 1] = y;
            r.reset();
            // reset() keeps these; an aborted race may have left a jump's tricks in them.
            r.phase = 0;
            for (int k = 0; k < 6; k++) {
                r.pattern[k] = 0;
            }
            r.steering = false;
            r.rightTrail.reset();
            r.setPosition(heading);
            Sprite s = r.sprite;
            s.setFrame(heading);
            // Top left above the ground centre (x, y); the next render drops the old lift.
            s.place(x - s.width / 2, y - s.height / 2 - r.getOffset());
            order[i] = r;
        }
    }

    public void onHide() {
        paused = true;
    }

    public void onLeave() {
        SeasonScreen.clearCommands();
    }

    public void onPause() {
        paused = true;
    }

    public void restart() {
        paused = true;
    }

    public void setActive(boolean isActive) {
    }

    /**
     * Up (-1) makes the player's turn 5, faster; down makes it 3, slower; release ends steering.
     */
    public void onAxisInput(int horizontalAxis, int verticalAxis) {
        Runner player = RaceEngine.runners[0];
        player.steering = verticalAxis != 0;
        player.turn = 4 - verticalAxis;
    }

    /**
     * The left soft key pauses and resumes, Abort goes back to the menus without a result, and
     * the number keys 1..5 (bits 2..32) are the player's tricks.
     */
    public void onKeyAction(int keyCode, boolean pressed) {
        if (!pressed) {
            return;
        }
        if (keyCode == Engine.SCREEN_COMMAND_BIT) {
            paused = !paused;
        } else if (keyCode == Engine.BACK_COMMAND_BIT) {
            SeasonScreen menus = new SeasonScreen(true);
            menus.restart();
            Splashdown.canvas.setScene(menus);
        } else if (!paused) {
            for (int n = 1; n <= 5; n++) {
                if (keyCode == 1 << n) {
                    trick(RaceEngine.runners[0], n);
                }
            }
        }
    }

    /**
     * A trick counts only in the air (a jump running): its key becomes phase, which picks the
     * trick frames, and joins this jump's pattern, at most six of them.
     */
    private static void trick(Runner r, int key) {
        if (r.direction != 0 && r.comboMode < 6) {
            r.phase = key;
            r.pattern[r.comboMode++] = key;
            r.streak++;
        }
    }

    public boolean update() {
        SeasonScreen.setCommands(paused ? 53 : 51, 52, true);
        if (paused) {
            return true;
        }
        RaceEngine.tick++;
        for (int i = 0; i < 3; i++) {
            // A racer that has finished waits at the line.
            if (!RaceEngine.runners[i].finished) {
                move(i);
            }
        }
        if (RaceEngine.runners[0].finished) {
            finish();
        }
        return true;
    }

    /**
     * One frame of runner i: speed, tensDigit px toward its point, heading, progress, jump and
     * trails.
     */
    private void move(int i) {
        Runner r = RaceEngine.runners[i];
        Sprite s = r.sprite;
        int[] p = RaceEngine.positions;
        r.update();
        int step = r.tensDigit;
        int x = s.getX();
        int y = s.getY() + r.getOffset();
        int dx = p[r.getIndex()] - x;
        int dy = p[r.getIndex() + 1] - y;
        int d = RaceEngine.length(dx, dy);
        if (d <= step) {
            // It reaches the point; the player takes the bonus of a marker there.
            if (i == 0 && (course.tiles[3 * ((r.getIndex() - 6) / 2)] & RaceEngine.BONUS) != 0) {
                RaceEngine.comboBonus = true;
            }
            // advance() for every racer: the start crossing, then two laps, finish it.
            r.advance();
        } else {
            dx = dx * step / d;
            dy = dy * step / d;
        }
        r.moveBy(MathUtil.wrapDiff(r.getFixedPixel(),
                RaceEngine.heading(p[r.getIndex()] - x - dx, p[r.getIndex() + 1] - y - dy), 16));
        if (r.direction == 0) {
            s.setFrame(r.getPixelPosition());
        } else if (i > 0 && r.comboMode < 3 && random.nextInt(10) == 0) {
            // A computer racer tricks about once in ten frames of a jump, three times at most.
            trick(r, 1 + random.nextInt(5));
        }
        r.updateProgress(i == 0);
        course.tileIndex = (r.previousIndex() - 6) / 2;
        course.flags = course.tiles[3 * course.tileIndex] & (RaceEngine.RAMP_RIGHT | RaceEngine.RAMP_LEFT);
        RaceEngine.roundOver = false;
        r.render(s.x + dx, s.y + dy, course);
        if (RaceEngine.roundOver) {
            shownBy = r;
            shownKind = Runner.currentState;
            shownBonus = RaceEngine.lastComboBonus;
        }
        // updateTrails does not read its argument.
        r.updateTrails(null);
    }

    /**
     * Places the racers, gives them their place points and opens the result screen.
     */
    private void finish() {
        rank();
        for (int i = 0; i < 3; i++) {
            GameState.finishOrder[i] = order[i];
            order[i].pointsB = PLACE_POINTS[i];
        }
        Splashdown.canvas.setScene(new SeasonScreen(false));
    }

    /**
     * Sorts order, leader first (ties keep the last order).
     */
    private void rank() {
        for (int i = 1; i < 3; i++) {
            for (int j = i; j > 0 && ahead(order[j], order[j - 1]); j--) {
                Runner t = order[j];
                order[j] = order[j - 1];
                order[j - 1] = t;
            }
        }
    }

    /**
     * Freestyle goes by trick score first. Then finished racers lead, by time; the others go by
     * points reached (moveCount counts them over the laps), then by what is left to the next.
     */
    private boolean ahead(Runner a, Runner b) {
        if (freestyle && a.score != b.score) {
            return a.score > b.score;
        }
        if (a.finished != b.finished) {
            return a.finished;
        }
        if (a.finished) {
            return a.elapsedTime < b.elapsedTime;
        }
        if (a.moveCount != b.moveCount) {
            return a.moveCount > b.moveCount;
        }
        return a.progress < b.progress;
    }

    /**
     * The course around the player, the racers, then lap, place and score, the last combo over
     * its racer for a moment, and the pause banner.
     */
    public void render(Graphics g) {
        Runner player = RaceEngine.runners[0];
        int[] p = RaceEngine.positions;
        int left = player.sprite.getX() - View.width / 2;
        int top = player.sprite.getY() + player.getOffset() - View.height / 2;
        g.setColor(WATER);
        g.fillRect(0, 0, View.width, View.height);
        g.translate(-left, -top);
        int n = (p.length - 6) / 2;
        for (int i = 0; i < n; i++) {
            int x = p[6 + 2 * i];
            int y = p[7 + 2 * i];
            int j = 6 + 2 * ((i + 1) % n);
            g.setColor(COURSE);
            for (int w = -1; w <= 1; w++) {
                g.drawLine(x + w, y, p[j] + w, p[j + 1]);
                g.drawLine(x, y + w, p[j], p[j + 1] + w);
            }
            int flags = course.tiles[3 * i];
            if ((flags & (RaceEngine.RAMP_RIGHT | RaceEngine.RAMP_LEFT)) != 0) {
                // The ramp, 24 px long, from its edge in the direction it is run.
                int ramp = course.tiles[3 * i + 1] + 29;
                g.setColor(RAMP);
                g.fillRect((flags & RaceEngine.RAMP_RIGHT) != 0 ? ramp : ramp - 24, y - 8, 24, 16);
            }
            if ((flags & RaceEngine.BONUS) != 0) {
                g.setColor(MARKER);
                g.fillArc(x - 6, y - 6, 12, 12, 0, 360);
            }
        }
        g.setColor(FOAM);
        for (int i = 0; i < 3; i++) {
            RaceEngine.runners[i].leftTrail.paint(g);
            RaceEngine.runners[i].rightTrail.paint(g);
        }
        for (int i = 2; i >= 0; i--) {
            RaceEngine.runners[i].sprite.paint(g);
        }
        g.translate(left, top);

        Util.setFont(0);
        int line = Util.fontHeight(0) + 2;
        rank();
        int place = 0;
        while (order[place] != player) {
            place++;
        }
        label(g, 147, Math.min(2, Math.max(1, player.lapCount)), 2, 2, 0);
        label(g, 93 + place, -1, View.width - 2, 2, Graphics.RIGHT);
        label(g, 148, player.score, 2, View.height - line, 0);
        if (RaceEngine.tick - RaceEngine.roundTick < RaceEngine.SHOW_TICKS && shownKind > 0) {
            int x = shownBy.sprite.getX() - left;
            int y = shownBy.sprite.y - top - 2 * line;
            label(g, 130 + shownKind, -1, x, y, Graphics.HCENTER);
            if (shownBonus) {
                label(g, 146, -1, x, y + line, Graphics.HCENTER);
            }
        }
        if (paused) {
            SeasonScreen.drawBanner(g, 149, false);
        }
    }

    /**
     * Draws text n at (x, y) with Util.drawText's anchor and, unless value is negative, the
     * number after it (written into text 38).
     */
    private static void label(Graphics g, int n, int value, int x, int y, int anchor) {
        byte[] data = Engine.buffer(0);
        int pos = Util.readShort(data, 4317 + 2 * n);
        Util.drawText(g, data, pos, x, y, 0, anchor);
        if (value >= 0) {
            int slot = Util.readShort(data, 4317 + 2 * 38);
            data[slot + Util.writeNumber(value, data, slot)] = 0;
            Util.drawText(g, data, slot, x + Util.textWidth(data, pos) + 4, y, 0, 0);
        }
    }
}
