package fensaro.game;

public final class MathUtil {
    public static int signum(int value) {
        return value > 0 ? 1 : (value < 0 ? -1 : 0);
    }

    /**
     * value folded into 0..range-1, also for negative values. Worked example: wrap(-1, 16) is 15.
     */
    public static int wrap(int value, int range) {
        int result = value % range;
        return result < 0 ? result + range : result;
    }

    /**
     * The shortest signed step from from to to on a circle of range. Worked example: from 15 to
     * 1 in 16 is 2, from 1 to 15 is -2.
     */
    public static int wrapDiff(int from, int to, int range) {
        int step = wrap(to - from, range);
        return step > range / 2 ? step - range : step;
    }
}
