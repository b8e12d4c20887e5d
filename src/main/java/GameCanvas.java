/*
 * Runs a three-level tile-map game on one canvas: screenState picks the screen, update reads keys
 * through updateState and advances a level, and paint2 draws the same screen. To change screens,
 * callers set screenState and then call enterState, which loads that screen's images and labels
 * and rebuilds its touch zones. A level loads one step per update in startLevel, and the level
 * data is turned by spawnObjects into actors kept in top, mid and bottom layer vectors. In play,
 * handleLevelFrame turns input into hero states, and runWorldStep checks collisions, updates the
 * hero, trackers and actors, and ends the run when health runs out. Unlocked levels, score and
 * name are kept in record 0 through accessRecordStore.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Extends BaseCanvas, which supplies the key state, record access, bit reader and level loader
 * called below. Most game state lives in public and static fields, and Player and Tracker objects
 * are built with a reference to this canvas.
 */
public class GameCanvas extends BaseCanvas {

    /**
     * When true, startup calls startLevel at once, and the check at the end of startLevel enters
     * play on that same call instead of waiting for step 12.
     */
    public static boolean debugStart = false;
    /**
     * When true, drawLevelScene also calls drawDebugOverlay, which paints the hit boxes of the
     * hero and the layer actors.
     */
    public static boolean showDebugOverlay = false;

    /**
     * Current screen, read by updateState, paint2, enterState and rebuildTouchAreas. Values used
     * here: 0 and 1 timed image screens; 2, 12, 16 and 19 two-key messages; 3 menu image; 4 main
     * menu; 5 level list; 6 and 7 rolling text; 11 and 14 scroll pages; 13 in-level menu; 15 name
     * entry; 17 loading; 18 level; 21 character select.
     */
    public static byte screenState = 0;

    /**
     * Read only by the level list, where back with hasSave set switches to screenState 18 without
     * calling enterState.
     */
    public boolean hasSave = false;
    /**
     * Frame time from getFrameTime, taken at the start of update before the screen-size check, and
     * passed to hero.update and to each actor's update.
     */
    public int elapsedTime;
    /**
     * Level being played or highlighted. startLevel, tryLevelAction, drawLevelScene and
     * runWorldStep act only on the values 1, 2 and 3.
     */
    public byte selectedLevel = 0;
    /**
     * Sub-screen of screenState 18. 0 is play, 1 the checkpoint notice, 3 the closing message
     * after level 3, and 4 the confirm after health runs out. Each startLevel step sets it back to
     * 0.
     */
    public static byte subState = 0;
    public static Random random;
    public static int heroPathY;
    /**
     * Trackers indexed by the id in record 2 of the level data. runWorldStep uses entries 0 and 1
     * on every play step, so both must exist once a level is loaded.
     */
    public static Vector trackers;
    /**
     * Built at load step 11 from tracker 0. updateWalkers runs on it once per play step.
     */
    public static Tracker walkerTracker;
    public static Player hero;
    public int debugCheckTemp = 0;
    public Image titleLogo;
    public Image footerImage;
    public Image leftArrow;
    public Image rightArrow;
    public Image bottomBanner;
    /**
     * Paints of the play screen since load steps 7 to 10 zeroed it. During the first 60 paints the
     * arrow and title hints are drawn.
     */
    public int animTick;
    /**
     * Top, mid and bottom layer actors in that order, appended once per load by collectObjects.
     * Hazard and item actors are not part of it.
     */
    public Vector allObjects;
    /**
     * Values handed out by nextUniqueInt since the last reset. A count of 32 forces a reset
     * because uniqueMask holds one bit per value.
     */
    private static int uniqueCount = 0;
    /**
     * Bit (v - min) is set once nextUniqueInt has returned v. It is cleared by resetUniqueSet.
     */
    private static int uniqueMask = 0;
    private static boolean uniqueSetReset = false;
    private static int rangeMin = 0;
    private static int rangeMax = 0;
    private static boolean rangeFlag = false;
    /**
     * Generator behind nextRandom, and so behind every random layer choice that spawnObjects
     * makes.
     */
    private Random rand;
    /**
     * While true, the dialog panel is drawn over the level, handleLevelFrame reads only the dialog
     * keys, and runWorldStep leaves the world frozen.
     */
    public boolean dialogShown;
    /**
     * Level 1 dialog page. Pages 0 to 3 are shown in turn, 4 means the pages were read through,
     * and 5 means back skipped them.
     */
    public int dialogStep;

    /**
     * Fonts selected by drawFontText ids 1, 2 and 4. fontSmall and fontTiny are dropped around
     * level loads and reloaded by ensureFonts or drawSoftKeys, while fontLarge stays loaded from
     * startup on.
     */
    private BitmapFont fontLarge;
    private BitmapFont fontSmall;
    private BitmapFont fontTiny;
    public Image splashImage;
    public Image introImage;
    public Image menuImage;
    public Image arrowDownImage;
    public Image arrowUpImage;
    public Image bannerImage;

    public static boolean isNewGame;
    /**
     * String keys of the soft-key labels drawn by drawSoftKeys, where 0 hides a label. In state
     * 19, fire only starts a level while leftLabelKey is not 0.
     */
    public static int leftLabelKey;
    public static int rightLabelKey;
    /**
     * String key of the message that the message screens draw at messageY.
     */
    public static int messageKey;
    public static int labelKeyTemp;
    public static int messageY;

    private TextRenderer textRenderer;
    /**
     * String keys of the first and last list rows. A list has rowEnd - rowStart + 1 rows, and that
     * same difference bounds selectedRow, the row loops and the row touch zones.
     */
    public static int rowStart;
    public static int rowEnd;
    /**
     * Y of the first list row. Each following row is rowHeight lower, and the touch zones use the
     * same two values.
     */
    public static int menuTop;
    public static int rowHeight;
    /**
     * Highlighted row, counted from 0 in the menus. On the level list a tap stores the level
     * number in it, which is 1 to 3.
     */
    public static int selectedRow;
    private StringTable stringTable;

    /**
     * Paints left in the selection flash. The list painters count it down and draw the highlight
     * frame only on even values. updateState acts on the choice once the timer reads 0 while
     * blinkActive is set.
     */
    public int blinkTimer = 0;
    public boolean blinkActive = false;

    /**
     * Set by paint2 when the canvas is wider than 240 pixels. update returns early while it is
     * set.
     */
    public static boolean wrongScreenSize;
    public static String savedName;
    public static int savedScore;
    /**
     * Per-screen counter: paints on the two timed image screens and the load step on the loading
     * screen.
     */
    public static short stateTimer;
    public String[] continueOptions = new String[]{"Continue", "Menu"};
    /**
     * Counts 0 to 4, one step per name-entry paint. The cursor underline is drawn while it is 0 to
     * 2, which is three paints out of five.
     */
    public static byte cursorPulseCounter;
    /**
     * Name text shown on the entry screen. currentString holds the same four letters in a form
     * that can be edited in place, and cursorPosition, from 0 to 3, picks the slot that
     * currentChar writes to.
     */
    public static String nameBuffer = "AAAA";
    public static StringBuffer currentString = new StringBuffer("AAAA");
    public static byte cursorPosition;
    public static char currentChar = 'A';
    public String[] characterNames = new String[]{"Bunny", "Naina"};
    public boolean pauseFlag = false;
    public Image lockedLevelImage;
    public Image bunnyIdle;
    public Image nainaIdle;
    public Image hillImage;
    public Image grassImage;
    public Image shovelImage;
    public Image shovelAltImage;
    public Image bunnyWalk;
    public Image bunnyWalkAlt;
    public Image nainaWalk;
    public Image nainaWalkAlt;
    public Image leftSignImage;
    public Image rightSignImage;
    public Image bunnyFace;
    public Image nainaFace;

    /**
     * Pixel height of all lines of the text last laid out by drawRollingText.
     */
    public static int trackLength;
    /**
     * Number of lines the rolling text is scrolled by. At 0, drawRollingText puts scrollY back at
     * the top of its window.
     */
    public static int dragOffset;
    /**
     * Y at which the rolling text is drawn, plus 3. update moves it by one line height for each
     * scroll step.
     */
    public static int scrollY;
    /**
     * Line count of the last rolling text. visibleLines is how many whole lines fit its window,
     * and scrolling down stops once dragOffset + visibleLines reaches maxScroll.
     */
    public static int maxScroll;
    public static int visibleLines;
    /**
     * Number of unlocked levels, read from and written to the save. The level list gets one
     * tappable row per unlocked level, and finishing the newest level raises the count.
     */
    public int levelCount;

    /**
     * Chosen character, 0 or 1. It selects the art on the character screen, the Player built for
     * the level, the dialog texts on pages 1 and 2, and a stamina refill of 2 or 3.
     */
    public byte characterIndex = 0;

    /**
     * Set by handleLevelFrame for the move taken in this frame and cleared at its start.
     * checkCollisions reads them to fill collisionType.
     */
    public boolean wasRunningBack = false;
    public boolean wasRunningOn = false;
    public boolean wasAttacking = false;
    public boolean wasLaneUp = false;
    public boolean wasLaneDown = false;
    public boolean wasDigging = false;
    /**
     * Consecutive frames the hero has spent in animation 0. A walk key released after more than 5
     * of them starts state 9.
     */
    public int stepCounter = 0;
    /**
     * Set to 0 when the hero enters state 7 and on a level reset, and included in the state log
     * line.
     */
    public int staminaCounter = 0;
    public int staminaDrainThreshold = 25;
    /**
     * Counter toward the next stamina point while animation 12 plays, reset whenever another
     * animation runs.
     */
    public int regenTicks = 0;
    public int regenLimit = 10;
    public int regenCounter = 0;
    public int idleCounter = 8;
    public boolean rotateFlag = false;
    /**
     * Camera position copied from tileMap once per play step. Actors and hit boxes are moved into
     * screen coordinates with it.
     */
    public static int cameraX;
    public static int cameraY;
    public int framesSinceStart;
    /**
     * Set on a step where a lane flag is on now, or was on in the step before.
     */
    public boolean changingLane;
    public boolean prevLaneUp;
    public boolean prevLaneDown;
    public byte lastState;
    public boolean hudVisible = false;
    /**
     * String key shown by drawConfirm. runWorldStep sets it to 42 when health runs out.
     */
    public static int deathTextIndex = 42;
    /**
     * Text appended to string 53 in the notice dialog, set per level at load step 2.
     */
    public String checkpointMessage = "";
    /**
     * Blink counters. Each runs from 0 to 99 and wraps, and its text is drawn when the counter is
     * a multiple of 3.
     */
    public int messageBlink = 0;
    public int ticksSinceCheck = 0;
    public int lowHealthBlink = 0;
    public int lowStaminaBlink = 0;
    /**
     * Actors of the three walkable layers. spawnObjects adds them with the layer's Y offset
     * already applied. itemObjects are only drawn, and hazardObjects are updated and checked apart
     * from the layers.
     */
    public Vector topObjects;
    public Vector midObjects;
    public Vector bottomObjects;
    public Vector hazardObjects;
    public Vector itemObjects;
    /**
     * Set to 0 when the hero reaches the right end of the map.
     */
    public int scrollSpeed = 3;
    public boolean stageFlag = false;
    /**
     * Set, together with fallY, when a hit puts the hero into state 16.
     */
    public boolean hitMarked = false;
    public boolean flagA = false;
    /**
     * True for a step in which a hero box touched a type 4 actor. Both collision checks clear it
     * at their start.
     */
    public boolean onBridge = false;
    /**
     * Set while a hero box touches the shovel box of a type 5 actor. Fire then sets shovelPending,
     * and the next collision check that finds such a box puts the hero in state 8.
     */
    public boolean shovelReady = false;
    public boolean shovelPending = false;
    /**
     * Prompt drawn in the middle of the play screen. Each collision check clears it at its start.
     */
    public String hintText = "";
    public int fallY = 0;
    /**
     * Timer value copied from the last bridge plank the hero touched.
     */
    public short bridgeTimer = 0;
    /**
     * Move blocked by the last obstacle touched: 1 lane up, 2 lane down, 3 run on, 4 run back, 5 a
     * state 9 release, 6 fire. handleLevelFrame refuses that move until another move sets the
     * value back to 0.
     */
    public int collisionType = 0;
    public int prevState;
    public Graphics lastGraphics;

    /**
     * Set by setScreenMetrics and read by setupMap to build the tile map.
     */
    public int tileImageId;
    public int tileSizeX;
    public int tileSizeY;
    /**
     * View size of the tile map: for each axis, the screen size or the map size in pixels,
     * whichever is smaller.
     */
    public int viewWidth;
    public int viewHeight;
    public int mapCols;
    public int mapRows;
    public TileMap tileMap;
    /**
     * Scenery and actor sprite sets, loaded over load steps 2 to 6 and cleared by resetLevelState.
     * crateSprites is loaded only on level 3.
     */
    public PartSet brickSprites;
    public PartSet cloudSprites;
    public PartSet treeSprites;
    public PartSet fenceSprites;
    public PartSet rockSprites;
    public PartSet bushSprites;
    public PartSet crateSprites;
    public PartSet flowerSprites;
    public PartSet hillSprites;
    public PartSet signSprites;
    public PartSet objectSprites;
    public PartSet coinSprites;
    public byte[][] animationFrames;
    /**
     * Y offsets applied to each layer's actors when they are spawned: the top layer sits 20 pixels
     * higher than mid and the bottom layer 20 lower. runWorldStep also adds them to active type 2
     * actors on every step.
     */
    public static int topLayerY = -20;
    public static int midLayerY = 0;
    public static int bottomLayerY = 20;
    /**
     * Array copy of the zones that rebuildTouchAreas built for the current screen.
     */
    public TouchArea[] touchAreas;

    /**
     * Only fills animationFrames. Everything else is created when onEvent receives event 0.
     */
    public GameCanvas(MIDlet midlet) {
        super(midlet);
        animationFrames = new byte[][]{{1, 0, 0, 0}, {5, 0, 0, 0}, {6, 0, 0, 0}};
    }

    /**
     * Acts on platform events before passing each one to BaseCanvas: 0 sets the game up, 2 and 5
     * send a running level to the in-level menu, and 3 writes the save.
     */
    public void onEvent(int event) {
        switch (event) {
            case 0: {
                // The save is read before any screen uses levelCount, and the string table and
                // fonts are made before enterState, so the first screens can draw text.
                random = new Random();
                rand = new Random();
                setFrameDelay(80);
                setIdleDelay(800);
                accessRecordStore(0);
                arrowUpImage = Assets.getImage(1029);
                arrowDownImage = Assets.getImage(1043);
                textRenderer = new TextRenderer(this);
                stringTable = new StringTable(1044);
                fontLarge = BitmapFont.create(Assets.loadData(1024));
                fontSmall = BitmapFont.create(Assets.loadData(1026));
                fontTiny = BitmapFont.create(Assets.loadData(1025));
                // screenState starts at 0, so this loads the image of the first timed screen.
                enterState();
                if (debugStart) {
                    startLevel();
                }
                break;
            }
            case 1: {
                break;
            }
            case 2: {
                // Only a level in play (subState 0) is sent to the in-level menu. On the loading
                // screen, stateTimer goes back to 0, so the next startLevel call repeats step 1
                // and the load starts over.
                if (screenState == 18 && subState == 0) {
                    screenState = 13;
                    onStateChanged();
                    enterState();
                } else if (screenState == 17) {
                    stateTimer = 0;
                }
                break;
            }
            case 5: {
                if (screenState == 18) {
                    if (subState == 0) {
                        screenState = 13;
                        onStateChanged();
                        enterState();
                    }
                } else if (screenState == 3) {
                    setDisplayMode(0);
                }
            }
            break;
            case 3: {
                // Writes levelCount, savedScore and savedName to record 0.
                accessRecordStore(1);
            }
            break;
        }
        // Every event also reaches BaseCanvas, after this class has acted on it.
        super.onEvent(event);
    }

    public void update() {
        // Read before the screen-size check, so the frame time stays current while update is
        // paused.
        elapsedTime = getFrameTime();
        if (wrongScreenSize) {
            return;
        }
        // Key state is refreshed before updateState reads it.
        pollKeys();
        this.updateState();
        // On the main menu, up and down only reset dragOffset. On other screens they scroll
        // text one line at a time, within the limits drawRollingText last computed.
        if (screenState == 4) {
            if (isDownPressed()) {
                dragOffset = 0;
            } else if (isUpPressed()) {
                dragOffset = 0;
            }
        } else {
            if (screenState != 4) {
                if (isDownPressed()) {
                    // Example: 7 lines with 4 visible allow dragOffset values 0 to 3. A fourth
                    // press down finds 7 > 4 + 3 false and does nothing.
                    if (maxScroll > visibleLines + dragOffset) {
                        dragOffset++;
                        scrollY -= textRenderer.getLineHeight();
                    }
                } else if (isUpPressed()) {
                    if (dragOffset > 0) {
                        dragOffset--;
                        scrollY += textRenderer.getLineHeight();
                    }
                }
            }
        }

        // The loading screen runs one startLevel step per update, and stateTimer counts the steps.
        if (screenState == 17) {
            startLevel();
        }

        // updateState has already run handleLevelFrame for this frame, so input reaches the hero
        // before runWorldStep checks collisions. Only levels 1 to 3 step the world.
        if (screenState == 18) {
            if (subState == 0) {
                switch (selectedLevel) {
                    case 2: {
                        runWorldStep();
                        break;
                    }
                    case 1: {
                        runWorldStep();
                        break;
                    }
                    case 3: {
                        runWorldStep();
                        break;
                    }
                }
            } else if (subState != 4 && subState != 1) {
            }
        }
    }

    /**
     * Handles one frame of input for the current screen. fireKey is key 27 or FIRE (left soft key
     * or fire), and backKey is key 29 (right soft key). Both are read once at the start.
     */
    public void updateState() {
        boolean fireKey = isSelectHeld() || isFirePressed();
        boolean backKey = isBackPressed();
        boolean upPressed = isUpPressed();
        boolean downPressed = isDownPressed();
        boolean leftPressed = isLeftPressed();
        boolean rightPressed = isRightPressed();
        isFirePressed();
        isMenuPressed();
        switch (screenState) {
            case 2: {
                // Both keys lead to the menu image screen. They differ only in isNewGame and in
                // the display-mode call.
                if (fireKey) {
                    isNewGame = true;
                    screenState = 3;
                    onStateChanged();
                    enterState();
                    setDisplayMode(0);
                } else if (backKey) {
                    isNewGame = false;
                    screenState = 3;
                    onStateChanged();
                    enterState();
                }
                requestRepaint();
            }
            break;
            case 3: {
                // Fire on the menu image releases menuImage and opens the main list.
                if (fireKey) {
                    menuImage = null;
                    screenState = 4;
                    enterState();
                    clearTransient();
                }
                requestRepaint();
            }
            break;
            case 4: {
                // Tapping a row (button 17 + row) starts a long flash of 10 on it, unless button
                // 16 is held at the same time.
                if (!blinkActive) {
                    for (byte button = 0; button <= rowEnd - rowStart; button++) {
                        if (isButtonTapped((byte) (17 + button)) && !isConfirmHeld()) {
                            selectedRow = button;
                            blinkTimer = 10;
                            blinkActive = true;
                        }
                    }
                }

                if (blinkActive) {
                    if (blinkTimer == 0) {
                        // selectedRow + 15 is the string key of the row. Row 0 loads the banner
                        // and opens state 6, row 1 opens 14, row 2 opens 11, and row 3 opens 12.
                        switch (selectedRow + 15) {
                            case 15: {
                                loadBanner();
                                screenState = 6;
                                enterState();
                                break;
                            }
                            case 16: {
                                screenState = 14;
                                enterState();
                                break;
                            }
                            case 17: {
                                screenState = 11;
                                enterState();
                                break;
                            }
                            case 18: {
                                screenState = 12;
                                enterState();
                                break;
                            }
                        }
                    }
                }
                // Up and down move the highlight and wrap around at either end. The highlight
                // is locked while a flash runs.
                if (upPressed) {
                    if (!blinkActive) {
                        if (selectedRow > 0) selectedRow--;
                        else selectedRow = rowEnd - rowStart;
                        for (int i = 0; i <= rowEnd - rowStart; i++) {
                        }
                    }
                } else if (downPressed) {
                    if (!blinkActive) {
                        if (selectedRow < rowEnd - rowStart) selectedRow++;
                        else selectedRow = 0;
                        for (int i = 0; i <= rowEnd - rowStart; i++) {
                        }
                    }
                } else if (fireKey) {
                    // Fire starts a short flash of 4 on the highlighted row and resets the text
                    // scroll for the screen that follows.
                    if (!blinkActive) {
                        dragOffset = 0;
                        scrollY = 0;
                        blinkTimer = 4;
                        blinkActive = true;
                    }
                }
                requestRepaint();
            }
            break;
            case 5: {
                // Button 17 + b stands for level b + 1. rebuildTouchAreas only makes zones for
                // unlocked levels.
                for (byte b = 0; b < levelCount; b++) {
                    if (isButtonTapped((byte) (17 + b)) && !isConfirmHeld()) {
                        selectedRow = b + 1;
                        selectedLevel = (byte) (b + 1);
                        blinkTimer = 10;
                        blinkActive = true;
                    }
                }

                // After the flash the character art, lockedLevelImage included, is dropped and the
                // loading screen starts for selectedLevel.
                if (blinkActive && blinkTimer == 0 && selectedLevel <= levelCount) {
                    System.gc();
                    releaseCharacterImages();
                    screenState = 17;
                    enterState();
                }

                // Up and down step through the unlocked levels, from 1 up to at most 3.
                if (isUpPressed() && selectedLevel > 1) {
                    selectedLevel--;
                }
                if (isDownPressed() && selectedLevel < 3 && selectedLevel < levelCount) {
                    selectedLevel++;
                }
                // isSelectHeld includes FIRE, so the fire key starts the level at once without
                // waiting for a flash.
                if (isSelectHeld()) {
                    blinkTimer = 4;
                    blinkActive = true;
                    System.gc();
                    releaseCharacterImages();
                    screenState = 17;
                    enterState();
                }
                // Switches to the level screen without enterState or a load, so the list's touch
                // zones and labels stay in place.
                if (isBackPressed() && hasSave) {
                    screenState = 18;
                }
                if (isDebugKeyPressed()) {
                    logDebug("Game ID: " + selectedLevel);
                }
                requestRepaint();
            }
            break;
            case 6: {
                // Back returns to the main menu. Fire drops the banner, loads the character art
                // and opens character select (21).
                if (backKey) {
                    dragOffset = 0;
                    scrollY = 0;
                    clearBanner();
                    screenState = 4;
                    enterState();
                    requestRepaint();
                } else if (fireKey) {
                    clearBanner();
                    loadCharacterImages();
                    screenState = 21;
                    enterState();
                    requestRepaint();
                }
            }
            break;
            case 7: {
                // Same as state 6, except that fire goes to state 21 without loading the character
                // art.
                if (backKey) {
                    dragOffset = 0;
                    scrollY = 0;
                    clearBanner();
                    screenState = 4;
                    enterState();
                    requestRepaint();
                } else if (fireKey) {
                    clearBanner();
                    screenState = 21;
                    enterState();
                    requestRepaint();
                }
            }
            break;
            case 11: {
                if (backKey) {
                    dragOffset = 0;
                    scrollY = 0;
                    screenState = 4;
                    enterState();
                    requestRepaint();
                }
            }
            break;
            case 12: {
                // Fire posts event 3, which onEvent handles by writing the save. Back returns to
                // the menu.
                if (fireKey) {
                    postEvent(3);
                } else if (backKey) {
                    screenState = 4;
                    enterState();
                }
                requestRepaint();
            }
            break;
            // Same flash and wrap handling as the main menu, over the two rows with string keys 25
            // and 26.
            case 13: {
                if (!blinkActive) {
                    for (byte button = 0; button <= rowEnd - rowStart; button++) {
                        if (isButtonTapped((byte) (17 + button)) && !isConfirmHeld()) {
                            selectedRow = button;
                            blinkTimer = 10;
                            blinkActive = true;
                        }
                    }
                }

                if (blinkActive) {
                    if (blinkTimer == 0) {
                        switch (selectedRow + 25) {
                            // Row 0 goes back to the level as it was. No load runs, the play touch
                            // zones are rebuilt, and if the dialog is open its labels are set
                            // again. enterState is not called here, so blinkActive is cleared
                            // directly.
                            case 25: {
                                clearBanner();
                                screenState = 18;
                                rebuildTouchAreas();
                                setDisplayMode(1);
                                blinkActive = false;
                                // drawSoftKeys reloads fontSmall the next time it has labels to
                                // draw.
                                fontSmall = null;
                                if (dialogShown) {
                                    if (selectedLevel == 2) {
                                        leftLabelKey = 7;
                                        rightLabelKey = 0;
                                    } else {
                                        leftLabelKey = 9;
                                        rightLabelKey = 14;
                                    }
                                }
                                break;
                            }
                            case 26: {
                                // Row 1 leaves for the main menu, whose enterState clears all
                                // level state.
                                dragOffset = 0;
                                scrollY = 0;
                                screenState = 4;
                                enterState();
                                break;
                            }
                        }
                    }
                }
                if (upPressed) {
                    if (!blinkActive) {
                        if (selectedRow > 0) selectedRow--;
                        else selectedRow = rowEnd - rowStart;
                        for (int i = 0; i <= rowEnd - rowStart; i++) {
                        }
                    }
                } else if (downPressed) {
                    if (!blinkActive) {
                        if (selectedRow < rowEnd - rowStart) selectedRow++;
                        else selectedRow = 0;
                        for (int i = 0; i <= rowEnd - rowStart; i++) {
                        }
                    }
                } else if (fireKey) {
                    if (!blinkActive) {
                        dragOffset = 0;
                        scrollY = 0;
                        blinkTimer = 4;
                        blinkActive = true;
                    }
                }
                // Back leaves for the main menu at once, even while a flash runs.
                if (backKey) {
                    dragOffset = 0;
                    scrollY = 0;
                    screenState = 4;
                    enterState();
                }
                requestRepaint();
            }
            break;
            case 14: {
                if (backKey) {
                    dragOffset = 0;
                    scrollY = 0;
                    screenState = 4;
                    enterState();
                    requestRepaint();
                }
            }
            break;
            case 15: {

                // Up steps the letter forward and down steps it back, each wrapping between A
                // and Z. The letter is written into the cursor slot at once.
                if (upPressed) {
                    if (currentChar < 'Z') {
                        currentChar++;
                    } else {
                        currentChar = 'A';
                    }
                    currentString.setCharAt(cursorPosition, currentChar);
                    nameBuffer = currentString.toString();
                    requestRepaint();
                }
                if (downPressed) {
                    if (currentChar > 'A') {
                        currentChar--;
                    } else {
                        currentChar = 'Z';
                    }
                    currentString.setCharAt(cursorPosition, currentChar);
                    nameBuffer = currentString.toString();
                    requestRepaint();
                }
                // Left and right move the cursor within the four slots 0 to 3 and pick up the letter
                // already there.
                if (leftPressed) {
                    if (cursorPosition > 0) {
                        cursorPosition--;
                        currentChar = currentString.charAt(cursorPosition);
                    }
                }
                if (rightPressed) {
                    if (cursorPosition < 3) {
                        cursorPosition++;
                        currentChar = currentString.charAt(cursorPosition);
                    }
                }
                // Fire keeps the name in nameBuffer, writes the save record and moves to message
                // state 19.
                if (isSelectHeld() || isFirePressed()) {
                    nameBuffer = currentString.toString();
                    accessRecordStore(1);
                    screenState = 19;
                    enterState();
                }
                requestRepaint();
            }
            break;
            case 16: {
                // Fire resets the stored score and name to 0 and XXXX and writes them before going
                // back to the menu. Back moves to state 8.
                if (fireKey) {
                    savedScore = 0;
                    savedName = "XXXX";
                    accessRecordStore(1);
                    screenState = 4;
                    enterState();
                }
                if (backKey) {
                    screenState = 8;
                    enterState();
                }
                requestRepaint();
            }
            break;
            case 18: {
                // Back opens the in-level menu only when no dialog is up. Otherwise the frame's
                // input goes to the level handler, which may consume back as skip.
                if (subState == 0) {
                    if (backKey && !dialogShown) {
                        screenState = 13;
                        clearTransient();
                        onStateChanged();
                        enterState();
                        requestRepaint();
                        break;
                    }
                    tryLevelAction();
                } else if (subState == 4) {
                    // On the confirm screen, fire retries the same level through the loading
                    // screen, and back clears the level and returns to the menu.
                    if (fireKey) {
                        screenState = 17;
                        stateTimer = 0;
                        enterState();
                        clearTransient();
                        requestRepaint();
                    } else if (backKey) {
                        resetLevelState();
                        screenState = 4;
                        dragOffset = 0;
                        scrollY = 0;
                        enterState();
                        clearTransient();
                        requestRepaint();
                    }
                } else if (subState == 1) {
                    // In subState 1, fire moves on to the next level after raising levelCount, when
                    // that level was still locked, and saving it. After level 3 the closing dialog
                    // of subState 3 follows instead.
                    if (fireKey) {
                        if (selectedLevel == 3) {
                            subState = 3;
                            dragOffset = 0;
                            scrollY = 0;
                        } else {
                            selectedLevel++;
                            // Example: finishing level 1 with levelCount 1 makes selectedLevel 2
                            // and levelCount 2. Replaying a level that is already unlocked leaves
                            // levelCount as it is.
                            if (levelCount < selectedLevel) {
                                levelCount++;
                            }
                            accessRecordStore(1);
                            screenState = 17;
                            stateTimer = 0;
                            enterState();
                            clearTransient();
                        }
                        requestRepaint();
                    }
                } else if (subState == 3) {
                    if (fireKey) {
                        // The closing message leads back to the menu only on level 3.
                        if (selectedLevel == 3) {
                            resetLevelState();
                            screenState = 4;
                            dragOffset = 0;
                            scrollY = 0;
                            enterState();
                            clearTransient();
                        }
                        requestRepaint();
                    }
                }

            }
            break;
            case 19: {
                // Fire runs the loading screen for selectedLevel. Back clears the level state and
                // goes to the menu.
                if (fireKey && leftLabelKey != 0) {
                    screenState = 17;
                    stateTimer = 0;
                    enterState();
                } else if (backKey) {
                    resetLevelState();
                    screenState = 4;
                    dragOffset = 0;
                    scrollY = 0;
                    enterState();
                }
                requestRepaint();
            }
            break;
            case 21: {
                // Fire only sets blinkActive. Since enterState left blinkTimer at 0, the next
                // update opens the level list.
                if (blinkActive) {
                    if (blinkTimer == 0) {
                        dragOffset = 0;
                        scrollY = 0;
                        clearBanner();
                        screenState = 5;
                        enterState();
                    }
                    requestRepaint();
                } else if (fireKey) {
                    blinkActive = true;
                    requestRepaint();
                } else if (backKey) {
                    loadBanner();
                    screenState = 4;
                    enterState();
                    requestRepaint();
                } else if (leftPressed) {
                    // Left and right both switch to the other character and reset the text scroll,
                    // because the description changes.
                    dragOffset = 0;
                    scrollY = 0;
                    characterIndex = (byte) (characterIndex == 0 ? 1 : 0);
                    requestRepaint();
                } else if (rightPressed) {
                    dragOffset = 0;
                    scrollY = 0;
                    characterIndex = (byte) (characterIndex == 0 ? 1 : 0);
                    requestRepaint();
                }
            }
            break;
        }
    }

    /**
     * Runs handleLevelFrame for levels 1 to 3. Any other selectedLevel ignores play input.
     */
    public void tryLevelAction() {
        switch (selectedLevel) {

            case 1: {
                handleLevelFrame();
                break;
            }
            case 3: {
                handleLevelFrame();
                break;
            }
            case 2: {
                handleLevelFrame();
                break;
            }
        }
    }

    /**
     * Drops every level object so none survives into the next load, and puts the stamina, regen
     * and blink counters back to their starting values. It runs at load step 1 and on entering the
     * main menu.
     */
    private void resetLevelState() {
        dialogShown = false;
        dialogStep = 0;
        brickSprites = null;
        cloudSprites = null;
        treeSprites = null;
        fenceSprites = null;
        rockSprites = null;
        bushSprites = null;
        crateSprites = null;
        flowerSprites = null;
        hillSprites = null;
        signSprites = null;
        objectSprites = null;
        coinSprites = null;
        topObjects = null;
        midObjects = null;
        bottomObjects = null;
        hazardObjects = null;
        itemObjects = null;
        allObjects = null;
        hero = null;
        trackers = null;
        tileMap = null;
        walkerTracker = null;
        ticksSinceCheck = 0;
        dialogShown = false;
        dialogStep = 0;
        dragOffset = 0;
        stepCounter = 0;
        staminaCounter = 0;
        staminaDrainThreshold = 25;
        regenTicks = 0;
        regenLimit = 10;
        checkpointMessage = "";
        regenCounter = 0;
        idleCounter = 8;
        messageBlink = 0;
        lowHealthBlink = 0;
        lowStaminaBlink = 0;
        animTick = 0;
    }

    // Loads the selected level a step per frame while the loading screen is shown.
    private void startLevel() {
        // Set on every step, so a retry or the next level always starts in play mode.
        subState = 0;
        // stateTimer stops at 20. Steps 1 to 11 load assets, and step 12 switches to the level and
        // clears the timer.
        if (stateTimer < 20) {
            stateTimer++;
        }

        if (stateTimer < 12) {
            // Step 1 releases the small fonts and every level object before the new ones are
            // loaded.
            if (stateTimer == 1) {
                releaseFonts();
                resetLevelState();
            }
            switch (selectedLevel) {
                case 1:
                case 2:
                case 3: {
                    // Steps 2 to 6 load the sprite sets a few at a time, and each PartSet gets its
                    // parts data right after it is made.
                    if (stateTimer == 2) {
                        collisionType = 0;
                        ticksSinceCheck = 0;
                        dragOffset = 0;
                        messageBlink = 0;
                        if (selectedLevel == 1) {
                            checkpointMessage = " 1st checkpoint in time.";
                        } else if (selectedLevel == 2) {
                            checkpointMessage = " 2nd checkpoint in time.";
                        } else if (selectedLevel == 3) {
                            checkpointMessage = " finish point in time.";
                        }
                        if (selectedLevel == 1) {
                            dialogStep = 0;
                        }

                        brickSprites = PartSet.load(8194);
                        brickSprites.setParts(Assets.loadData(8206));
                        cloudSprites = PartSet.load(8195);
                        cloudSprites.setParts(Assets.loadData(8207));
                    } else if (stateTimer == 3) {
                        treeSprites = PartSet.load(8196);
                        treeSprites.setParts(Assets.loadData(8208));
                        fenceSprites = PartSet.load(8197);
                        fenceSprites.setParts(Assets.loadData(8209));
                        rockSprites = PartSet.load(8198);
                        rockSprites.setParts(Assets.loadData(8210));
                    } else if (stateTimer == 4) {
                        bushSprites = PartSet.load(8199);
                        bushSprites.setParts(Assets.loadData(8211));
                        if (selectedLevel == 3) {
                            crateSprites = PartSet.load(8200);
                            crateSprites.setParts(Assets.loadData(8212));
                        }
                    } else if (stateTimer == 5) {
                        flowerSprites = PartSet.load(8201);
                        flowerSprites.setParts(Assets.loadData(8213));
                        hillSprites = PartSet.load(8202);
                        hillSprites.setParts(Assets.loadData(8214));
                    } else if (stateTimer == 6) {
                        signSprites = PartSet.load(8203);
                        signSprites.setParts(Assets.loadData(8215));
                        objectSprites = PartSet.load(8193);
                        objectSprites.setParts(Assets.loadData(8205));
                        coinSprites = PartSet.load(8192);
                        coinSprites.setParts(Assets.loadData(8204));
                        topObjects = new Vector(0, 0);
                        midObjects = new Vector(0, 0);
                        bottomObjects = new Vector(0, 0);
                        hazardObjects = new Vector(0, 0);
                        itemObjects = new Vector(0, 0);
                        allObjects = new Vector(0, 0);
                    } else if (stateTimer >= 7 && stateTimer <= 10) {
                        // This branch runs on each of steps 7 to 10. The trackers vector and hero
                        // made at step 10 are the ones step 11 fills and uses.
                        trackers = new Vector(0, 0);
                        hero = new Player(this, characterIndex);
                        titleLogo = Assets.getImage(1041);
                        footerImage = Assets.getImage(1037);
                        leftArrow = Assets.getImage(1038);
                        rightArrow = Assets.getImage(1039);
                        bottomBanner = Assets.getImage(1040);
                        animTick = 0;
                    } else if (stateTimer == 11) {
                        // Step 11 builds the level from its data. trackers must hold a tracker 0
                        // afterwards for walkerTracker to be built from it.
                        if (selectedLevel == 1) {
                            loadLevel(6145);
                        } else if (selectedLevel == 2) {
                            loadLevel(9217);
                        } else if (selectedLevel == 3) {
                            loadLevel(10241);
                        }
                        // setCamera needs tileMap, mapRows and tileSizeY, which setupMap and
                        // setScreenMetrics provide. Example: 30 rows of 16 pixels give a camera y
                        // of 480 - 320 - 20 = 140.
                        tileMap.setCamera(120, mapRows * tileSizeY - 320 - 20);
                        walkerTracker = new Tracker((Tracker) trackers.elementAt(0), 2, this);
                        // collectObjects and one runWorldStep run before the first play frame, so
                        // cameraX, cameraY and the actors are in place when it is drawn.
                        collectObjects();
                        runWorldStep();

                        stepCounter = 0;
                        staminaCounter = 0;
                        staminaDrainThreshold = 25;
                        regenTicks = 0;
                        regenLimit = 10;
                        regenCounter = 0;
                        idleCounter = 8;
                    }
                    break;
                }
            }
        }
        if (stateTimer == 12 || debugStart) {
            // Level 1 starts with the dialog panel. dialogShown makes drawLevelScene draw the
            // panel and makes handleLevelFrame read only the dialog keys.
            if (selectedLevel == 1) {
                dialogShown = true;
                if (selectedLevel == 2) {
                    leftLabelKey = 7;
                    rightLabelKey = 0;
                } else {
                    leftLabelKey = 9;
                    rightLabelKey = 14;
                }
            }
            // Entering play: touch zones for subState 0 are built, and stateTimer is cleared for
            // the next load.
            screenState = 18;
            rebuildTouchAreas();
            stateTimer = 0;
            dragOffset = 0;
            setDisplayMode(1);
        }
    }

    /**
     * Collects the objects of topObjects, midObjects and bottomObjects into allObjects.
     */
    public void collectObjects() {
        // Each call appends, so allObjects must be new and empty beforehand. Load step 6 makes it
        // so.
        for (int i = 0; i < topObjects.size(); i++) {
            allObjects.addElement(topObjects.elementAt(i));
        }

        for (int i = 0; i < midObjects.size(); i++) {
            allObjects.addElement(midObjects.elementAt(i));
        }

        for (int i = 0; i < bottomObjects.size(); i++) {
            allObjects.addElement(bottomObjects.elementAt(i));
        }
    }

    public void paint2(Graphics g) {
        // Anything wider than 240 pixels gets only a notice, and update stays paused until a later
        // paint finds that the width fits.
        if (this.getWidth() > 240) {
            wrongScreenSize = true;
            clearTransient();
            g.setColor(0);
            g.fillRect(0, 0, 320, 320);
            drawWrappedText(g, "The game does not support", 320, 160, 100, 17, (byte) 2);
            drawWrappedText(g, "this mode.", 320, 160, 120, 17, (byte) 2);
            requestRepaint();
            return;
        }
        // Back on a width that fits: the display mode of the menu image or the level is restored,
        // and update may run again.
        if (wrongScreenSize) {
            if (screenState == 3) {
                setDisplayMode(0);
            } else if (screenState == 18) {
                setDisplayMode(1);
            }
            wrongScreenSize = false;
        }
        switch (screenState) {
            case 0: {
                drawSplash(g);
                break;
            }
            case 1: {
                drawIntro(g);
                break;
            }
            case 2: {
                drawMessage(g);
                break;
            }
            case 3: {
                drawMenuImage(g);
                break;
            }
            case 4: {
                drawRowList(g);
                break;
            }
            // Level list: blinkTimer is counted down here, once per paint. The frame around the
            // selected level blinks while the timer runs and stays once it reaches 0. Levels above
            // levelCount have lockedLevelImage drawn over them.
            case 5: {
                g.setColor(-1);
                g.fillRect(0, 0, getWidth(), getHeight());
                if (blinkActive) {
                    if (blinkTimer > 0) {
                        blinkTimer--;
                    }
                }
                for (int i = 1; i < 4; i++) {
                    g.setColor(0);
                    if (i == selectedLevel && selectedLevel <= levelCount) {
                        if (i == selectedRow) {
                            if (blinkTimer % 2 == 0) {
                                g.setColor(0);
                                g.drawRect(72, menuTop + ((i - 1) * rowHeight) - 1, 80, 25);
                            }
                        }
                        if (blinkTimer == 0) {
                            g.setColor(0);
                            g.drawRect(72, menuTop + ((i - 1) * rowHeight) - 1, 80, 25);
                        }
                        g.setColor(204, 5, 153);
                    }
                    if (i > levelCount) {
                        g.drawImage(lockedLevelImage, 80, menuTop + ((i - 1) * rowHeight), 24);
                    }
                    g.drawString("Level " + i, 85, menuTop + ((i - 1) * rowHeight), 20);

                }
                drawSoftKeys(g);
                break;
            }
            case 6: {
                this.drawBanner(g);
            }
            break;
            case 7: {
                this.drawRetry(g);
            }
            break;
            case 11:
            case 12:
            case 14:
            case 16: {
                drawTitleMessage(g);
                break;
            }
            case 13: {
                drawRowList(g);
                break;
            }
            case 15: {
                drawNameEntry(g);
                break;
            }
            case 17: {
                drawLoading(g);
                break;
            }
            case 18: {
                drawLevelScene(g);
                break;
            }
            case 21: {
                drawCharacterSelect(g);
                break;
            }
        }
        lastGraphics = g;
    }

    /**
     * Checkpoint notice for subState 1: string 53 plus the level's checkpointMessage, with string
     * 54 drawn on one paint in three except on level 3.
     */
    public void drawNoticeDialog(Graphics g) {
        g.setColor(-1);
        g.fillRect(0, 0, 240, 320);
        drawWrappedText(g, stringTable.get(53) + checkpointMessage, 190, 120, 120, 17, (byte) 2);
        if ((messageBlink % 3) == 0) {
            if (selectedLevel != 3)
                drawWrappedText(g, stringTable.get(54), 190, 120, 185, 17, (byte) 2);
        }

        if (messageBlink < 99) {
            messageBlink++;
        } else {
            messageBlink = 0;
        }
        g.setColor(204, 5, 153);
        g.drawString("Ok", 2, 297, 20);
    }

    /**
     * Closing message for subState 3 on level 3: string 52 on white with an Ok label.
     */
    public void drawOkDialog(Graphics g) {
        g.setColor(-1);
        g.fillRect(0, 0, 240, 320);
        drawWrappedText(g, stringTable.get(52), 220, 120, 135, 17, (byte) 2);
        g.setColor(204, 5, 153);
        g.drawString("Ok", 2, 297, 20);
    }

    /**
     * Adds 0 to 3 dots from stateTimer mod 4, so the dots cycle as load steps pass. The x centres
     * only the plain word, so adding dots does not shift the text.
     */
    public void drawLoading(Graphics g) {
        g.setColor(-1);
        g.fillRect(0, 0, 240, 320);
        drawWrappedText(g, "Loading" + (stateTimer % 4 == 0
                        ? ""
                        : stateTimer % 4 == 1
                        ? " ."
                        : stateTimer % 4 == 2
                        ? " . ."
                        : " . . ."),
                200, 120 - ((fontLarge.stringWidth("Loading")) / 2), 150, 20, (byte) 1);
        g.setColor(0);
    }

    public void requestRepaint() {
        repaintScreen();
    }

    /**
     * Each held check below accepts a numbered button code or the matching game key, so touch
     * zones and the keypad reach the same actions.
     */
    public boolean isLaneUpHeld() {
        return isKeyDown((byte) 18) || isKeyDown((byte) UP);
    }

    public boolean isRunBackHeld() {
        return isKeyDown((byte) 20) || isKeyDown((byte) LEFT);
    }

    public boolean isFireHeld() {
        return isKeyDown((byte) 21) || isKeyDown((byte) FIRE);
    }

    public boolean isRunOnHeld() {
        return isKeyDown((byte) 22) || isKeyDown((byte) RIGHT);
    }

    public boolean isLaneDownHeld() {
        return isKeyDown((byte) 24) || isKeyDown((byte) DOWN);
    }

    /**
     * Button 16. Row taps are ignored while it is held.
     */
    public boolean isConfirmHeld() {
        return isKeyDown((byte) 16);
    }

    /**
     * In play UP and DOWN are the middle top and middle bottom zones, not the side columns.
     */
    public boolean isUpPressed() {
        return isKeyDown((byte) UP);
    }

    public boolean isDownPressed() {
        return isKeyDown((byte) DOWN);
    }

    public boolean isLeftPressed() {
        return isKeyDown((byte) LEFT);
    }

    public boolean isRightPressed() {
        return isKeyDown((byte) RIGHT);
    }

    /**
     * Left soft key (27) or FIRE, used as select in the menus.
     */
    public boolean isSelectHeld() {
        return isKeyDown((byte) 27) || isKeyDown((byte) FIRE);
    }

    public boolean isBackPressed() {
        return isKeyDown((byte) 29);
    }

    public boolean isFirePressed() {
        return isKeyDown((byte) FIRE);
    }

    public boolean isMenuPressed() {
        return isKeyDown((byte) 4);
    }

    /**
     * Release checks use the walk codes LEFT and RIGHT, or 22.
     */
    public boolean isLeftReleased() {
        return isKeyReleased((byte) LEFT);
    }

    public boolean isRightReleased() {
        return isKeyReleased((byte) RIGHT) || isKeyReleased((byte) 22);
    }

    /**
     * The result lies in min to max inclusive. The remainder of nextInt by the range size lies
     * between -(size - 1) and size - 1, and abs folds it to 0 through size - 1. Example: min 1 and
     * max 2 give size 2, nextInt % 2 is -1, 0 or 1, abs makes it 0 or 1, and adding 1 gives 1 or
     * 2.
     */
    public short nextRandom(int min, int max) {
        return (short) (Math.abs(rand.nextInt() % ((max + 1) - min)) + min);
    }

    /**
     * Makes every value of the range available to nextUniqueInt again.
     */
    public void resetUniqueSet() {
        uniqueCount = 0;
        uniqueMask = 0;
        uniqueSetReset = true;
    }

    // Returns a value in [min, max] that was not returned since the last reset.
    public int nextUniqueInt(int min, int max) {
        short v;
        do {
            // Resets once the range is used up, so values repeat only in a new round. Example for
            // 0 to 2: picks 1, 0 and 2 fill the mask to 0b111 with count 3, and the next call
            // resets first, so any value may come. The loop draws again while the drawn value's
            // bit is set.
            if (uniqueCount >= 32 || uniqueCount >= (max - min) + 1) {
                resetUniqueSet();
            }
            v = nextRandom(min, max);
        } while ((uniqueMask & (1 << (v - min))) != 0);
        uniqueMask |= (1 << (v - min));
        uniqueCount++;
        return v;
    }

    /**
     * White box at x 40, y 93, 160 by 140 pixels, holding the text for dialogStep. Pages 1 and 2
     * depend on the character. Example: page 0 starts at y (180 - 110) + 60 = 130 with a 70-pixel
     * window.
     */
    public void drawDialogPanel(Graphics g) {
        int yPos = 110;
        g.setColor(-1);
        g.fillRect(40, 93, 160, 140);

        switch (dialogStep) {
            case 0: {
                drawRollingText(g, 44, (180 - yPos) + 60, 150, 70);
                break;
            }
            case 1: {
                drawRollingText(g, characterIndex == 0 ? 46 : 49, (170 - yPos) + 70, 150, 70);
                break;
            }
            case 2: {
                drawRollingText(g, characterIndex == 0 ? 47 : 50, (170 - yPos) + 50, 150, 120);
                break;
            }
            case 3: {
                drawRollingText(g, 48, (180 - yPos) + 65, 150, 70);
                break;
            }
        }
    }

    /**
     * Black fill, then the play scene for levels 1 to 3 with the dialog panel over it when it is
     * shown. Other levels leave the screen black.
     */
    public void drawLevelScene(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        switch (selectedLevel) {
            case 1:
            case 2:
            case 3:
                drawMiniGame(g);
                if (dialogShown) {
                    drawDialogPanel(g);
                }
                break;
        }
        if (showDebugOverlay) {
            drawDebugOverlay(g);
        }
    }

    public void drawDebugOverlay(Graphics g) {
        // Because stamina is set to 20 here, the hero's stamina is refilled on every paint while
        // the overlay is on.
        hero.stamina = 20;
        // Hero boxes use set 0 when facing right and set 2 when facing left, the same choice
        // checkCollisions makes.
        Hitbox[] heroBounds = new Hitbox[hero.animator.getNumFrames()];
        for (int i = 0; i < heroBounds.length; ++i) {
            heroBounds[i] = new Hitbox();
        }
        hero.animator.getBounds(hero.facingRight ? 0 : 2, heroBounds);
        for (int i = 0; i < heroBounds.length; ++i) {
            heroBounds[i].translate(hero.screenX - cameraX, hero.screenY - cameraY);
            heroBounds[i].paint(g);
        }
        if (allObjects != null) {
            for (int idx = 0; idx < allObjects.size(); idx++) {
                Actor obj = ((Actor) allObjects.elementAt(idx));
                // Type 0 actors take their boxes from sprite, and types 2 to 5 from animator.
                if (obj.type == 0) {
                    if (obj.sprite.getNumFrames() > 0) {
                        Hitbox[] objectBounds = new Hitbox[obj.sprite.getNumFrames()];
                        for (int i = 0; i < objectBounds.length; ++i) {
                            objectBounds[i] = new Hitbox();
                        }
                        obj.sprite.getBounds(0, objectBounds, 0);
                        for (int i = 0; i < objectBounds.length; ++i) {
                            objectBounds[i].translate(obj.posX - cameraX, obj.posY - cameraY);
                            objectBounds[i].paint(g);
                        }
                    }
                } else if (obj.type >= 2 && obj.type <= 5 && obj.animator.getNumFrames() > 0) {
                    Hitbox[] objectBounds = new Hitbox[obj.animator.getNumFrames()];
                    for (int i = 0; i < objectBounds.length; ++i) {
                        objectBounds[i] = new Hitbox();
                    }
                    obj.animator.getBounds(0, objectBounds);
                    for (int i = 0; i < objectBounds.length; ++i) {
                        objectBounds[i].translate(obj.posX - cameraX, obj.posY - cameraY);
                        objectBounds[i].paint(g);
                    }
                }
            }
        }
    }

    /**
     * The banner image is loaded before state 6 opens and again on back from state 21. clearBanner
     * drops it when those screens are left.
     */
    public void loadBanner() {
        bannerImage = Assets.getImage(1035);
    }

    public void clearBanner() {
        bannerImage = null;
    }

    /**
     * Reloads only the fonts that are null. releaseFonts and state 19 drop them.
     */
    public void ensureFonts() {
        if (fontSmall == null) {
            fontSmall = BitmapFont.create(Assets.loadData(1026));
        }
        if (fontTiny == null) {
            fontTiny = BitmapFont.create(Assets.loadData(1025));
        }
    }

    public void releaseFonts() {
        fontSmall = null;
        fontTiny = null;
    }

    /**
     * Sets up the screen named by screenState: its images, soft-key labels, message key and
     * position, list geometry and flash counters. It ends by rebuilding the touch zones. Callers
     * set screenState first.
     */
    public void enterState() {
        switch (screenState) {
            case 0: {
                splashImage = Assets.getImage(1028);
                break;
            }
            case 1: {
                splashImage = null;
                introImage = Assets.getImage(1034);
                stateTimer = 0;
                break;
            }
            case 2: {
                leftLabelKey = 10;
                rightLabelKey = 11;
                introImage = null;
                stateTimer = 0;
                messageKey = 0;
                messageY = 150;
                break;
            }
            case 3: {
                leftLabelKey = 7;
                rightLabelKey = 0;
                introImage = null;
                menuImage = Assets.getImage(1042);
                break;
            }
            case 4: {
                // The main menu frees all level objects, so leaving a level through it discards
                // the run.
                resetLevelState();
                menuImage = null;
                leftLabelKey = 0;
                rightLabelKey = 0;
                rowStart = 15;
                rowEnd = 18;
                menuTop = 92;
                rowHeight = 32;
                selectedRow = 0;
                blinkTimer = 0;
                blinkActive = false;
                ensureFonts();
                break;
            }
            case 5: {
                // The level list opens on level 1 with no flash pending, with rows 42 pixels apart
                // starting at y 110.
                blinkActive = false;
                selectedRow = 0;
                blinkTimer = 0;
                selectedLevel = 1;
                leftLabelKey = 0;
                rightLabelKey = 0;
                menuTop = 110;
                rowHeight = 42;
                break;
            }
            case 6: {
                leftLabelKey = 7;
                rightLabelKey = 6;
                messageKey = 23;
                messageY = 55;
                messageY = 150;
                dragOffset = 0;
                scrollY = 0;
                break;
            }
            case 7: {
                leftLabelKey = 7;
                rightLabelKey = 6;
                messageKey = 24;
                messageY = 55;
                messageY = 150;
                dragOffset = 0;
                scrollY = 0;
                break;
            }
            case 11: {
                leftLabelKey = 0;
                rightLabelKey = 8;
                messageKey = 17;
                messageY = 50;
                selectedRow = 0;
                break;
            }
            case 12: {
                leftLabelKey = 10;
                rightLabelKey = 11;
                messageKey = 1;
                messageY = 50;
                break;
            }
            case 13: {
                // fontSmall is reloaded because resuming from this menu drops it.
                clearTransient();
                if (fontSmall == null) {
                    fontSmall = BitmapFont.create(Assets.loadData(1026));
                }
                leftLabelKey = 0;
                rightLabelKey = 0;
                rowStart = 25;
                rowEnd = 26;
                menuTop = 134;
                rowHeight = 49;
                selectedRow = 0;
                blinkTimer = 0;
                blinkActive = false;
                break;
            }
            case 14: {
                leftLabelKey = 0;
                rightLabelKey = 8;
                messageKey = 16;
                messageY = 50;
                selectedRow = 0;
                break;
            }
            case 15: {
                leftLabelKey = 7;
                // Name entry starts from AAAA each time it opens.
                currentString = new StringBuffer("AAAA");
                nameBuffer = "AAAA";
                break;
            }
            case 16: {
                leftLabelKey = 10;
                rightLabelKey = 11;
                messageKey = 2;
                messageY = 150;
                break;
            }
            case 17: {
                // Loading starts at step 0, and startLevel raises it to 1 on its first call.
                stateTimer = 0;
                break;
            }
            case 19: {
                // Drops fontSmall, writes the save, and leaves labels 10 and 11 with message 22 at
                // y 125.
                fontSmall = null;
                clearTransient();
                if (subState == 1 && selectedLevel < 4) {
                    leftLabelKey = 9;
                } else {
                    leftLabelKey = 0;
                }

                leftLabelKey = 10;
                rightLabelKey = 11;
                messageY = 125;
                dragOffset = 0;
                scrollY = 0;
                messageKey = 22;
                onStateChanged();
                accessRecordStore(1);
                break;
            }
            case 21: {
                // Character select always opens on character 0 with no flash pending.
                characterIndex = 0;
                leftLabelKey = 7;
                rightLabelKey = 6;
                messageY = 50;
                selectedRow = 0;
                dragOffset = 0;
                scrollY = 0;
                blinkTimer = 0;
                blinkActive = false;

                break;
            }
        }
        // Runs for every state, including those with no case above, so the zones always match the
        // new screen.
        rebuildTouchAreas();
    }

    public void onStateChanged() {
    }


    /**
     * Draws the image centred and counts paints in stateTimer. After 30 paints the second timed
     * screen follows, so how long this one lasts depends on how often paint runs.
     */
    public void drawSplash(Graphics g) {
        messageY = 85;
        g.setColor(-1);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(splashImage, 120 - splashImage.getWidth() / 2, 160 - splashImage.getHeight() / 2, 20);
        stateTimer++;
        if (stateTimer > 30) {
            screenState = 1;
            enterState();
        }
    }

    /**
     * Same as drawSplash, then opens the menu image screen (3) after 30 paints.
     */
    public void drawIntro(Graphics g) {
        g.setColor(-1);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(introImage, 120 - introImage.getWidth() / 2, 160 - introImage.getHeight() / 2, 20);
        stateTimer++;
        if (stateTimer > 30) {
            screenState = 3;
            enterState();
        }
    }

    /**
     * Draws string messageKey on black at messageY, wrapped to 180 pixels, with the soft keys.
     */
    public void drawMessage(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        drawWrappedText(g, stringTable.get(messageKey), 180, 120, messageY, 17, (byte) 2);
        drawSoftKeys(g);
    }

    public void drawMenuImage(Graphics g) {
        g.drawImage(menuImage, 0, 0, 20);
        drawSoftKeys(g);
    }

    /**
     * Draws the main menu or the in-level menu. The flash is counted down here before drawing, so
     * a flash of 4 shows the frame at 2 and 0, and a flash of 10 shows it at 8, 6, 4, 2 and 0.
     */
    public void drawRowList(Graphics g) {
        g.setColor(-1);
        g.fillRect(0, 0, 240, 320);
        // Only states 4 and 13 draw rows. Other states get only the soft keys.
        if (!(screenState != 4 && screenState != 13)) {
            if (blinkActive) {
                if (blinkTimer > 0) {
                    blinkTimer--;
                }
            }

            for (int i = 0; i <= rowEnd - rowStart; i++) {
                if (i == selectedRow) {
                    if (blinkTimer % 2 == 0) {
                        g.setColor(0);
                        // Row i is drawn centred at x 120, y menuTop + i * rowHeight, with the
                        // frame starting 5 pixels above. Example: main menu row 2 sits at 92 + 2 *
                        // 32 = 156.
                        g.drawRect(75, menuTop + (i * rowHeight) - 5, 90, 20);
                        drawFontText(g, stringTable.get(rowStart + i), 120, menuTop + (i * rowHeight), 17, (byte) 2);
                    } else {
                        drawFontText(g, stringTable.get(rowStart + i), 120, menuTop + (i * rowHeight), 17, (byte) 2);
                    }
                } else {
                    drawFontText(g, stringTable.get(rowStart + i), 120, menuTop + (i * rowHeight), 17, (byte) 2);
                }
            }

        }
        drawSoftKeys(g);
    }

    /**
     * Painter for states 11, 12, 14 and 16: a heading line from the string table, plus scrollable
     * text under it for 11, 12 and 14.
     */
    public void drawTitleMessage(Graphics g) {
        g.setColor(-1);
        g.fillRect(0, 0, 240, 320);
        if (screenState == 2 || screenState == 16) {
            drawWrappedText(g, stringTable.get(messageKey), 180, 120, messageY, 17, (byte) 2);
        }
        switch (screenState) {
            case 11: {
                labelKeyTemp = 32;
                drawWrappedText(g, stringTable.get(messageKey), 240, 120, messageY - 3, 17, (byte) 2);
                drawRollingText(g, labelKeyTemp, 100, 150, 130);
                break;
            }
            case 12: {
                labelKeyTemp = 18;
                drawWrappedText(g, stringTable.get(labelKeyTemp), 180, 120, messageY - 2, 17, (byte) 2);
                drawRollingText(g, 1, 150, 180, 60);
                break;
            }
            case 14: {
                drawWrappedText(g, stringTable.get(messageKey), 240, 120, messageY - 3, 17, (byte) 2);
                drawRollingText(g, 31, 100, 150, 130);
                break;
            }
        }
        drawSoftKeys(g);
    }


    /**
     * charHeight comes from fontLarge, and the lines are placed around the screen centre from it.
     * The underline x is where the centred name starts plus the width of the letters before
     * cursorPosition, and its width is that of the letter at the cursor.
     */
    public void drawNameEntry(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        int charHeight = fontLarge.stringHeight("WWWW");
        drawFontText(g, "New High Score!", 120, 160 - charHeight / 2 - 70, 17, (byte) 1);
        drawFontText(g, "Enter your Name", 120, 160 - charHeight / 2 - 50, 17, (byte) 1);

        drawFontText(g, nameBuffer, 120, 160 - charHeight / 2 - 25, 17, (byte) 2);

        if (cursorPulseCounter == 4) {
            cursorPulseCounter = 0;
        } else {
            cursorPulseCounter++;
        }

        if (cursorPulseCounter < 3) {
            g.setColor(65280);
            g.fillRect((120 - (fontSmall.stringWidth(nameBuffer)) / 2 - 1) + fontSmall.substringWidth(nameBuffer, 0, cursorPosition), 160 + charHeight / 2 + 1 - 25, fontSmall.substringWidth(nameBuffer, cursorPosition, 1), 3);
        }
        drawFontText(g, "Press Up and Down Arrow", 120, 160, 17, (byte) 1);
        drawSoftKeys(g);
    }

    /**
     * Banner image at the top centre, with string 39 below it as rolling text.
     */
    public void drawBanner(Graphics g) {
        g.setColor(-1);
        g.fillRect(0, 0, 240, 320);

        g.drawImage(bannerImage, 120, 48, 17);
        drawRollingText(g, 39, 190, 180, 60);
        drawSoftKeys(g);
    }

    public void drawRetry(Graphics g) {
        g.setColor(-1);
        g.fillRect(0, 0, 240, 320);
        drawRollingText(g, 41, 190, 180, 60);
        drawSoftKeys(g);
    }

    /**
     * Loads the art used by the character screen and the level list. releaseCharacterImages drops
     * it again when a level starts.
     */
    public void loadCharacterImages() {
        bunnyIdle = Assets.getImage(4097);
        nainaIdle = Assets.getImage(4103);
        hillImage = Assets.getImage(4107);
        grassImage = Assets.getImage(4100);
        shovelImage = Assets.getImage(4108);
        shovelAltImage = Assets.getImage(4109);
        bunnyWalk = Assets.getImage(4098);
        bunnyWalkAlt = Assets.getImage(4099);
        nainaWalk = Assets.getImage(4104);
        nainaWalkAlt = Assets.getImage(4105);
        leftSignImage = Assets.getImage(4101);
        rightSignImage = Assets.getImage(4106);
        bunnyFace = Assets.getImage(4096);
        nainaFace = Assets.getImage(4102);
        lockedLevelImage = Assets.getImage(1036);
    }

    public void releaseCharacterImages() {
        bunnyIdle = null;
        nainaIdle = null;
        hillImage = null;
        grassImage = null;
        shovelImage = null;
        shovelAltImage = null;
        bunnyWalk = null;
        bunnyWalkAlt = null;
        nainaWalk = null;
        nainaWalkAlt = null;
        leftSignImage = null;
        rightSignImage = null;
        bunnyFace = null;
        nainaFace = null;
        lockedLevelImage = null;
    }

    /**
     * Draws the shared scene art, then the chosen character's idle, face and walk images and its
     * description, string 40 or 41.
     */
    public void drawCharacterSelect(Graphics g) {
        g.setColor(-1);
        g.fillRect(0, 0, 240, 320);
        g.drawImage(leftSignImage, 28, 81, 20);
        g.drawImage(rightSignImage, 197, 81, 20);
        g.drawImage(hillImage, 40, 20, 20);
        g.drawImage(grassImage, 20, 204, 20);
        g.drawImage(shovelImage, 45, 146, 20);
        g.drawImage(shovelAltImage, 45, 169, 20);

        if (characterIndex == 0) {
            g.drawImage(bunnyIdle, 98, 204, 20);
            g.drawImage(bunnyFace, 52, 45, 20);
            g.drawImage(bunnyWalk, 110, 150, 20);
            g.drawImage(bunnyWalkAlt, 110, 172, 20);
            drawRollingText(g, 40, 228, 180, 80);
        } else {
            g.drawImage(nainaIdle, 98, 204, 20);
            g.drawImage(nainaFace, 52, 45, 20);
            g.drawImage(nainaWalk, 110, 150, 20);
            g.drawImage(nainaWalkAlt, 110, 172, 20);
            drawRollingText(g, 41, 228, 180, 60);
        }
        drawSoftKeys(g);
    }

    /**
     * In play with no dialog, draws a small green triangle in the bottom right corner instead of
     * labels: 6 rows, each 2 pixels narrower, from 11 pixels at y 312 to 1 pixel at y 317.
     * Elsewhere it draws the label keys, left aligned at x 5 and right aligned at x 235, reloading
     * fontSmall first if needed.
     */
    public final void drawSoftKeys(Graphics g) {
        if (screenState == 18 && subState == 0 && !dialogShown) {
            g.setColor(0, 255, 0);
            for (int i = 0; i < 6; i++) {
                g.drawLine(232 - (5 - i), 312 + i, 232 + (5 - i), 312 + i);
            }
        } else {
            g.setColor(0);
            if (fontSmall == null) {
                fontSmall = BitmapFont.create(Assets.loadData(1026));
            }
            if (leftLabelKey != 0) {
                drawFontText(g, stringTable.get(leftLabelKey), 5, 302, 20, (byte) 2);
            }
            if (rightLabelKey != 0) {
                drawFontText(g, stringTable.get(rightLabelKey), 235, 302, 24, (byte) 2);
            }
        }
    }

    /**
     * Boxes that only touch at an edge count as overlapping, since every test is strict. Example:
     * x1 0, w1 10 and x2 10 give 10 < 10, which is false, so the first test does not rule them
     * out.
     */
    public boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return !(x1 + w1 < x2
                || x2 + w2 < x1
                || y1 + h1 < y2
                || y2 + h2 < y1);
    }

    /**
     * Draws text with a bitmap font id: 1 = large, 2 = small, 4 = tiny.
     */
    public void drawFontText(Graphics g, String text, int x, int y, int anchor, byte fontId) {
        // Any other id draws nothing.
        switch (fontId) {
            case 1:
                fontLarge.drawString(g, text, x, y, anchor);
                break;
            case 2:
                fontSmall.drawString(g, text, x, y, anchor);
                break;
            case 4:
                fontTiny.drawString(g, text, x, y, anchor);
                break;
        }
    }

    /**
     * Lays the text out to the given width, then draws the laid-out block.
     */
    public void drawWrappedText(Graphics g, String text, int width, int x, int y, int anchor, byte fontId) {
        switch (fontId) {
            case 1: {
                textRenderer.setText(fontLarge, text, width);
                break;
            }
            case 2: {
                textRenderer.setText(fontLarge, text, width);
                break;
            }
            case 4: {
                textRenderer.setText(fontTiny, text, width);
                break;
            }
        }

        // For anchor 17, x is moved left by half of the laid-out width, so the block is centred on
        // x.
        textRenderer.draw(g,
                (anchor == 17)
                        ? (x - textRenderer.getWidth() / 2)
                        : x,
                y, anchor);
    }

    // Draws a text block clipped to the given height, scrolled by dragOffset, with scroll arrows.
    public void drawRollingText(Graphics g, int key, int y, int width, int height) {
        if (screenState != 6
                && screenState != 11
                && screenState != 10
                && screenState != 21) {
            textRenderer.setText(fontLarge, stringTable.get(key), width);
        } else
            textRenderer.setText(fontLarge, stringTable.get(key), width);

        // New text starts at the top of the window. Scrolled text keeps the scrollY that update
        // last moved.
        if (dragOffset == 0) {
            scrollY = y + 3;
        }

        // The clip is rounded down to whole lines. Example: height 70 with a line height of 16
        // gives 4 lines, a 64-pixel clip and visibleLines 4.
        int clipHeight = (height / textRenderer.getLineHeight()) * textRenderer.getLineHeight();
        pollKeys();
        g.setClip(0, y, 240, clipHeight);

        textRenderer.draw(g, 120 - (textRenderer.getWidth() / 2), scrollY - 3, 17);
        // The clip is reset to the full 240 by 320 screen for the drawing that follows.
        g.setClip(0, 0, 240, 320);

        // update reads these values to bound scrolling on the next key press.
        trackLength = textRenderer.getLineHeight() * textRenderer.getLineCount();
        maxScroll = textRenderer.getLineCount();
        visibleLines = height / textRenderer.getLineHeight();

        // arrowUpImage marks lines below the window and arrowDownImage marks text that is
        // scrolled. Where each is placed depends on whether this is character select, an open
        // dialog or another screen.
        if (maxScroll > visibleLines + dragOffset) {
            if (screenState == 21)
                g.drawImage(arrowUpImage, 118, (y + height) + 5, 24);
            if (dialogShown)
                g.drawImage(arrowUpImage, 118, (y + height) - 10, 24);
            else if (screenState != 21)
                g.drawImage(arrowUpImage, 118, (y + height) + 15, 24);
        }

        if (dragOffset > 0) {
            if (screenState == 21)
                g.drawImage(arrowDownImage, 135, (y + height) + 5, 24);
            if (dialogShown)
                g.drawImage(arrowDownImage, 135, (y + height) - 10, 24);
            else if (screenState != 21)
                g.drawImage(arrowDownImage, 118, (y - 20), 24);
        }
    }

    /**
     * Debug logging hook; does nothing in this build.
     *
     * @param message The message to log.
     */
    public static void logDebug(String message) {
    }

    public static void clearTransient() {
    }

    public static void setDisplayMode(int mode) {
    }

    // Mode 0 reads the save record, mode 1 writes it.
    public void accessRecordStore(int mode) {
        if (mode == 0) {
            // Record 0 holds levelCount and savedScore as ints, then savedName. With no record,
            // one level is unlocked, and score and name start at 0 and XXXX.
            readBuffer = readRecord(0);
            readPos = 0;
            if (readBuffer != null) {
                logDebug("DATA_READ existed");
                levelCount = readInt();
                savedScore = readInt();
                savedName = readString();
            } else {
                logDebug("DATA_READ created");
                levelCount = 1;
                savedScore = 0;
                savedName = "XXXX";
            }
            // The read buffer is dropped after use.
            readBuffer = null;
        } else if (mode == 1) {
            logDebug("DATA_WRITE");
            // The record is written from a new 256-byte buffer in the same order the read branch
            // expects.
            writeBuffer = new byte[256];
            writePos = 0;
            writeInt(levelCount);
            writeInt(savedScore);
            writeString(savedName);
            writeRecord(0, writeBuffer);
            writeBuffer = null;
        }
    }

    /**
     * Turns this frame's input into a hero state. The movement flags are cleared first because
     * checkCollisions reads them later in the same frame. Nothing happens during hero animations 6
     * and 7, in states 8 and 15, or while a dialog is up.
     */
    public void handleLevelFrame() {
        wasRunningBack = false;
        wasRunningOn = false;
        wasLaneUp = false;
        wasLaneDown = false;
        rotateFlag = false;
        if (hero.animator.getAnimation() == 6 || hero.animator.getAnimation() == 7) {
            return;
        }
        if (hero.state == 8 || hero.state == 15) {
            return;
        }

        switch (selectedLevel) {
            case 1: {
                // Dialog keys: each press clears dialogShown and raises dialogStep, and
                // runWorldStep sets dialogShown again while dialogStep is 1 to 3. Example:
                // presses take the step from 0 to 1, 2 and 3, showing the next panel each time.
                // The press that makes it 4 leaves the panel closed.
                if (dialogShown
                        && dialogStep < 4
                        && (isFireHeld() || isFirePressed() || isSelectHeld())) {
                    dialogShown = false;
                    dialogStep++;
                    // The last panel starts unscrolled.
                    if (dialogStep == 3) {
                        dragOffset = 0;
                    }
                    requestRepaint();
                    return;
                } else if (dialogShown
                        && dialogStep < 3
                        && isBackPressed()) {
                    dialogShown = false;
                    dialogStep = 5;
                    requestRepaint();
                    return;
                }
                break;
            }
        }
        if (dialogShown) {
            return;
        }
        // States 7 to 12 and 16 keep running without reading movement keys.
        if (!(hero.state == 7
                || hero.state == 8
                || hero.state == 9
                || hero.state == 10
                || hero.state == 11
                || hero.state == 12
                || hero.state == 16)) {

            wasDigging = false;
            wasAttacking = false;

            // Moves need stamina above zero. With no stamina the hero is put into state 10.
            if (hero.stamina > 0) {
                // Running on is refused while collisionType is 3. Turning round advances tracker 0
                // and refreshes its speed. Example: with tileSizeX 16 the end check holds once the
                // camera x reaches 16 * 336 - 240 = 5136 and hero.screenX is 210 or more, which
                // stops the hero.
                if ((isRunOnHeld() || isRightPressed())
                        && collisionType != 3) {
                    collisionType = 0;
                    if (!hero.facingRight) {
                        hero.facingRight = true;
                        ((Tracker) trackers.elementAt(0)).advance();
                        ((Tracker) trackers.elementAt(0)).updateSpeed();
                        rotateFlag = false;
                    }
                    hero.facingRight = true;
                    wasRunningOn = true;
                    if (tileMap.getCameraX() >= (tileSizeX * 336) - 240
                            && hero.screenX >= 210) {
                        scrollSpeed = 0;
                        hero.state = 0;
                        wasRunningOn = false;
                    } else if (!(hero.state == 3 || hero.state == 4)) {
                        hero.state = 2;
                    }
                } else if ((isRunBackHeld() || isLeftPressed())
                        && collisionType != 4) {
                    collisionType = 0;
                    if (hero.facingRight) {
                        hero.facingRight = false;
                        ((Tracker) trackers.elementAt(0)).advance();
                        ((Tracker) trackers.elementAt(0)).updateSpeed();
                        rotateFlag = false;
                    }
                    hero.facingRight = false;
                    // Likewise, states 5 and 6 are kept while running back.
                    if (!(hero.state == 5 || hero.state == 6)) {
                        hero.state = 1;
                    }
                    wasRunningBack = true;
                } else if ((isLaneUpHeld() || isUpPressed())
                        && collisionType != 1) {
                    collisionType = 0;
                    wasLaneUp = true;
                    hero.state = 17;
                } else if ((isLaneDownHeld() || isDownPressed())
                        && collisionType != 2) {
                    collisionType = 0;
                    wasLaneDown = true;
                    hero.state = 18;
                } else if (isFireHeld() || isFirePressed()) {
                    // shovelReady comes from the last collision check. Fire then requests the
                    // shovel instead of starting state 7. collisionType 6 refuses state 7 after
                    // fire was blocked by an obstacle.
                    if (shovelReady) {
                        shovelPending = true;
                        collisionType = 0;
                        shovelReady = false;
                    } else if (collisionType != 6) {
                        wasDigging = true;
                        // staminaCounter restarts only when state 7 begins, not on each frame the
                        // key is held.
                        if (hero.state != 7) {
                            staminaCounter = 0;
                        }
                        hero.state = 7;
                    }
                }

                // Releasing these keys after more than 5 frames in animation 0 starts state 9,
                // unless the hero is on a bridge. stepCounter is then zeroed, so another run of
                // idle frames is needed before it can happen again.
                if ((isRightReleased())
                        && stepCounter > 5 && !onBridge) {
                    wasAttacking = true;
                    hero.state = 9;
                    stepCounter = 0;
                } else if (isLeftReleased()
                        && stepCounter > 5) {
                    wasAttacking = true;
                    hero.state = 9;
                    stepCounter = 0;
                }
            } else {
                // With no stamina left, any state outside 7 to 12 and 16 becomes 10.
                if (!(hero.state == 10 || hero.stamina > 0)) {
                    hero.state = 10;
                }
            }
        }

        // stepCounter counts only unbroken runs of animation 0 frames.
        if (hero.animator.getAnimation() == 0) {
            stepCounter++;
        } else {
            stepCounter = 0;
        }

        // Stamina regenerates during animation 12. regenTicks climbs to 11 and the next frame adds
        // 1, so with regenLimit 10 the hero gains one point every 12 frames, up to 20.
        if (hero.animator.getAnimation() == 12) {
            if (regenTicks > regenLimit) {
                if (hero.stamina < 20) {
                    hero.stamina++;
                }
                regenTicks = 0;
            } else {
                regenTicks++;
            }
        } else {
            regenTicks = 0;
        }


        logDebug("currentState: " + hero.state + " staminaCntr: " + staminaCounter + " stamina: " + hero.stamina);
        return;
    }

    /**
     * One play step in fixed order: hazard check, hero update, collision check, tracker updates,
     * camera copy, then actor updates. The dialog check runs first and can stop the step.
     */
    public void runWorldStep() {
        switch (selectedLevel) {
            case 1: {
                // Level 1 dialog: while dialogStep is 1 to 3, dialogShown is set again, so the
                // panel stays up and the world stays frozen. The soft key labels are 9 and 14
                // until the last panel, which shows 7 and no right label.
                if (dialogStep <= 0 || dialogStep >= 4) {
                    break;
                }
                if (dialogStep < 3) {
                    leftLabelKey = 9;
                    rightLabelKey = 14;
                } else {
                    leftLabelKey = 7;
                    rightLabelKey = 0;
                }
                dialogShown = true;
                break;
            }
        }
        if (dialogShown) {
            return;
        }

        // The hero's state from before this step's update is kept in prevState.
        prevState = hero.state;
        changingLane = false;
        lastState = 0;

        // The lane flags from the previous frame are kept in prevLaneUp and prevLaneDown. Because
        // of this, changingLane stays set for one frame after a lane change ends.
        if (wasLaneUp || wasLaneDown || prevLaneUp || prevLaneDown) {
            changingLane = true;
        }

        framesSinceStart = 0;
        // Hazards are checked before the hero moves and the layers after it, so a hazard hit sets
        // state 16 before hero.update runs.
        checkHazardCollisions();
        hero.update(elapsedTime);
        checkCollisions();

        // Tracker 0 keeps its speed while the hero is in state 7. Trackers 0 and 1 must both exist
        // in trackers.
        if (hero.state != 7) {
            ((Tracker) trackers.elementAt(0)).updateSpeed();
        }
        ((Tracker) trackers.elementAt(1)).update();

        walkerTracker.updateWalkers();

        // The camera is copied after the hero and trackers have updated. This step's collision
        // checks used the values from the previous step.
        cameraX = tileMap.getCameraX();
        cameraY = tileMap.getCameraY();
        updateWorld();
        // Type 0 actors are static and skip update. Active type 2 actors are moved by their layer
        // offset before their update: 20 up in the top layer, 20 down in the bottom layer, and not
        // at all in mid.
        for (int idx = 0; idx < topObjects.size(); idx++) {
            if (((Actor) topObjects.elementAt(idx)).type == 0)
                continue;
            else if (((Actor) topObjects.elementAt(idx)).type == 2 && ((Actor) topObjects.elementAt(idx)).active)
                ((Actor) topObjects.elementAt(idx)).posY += topLayerY;
            ((Actor) topObjects.elementAt(idx)).update(elapsedTime);
        }

        for (int idx = 0; idx < midObjects.size(); idx++) {
            if (((Actor) midObjects.elementAt(idx)).type == 0)
                continue;
            else if (((Actor) midObjects.elementAt(idx)).type == 2 && ((Actor) midObjects.elementAt(idx)).active)
                ((Actor) midObjects.elementAt(idx)).posY += midLayerY;
            ((Actor) midObjects.elementAt(idx)).update(elapsedTime);
        }

        for (int idx = 0; idx < bottomObjects.size(); idx++) {
            if (((Actor) bottomObjects.elementAt(idx)).type == 0)
                continue;
            else if (((Actor) bottomObjects.elementAt(idx)).type == 2 && ((Actor) bottomObjects.elementAt(idx)).active)
                ((Actor) bottomObjects.elementAt(idx)).posY += bottomLayerY;
            ((Actor) bottomObjects.elementAt(idx)).update(elapsedTime);
        }

        // Hazards update unless they are type 0, and they get no layer move.
        for (int idx = 0; idx < hazardObjects.size(); idx++) {
            if (((Actor) hazardObjects.elementAt(idx)).type == 0)
                continue;
            ((Actor) hazardObjects.elementAt(idx)).update(elapsedTime);
        }
        // The lane flags are stored only while one of them is set. The step after the last lane
        // step copies the cleared flags, so changingLane ends one step later.
        if (wasLaneUp || wasLaneDown || prevLaneUp || prevLaneDown) {
            prevLaneUp = wasLaneUp;
            prevLaneDown = wasLaneDown;
        }

        // hero.health is shown by the red HUD bar. At zero or below it is clamped to 0, and the
        // confirm screen (subState 4) opens with string 42.
        if (hero.health <= 0) {
            hero.health = 0;
            subState = 4;
            deathTextIndex = 42;
        }
    }

    /**
     * Paints back to front: sky colour, backdrop, tile map, items, then the top, mid and bottom
     * layers. A hero in layer 0 is drawn after the top layer, a hero in layer 1 or 2 after the mid
     * layer, and again after the bottom layer while on a bridge. In state 16 each layer is drawn
     * again over the hero. The HUD, subState dialogs, hint and soft-key mark come last.
     */
    public void drawMiniGame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);

        g.setColor(-1);
        g.drawString("Mini Game 1", 120, 160, 17);

        g.setColor(48, 157, 217);
        g.fillRect(0, 0, 240, 320);

        drawBackdrop(g);

        tileMap.paint(g);

        drawItemObjects(g);

        drawTopObjects(g);
        drawHazardObjects(g);
        if (hero.layer == 0) {
            hero.paint(g);
        }

        if (hero.state == 16) {
            drawTopObjects(g);
        }
        if (hero.layer != 0) {
            drawHazardObjects(g);
        }
        drawMidObjects(g);
        if (hero.layer == 1 || hero.layer == 2) {
            hero.paint(g);
        }
        if (hero.state == 16) {
            drawMidObjects(g);
        }
        drawBottomObjects(g);
        if (onBridge) {
            hero.paint(g);
        }
        if (hero.state == 16) {
            drawBottomObjects(g);
        }
        // A red strip is drawn down the left edge while the hero is within 40 pixels of the
        // camera's left side.
        if (hero.screenX - tileMap.getCameraX() <= 40) {
            g.setColor(255, 75, 75);
            g.fillRect(0, 0, 17, 320);
        }

        if (subState != 3) {
            drawHud(g);
        }
        g.setColor(220, 32, 35);
        g.drawString(hintText, 120, 160, 17);
        // Dialog painters cover the scene and set their labels on every paint. The notice shows
        // label 7 after level 3 and label 9 otherwise.
        if (subState == 4) {
            drawConfirm(g);
            leftLabelKey = 10;
            rightLabelKey = 11;
        } else if (subState == 1) {
            drawNoticeDialog(g);
            leftLabelKey = selectedLevel == 3 ? 7 : 9;
            rightLabelKey = 0;
        } else if (subState == 3) {
            if (selectedLevel == 3) {
                drawOkDialog(g);
            }
        }
        if (subState == 0) {
            g.setColor(204, 5, 153);
            if (dialogShown) {
                g.drawString("Next", 2, 297, 20);
                g.drawString("Skip", 235, 297, 24);
            }
        }
        // For the first 60 paints of a level the arrows, title and footer are drawn, except on
        // every eighth paint, so they flicker.
        if (animTick < 60 && subState == 0) {
            if (animTick % 8 != 0) {
                g.drawImage(leftArrow, 10, 160 - leftArrow.getHeight() / 2 - 20, 20);
                g.drawImage(rightArrow, 230, 160 - rightArrow.getHeight() / 2 - 20, 24);
                g.drawImage(titleLogo, 120, 53 - titleLogo.getHeight() / 2, 17);
                g.drawImage(footerImage, 120, 240, 17);
            }
        }
        animTick++;
        if (subState == 0)
            g.drawImage(bottomBanner, 120, 295 - bottomBanner.getHeight() / 2, 17);
        // The same corner mark that drawSoftKeys draws in play.
        if (screenState == 18 && subState == 0 && !dialogShown) {
            g.setColor(0, 255, 0);
            for (int i = 0; i < 6; i++) {
                g.drawLine(232 - (5 - i), 312 + i, 232 + (5 - i), 312 + i);
            }
        }
    }

    /**
     * Confirm screen for subState 4: the deathTextIndex string, with Yes on the left and No on the
     * right to match fire and back in updateState.
     */
    public void drawConfirm(Graphics g) {
        g.setColor(-1);
        g.fillRect(0, 0, 240, 320);
        drawWrappedText(g, stringTable.get(deathTextIndex), 190, 120, 120, 17, (byte) 2);
        g.setColor(204, 5, 153);
        g.drawString("Yes", 2, 297, 20);
        g.drawString("No", 235, 297, 24);
    }

    /**
     * Stamina is drawn as 4-pixel boxes 4 pixels apart, starting at x 32 and y 26, so a stamina
     * of 20 fills the 80-pixel grey bar. Health is drawn the same way at y 16. At 5 or less a
     * label blinks on every third frame, except during the confirm and notice dialogs.
     */
    public void drawHud(Graphics g) {
        int startX = 32;
        int startY = 26;
        int gap = 4;
        int startX2 = 32;
        int startY2 = 16;
        int gap2 = 4;
        // The blink counters advance only while a value is low. Once the value rises above 5, the
        // plain label returns.
        if (hero.health <= 5 && subState != 4 && subState != 1) {
            if ((lowHealthBlink % 3) == 0) {
                drawWrappedText(g, "Low Health", 240, 32, 3, 20, (byte) 2);
            }
            if (lowHealthBlink < 99) {
                lowHealthBlink++;
            } else {
                lowHealthBlink = 0;
            }
        } else {
            drawWrappedText(g, "Health", 240, 32, 3, 20, (byte) 2);
        }
        g.setColor(8421504);
        g.fillRect(startX, startY, 80, 6);
        g.fillRect(startX2, startY2, 80, 6);
        if (hero.stamina <= 5 && subState != 4 && subState != 1) {
            if ((lowStaminaBlink % 3) == 0) {
                drawWrappedText(g, "Low Stamina", 240, 32, 32, 20, (byte) 2);
            }
            if (lowStaminaBlink < 99) {
                lowStaminaBlink++;
            } else {
                lowStaminaBlink = 0;
            }
        } else {
            drawWrappedText(g, "Stamina", 240, 32, 32, 20, (byte) 2);
        }
        // One box per point. Example: stamina 7 fills x 32 to 59.
        for (int i = 0; i < hero.stamina; i++) {
            g.setColor(16776960);
            g.fillRect(startX + (i * gap), startY, 4, 5);
        }
        for (int i = 0; i < hero.health; i++) {
            g.setColor(255, 0, 0);
            g.fillRect(startX2 + (i * gap2), startY2, 4, 5);
        }
    }

    public void drawBackdrop(Graphics g) {
    }

    /**
     * Each layer painter draws its vector's actors in order, shifted by the camera.
     */
    public void drawTopObjects(Graphics g) {
        for (int i = 0; i < topObjects.size(); i++) {
            ((Actor) topObjects.elementAt(i)).paint(g, cameraX, cameraY);
        }
    }

    public void drawItemObjects(Graphics g) {
        for (int iy = 0; iy < itemObjects.size(); iy++) {
            ((Actor) itemObjects.elementAt(iy)).paint(g, cameraX, cameraY);
        }
    }

    public void drawMidObjects(Graphics g) {
        for (int i = 0; i < midObjects.size(); i++) {
            ((Actor) midObjects.elementAt(i)).paint(g, cameraX, cameraY);
        }
    }

    public void drawBottomObjects(Graphics g) {
        for (int i = 0; i < bottomObjects.size(); i++) {
            ((Actor) bottomObjects.elementAt(i)).paint(g, cameraX, cameraY);
        }
    }

    public void drawHazardObjects(Graphics g) {
        for (int i = 0; i < hazardObjects.size(); i++) {
            ((Actor) hazardObjects.elementAt(i)).paint(g, cameraX, cameraY);
        }
    }

    public void updateWorld() {

    }

    /**
     * Tests the hero against the layer actors in two passes, first with the hero's box set 0 and
     * then with set 1. Each pass checks every actor's set 0 and set 1 boxes. The results are
     * bridge contact, obstacle blocking through collisionType, shovel readiness, and hits that put
     * the hero in state 16.
     */
    public void checkCollisions() {
        onBridge = false;
        shovelReady = false;
        hintText = "";
        Vector objects = allObjects;
        // In state 7 only the actors of the hero's own layer count. Otherwise all three layers do,
        // through allObjects.
        if (hero.state == 7) {
            if (hero.layer == 2) {
                objects = bottomObjects;
            } else if (hero.layer == 1) {
                objects = midObjects;
            } else if (hero.layer == 0) {
                objects = topObjects;
            }
        }
        // One box per animator frame. Each is moved from hero coordinates to screen coordinates
        // before the tests.
        Hitbox[] heroBounds = new Hitbox[hero.animator.getNumFrames()];
        Hitbox[] heroShovelBounds = new Hitbox[hero.animator.getNumFrames()];
        for (int i = 0; i < heroBounds.length; ++i) {
            heroBounds[i] = new Hitbox();
            heroShovelBounds[i] = new Hitbox();
        }
        hero.animator.getBounds(hero.facingRight ? 0 : 2, heroBounds, 0);
        for (int i = 0; i < heroBounds.length; ++i) {
            heroBounds[i].translate(hero.screenX - cameraX, hero.screenY - cameraY);
            if (objects != null) {
                for (int idx = 0; idx < objects.size(); idx++) {
                    Actor obj = ((Actor) objects.elementAt(idx));
                    // Types 0 and 6 are tested through sprite boxes in the else branch, and every
                    // other type through animator boxes.
                    if (obj.type != 0 && obj.type != 6) {
                        if (obj.animator.getNumFrames() > 0) {
                            Hitbox[] objectBounds = new Hitbox[obj.animator.getNumFrames()];
                            Hitbox[] objectShovelBounds = new Hitbox[obj.animator.getNumFrames()];
                            for (int j = 0; j < objectBounds.length; ++j) {
                                objectBounds[j] = new Hitbox();
                                objectShovelBounds[j] = new Hitbox();
                            }
                            obj.animator.getBounds(0, objectBounds, 0);
                            for (int j = 0; j < objectBounds.length; ++j) {
                                objectBounds[j].translate(obj.posX - cameraX, obj.posY - cameraY);
                                // A type 2 actor in state 1 that is not open is passed over.
                                if ((obj.type == 2 && obj.state == 1) && !obj.open) {
                                    continue;
                                }
                                if (heroBounds[i].intersects(objectBounds[j])) {
                                    // Type 4 is a bridge plank: its timer becomes bridgeTimer and
                                    // it is marked touched.
                                    if (obj.type == 4) {
                                        bridgeTimer = obj.timer;
                                        obj.touched = true;
                                        onBridge = true;
                                    } else if (obj.type == 5) {
                                        if (wasLaneUp) {
                                            collisionType = 1;
                                        } else if (wasLaneDown) {
                                            collisionType = 2;
                                        } else if (wasRunningOn) {
                                            collisionType = 3;
                                        } else if (wasRunningBack) {
                                            collisionType = 4;
                                        } else if (wasAttacking) {
                                            collisionType = 5;
                                        } else if (wasDigging) {
                                            collisionType = 6;
                                        }
                                        // Touching an obstacle in state 7 refills stamina by 2 for
                                        // character 0 and by 3 for the other character, up to 20.
                                        if (hero.state == 7 && hero.stamina < 20) {
                                            hero.stamina = (byte) Math.min(20, hero.stamina + (characterIndex == 0 ? 2 : 3));
                                        }

                                        // The hero stops (state 0) when its state matches the
                                        // blocked move, for example running on (state 2) into an
                                        // obstacle with collisionType 3. State 9 stops on 1, 2 or
                                        // 5.
                                        if ((hero.state == 2 && collisionType == 3)
                                                || (hero.state == 1 && collisionType == 4)
                                                || (hero.state == 17 && collisionType == 1)
                                                || (hero.state == 9 && collisionType == 1)
                                                || (hero.state == 9 && collisionType == 2)
                                                || (hero.state == 9 && collisionType == 5)
                                                || (hero.state == 7 && collisionType == 6)
                                                || (hero.state == 18 && collisionType == 2)) {
                                            hero.state = 0;
                                        }
                                    } else if (hero.state != 16) {
                                        fallY = hero.screenY;
                                        hitMarked = true;
                                        hero.state = 16;
                                        if (obj.type == 2) {
                                            hero.health -= 4;
                                        }
                                    }
                                }
                            }
                            // Set 1 boxes of type 5 actors make the shovel available. A pending
                            // request turns the hero to state 8 and marks the actor shovelled. The
                            // prompt is set again afterwards, so it stays up for this step.
                            obj.animator.getBounds(0, objectShovelBounds, 1);
                            for (int j = 0; j < objectShovelBounds.length; ++j) {
                                objectShovelBounds[j].translate(obj.posX - cameraX, obj.posY - cameraY);
                                if ((obj.type == 2 && obj.state == 1) && !obj.open) {
                                    continue;
                                }
                                if (heroBounds[i].intersects(objectShovelBounds[j]) && obj.type == 5) {
                                    shovelReady = true;
                                    if (shovelPending) {
                                        hero.state = 8;
                                        obj.shovelled = true;
                                        hintText = "";
                                        shovelPending = false;
                                    }
                                    hintText = "Tap Ok (SHOVEL)";
                                }
                            }
                        }
                    } else if (obj.sprite.getNumFrames() > 0) {
                        // Static and type 6 actors block like obstacles, but they cannot hurt the
                        // hero or take the shovel.
                        Hitbox[] objectBounds = new Hitbox[obj.sprite.getNumFrames()];
                        for (int j = 0; j < objectBounds.length; ++j) {
                            objectBounds[j] = new Hitbox();
                        }
                        obj.sprite.getBounds(0, objectBounds, 0);
                        for (int j = 0; j < objectBounds.length; ++j) {
                            objectBounds[j].translate(obj.posX - cameraX, obj.posY - cameraY);
                            if (heroBounds[i].intersects(objectBounds[j])) {
                                if (wasLaneUp) {
                                    collisionType = 1;
                                } else if (wasLaneDown) {
                                    collisionType = 2;
                                } else if (wasRunningOn) {
                                    collisionType = 3;
                                } else if (wasRunningBack) {
                                    collisionType = 4;
                                } else if (wasAttacking) {
                                    collisionType = 5;
                                } else if (wasDigging) {
                                    collisionType = 6;
                                }
                                if (hero.state == 7 && hero.stamina < 20) {
                                    hero.stamina = (byte) Math.min(20, hero.stamina + (characterIndex == 0 ? 2 : 3));
                                }

                                if ((hero.state == 2 && collisionType == 3)
                                        || (hero.state == 1 && collisionType == 4)
                                        || (hero.state == 17 && collisionType == 1)
                                        || (hero.state == 9 && collisionType == 1)
                                        || (hero.state == 9 && collisionType == 2)
                                        || (hero.state == 9 && collisionType == 5)
                                        || (hero.state == 7 && collisionType == 6)
                                        || (hero.state == 18 && collisionType == 2)) {
                                    hero.state = 0;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Second pass using the hero's shovel boxes. Bridge planks and damaging contacts count here
        // too, but obstacles count only through their own shovel boxes.
        hero.animator.getBounds(hero.facingRight ? 0 : 2, heroShovelBounds, 1);
        for (int i = 0; i < heroShovelBounds.length; ++i) {
            heroShovelBounds[i].translate(hero.screenX - cameraX, hero.screenY - cameraY);
            if (objects != null) {
                for (int idx = 0; idx < objects.size(); idx++) {
                    Actor obj = ((Actor) objects.elementAt(idx));
                    if (obj.type != 0 && obj.animator.getNumFrames() > 0) {
                        Hitbox[] objectBounds = new Hitbox[obj.animator.getNumFrames()];
                        Hitbox[] objectShovelBounds = new Hitbox[obj.animator.getNumFrames()];
                        for (int j = 0; j < objectBounds.length; ++j) {
                            objectBounds[j] = new Hitbox();
                            objectShovelBounds[j] = new Hitbox();
                        }
                        obj.animator.getBounds(0, objectBounds, 0);
                        for (int j = 0; j < objectBounds.length; ++j) {
                            objectBounds[j].translate(obj.posX - cameraX, obj.posY - cameraY);
                            if ((obj.type == 2 && obj.state == 1) && !obj.open) {
                                continue;
                            }
                            if (heroShovelBounds[i].intersects(objectBounds[j])) {
                                if (obj.type == 4) {
                                    bridgeTimer = obj.timer;
                                    obj.touched = true;
                                    onBridge = true;
                                } else if (obj.type != 5 && hero.state != 16) {
                                    fallY = hero.screenY;
                                    hitMarked = true;
                                    hero.state = 16;
                                    if (obj.type == 2) {
                                        hero.health -= 4;
                                    }
                                }
                            }
                        }
                        obj.animator.getBounds(0, objectShovelBounds, 1);
                        for (int j = 0; j < objectShovelBounds.length; ++j) {
                            objectShovelBounds[j].translate(obj.posX - cameraX, obj.posY - cameraY);
                            if ((obj.type == 2 && obj.state == 1) && !obj.open) {
                                continue;
                            }
                            if (heroShovelBounds[i].intersects(objectShovelBounds[j]) && obj.type == 5) {
                                shovelReady = true;
                                if (shovelPending) {
                                    hero.state = 8;
                                    obj.shovelled = true;
                                    hintText = "";
                                    shovelPending = false;
                                }
                                hintText = "Tap Ok (SHOVEL)";
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Any overlap between the hero's boxes and a hazard's boxes puts the hero in state 16, with no
     * health loss here. It also clears onBridge and the hint before runWorldStep moves on.
     */
    public void checkHazardCollisions() {
        onBridge = false;
        hintText = "";

        Hitbox[] heroBounds = new Hitbox[hero.animator.getNumFrames()];
        for (int i = 0; i < heroBounds.length; ++i) {
            heroBounds[i] = new Hitbox();
        }
        // Hero boxes here always come from set 0, whichever way the hero faces.
        hero.animator.getBounds(0, heroBounds);
        for (int i = 0; i < heroBounds.length; ++i) {
            heroBounds[i].translate(hero.screenX - cameraX, hero.screenY - cameraY);
            if (hazardObjects != null) {
                for (int idx = 0; idx < hazardObjects.size(); idx++) {
                    Actor obj = ((Actor) hazardObjects.elementAt(idx));
                    if (obj.animator.getNumFrames() > 0) {
                        Hitbox[] objectBounds = new Hitbox[obj.animator.getNumFrames()];
                        for (int j = 0; j < objectBounds.length; ++j) {
                            objectBounds[j] = new Hitbox();
                        }
                        obj.animator.getBounds(0, objectBounds, 0);
                        for (int j = 0; j < objectBounds.length; ++j) {
                            objectBounds[j].translate(obj.posX - cameraX, obj.posY - cameraY);
                            if (heroBounds[i].intersects(objectBounds[j])) {
                                if (hero.state != 16) {
                                    hero.state = 16;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void onLevelCommand(int command) {
    }

    /**
     * Stores the tile image id and tile size. setupMap reads them, so it must run after this.
     */
    public void setScreenMetrics(int screenH, int screenW, int tileImageId, int tileSizeX, int tileSizeY, int tileDepth, int mapFlags) {
        this.tileImageId = tileImageId;
        this.tileSizeX = tileSizeX;
        this.tileSizeY = tileSizeY;
    }

    public void onPointerRelease(int x, int y) {

    }

    /**
     * Creates tileMap for a map of the given columns and rows, with room for up to 2000 scenery
     * objects.
     */
    public void setupMap(int worldSizeX, int worldSizeY) {
        this.mapCols = worldSizeX;
        this.mapRows = worldSizeY;
        // Example: a map of 10 columns of 20 pixels on a 240-pixel screen gives viewWidth 200.
        viewWidth = Math.min(getWidth(), mapCols * tileSizeX);
        viewHeight = Math.min(getHeight(), mapRows * tileSizeY);
        tileMap = TileMap.create(viewWidth, viewHeight);
        tileMap.setObjectLimit(2000);
        tileMap.init(mapCols, mapRows, Assets.getImage(tileImageId), tileSizeX, tileSizeY);
    }

    public void placeTile(int col, int row, int tileIndex) {
        tileMap.setTile(col, row, tileIndex);
    }

    public void onMapEvent(int eventId, int param) {
        switch (eventId) {
            default:
                return;
        }
    }

    // Creates the level objects described by the level data.
    public void spawnObjects(int type, int posX, int posY) {
        // type is the record kind: 0 layer objects, 1 coin actors, 2 tracker points, 4 to 13
        // scenery on tileMap. Each record's fields are read with readBits, so the reads must match
        // the data layout or every later record is misread.
        switch (type) {
            case 0: {
                // Record 0 reads a 3-bit sprite index and a 16-bit id, and the id picks the layer
                // and actor kind. The unique set is reset so that random layer picks within this
                // record differ.
                int spriteIndex = readBits(3);
                int id = readBits(16);
                resetUniqueSet();
                switch (id) {
                    case 1:
                        // Static sprite actors (type 0) sit in one fixed layer. Ids 3 and 9 make
                        // type 5 obstacles in the mid and bottom layers.
                        midObjects.addElement(new Actor((byte) 0, objectSprites.getSprite(spriteIndex), (short) posX, (short) (posY + midLayerY)));
                        break;
                    case 2:
                        topObjects.addElement(new Actor((byte) 0, objectSprites.getSprite(spriteIndex), (short) posX, (short) (posY + topLayerY)));
                        break;
                    case 3:
                        midObjects.addElement(new Actor((byte) 5, objectSprites, (short) posX, (short) (posY + midLayerY), (short) 0, (short) 0));
                        break;
                    case 4:
                        bottomObjects.addElement(new Actor((byte) 0, objectSprites.getSprite(spriteIndex), (short) posX, (short) (posY + bottomLayerY)));
                        break;
                    case 5: {
                        // Places a row of bridge planks in one random layer: 4 on level 1, 3 on
                        // the others. They are spaced by the sprite width minus 8, so neighbours
                        // overlap by 8 pixels. Example: width 24 gives x, x+16, x+32 and x+48.
                        int s5 = nextUniqueInt(0, 2);
                        int off = 8;
                        switch (s5) {
                            case 0: {
                                for (int i = 0; i < (selectedLevel == 1 ? 4 : 3); i++) {
                                    topObjects.addElement(new Actor((byte) 4, objectSprites, (short) (posX + i * (objectSprites.getSprite(spriteIndex).getWidth(0) - off)), (short) (posY + topLayerY), (short) 0, (short) 0));
                                }
                                break;
                            }
                            case 1: {
                                for (int i = 0; i < (selectedLevel == 1 ? 4 : 3); i++) {
                                    midObjects.addElement(new Actor((byte) 4, objectSprites, (short) (posX + i * (objectSprites.getSprite(spriteIndex).getWidth(0) - off)), (short) (posY + midLayerY), (short) 0, (short) 0));
                                }
                                break;
                            }
                            case 2: {
                                for (int i = 0; i < (selectedLevel == 1 ? 4 : 3); i++) {
                                    bottomObjects.addElement(new Actor((byte) 4, objectSprites, (short) (posX + i * (objectSprites.getSprite(spriteIndex).getWidth(0) - off)), (short) (posY + bottomLayerY), (short) 0, (short) 0));
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 6:
                        topObjects.addElement(new Actor((byte) 0, objectSprites.getSprite(spriteIndex), (short) posX, (short) (posY + topLayerY)));
                        break;
                    case 7:
                        midObjects.addElement(new Actor((byte) 0, objectSprites.getSprite(spriteIndex), (short) posX, (short) (posY + midLayerY)));
                        break;
                    case 8: {
                        // Two-layer bridge. One layer gets planks 0, 1, 3 and 4, and the next
                        // layer down gets planks 1 to 3, placed 10 pixels higher. Example with
                        // width 24: x, x+16, x+48 and x+64, then x+16, x+32 and x+48.
                        int s5 = nextUniqueInt(0, 1);
                        int off = 8;
                        switch (s5) {
                            case 0: {
                                for (int i = 0; i < 5; i++) {
                                    if (i != 2) {
                                        topObjects.addElement(new Actor((byte) 4, objectSprites, (short) (posX + i * (objectSprites.getSprite(spriteIndex).getWidth(0) - off)), (short) (posY + topLayerY), (short) 0, (short) 0));
                                    }
                                    if (i != 0 && i != 4)
                                        midObjects.addElement(new Actor((byte) 4, objectSprites, (short) (posX + i * (objectSprites.getSprite(spriteIndex).getWidth(0) - off)), (short) (posY + midLayerY - 10), (short) 0, (short) 0));
                                }
                                break;
                            }
                            case 1: {
                                for (int i = 0; i < 5; i++) {
                                    if (i != 2) {
                                        midObjects.addElement(new Actor((byte) 4, objectSprites, (short) (posX + i * (objectSprites.getSprite(spriteIndex).getWidth(0) - off)), (short) (posY + midLayerY), (short) 0, (short) 0));
                                    }
                                    if (i != 0 && i != 4)
                                        bottomObjects.addElement(new Actor((byte) 4, objectSprites, (short) (posX + i * (objectSprites.getSprite(spriteIndex).getWidth(0) - off)), (short) (posY + bottomLayerY - 10), (short) 0, (short) 0));
                                }
                                break;
                            }
                        }
                        break;
                    }
                    case 9:
                        bottomObjects.addElement(new Actor((byte) 5, objectSprites, (short) posX, (short) (posY + bottomLayerY), (short) 0, (short) 0));
                        break;
                    case 10:
                        midObjects.addElement(new Actor((byte) 0, objectSprites.getSprite(spriteIndex), (short) posX, (short) (posY + midLayerY)));
                        break;
                    case 11:
                        topObjects.addElement(new Actor((byte) 0, objectSprites.getSprite(spriteIndex), (short) posX, (short) (posY + topLayerY)));
                        break;
                    case 12:
                        topObjects.addElement(new Actor((byte) 0, objectSprites.getSprite(spriteIndex), (short) posX, (short) (posY + topLayerY)));
                        break;
                    case 13: {
                        // Ids 13 to 18 place fixed plank rows without a layer offset: 2 planks for
                        // 13 to 15, 4 with a middle gap for 16, the two end planks of a 3-plank
                        // row for 17, and 3 planks for 18.
                        int off = 8;
                        for (int i = 0; i < 2; i++) {
                            topObjects.addElement(new Actor((byte) 4, objectSprites, (short) (posX + i * (objectSprites.getSprite(spriteIndex).getWidth(0) - off)), (short) posY, (short) 0, (short) 0));
                        }
                        break;
                    }
                    case 14: {
                        int off = 8;
                        for (int i = 0; i < 2; i++) {
                            midObjects.addElement(new Actor((byte) 4, objectSprites, (short) (posX + i * (objectSprites.getSprite(spriteIndex).getWidth(0) - off)), (short) posY, (short) 0, (short) 0));
                        }
                        break;
                    }
                    case 15: {
                        int off = 8;
                        for (int i = 0; i < 2; i++) {
                            bottomObjects.addElement(new Actor((byte) 4, objectSprites, (short) (posX + i * (objectSprites.getSprite(spriteIndex).getWidth(0) - off)), (short) posY, (short) 0, (short) 0));
                        }
                        break;
                    }
                    case 16: {
                        int off = 8;
                        for (int i = 0; i < 5; i++) {
                            if (i != 2) {
                                topObjects.addElement(new Actor((byte) 4, objectSprites, (short) (posX + i * (objectSprites.getSprite(spriteIndex).getWidth(0) - off)), (short) posY, (short) 0, (short) 0));
                            }
                        }
                        break;
                    }
                    case 17: {
                        int off = 8;
                        for (int i = 0; i < 3; i++) {
                            if (i != 1) {
                                midObjects.addElement(new Actor((byte) 4, objectSprites, (short) (posX + i * (objectSprites.getSprite(spriteIndex).getWidth(0) - off)), (short) posY, (short) 0, (short) 0));
                            }
                        }
                        break;
                    }
                    case 18: {
                        int off = 8;
                        for (int i = 0; i < 3; i++) {
                            bottomObjects.addElement(new Actor((byte) 4, objectSprites, (short) (posX + i * (objectSprites.getSprite(spriteIndex).getWidth(0) - off)), (short) posY, (short) 0, (short) 0));
                        }
                        break;
                    }
                }
                break;
            }
            case 1: {
                // Record 1 does a 0-bit read, then reads a 16-bit id, delay and phase. Every type 2
                // actor the record creates takes delay as its state and phase as its path index.
                readBits(0);
                int id = readBits(16);
                int delay = readBits(16);
                int phase = readBits(16);
                int xOffset = 30;
                resetUniqueSet();
                switch (id) {
                    case 0: {
                        // Two static coins in different layers. The second is shifted right by 30
                        // times its layer number plus 1, for example +60 in the mid layer.
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) posX, (short) (posY + topLayerY)));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) posX, (short) (posY + midLayerY)));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) posX, (short) (posY + bottomLayerY)));
                                break;
                        }
                        int s6 = nextUniqueInt(0, 2);
                        switch (s6) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) (posX + xOffset * (s6 + 1)), (short) (posY + topLayerY)));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) (posX + xOffset * (s6 + 1)), (short) (posY + midLayerY)));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) (posX + xOffset * (s6 + 1)), (short) (posY + bottomLayerY)));
                                break;
                        }
                        break;
                    }
                    case 1:
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    case 2: {
                        // The first pick is dropped but still marks its layer as used, so the type
                        // 2 actor below lands in one of the two other layers. The static coin
                        // always goes in the bottom layer at +60.
                        nextUniqueInt(0, 2);
                        int s6 = 2;
                        int xOfs = 60;
                        switch (s6) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) (posX + xOfs), (short) (posY + topLayerY)));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) (posX + xOfs), (short) (posY + midLayerY)));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) (posX + xOfs), (short) (posY + bottomLayerY)));
                                break;
                        }
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    }
                    case 4:
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) posX, (short) (posY + topLayerY)));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) posX, (short) (posY + midLayerY)));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) posX, (short) (posY + bottomLayerY)));
                                break;
                        }
                        break;
                    case 5: {
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        int s5 = nextUniqueInt(0, 2);
                        switch (s5) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    }
                    case 7:
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) posX, (short) (posY + topLayerY)));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) posX, (short) (posY + midLayerY)));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(0), (short) posX, (short) (posY + bottomLayerY)));
                                break;
                        }
                        break;
                    case 8:
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                // Id 8 places its second actor 20 pixels to the right instead of
                                // using xOffset.
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + 20), (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + 20), (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + 20), (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    case 9:
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    case 11: {
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        int s5 = nextUniqueInt(0, 2);
                        switch (s5) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    }
                    case 14: {
                        int s5 = nextUniqueInt(0, 2);
                        switch (s5) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    }
                    case 15: {
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        int s5 = nextUniqueInt(0, 2);
                        switch (s5) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        // Id 15 fills all three layers with one actor each, since three picks from
                        // 0 to 2 cannot repeat before a reset.
                        int ss5 = nextUniqueInt(0, 2);
                        switch (ss5) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (ss5 + 1)), (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (ss5 + 1)), (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (ss5 + 1)), (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    }
                    case 16: {
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                // Id 16 uses coin sprite 6 for two static actors.
                                topObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(6), (short) posX, (short) (posY + topLayerY)));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(6), (short) posX, (short) (posY + midLayerY)));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(6), (short) posX, (short) (posY + bottomLayerY)));
                                break;
                        }
                        int s5 = nextUniqueInt(0, 2);
                        switch (s5) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(6), (short) (posX + xOffset * (s5 + 1)), (short) (posY + topLayerY)));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(6), (short) (posX + xOffset * (s5 + 1)), (short) (posY + midLayerY)));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 0, coinSprites.getSprite(6), (short) (posX + xOffset * (s5 + 1)), (short) (posY + bottomLayerY)));
                                break;
                        }
                        break;
                    }
                    case 17: {
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        int s5 = nextUniqueInt(0, 2);
                        switch (s5) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    }
                    case 18:
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    case 19: {
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        int s5 = nextUniqueInt(0, 2);
                        switch (s5) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    }
                    case 23:
                        // Ids 23, 25 and 26 pick only from 1 to 2, so their actor goes in the mid
                        // or bottom layer.
                        switch (nextUniqueInt(1, 2)) {
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    case 25:
                        switch (nextUniqueInt(1, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    case 26:
                        switch (nextUniqueInt(1, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    case 27: {
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        int s5 = nextUniqueInt(0, 2);
                        switch (s5) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    }
                    case 28:
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    case 29: {
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        int s5 = nextUniqueInt(0, 2);
                        switch (s5) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) (posX + xOffset * (s5 + 1)), (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                    }
                    case 30:
                        switch (nextUniqueInt(0, 2)) {
                            case 0:
                                topObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + topLayerY), (short) delay, (short) phase));
                                break;
                            case 1:
                                midObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + midLayerY), (short) delay, (short) phase));
                                break;
                            case 2:
                                bottomObjects.addElement(new Actor((byte) 2, coinSprites, (short) posX, (short) (posY + bottomLayerY), (short) delay, (short) phase));
                                break;
                        }
                        break;
                }
                break;
            }
            case 2: {
                // Record 2 holds five 16-bit fields, after which alignBits moves to the next
                // boundary. trackerId selects the tracker.
                int kind = readBits(16);
                int index = readBits(16);
                int trackerId = readBits(16);
                int variant = readBits(16);
                int extra = readBits(16);
                alignBits();
                // The vector gets 100 empty slots on first use, so tracker ids 0 to 99 can be
                // stored by index.
                if (trackers.isEmpty()) {
                    trackers.setSize(100);
                }
                // A tracker is created the first time its id appears, and each later record adds a
                // point to it. setPoint receives the fields in the order index, kind, extra,
                // variant, not in the order they were read.
                if (trackers.elementAt(trackerId) == null) {
                    trackers.setElementAt(new Tracker(trackerId, this), trackerId);
                }
                ((Tracker) trackers.elementAt(trackerId)).setPoint(posX, posY, index, kind, extra, variant);
                break;
            }
            // Each scenery record adds one sprite to tileMap's object list. Clouds take a 5-bit
            // index, bushes 3 bits and signs 1 bit, and the rest read a zero-width field. Crate
            // records need crateSprites, which only level 3 loads.
            case 4: {
                int index = readBits(0);
                tileMap.addObject(brickSprites.getSprite(index), posX, posY, 0);
                break;
            }
            case 5: {
                int index = readBits(5);
                tileMap.addObject(cloudSprites.getSprite(index), posX, posY, 0);
                break;
            }
            case 6: {
                int index = readBits(0);
                tileMap.addObject(treeSprites.getSprite(index), posX, posY, 0);
                break;
            }
            case 7: {
                int index = readBits(0);
                tileMap.addObject(fenceSprites.getSprite(index), posX, posY, 0);
                break;
            }
            case 8: {
                int index = readBits(0);
                tileMap.addObject(rockSprites.getSprite(index), posX, posY, 0);
                break;
            }
            case 9: {
                int index = readBits(3);
                tileMap.addObject(bushSprites.getSprite(index), posX, posY, 0);
                break;
            }
            case 10: {
                int index = readBits(0);
                tileMap.addObject(crateSprites.getSprite(index), posX, posY, 0);
                break;
            }
            case 11: {
                int index = readBits(0);
                tileMap.addObject(flowerSprites.getSprite(index), posX, posY, 0);
                break;
            }
            case 12: {
                int index = readBits(0);
                tileMap.addObject(hillSprites.getSprite(index), posX, posY, 0);
                break;
            }
            case 13: {
                int index = readBits(1);
                tileMap.addObject(signSprites.getSprite(index), posX, posY, 0);
                break;
            }
        }
    }

    /**
     * Clears zone group 0 in ButtonLayout and adds the zones for screenState, and for subState in
     * play. The group is then copied into a new touchAreas array of the right size.
     */
    public void rebuildTouchAreas() {
        clearTouchAreas();
        touchAreas = null;
        switch (screenState) {
            // Two-key screens get the left soft-key zone (27) and the back zone (29) in the bottom
            // corners.
            case 2:
            case 12:
            case 19: {
                addTouchArea((byte) 27, 1, 260, 60, 60);
                addTouchArea((byte) 29, 180, 260, 60, 60);
                break;
            }
            case 3: {
                // On the menu image the whole screen acts as FIRE.
                addTouchArea((byte) FIRE, 1, 1, 240, 320);
                break;
            }
            case 4: {
                logDebug("i: ");
                // Each row zone starts two thirds of a row above its row's text. Example for the
                // main menu (menuTop 92, rowHeight 32): 32 / 3 is 10, so row 0 covers y 70 to 101
                // and row 3 covers 166 to 197.
                for (int i = 0; i <= rowEnd - rowStart; i++) {
                    addTouchArea((byte) (17 + i), 0, (menuTop - (rowHeight - rowHeight / 3)) + (i * rowHeight), 240, rowHeight
                    );

                }
                break;
            }
            case 5: {
                // Level zones start a third of a row above each row. With menuTop 110 and
                // rowHeight 42, level 1 covers y 96 to 137. Only levelCount zones are made, so
                // locked levels cannot be tapped.
                for (int i = 0; i < levelCount; i++) {
                    addTouchArea((byte) (17 + i), 0, (menuTop - (rowHeight / 3)) + (i * rowHeight), 240, rowHeight
                    );

                }
                break;
            }
            case 6: {
                addTouchArea((byte) 27, 1, 260, 60, 60);
                addTouchArea((byte) 29, 180, 260, 60, 60);
                // The UP and DOWN strips scroll the text of this screen.
                addTouchArea((byte) UP, 0, 135, 240, 50);
                addTouchArea((byte) DOWN, 0, 270, 240, 50);
                break;
            }
            case 11:
            case 14: {
                addTouchArea((byte) 29, 180, 280, 60, 60);
                // On text screens the upper half scrolls back (UP) and the lower half scrolls
                // forward (DOWN), matching update.
                addTouchArea((byte) UP, 0, 0, 240, 160);
                addTouchArea((byte) DOWN, 0, 160, 240, 160);
                break;
            }
            case 13: {
                for (int i = 0; i <= rowEnd - rowStart; i++) {
                    addTouchArea((byte) (17 + i), 0, (menuTop - (rowHeight - rowHeight / 3)) + (i * rowHeight), 240, rowHeight
                    );

                }
                break;
            }
            case 18: {
                if (subState == 0) {
                    // Play layout: the left column (LEFT) walks left in state 1 and the right
                    // column (RIGHT) moves right in state 2. The middle top (UP) starts state 17,
                    // the middle bottom (DOWN) starts state 18, and the bottom strip fires (FIRE).
                    addTouchArea((byte) LEFT, 0, 0, 80, 260);
                    addTouchArea((byte) RIGHT, 160, 0, 80, 260);
                    addTouchArea((byte) UP, 80, 0, 80, 130);
                    addTouchArea((byte) DOWN, 80, 130, 80, 130);
                    addTouchArea((byte) FIRE, 70, 260, 100, 60);
                    addTouchArea((byte) 29, 180, 280, 60, 40);
                    addTouchArea((byte) 27, 0, 280, 60, 40);
                }
                // The notice, confirm and closing screens need only the two soft-key zones.
                if (subState == 1) {
                    addTouchArea((byte) 29, 180, 280, 60, 40);
                    addTouchArea((byte) 27, 0, 280, 60, 40);
                }
                if (subState == 4) {
                    addTouchArea((byte) 29, 180, 280, 60, 40);
                    addTouchArea((byte) 27, 0, 280, 60, 40);
                }
                if (subState == 3) {
                    addTouchArea((byte) 29, 180, 280, 60, 40);
                    addTouchArea((byte) 27, 0, 280, 60, 40);
                }
                break;
            }
            case 21: {
                addTouchArea((byte) LEFT, 0, 0, 90, 160);
                addTouchArea((byte) RIGHT, 150, 0, 90, 160);
                addTouchArea((byte) 27, 1, 260, 60, 60);
                addTouchArea((byte) 29, 180, 260, 60, 60);
                break;
            }
        }
        // Zones are counted after all adds, so the array holds exactly this screen's zones.
        touchAreas = new TouchArea[ButtonLayout.count((byte) 0)];
        ButtonLayout.copyTo(touchAreas, (byte) 0);
    }

    public void clearTouchAreas() {
        ButtonLayout.clear((byte) 0);
    }

    public void addTouchArea(byte button, int x, int y, int width, int height) {
        ButtonLayout.add(TouchArea.create(button, x, y, width, height));
    }
}
