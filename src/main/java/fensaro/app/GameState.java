package fensaro.app;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * What the menus and the race share: the three racers, the order of the last race and of the
 * season, the chosen track, and the sound.
 */
public final class GameState {
    // racers[0] is the player; racerOne..racerThree are the racers of characters 0..2.
    public static Runner[] racers = new Runner[3];
    public static Runner racerOne;
    public static Runner racerTwo;
    public static Runner racerThree;
    public static Runner[] finishOrder = new Runner[3];
    public static Runner[] standings = new Runner[3];
    public static int track;
    public static boolean singleRace;
    public static boolean soundOn = true;
    public static boolean storedOption;
    public static boolean seriesAFinished;
    public static boolean seriesBFinished;
    private static Player player;

    /**
     * Creates the racers of characters 0, 1 and 2 with these frame sheet counts, once: later
     * calls keep them and their points.
     */
    public static void prepare(int sheetsOne, int sheetsTwo, int sheetsThree) {
        if (racerOne == null) {
            racerOne = create(0, sheetsOne);
            racerTwo = create(1, sheetsTwo);
            racerThree = create(2, sheetsThree);
        }
    }

    private static Runner create(int character, int sheets) {
        Runner runner = new Runner(character, sheets);
        runner.pattern = new int[6];
        runner.history = new int[30];
        return runner;
    }

    /**
     * Puts the racers of characters first, second and third into racers[0..2].
     */
    public static void assignCharacters(int first, int second, int third) {
        Runner[] byCharacter = {racerOne, racerTwo, racerThree};
        racers[0] = byCharacter[first];
        racers[1] = byCharacter[second];
        racers[2] = byCharacter[third];
    }

    /**
     * Loads the tune anew, to loop. Where the machine cannot play it, there is no tune.
     */
    public static void loadSound(String path) {
        stopSound();
        player = null;
        try {
            player = Manager.createPlayer(GameState.class.getResourceAsStream(path), "audio/midi");
            player.setLoopCount(-1);
        } catch (Exception e) {
        }
    }

    public static void playSound() {
        if (soundOn && player != null) {
            try {
                player.start();
            } catch (Exception e) {
            }
        }
    }

    public static void stopSound() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
        }
    }
}
