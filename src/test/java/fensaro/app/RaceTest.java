package fensaro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import fensaro.game.View;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Races driven frame by frame, holding the canvas lock so the engine thread waits meanwhile.
 */
public class RaceTest {
    private static Graphics g;
    private Race race;

    @BeforeClass
    public static void start() throws Exception {
        Phone.bootToMenu();
        g = Image.createImage(View.width, View.height).getGraphics();
    }

    // Sets up the racers as screen 0xf does and starts a race on track t.
    private Runner[] begin(int track) {
        GameState.track = track;
        GameState.assignCharacters(0, 1, 2);
        GameState.racers[0].setup(90, 0, 20, 2, 0, 0);
        for (int i = 1; i < 3; i++) {
            GameState.racers[i].setup(83, 2, 20, 2, track / 10 - 1, 2 + track / 3);
        }
        race = new Race();
        Splashdown.canvas.setScene(race);
        return GameState.racers;
    }

    // Runs frames until done holds; fails if the race would not get there.
    private void runUntil(BooleanSupplier done) {
        for (int frame = 0; !done.getAsBoolean(); frame++) {
            assertTrue("frame limit", frame < 5000);
            race.update();
            race.render(g);
        }
    }

    private void finishRace() {
        runUntil(() -> Splashdown.canvas.getScene() != race);
        assertTrue(Splashdown.canvas.getScene() instanceof SeasonScreen);
    }

    /**
     * Track 3: a rightward ramp, a leftward one, a bonus marker, then the rightward ramp again.
     * Flip then Spin (keys 2, 1) on the first jump is the named combo 6, worth 60; Grab Twist
     * (4, 3) after the marker pays 210, the tripled 70.
     */
    @Test
    public void rampLiftsAndNamedCombosPayTheirAmounts() {
        synchronized (Splashdown.canvas) {
            Runner player = begin(3)[0];
            runUntil(() -> player.direction != 0);
            race.onKeyAction(4, true);
            race.onKeyAction(2, true);
            int[] lift = {0};
            runUntil(() -> {
                lift[0] = Math.max(lift[0], player.getOffset());
                return player.direction == 0;
            });
            assertEquals(28, lift[0]);
            assertEquals(60, player.score);
            assertEquals(6, Runner.currentState);

            // The leftward jump, without tricks, then the marker.
            runUntil(() -> player.direction == 1);
            runUntil(() -> player.direction == 0);
            assertEquals(60, player.score);
            runUntil(() -> RaceEngine.comboBonus);
            runUntil(() -> player.direction != 0);
            race.onKeyAction(16, true);
            race.onKeyAction(8, true);
            runUntil(() -> player.direction == 0);
            assertEquals(270, player.score);
            assertEquals(7, Runner.currentState);
            assertFalse(RaceEngine.comboBonus);
        }
    }

    /**
     * Circuit: the player, fastest, finishes after two laps; the others are placed by how far
     * they got and everyone gets the points of their place.
     */
    @Test
    public void circuitRaceEndsOnTwoLapsWithOrderAndPlacePoints() {
        synchronized (Splashdown.canvas) {
            Runner[] racers = begin(0);
            int points = (RaceEngine.positions.length - 6) / 2;
            finishRace();
            Runner[] order = GameState.finishOrder;
            assertSame(racers[0], order[0]);
            assertTrue(racers[0].finished);
            // The start line once, then two laps of points.
            assertEquals(1 + 2 * points, racers[0].moveCount);
            assertFalse(order[1].finished || order[2].finished);
            assertTrue(order[1] != order[2] && order[1] != racers[0] && order[2] != racers[0]);
            assertTrue(order[1].moveCount > order[2].moveCount
                    || order[1].moveCount == order[2].moveCount && order[1].progress <= order[2].progress);
            assertEquals(10, order[0].pointsB);
            assertEquals(6, order[1].pointsB);
            assertEquals(3, order[2].pointsB);
        }
    }

    /**
     * Freestyle: the order goes by trick score, so the player, first home without a trick, is
     * last behind the computer racers, who trick on their jumps.
     */
    @Test
    public void freestyleRaceOrdersByTrickScore() {
        synchronized (Splashdown.canvas) {
            Runner[] racers = begin(15);
            finishRace();
            Runner[] order = GameState.finishOrder;
            assertTrue(racers[0].finished);
            assertEquals(0, racers[0].score);
            assertSame(racers[0], order[2]);
            assertTrue(order[0].score >= order[1].score && order[1].score > 0);
        }
    }
}
