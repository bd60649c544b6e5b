/*
 * Models one racer: it steps through the shared RaceEngine.positions point list and counts laps,
 * eases speed toward a target built from the setup values, steering and the move gap to
 * RaceEngine.runners[0], and tracks a sideways position in scaled units. While RaceEngine.tick is
 * 15 or more, render calls resolveCollision. That method starts a ramp animation when the current
 * tile carries ramp flags, picks frames by how far the sprite has passed groundLevel, and returns
 * a vertical shift. When the animation ends with a nonzero phase, it scores the combo in pattern
 * using comboMode, a five-row history of earlier patterns, the time since the last scored round
 * and RaceEngine.comboBonus, and writes the combo kind to the static currentState shared by all
 * runners. setup must run before anything that divides by scale, and reset must run before a race
 * so index starts at point 6.
 */
package fensaro.app;

import fensaro.game.MathUtil;
import fensaro.game.Sprite;

import javax.microedition.lcdui.Image;

// Holds one racer's state: track position, speed, animation and combo scoring.
public final class Runner {
    /**
     * Move kind for the current animation. Values 1 to 5 pick alternate frame sets in
     * resolveCollision. With 0 the animation ends without scoring. It is cleared to 0 at the end
     * of every animation.
     */
    public int phase = 0;

    /**
     * Combo points, added to at the end of each scored animation and cleared by reset.
     */
    public int score;
    // Points for the last race's Circuit place, and the season places in series A and B (0 leads).
    public int pointsB;
    public int rankA;
    public int rankB;
    public int tickCount;
    /**
     * Picks the payout table when an animation ends: 0 pays nothing, 1 to 4 have their own cases,
     * and any value of 5 or more uses the six-slot default table. It is cleared after every
     * animation.
     */
    public int comboMode;
    /**
     * Cleared at the end of every animation and by reset.
     */
    public int streak;
    /**
     * Move sequence of the current combo, read in slots 0 to 5 and ended by a 0, so it needs at
     * least six entries. It is zeroed after every animation. Example: comboMode 2 with 2, 1, 0
     * matches the first two-move sequence.
     */
    public int[] pattern;
    /**
     * Five rows of six ints holding earlier patterns, so it needs at least 30 entries. saveHistory
     * fills rows 0 to 4 during the first five scored rounds, and after that shiftHistory drops row
     * 0 and appends the newest.
     */
    public int[] history;

    // Combo kind of the last scored round.
    public static int currentState = 0;
    /**
     * Set true whenever a round pays out with comboMode 1 or more; no method in this class clears
     * it.
     */
    public boolean scored = false;

    /**
     * Number of history rows equal to pattern in the latest comparison, from 0 to 5. It divides
     * the payout and is reset to 0 after every animation, so it never carries from one round to
     * the next.
     */
    public int matchCount;
    /**
     * Scored rounds since reset. Rounds 1 to 5 fill history; later rounds compare against it and
     * then slide it.
     */
    public int roundCount;
    /**
     * Clock time in milliseconds of the previous scored round, used for the split that picks
     * timeBonus.
     */
    public long lastRoundTime;
    /**
     * When true, matchCount is ignored and difficultyBonus stays 1.
     */
    public boolean skipBonus;

    // Index into RaceEngine.positions. Moves forward by two and wraps back to 6.
    private int index;

    // Current speed, eased toward the target in update().
    public int speed;

    /**
     * Speed correction written by updateProgress, between -2 and 2 there, and added into the
     * target in update.
     */
    private int adjust;
    /**
     * Target speed before corrections, set by setup.
     */
    private int baseSpeed;
    /**
     * Stays 0 until setup runs, and getPixelPosition, getFixedPixel and render divide by it.
     */
    private int scale;
    /**
     * Added to the target speed only while direction is nonzero.
     */
    private int boostAmount;
    /**
     * Added to accel on each update until accel reaches 4 or more.
     */
    private int accelRate;

    // Target position in scaled units, set directly by moveBy.
    private int position;

    // 0 when idle; bit 2 or bit 1 picks the frame set played by resolveCollision.
    public int direction;
    public boolean ready;
    public boolean reversed = false;

    /**
     * Always 1, set in the constructor.
     */
    private final int unit;

    public Sprite sprite;
    /**
     * Type passed to the constructor, 0 to 2, which picks the image block and frame table.
     */
    public int character;
    public int level;
    public int spareInt;
    public int spareValue;
    /**
     * Milliseconds from RaceEngine.startMillis to the finishing arrival at point 6; stays 0 until
     * then.
     */
    public int elapsedTime;
    /**
     * Points passed since reset, counted by stepTo and advance; updateProgress compares it with
     * runners[0].
     */
    public int moveCount;
    /**
     * Percentage of the current segment still to cover, written by updateProgress.
     */
    public int progress;
    /**
     * A second cursor into RaceEngine.positions, moved only by advanceSecond and set to 6 by
     * reset.
     */
    private int secondIndex;

    /**
     * Remainder below ten carried from one update to the next, so speed is not lost to rounding
     * when it is split into tens.
     */
    private int onesDigit;
    /**
     * Whole tens of speed plus carry from the latest update.
     */
    public int tensDigit;
    /**
     * Ramp counter for speed growth outside an animation, where speed grows by accel / 4 per
     * update; reset does not clear it.
     */
    private int accel;

    // Trails drawn behind the sprite, fed in updateTrails.
    public Trail leftTrail;
    public Trail rightTrail;

    /**
     * Latched true on the finishing arrival by stepTo or advance; cleared by reset.
     */
    public boolean finished;

    /**
     * Arrivals at point 6 counted by stepTo or advance since reset.
     */
    public int lapCount;

    public static final byte[] frameDelays = {
        7, 9, 19, 10, 7, 9, 19, 10, 7, 9, 16, 10, 11, 11, 15, 11,
        13, 13, 13, 8, 11, 11, 15, 11, 9, 7, 16, 10, 9, 7, 19, 10,
        9, 7, 19, 10, 9, 7, 19, 10, 9, 7, 19, 10, 11, 11, 16, 10,
        13, 13, 10, 11, 11, 11, 16, 10, 7, 9, 19, 10, 7, 9, 19, 10
    };

    // Vertical shift returned by the last resolveCollision call.
    private int offset;

    /**
     * When true, update adds -2, 0 or 2 to the target speed depending on the size of turn.
     */
    public boolean steering;

    // Steering input; a size below 4 slows the runner, above 4 speeds it up.
    public int turn;

    public int steer;

    // Tile height plus 29, checked against the sprite while direction is set.
    private int groundLevel;

    // Position that steps toward `position` by one unit per moveBy call.
    private int currentPosition;

    public long spareTime;
    public int spareIndex;
    public boolean spareFlag;

    /**
     * Builds the sprite and both trails at once. setup and reset must still run before racing,
     * because scale and index start at 0.
     */
    public Runner(int type, int frameCount) {
        unit = 1;
        init(type, frameCount);
    }

    /**
     * Copies frameCount consecutive images from SeasonScreen.images, starting at a block chosen by
     * type, and hands them to a new Sprite together with a frame table for that type. Example:
     * type 1 with frameCount 16 takes images 57 to 72. The blocks start 16 apart, so a frameCount
     * above 16 reaches into the next type's images. The array must hold at least firstImage +
     * frameCount entries.
     */
    private void init(int type, int frameCount) {
        this.character = type;
        int firstImage = -1;
        int frameTable = -1;
        // type must be 0, 1 or 2. Any other value leaves firstImage at -1, so the first frame read
        // would be SeasonScreen.images[-1].
        switch (type) {
            case 0:
                firstImage = 41;
                frameTable = 6682;
                break;
            case 1:
                firstImage = 57;
                frameTable = 7069;
                break;
            case 2:
                firstImage = 73;
                frameTable = 7456;
                break;
            default:
                break;
        }
        Image[] images = new Image[frameCount];
        for (int i = 0; i < frameCount; i++) {
            images[i] = SeasonScreen.images[firstImage + i];
        }
        sprite = new Sprite(images, frameTable);
        // Each trail is built with the argument 1; updateTrails feeds both of them on every call.
        leftTrail = new Trail(1);
        rightTrail = new Trail(1);
    }

    /**
     * Returns the runner to point 6 for a new race. position, currentPosition, accel, onesDigit, phase,
     * pattern, history and rightTrail keep their values, and only leftTrail is cleared.
     */
    public void reset() {
        finished = false;

        lapCount = 0;
        direction = 0;
        ready = true;
        speed = 0;
        tensDigit = 0;
        // reset must run before the first step, since index is 0 until then and point 6 is where
        // every wrap returns.
        index = 6;
        level = 1;

        // elapsedTime is only written on the finishing arrival, so it has to be cleared here for
        // the next race.
        elapsedTime = 0;
        moveCount = 0;
        progress = 0;
        adjust = 0;
        score = 0;
        comboMode = 0;
        streak = 0;
        roundCount = 0;
        matchCount = 0;
        tickCount = 0;
        secondIndex = 6;

        leftTrail.reset();
    }

    /**
     * Measures how far the sprite still is from the point at index, as a percentage of the segment
     * from previousIndex, using whichever axis has the larger gap. Example: a sprite 30 px from
     * the target in x and 5 px in y, on a segment 60 px wide, gives progress 50. At the previous
     * point it reads 100, and it goes above 100 if the sprite lies farther back. When compensate
     * is false, it also sets adjust from the move gap to runners[0].
     */
    public void updateProgress(boolean compensate) {
        int prev = previousIndex();
        // positions holds x,y pairs. index is the x slot and index + 1 the y slot, so index must
        // stay even, which the steps of two from 6 keep.
        int dx = Math.abs(sprite.getX() - RaceEngine.positions[index]);
        int dy = Math.abs(sprite.getY() - RaceEngine.positions[index + 1]);
        int spanX = Math.abs(RaceEngine.positions[prev] - RaceEngine.positions[index]);
        int spanY = Math.abs(RaceEngine.positions[prev + 1] - RaceEngine.positions[index + 1]);

        // Spans can be zero when two points share a coordinate; a zero span
        // would divide by zero below.
        if (spanX == 0) spanX = 1;
        if (spanY == 0) spanY = 1;
        // Integer division truncates, so a remaining distance under one hundredth of the span
        // reads 0.
        progress = (dx > dy) ? 100 * dx / spanX : 100 * dy / spanY;

        if (!compensate) {
            // Adjust speed by the move gap to the first runner, capped at
            // two either way.
            Runner leader = RaceEngine.runners[0];
            // A runner ahead of runners[0] gets a negative adjust and one behind gets a positive
            // one. Example: moveCount 12 against the leader's 15 gives a gap of -3, capped to -2,
            // so adjust becomes 2. For runners[0] itself the gap is 0, so adjust is 0.
            int gap = moveCount - leader.moveCount;
            int step = MathUtil.signum(gap);
            if (step * gap > 2) {
                gap = 2 * step;
            }
            setAdjust(-gap);
        }
    }

    public int getAdjust() {
        return adjust;
    }

    public void setAdjust(int val) {
        adjust = val;
    }

    /**
     * Must run before getPixelPosition, getFixedPixel, render or setPosition, because those divide
     * or multiply by scale.
     */
    public void setup(int baseSpeed, int boostAmount, int accelRate, int scale, int trackBoost, int trackAdjust) {
        this.baseSpeed = baseSpeed;
        this.boostAmount = boostAmount;
        this.accelRate = accelRate;
        // scale is the number of sub-units per pixel in position and currentPosition.
        this.scale = scale;
    }

    public int getIndex() {
        return index;
    }

    public int getSecondIndex() {
        return secondIndex;
    }

    /**
     * Index of the point before the current one. At point 6, where the loop starts, it wraps to
     * the last pair. Example: with 20 entries, index 6 gives 18 and index 10 gives 8.
     */
    public int previousIndex() {
        return (index >= 8 ? index : RaceEngine.positions.length) - 2;
    }

    /**
     * Sets the current point to nextIndex and counts a lap arrival there if asked. It then moves
     * index one point past nextIndex, so the runner next heads for the point after it. Returns
     * true only when an arrival at 6 was counted. Example: with 20 entries and nextIndex 18, index
     * becomes 20 and wraps to 6.
     */
    public boolean stepTo(int nextIndex, boolean countStart, boolean firstSlot) {
        index = nextIndex;
        boolean landedCorrect = false;
        // stepTo increments lapCount before testing it, so the runner finishes on its second
        // counted arrival at point 6. Arrivals count only when countStart and firstSlot are both true.
        if (index == 6 && countStart && firstSlot) {
            lapCount++;
            landedCorrect = true;
            if (lapCount == 2) {
                // The cast to int holds about 24 days of milliseconds.
                elapsedTime = (int) (System.currentTimeMillis() - RaceEngine.startMillis);
                finished = true;
            }
        }
        // moveCount rises on every call, counted or not, and updateProgress compares it between
        // runners.
        moveCount++;
        index += 2;
        // Wrapping goes to 6 and not to 0, so entries 0 to 5 of positions are never a target.
        if (index >= RaceEngine.positions.length) {
            index = 6;
        }
        return landedCorrect;
    }

    /**
     * Unlike stepTo, lapCount is tested before it is incremented here, so the runner finishes on
     * its third arrival at point 6.
     */
    public void advance() {
        if (index == 6) {
            // Passing the start point counts; once it has been passed twice
            // before, the elapsed time is latched and the runner is done.
            if (lapCount == 2) {
                elapsedTime = (int) (System.currentTimeMillis() - RaceEngine.startMillis);
                finished = true;
            }
            // lapCount keeps rising after the finish, but finished and elapsedTime are written
            // only when it equals 2 at an arrival, so later arrivals do not overwrite the time.
            lapCount++;
        }
        // Advance one point and wrap back to the start point
        // if we run off the end of the track.
        moveCount++;
        index += 2;
        if (index >= RaceEngine.positions.length) {
            index = 6;
        }
    }

    /**
     * Moves the second cursor one point, with the same wrap to 6, without touching lapCount or
     * moveCount.
     */
    public void advanceSecond() {
        secondIndex += 2;
        if (secondIndex >= RaceEngine.positions.length) {
            secondIndex = 6;
        }
    }

    public int getElapsedTime() {
        return elapsedTime;
    }

    public int getPositionCount() {
        return RaceEngine.positions.length;
    }

    // --- Motion state -------------------------------------------------------
    // There are two tracked positions, both in scaled units. `position` jumps
    // to the new target in moveBy, limited to five units away from currentPosition.
    // `currentPosition` then steps toward it by one unit per call.

    public int getPixelPosition() {
        // Integer division drops sub-pixel units. Example: with scale 4, currentPosition 11 gives
        // pixel 2.
        return currentPosition / scale;
    }

    public int getFixedPixel() {
        // Target pixel, which can lead getPixelPosition by up to five pixels.
        return position / scale;
    }

    /**
     * Puts both positions on pixel x with no pending movement; if scale is still 0, both become 0.
     */
    public void setPosition(int x) {
        currentPosition = x * scale;
        position = currentPosition;
    }

    /**
     * Each call moves the target by (scale - 1) * dir units and steps currentPosition one unit
     * toward it, both wrapping within 16 pixels.
     */
    public void moveBy(int dir) {
        // With scale 1 the delta is 0, so dir cannot move the target. Worked example: scale 4
        // gives a delta of 3 * dir, a wrap of 64 and a maxStep of 20. With dir 2 and both
        // positions at 10, the target becomes 16 and currentPosition moves to 11.
        int speedDelta = (scale - 1) * dir;
        int wrap = 16 * scale;
        int maxStep = 5 * scale;
        int stepDir = MathUtil.signum(dir);
        int newTarget = MathUtil.wrap(position + speedDelta, wrap);
        int gap = MathUtil.wrapDiff(currentPosition, newTarget, wrap);
        // A target more than 5 pixels from currentPosition is pulled back to exactly 5 pixels away, in
        // the direction of dir.
        if (Math.abs(gap) > maxStep) {
            newTarget = MathUtil.wrap(currentPosition + stepDir * maxStep, wrap);
            gap = MathUtil.wrapDiff(currentPosition, newTarget, wrap);
        }
        position = newTarget;
        // After a clamp the step follows dir, but otherwise it follows the wrapped gap and can run
        // against dir. Example: scale 4, position 16, currentPosition 11 and dir -1 give a target
        // of 13 and a gap of 2, so currentPosition still rises to 12.
        if (gap != 0) {
            stepDir = MathUtil.signum(gap);
            // currentPosition moves one scaled unit per call, so its pixel value changes once every
            // scale calls.
            currentPosition = MathUtil.wrap(currentPosition + stepDir, wrap);
        }
    }

    // --- Speed ---------------------------------------------------------------
    // Recomputes the target speed from the motion settings and steering,
    // eases `speed` toward it and splits the running total into tens.

    public void update() {
        // Example with no steering and no animation: baseSpeed 6 and adjust -1 give target 5, and
        // with accel 4 and speed 3, growth is 1, so speed becomes 4.
        int steeringBonus = 0;
        if (steering) {
            int turnSize = Math.abs(turn);
            // Only the size of turn counts, not its sign: turn -6 adds 2, turn 2 subtracts 2, and
            // exactly 4 adds nothing.
            int steerDir = turnSize < 4 ? -1 : (turnSize > 4 ? 1 : 0);
            steeringBonus = 2 * steerDir;
        }
        int target = baseSpeed + adjust + steeringBonus;
        if (direction != 0) {
            target += boostAmount;
        }
        // Floors the target at 0, so a large negative adjust or steering penalty cannot push the
        // eased speed below it.
        if (target < 0) {
            target = 0;
        }
        // accel stops rising once it reaches 4 or more, so with accelRate 3 it goes 0, 3, 6 and
        // stays at 6.
        if (accel < 4) {
            accel += accelRate;
        }
        // During an animation speed grows by a fixed 2 per update; otherwise it grows by accel /
        // 4, which is 0 until accel reaches 4.
        int growth = direction != 0 ? 2 : accel / 4;
        // Taking the minimum lets a lowered target cut speed at once: speed 8 with target 5
        // becomes 5 in one update.
        int next = Math.min(speed + growth, target);
        if (next <= target) {
            speed = next;
        }
        // Carries the remainder below ten between updates. Example: speed 7 with a carried 6 gives
        // 13, so tensDigit is 1 and 3 carries on.
        int prevOnes = onesDigit;
        onesDigit = (speed + prevOnes) % 10;
        tensDigit = (speed + prevOnes) / 10;
    }

    // --- Drawing -------------------------------------------------------------

    public int getOffset() {
        return offset;
    }

    /**
     * While RaceEngine.tick is below 15, no animation is checked and dy stays 0. The sprite is
     * placed at y plus the previous shift minus the new one, and the new shift is kept as offset
     * for the next call and for getOffset.
     */
    public void render(int x, int y, RaceEngine map) {
        int dy = 0;
        if (RaceEngine.tick >= 15) {
            dy = resolveCollision(map, position / scale);
        }
        sprite.place(x, y + offset - dy);
        offset = dy;
    }

    /**
     * Appends one point to each trail at the sprite position, moved back by leftTrail.count - 2 on
     * the axes picked by the current frame, then trims both trails. Example: with leftTrail.count
     * 5 and frame 4, the left point sits 3 px left of the sprite and the right point sits on it. A
     * count below 2 moves the points forward instead.
     */
    public void updateTrails(byte[] tiles) {
        int leftOx = 0, leftOy = 0, rightOx = 0, rightOy = 0;
        int shift = leftTrail.count - 2;
        // Frames 3 to 5 shift only the left point in x, and frames 6 to 10 only the left point in
        // y. Frames 11 to 13 shift the left point on both axes and the right point in y. Every
        // other frame shifts the left point on both axes and the right point in x.
        switch (sprite.getFrame()) {
            case 3: case 4: case 5:
                leftOx = -shift;
                break;
            case 6: case 7: case 8: case 9: case 10:
                leftOy = -shift;
                break;
            case 11: case 12: case 13:
                leftOx = -shift;
                leftOy = -shift;
                rightOy = -shift;
                break;
            default:
                leftOx = -shift;
                leftOy = -shift;
                rightOx = -shift;
                break;
        }
        int footX = sprite.getX();
        int footY = sprite.getY();
        leftTrail.add(footX + leftOx, footY + leftOy);
        rightTrail.add(footX + rightOx, footY + rightOy);
        leftTrail.trim(-1);
        rightTrail.trim(-1);
    }

    // These tell you what pose (if any) the player is mid animation in.
    public int getDirection() {
        return direction;
    }

    /**
     * Writing 0 here ends an animation early without scoring. Writing 1 or 2 starts one on the
     * next resolveCollision, reusing groundLevel from the last tile, because no new tile is read
     * while direction is set.
     */
    public void setDirection(int d) {
        direction = d;
    }

    // Starts a direction from the current tile's flags, picks the sprite frame
    // from how far the sprite is past groundLevel and scores the combo once the
    // animation ends. Returns the vertical shift for the sprite.
    public int resolveCollision(RaceEngine map, int x) {
        // An animation starts only while none is running, the current tile has any flag set and
        // speed is above 0. RAMP_RIGHT wins over RAMP_LEFT when both are set, and flags with
        // neither leave direction at 0.
        if ((direction & 3) == 0 && map.flags != 0 && speed > 0) {
            int tile = map.tileIndex;
            // tiles holds three shorts per tile; the second of them sets groundLevel, which then
            // stays fixed for the whole animation.
            short left = map.tiles[(tile * 3) + 1];

            groundLevel = left + 29;

            boolean rampRight = (map.flags & RaceEngine.RAMP_RIGHT) != 0;
            boolean rampLeft = (map.flags & RaceEngine.RAMP_LEFT) != 0;
            if (rampRight) {
                setDirection(2);
            } else if (rampLeft) {
                setDirection(1);
            }
        }
        int i = 0;
        // adjustY measures how far the sprite has passed groundLevel. With bit 2 it is the right
        // edge's distance beyond it. With bit 1 alone it is the left edge's distance short of it,
        // made positive by the sign flip. It stays 0 until the sprite reaches groundLevel.
        if ((direction & 3) != 0) {
            int adjustY;
            if ((direction & 2) != 0) {
                if ((sprite.left + sprite.width) < groundLevel) {
                    adjustY = 0;
                } else {
                    adjustY = (sprite.left + sprite.width) - groundLevel;
                }
            } else if (sprite.left > groundLevel) {
                adjustY = 0;
            } else {
                adjustY = sprite.left - groundLevel;
            }
            if ((direction & 1) != 0) {
                adjustY = -adjustY;
            }
            // Set on every frame of the animation, including the first ones where adjustY is still
            // 0.
            reversed = true;
            if ((direction & 2) != 0) {
                // The returned shift rises and falls with adjustY: 0 below 8, adjustY / 6 up to
                // 23, 3 * adjustY / 4 - 14 up to 55, a flat 28 up to 71, then -7 * adjustY / 10 +
                // 78 down to 1 at 111, 0 up to 119, and 0 to 7 up to 135. At 136 or more the
                // animation ends. Example: adjustY 40 gives 16 and adjustY 90 gives 15.
                if (adjustY < 8) {
                    i = 0;
                    sprite.setFrame(0);
                } else if (adjustY < 24) {
                    i = adjustY / 6;
                    if (phase != 5) {
                        sprite.setFrame(0);
                    } else {
                        sprite.setFrame(35);
                    }
                } else if (adjustY < 56) {
                    i = (3 * adjustY / 4) - 14;
                    switch (phase) {
                        case 1:
                            sprite.setFrame(21);
                            break;
                        case 2:
                            sprite.setFrame(25);
                            break;
                        case 3:
                            sprite.setFrame(29);
                            break;
                        case 4:
                            sprite.setFrame(21);
                            break;
                        case 5:
                            sprite.setFrame(36);
                            break;
                        default:
                            sprite.setFrame(16);
                            break;
                    }
                } else if (adjustY < 64) {
                    i = 28;
                    switch (phase) {
                        case 1:
                            sprite.setFrame(22);
                            break;
                        case 2:
                            sprite.setFrame(26);
                            break;
                        case 3:
                            sprite.setFrame(30);
                            break;
                        case 4:
                            sprite.setFrame(33);
                            break;
                        case 5:
                            sprite.setFrame(37);
                            break;
                        default:
                            sprite.setFrame(17);
                            break;
                    }
                } else if (adjustY < 72) {
                    i = 28;
                    switch (phase) {
                        case 1:
                            sprite.setFrame(22);
                            break;
                        case 2:
                            sprite.setFrame(26);
                            break;
                        case 3:
                            sprite.setFrame(30);
                            break;
                        case 4:
                            sprite.setFrame(33);
                            break;
                        case 5:
                            sprite.setFrame(38);
                            break;
                        default:
                            sprite.setFrame(17);
                            break;
                    }
                } else if (adjustY < 112) {
                    i = (-7 * adjustY / 10) + 78;
                    switch (phase) {
                        case 1:
                            sprite.setFrame(22);
                            break;
                        case 2:
                            sprite.setFrame(26);
                            break;
                        case 3:
                            sprite.setFrame(30);
                            break;
                        case 4:
                            sprite.setFrame(33);
                            break;
                        case 5:
                            sprite.setFrame(35);
                            break;
                        default:
                            sprite.setFrame(17);
                            break;
                    }
                } else if (adjustY < 120) {
                    i = 0;
                    switch (phase) {
                        case 1:
                            sprite.setFrame(21);
                            break;
                        case 2:
                            sprite.setFrame(25);
                            break;
                        case 3:
                            sprite.setFrame(29);
                            break;
                        case 4:
                            sprite.setFrame(21);
                            break;
                        case 5:
                            sprite.setFrame(35);
                            break;
                        default:
                            sprite.setFrame(16);
                            break;
                    }
                } else if (adjustY < 128) {
                    i = (adjustY / 2) - 60;
                    switch (phase) {
                        case 5:
                            sprite.setFrame(35);
                            break;
                        default:
                            sprite.setFrame(0);
                            break;
                    }
                } else if (adjustY < 136) {
                    i = (adjustY / 2) - 60;
                    sprite.setFrame(0);
                } else {
                    // adjustY of 136 or more ends the animation. direction is cleared so the next
                    // flagged tile can start another, and the round is closed in RaceEngine only
                    // when phase is nonzero.
                    i = 0;
                    setDirection(0);
                    if (phase != 0) {
                        RaceEngine.endRound();
                        RaceEngine.roundOver = true;
                    }
                    reversed = false;
                    // Copied before the payout below consumes comboBonus, so lastComboBonus
                    // records whether this round had the bonus.
                    RaceEngine.lastComboBonus = RaceEngine.comboBonus;
                    if (phase != 0) {
                        roundCount++;
                        long splitTime = 0;
                        // The first scored round after reset only records the clock, giving
                        // splitTime 0 and timeBonus 1.
                        if (roundCount == 1) {
                            lastRoundTime = System.currentTimeMillis();
                        } else {
                            long now = System.currentTimeMillis();
                            splitTime = now - lastRoundTime;
                            lastRoundTime = System.currentTimeMillis();
                        }

                        // Store the last few sequences so we can compare groups.
                        saveHistory(roundCount);

                        // After five rounds, count the stored sequences equal to this one.
                        if (roundCount > 5) {
                            int m = 0;

                            // A row counts only when all six slots equal pattern, and m is cleared
                            // after each row. The comparison runs before shiftHistory, so the
                            // current pattern is checked against the previous five and not against
                            // itself.
                            for (int row = 0; row < 5; row++) {
                                for (int col = 0; col < 6; col++) {
                                    if (history[col + (row * 6)] == pattern[col]) {
                                        m++;
                                    }
                                }
                                if (m == 6) {
                                    matchCount++;
                                }
                                m = 0;
                            }
                        }

                        // Slide the history window down so we only keep the last five.
                        shiftHistory(roundCount);
                        // Example: matchCount 3 gives 4. matchCount 5 gives 100000000, which makes
                        // every payout below 0 by integer division, since the largest base is
                        // 1800.
                        int difficultyBonus = 1;
                        if (!skipBonus) {
                            switch (matchCount) {
                            case 2:
                                difficultyBonus = 2;
                                break;
                            case 3:
                            case 4:
                                difficultyBonus = 4;
                                break;
                            case 5:
                                difficultyBonus = 100000000;
                                break;
                            default:
                                break;
                            }
                        }
                        // Slower rounds divide the payout.
                        int timeBonus = 1;
                        // The boundaries are inclusive: a split of exactly 5000 ms keeps 1, and
                        // exactly 10000 ms gives 2.
                        if (splitTime <= 5000) {
                            timeBonus = 1;
                        } else if (splitTime > 5000 && splitTime <= 10000) {
                            timeBonus = 2;
                        } else if (splitTime > 10000) {
                            timeBonus = 4;
                        }
                        // Payout depends on the combo length and sequence; a pending bonus triples it.
                        switch (comboMode) {
                        case 0:
                            // comboMode 0 pays nothing and leaves scored as it was.
                            Runner.currentState = 0;
                            break;
                        case 1:
                            // A pending comboBonus is consumed by the first payout that sees it,
                            // whichever runner scores.
                            if (RaceEngine.comboBonus) {
                                score += 90 / difficultyBonus / timeBonus;
                                RaceEngine.comboBonus = false;
                            } else {
                                score += 30 / difficultyBonus / timeBonus;
                            }
                            // For single moves currentState is the phase itself, 1 to 5. The named
                            // multi-move sequences use 6 to 14, and any other sequence uses 15.
                            Runner.currentState = phase;
                            scored = true;
                            break;
                        case 2:
                            if (RaceEngine.comboBonus) {
                                // Only the leading slots plus their terminating 0 are checked;
                                // slots after that 0 are ignored.
                                if (pattern[0] == 2 && pattern[1] == 1 && pattern[2] == 0) {
                                    score += 180 / difficultyBonus / timeBonus;
                                    Runner.currentState = 6;
                                } else if (pattern[0] == 4 && pattern[1] == 3 && pattern[2] == 0) {
                                    score += 210 / difficultyBonus / timeBonus;
                                    Runner.currentState = 7;
                                } else if (pattern[0] == 5 && pattern[1] == 1 && pattern[2] == 0) {
                                    score += 225 / difficultyBonus / timeBonus;
                                    Runner.currentState = 8;
                                } else {
                                    score += 150 / difficultyBonus / timeBonus;
                                    Runner.currentState = 15;
                                }
                                RaceEngine.comboBonus = false;
                            } else if (pattern[0] == 2 && pattern[1] == 1 && pattern[2] == 0) {
                                score += 60 / difficultyBonus / timeBonus;
                                Runner.currentState = 6;
                            } else if (pattern[0] == 4 && pattern[1] == 3 && pattern[2] == 0) {
                                score += 70 / difficultyBonus / timeBonus;
                                Runner.currentState = 7;
                            } else if (pattern[0] == 5 && pattern[1] == 1 && pattern[2] == 0) {
                                score += 75 / difficultyBonus / timeBonus;
                                Runner.currentState = 8;
                            } else {
                                score += 50 / difficultyBonus / timeBonus;
                                Runner.currentState = 15;
                            }
                            scored = true;
                            break;
                        case 3:
                            if (RaceEngine.comboBonus) {
                                if (pattern[0] == 3 && pattern[1] == 2 && pattern[2] == 4
                                        && pattern[3] == 0) {
                                    score += 480 / difficultyBonus / timeBonus;
                                    Runner.currentState = 9;
                                } else if (pattern[0] == 1 && pattern[1] == 5 && pattern[2] == 4
                                        && pattern[3] == 0) {
                                    score += 540 / difficultyBonus / timeBonus;
                                    Runner.currentState = 10;
                                } else {
                                    score += 300 / difficultyBonus / timeBonus;
                                    Runner.currentState = 15;
                                }
                                RaceEngine.comboBonus = false;
                            } else if (pattern[0] == 3 && pattern[1] == 2 && pattern[2] == 4
                                    && pattern[3] == 0) {
                                score += 160 / difficultyBonus / timeBonus;
                                Runner.currentState = 9;
                            } else if (pattern[0] == 1 && pattern[1] == 5 && pattern[2] == 4
                                    && pattern[3] == 0) {
                                score += 180 / difficultyBonus / timeBonus;
                                Runner.currentState = 10;
                            } else {
                                score += 100 / difficultyBonus / timeBonus;
                                Runner.currentState = 15;
                            }
                            scored = true;
                            break;
                        case 4:
                            if (RaceEngine.comboBonus) {
                                if (pattern[0] == 2 && pattern[1] == 3 && pattern[2] == 1
                                        && pattern[3] == 4 && pattern[4] == 0) {
                                    score += 1020 / difficultyBonus / timeBonus;
                                    Runner.currentState = 11;
                                } else if (pattern[0] == 4 && pattern[1] == 3 && pattern[2] == 4
                                        && pattern[3] == 3 && pattern[4] == 0) {
                                    score += 1140 / difficultyBonus / timeBonus;
                                    Runner.currentState = 12;
                                } else if (pattern[0] == 2 && pattern[1] == 5 && pattern[2] == 2
                                        && pattern[3] == 5 && pattern[4] == 0) {
                                    score += 1350 / difficultyBonus / timeBonus;
                                    Runner.currentState = 13;
                                } else {
                                    score += 900 / difficultyBonus / timeBonus;
                                    Runner.currentState = 15;
                                }
                                RaceEngine.comboBonus = false;
                            } else if (pattern[0] == 2 && pattern[1] == 3 && pattern[2] == 1
                                    && pattern[3] == 4 && pattern[4] == 0) {
                                score += 340 / difficultyBonus / timeBonus;
                                Runner.currentState = 11;
                            } else if (pattern[0] == 4 && pattern[1] == 3 && pattern[2] == 4
                                    && pattern[3] == 3 && pattern[4] == 0) {
                                score += 380 / difficultyBonus / timeBonus;
                                Runner.currentState = 12;
                            } else if (pattern[0] == 2 && pattern[1] == 5 && pattern[2] == 2
                                    && pattern[3] == 5 && pattern[4] == 0) {
                                score += 450 / difficultyBonus / timeBonus;
                                Runner.currentState = 13;
                            } else {
                                score += 300 / difficultyBonus / timeBonus;
                                Runner.currentState = 15;
                            }
                            scored = true;
                            break;
                        default:
                            // comboMode 5 or above lands here and checks all six slots, with
                            // pattern[5] as the terminator.
                            if (RaceEngine.comboBonus) {
                                if (pattern[0] == 4 && pattern[1] == 3 && pattern[2] == 2
                                        && pattern[3] == 1 && pattern[4] == 5 && pattern[5] == 0) {
                                    score += 1800 / difficultyBonus / timeBonus;
                                    Runner.currentState = 14;
                                } else {
                                    score += 1200 / difficultyBonus / timeBonus;
                                    Runner.currentState = 15;
                                }
                                RaceEngine.comboBonus = false;
                            } else if (pattern[0] == 4 && pattern[1] == 3 && pattern[2] == 2
                                    && pattern[3] == 1 && pattern[4] == 5 && pattern[5] == 0) {
                                score += 600 / difficultyBonus / timeBonus;
                                Runner.currentState = 14;
                            } else {
                                score += 400 / difficultyBonus / timeBonus;
                                Runner.currentState = 15;
                            }
                            scored = true;
                            break;
                        }
                    }
                    // These resets run after every animation, scored or not, so the next one
                    // always starts with an empty pattern and comboMode 0.
                    comboMode = 0;
                    phase = 0;
                    streak = 0;
                    matchCount = 0;
                    for (int slot = 0; slot < 6; slot++) {
                        pattern[slot] = 0;
                    }
                }
            } else if ((direction & 1) != 0) {
                if (adjustY < 8) {
                    i = 0;
                    sprite.setFrame(8);
                } else if (adjustY < 24) {
                    i = adjustY / 6;
                    if (phase != 5) {
                        sprite.setFrame(8);
                    } else {
                        sprite.setFrame(39);
                    }
                } else if (adjustY < 56) {
                    i = (3 * adjustY / 4) - 14;
                    switch (phase) {
                        case 1:
                            sprite.setFrame(23);
                            break;
                        case 2:
                            sprite.setFrame(27);
                            break;
                        case 3:
                            sprite.setFrame(31);
                            break;
                        case 4:
                            sprite.setFrame(23);
                            break;
                        case 5:
                            sprite.setFrame(40);
                            break;
                        default:
                            sprite.setFrame(18);
                            break;
                    }
                } else if (adjustY < 64) {
                    i = 28;
                    switch (phase) {
                        case 1:
                            sprite.setFrame(24);
                            break;
                        case 2:
                            sprite.setFrame(28);
                            break;
                        case 3:
                            sprite.setFrame(32);
                            break;
                        case 4:
                            sprite.setFrame(34);
                            break;
                        case 5:
                            sprite.setFrame(41);
                            break;
                        default:
                            sprite.setFrame(19);
                            break;
                    }
                } else if (adjustY < 72) {
                    i = 28;
                    switch (phase) {
                        case 1:
                            sprite.setFrame(24);
                            break;
                        case 2:
                            sprite.setFrame(28);
                            break;
                        case 3:
                            sprite.setFrame(32);
                            break;
                        case 4:
                            sprite.setFrame(34);
                            break;
                        case 5:
                            sprite.setFrame(42);
                            break;
                        default:
                            sprite.setFrame(19);
                            break;
                    }
                } else if (adjustY < 112) {
                    i = ((-7 * adjustY) / 10) + 78;
                    switch (phase) {
                        case 1:
                            sprite.setFrame(24);
                            break;
                        case 2:
                            sprite.setFrame(28);
                            break;
                        case 3:
                            sprite.setFrame(32);
                            break;
                        case 4:
                            sprite.setFrame(34);
                            break;
                        case 5:
                            sprite.setFrame(39);
                            break;
                        default:
                            sprite.setFrame(19);
                            break;
                    }
                } else if (adjustY < 120) {
                    i = 0;
                    switch (phase) {
                        case 1:
                            sprite.setFrame(23);
                            break;
                        case 2:
                            sprite.setFrame(27);
                            break;
                        case 3:
                            sprite.setFrame(31);
                            break;
                        case 4:
                            sprite.setFrame(23);
                            break;
                        case 5:
                            sprite.setFrame(39);
                            break;
                        default:
                            sprite.setFrame(18);
                            break;
                    }
                } else if (adjustY < 128) {
                    i = (adjustY / 2) - 60;
                    switch (phase) {
                        case 5:
                            sprite.setFrame(39);
                            break;
                        default:
                            sprite.setFrame(8);
                            break;
                    }
                } else if (adjustY < 136) {
                    i = (adjustY / 2) - 60;
                    sprite.setFrame(8);
                } else {
                    // The end of a left animation follows the same steps as the right one. A
                    // change to scoring has to be made in both copies to keep the two directions
                    // paying alike.
                    i = 0;
                    setDirection(0);
                    if (phase != 0) {
                        RaceEngine.endRound();
                        RaceEngine.roundOver = true;
                    }
                    reversed = false;
                    RaceEngine.lastComboBonus = RaceEngine.comboBonus;
                    if (phase != 0) {
                        roundCount++;

                        long splitTime = 0;
                        if (roundCount == 1) {
                            lastRoundTime = System.currentTimeMillis();
                        } else {
                            long now = System.currentTimeMillis();
                            splitTime = now - lastRoundTime;
                            lastRoundTime = System.currentTimeMillis();
                        }

                        // Save this sequence into the history grid.
                        saveHistory(roundCount);

                        // After five rounds, count the stored sequences equal to this one.
                        if (roundCount > 5) {
                            int m = 0;

                            for (int row = 0; row < 5; row++) {
                                for (int col = 0; col < 6; col++) {
                                    if (history[col + (row * 6)] == pattern[col]) {
                                        m++;
                                    }
                                }
                                if (m == 6) {
                                    matchCount++;
                                }
                                m = 0;
                            }
                        }

                        // Slide the history window down so we only keep the last five.
                        shiftHistory(roundCount);
                        int difficultyBonus = 1;
                        // With skipBonus set, 0 falls to the default case, giving the same result
                        // as the if test in the right-facing copy.
                        switch (skipBonus ? 0 : matchCount) {
                        case 2:
                            difficultyBonus = 2;
                            break;
                        case 3:
                        case 4:
                            difficultyBonus = 4;
                            break;
                        case 5:
                            difficultyBonus = 100000000;
                            break;
                        default:
                            break;
                        }
                        // Slower rounds divide the payout.
                        int timeBonus = 1;
                        // Same split bands as the right-facing copy: up to 5000 ms keeps the
                        // payout whole, up to 10000 ms halves it, and beyond that quarters it.
                        if (splitTime <= 5000) {
                            timeBonus = 1;
                        } else if (splitTime > 5000 && splitTime <= 10000) {
                            timeBonus = 2;
                        } else if (splitTime > 10000) {
                            timeBonus = 4;
                        }
                        // Payout depends on the combo length and sequence; a pending bonus triples it.
                        switch (comboMode) {
                        case 0:
                            Runner.currentState = 0;
                            break;
                        case 1:
                            if (RaceEngine.comboBonus) {
                                score += 90 / difficultyBonus / timeBonus;
                                RaceEngine.comboBonus = false;
                            } else {
                                score += 30 / difficultyBonus / timeBonus;
                            }
                            Runner.currentState = phase;
                            scored = true;
                            break;
                        case 2:
                            if (RaceEngine.comboBonus) {
                                if (pattern[0] == 2 && pattern[1] == 1 && pattern[2] == 0) {
                                    score += 180 / difficultyBonus / timeBonus;
                                    Runner.currentState = 6;
                                } else if (pattern[0] == 4 && pattern[1] == 3 && pattern[2] == 0) {
                                    score += 210 / difficultyBonus / timeBonus;
                                    Runner.currentState = 7;
                                } else if (pattern[0] == 5 && pattern[1] == 1 && pattern[2] == 0) {
                                    score += 225 / difficultyBonus / timeBonus;
                                    Runner.currentState = 8;
                                } else {
                                    score += 150 / difficultyBonus / timeBonus;
                                    Runner.currentState = 15;
                                }
                                RaceEngine.comboBonus = false;
                            } else if (pattern[0] == 2 && pattern[1] == 1 && pattern[2] == 0) {
                                score += 60 / difficultyBonus / timeBonus;
                                Runner.currentState = 6;
                            } else if (pattern[0] == 4 && pattern[1] == 3 && pattern[2] == 0) {
                                score += 70 / difficultyBonus / timeBonus;
                                Runner.currentState = 7;
                            } else if (pattern[0] == 5 && pattern[1] == 1 && pattern[2] == 0) {
                                score += 75 / difficultyBonus / timeBonus;
                                Runner.currentState = 8;
                            } else {
                                score += 50 / difficultyBonus / timeBonus;
                                Runner.currentState = 15;
                            }
                            scored = true;
                            break;
                        case 3:
                            if (RaceEngine.comboBonus) {
                                if (pattern[0] == 3 && pattern[1] == 2 && pattern[2] == 4
                                        && pattern[3] == 0) {
                                    score += 480 / difficultyBonus / timeBonus;
                                    Runner.currentState = 9;
                                } else if (pattern[0] == 1 && pattern[1] == 5 && pattern[2] == 4
                                        && pattern[3] == 0) {
                                    score += 540 / difficultyBonus / timeBonus;
                                    Runner.currentState = 10;
                                } else {
                                    score += 300 / difficultyBonus / timeBonus;
                                    Runner.currentState = 15;
                                }
                                RaceEngine.comboBonus = false;
                            } else if (pattern[0] == 3 && pattern[1] == 2 && pattern[2] == 4
                                    && pattern[3] == 0) {
                                score += 160 / difficultyBonus / timeBonus;
                                Runner.currentState = 9;
                            } else if (pattern[0] == 1 && pattern[1] == 5 && pattern[2] == 4
                                    && pattern[3] == 0) {
                                score += 180 / difficultyBonus / timeBonus;
                                Runner.currentState = 10;
                            } else {
                                score += 100 / difficultyBonus / timeBonus;
                                Runner.currentState = 15;
                            }
                            scored = true;
                            break;
                        case 4:
                            if (RaceEngine.comboBonus) {
                                if (pattern[0] == 2 && pattern[1] == 3 && pattern[2] == 1
                                        && pattern[3] == 4 && pattern[4] == 0) {
                                    score += 1020 / difficultyBonus / timeBonus;
                                    Runner.currentState = 11;
                                } else if (pattern[0] == 4 && pattern[1] == 3 && pattern[2] == 4
                                        && pattern[3] == 3 && pattern[4] == 0) {
                                    score += 1140 / difficultyBonus / timeBonus;
                                    Runner.currentState = 12;
                                } else if (pattern[0] == 2 && pattern[1] == 5 && pattern[2] == 2
                                        && pattern[3] == 5 && pattern[4] == 0) {
                                    score += 1350 / difficultyBonus / timeBonus;
                                    Runner.currentState = 13;
                                } else {
                                    score += 900 / difficultyBonus / timeBonus;
                                    Runner.currentState = 15;
                                }
                                RaceEngine.comboBonus = false;
                            } else if (pattern[0] == 2 && pattern[1] == 3 && pattern[2] == 1
                                    && pattern[3] == 4 && pattern[4] == 0) {
                                score += 340 / difficultyBonus / timeBonus;
                                Runner.currentState = 11;
                            } else if (pattern[0] == 4 && pattern[1] == 3 && pattern[2] == 4
                                    && pattern[3] == 3 && pattern[4] == 0) {
                                score += 380 / difficultyBonus / timeBonus;
                                Runner.currentState = 12;
                            } else if (pattern[0] == 2 && pattern[1] == 5 && pattern[2] == 2
                                    && pattern[3] == 5 && pattern[4] == 0) {
                                score += 450 / difficultyBonus / timeBonus;
                                Runner.currentState = 13;
                            } else {
                                score += 300 / difficultyBonus / timeBonus;
                                Runner.currentState = 15;
                            }
                            scored = true;
                            break;
                        default:
                            if (RaceEngine.comboBonus) {
                                if (pattern[0] == 4 && pattern[1] == 3 && pattern[2] == 2
                                        && pattern[3] == 1 && pattern[4] == 5 && pattern[5] == 0) {
                                    score += 1800 / difficultyBonus / timeBonus;
                                    Runner.currentState = 14;
                                } else {
                                    score += 1200 / difficultyBonus / timeBonus;
                                    Runner.currentState = 15;
                                }
                                RaceEngine.comboBonus = false;
                            } else if (pattern[0] == 4 && pattern[1] == 3 && pattern[2] == 2
                                    && pattern[3] == 1 && pattern[4] == 5 && pattern[5] == 0) {
                                score += 600 / difficultyBonus / timeBonus;
                                Runner.currentState = 14;
                            } else {
                                score += 400 / difficultyBonus / timeBonus;
                                Runner.currentState = 15;
                            }
                            scored = true;
                            break;
                        }
                    }
                    comboMode = 0;
                    phase = 0;
                    streak = 0;
                    matchCount = 0;
                    for (int slot = 0; slot < 6; slot++) {
                        pattern[slot] = 0;
                    }
                }
            }
        }
        // i is 0 whenever no animation is running and on the frame that ends one.
        return i;
    }

    // --- Combo pattern history -----------------------------------------------

    private void saveHistory(int n) {
        // Writes pattern into row n - 1 for rounds 1 to 5. Example: n 3 copies pattern[0..5] into
        // history[12..17].
        if (n <= 5) {
            for (int i = (6 * (n - 1)); i < (6 * (n - 1)) + 6; i++) {
                history[i] = pattern[i - (6 * (n - 1))];
            }
        }
    }

    /**
     * For rounds after the fifth, moves rows 1 to 4 up to rows 0 to 3 and writes pattern into row
     * 4, so history holds the five latest patterns. Copying upward from index 0 works because each
     * source index is six above its target and is read before it is overwritten.
     */
    private void shiftHistory(int n) {
        if (n > 5) {
            for (int i = 0; i < 24; i++) {
                history[i] = history[i + 6];
            }
            for (int i = 0; i < 6; i++) {
                history[i + 24] = pattern[i];
            }
        }
    }
}
