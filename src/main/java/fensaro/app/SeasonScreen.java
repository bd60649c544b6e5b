/*
 * Runs the menu, race-result and season screens as a Scene, using a state machine keyed by
 * screenId. update() prepares the current screen once after each change, and render() draws it and
 * picks the next screen when an action or timeout arrives. Screen layouts live in the shared
 * buffer from Engine.buffer(0): each screen's list is a count byte followed by five-byte items,
 * layoutItems writes eight-byte bounds for them into the table at tableOffset, and drawItems reads
 * those bounds back. Navigation uses pushScreen and popScreen, and only screens whose number has
 * bit 0x80 are remembered on screenStack. Season progress and two five-entry high-score lists are
 * kept in three RMS record stores, and each store is deleted and rebuilt on every save.
 */
package fensaro.app;

import fensaro.game.Bounds;
import fensaro.game.Engine;
import fensaro.game.Scene;
import fensaro.game.Sprite;
import fensaro.game.Util;
import fensaro.game.View;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Instance fields hold the state of the screen being shown. The commands, images, sprites, mode,
 * round counters, saved cursor and load flags are static, so they outlive any one SeasonScreen,
 * and a new instance sees the season and resources left by an earlier one.
 */
public final class SeasonScreen implements Scene {

    /**
     * The commands currently added to Splashdown.canvas, or null. setCommands and clearCommands
     * remove exactly these objects, so they should change only through those two methods or the
     * canvas keeps commands these fields no longer name.
     */
    private static Command leftCommand;
    private static Command rightCommand;
    /**
     * Command objects are built once and reused; setCommands maps numeric ids onto them, for
     * example 34 to Select and 35 to Back. Back, Delete, Abort, Yes and Exit use Command.BACK, the
     * others Command.SCREEN, all with priority 1.
     */
    private static Command selectCommand = new Command("Select", Command.SCREEN, 1);
    private static Command circuitCommand = new Command("Circuit", Command.SCREEN, 1);
    private static Command freestyleCommand = new Command("Freestyle", Command.SCREEN, 1);
    private static Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
    private static Command noCommand = new Command("No", Command.SCREEN, 1);
    private static Command resumeCommand = new Command("Resume", Command.SCREEN, 1);
    private static Command nextCommand = new Command("Next", Command.SCREEN, 1);
    private static Command backCommand = new Command("Back", Command.BACK, 1);
    private static Command deleteCommand = new Command("Delete", Command.BACK, 1);
    private static Command abortCommand = new Command("Abort", Command.BACK, 1);
    private static Command yesCommand = new Command("Yes", Command.BACK, 1);
    private static Command exitCommand = new Command("Exit", Command.BACK, 1);
    /**
     * Set by onKeyAction and read by render to act on a choice. It is cleared at the end of every
     * render that gets past its screenChanged check, and update clears it again whenever a new
     * screen is prepared, so a press does not carry over to the next screen.
     */
    private boolean actionPressed;
    private boolean scoreChanged;
    /**
     * Vertical menu cursor. onAxisInput moves cursorIndex only while cursorLimited is true and
     * cursorCount is above zero; update resets all three on each screen change, and the screen
     * cases then set the count they need.
     */
    private boolean cursorLimited;
    private int verticalInput;
    private int cursorCount;
    private int cursorIndex;
    /**
     * Horizontal counterpart of the cursor fields, gated the same way by horizontalLimited and
     * horizontalCount; a move also raises scoreChanged.
     */
    private boolean horizontalLimited;
    private int horizontalInput;
    private int horizontalCount;
    private int horizontalIndex;
    /**
     * Scroll state used by the info screens 0xb to 0xd. update moves scrollOffset only while
     * dragging is true and clamps it between scrollMin and scrollMax; drawItems subtracts
     * scrollOffset from every item y.
     */
    private boolean dragging;
    private int scrollOffset;
    private int scrollVelocity;
    private int scrollMin;
    private int scrollMax;
    /**
     * Shared image table indexed by fixed slot numbers and sized 98 by loadResources. layoutItems
     * and drawItems use a type 2 item's subtype as its index here, so the slots must be filled
     * before a screen that uses them is laid out.
     */
    public static Image[] images;
    private boolean startedFromMenu;
    /**
     * Highest resource tier loaded so far: 0, then 2, 3 or 135. loadResources compares against it
     * so each tier loads once, and a request for 135 also loads any lower tier still missing.
     */
    private int loadLevel;
    /**
     * Track names read from /tracks.bin at tier 135 and indexed by GameState.track; every screen
     * that copies a name into the buffer relies on that tier having been loaded first.
     */
    private String[] trackNames;
    /**
     * Current screen number. Bit 0x80 marks the screens that pushScreen records on screenStack
     * when leaving them; here those are 0x87, 0x8a, 0x93, 0x94, 0x95 and 0x9a.
     */
    private int screenId;

    /**
     * Chosen on the main menu: 23 for its first entry and 22 for its second. Screens 6, 8, 0x1e,
     * 0x87 and 0x94 branch on it to pick selectionA or selectionB, screen 0x93 uses it to choose
     * the next screen, and only mode 22 adds race points to the season totals.
     */
    private static int mode = 0;

    /**
     * Back stack of screen numbers with room for ten entries. The main menu and the name-entry
     * screen set stackDepth to zero on every frame they are shown, which keeps the stack short.
     */
    private int stackDepth;
    private final int maxStackDepth = 10;
    private int[] screenStack = new int[maxStackDepth];

    /**
     * Buffer offset of the current screen's item list: a count byte, then five-byte items holding
     * type, flags, subtype, anchor and one extra byte. The value -1 means there is no list; update
     * sets it to -1 on each change before the screen case picks one.
     */
    private int screenData;
    /**
     * Index, within the current list, of the item the cursor is on, or -1. Only items whose flags
     * byte has 0x80 count as cursor stops; see setHoverIndex.
     */
    private int hoverIndex;
    private final int timeLimit = 600;
    /**
     * Buffer offset of the bounds table, read from string pointer entry 0 at 4317. Item i of the
     * current screen owns the eight bytes at tableOffset + 8 * i, holding x, y, width and height
     * as shorts.
     */
    private int tableOffset;
    private int[] ranks;
    /**
     * Shared sprites in six slots. Slots 4 and 5 are the arrow sprites built at tier 135; slot 2
     * is read by screens 6 and 8, which treat a null entry as a badge height of zero.
     */
    private static Sprite[] sprites;
    /**
     * Frame shown by animated image items whose frame nibble is zero; update resets it on each
     * screen change.
     */
    private int frameIndex;
    /**
     * Written by layoutItems when a new group marker opens: entries 2 * g and 2 * g + 1 record
     * details of the group g that was open before it.
     */
    private int[] slotLinks;
    /**
     * deadline is an absolute Engine.time at which timedOut fires, with 0 meaning none. update
     * raises timedOut for one frame and clears deadline, so a screen's timeout fires only once.
     */
    private boolean timedOut;
    private long deadline;
    /**
     * Raised by pushScreen, popScreen and restart. update does a screen's one-time setup while it
     * is set and then clears it; render draws nothing while it is set, so no screen is drawn
     * before update has prepared its layout.
     */
    private boolean screenChanged;

    /**
     * Output of computeGridPosition for layoutRow: [0] is the spacer height before the first row,
     * [1] the spacer height between later rows.
     */
    private int[] gridOffsets = new int[2];
    /**
     * RMS store names: season progress, then the high-score lists of the series picked with
     * useFirstScores true and false.
     */
    private final String saveStoreName = "sdv1";
    private final String highScoreAStoreName = "hsf1";
    private final String highScoreBStoreName = "hsc1";
    /**
     * Set only after a complete load or save of the matching store. On the main menu, saveLoaded
     * decides whether a season goes to series choice or starts with name entry.
     */
    private static boolean saveLoaded;
    private static boolean highScoreALoaded;
    private static boolean highScoreBLoaded;
    /**
     * Scratch buffer for RMS records, shared by all load and save methods. Its ten bytes fit the
     * largest record it carries, the ten-byte name.
     */
    private static byte[] recordBuffer = new byte[10];
    /**
     * Season round counters, also used as track numbers. roundsB runs from 0 to 14 and roundsA
     * from 15 to 19, since resetProgress starts it at 15, so the two series use tracks 0 to 14 and
     * 15 to 19.
     */
    private static byte roundsB;
    private static byte roundsA;
    /**
     * True selects series A: roundsA, scoresA, store hsf1 and string entries 60 and 73 onward.
     * False selects series B: roundsB, scoresB, store hsc1 and entries 68 and 78 onward. It is set
     * on screen 0x93 and kept static.
     */
    private static boolean useFirstScores;
    /**
     * Main-menu cursor remembered when an entry is chosen; update restores it when screen 0x87 is
     * shown again, so the menu reopens on the same entry.
     */
    private static int savedCursor;
    /**
     * Racer chosen on screen 0x94 or 0x1e, in the range 0 to 2. selectionB is used in mode 22 and
     * is saved; selectionA is used otherwise.
     */
    private byte selectionA;
    private byte selectionB;
    public static boolean debugMode = false;
    /**
     * Season points per racer, indexed like GameState.racers. saveProgress stores each in two
     * bytes, so only the low 16 bits survive a save and load.
     */
    private int[] scoresA = new int[] {0, 0, 0};
    private int[] scoresB = new int[] {0, 0, 0};
    /**
     * Number of letters already committed on screen 0x9a; the letter under the cursor is shown at
     * this position.
     */
    private int typedLength;
    private boolean backspacePressed;
    /**
     * Raised on screen 6 when a series' last round has been scored. Screen 8 then merges the score
     * into the high-score list once and clears it.
     */
    private boolean roundEnded;
    /**
     * Position 0 to 4 of the new score in the high-score list, or -1 when it did not place. It
     * becomes -2 once the result screen 0x23 or 0x24 has been dismissed, and screen 8 checks for
     * -2 so the result is not shown again.
     */
    private int highlightIndex;
    String gameOverText = "season over";
    /**
     * Clip saved by Util.saveClip and restored by Util.restoreClip. There is one array, so only
     * one save can be open at a time.
     */
    private int[] clipBounds = new int[4];

    public SeasonScreen(boolean firstStart) {
        setup(firstStart);
    }

    /**
     * Called from the constructor. screenId starts at 0, which lacks bit 0x80, so pushScreen(0)
     * records nothing and only marks screen 0 to be prepared.
     */
    private void setup(boolean firstStart) {
        stackDepth = 0;
        ranks = new int[5];
        slotLinks = new int[8];
        startedFromMenu = firstStart;
        pushScreen(0);
    }

    public void onHide() {
    }

    /**
     * Removes this screen's commands from the canvas so the next scene starts without them.
     */
    public void onLeave() {
        clearCommands();
    }

    public void onPause() {
    }

    /**
     * Jumps to screen 34 (0x22) with an empty stack and without pushScreen, so the screen being
     * left is not recorded. Screen 0x22 requests tier 135 resources while its list is not yet laid
     * out.
     */
    public void restart() {
        GameState.stopSound();
        stackDepth = 0;
        screenId = 34;
        screenChanged = true;
    }

    public void setActive(boolean isActive) {
    }

    /**
     * Util.sign turns raw axis values into -1, 0 or 1, so any non-zero vertical value moves the
     * cursor by one entry per call. The new index is brought back into range by Util.wrap over
     * cursorCount.
     */
    public void onAxisInput(int horizontalAxis, int verticalAxis) {
        verticalInput = Util.sign(verticalAxis);
        if (cursorLimited && verticalAxis != 0 && cursorCount > 0) {
            cursorIndex = Util.wrap(cursorIndex + verticalInput, cursorCount);
            // The hover item is updated at once so the highlight follows the cursor in the same
            // frame instead of waiting for a screen change.
            if (screenData != -1) {
                setHoverIndex(screenData,
                        cursorIndex);
            }
        }
        horizontalInput = Util.sign(horizontalAxis);
        if (horizontalLimited && horizontalAxis != 0 && horizontalCount > 0) {
            horizontalIndex = Util.wrap(horizontalIndex + horizontalInput, horizontalCount);
            scoreChanged = true;
        }
    }

    /**
     * Only presses are handled; releases are ignored. The first group of key codes acts as select
     * and the second as back. Screen moves here go through pushScreen or popScreen, so the new
     * screen is prepared by the next update.
     */
    public void onKeyAction(int keyCode, boolean pressed) {
        if (pressed) {
            switch (keyCode) {
                case 512:
                case 32768:
                case 65536:
                case 1048576:
                case 4194304:
                    // On the two record-list screens the select keys switch between them. Neither
                    // screen has bit 0x80, so switching adds nothing to the stack and back still
                    // returns to the main menu below them.
                    if (screenId == 0x19) {
                        pushScreen(0x1b);
                    } else if (screenId == 0x1b) {
                        pushScreen(0x19);
                    } else {
                        actionPressed = true;
                    }
                    break;
                case 16384:
                case 524288:
                case 2097152:
                    // On name entry, back deletes a letter while any are typed. On the main menu
                    // it opens the two-choice screen 0x10, and on the title screen it goes
                    // straight to 0x11, which saves and makes update return false. Elsewhere it
                    // pops the stack, which does nothing when the stack is empty.
                    if (screenId == 0x9a && typedLength > 0) {
                        backspacePressed = true;
                    } else if (screenId == 0x87) {
                        pushScreen(0x10);
                    } else if (screenId == 3) {
                        pushScreen(0x11);
                    } else {
                        popScreen();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Finds the index-th cursor stop, counting only items whose flags byte has 0x80. Example:
     * flags 0x00, 0x80, 0x00, 0x80 with index 1 give item 3. The item count comes from
     * data[screen] but the item offsets from screenData, so callers pass screenData.
     */
    public void setHoverIndex(int screen, int index) {
        byte[] data = Engine.buffer(0);
        byte itemCount = data[screen];
        int counter = 0;
        int foundIndex = -1;
        for (int item = 0; item < itemCount; item++) {
            int offset = screenData + 1 + item * 5;
            byte flags = data[offset + 1];
            if ((flags & 0x80) != 0) {
                if (counter == index) {
                    foundIndex = item;
                    break;
                }
                counter++;
            }
        }
        hoverIndex = foundIndex;
    }

    /**
     * Called each frame before render. It resets per-screen state when the screen changed, handles
     * the timeout and scrolling, then runs the current screen's setup, most of which happens only
     * on the first frame after a change. It returns false only on screen 0x11.
     */
    public boolean update() {
        long now = Engine.time;
        if (screenChanged) {
            screenData = -1;
            dragging = false;
            scrollOffset = 0;
            scrollVelocity = 0;
            scrollMin = 0;
            scrollMax = 0;
            frameIndex = 0;
            cursorLimited = false;
            verticalInput = 0;
            // Only the main menu restores a remembered cursor; every other screen starts on its
            // first entry.
            if (screenId == 0x87) {
                cursorIndex = savedCursor;
            } else {
                cursorIndex = 0;
            }
            cursorCount = 0;
            horizontalLimited = false;
            horizontalInput = 0;
            horizontalIndex = 0;
            horizontalCount = 0;
            actionPressed = false;
            Util.setMode(1);
        }
        // The difference is tested instead of comparing the two values directly; a deadline of 0
        // means none is set.
        timedOut = (deadline != 0) && (deadline - now) < 0;
        if (timedOut) {
            deadline = 0L;
        }
        // Scrolling: with velocity 0 and input +1, velocity becomes 20 and the offset grows by 20
        // per frame while the input lasts. The speed test against 6 stops further growth, and
        // input against the motion sets velocity to 0 for that frame.
        if (dragging && verticalInput != 0) {
            int speedMagnitude = 20;
            int velocityDirection = Util.sign(scrollVelocity);
            // Absolute value of the velocity, found by multiplying it by its own sign.
            int velocitySpeed = velocityDirection * scrollVelocity;
            boolean canAccelerate = scrollVelocity == 0 || verticalInput == velocityDirection;
            if (canAccelerate) {
                if (velocitySpeed < 6) {
                    scrollVelocity += verticalInput * speedMagnitude;
                }
            } else {
                scrollVelocity = 0;
            }
            scrollOffset += scrollVelocity;
            if (scrollOffset < scrollMin) {
                scrollOffset = scrollMin;
            } else if (scrollOffset > scrollMax) {
                scrollOffset = scrollMax;
            }
        }
        switch (screenId) {
            case 2:
                if (screenChanged) {
                    // Splash screen; render moves on when the deadline passes or an action key is
                    // pressed.
                    screenData = 5631;
                    layoutItems(screenData);
                    deadline = now + 2500;
                }
                break;
            case 3:
                if (screenChanged) {
                    // Title screen. The season and both high-score lists are loaded here, before
                    // the main menu can read saveLoaded; atStart true also restores the sound
                    // flag.
                    screenData = 5639;
                    Util.setFont(0);
                    layoutItems(screenData);
                    loadSave(true);
                    loadHighScoresA();
                    loadHighScoresB();
                    deadline = now + 2500;
                }
                break;
            case 6:
                if (screenChanged) {
                    // Race results. Offset 5665 is the subtype byte of item 3 in list 5647 (5647 +
                    // 1 + 3 * 5 + 2), so the winner's character picks what that item shows.
                    screenData = 5647;
                    byte[] data = Engine.buffer(0);
                    data[5665] = (byte) (18 + GameState.finishOrder[0].character);
                    Util.setFont(0);
                    layoutItems(screenData);
                    loadSave(false);
                    if (mode == 22) {
                        // assignCharacters gets the chosen racer and the next two in turn:
                        // selection 2 gives 2, 0, 1.
                        GameState.assignCharacters(selectionB, (selectionB + 1) % 3, (selectionB + 2) % 3);
                    } else {
                        GameState.assignCharacters(selectionA, (selectionA + 1) % 3, (selectionA + 2) % 3);
                    }
                    deadline = now + 50000;
                    int screenWidth = View.width;
                    // pos is the bounds slot of item 3; its bottom edge becomes the baseline for
                    // the three sprites.
                    int pos = tableOffset + 3 * 8;
                    int bottom = Util.readShort(data, pos + 2) + Util.readShort(data, pos + 6);
                    int maxWidth = 0;
                    for (int i = 0; i < 3; i++) {
                        Bounds bounds = GameState.finishOrder[i].sprite;
                        if (bounds.width > maxWidth) {
                            maxWidth = bounds.width;
                        }
                    }
                    // Three columns of maxWidth are separated by four equal gaps, and (2 * i + 1)
                    // % 3 gives columns 1, 0, 2, putting first place in the middle. Example: width
                    // 176 and maxWidth 40 give gap 14, and first place lands at x = 14 + 54 + pad
                    // = 68 + pad.
                    int gap = (screenWidth - 3 * maxWidth) / 4;
                    for (int i = 0; i < 3; i++) {
                        Bounds current = GameState.finishOrder[i].sprite;
                        int pad = (maxWidth - current.width) / 2;
                        current.x = gap + (2 * i + 1) % 3 * (gap + maxWidth) + pad;
                        current.y = bottom;
                    }
                    // Only mode 22 races add points. Series A plays while roundsA goes from 15 to
                    // 19 and series B while roundsB goes from 0 to 14; the race played with the
                    // counter already at its limit marks the series finished and raises
                    // roundEnded.
                    if (mode == 22) {
                        if (useFirstScores) {
                            for (int i = 0; i < 3; i++) {
                                scoresA[i] += GameState.racers[i].score;
                            }
                            if (roundsA < 19) {
                                roundsA++;
                            } else {
                                GameState.seriesAFinished = true;
                                roundEnded = true;
                            }
                        } else {
                            for (int i = 0; i < 3; i++) {
                                scoresB[i] += GameState.racers[i].pointsB;
                            }
                            if (roundsB < 14) {
                                roundsB++;
                            } else {
                                GameState.seriesBFinished = true;
                                roundEnded = true;
                            }
                        }
                        // Progress is saved after every mode 22 race, so quitting between rounds
                        // resumes at the next round.
                        saveProgress();
                    }
                    setCommands(36, -1, true);
                }
                break;
            case 8:
                if (screenChanged) {
                    for (int i = 0; i < 3; i++) {
                        if (useFirstScores) {
                            // rankOf gives 1 to 3 with ties broken by index, so each standings
                            // slot gets exactly one racer.
                            GameState.racers[i].rankA = rankOf(i, scoresA) - 1;
                            GameState.standings[GameState.racers[i].rankA] = GameState.racers[i];
                        } else {
                            GameState.racers[i].rankB = rankOf(i, scoresB) - 1;
                            GameState.standings[GameState.racers[i].rankB] = GameState.racers[i];
                        }
                    }
                    screenData = 5670;
                    byte[] data = Engine.buffer(0);
                    // Offset 5688 is item 3's subtype in list 5670; the leader's character picks
                    // what it shows.
                    data[5688] = (byte) (18 + GameState.standings[0].character);
                    Util.setFont(0);
                    layoutItems(screenData);
                    deadline = now + 50000;
                    int screenWidth = View.width;
                    int pos = tableOffset + 3 * 8;
                    int bottom = Util.readShort(data, pos + 2) + Util.readShort(data, pos + 6);
                    int maxWidth = 0;
                    for (int i = 0; i < 3; i++) {
                        Bounds bounds = GameState.standings[i].sprite;
                        if (bounds.width > maxWidth) {
                            maxWidth = bounds.width;
                        }
                    }
                    int gap = (screenWidth - 3 * maxWidth) / 4;
                    for (int i = 0; i < 3; i++) {
                        Bounds current = GameState.standings[i].sprite;
                        int pad = (maxWidth - current.width) / 2;
                        current.x = gap + (2 * i + 1) % 3 * (gap + maxWidth) + pad;
                        current.y = bottom;
                    }
                    // The high-score merge runs only once, on the standings shown right after a
                    // series' last round.
                    if ((GameState.seriesBFinished && !useFirstScores && roundEnded)
                            || (GameState.seriesAFinished && useFirstScores
                            && roundEnded)) {
                        int maxEntries = 5;
                        // The five stored scores plus racer 0's season total are sorted ascending,
                        // and the top five are written back in descending order. Example: stored
                        // 900, 700, 500, 300, 100 and a new 600 give 900, 700, 600, 500, 300 with
                        // highlightIndex 2. A score below all five drops out and leaves -1.
                        int[] array = new int[maxEntries + 1];
                        for (int i = 0; i < maxEntries; i++) {
                            if (useFirstScores) {
                                array[i] = parseDigits(array, data, Util.readShort(data, 4317 + 2 * (60 + i)), 5);
                                array[maxEntries] = scoresA[0];
                            } else {
                                array[i] = parseDigits(array, data, Util.readShort(data, 4317 + 2 * (68 + i)), 5);
                                array[maxEntries] = scoresB[0];
                            }
                        }
                        sortAscending(array, maxEntries + 1);
                        highlightIndex = -1;
                        for (int i = 0; i < maxEntries; i++) {
                            // On a tie the last matching position wins, so a score equal to a
                            // stored one lands below it.
                            short slot;
                            if (useFirstScores) {
                                slot = Util.readShort(data, 4317 + 2 * (60 + i));
                                if (array[maxEntries - i] == scoresA[0]) {
                                    highlightIndex = i;
                                }
                            } else {
                                slot = Util.readShort(data, 4317 + 2 * (68 + i));
                                if (array[maxEntries - i] == scoresB[0]) {
                                    highlightIndex = i;
                                }
                            }
                            // Scores are written as five digits with leading zeros.
                            if (array[maxEntries - i] < 10000
                                    && array[maxEntries - i] >= 1000) {
                                Util.writeNumber(0, data, slot);
                                Util.writeNumber(array[maxEntries - i], data, slot + 1);
                            } else if (array[maxEntries - i] < 1000
                                    && array[maxEntries - i] >= 100) {
                                Util.writeNumber(0, data, slot);
                                Util.writeNumber(0, data, slot + 1);
                                Util.writeNumber(array[maxEntries - i], data, slot + 2);
                            } else if (array[maxEntries - i] < 100 && array[maxEntries - i] >= 10) {
                                Util.writeNumber(0, data, slot);
                                Util.writeNumber(0, data, slot + 1);
                                Util.writeNumber(0, data, slot + 2);
                                Util.writeNumber(array[maxEntries - i], data, slot + 3);
                            } else if (array[maxEntries - i] < 10) {
                                Util.writeNumber(0, data, slot);
                                Util.writeNumber(0, data, slot + 1);
                                Util.writeNumber(0, data, slot + 2);
                                Util.writeNumber(0, data, slot + 3);
                                Util.writeNumber(array[maxEntries - i], data, slot + 4);
                            } else {
                                Util.writeNumber(array[maxEntries - i], data, slot);
                            }
                        }
                        // Names from the new position down are shifted one place, and the name
                        // typed on screen 0x9a, held in string entry 83, fills the freed entry.
                        if (highlightIndex != -1) {
                            short textSlot = Util.readShort(data, 4483);
                            shiftRecords(useFirstScores, maxEntries, highlightIndex, textSlot);
                        }
                        // Both lists are rewritten even though only one of them changed.
                        saveHighScoresA();
                        saveHighScoresB();
                        roundEnded = false;
                    }
                    setCommands(36, -1, true);
                }
                break;
            case 0xb:
            case 0xc:
            case 0xd:
                if (screenChanged) {
                    // Scrolling info pages. scrollMax lets the last item's bottom rise to 13/15 of
                    // the screen height plus a 15 pixel margin. Example: height 208 gives 180; a
                    // last item at y 300 with height 20 gives scrollMax 320 - 180 + 15 = 155.
                    // Short pages get 0 and do not scroll.
                    byte[] data = Engine.buffer(0);
                    switch (screenId) {
                        case 0xb:
                            screenData = 5888;
                            break;
                        case 0xc:
                            screenData = 6241;
                            break;
                        case 0xd:
                            screenData = 6399;
                            break;
                        default:
                            break;
                    }
                    Util.setFont(2);
                    layoutItems(screenData);
                    byte itemCount = data[screenData];
                    int tableSlot = tableOffset + (itemCount - 1) * 8;
                    short pos = Util.readShort(data, tableSlot + 2);
                    short height = Util.readShort(data, tableSlot + 6);
                    int footerHeight = (13 * View.height) / 15;
                    int margin = 15;
                    dragging = true;
                    scrollMin = 0;
                    scrollMax = Math.max(0, (pos + height) - footerHeight + margin);
                    setCommands(-1, 35, true);
                }
                break;
            case 0xe:
                if (screenChanged) {
                    // Leaving the menus for a race: the music stops here, and render shows a
                    // banner before moving to 0xf.
                    GameState.stopSound();
                }
                break;
            case 0xf:
                if (screenChanged) {
                    // Racer 0 gets the base values. Racers 1 and 2 get 7 less speed, 2 more boost
                    // and two values that grow with the track; for example, track 12 gives 12 / 10
                    // - 1 = 0 and 2 + 12 / 3 = 6. The scene then switches to Race.
                    int baseSpeed = 90;
                    int boostAmount = 0;
                    int accelRate = 20;
                    int scale = 2;
                    GameState.racers[0].setup(baseSpeed, boostAmount, accelRate, scale, 0, 0);
                    GameState.racers[1].setup(baseSpeed - 7, boostAmount + 2, accelRate, scale,
                            GameState.track / 10 - 1, 2 + GameState.track / 3);
                    GameState.racers[2].setup(baseSpeed - 7, boostAmount + 2, accelRate, scale,
                            GameState.track / 10 - 1, 2 + GameState.track / 3);
                    Splashdown.canvas.setScene(new Race());
                }
                break;
            case 0x10:
                // layoutRow writes spacer heights into the item bytes that layoutItems reads, so
                // the list is laid out again after it. setItemX comes last because layoutItems
                // would overwrite its x values.
                if (screenChanged) {
                    cursorLimited = true;
                    cursorCount = 2;
                    screenData = 5822;
                    Util.setFont(0);
                    layoutItems(screenData);
                    layoutRow(2, 9);
                    layoutItems(screenData);
                    setItemX(2, 80);
                    setCommands(34, 35, true);
                }
                break;
            case 0x11:
                // Saves the season and returns false, the only false return of update.
                saveProgress();
                return false;
            case 0x16: {
                byte[] data = Engine.buffer(0);
                if (screenChanged) {
                    // Season hub. It runs every frame, not only after a change, because the track
                    // name, the item 3 label and the layout depend on state that can change while
                    // it is shown.
                    int halfHeight = View.height / 2;
                    cursorLimited = true;
                    cursorCount = 2;
                    if (useFirstScores) {
                        screenData = 5247;
                        // Offset 5255 is item 1's subtype in list 5247 and is set to 11 for series
                        // A; series B keeps the list's own value.
                        if (roundsA <= 19) {
                            GameState.track = roundsA;
                        }
                        data[5255] = 11;
                    } else {
                        screenData = 5280;
                        GameState.track = roundsB;
                    }
                    Util.setFont(0);
                    layoutItems(screenData);
                    layoutRow(2, 9 + halfHeight);
                    setCommands(34, 35, true);
                }
                // String entry 49 (4317 + 2 * 49 = 4415) receives the current track name; screens
                // 0x16, 0x1f to 0x21 and 0x95 all write it before drawing.
                short pos = Util.readShort(data, 4415);
                Util.writeString(trackNames[GameState.track], data, pos);
                if ((!GameState.seriesAFinished && useFirstScores)
                        || (!GameState.seriesBFinished && !useFirstScores)) {
                    // Item 3's subtype is 22 while the series is running and 56 once it is
                    // finished.
                    data[screenData + 1 + 15 + 2] = 22;
                } else {
                    data[screenData + 1 + 15 + 2] = 56;
                }
                layoutItems(screenData);
                setItemX(2, 62);
                break;
            }
            case 0x18:
                if (screenChanged) {
                    cursorLimited = true;
                    cursorCount = 2;
                    screenData = 5313;
                    Util.setFont(0);
                    layoutItems(screenData);
                    layoutItems(screenData);
                    layoutRow(2, 9);
                    layoutItems(screenData);
                    setItemX(2, 86);
                    setCommands(34, 35, true);
                }
                break;
            case 0x19:
                if (screenChanged) {
                    // The two record-list screens have no cursor; the select keys switch between
                    // them in onKeyAction.
                    cursorLimited = false;
                    screenData = 5346;
                    Util.setFont(0);
                    layoutItems(screenData);
                    layoutRow(2, 4);
                    layoutItems(screenData);
                    setItemX(2, 24);
                    setCommands(12, 35, true);
                }
                break;
            case 0x1b:
                if (screenChanged) {
                    cursorLimited = false;
                    screenData = 5419;
                    Util.setFont(0);
                    layoutItems(screenData);
                    layoutRow(2, 4);
                    layoutItems(screenData);
                    setItemX(2, 24);
                    setCommands(11, 35, true);
                }
                break;
            case 0x1c:
                if (screenChanged) {
                    cursorLimited = false;
                    screenData = 5492;
                    Util.setFont(0);
                    layoutItems(screenData);
                    layoutRow(2, 6);
                    layoutItems(screenData);
                    setItemX(2, 12);
                    setCommands(12, 35, true);
                }
                break;
            case 0x1d:
                if (screenChanged) {
                    cursorLimited = false;
                    screenData = 5545;
                    Util.setFont(0);
                    layoutItems(screenData);
                    layoutRow(2, 6);
                    layoutItems(screenData);
                    setItemX(2, 12);
                    setCommands(11, 35, true);
                }
                break;
            case 0x1e: {
                byte[] data = Engine.buffer(0);
                if (screenChanged) {
                    cursorLimited = true;
                    cursorCount = 3;
                    screenData = 5062;
                    Util.setFont(0);
                    layoutItems(screenData);
                    setCommands(34, 35, true);
                }
                // Offset 5090 is item 5's subtype in list 5062; it follows the cursor, so the item
                // matches the racer under it.
                data[5090] = (byte) (18 + cursorIndex);
                layoutItems(screenData);
                break;
            }
            case 0x1f: {
                if (screenChanged) {
                    int seriesBTracks = 15;
                    int seriesATracks = 5;
                    cursorLimited = true;
                    // Series A offers 5 tracks starting at 15, series B offers 15 starting at 0.
                    cursorCount = useFirstScores ? seriesATracks : seriesBTracks;
                    screenData = 5158;
                    Util.setFont(0);
                    layoutItems(screenData);
                    setCommands(34, 35, true);
                }
                byte[] data = Engine.buffer(0);
                // Series A adds 15 to the cursor, so cursor 2 means track 17.
                GameState.track = useFirstScores ? 15 + cursorIndex : cursorIndex;
                short pos = Util.readShort(data, 4415);
                Util.writeString(trackNames[GameState.track], data, pos);
                GameState.assignCharacters(selectionA, (selectionA + 1) % 3, (selectionA + 2) % 3);
                layoutItems(screenData);
                break;
            }
            case 0x20: {
                if (screenChanged) {
                    cursorLimited = true;
                    screenData = 5201;
                    Util.setFont(0);
                    layoutItems(screenData);
                    setCommands(34, 35, true);
                }
                byte[] data = Engine.buffer(0);
                GameState.track = useFirstScores ? 15 + cursorIndex : cursorIndex;
                short pos = Util.readShort(data, 4415);
                Util.writeString(trackNames[GameState.track], data, pos);
                GameState.assignCharacters(selectionA, (selectionA + 1) % 3, (selectionA + 2) % 3);
                layoutItems(screenData);
                break;
            }
            case 0x21: {
                if (screenChanged) {
                    // Open tracks for this list: series B has the larger of 3 and roundsB + 1, and
                    // series A has roundsA - 14. Example: roundsA 17 gives 3 tracks, 15 to 17.
                    int openB = Math.max(3, roundsB + 1);
                    int openA = roundsA - 15 + 1;
                    cursorLimited = true;
                    cursorCount = useFirstScores ? openA : openB;
                    screenData = 5224;
                    Util.setFont(0);
                    layoutItems(screenData);
                }
                byte[] data = Engine.buffer(0);
                GameState.track = useFirstScores ? 15 + cursorIndex : cursorIndex;
                short pos = Util.readShort(data, 4415);
                Util.writeString(trackNames[GameState.track], data, pos);
                GameState.assignCharacters(selectionA, (selectionA + 1) % 3, (selectionA + 2) % 3);
                layoutItems(screenData);
                break;
            }
            case 0x22:
                // Tested on screenData instead of screenChanged. update sets screenData to -1 on
                // every change, so the setup still runs once per visit.
                if (screenData != 5855) {
                    loadResources(135);
                    cursorLimited = true;
                    cursorCount = 2;
                    screenData = 5855;
                    Util.setFont(0);
                    layoutItems(screenData);
                    layoutRow(2, 9);
                    layoutItems(screenData);
                    setItemX(2, 72);
                    setCommands(34, -1, true);
                }
                break;
            case 0x23:
                if (screenChanged) {
                    screenData = 5693;
                    Util.setFont(0);
                    layoutItems(screenData);
                    setItemX(2, 24);
                    setCommands(36, -1, true);
                }
                break;
            case 0x24:
                if (screenChanged) {
                    screenData = 5736;
                    Util.setFont(2);
                    layoutItems(screenData);
                }
                break;
            case 0x87: {
                if (screenChanged) {
                    // Main menu with six entries, shown as a carousel. Items 2, 4 and 6 (offsets
                    // 4918, 4928 and 4938 in list 4905) get 2 plus the previous, current and next
                    // index, so moving the cursor rotates the labels.
                    cursorLimited = true;
                    cursorCount = 6;
                    screenData = 4905;
                    Util.setFont(0);
                    layoutItems(screenData);
                    layoutRow(1, 9);
                    layoutItems(screenData);
                    if (mode == 22) {
                        GameState.assignCharacters(selectionB, (selectionB + 1) % 3, (selectionB + 2) % 3);
                    } else {
                        GameState.assignCharacters(selectionA, (selectionA + 1) % 3, (selectionA + 2) % 3);
                    }
                    // The menu music is loaded and started each time the menu is entered.
                    GameState.singleRace = false;
                    GameState.loadSound("/Wa.bin");
                    GameState.playSound();
                    setCommands(34, 31, true);
                }
                byte[] data = Engine.buffer(0);
                int slot0 = 4918;
                int slot1 = 4928;
                int slot2 = 4938;
                data[slot0] = (byte) (2 + Util.wrap(cursorIndex - 1, cursorCount));
                data[slot1] = (byte) (2 + cursorIndex % cursorCount);
                data[slot2] = (byte) (2 + (cursorIndex + 1) % cursorCount);
                // The sound entry's label: string entry 8 or 9, chosen by soundOn, is copied over
                // the text of entry 5 (4317 + 2 * 5 = 4327).
                int suffix = GameState.soundOn ? 1 : 0;
                short targetSlot = Util.readShort(data, 4327);
                short sourceSlot = Util.readShort(data, 4317 + 2 * (8 + suffix));
                Util.copy(data, sourceSlot, Util.textLength(data, sourceSlot), data, targetSlot);
                layoutItems(screenData);
                break;
            }
            case 0x8a:
                if (screenChanged) {
                    cursorLimited = true;
                    cursorCount = 3;
                    screenData = 5779;
                    Util.setFont(0);
                    layoutItems(screenData);
                    layoutRow(2, 9);
                    layoutItems(screenData);
                    setItemX(2, 72);
                    setCommands(34, 35, true);
                }
                break;
            case 0x93:
                if (screenChanged) {
                    cursorLimited = true;
                    cursorCount = 2;
                    screenData = 4976;
                    Util.setFont(0);
                    layoutItems(screenData);
                    layoutRow(2, 9);
                    layoutItems(screenData);
                    setItemX(2, 62);
                    setCommands(34, 35, true);
                }
                break;
            case 0x94: {
                byte[] data = Engine.buffer(0);
                if (screenChanged) {
                    cursorLimited = true;
                    cursorCount = 3;
                    screenData = 5009;
                    Util.setFont(0);
                    layoutItems(screenData);
                    // The sprites are centred across the screen and in the space between item 3's
                    // bottom and the screen bottom less 9. Example: an item bottom of 60 on a 208
                    // high screen gives centerY 60 + (208 - 69) / 2 = 129. All three are set to
                    // frame 7.
                    int pos = tableOffset + 24;
                    short top = Util.readShort(data, pos + 2);
                    short itemHeight = Util.readShort(data, pos + 6);
                    layoutRow(4, 9);
                    layoutItems(screenData);
                    int centerY = top + itemHeight + (View.height - (top + itemHeight + 9)) / 2;
                    for (int i = 0; i < 3; i++) {
                        Sprite sprite = GameState.racers[i].sprite;
                        sprite.x = (View.width - sprite.width) / 2;
                        sprite.y = centerY - sprite.height / 2;
                        sprite.setFrame(7);
                    }
                    setCommands(34, 35, true);
                }
                // Offset 5027 is item 3's subtype in list 5009; it follows the cursor.
                data[5027] = (byte) (18 + cursorIndex);
                layoutItems(screenData);
                break;
            }
            case 0x95: {
                if (screenChanged) {
                    int openB = Math.max(3, roundsB + 1);
                    int openA = roundsA - 15 + 1;
                    cursorLimited = true;
                    cursorCount = useFirstScores ? openA : openB;
                    screenData = 5105;
                    Util.setFont(0);
                    layoutItems(screenData);
                    layoutRow(4, 9);
                    setCommands(34, 35, true);
                }
                byte[] data = Engine.buffer(0);
                GameState.track = useFirstScores ? 15 + cursorIndex : cursorIndex;
                short pos = Util.readShort(data, 4415);
                Util.writeString(trackNames[GameState.track], data, pos);
                GameState.assignCharacters(selectionA, (selectionA + 1) % 3, (selectionA + 2) % 3);
                layoutItems(screenData);
                break;
            }
            case 0x9a:
                if (screenChanged) {
                    cursorLimited = true;
                    // There are 27 stops: indexes 0 to 25 give 'a' to 'z' (97 + index), and 26
                    // gives 123, the end marker.
                    cursorCount = 27;
                    screenData = 5598;
                    typedLength = 0;
                    Util.setFont(0);
                    layoutItems(screenData);
                    layoutRow(2, 9);
                    layoutItems(screenData);
                    setCommands(34, -1, true);
                }
                // The Delete command is shown only while there is a letter to delete. setCommands
                // re-adds the same commands each frame, which leaves the canvas unchanged.
                if (typedLength > 0) {
                    setCommands(34, 54, true);
                } else {
                    setCommands(34, -1, true);
                }
                break;
            default:
                break;
        }
        // Worked out after the screen case, so it uses that screen's list and cursor; screens
        // without a cursor keep -1.
        if (screenChanged) {
            hoverIndex = -1;
            if (screenData != -1 && cursorCount > 0) {
                setHoverIndex(screenData, cursorIndex);
            }
        }
        screenChanged = false;
        return true;
    }

    /**
     * Draws a centred text band one font-0 line plus 6 pixels high, with the text taken from
     * string entry text. clearBackground first fills the whole screen.
     */
    public static void drawBanner(Graphics canvas, int text, boolean clearBackground) {
        if (clearBackground) {
            canvas.setColor(2450357);
            canvas.fillRect(0, 0, View.width, View.height);
        }
        byte[] data = Engine.buffer(0);
        int height = Util.fontHeight(0) + 6;
        int top = (View.height - height) / 2;
        canvas.setColor(2245751);
        canvas.fillRect(0, top, View.width, height);
        int pos = Util.readShort(data, 4317 + 2 * text);
        int width = Util.textWidth(data, pos);
        Util.drawText(canvas, data, pos, (View.width - width) / 2, top + 3, 0, 0);
    }

    /**
     * Draws the current screen and, where an action or timeout applies, picks the next screen.
     * Screen changes made here take effect at the next update.
     */
    public void render(Graphics canvas) {
        if (screenChanged) {
            return;
        }
        canvas.setColor(2450357);
        canvas.fillRect(0, 0, View.width, View.height);
        switch (screenId) {
            case 0:
                // Screen 0 is the entry point. On a fresh start it loads tier 2 and shows the
                // splash; otherwise it loads tier 135 and shows the race results.
                if (startedFromMenu) {
                    loadResources(2);
                    pushScreen(2);
                } else {
                    drawBanner(canvas, 50, true);
                    loadResources(135);
                    pushScreen(6);
                }
                break;
            case 2:
                canvas.setColor(16777215);
                canvas.fillRect(0, 0, View.width, View.height);
                drawItems(canvas, screenData);
                // Tier 3 is loaded only when the title screen is about to be shown.
                if (timedOut || actionPressed) {
                    loadResources(3);
                    pushScreen(3);
                }
                break;
            case 3: {
                drawItems(canvas, screenData);
                drawCommandLabels(canvas, -1, 31, true);
                byte[] data = Engine.buffer(0);
                int slot = Util.readShort(data, 4417);
                Util.drawText(canvas, data, slot, (View.width - Util.textWidth(data, slot)) / 2,
                        (View.height - Util.fontHeight(1)) * 3 / 4, 0, 0);
                if (timedOut || actionPressed) {
                    loadResources(135);
                    pushScreen(0x87);
                }
                break;
            }
            case 6: {
                drawHeader(canvas);
                drawItemDivider(canvas, 3);
                Bounds badge = sprites[2];
                int badgeHeight = badge != null ? badge.height : 0;
                for (int i = 0; i < 3; i++) {
                    Sprite block = GameState.finishOrder[i].sprite;
                    // The three blocks step down by place. Example: height 208, block y 60, block
                    // height 30 and no badge leave 208 - 60 - 30 - 9 = 109, giving offsets 27, 54
                    // and 81. block.y is restored afterwards so the laid-out position stays the
                    // same for the next frame.
                    int spacing = (i + 1) * (View.height - block.y - block.height - badgeHeight - 9) / 4;
                    int shiftedY = block.y + spacing;
                    int previousY = block.y;
                    block.y = shiftedY;
                    block.paint(canvas);
                    drawTeamRow(canvas, i, block.x, block.y + block.height + badgeHeight, useFirstScores);
                    block.y = previousY;
                }
                drawCommandLabels(canvas, 36, -1, true);
                drawItems(canvas, screenData);
                if (timedOut || actionPressed) {
                    // Mode 23 and mode 147 go back to the main menu; other modes go on to the
                    // standings.
                    if (mode != 23 && mode != 147) {
                        pushScreen(8);
                    } else {
                        pushScreen(0x87);
                    }
                }
                break;
            }
            case 8: {
                drawHeader(canvas);
                drawItemDivider(canvas, 3);
                Bounds badge = sprites[2];
                int badgeHeight = badge != null ? badge.height : 0;
                for (int i = 0; i < 3; i++) {
                    Sprite block = GameState.standings[i].sprite;
                    int spacing = (i + 1) * (View.height - block.y - block.height - badgeHeight - 9) / 4;
                    int shiftedY = block.y + spacing;
                    int previousY = block.y;
                    block.y = shiftedY;
                    block.paint(canvas);
                    // The score shown is picked by the standing racer's character relative to
                    // racers[0]'s character, brought into range by Util.wrap.
                    drawScoreRow(canvas, Util.wrap(GameState.standings[i].character - GameState.racers[0].character, 3),
                            block.x, block.y + block.height + badgeHeight);
                    block.y = previousY;
                }
                drawCommandLabels(canvas, 36, -1, true);
                drawItems(canvas, screenData);
                if (timedOut || actionPressed) {
                    if (mode != 23 && mode != 147) {
                        // After a finished series, the high-score result screen comes first unless
                        // it was already dismissed (-2). In the other case 0x87 is placed on the
                        // stack by hand, so back from the hub returns to the main menu.
                        if ((GameState.seriesBFinished && !useFirstScores)
                                || (GameState.seriesAFinished && useFirstScores)) {
                            if (highlightIndex != -2) {
                                pushScreen(0x23);
                            } else {
                                pushScreen(0x16);
                            }
                        } else {
                            screenStack[stackDepth++] = 0x87;
                            pushScreen(0x16);
                        }
                    } else {
                        pushScreen(0x87);
                    }
                }
                break;
            }
            case 0xb:
            case 0xc:
            case 0xd: {
                byte[] data = Engine.buffer(0);
                int field = -1;
                switch (screenId) {
                    case 0xb:
                        field = 28;
                        break;
                    case 0xc:
                        field = 29;
                        break;
                    case 0xd:
                        field = 30;
                        break;
                    default:
                        break;
                }
                drawHeader(canvas);
                // The title comes from string entry 28, 29 or 30 and is drawn in font 0, after
                // which the page's font is restored.
                int slot = Util.readShort(data, 4317 + 2 * field);
                int previousFont = Util.getFont();
                Util.setFont(0);
                int width = Util.textWidth(data, slot);
                Util.drawText(canvas, data, slot, View.width / 2 - width / 2, 2, 0, 0);
                Util.setFont(previousFont);
                // The page area starts at one fifth of the screen height and is two thirds of the
                // height tall, framed by 2 pixel lines.
                int top = View.height / 5;
                int height = 2 * View.height / 3;
                canvas.setColor(16749312);
                canvas.fillRect(0, top - 2, View.width, 2);
                canvas.setColor(31385);
                canvas.fillRect(0, top, View.width, height);
                canvas.setColor(16749312);
                canvas.fillRect(0, top + height, View.width, 2);
                Sprite marker = sprites[5];
                int markerWidth = images[40].getWidth() / 2;
                int markerHeight = images[40].getHeight();
                int padding = 5;
                // The up and down arrows appear only when the page can scroll further in that
                // direction.
                if (scrollOffset != scrollMin) {
                    marker.x = View.width / 2 - markerWidth / 2;
                    marker.y = top - markerHeight - padding;
                    marker.setFrame(0);
                    marker.paint(canvas);
                }
                if (scrollOffset != scrollMax) {
                    marker.x = View.width / 2 - markerWidth / 2;
                    marker.y = top + height + padding;
                    marker.setFrame(1);
                    marker.paint(canvas);
                }
                // Drawing is clipped to the page band so scrolled items do not draw over the
                // header or footer.
                Util.saveClip(canvas, clipBounds);
                Util.setClip(canvas, 0, top, View.width, height);
                drawItems(canvas, screenData);
                Util.restoreClip(canvas, clipBounds);
                drawCommandLabels(canvas, -1, 35, true);
                break;
            }
            case 0xe:
                drawBanner(canvas, 50, true);
                pushScreen(15);
                break;
            case 0xf:
                drawBanner(canvas, 50, true);
                pushScreen(18);
                break;
            case 0x10:
                drawHeader(canvas);
                drawSelector(canvas);
                drawCommandLabels(canvas, 34, 35, true);
                drawItems(canvas, screenData);
                // Option 0 leads to 0x11, which saves and ends update's run; option 1 goes back.
                if (actionPressed) {
                    switch (cursorIndex) {
                        case 0:
                            pushScreen(0x11);
                            break;
                        case 1:
                            popScreen();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 0x16: {
                byte[] data = Engine.buffer(0);
                drawHeader(canvas);
                drawSelector(canvas);
                int size = 20;
                int frameSize = 16;
                // Fixed layout: the band top is 98, the divider is at 88, and the info boxes start
                // at 112.
                int calculatedSize = 50 + 17 + 31;
                drawDivider(canvas, calculatedSize - 10);
                int previousFont = Util.getFont();
                Util.setFont(1);
                // When the series is finished, a box with string entry 24 is drawn.
                if ((GameState.seriesBFinished && !useFirstScores) || (GameState.seriesAFinished && useFirstScores)) {
                    canvas.setColor(26367);
                    canvas.fillRect(0, calculatedSize + 14, View.width, 38);
                    canvas.setColor(217475);
                    canvas.fillRect(0, calculatedSize + 15, View.width, 36);
                    int pos = Util.readShort(data, 4365);
                    Util.drawText(canvas, data, pos, (View.width - Util.textWidth(data, pos)) / 2,
                            (View.height - Util.fontHeight(1)) * 3 / 4 - 9, 0, 0);
                }
                // Series B shows its track outline. Series A shows two text lines for the track,
                // entries 124 + track % 5 and 119 + track % 5; for example, track 17 gives entries
                // 126 and 121.
                if (GameState.track < 15 && !GameState.seriesBFinished && !useFirstScores) {
                    int marginX = 25;
                    int marginY = -2;
                    canvas.setColor(26367);
                    canvas.fillRect(size + frameSize - 5 + marginX, calculatedSize + 14 + marginY, 66, 38);
                    canvas.setColor(217475);
                    canvas.fillRect(size + frameSize - 4 + marginX, calculatedSize + 15 + marginY, 64, 36);
                    drawGraph(canvas, GameState.track, calculatedSize + 15, 2);
                } else if (GameState.track > 14 && !GameState.seriesAFinished && useFirstScores) {
                    Util.setFont(2);
                    canvas.setColor(26367);
                    canvas.fillRect(0, calculatedSize + 14, View.width, 38);
                    canvas.setColor(217475);
                    canvas.fillRect(0, calculatedSize + 15, View.width, 36);
                    int pos = Util.readShort(data, 4317 + 2 * (124 + GameState.track % 5));
                    Util.drawText(canvas, data, pos, (View.width - Util.textWidth(data, pos)) / 2,
                            (View.height - Util.fontHeight(1)) * 2 / 3, 0, 0);
                    int secondPos = Util.readShort(data, 4317 + 2 * (119 + GameState.track % 5));
                    Util.drawText(canvas, data, secondPos, (View.width - Util.textWidth(data, secondPos)) / 2,
                            (View.height - Util.fontHeight(1)) * 2 / 3 + Util.fontHeight(1) + 8, 0, 0);
                }
                int slotIndex = Util.readShort(data, 4415);
                Util.setFont(1);
                Util.drawText(canvas, data, slotIndex, (View.width - Util.textWidth(data, slotIndex)) / 2,
                        (View.height - Util.fontHeight(1)) / 2, 0, 0);
                Util.setFont(previousFont);
                drawCommandLabels(canvas, 34, 35, true);
                drawItems(canvas, screenData);
                // On a finished series, option 0 restarts the stack at the main menu and shows the
                // standings; otherwise it starts the next race through screen 14. Option 1 opens
                // screen 0x18.
                if (actionPressed) {
                    switch (cursorIndex) {
                        case 0:
                            if ((GameState.seriesBFinished && !useFirstScores)
                                    || (GameState.seriesAFinished && useFirstScores)) {
                                stackDepth = 0;
                                screenStack[stackDepth++] = 0x87;
                                pushScreen(8);
                            } else {
                                GameState.assignCharacters(selectionB, (selectionB + 1) % 3, (selectionB + 2) % 3);
                                GameState.singleRace = false;
                                pushScreen(14);
                            }
                            break;
                        case 1:
                            pushScreen(0x18);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 0x18:
                drawHeader(canvas);
                drawSelector(canvas);
                drawCommandLabels(canvas, 34, 35, true);
                drawItems(canvas, screenData);
                if (actionPressed) {
                    switch (cursorIndex) {
                        case 0:
                            pushScreen(0x16);
                            break;
                        case 1:
                            // Confirming clears all progress and asks for a new name.
                            resetProgress();
                            pushScreen(0x9a);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 0x19:
                drawHeader(canvas);
                drawRecordList(canvas, 24, 54, true);
                Util.setFont(2);
                drawItems(canvas, screenData);
                drawCommandLabels(canvas, 12, 35, true);
                if (actionPressed) {
                    pushScreen(0x87);
                }
                break;
            case 0x1b:
                drawHeader(canvas);
                drawRecordList(canvas, 24, 54, false);
                Util.setFont(2);
                drawItems(canvas, screenData);
                drawCommandLabels(canvas, 11, 35, true);
                if (actionPressed) {
                    pushScreen(0x87);
                }
                break;
            case 0x1c:
                drawHeader(canvas);
                Util.setFont(2);
                drawRecordList(canvas, 0, 24, true);
                drawItems(canvas, screenData);
                drawCommandLabels(canvas, 12, 35, true);
                break;
            case 0x1d:
                drawHeader(canvas);
                Util.setFont(2);
                drawRecordList(canvas, 0, 24, false);
                drawItems(canvas, screenData);
                drawCommandLabels(canvas, 11, 35, true);
                break;
            case 0x1e:
                drawHeader(canvas);
                drawDivider(canvas, 34);
                drawCommandLabels(canvas, 34, 35, true);
                drawItems(canvas, screenData);
                // Mode 22 also resets progress when its racer is chosen, so the season starts from
                // zero.
                if (actionPressed) {
                    if (mode == 22) {
                        selectionB = (byte) cursorIndex;
                        resetProgress();
                    } else {
                        selectionA = (byte) cursorIndex;
                    }
                    pushScreen(0x93);
                }
                break;
            case 0x1f:
                drawHeader(canvas);
                drawDivider(canvas, 34);
                drawCommandLabels(canvas, 34, 35, true);
                drawItems(canvas, screenData);
                if ((screenId == 9 && timedOut) || actionPressed) {
                    pushScreen(0xe);
                }
                break;
            case 0x20: {
                drawHeader(canvas);
                drawCommandLabels(canvas, 34, 35, true);
                drawItemDivider(canvas, 3);
                byte[] data = Engine.buffer(0);
                int pos = tableOffset + 24;
                short textTop = Util.readShort(data, pos + 2);
                short textHeight = Util.readShort(data, pos + 6);
                int boxHeight = 24;
                // The box is centred between item 3's bottom and the screen bottom less 9.
                int boxY = textTop + textHeight + (View.height - (textTop + textHeight + boxHeight + 9)) / 2;
                Util.setFont(2);
                canvas.setColor(26367);
                canvas.fillRect(0, boxY - 1, View.width, boxHeight + 2);
                canvas.setColor(217475);
                canvas.fillRect(0, boxY, View.width, boxHeight);
                int namePos = Util.readShort(data, 4317 + 2 * (124 + GameState.track % 5));
                Util.drawText(canvas, data, namePos, (View.width - Util.textWidth(data, namePos)) / 2,
                        (View.height - Util.fontHeight(1)) / 2 + 2, 0, 0);
                int secondPos = Util.readShort(data, 4317 + 2 * (119 + GameState.track % 5));
                Util.drawText(canvas, data, secondPos, (View.width - Util.textWidth(data, secondPos)) / 2,
                        (View.height - Util.fontHeight(1)) / 2 + Util.fontHeight(1) + 7, 0, 0);
                Util.setFont(0);
                drawItems(canvas, screenData);
                if ((screenId == 9 && timedOut) || actionPressed) {
                    pushScreen(0xe);
                }
                break;
            }
            case 0x21:
                drawHeader(canvas);
                drawDivider(canvas, 34);
                drawCommandLabels(canvas, 34, 35, true);
                drawItems(canvas, screenData);
                if ((screenId == 9 && timedOut) || actionPressed) {
                    pushScreen(0xe);
                }
                break;
            case 0x22:
                drawHeader(canvas);
                drawSelector(canvas);
                drawCommandLabels(canvas, 34, -1, true);
                drawItems(canvas, screenData);
                // Option 0 restarts the music and returns to the main menu; option 1 goes to 0x11.
                if (actionPressed) {
                    switch (cursorIndex) {
                        case 0:
                            GameState.playSound();
                            pushScreen(0x87);
                            break;
                        case 1:
                            pushScreen(0x11);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 0x23: {
                byte[] data = Engine.buffer(0);
                drawHeader(canvas);
                drawCommandLabels(canvas, 36, -1, true);
                Util.setFont(2);
                short rankText;
                if (useFirstScores) {
                    // The rank label is string entry 93 plus racers[0]'s rank in the current
                    // series.
                    rankText = Util.readShort(data, 4317 + 2 * (93 + GameState.racers[0].rankA));
                } else {
                    rankText = Util.readShort(data, 4317 + 2 * (93 + GameState.racers[0].rankB));
                }
                int pos = tableOffset + 40;
                short posX = Util.readShort(data, pos);
                short posY = Util.readShort(data, pos + 2);
                short baseY = Util.readShort(data, tableOffset + 56 + 2);
                int nameWidth = Util.textWidth(data, Util.readShort(data, 4499));
                int defaultMargin = 40;
                short cursorSlot;
                // When the score placed, the line under the name shows the place text for
                // highlightIndex; otherwise a different string is used.
                if (highlightIndex != -1) {
                    cursorSlot = Util.readShort(data, 4499);
                    Util.drawText(canvas, data, Util.readShort(data, 4317 + 2 * (93 + highlightIndex)),
                            posX + nameWidth + 3, baseY + defaultMargin, 0, Graphics.LEFT | Graphics.TOP);
                } else {
                    cursorSlot = Util.readShort(data, 4513);
                    Util.drawText(canvas, data, Util.readShort(data, 4515), posX, baseY + defaultMargin + 10, 0,
                            Graphics.LEFT | Graphics.TOP);
                }
                Util.drawText(canvas, data, rankText, posX + nameWidth + 3, posY, 0, Graphics.LEFT | Graphics.TOP);
                Util.drawText(canvas, data, cursorSlot, posX, baseY + defaultMargin, 0, Graphics.LEFT | Graphics.TOP);
                drawItems(canvas, screenData);
                if (timedOut || actionPressed) {
                    // Marks the result as seen so screen 8 does not show it again, then opens the
                    // hub with the main menu below it.
                    highlightIndex = -2;
                    screenStack[stackDepth++] = 0x87;
                    pushScreen(0x16);
                }
                break;
            }
            case 0x24: {
                byte[] data = Engine.buffer(0);
                drawHeader(canvas);
                drawCommandLabels(canvas, 36, -1, true);
                Util.setFont(2);
                short rankText;
                if (useFirstScores) {
                    rankText = Util.readShort(data, 4317 + 2 * (93 + GameState.racers[0].rankA));
                } else {
                    rankText = Util.readShort(data, 4317 + 2 * (93 + GameState.racers[0].rankB));
                }
                int pos = tableOffset + 40;
                short posX = Util.readShort(data, pos);
                short posY = Util.readShort(data, pos + 2);
                short baseY = Util.readShort(data, tableOffset + 56 + 2);
                short nameSlot;
                if (highlightIndex != -1) {
                    nameSlot = Util.readShort(data, 4517);
                    Util.drawText(canvas, data, Util.readShort(data, 4317 + 2 * (93 + highlightIndex)),
                            posX + 40, baseY + 10, 0, Graphics.LEFT | Graphics.TOP);
                } else {
                    nameSlot = Util.readShort(data, 4519);
                }
                Util.drawText(canvas, data, rankText, posX + 40, posY, 0, Graphics.LEFT | Graphics.TOP);
                Util.drawText(canvas, data, nameSlot, posX, baseY + 10, 0, Graphics.LEFT | Graphics.TOP);
                drawItems(canvas, screenData);
                if (timedOut || actionPressed) {
                    highlightIndex = -2;
                    screenStack[stackDepth++] = 0x87;
                    pushScreen(0x16);
                }
                break;
            }
            case 0x87: {
                byte[] data = Engine.buffer(0);
                // The main menu is the root: the stack is cleared on every frame it is shown.
                stackDepth = 0;
                for (int i = 0; i < 3; i++) {
                    // The stripes sit at the y of items 2, 4 and 6; the middle one, the current
                    // entry, uses the selected colours.
                    drawStripes(canvas, Util.readShort(data, tableOffset + (2 + 2 * i) * 8 + 2), i == 1);
                }
                drawCommandLabels(canvas, 34, 31, true);
                drawItems(canvas, screenData);
                if (actionPressed) {
                    savedCursor = cursorIndex;
                    switch (cursorIndex) {
                        case 0:
                            mode = 23;
                            GameState.singleRace = true;
                            pushScreen(0x94);
                            break;
                        case 1:
                            mode = 22;
                            // In mode 22 a loaded save leads to series choice; without one, play
                            // starts with name entry.
                            if (saveLoaded) {
                                pushScreen(0x93);
                            } else {
                                pushScreen(0x9a);
                            }
                            break;
                        case 2:
                            pushScreen(0x19);
                            break;
                        case 3:
                            // Toggling sound starts or stops the menu music at once; the setting
                            // is stored with the season progress by saveProgress.
                            GameState.soundOn = !GameState.soundOn;
                            if (GameState.soundOn) {
                                GameState.loadSound("/Wa.bin");
                                GameState.playSound();
                            } else {
                                GameState.stopSound();
                            }
                            break;
                        case 4:
                            pushScreen(0x8a);
                            break;
                        case 5:
                            pushScreen(0x10);
                            break;
                        default:
                            break;
                    }
                }
                break;
            }
            case 0x8a:
                drawHeader(canvas);
                drawSelector(canvas);
                drawCommandLabels(canvas, 34, 35, true);
                drawItems(canvas, screenData);
                if (actionPressed) {
                    switch (cursorIndex) {
                        case 0:
                            pushScreen(0xb);
                            break;
                        case 1:
                            pushScreen(0xc);
                            break;
                        case 2:
                            pushScreen(0xd);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 0x93:
                drawHeader(canvas);
                drawSelector(canvas);
                drawCommandLabels(canvas, 34, 35, true);
                drawItems(canvas, screenData);
                if (actionPressed) {
                    switch (cursorIndex) {
                        case 0:
                            useFirstScores = true;
                            break;
                        case 1:
                            useFirstScores = false;
                            break;
                        default:
                            break;
                    }
                    switch (mode) {
                        case 22:
                            pushScreen(0x16);
                            break;
                        case 23: {
                            int openB = Math.max(3, roundsB + 1);
                            // In mode 23 a track list is shown when more than one track is open,
                            // otherwise screen 0x20. Series B always has at least 3 open, so only
                            // series A with roundsA at 15 or below goes to 0x20.
                            if ((roundsA - 15 + 1 > 1 && useFirstScores) || (openB > 1 && !useFirstScores)) {
                                pushScreen(0x95);
                            } else {
                                pushScreen(0x20);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case 0x94: {
                drawHeader(canvas);
                drawDivider(canvas, 19);
                Sprite selector = null;
                switch (cursorIndex) {
                    case 0:
                        selector = GameState.racerOne.sprite;
                        break;
                    case 1:
                        selector = GameState.racerTwo.sprite;
                        break;
                    case 2:
                        selector = GameState.racerThree.sprite;
                        break;
                    default:
                        break;
                }
                // The box is sized on racerThree's sprite; update centred all three sprites the
                // same way, so the box fits under any of them.
                Bounds wide = GameState.racerThree.sprite;
                canvas.setColor(217475);
                canvas.fillRect(wide.x - 4, wide.y - 4, wide.width + 8, wide.height + 8);
                selector.paint(canvas);
                drawCommandLabels(canvas, 34, 35, true);
                drawItems(canvas, screenData);
                if (actionPressed) {
                    if (mode == 22) {
                        selectionB = (byte) cursorIndex;
                        resetProgress();
                    } else {
                        selectionA = (byte) cursorIndex;
                    }
                    pushScreen(0x93);
                }
                break;
            }
            case 0x95: {
                byte[] data = Engine.buffer(0);
                drawHeader(canvas);
                drawItemDivider(canvas, 3);
                int width = images[4].getWidth() / 2;
                // left is where half the width of image slot 4 would be centred; the box in the
                // other case is built around it.
                int left = View.width - View.width / 2 - width / 2;
                int pos = tableOffset + 24;
                short textTop = Util.readShort(data, pos + 2);
                short textHeight = Util.readShort(data, pos + 6);
                int boxHeight = 24;
                int boxY = textTop + textHeight + (View.height - (textTop + textHeight + boxHeight + 9)) / 2;
                Util.setFont(2);
                if (GameState.track > 14) {
                    canvas.setColor(26367);
                    canvas.fillRect(0, boxY - 1, View.width, boxHeight + 2);
                    canvas.setColor(217475);
                    canvas.fillRect(0, boxY, View.width, boxHeight);
                    int namePos = Util.readShort(data, 4317 + 2 * (124 + GameState.track % 5));
                    Util.drawText(canvas, data, namePos, (View.width - Util.textWidth(data, namePos)) / 2,
                            (View.height - Util.fontHeight(1)) / 2 + 2, 0, 0);
                    int secondPos = Util.readShort(data, 4317 + 2 * (119 + GameState.track % 5));
                    Util.drawText(canvas, data, secondPos, (View.width - Util.textWidth(data, secondPos)) / 2,
                            (View.height - Util.fontHeight(1)) / 2 + Util.fontHeight(1) + 7, 0, 0);
                } else {
                    canvas.setColor(26367);
                    canvas.fillRect(left - 15, boxY - 1, width + 29, boxHeight + 2);
                    canvas.setColor(217475);
                    canvas.fillRect(left - 14, boxY, width + 27, boxHeight);
                    // boxHeight / 15 is 1, so the outline is drawn at scale 1 in the small box.
                    drawGraph(canvas, GameState.track, boxY + 2, boxHeight / 15);
                }
                Util.setFont(0);
                drawCommandLabels(canvas, 34, 35, true);
                drawItems(canvas, screenData);
                if ((screenId == 9 && timedOut) || actionPressed) {
                    pushScreen(0xe);
                }
                break;
            }
            case 0x9a: {
                byte[] data = Engine.buffer(0);
                // Name entry is a root screen too, so the stack is cleared on each frame it is
                // shown.
                stackDepth = 0;
                Sprite pad = sprites[4];
                int height = images[39].getHeight();
                drawHeader(canvas);
                if (typedLength > 0) {
                    drawCommandLabels(canvas, 34, 54, true);
                } else {
                    drawCommandLabels(canvas, 34, -1, true);
                }
                int slot = Util.readShort(data, 4483);
                byte letter;
                // Each frame, the letter under the cursor is written at position typedLength and
                // followed by a terminator, so the name shows the candidate letter. Backspace
                // zeros that spot and steps back. Example: "ab" plus candidate 'c' reads "abc";
                // backspace leaves "ab" with typedLength 1, and the next frame shows the cursor
                // letter in place of 'b'.
                if (backspacePressed && typedLength > 0) {
                    letter = 0;
                    data[slot + typedLength] = letter;
                    data[slot + typedLength + 1] = 0;
                    typedLength--;
                    backspacePressed = false;
                } else {
                    letter = (byte) (97 + cursorIndex);
                    data[slot + typedLength] = letter;
                    data[slot + typedLength + 1] = 0;
                }
                int pos = tableOffset + 24;
                short keyboardX = Util.readShort(data, pos);
                short keyboardY = Util.readShort(data, pos + 2);
                short keyboardHeight = Util.readShort(data, pos + 6);
                canvas.setColor(16749312);
                int cursorX;
                // The frame marks the candidate letter: at the start of the field when nothing is
                // typed, otherwise over the last 9 pixels of the text.
                if (typedLength == 0) {
                    canvas.drawRect(keyboardX - 1, keyboardY, 9, keyboardHeight);
                    cursorX = keyboardX - 1;
                } else {
                    cursorX = keyboardX + Util.textWidth(data, slot) - 9;
                    canvas.drawRect(keyboardX + Util.textWidth(data, slot) - 9, keyboardY, 9, keyboardHeight);
                }
                // The two arrow frames are drawn above and below the candidate letter, frame 0
                // above and frame 1 below.
                pad.x = cursorX + 2;
                pad.y = keyboardY - height - 3;
                pad.setFrame(0);
                pad.paint(canvas);
                pad.y = keyboardY + 4 + keyboardHeight;
                pad.setFrame(1);
                pad.paint(canvas);
                Util.setMode(1);
                drawItems(canvas, screenData);
                int hintPos = tableOffset + 40;
                short hintY = Util.readShort(data, hintPos + 2);
                short hintHeight = Util.readShort(data, hintPos + 6);
                Util.drawText(canvas, data, Util.readShort(data, 4487), keyboardX, hintY + hintHeight + 4, 0,
                        Graphics.LEFT | Graphics.TOP);
                if (actionPressed) {
                    // 123 follows 'z' and ends the name entry.
                    if (letter == 123 && typedLength > 0) {
                        // The rest of the ten-byte field is zeroed so the saved name record holds
                        // no left-over letters.
                        if (typedLength <= 10) {
                            for (int i = typedLength; i < 10; i++) {
                                data[slot + i] = 0;
                            }
                        }
                        pushScreen(0x94);
                    } else if (letter != 123) {
                        // Commits the candidate letter; reaching ten letters ends entry without
                        // the end marker.
                        typedLength++;
                        if (typedLength >= 10) {
                            pushScreen(0x94);
                        }
                    }
                }
                break;
            }
            default:
                break;
        }
        actionPressed = false;
    }

    /**
     * Loads resources in tiers 2, 3 and 135. A higher limit also loads every lower tier still
     * missing, and each tier runs once according to loadLevel.
     */
    private void loadResources(int limit) {
        if (images == null) {
            images = new Image[98];
        }
        if (sprites == null) {
            sprites = new Sprite[6];
        }
        if (limit >= 2 && loadLevel < 2) {
            // The shared 8664-byte buffer is filled from /menu.bin only when it does not exist
            // yet; tableOffset and the three fonts are then set up from it.
            if (Engine.data == null) {
                Engine.allocate(8664);
                Util.loadResource("/menu.bin", Engine.data);
            }
            byte[] data = Engine.buffer(0);
            // Writes numbers into the text of string entry 249 at fixed positions before any
            // screen shows it.
            int pos = Util.readShort(data, 4815);
            Util.writeNumber(1, data, pos);
            Util.writeNumber(2, data, pos + 2);
            Util.writeNumber(5, data, pos + 3);
            Util.writeNumber(0, data, pos + 5);
            tableOffset = Util.readShort(data, 4317);
            loadImage(0, "/Md.png");
            loadImage(8, "/Font1.png");
            loadImage(9, "/Font2.png");
            loadImage(10, "/Font3.png");
            Util.registerFont(images[8], data, 7843, 0);
            Util.registerFont(images[9], data, 7958, 1);
            Util.registerFont(images[10], data, 8084, 2);
            loadLevel = 2;
        }
        if (limit >= 3 && loadLevel < 3) {
            loadImage(3, "/Mb.png");
            loadLevel = 3;
        }
        if (limit >= 135 && loadLevel < 135) {
            loadImage(40, "/InfoArrow.png");
            // One arrow image fills slots 39 and 40, and sprites 4 and 5 both use it with
            // half-width frames; the screens draw frame 0 above and frame 1 below.
            Image arrow = images[40];
            sprites[5] = new Sprite(arrow, arrow.getWidth() / 2, arrow.getHeight());
            images[39] = images[40];
            Image arrowCopy = images[39];
            sprites[4] = new Sprite(arrowCopy, arrowCopy.getWidth() / 2, arrowCopy.getHeight());
            loadImage(4, "/Mc.png");
            loadImage(41, "/Sa0.png");
            loadImage(42, "/Sa1.png");
            loadImage(57, "/Sb0.png");
            loadImage(58, "/Sb1.png");
            loadImage(73, "/Sc0.png");
            loadImage(74, "/Sc1.png");
            GameState.prepare(2, 2, 2);
            loadLevel = 135;
            // /tracks.bin holds a count read with Util.readInt, followed by that many strings. The
            // stream is closed afterwards and a failure to close is ignored.
            InputStream tracks = getClass().getResourceAsStream("/tracks.bin");
            int trackCount = Util.readInt(tracks, 2);
            trackNames = new String[trackCount];
            for (int i = 0; i < trackCount; i++) {
                trackNames[i] = Util.readString(tracks);
            }
            try {
                tracks.close();
            } catch (IOException e) {
            }
        }
    }

    /**
     * Loads an image only into an empty slot, so repeated tier loads reuse images. An IOException
     * leaves the slot null, and a later call tries again.
     */
    public static void loadImage(int index, String path) {
        if (images[index] == null) {
            try {
                images[index] = Image.createImage(path);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Records the screen being left only if it has bit 0x80. Example: going from 0x87 to 0x19
     * pushes 0x87; going from 0x19 to 0x1b adds nothing; back then returns to 0x87.
     */
    private void pushScreen(int destination) {
        if ((screenId & 0x80) != 0) {
            screenStack[stackDepth++] = screenId;
        }
        screenId = destination;
        screenChanged = true;
    }

    /**
     * Returns to the last recorded screen; on an empty stack nothing changes.
     */
    private void popScreen() {
        if (stackDepth > 0) {
            screenId = screenStack[--stackDepth];
            screenChanged = true;
        }
    }

    /**
     * Lays out one screen list into the bounds table, one eight-byte slot per item in list order.
     * Items flow down or across inside groups opened by type 8 (vertical) or type 9 (horizontal)
     * markers, and the whole screen acts as the outer vertical group.
     */
    private void layoutItems(int screen) {
        byte[] data = Engine.buffer(0);
        byte count = data[screen];
        int x = 0;
        int y = 0;
        int width = 0;
        int height = 0;
        // Pass 0 measures items and groups, pass 1 places them.
        for (int pass = 0; pass < 2; pass++) {
            int vertical = 1;
            int groupLastItem = -1;
            int groupId = -1;
            int groupX = 0;
            int groupY = 0;
            int groupWidth = View.width;
            int groupHeight = View.height;
            int groupSlot = tableOffset;
            int previousItem = -1;
            int previousSlot = -1;
            int nextVertical = 0;
            int slot = tableOffset;
            for (int index = 0; index < count; index++) {
                int offset = screen + 1 + index * 5;
                byte type = data[offset];
                byte flags = data[offset + 1];
                int subtype = 0xff & data[offset + 2];
                byte anchor = data[offset + 3];
                int hasStyle = 0;
                byte textStyle = 0;
                // Flag 0x40 makes the subtype relative to the item's index: item 3 with subtype 10
                // uses entry 13.
                if ((flags & 0x40) != 0) {
                    subtype += index;
                }
                switch (type) {
                    // Text items take the size of string entry subtype in the item's font. Style
                    // bits 0x40 and 0x80 pick font 0 or 1, and bits 1 or 2 add 10 pixels for the
                    // band drawn behind the text.
                    case 1:
                        hasStyle = (flags & 0x10) != 0 ? 1 : 0;
                        if (hasStyle != 0) {
                            textStyle = data[offset + 4];
                        }
                        if (pass == 0) {
                            int font = Util.getFont();
                            int fontState = font;
                            int bold = 0;
                            int spacingOverride = 0;
                            if (hasStyle != 0) {
                                if ((textStyle & 0x40) != 0) {
                                    fontState = 0;
                                } else if ((textStyle & 0x80) != 0) {
                                    fontState = 1;
                                }
                                bold = (textStyle & 1) != 0 ? 1 : 0;
                                spacingOverride = (textStyle & 2) != 0 ? 1 : 0;
                            }
                            int pos = Util.readShort(data, 4317 + 2 * subtype);
                            Util.setFont(fontState);
                            width = Util.textWidth(data, pos);
                            height = Util.fontHeight(fontState);
                            if (bold != 0 || spacingOverride != 0) {
                                height += 10;
                            }
                            Util.setFont(font);
                        }
                        break;
                    // Image items are one frame wide: the image width divided by the frame count
                    // held in the low nibble of byte 4.
                    case 2:
                        if (pass == 0) {
                            int isFrame = (flags & 0x20) != 0 ? 1 : 0;
                            int frameCount = 1;
                            if (isFrame != 0) {
                                frameCount = data[offset + 4] & 0xf;
                            }
                            Image image = images[subtype];
                            width = image.getWidth() / frameCount;
                            height = image.getHeight();
                        }
                        break;
                    // Spacer items take their width from byte 2 and their height from byte 4;
                    // layoutRow writes that height.
                    case 3:
                        width = data[offset + 2];
                        height = data[offset + 4];
                        break;
                    // Group markers have no size of their own on pass 0; their slot later receives
                    // the group's total size.
                    case 8:
                    case 9:
                        nextVertical = type == 8 ? 1 : 0;
                        if (pass == 0) {
                            width = 0;
                            height = 0;
                        }
                        break;
                    default:
                        break;
                }
                if (pass == 0) {
                    Util.writeShort(data, slot + 4, (short) width);
                    Util.writeShort(data, slot + 6, (short) height);
                    // A vertical group takes the widest item and the sum of the heights; a
                    // horizontal group takes the sum of the widths and the tallest item. Example:
                    // vertical items 12, 12 and 20 high give 44. The running total is stored in
                    // the marker's slot.
                    if (groupId > -1) {
                        if (vertical != 0) {
                            groupWidth = Math.max(groupWidth, width);
                            groupHeight += height;
                        } else {
                            groupWidth += width;
                            groupHeight = Math.max(groupHeight, height);
                        }
                        Util.writeShort(data, groupSlot + 4, (short) groupWidth);
                        Util.writeShort(data, groupSlot + 6, (short) groupHeight);
                    }
                } else {
                    // Pass 1 reads back the pass-0 sizes. For a marker that size is the group
                    // total, which is why centring inside a group needs the second pass.
                    width = Util.readShort(data, slot + 4);
                    height = Util.readShort(data, slot + 6);
                    if (previousItem == -1) {
                        x = groupX;
                        y = groupY;
                    } else {
                        short prevX = Util.readShort(data, previousSlot);
                        short prevY = Util.readShort(data, previousSlot + 2);
                        short prevW = Util.readShort(data, previousSlot + 4);
                        short prevH = Util.readShort(data, previousSlot + 6);
                        if (vertical != 0) {
                            x = groupX;
                            y = prevY + prevH;
                        } else {
                            x = prevX + prevW;
                            y = groupY;
                        }
                    }
                    // Anchor bit 1 centres an item horizontally and bit 4 vertically inside the
                    // current group; text style bits 0x30 then indent it by 5, 15 or 25 pixels.
                    if ((anchor & 1) != 0) {
                        x = groupX + (groupWidth - width) / 2;
                    }
                    if ((anchor & 4) != 0) {
                        y = groupY + (groupHeight - height) / 2;
                    }
                    if (hasStyle != 0 && (textStyle & 0x30) != 0) {
                        switch ((textStyle & 0x30) >> 4) {
                            case 1:
                                x += 5;
                                break;
                            case 2:
                                x += 15;
                                break;
                            case 3:
                                x += 25;
                                break;
                            default:
                                break;
                        }
                    }
                    Util.writeShort(data, slot, (short) x);
                    Util.writeShort(data, slot + 2, (short) y);
                }
                // A marker with a higher id than the current group opens a new group at its own
                // position and size; a marker with the same id continues the current group's flow.
                if ((type & 8) != 0) {
                    if (groupId < subtype) {
                        if (groupId > -1) {
                            slotLinks[2 * groupId] = groupLastItem;
                            slotLinks[2 * groupId + 1] = groupSlot;
                        }
                        vertical = nextVertical;
                        groupId = subtype;
                        groupX = x;
                        groupY = y;
                        groupWidth = width;
                        groupHeight = height;
                        groupSlot = slot;
                        previousItem = -1;
                        previousSlot = -1;
                    } else if (groupId == subtype) {
                        previousItem = offset;
                        previousSlot = slot;
                    }
                } else {
                    previousItem = offset;
                    previousSlot = slot;
                }
                slot += 8;
            }
        }
    }

    /**
     * Draws each item of a screen list, skipping those more than 20 pixels outside the scrolled
     * window. Text and images are drawn with y shifted by scrollOffset.
     */
    private void drawItems(Graphics canvas, int screen) {
        byte[] data = Engine.buffer(0);
        byte itemCount = data[screen];
        int boundsOffset = 0;
        for (int index = 0; index < itemCount; index++) {
            int offset = screen + 1 + 5 * index;
            byte type = data[offset];
            byte flags = data[offset + 1];
            int subtype = 0xff & data[offset + 2];
            boolean hasBounds = (flags & 0x4) != 0;
            short x = 0;
            short y = 0;
            short w = 0;
            short h = 0;
            // Only items flagged 0x4 take bounds from the table; the rest draw at 0, 0. Every item
            // has its slot there, as layoutItems writes one for each.
            if (hasBounds) {
                x = Util.readShort(data, tableOffset + boundsOffset);
                y = Util.readShort(data, tableOffset + boundsOffset + 2);
                w = Util.readShort(data, tableOffset + boundsOffset + 4);
                h = Util.readShort(data, tableOffset + boundsOffset + 6);
            }
            boundsOffset += 8;
            if ((flags & 0x40) != 0) {
                subtype += index;
            }
            // An item is drawn if any part of it lies within 20 pixels of the window from
            // scrollOffset to scrollOffset + View.height.
            if (y + h + 20 >= scrollOffset && y - 20 <= scrollOffset + View.height) {
                switch (type) {
                    case 1: {
                        boolean highlighted = (flags & 0x10) != 0;
                        int style = Util.getFont();
                        int font = style;
                        int underline = 0;
                        int bold = 0;
                        int shadow = 0;
                        int outline = 0;
                        // Style byte: 0x40 and 0x80 choose font 0 or 1, and 0x4, 0x1, 0x2 and 0x8
                        // set the underline, bold, shadow and outline variants drawn below.
                        if (highlighted) {
                            byte raw = data[offset + 4];
                            if ((raw & 0x40) != 0) {
                                font = 0;
                            } else if ((raw & 0x80) != 0) {
                                font = 1;
                            }
                            underline = (raw & 0x4) != 0 ? 1 : 0;
                            bold = (raw & 0x1) != 0 ? 1 : 0;
                            shadow = (raw & 0x2) != 0 ? 1 : 0;
                            outline = (raw & 0x8) != 0 ? 1 : 0;
                        }
                        int extraHeight = 0;
                        // Bold or shadow text sits on a band across the screen and moves 7 pixels
                        // down, within the 10 extra pixels layoutItems reserves.
                        if (bold != 0 || shadow != 0) {
                            canvas.setColor(2245751);
                            canvas.fillRect(0, 4 + y - scrollOffset, View.width, h - 4);
                            extraHeight += 7;
                        }
                        boolean solidUnderline = underline != 0 || shadow != 0 || outline != 0;
                        int pos = Util.readShort(data, 4317 + 2 * subtype);
                        Util.setFont(font);
                        Util.drawText(canvas, data, pos, x, y + extraHeight - scrollOffset, 0,
                                Graphics.LEFT | Graphics.TOP);
                        // The underline styles draw a white and a black line under the text;
                        // shadow starts the lines at the left edge and outline runs them to the
                        // right edge. Bold alone instead draws the lines at mid-height on both
                        // sides of the text.
                        if (solidUnderline) {
                            short lineStart = shadow != 0 ? 0 : x;
                            int lineEnd = outline != 0 ? View.width : x + w;
                            int lineY = y + extraHeight + Util.fontHeight(0) - 1 - scrollOffset;
                            canvas.setColor(16777215);
                            canvas.drawLine(lineStart, lineY, lineEnd, lineY);
                            canvas.setColor(0);
                            canvas.drawLine(lineStart, lineY + 1, lineEnd, lineY + 1);
                        } else if (bold != 0) {
                            int lineY = y + h / 2 - scrollOffset;
                            canvas.setColor(16777215);
                            canvas.drawLine(0, lineY, x - 2, lineY);
                            canvas.drawLine(x + w + 2, lineY, View.width, lineY);
                            canvas.setColor(0);
                            canvas.drawLine(0, lineY + 1, x - 2, lineY + 1);
                            canvas.drawLine(x + w + 2, lineY + 1, View.width, lineY + 1);
                        }
                        Util.setFont(style);
                        break;
                    }
                    case 2: {
                        boolean animated = (flags & 0x20) != 0;
                        int frameCount = 1;
                        int frame = 0;
                        // Animated images: the low nibble of byte 4 is the frame count and the
                        // high nibble the frame plus one, with 0 meaning frameIndex. The image is
                        // shifted left by frame * w inside a clip one frame wide.
                        if (animated) {
                            frameCount = data[offset + 4] & 0xf;
                            frame = data[offset + 4] >> 4;
                        }
                        int frameOffset = 0;
                        if (frameCount != 1) {
                            Util.saveClip(canvas, clipBounds);
                            Util.setClip(canvas, x, y, w, h);
                            frameOffset = (frame == 0 ? frameIndex : frame - 1) * w;
                        }
                        canvas.drawImage(images[subtype], x - frameOffset, y - scrollOffset,
                                Graphics.LEFT | Graphics.TOP);
                        if (frameCount != 1) {
                            Util.restoreClip(canvas, clipBounds);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    // Draws the outline of a track from its point list, shadow pass first.
    private void drawGraph(Graphics canvas, int track, int top, int scale) {
        // Track points are packed from 8237. The two-byte entries at 8628 + 2 * track and at the
        // next position hold the start and end offsets, and point k's x and y bytes sit at 8237 +
        // 2 + start + 3 * k. Track 0 starts at 0.
        byte[] data = Engine.buffer(0);
        int side = 15 * scale;
        int gap = side + side / 4;
        int pad = (View.width - gap) / 2 + 15 * scale / 4;
        short end = Util.readShort(data, 8628 + track * 2 + 2);
        short start;
        int count;
        if (track > 0) {
            start = Util.readShort(data, 8628 + track * 2);
            count = (end - start) / 3;
        } else {
            count = end / 3;
            start = 0;
        }
        if (count == 0) {
            return;
        }
        int toX = 0;
        int toY = 0;
        int toShift = 0;
        for (int pass = 0; pass < 2; pass++) {
            // Loops one segment past the last point: 3 * segment % (3 * count) wraps to the first
            // point and closes the outline. Example: count 10 draws segments 1 to 10, the last one
            // back to point 0.
            for (int segment = 0; segment <= count; segment++) {
                int fromX = toX;
                int fromY = toY;
                int pointIndex = 2 + start + 3 * segment % (3 * count);
                toX = data[8237 + pointIndex] * scale;
                toY = data[8237 + pointIndex + 1] * scale;
                int dx = toX - fromX;
                int dy = toY - fromY;
                // Integer slope: a segment counts as steep when dx is 0 or |dy / dx| is 1 or more.
                // The second line of each pair is offset one pixel across the segment to make it
                // two pixels thick.
                int steep = dx != 0 && Math.abs(dy / dx) < 1 ? 0 : 1;
                int firstShift = 0;
                int secondShift = 0;
                if (steep != 0) {
                    firstShift = 1;
                } else {
                    secondShift = 1;
                }
                int fromShift = toShift;
                // Each x is moved left by a quarter of its y, which slants the outline.
                toShift = toY / 4;
                if (segment != 0) {
                    int startX = pad + fromX - fromShift;
                    int startY = top + fromY;
                    int endX = pad + toX - toShift;
                    int endY = top + toY;
                    int layer;
                    // Pass 0 draws the black shadow 2 pixels down and right, and pass 1 draws the
                    // white line on top.
                    if (pass == 0) {
                        layer = 2;
                        canvas.setColor(0);
                    } else {
                        layer = 0;
                        canvas.setColor(16777215);
                    }
                    // Lines are drawn from the upper point to the lower one, so the pixel pattern
                    // does not depend on the point order.
                    if (startY <= endY) {
                        canvas.drawLine(startX + layer, startY + layer, endX + layer + secondShift, endY + layer + firstShift);
                        canvas.drawLine(startX + layer + firstShift, startY + layer + secondShift, endX + layer + 1, endY + layer + 1);
                    } else {
                        canvas.drawLine(endX + layer + secondShift, endY + layer + firstShift, startX + layer, startY + layer);
                        canvas.drawLine(endX + layer + 1, endY + layer + 1, startX + layer + firstShift, startY + layer + secondShift);
                    }
                    // Draws the end point as a single pixel to join the segments.
                    canvas.drawLine(endX + layer, endY + layer, endX + layer, endY + layer);
                }
            }
        }
    }

    /**
     * Overwrites the x of every item from firstItem on, lining them up in a left-aligned column.
     * It must follow the last layoutItems call, which would otherwise replace these values.
     */
    private void setItemX(int firstItem, int x) {
        byte[] data = Engine.buffer(0);
        byte count = data[screenData];
        for (int index = firstItem; index < count; index++) {
            Util.writeShort(data, tableOffset + index * 8, (short) x);
        }
    }

    /**
     * Spreads the rows from item rowOffset down over the space between the previous item's bottom
     * and bottomMargin above the screen bottom. It sets byte 4 of every second item from
     * rowOffset, which layoutItems reads as a spacer's height, so a layoutItems call must follow.
     */
    private void layoutRow(int rowOffset, int bottomMargin) {
        byte[] data = Engine.buffer(0);
        byte count = data[screenData];
        int slot = tableOffset + rowOffset * 8;
        int remaining = View.height - bottomMargin;
        if (rowOffset > 0) {
            remaining -= Util.readShort(data, slot - 8 + 2) + Util.readShort(data, slot - 8 + 6);
        }
        // The row count is (count - rowOffset) / 2 option lines, each one font-0 line high.
        computeGridPosition(remaining, 2, 1, (count - rowOffset) / 2, Util.fontHeight(0), gridOffsets);
        for (int index = rowOffset; index < count; index += 2) {
            // The first spacer gets the top padding, and later spacers get the gap between rows.
            int group = index == rowOffset ? 0 : 1;
            data[screenData + 1 + index * 5 + 4] = (byte) gridOffsets[group];
        }
    }

    /**
     * Splits parentSize - count * offset into equal units: itemSize units at the top, plus gap
     * units between rows. Example: 150 pixels left and 2 rows 12 high leave 126, and 126 / 5 gives
     * 25, so result[0] = 50 + (126 % 5) / 2 = 50 and result[1] = 25.
     */
    private void computeGridPosition(int parentSize, int itemSize, int gap, int count, int offset, int[] result) {
        int remainder = parentSize - count * offset;
        int divisor = 2 * itemSize + (count - 1) * gap;
        int whole = remainder / divisor;
        result[0] = itemSize * whole + remainder % divisor / 2;
        result[1] = gap * whole;
    }

    /**
     * Draws racerThree's sprite as a pointer beside the selected option. Options are items 3, 5, 7
     * and on (slot 3 + 2 * index), one per row from layoutRow; frame 19 marks the first option and
     * frame 8 the others.
     */
    private void drawSelector(Graphics canvas) {
        byte[] data = Engine.buffer(0);
        Sprite pointer = GameState.racerThree.sprite;
        int verticalPadding = (pointer.height - Util.fontHeight(0)) / 2;
        int horizontalPadding = 7 * pointer.width / 4 - 10;
        int pos = tableOffset + 3 * 8;
        int itemCount = (data[screenData] - 2) / 2;
        for (int index = 0; index < itemCount; index++) {
            boolean selected = cursorIndex == index;
            short posX = Util.readShort(data, pos + 16 * index);
            short posY = Util.readShort(data, pos + 16 * index + 2);
            if (selected) {
                pointer.x = posX - horizontalPadding + 13;
                pointer.y = posY - verticalPadding;
                pointer.setFrame(index == 0 ? 19 : 8);
                pointer.paint(canvas);
            }
        }
    }

    /**
     * Ids without a command map to null. A command is removed only when it differs from the new
     * one, and both new commands are then added; adding a command already on a Displayable has no
     * effect, so calling this every frame leaves the canvas unchanged.
     */
    public static void setCommands(int left, int right, boolean replace) {
        Command newLeft = null;
        Command newRight = null;
        switch (left) {
            case 11:
                newLeft = freestyleCommand;
                break;
            case 12:
                newLeft = circuitCommand;
                break;
            case 33:
                newLeft = noCommand;
                break;
            case 34:
                newLeft = selectCommand;
                break;
            case 36:
                newLeft = nextCommand;
                break;
            case 51:
                newLeft = pauseCommand;
                break;
            case 53:
                newLeft = resumeCommand;
                break;
            default:
                break;
        }
        switch (right) {
            case 31:
                newRight = exitCommand;
                break;
            case 32:
                newRight = yesCommand;
                break;
            case 35:
                newRight = backCommand;
                break;
            case 52:
                newRight = abortCommand;
                break;
            case 54:
                newRight = deleteCommand;
                break;
            default:
                break;
        }
        if (newLeft != leftCommand && leftCommand != null) {
            ((Displayable) Splashdown.canvas).removeCommand(leftCommand);
        }
        if (newRight != rightCommand && rightCommand != null) {
            ((Displayable) Splashdown.canvas).removeCommand(rightCommand);
        }
        leftCommand = newLeft;
        rightCommand = newRight;
        if (leftCommand != null) {
            ((Displayable) Splashdown.canvas).addCommand(leftCommand);
        }
        if (rightCommand != null) {
            ((Displayable) Splashdown.canvas).addCommand(rightCommand);
        }
    }

    public static void drawCommandLabels(Graphics canvas, int left, int right, boolean filled) {
    }

    /**
     * Fields are set to null so the next setCommands does not try to remove these commands again.
     */
    public static void clearCommands() {
        if (leftCommand != null) {
            ((Displayable) Splashdown.canvas).removeCommand(leftCommand);
            leftCommand = null;
        }
        if (rightCommand != null) {
            ((Displayable) Splashdown.canvas).removeCommand(rightCommand);
            rightCommand = null;
        }
    }

    /**
     * Draws a 10 px band, lighter towards its middle. selected picks the orange colour set, which
     * the main menu uses for its middle row.
     */
    private void drawStripes(Graphics canvas, int top, boolean selected) {
        int cells = View.width;
        if (selected) {
            canvas.setColor(13458432);
            canvas.fillRect(0, top, cells, 1);
            canvas.setColor(14967808);
            canvas.fillRect(0, top + 1, cells, 1);
            canvas.setColor(16742402);
            canvas.fillRect(0, top + 2, cells, 1);
            canvas.setColor(16749312);
            canvas.fillRect(0, top + 3, cells, 4);
            canvas.setColor(16742402);
            canvas.fillRect(0, top + 7, cells, 1);
            canvas.setColor(14967808);
            canvas.fillRect(0, top + 8, cells, 1);
            canvas.setColor(13458432);
            canvas.fillRect(0, top + 9, cells, 1);
        } else {
            canvas.setColor(31385);
            canvas.fillRect(0, top, cells, 1);
            canvas.setColor(38577);
            canvas.fillRect(0, top + 1, cells, 1);
            canvas.setColor(53478);
            canvas.fillRect(0, top + 2, cells, 1);
            canvas.setColor(125437);
            canvas.fillRect(0, top + 3, cells, 4);
            canvas.setColor(53478);
            canvas.fillRect(0, top + 7, cells, 1);
            canvas.setColor(38577);
            canvas.fillRect(0, top + 8, cells, 1);
            canvas.setColor(31385);
            canvas.fillRect(0, top + 9, cells, 1);
        }
    }

    /**
     * A 12 pixel band from y 2 to 13 in the unselected stripe colours, lightest in the middle six
     * rows.
     */
    private void drawHeader(Graphics canvas) {
        int cells = View.width;
        canvas.setColor(31385);
        canvas.fillRect(0, 2, cells, 1);
        canvas.setColor(38577);
        canvas.fillRect(0, 3, cells, 1);
        canvas.setColor(53478);
        canvas.fillRect(0, 4, cells, 1);
        canvas.setColor(125437);
        canvas.fillRect(0, 5, cells, 6);
        canvas.setColor(53478);
        canvas.fillRect(0, 11, cells, 1);
        canvas.setColor(38577);
        canvas.fillRect(0, 12, cells, 1);
        canvas.setColor(31385);
        canvas.fillRect(0, 13, cells, 1);
    }

    /**
     * Places a divider at the y stored in the given item's slot.
     */
    private void drawItemDivider(Graphics canvas, int item) {
        drawDivider(canvas, Util.readShort(Engine.buffer(0), tableOffset + item * 8 + 2));
    }

    /**
     * An 11 pixel bar from y - 2 to y + 8: dark edge rows around a lighter 9 pixel middle.
     */
    private void drawDivider(Graphics canvas, int y) {
        canvas.setColor(26367);
        canvas.fillRect(0, y - 2, View.width, 1);
        canvas.setColor(217475);
        canvas.fillRect(0, y - 1, View.width, 9);
        canvas.setColor(26367);
        canvas.fillRect(0, y + 8, View.width, 1);
    }

    /**
     * Rank is 1 plus the number of racers ahead, and a tie goes to the lower index. Example:
     * scores 30, 30, 10 give ranks 1, 2 and 3. Ranks are always distinct from 1 to 3, which screen
     * 8 relies on to fill standings.
     */
    private int rankOf(int team, int[] scores) {
        int rank = 1;
        for (int i = 1; i < 3; i++) {
            int other = (team + i) % 3;
            if (scores[team] < scores[other] || scores[team] == scores[other] && team > other) {
                rank++;
            }
        }
        return rank;
    }

    /**
     * Prints scoresA or scoresB at index, centred in a quarter-width box. The number is written
     * into string entry 38's text and terminated with 0 before its width is measured.
     */
    private void drawScoreRow(Graphics canvas, int index, int x, int y) {
        byte[] data = Engine.buffer(0);
        int width = View.width / 4;
        canvas.setColor(26367);
        canvas.fillRect(x, y, width, 1);
        canvas.setColor(217475);
        canvas.fillRect(x, y + 1, width, 8);
        canvas.setColor(26367);
        canvas.fillRect(x, y + 9, width, 0);
        int previous = Util.getFont();
        Util.setFont(1);
        int slot = Util.readShort(data, 4393);
        int length;
        if (useFirstScores) {
            length = Util.writeNumber(scoresA[index], data, slot);
        } else {
            length = Util.writeNumber(scoresB[index], data, slot);
        }
        data[slot + length] = 0;
        int textWidth = Util.textWidth(data, slot);
        Util.drawText(canvas, data, slot, x + (width / 2 - textWidth / 2), y + 2, 0, Graphics.LEFT | Graphics.TOP);
        Util.setFont(previous);
    }

    /**
     * Like drawScoreRow, but shows finishOrder[index]'s points from the last race: score when
     * first is true, pointsB otherwise.
     */
    private void drawTeamRow(Graphics canvas, int index, int x, int y, boolean first) {
        byte[] data = Engine.buffer(0);
        int width = View.width / 4;
        canvas.setColor(26367);
        canvas.fillRect(x, y, width, 1);
        canvas.setColor(217475);
        canvas.fillRect(x, y + 1, width, 8);
        canvas.setColor(26367);
        canvas.fillRect(x, y + 9, width, 0);
        int previous = Util.getFont();
        Util.setFont(1);
        int slot = Util.readShort(data, 4393);
        int length;
        if (first) {
            length = Util.writeNumber(GameState.finishOrder[index].score, data, slot);
        } else {
            length = Util.writeNumber(GameState.finishOrder[index].pointsB, data, slot);
        }
        data[slot + length] = 0;
        int textWidth = Util.textWidth(data, slot);
        Util.drawText(canvas, data, slot, x + (width / 2 - textWidth / 2), y + 2, 0, Graphics.LEFT | Graphics.TOP);
        Util.setFont(previous);
    }

    /**
     * Draws the five score strings of a high-score list, entries 60 to 64 or 68 to 72, 102 pixels
     * right of x and 23 pixels apart.
     */
    void drawRecordList(Graphics canvas, int x, int y, boolean first) {
        byte[] data = Engine.buffer(0);
        int cellWidth = 102;
        int cellHeight = 23;
        int previous = Util.getFont();
        int entries = 4;
        Util.setFont(2);
        for (int index = 0; index <= entries; index++) {
            short slot;
            if (first) {
                slot = Util.readShort(data, 4317 + 2 * (60 + index));
            } else {
                slot = Util.readShort(data, 4317 + 2 * (68 + index));
            }
            Util.drawText(canvas, data, slot, x + cellWidth, cellHeight * index + y, 0,
                    Graphics.LEFT | Graphics.TOP);
        }
        Util.setFont(previous);
    }

    /**
     * Selection sort of the first length values, lowest first; with 6 values it makes 15
     * comparisons.
     */
    private void sortAscending(int[] array, int length) {
        for (int i = 0; i < length - 1; i++) {
            int minIndex = i;
            for (int j = i + 1; j < length; j++) {
                if (array[j] < array[minIndex]) {
                    minIndex = j;
                }
            }
            int temp = array[i];
            array[i] = array[minIndex];
            array[minIndex] = temp;
        }
    }

    /**
     * Makes room at index in a five-name list by moving entries down from the bottom up, so each
     * copy reads an entry not yet overwritten. Names are 10 bytes at offset 3 of each record.
     * Example: index 2 copies 3 to 4, then 2 to 3, then the new name into 2.
     */
    private void shiftRecords(boolean first, int count, int index, int textSlot) {
        byte[] data = Engine.buffer(0);
        short target;
        if (first) {
            target = Util.readShort(data, 4317 + 2 * (73 + index));
            for (int i = count - 1; i >= index + 1; i--) {
                Util.copy(data, Util.readShort(data, 4317 + 2 * (73 + i - 1)) + 3, 10, data,
                        Util.readShort(data, 4317 + 2 * (73 + i)) + 3);
            }
        } else {
            target = Util.readShort(data, 4317 + 2 * (78 + index));
            for (int i = count - 1; i >= index + 1; i--) {
                Util.copy(data, Util.readShort(data, 4317 + 2 * (78 + i - 1)) + 3, 10, data,
                        Util.readShort(data, 4317 + 2 * (78 + i)) + 3);
            }
        }
        Util.copy(data, textSlot, 10, data, target + 3);
    }

    /**
     * Reads count ASCII digits, most significant first; only the first five positions add to the
     * sum. The bytes are expected to be '0'..'9'. Worked example: "01250" gives 1250.
     */
    private int parseDigits(int[] array, byte[] data, int pos, int count) {
        int sum = 0;
        for (int i = 0; i < count; i++) {
            int digit = data[pos + i];
            switch (i) {
                case 0:
                    sum += (digit - 48) * 10000;
                    break;
                case 1:
                    sum += (digit - 48) * 1000;
                    break;
                case 2:
                    sum += (digit - 48) * 100;
                    break;
                case 3:
                    sum += (digit - 48) * 10;
                    break;
                case 4:
                    sum += (digit - 48) * 1;
                    break;
                default:
                    break;
            }
        }
        return sum;
    }

    void resetProgress() {
        // Series A's counter starts at 15 because its tracks are 15 to 19. The cleared state is
        // saved at once.
        roundsB = 0;
        roundsA = 15;
        GameState.seriesBFinished = false;
        GameState.seriesAFinished = false;
        scoresB[0] = 0;
        scoresB[1] = 0;
        scoresB[2] = 0;
        scoresA[0] = 0;
        scoresA[1] = 0;
        scoresA[2] = 0;
        saveProgress();
    }

    /**
     * Restores the season from store sdv1. Records 1..12 are read by fixed id, in the order
     * saveProgress adds them. atStart also restores the sound flag. A missing store leaves
     * saveLoaded false and roundsA at 15. Any other failure except a full store deletes the store.
     */
    private void loadSave(boolean atStart) {
        RecordStore store = null;
        try {
            try {
                saveLoaded = false;
                store = RecordStore.openRecordStore(saveStoreName, false);
                // Records are read by fixed ids, so the ids must match the order in which
                // saveProgress adds them to a freshly created store.
                store.getRecord(1, recordBuffer, 0);
                roundsB = recordBuffer[0];
                store.getRecord(2, recordBuffer, 0);
                roundsA = recordBuffer[0];
                store.getRecord(3, recordBuffer, 0);
                selectionB = recordBuffer[0];
                store.getRecord(4, recordBuffer, 0);
                // Scores are stored low byte first: bytes 0xE2 and 0x04 give 226 + 4 * 256 = 1250.
                scoresA[0] = (recordBuffer[0] & 255) + ((recordBuffer[1] & 255) << 8);
                store.getRecord(5, recordBuffer, 0);
                scoresA[1] = (recordBuffer[0] & 255) + ((recordBuffer[1] & 255) << 8);
                store.getRecord(6, recordBuffer, 0);
                scoresA[2] = (recordBuffer[0] & 255) + ((recordBuffer[1] & 255) << 8);
                store.getRecord(7, recordBuffer, 0);
                scoresB[0] = (recordBuffer[0] & 255) + ((recordBuffer[1] & 255) << 8);
                store.getRecord(8, recordBuffer, 0);
                scoresB[1] = (recordBuffer[0] & 255) + ((recordBuffer[1] & 255) << 8);
                store.getRecord(9, recordBuffer, 0);
                scoresB[2] = (recordBuffer[0] & 255) + ((recordBuffer[1] & 255) << 8);
                store.getRecord(10, recordBuffer, 0);
                GameState.storedOption = recordBuffer[0] != 0;
                if (atStart) {
                    GameState.soundOn = recordBuffer[1] != 0;
                }
                store.getRecord(11, recordBuffer, 0);
                GameState.seriesAFinished = recordBuffer[0] != 0;
                GameState.seriesBFinished = recordBuffer[1] != 0;
                byte[] data = Engine.buffer(0);
                // Record 12, the name, goes into string entry 83's text, where name entry and the
                // high-score merge use it.
                int slot = Util.readShort(data, 4483);
                store.getRecord(12, recordBuffer, 0);
                for (int i = 0; i < 10; i++) {
                    data[slot + i] = recordBuffer[i];
                }
                saveLoaded = true;
            } finally {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
        } catch (RecordStoreNotFoundException e) {
            roundsA = 15;
        } catch (RecordStoreFullException e) {
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(saveStoreName);
            } catch (RecordStoreException rse) {
            }
        }
    }

    /**
     * Deletes the store, then adds twelve records in the order loadSave reads them, so the newly
     * created store gives them ids 1 to 12. Failures are caught and leave saveLoaded as it was.
     */
    private void saveProgress() {
        try {
            RecordStore.deleteRecordStore(saveStoreName);
        } catch (RecordStoreNotFoundException rse) {
        } catch (Exception ex) {
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(saveStoreName, true);
            recordBuffer[0] = roundsB;
            store.addRecord(recordBuffer, 0, 1);
            recordBuffer[0] = roundsA;
            store.addRecord(recordBuffer, 0, 1);
            recordBuffer[0] = selectionB;
            store.addRecord(recordBuffer, 0, 1);
            // Each score keeps only its low 16 bits: the low byte first, then bits 8 to 15.
            recordBuffer[0] = (byte) (scoresA[0] & 255);
            recordBuffer[1] = (byte) (scoresA[0] >> 8);
            store.addRecord(recordBuffer, 0, 2);
            recordBuffer[0] = (byte) (scoresA[1] & 255);
            recordBuffer[1] = (byte) (scoresA[1] >> 8);
            store.addRecord(recordBuffer, 0, 2);
            recordBuffer[0] = (byte) (scoresA[2] & 255);
            recordBuffer[1] = (byte) (scoresA[2] >> 8);
            store.addRecord(recordBuffer, 0, 2);
            recordBuffer[0] = (byte) (scoresB[0] & 255);
            recordBuffer[1] = (byte) (scoresB[0] >> 8);
            store.addRecord(recordBuffer, 0, 2);
            recordBuffer[0] = (byte) (scoresB[1] & 255);
            recordBuffer[1] = (byte) (scoresB[1] >> 8);
            store.addRecord(recordBuffer, 0, 2);
            recordBuffer[0] = (byte) (scoresB[2] & 255);
            recordBuffer[1] = (byte) (scoresB[2] >> 8);
            store.addRecord(recordBuffer, 0, 2);
            recordBuffer[0] = (byte) (GameState.storedOption ? 1 : 0);
            recordBuffer[1] = (byte) (GameState.soundOn ? 1 : 0);
            store.addRecord(recordBuffer, 0, 2);
            recordBuffer[0] = (byte) (GameState.seriesAFinished ? 1 : 0);
            recordBuffer[1] = (byte) (GameState.seriesBFinished ? 1 : 0);
            store.addRecord(recordBuffer, 0, 2);
            byte[] data = Engine.buffer(0);
            // Name record: ten bytes taken directly from string entry 83's text.
            store.addRecord(data, Util.readShort(data, 4483), 10);
            saveLoaded = true;
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens with create set, so a missing store is created empty; reading record 1 from it then
     * fails, the catch-all deletes the store, and highScoreALoaded stays false with the buffer's
     * score entries left as they were.
     */
    private void loadHighScoresA() {
        RecordStore store = null;
        try {
            try {
                highScoreALoaded = false;
                store = RecordStore.openRecordStore(highScoreAStoreName, true);
                byte[] data = Engine.buffer(0);
                // Records 1 to 5 are the score strings (entries 60 to 64), and records 6 to 10 are
                // the name records (entries 73 to 77).
                for (int i = 1; i < 6; i++) {
                    store.getRecord(i, data, Util.readShort(data, 4317 + 2 * (60 + i - 1)));
                }
                for (int i = 1; i < 6; i++) {
                    store.getRecord(5 + i, data, Util.readShort(data, 4317 + 2 * (73 + i - 1)));
                }
                highScoreALoaded = true;
            } finally {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreFullException e) {
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(highScoreAStoreName);
            } catch (RecordStoreException rse) {
            }
        }
    }

    /**
     * Deletes and recreates the store so the records get the ids loadHighScoresA reads.
     */
    private void saveHighScoresA() {
        try {
            RecordStore.deleteRecordStore(highScoreAStoreName);
        } catch (RecordStoreNotFoundException rse) {
        } catch (Exception ex) {
        }
        RecordStore store = null;
        try {
            // Score strings are saved as 5 bytes and name records as 13: 3 bytes before the
            // 10-byte name that shiftRecords moves.
            store = RecordStore.openRecordStore(highScoreAStoreName, true);
            byte[] data = Engine.buffer(0);
            for (int i = 0; i < 5; i++) {
                store.addRecord(data, Util.readShort(data, 4317 + 2 * (60 + i)), 5);
            }
            for (int i = 0; i < 5; i++) {
                store.addRecord(data, Util.readShort(data, 4317 + 2 * (73 + i)), 13);
            }
            highScoreALoaded = true;
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            } catch (Exception e) {
            }
        }
    }

    /**
     * Same as loadHighScoresA for the other series: scores in entries 68 to 72 and names in 78 to
     * 82.
     */
    private void loadHighScoresB() {
        RecordStore store = null;
        try {
            try {
                highScoreBLoaded = false;
                store = RecordStore.openRecordStore(highScoreBStoreName, true);
                byte[] data = Engine.buffer(0);
                for (int i = 1; i < 6; i++) {
                    store.getRecord(i, data, Util.readShort(data, 4317 + 2 * (68 + i - 1)));
                }
                for (int i = 1; i < 6; i++) {
                    store.getRecord(5 + i, data, Util.readShort(data, 4317 + 2 * (78 + i - 1)));
                }
                highScoreBLoaded = true;
            } finally {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
        } catch (RecordStoreNotFoundException e) {
        } catch (RecordStoreFullException e) {
        } catch (Exception e) {
            try {
                RecordStore.deleteRecordStore(highScoreBStoreName);
            } catch (RecordStoreException rse) {
            }
        }
    }

    /**
     * Deletes and recreates the store so the records get the ids loadHighScoresB reads.
     */
    private void saveHighScoresB() {
        try {
            RecordStore.deleteRecordStore(highScoreBStoreName);
        } catch (RecordStoreNotFoundException rse) {
        } catch (Exception ex) {
        }
        RecordStore store = null;
        try {
            // Same layout as saveHighScoresA, using entries 68 to 72 and 78 to 82.
            store = RecordStore.openRecordStore(highScoreBStoreName, true);
            byte[] data = Engine.buffer(0);
            for (int i = 0; i < 5; i++) {
                store.addRecord(data, Util.readShort(data, 4317 + 2 * (68 + i)), 5);
            }
            for (int i = 0; i < 5; i++) {
                store.addRecord(data, Util.readShort(data, 4317 + 2 * (78 + i)), 13);
            }
            highScoreBLoaded = true;
        } catch (RecordStoreFullException e) {
        } catch (RecordStoreException e) {
        } catch (Exception e) {
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            } catch (Exception e) {
            }
        }
    }
}
