/*
 * Runs the whole game on one MIDP canvas. A background thread wakes about every 80 ms, latches the
 * buffered key state and requests a repaint; paint() then applies any due state change, runs one
 * update of the current screen through handleState(4), and draws it. Screens live on a small stack
 * of integer frames managed by switchState, which calls handleState with enter, leave, suspend,
 * resume and update actions; states ask for a change by setting pendingState and transitionMode,
 * and the change is applied at the start of the next paint. Game data comes from one packed
 * resource: its table of contents is read once, then tables, images and sounds load in steps that
 * advance a 0..4096 loading bar. Gameplay uses a 13x13 maze of packed cell bits and 20.12
 * fixed-point positions with 18 units per tile; drawing works in double-resolution units that are
 * halved into screen pixels, and it repaints only the maze cells marked dirty. A record store
 * keeps the high score and the chosen language index.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable
{
    /**
     * Set by start(); hideNotify and showNotify act only once it is non-null.
     */
    public static GameCanvas instance = null;

    /**
     * Owning application, used for resource loading, descriptor properties, the prompt screen and
     * exit.
     */
    public AppMain app;

    /** Set by the menu to open the prompt screen from the game thread */
    public boolean promptRequested = false;

    /** [0] state frame counter, [1] last frame time, [2] background color */
    public int[] timing = new int[4];

    private byte[] buffer = new byte[64];

    /**
     * Source of ghost 3's random turns near the player and of the bonus reels' starting values.
     */
    public Random random = new Random();

    /** Game loop thread */
    private Thread thread;

    /**
     * Milliseconds since the previous loop iteration, capped at 160. Game timers and the cutscene
     * clock add it to measure how long a state has lasted.
     */
    private int frameMillis;
    /**
     * False until initGame finishes, so paint, pause and resume do nothing before the game is set
     * up.
     */
    private boolean running;

    /** Sound player */
    protected static SoundControl soundPlayer;

    /** Localization */
    private String      locale;
    /**
     * Localized strings. Null until a language is chosen, which is why updateSoftKeys(6) fills its
     * labels only once this exists.
     */
    protected Localizer text;
    /**
     * Two-letter codes parsed from the available-languages property. Stays null when the language
     * comes from the descriptor or the phone, and that null makes the language screen skip its
     * menu.
     */
    private String[]    languageCodes;

    /** Scrolling text view */
    private String[] menuItems = null;
    /**
     * Index into the font arrays for the scrolling text page; it also gives the line height and
     * the scroll step.
     */
    private int      menuFontIndex;
    private int      menuViewHeight;
    /**
     * Current scroll offset in pixels, kept between 0 and menuScrollMax.
     */
    private int      menuScroll;
    /**
     * Largest scroll offset. A value of zero or less means the text fits, and no scrollbar is
     * drawn.
     */
    private int      menuScrollMax;

    /** Font metrics */
    private int[] fontBaseline  = new int[3];
    /**
     * Font height minus the corrected baseline, per size; drawMenu uses a quarter of it to nudge
     * rows upward.
     */
    private int[] fontDescent   = new int[3];
    private int[] fontCharWidth = new int[3];
    /**
     * Line height per font size; menus and text pages step by it.
     */
    private int[] fontHeight    = new int[3];
    /**
     * Small, medium and large proportional plain fonts. Index 0 draws soft keys and dialogs; index
     * 1 is set as the default font in paint and used by drawText.
     */
    private Font[] fonts        = new Font[3];

    /** Screen/view layout data */
    private int screenWidth;
    /**
     * Canvas height minus the soft key bar, so every layout stays above the bar.
     */
    private int screenHeight;
    /**
     * The fixed 112x120 pixel area where the game field and cutscenes are drawn, centred in the
     * usable screen.
     */
    private int viewWidth;
    private int viewHeight;
    /**
     * Top-left corner of the view in screen pixels; paint translates to it before drawing.
     */
    private int viewX;
    private int viewY;
    /**
     * View size in double-resolution units (twice 112x120). drawImageClipped and resetView clip
     * against these bounds.
     */
    private int maxDrawX;
    private int maxDrawY;

    /**
     * Graphics captured by the last paint, used by switchMode(2) to clear the screen outside
     * paint; setPaintMode sets it back to null.
     */
    private Graphics graphics;

    /** Clipping state */
    private int[] savedClip   = new int[4];
    /**
     * Mirror of the clip last set through the helper routines; every setClip in this class writes
     * it too.
     */
    private int[] currentClip = new int[4];

    /** Record store data */
    private int    imageBase;
    /**
     * Size requested for the save record.
     */
    private int    saveSize;
    /**
     * In-memory copy of the save record. Values are read and written by offset, and flushSave
     * stores the whole array.
     */
    private byte[] saveData;
    /**
     * Id of the record that flushSave overwrites.
     */
    private int    recordId;

    /** Soft keys */
    private int[] softKeyState   = new int[2];
    private int[] softKeyPrev    = new int[2];
    /**
     * Label table indexed by the values in softKeyState: 0 blank, 1 "OK", 2..10 localized labels
     * filled by updateSoftKeys(6).
     */
    private String[] softKeyLabels = new String[11];
    /**
     * Set whenever the labels change; paintSoftKeys redraws the bar only when this is set, then
     * clears it.
     */
    private boolean softKeysDirty = false;

    /** Keyboard state */
    private int   keysHeld;
    /**
     * Bits that went down in the last poll.
     */
    private int   keysPressed;
    /**
     * Bits that went up in the last poll.
     */
    private int   keysReleased;
    /**
     * Bits that fire in this poll under auto-repeat: on the first frame a key is held and on every
     * frame from the ninth on.
     */
    private int   keysRepeat;
    private int   pendingKeysHeld;
    /**
     * Bits set by keyPressed since the last poll. A key released in between is still reported for
     * one poll.
     */
    private int   pendingKeysDown;
    /**
     * Bits set by keyReleased since the last poll; the poll uses them to clear the matching
     * pending-down bits.
     */
    private int   pendingKeysUp;
    /**
     * Number of frames each key bit has been held, used for the repeat rule.
     */
    private int[] keyRepeatCounts = new int[32];

    /** Resource file access */
    private InputStream      resourceStream;
    /**
     * Stream for the current read. It points at the named resource while the header is parsed, and
     * at an in-memory data block after a seek.
     */
    private DataInputStream  dataStream;
    private ByteArrayInputStream byteStream;
    /**
     * Resource name that readResource(3) opens.
     */
    private String           resourceName;
    /**
     * Whole data file per slot, read by readResource(2); each seek builds a fresh stream over it.
     */
    private byte[][] dataBlocks = new byte[3][];
    /**
     * Header fields per data file slot, as read from the table of contents.
     */
    private int[] fileTypes  = new int[3];
    private int[] fileFlags  = new int[3];
    /**
     * Number of entry groups per data file slot.
     */
    private int[] groupCounts   = new int[3];
    /**
     * Number of entries in each group.
     */
    private int[][] groupSizes    = new int[3][];
    /**
     * Byte offset of each entry from the start of the file. The header is included, because the
     * block is read from byte 0.
     */
    private int[][][] groupOffsets  = new int[3][][];
    /**
     * Byte length of each entry. An image entry with length zero makes manageImages load the named
     * PNG file instead.
     */
    private int[][][] groupLengths  = new int[3][][];

    /** Image load scripts */
    public int[][] loadScripts;
    /**
     * Second load-script table, read right after loadScripts; the read order has to match the
     * data.
     */
    public int[][] preloadScripts;

    /** Image handling */
    private Image[] images = new Image[256];
    /**
     * Which load script each of the 8 slots holds, -1 for none. stepLoad skips a script that is
     * already in its slot, and unloadSlot frees it.
     */
    private int[]   loadedSlots = new int[8];
    /**
     * Load phase: 0 prepare, 1 loading in batches, -1 finished.
     */
    private int     loadState;
    /**
     * Next entry of the script being loaded.
     */
    private int     loadIndex;
    /**
     * Index of the script being loaded.
     */
    private int     loadTarget;
    /**
     * Slot that will record the script once it is loaded.
     */
    private int     loadSlot;
    /**
     * Progress added to loadProgress for each script entry.
     */
    private int     loadStep;

    /** [0] language index, [1] sound off flag */
    private int[] settings      = new int[2];

    /** Sprite frames: image, x, y, width, height */
    private int[][] spriteFrames;

    private int[][] levelConfig = new int[16][3];

    private int cameraX;
    private int cameraY;
    /**
     * Clip rectangle for drawSpriteFrame in double-resolution units. Drawing helpers widen it for
     * a moment and then restore it from the saved copies.
     */
    private int clipMinX;
    private int clipMinY;
    private int clipMaxX;
    private int clipMaxY;
    /**
     * Single scratch copy of the clip bounds. Each helper saves here before widening and restores
     * afterwards, so these save/restore pairs must not nest.
     */
    private int savedClipMinX;
    private int savedClipMinY;
    private int savedClipMaxX;
    private int savedClipMaxY;
    /**
     * Saved on push and restored on pop together with the soft keys; resetCamera sets it to
     * 0xFFFF.
     */
    private int defaultMask;

    /** Rendering state */
    private int drawX;
    /**
     * Last clipped sprite rectangle and its source offset in screen pixels, written by the sprite
     * routines.
     */
    private int drawY;
    private int drawW;
    private int drawH;
    private int imageOffsetX;
    private int imageOffsetY;

    /**
     * Bit field shared by the loop, paint and the states: 1 loading overlay, 4 paused, 0x20 no
     * saving, 0x40 draw request, 0x80 clear screen on the next paint, 0x20000 wait for key
     * release, 0x80000 skip the next paint. High bits: 0x8000000 game over, 0x10000000 caught,
     * 0x20000000 life lost, 0x40000000 stage cleared, 0x80000000 in play.
     */
    private int flags;
    /**
     * Counts update frames. It is reset when play starts and drives ghost body flicker and the
     * shaking of ghosts about to leave the house.
     */
    private int frameCounter;

    /** Pending state change */
    private int pendingState;
    /**
     * Update frames to wait before pendingState is applied. Every request here uses 0, so the
     * change happens on the next paint.
     */
    private int transitionTicks;
    /**
     * Stack operation for the pending change, as listed at switchState.
     */
    private int transitionMode;

    /**
     * Index of the active frame in stateStack, 0..3.
     */
    private int stackTop;
    /**
     * Four frames of 32 ints each. [0] state id, [2] update count, [3] and [4] sub-steps, [6] and
     * [7] saved soft keys, [8] saved defaultMask, [16]..[19] per-state values such as the menu
     * selection.
     */
    private int[][] stateStack;

    /** Active stack frame */
    private int[] currentFrame;

    /** Stage definitions */
    private int[][] stageDefs;

    /** Level data */
    private int[] mapCells;
    /**
     * One row per key-door set, with three door ids for each key in order; a 0 ends that key's
     * list.
     */
    private int[][] keyDoorTable;
    /**
     * Packed key positions: x in the low byte, y in the next byte. The list index becomes the
     * key's id in the maze grid.
     */
    private int[] keyCells;
    /**
     * Packed door positions: x in the low byte, y in bits 8-13, bit 14 shifts the sprite and bit
     * 15 marks a vertical door.
     */
    private int[] doorCells;
    /**
     * Packed food positions, laid out like the keys.
     */
    private int[] foodCells;
    /**
     * Packed pellet positions: y uses bits 8-14 and bit 15 marks a super pellet.
     */
    private int[] pelletCells;
    /**
     * Ghost release schedules. Each stage picks a row; the entry format is described in the
     * playing state.
     */
    private int[][] releaseTable;

    /** Gameplay counters */
    private int foodLeft;
    /**
     * Objects left to eat. Both counts start at the list length minus one, because entry 0 has
     * grid id 0, which the grid reads as empty.
     */
    private int pelletsLeft;
    /**
     * Remaining lives. A new game starts with 3, and the count grows at the extra-life thresholds.
     */
    private int lives;

    /**
     * Set to -1 when the main menu is entered and to 0 once the stage image slots are cleared for
     * play.
     */
    private int loadMode;
    /**
     * Argument of the new-game event. Its low 16 bits give the starting level.
     */
    private int startArg;

    /**
     * Stage used at the next setup, 0..15, and the row index into stageDefs.
     */
    private int stageNumber;
    /**
     * Stage copied at setup and used for drawing.
     */
    private int currentStage;
    /**
     * Level counter. The stage advance stops raising it at 98.
     */
    private int levelNumber;
    /**
     * Level copied at setup and shown as currentLevel + 1.
     */
    private int currentLevel;
    /**
     * Best score. It is loaded from save offset 16 and raised live as the score passes it.
     */
    private int hiScore;

    /**
     * Current score, capped at 9999999.
     */
    private int score;

    /**
     * Next extra-life threshold: 30000, then 100000, then 0 for no more.
     */
    private int extraLifeScore;
    /**
     * Points per food. Starts at 10 and grows by 10 per stage up to 160.
     */
    private int foodValue;
    /**
     * Cutscene to play after the current stage, 0 for none.
     */
    private int cutsceneId;
    /**
     * 1 while the current stage is a bonus stage.
     */
    private int bonusStage;
    /**
     * Set when a bonus stage is cleared before its countdown ends.
     */
    private int bonusPerfect;
    /**
     * Makes the start jingle play only on the first stage of a game.
     */
    private int stageStarted;
    /**
     * Bonus stage time. Starts at 20000 and drops by 100 every other update frame.
     */
    private int bonusCountdown;
    /**
     * Frames of ghost fright left. When it reaches 0, ghosts lose flag 4.
     */
    private int frightTimer;
    /**
     * Frames of super mode left. When it reaches 0, ghosts lose flag 8; bonus stages set it to
     * Integer.MAX_VALUE.
     */
    private int superTimer;

    /** Timers and counters */
    private int freezeTicks;
    /**
     * Foods and pellets still to eat before the bonus appears. Set to -1 once the bonus has
     * appeared for this stage.
     */
    private int foodsToBonus;
    /**
     * Bonus phase: 0 not yet shown, 1 spinning, 2 done.
     */
    private int bonusPhase;
    /**
     * Ticks since the bonus state was last reset. Drives the reel timing and the timeout.
     */
    private int bonusTicks;
    /**
     * Left reel value, 0..7.
     */
    private int bonusLeft;
    /**
     * Right reel value, 0..7.
     */
    private int bonusRight;

    /**
     * Set when the player reaches a cell carrying bit 0x40, the bonus star.
     */
    private int starEaten;
    /**
     * 1 while the roulette is drawn.
     */
    private int bonusVisible;
    /**
     * Set when food 25 is eaten; it fixes the left reel when the roulette starts.
     */
    private int specialFoodEaten;
    /**
     * Cleared before the ghosts move each frame and set when one is eaten, so the ghosts after it
     * skip contact checks for that frame.
     */
    private int eatingFlag;
    /**
     * Ghosts eaten since the last power pellet; each one doubles the score of the next.
     */
    private int ghostEatCount;
    /**
     * Popup sprite offset from frame 132, or -1 for no popup.
     */
    private int popupIndex;
    /**
     * Popup position in maze units, clamped to stay inside the field.
     */
    private int popupX;
    private int popupY;
    /**
     * Frames waited on the current release entry.
     */
    private int releaseTimer;
    /**
     * Index of the next release entry.
     */
    private int releaseStep;
    /**
     * Row of releaseTable used by this stage.
     */
    private int releaseRow;
    /**
     * Speed-ups applied so far, 0..2. Each one adds an eighth of base speed to the ghosts.
     */
    private int speedUps;
    /**
     * Remaining object count that triggers the first speed-up, or -1 once it has fired.
     */
    private int speedUpAt1;
    private int speedUpAt2;
    /**
     * Loop sound now playing, so it is restarted only when it changes; -1 forces the next one to
     * start.
     */
    private int lastSoundId;

    /** Maze state data */
    private int[][] mazeGrid;

    /** Gameplay entity states */
    private int[][] foodStates;
    /**
     * Per door: [0] present, [1] and [2] cell, [3] 1 when broken, [4] and [5] sprite position, [6]
     * sprite base, [7] vertical.
     */
    private int[][] doorStates;
    /**
     * Per key: [0] present, [1] and [2] cell, [3] and [4] sprite position, [5] sprite frame.
     */
    private int[][] keyStates;
    /**
     * Per pellet: [0] present, [1] and [2] cell, [3] super, [4] and [5] sprite position, [6]
     * frame, [7] blink counter.
     */
    private int[][] pelletStates;
    /**
     * [1] and [2] position in 20.12, [3] and [4] draw position, [5] direction, [6] stage speed,
     * [16] 0 alive or 1 dying, [19] animation step, [20] last nonzero keys held.
     */
    private int[] playerState;
    /**
     * Per ghost: [1]..[6] as for the player, [16]..[18] sprite frames, [19] 1 active, [20] flag
     * bits, [21] frames of pause before leaving.
     */
    private int[][] ghostStates;

    /** Maze background images */
    private Image[] mazeImages = new Image[2];

    /** Menu data */
    private int[] menuLayout;
    /**
     * Labels of whichever of the main menu or the pause menu was entered last; both share
     * menuLayout.
     */
    private String[] titleMenu;

    /** Language menu */
    private int[] languageLayout;
    /**
     * Display names matching languageCodes.
     */
    private String[] languageNames;

    /**
     * Requests a full redraw of menu-like screens. drawScreen clears it after each draw, even if
     * drawing threw.
     */
    private int redrawFlag;

    /** Sound icon overlay */
    private boolean overlayShown = false;

    /** Loading progress */
    private int transitionType;
    /**
     * Fill of the loading bar, 0 for empty up to 4096 for full.
     */
    private int loadProgress;

    /** Level loading state machine */
    private int levelStep;

    /**
     * 0 start jingle, 1 ready, 2 playing, 3 stage clear, 4 player lost, 5 game over, 6 bonus
     * count.
     */
    private int gameState;
    /**
     * Parts already drawn that need no repaint: 4 maze, 0x10 doors, foods and keys, 0x400 side
     * panels, 0x800 score bar. Clearing a bit forces that part to be drawn again.
     */
    private int drawFlags;
    /**
     * Update frames spent in the current gameState.
     */
    private int stateTicks;
    /**
     * Milliseconds spent in the current gameState.
     */
    private int stateElapsed;
    /**
     * One bit per maze column for each row, marking cells to repaint.
     */
    private int[]  dirtyRows;
    /**
     * Index into SequenceTable.commandTable for the running cutscene.
     */
    private int cutsceneIndex;
    /**
     * Read position in the cutscene script, or -1 after the end.
     */
    private int scriptPos;
    /**
     * Counts cutscene updates.
     */
    private int scriptTick;
    /**
     * 36 cutscene actors of 15 ints each; their fields are listed in updateActors.
     */
    private int[][] actorSlots = new int[36][15];

    /** Filename table for resources */
    static final String resourceNames[][] = {
        { "dummy", "/Obj.bin" },
        { null, "/arrow.png", "/sndon.png", "/splash1.png", "/splash2.png", "/splash3.png", "/namco.png", "/bg0.png", "/bg1.png", "/bg2.png", "/bg3.png",
        "/bg4.png", "/bg5.png", "/door.png", "/font.png", "/fruits00.png", "/fruits01.png", "/fruits02.png", "/fruits03.png", "/fruits04.png", "/fruits05.png", "/fruits06.png",
        "/fruits07.png", "/fruits08.png", "/fruits09.png", "/fruits10.png", "/fruits11.png", "/fruits12.png", "/fruits13.png", "/fruits14.png", "/fruits15.png", "/star.png",
        "/key.png", "/monAka.png", "/monDai.png", "/monEye.png", "/monMizu.png", "/monMomo.png", "/monBlue.png", "/pacD.png", "/pacN.png", "/pacS0.png",
        "/pacS1.png", "/pacY.png", "/powerEsa.png", "/superEsa.png", "/title.png", "/score.png", "/monD.png", "/monD2.png" }
    };

    /**
     * Direction d moves by (dirDeltas[d], dirDeltas[d + 1]): 0 down, 1 right, 2 up, 3 left. The
     * reverse of d is (d + 2) & 3.
     */
    private final int dirDeltas[] = { 0, 1, 0, -1, 0 };
    /**
     * Canvas size before full-screen mode; run() waits for the height to differ from it.
     */
    int          canvasWidth;
    int          canvasHeight;

    /** Color palette (0x00RRGGBB) */
    static final int palette[] =
    {
        0x000000, 0x0000FF, 0xFF0000, 0xFF00FF, 0x00FF00, 0x00FFFF, 0xFFFF00, 0xFFFFFF,
        0x404040, 0x000080, 0x800000, 0x800080, 0x008000, 0x008080, 0x808000, 0x808080
    };

    /**
     * Platform callback when the canvas is hidden. It is ignored until start() has set instance.
     */
    public void hideNotify()
    {
        if (instance != null) pause();
    }

    public void showNotify()
    {
        if (instance != null) resume();
    }

    /**
     * Clears the key state so keys held across the interruption don't register, makes the next
     * paint clear the whole screen, lifts the pause flag, then may open the pause menu.
     */
    public void resume()
    {
        if (running)
        {
            flags |= 0x80;
            updateKeys(5);
            flags &= ~4;
            onResume();
        }
    }

    /**
     * Flag 4 stops paint before it draws anything.
     */
    public void pause()
    {
        if (running)
        {
            flags |= 4;
            onPause();
        }
    }

    /**
     * Must run once before anything else. It records the size before full-screen mode so run() can
     * notice the change, then starts the game thread; running stays false until initGame completes
     * on that thread.
     */
    public void start(AppMain app)
    {
        this.app = app;
        instance = this;
        graphics = null;
        redrawFlag = 0;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        setFullScreenMode(true);
        sizeChanged(getWidth(), getHeight());
        running = false;
        thread = new Thread(this);
        thread.start();
    }

    /**
     * A size change only requests a blank repaint; the view layout is computed once, in initGame.
     */
    protected void sizeChanged(int arg0, int arg1)
    {
        setPaintMode(0);
    }

    /**
     * Runs once on the game thread, and the order matters. Fonts come first because switchMode(0)
     * subtracts the small font's baseline for the soft key bar. The data file's table of contents
     * comes before any image load. The save record is opened before loadSettings reads the
     * language from it.
     */
    private void initGame()
    {
        pendingState = -1;
        flags = 0;
        frameCounter = 0;
        transitionMode = 0;
        stateStack = new int[4][32];
        stackTop = 0;
        currentFrame = stateStack[stackTop];

        // Frame 0 starts with no state (-1), so the leave call in the first switchState falls to
        // the default case.
        currentFrame[ 0] = -1;
        currentFrame[ 2] =  0;
        currentFrame[ 3] =  0;
        currentFrame[ 4] =  0;
        currentFrame[ 5] =  0;

        initFonts(0);
        switchMode(0,0);
        updateSoftKeys(0,0,0);
        setPaintMode(0);

        updateKeys(0);
        readResource(0,0);
        readResource(2,0);

        openSave(32);

        loadSettings(0);

        clearImages();
        resetView();
        clearColor();

        // 0x40 asks paint to draw.
        flags |= 0x240;

        // Boot state 1 moves to the language screen on its first update.
        switchState(1);
        running = true;
    }

    /**
     * Runs on the platform's paint thread and also carries the game logic. Each call applies a due
     * state change and runs one update step of the current state before any of the drawing checks.
     */
    protected void paint(Graphics g)
    {
        try
        {
            if (running == false) return;

            // Apply a pending state change
            if (pendingState != -1)
            {
                // transitionTicks is post-decremented, so a value of 0 applies the change on this
                // very paint.
                if ((transitionTicks--) <= 0)
                {
                    switchState(pendingState);
                    pendingState = -1;
                }
            }

            handleState(4);

            // Set by setPaintMode(0): this paint only captures the Graphics and draws nothing.
            boolean isClipOff = (flags & 0x80000) != 0;
            this.graphics = g;

            if (isClipOff)
            {
                flags &= ~0x80000;
                return;
            }

            if (instance == null || thread == null) return;

            if ((flags & 4) != 0)
            {
                return;
            }

            // Clears the whole screen with the background colour after a resume, including the
            // area around the view.
            if ((flags & 0x80) != 0)
            {
                switchMode(2, timing[2]);
                flags &= ~0x80;
            }

            g.setFont(fonts[1]);

            // View-local coordinates
            g.translate(viewX-g.getTranslateX(),viewY-g.getTranslateY());

            // Drawing happens only when a draw was requested, but the soft key bar is still
            // painted whenever its labels changed.
            if ((flags & 0x40) != 0)
            {
                currentClip[0] = 0;
                currentClip[1] = 0;
                currentClip[2] = viewWidth;
                currentClip[3] = viewHeight;
                g.setClip(0, 0, viewWidth, viewHeight);
                drawScreen(g);
                // Loading overlay drawn on top while flag 1 is set.
                if ((flags & 1) != 0) drawTransition(g);
            }
            paintSoftKeys(g);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * The game thread. It waits for full-screen mode to change the height, initialises the game,
     * then loops forever at about 80 ms per frame.
     */
    public void run()
    {
        long startTime = System.currentTimeMillis();
        // One millisecond earlier, so the first frameMillis is never zero.
        long lastTime = System.currentTimeMillis() - 1L;

        // Wait up to 10 s for the full screen size to take effect
        while (canvasHeight == getHeight() && System.currentTimeMillis() - startTime <= 10000L)
        {
        }

        final int frameMs = 80;

        initGame();
        Thread.currentThread().setPriority(Thread.MIN_PRIORITY);

        try
        {
            frameMillis = (int)(System.currentTimeMillis() - lastTime);

            while (true)
            {
                long frameStart = System.currentTimeMillis();
                frameMillis = (int)(frameStart - lastTime);

                // Caps the step after a stall so timers and the cutscene clock don't jump; a 500
                // ms gap counts as 160.
                if (frameMillis > 160)
                {
                    frameMillis = 160;
                }

                lastTime = frameStart;
                // Latches this frame's key edges before the paint that reads them.
                updateKeys(2);
                flags |= 0x40;
                repaint();

                // Measures only the poll and the repaint request, since repaint() queues a paint
                // without waiting for it.
                timing[1] = (int)(System.currentTimeMillis() - frameStart);

                if (timing[1] < frameMs)
                {
                    int sleepMs = frameMs - timing[1];
                    if (sleepMs > frameMs) sleepMs = frameMs;
                    if (sleepMs >= 0) Thread.sleep(sleepMs);
                }

                // Set by the main menu's fifth entry. The prompt screen is shown from this thread,
                // after clearing the keys.
                if (promptRequested)
                {
                    promptRequested = false;
                    updateKeys(5);
                    repaint();
                    // -6 and -7 are the soft key codes also used by keyPressed.
                    new PromptScreen(app, -6, -7, Font.SIZE_SMALL, Font.STYLE_BOLD, 10, 1, 10, text.getLanguage()).show(this);
                    repaint();
                }
            }
        } catch (Exception e) {}
    }

    public void quit()
    {
        app.exit();
    }

    /** mode 0 computes the layout, mode 2 clears the screen with the given color */
    void switchMode(int mode, int color)
    {
        // Example: a 176x208 canvas with a small-font baseline of 13 gives screenHeight 208 - 15 =
        // 193, viewX (176 - 112) / 2 = 32 and viewY (193 - 120) / 2 = 36.
        if (mode == 0)
        {
            viewWidth = 112;
            viewHeight = 120;
            maxDrawX = 224;
            maxDrawY = 240;

            screenWidth = getWidth();
            screenHeight = getHeight();
            flags |= 0x800;
            screenHeight -= fontBaseline[0] + 2;
            viewX = (screenWidth - viewWidth) / 2;
            viewY = (screenHeight - viewHeight) / 2;
        }
        else if (mode == 2)
        {
            // Saves the caller's clip so the full-screen fill doesn't change what later drawing
            // may touch.
            int clipX = graphics.getClipX();
            int clipY = graphics.getClipY();
            int clipW = graphics.getClipWidth();
            int clipH = graphics.getClipHeight();
            graphics.clipRect(0, 0, screenWidth, screenHeight);
            saveClip(graphics);
            setFullClip(graphics);
            graphics.setColor(color);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            restoreClip(graphics);
            // Intersecting with the saved rectangle gives back the caller's clip after
            // restoreClip.
            graphics.clipRect(clipX, clipY, clipW, clipH);
        }
    }

    /**
     * Mode 0 builds the three fonts and their metrics; mode 1 drops the font array.
     */
    int initFonts(int mode)
    {
        int result = 0;

        if (mode == 0)
        {
            int fontSize[] = {Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE};

            for (int i = 0; i < 3; i++)
            {
                fonts[i] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize[i]);
                fontHeight[i] = fonts[i].getHeight();

                fontCharWidth[i] = fonts[i].stringWidth("#");

                fontBaseline[i] = fonts[i].getBaselinePosition();

                // Some devices report a baseline beyond the height, or a descent over half the
                // height. In that case the baseline is taken as the full height, which gives a
                // descent of 0.
                if (fontHeight[i] < fontBaseline[i] || fontHeight[i] - fontBaseline[i] > fontHeight[i] / 2)
                {
                    fontBaseline[i] = fontHeight[i];
                }

                fontDescent[i] = fontHeight[i] - fontBaseline[i];
            }
        }
        else if (mode == 1)
        {
            fonts = null;
        }
        return result;
    }

    /**
     * State 0 asks for a blank paint and, if a Graphics was captured, clears the screen to
     * palette[0] and clips to the view; state 1 drops the captured Graphics.
     */
    int setPaintMode(int state)
    {
        int result = 0;

        if (state == 0)
        {
            graphics = null;
            flags |= 0x80000;
            flags |= 0x40;
            // repaint() only queues a paint, so graphics is usually still null here and the method
            // returns; the fill below runs only if a paint captured a Graphics in between.
            repaint();
            if (graphics == null) return result;
            timing[2] = palette[0];
            graphics.setColor(timing[2]);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.clipRect(viewX, viewY, viewWidth, viewHeight);
        }
        else if (state == 1)
        {
            if (graphics != null)
            {
                graphics = null;
            }
        }
        return result;
    }

    /**
     * Sets the clip to the usable screen, soft key bar excluded, both on the Graphics and in
     * currentClip.
     */
    void setFullClip(Graphics g)
    {
        currentClip[0] = 0;
        currentClip[1] = 0;
        currentClip[2] = screenWidth;
        currentClip[3] = screenHeight;
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * There is one save slot, so saveClip calls must not nest; drawMenu and switchMode each pair
     * this with restoreClip.
     */
    void saveClip(Graphics g)
    {
        savedClip[0] = g.getClipX();
        savedClip[1] = g.getClipY();
        savedClip[2] = g.getClipWidth();
        savedClip[3] = g.getClipHeight();
    }

    void restoreClip(Graphics g)
    {
        currentClip[0] = savedClip[0];
        currentClip[1] = savedClip[1];
        currentClip[2] = savedClip[2];
        currentClip[3] = savedClip[3];
        g.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    }

    /**
     * Text rendering with alignment, optional background and shadow.
     * Option bits: 0x10 coordinates already in screen units, 4 center, 2 right,
     * 8 vertical center, 1 bottom, 0x40 shadow.
     */
    private void drawText(Graphics g, String text, int x, int y,
                          int textColor, int bgColor, int option)
    {
        // Coordinates come in double-resolution units unless bit 0x10 is set; halving maps them to
        // screen pixels.
        if ((option & 0x10) == 0) {x = x>>1; y = y>>1;}
        int textWidth = fonts[1].stringWidth(text);

        if ((option & 4) != 0)
        {
            x -= textWidth >> 1;
        }
        else if ((option & 2) != 0)
        {
            x -= textWidth;
        }

        if ((option & 8) != 0)
        {
            y -= fontHeight[1] >> 1;
        }
        else if ((option & 1) != 0)
        {
            y -= fontHeight[1];
        }
        if (bgColor != -1)
        {
            g.setColor(bgColor);
            g.fillRect(x, y, textWidth, fontHeight[1]);
        }
        // The shadow is drawn one pixel down and right, in black, before the text itself.
        if ((option & 0x40) != 0)
        {
            g.setColor(palette[0]);
            g.drawString(text, x+1, y+1, Graphics.TOP|Graphics.LEFT);
        }
        g.setColor(textColor);
        g.drawString(text, x, y, Graphics.TOP|Graphics.LEFT);
    }

    /** Draws a part of an image in double resolution coordinates, clipped to the drawable area */
    private void drawImageClipped(Graphics g, Image image, int x, int y,
                                  int ox, int oy, int w, int h, int option)
    {
        // Anchor bits as in drawText (4 centre, 2 right, 8 middle, 1 bottom), applied before any
        // trimming.
        if ((option & 4) != 0)
        {
            x -= w / 2;
        }
        else if ((option & 2) != 0)
        {
            x -= w;
        }

        if ((option & 8) != 0)
        {
            y -= h / 2;
        }
        else if ((option & 1) != 0)
        {
            y -= h;
        }

        int clipSx = ox;
        int clipSy = oy;

        // Trimming the left or top edge moves the source start by the same amount, so the visible
        // part stays aligned; the right and bottom edges only shrink. Example: x = -6 with w = 18
        // becomes x = 0, w = 12 and a source start 6 further right.
        if (x < 0)
        {
            clipSx += -x;
            w -= -x;
            x = 0;
        }
        if (x + w > maxDrawX)
        {
            w -= x + w - maxDrawX;
        }

        if (y < 0)
        {
            clipSy += -y;
            h -= -y;
            y = 0;
        }
        if (y + h > maxDrawY)
        {
            h -= y + h - maxDrawY;
        }

        // Everything is halved from here on, so odd values lose half a pixel.
        if (w > 0 && h > 0)
        {
            currentClip[0] = x>>1;
            currentClip[1] = y>>1;
            currentClip[2] = w>>1;
            currentClip[3] = h>>1;
            g.setClip(x>>1, y>>1, w>>1, h>>1);
            // The whole image is placed so that the source point lands on the clip origin; the
            // clip hides the rest of the sheet.
            g.drawImage(image, (x-clipSx)>>1, (y-clipSy)>>1, Graphics.TOP|Graphics.LEFT);
        }
    }

    /**
     * Uses the same anchoring as drawImageClipped, but in screen pixels and without trimming to
     * the drawable area.
     */
    private void drawImageAnchored(Graphics g, Image image, int x, int y,
                                   int sx, int sy, int width, int height, int anchor)
    {
        if ((anchor & 4) != 0)
        {
            x -= width / 2;
        }
        else if ((anchor & 2) != 0)
        {
            x -= width;
        }
        if ((anchor & 8) != 0)
        {
            y -= height / 2;
        }
        else if ((anchor & 1) != 0)
        {
            y -= height;
        }

        currentClip[0] = x;
        currentClip[1] = y;
        currentClip[2] = width;
        currentClip[3] = height;

        g.setClip(x, y, width, height);
        g.drawImage(image, x - sx, y - sy, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Mode 0 clears all slots and imageBase, modes 1 and 4 release every image, mode 2 loads image
     * id if it is missing (returning 1 when it was already loaded), and mode 3 releases one image.
     */
    int manageImages(int mode, int id)
    {
        int result = 0;

        if (mode == 0)
        {
            for (int i = 0; i < 256; i++) images[i] = null;
            imageBase = 0;
        }
        else if(mode == 1)
        {
            manageImages(4,0);
        }
        else if (mode == 2)
        {
            // Gives the collector a chance to free released images before the new allocation.
            Thread.yield();
            System.gc();
            Thread.yield();

            if (images[id] != null)
            {
                return 1;
            }

            result = 0;

            // Length of entry id in group 1 of data file 0. A positive length means the PNG bytes
            // are packed inside the data file.
            int size = groupLengths[0][1][id];

            if(size > 0)
            {
                try
                {
                    // Command 7 seeks to group 7 - 6 = 1 of file 0, entry id.
                    readResource(7, id);
                    byte[] buffer = new byte[size];
                    readFully(buffer);
                    images[id] = Image.createImage(buffer, 0, buffer.length);

                    // Drops the in-memory stream used for this image.
                    readResource(4, 0);
                }
                catch (Exception e)
                {
                    result = 0;
                }
            }
            else
            {
                try
                {
                    // A zero length loads the PNG named in row 1 of resourceNames, shifted by
                    // imageBase.
                    images[id] = Image.createImage(resourceNames[1][id + imageBase]);
                }
                catch (Exception e)
                {
                }
            }
        }
        else if (mode == 3)
        {
            images[id] = null;
        }
        else if (mode == 4)
        {
            for (int i = 0; i < 256; i++)
            {
                manageImages(3, i);
            }
        }
        return result;
    }

    /** Opens the record store and loads the save record, creating it if missing */
    void openSave(int recordSize)
    {
        // Opening with create set to true makes the store if it does not exist.
        saveSize = recordSize;
        saveData = new byte[saveSize];

        try
        {
            RecordStore store = RecordStore.openRecordStore("REC", true);

            // First run: add a zeroed 32-byte record and keep its id.
            if (store.getNumRecords() == 0)
            {
                saveData = new byte[32];

                for (int i = 0; i < saveData.length; i++)
                {
                    saveData[i] = 0;
                }
                recordId = store.addRecord(saveData, 0, saveData.length);
            }
            else
            {
                // Otherwise use the first record the enumeration returns.
                recordId = store.enumerateRecords(null, null, false).nextRecordId();
                saveData = store.getRecord(recordId);
            }
            store.closeRecordStore();
        } catch (Exception e)
        {
        }
    }

    /**
     * Size 4 writes a big-endian int at offset + index * 4; any other size writes one byte at
     * offset + index. Example: 30000 at offset 16 stores 00 00 75 30 in bytes 16..19. Only memory
     * changes; flushSave persists it.
     */
    void writeSaveValue(int offset, int index, int value, int size)
    {
        if (size == 4)
        {
            offset += index * 4;
            saveData[offset + 0] = (byte)((value >> 24) & 0xFF);
            saveData[offset + 1] = (byte)((value >> 16) & 0xFF);
            saveData[offset + 2] = (byte)((value >> 8) & 0xFF);
            saveData[offset + 3] = (byte)(value & 0xFF);
        }
        else
        {
            saveData[offset + index] = (byte)(value & 0xFF);
        }
    }

    /**
     * Writes the whole in-memory record back. Flag 0x20 suppresses the write, and store errors are
     * ignored.
     */
    void flushSave()
    {
        if ((flags & 0x20) != 0)
        {
            return;
        }
        try
        {
            RecordStore store = RecordStore.openRecordStore("REC", false);
            store.setRecord(recordId, saveData, 0, saveData.length);
            store.closeRecordStore();
        } catch (Exception e)
        {
        }
    }

    /**
     * Inverse of writeSaveValue. A single byte comes back sign-extended, so a stored 0xFF reads as
     * -1.
     */
    int readSaveValue(int offset, int index, int size)
    {
        if (size == 4)
        {
            offset += index * 4;

            return (saveData[offset + 0] & 0xff) << 24 |
                   (saveData[offset + 1] & 0xff) << 16 |
                   (saveData[offset + 2] & 0xff) << 8 |
                   saveData[offset + 3] & 0xff;
        }

        return saveData[offset + index];
    }

    /**
     * Type 0 resets the labels, 4 sets one key (left picks the key, right the label index), 5 sets
     * both keys, and 6 fills the localized labels and requests a redraw.
     */
    void updateSoftKeys(int type, int left, int right)
    {
        switch (type)
        {
            case 0: // reset soft key labels to default
                softKeysDirty = false;
                softKeyState[0] = 0;
                softKeyState[1] = 0;
                softKeyLabels[0] = " ";
                softKeyLabels[1] = "OK";
                softKeyLabels[2] = null;
                break;
            case 4: // set one key
                softKeyState[left] = right;
                updateSoftKeys(6, 0, 0);
                break;
            case 5: // set both keys
                softKeyState[0] = left;
                softKeyState[1] = right;
                updateSoftKeys(6, 0, 0);
                break;
            case 6: // fill localized labels and request a redraw
                // Localized labels are filled once, after text exists; before that, only indexes 0
                // and 1 are usable.
                if (softKeyLabels[2] == null && text != null)
                {
                    softKeyLabels[2] = text.softKeyPause;
                    softKeyLabels[3] = text.softKeyBack;
                    softKeyLabels[4] = text.softKeyOk;
                    softKeyLabels[5] = text.softKeyCancel;
                    softKeyLabels[6] = text.softKeyYes;
                    softKeyLabels[7] = text.softKeyNo;
                    softKeyLabels[8] = text.softKeySkip;
                    softKeyLabels[9] = text.softKeySelect;
                    softKeyLabels[10] = text.softKeyExit;
                }
                softKeysDirty = true;
                break;
            default:
                break;
        }
    }

    /**
     * Draws the bar in canvas coordinates under screenHeight. It is black when both keys are
     * blank; otherwise it is grey, with the left label at the left edge and the right label at the
     * right edge. The translation is left at 0,0 and the clip at the whole canvas.
     */
    public void paintSoftKeys(Graphics g)
    {
        if (softKeysDirty)
        {
            softKeysDirty = false;
            int h = this.getHeight();
            int w = this.getWidth();
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            g.setClip(0, 0, w, h);
            g.setFont(fonts[0]);
            // The bar height matches what switchMode(0) subtracted from screenHeight.
            int barHeight = fontBaseline[0] + 2;
            int barY = h - barHeight;
            if (softKeyState[0] == 0 && softKeyState[1] == 0)
            {
                g.setColor(palette[0]);
                g.fillRect(0, barY, w, barHeight);
                return;
            }
            g.setColor(0x888888);
            g.fillRect(0, barY, w, barHeight);
            g.setColor(palette[0]);
            barY++;
            if (softKeyState[0] != 0)
            {
                g.drawString(softKeyLabels[softKeyState[0]], 1, barY, Graphics.TOP|Graphics.LEFT);
            }
            if (softKeyState[1] != 0)
            {
                g.drawString(softKeyLabels[softKeyState[1]], w - 1, barY, Graphics.TOP|Graphics.RIGHT);
            }
        }
    }

    /**
     * Synchronized with the key callbacks. Mode 0 clears the keys and waits for all to be
     * released, 2 polls once per frame, 4 does the same as 0, and 5 clears everything.
     */
    synchronized int updateKeys(int mode)
    {
        int result = 0;

        switch (mode)
        {
        case 0:  // init with auto-wait
            updateKeys(4);
            break;

        case 2:  // poll
            // Merge pending state and handle auto-wait
            int down = pendingKeysDown;
            // A released key drops out of pending only after it was copied into down, so a tap
            // shorter than a frame still counts once.
            pendingKeysDown &= ~pendingKeysUp;
            pendingKeysUp = 0;
            down |= pendingKeysHeld;
            pendingKeysHeld = 0;

            // While flag 0x20000 is set, any key that is down keeps all input suppressed; once
            // none is down the flag clears, and input resumes from the next poll.
            if ((flags & 0x20000) != 0)
            {
                if (down == 0)
                {
                    flags &= ~0x20000;
                }
                else
                {
                    result = down;
                    down = 0;              // suppress keys until all are released
                }
            }

            // Edge detection
            keysPressed  = ~keysHeld & down;
            // Example: 0x1000 held last poll and 0x3000 down now give pressed 0x2000, released 0
            // and held 0x3000.
            keysReleased =  keysHeld & ~down;
            keysHeld     = down;

            // Repeat counters
            keysRepeat = 0;
            for (int i = 0; i < 32; i++)
            {
                if ((keysHeld & (1 << i)) != 0)
                {
                    // Repeat fires on the first held frame (count 0), skips counts 1..7, then
                    // fires on every frame from count 8, the ninth held frame.
                    if ((keyRepeatCounts[i] == 0) || (keyRepeatCounts[i] >= 8))
                    {
                        keysRepeat |= (1 << i);
                    }
                    keyRepeatCounts[i]++;
                }
                else
                {
                    keyRepeatCounts[i] = 0;
                }
            }

            if ((flags & 0x20000) != 0)
            {
                if (result == 0)
                {
                    flags &= ~0x20000;
                }
                else
                {
                    result = 0;
                }
            }
            break;

        case 4:  // clear and wait for release
            // Used at start-up, so a key still held then is ignored until it is released.
            updateKeys(5);
            flags |= 0x20000;
            break;

        case 5:  // clear all state
            keysHeld      = 0;
            keysPressed   = 0;
            keysReleased  = 0;
            pendingKeysHeld    = 0;
            pendingKeysDown    = 0;
            pendingKeysUp    = 0;
            for (int i = 0; i < 32; i++)
            {
                keyRepeatCounts[i] = 0;
            }
            break;

        default:
            break;
        }
        return result;
    }

    /**
     * Maps keys to bits: digits 0..9 to bits 0..9, star 0x400, pound 0x800, up 0x1000, left
     * 0x2000, right 0x4000, down 0x8000, fire 0x10000, left soft key (-6) 0x20000, right soft key
     * (-7) 0x40000.
     */
    protected synchronized void keyPressed(int keyCode)
    {
        if (keyCode == -6)
        {
            pendingKeysDown |= 0x20000;
            return;
        }

        if (keyCode == -7)
        {
            pendingKeysDown |= 0x40000;
            return;
        }

        // A key with a game action sets only that action's bit; digit, star and pound bits are set
        // only for keys without one.
        switch (getGameAction(keyCode))
        {
            case Canvas.UP:
                pendingKeysDown |= 0x1000;
                break;
            case Canvas.LEFT:
                pendingKeysDown |= 0x2000;
                break;
            case Canvas.RIGHT:
                pendingKeysDown |= 0x4000;
                break;
            case Canvas.DOWN:
                pendingKeysDown |= 0x8000;
                break;
            case Canvas.FIRE:
                pendingKeysDown |= 0x10000;
                break;
            default:
                switch (keyCode)
                {
                    case KEY_POUND:
                        pendingKeysDown |= 0x800;
                        break;
                    case KEY_STAR:
                        pendingKeysDown |= 0x400;
                        break;
                    case KEY_NUM0:
                        pendingKeysDown |= 1;
                        break;
                    case KEY_NUM1:
                        pendingKeysDown |= 2;
                        break;
                    case KEY_NUM2:
                        pendingKeysDown |= 4;
                        break;
                    case KEY_NUM3:
                        pendingKeysDown |= 8;
                        break;
                    case KEY_NUM4:
                        pendingKeysDown |= 0x10;
                        break;
                    case KEY_NUM5:
                        pendingKeysDown |= 0x20;
                        break;
                    case KEY_NUM6:
                        pendingKeysDown |= 0x40;
                        break;
                    case KEY_NUM7:
                        pendingKeysDown |= 0x80;
                        break;
                    case KEY_NUM8:
                        pendingKeysDown |= 0x100;
                        break;
                    case KEY_NUM9:
                        pendingKeysDown |= 0x200;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Mirror of keyPressed, recording releases in pendingKeysUp with the same bit layout.
     */
    protected synchronized void keyReleased(int keyCode)
    {
        if (keyCode == -6)
        {
            pendingKeysUp |= 0x20000;
            return;
        }

        if (keyCode == -7)
        {
            pendingKeysUp |= 0x40000;
            return;
        }

        switch (getGameAction(keyCode))
        {
            case Canvas.UP:
                pendingKeysUp |= 0x1000;
                break;
            case Canvas.LEFT:
                pendingKeysUp |= 0x2000;
                break;
            case Canvas.RIGHT:
                pendingKeysUp |= 0x4000;
                break;
            case Canvas.DOWN:
                pendingKeysUp |= 0x8000;
                break;
            case Canvas.FIRE:
                pendingKeysUp |= 0x10000;
                break;
            default:
                switch (keyCode)
                {
                    case KEY_POUND:
                        pendingKeysUp |= 0x800;
                        break;
                    case KEY_STAR:
                        pendingKeysUp |= 0x400;
                        break;
                    case KEY_NUM0:
                        pendingKeysUp |= 1;
                        break;
                    case KEY_NUM1:
                        pendingKeysUp |= 2;
                        break;
                    case KEY_NUM2:
                        pendingKeysUp |= 4;
                        break;
                    case KEY_NUM3:
                        pendingKeysUp |= 8;
                        break;
                    case KEY_NUM4:
                        pendingKeysUp |= 0x10;
                        break;
                    case KEY_NUM5:
                        pendingKeysUp |= 0x20;
                        break;
                    case KEY_NUM6:
                        pendingKeysUp |= 0x40;
                        break;
                    case KEY_NUM7:
                        pendingKeysUp |= 0x80;
                        break;
                    case KEY_NUM8:
                        pendingKeysUp |= 0x100;
                        break;
                    case KEY_NUM9:
                        pendingKeysUp |= 0x200;
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Resource commands: 0 reset, 1/4 close, 2 read table of contents and data,
     * 3 open resource, 5..11 seek to an entry of the data block, 12 read a value.
     */
    int readResource(int command, int index)
    {
        // size doubles as the return value: the entry length after a seek, or the value read by
        // command 12.
        int size = 0;
        int group = 0;
        int file = 0;

        // Bit 0x10 is dropped, so command 22 acts as 6: seek into group 0 of file 0.
        int cmd = command & 0xFFFFFFEF;

        switch (cmd)
        {
            case 0:
                resourceStream = null;
                dataStream = null;
                byteStream = null;
                break;
            case 1:
                readResource(4, 0);
                break;
            case 2:
                try
                {
                    // index picks which data slot (0..2) is filled; the source is the same
                    // resource each time.
                    index &= 0xFFFF;

                    resourceName = "D";
                    readResource(3, 0);

                    // Header layout: type, one skipped int, flags and the group count, then for
                    // each group an entry count followed by offset and length pairs, all 4-byte
                    // ints.
                    fileTypes[index] = readResource(12, 4);
                    readResource(12, 4);
                    fileFlags[index] = readResource(12, 4);

                    groupCounts[index] = readResource(12, 4);

                    groupSizes[index] = new int[groupCounts[index]];

                    groupOffsets[index] = new int[groupCounts[index]][];

                    groupLengths[index] = new int[groupCounts[index]][];

                    int total = 0;

                    for (group = 0; group < groupCounts[index]; group++)
                    {
                        groupSizes[index][group] = readResource(12, 4);

                        groupOffsets[index][group] = new int[groupSizes[index][group]];
                        groupLengths[index][group] = new int[groupSizes[index][group]];

                        for (int i = 0; i < groupSizes[index][group]; i++)
                        {
                            groupOffsets[index][group][i] = readResource(12, 4);
                            groupLengths[index][group][i] = readResource(12, 4);

                            if (groupLengths[index][group][i] > 0)
                            {
                                // total ends at the last listed entry with a non-zero length, so
                                // the block covers every entry only when entries appear in file
                                // order.
                                total = groupOffsets[index][group][i] + groupLengths[index][group][i];
                            }
                        }
                    }

                    // The stream is reopened because parsing the header consumed it; the block is
                    // then read from byte 0, so offsets count from the start of the resource.
                    readResource(4, 0);

                    resourceName = "D";
                    readResource(3, 0);

                    dataBlocks[index] = new byte[total];

                    int bytesRead = 0;
                    int newBytesRead = 0;

                    // read() may return fewer bytes than asked, so it loops until total bytes are
                    // in or the stream ends.
                    while (((newBytesRead = dataStream.read(dataBlocks[index], bytesRead, total - bytesRead)) != -1) && (bytesRead < total))
                    {
                        bytesRead += newBytesRead;
                    }

                    readResource(4, 0);
                }
                catch (Exception e)
                {
                    System.out.println("eFILE_CMD_FAT_INIT Error");
                }
                break;
            case 3:
                try
                {
                    // Loads through the application's class, with the path taken from the archive
                    // root.
                    resourceStream = app.getClass().getResourceAsStream("/" + resourceName);
                    dataStream = new DataInputStream(resourceStream);
                }
                catch (Exception e)
                {
                }
                break;
            case 4:
                try
                {
                    if (dataStream != null)
                    {
                        dataStream.close();
                        dataStream = null;
                    }
                    if (resourceStream != null)
                    {
                        resourceStream = null;
                    }
                    byteStream = null;
                }
                catch (Exception e)
                {
                    dataStream = null;
                    resourceStream = null;
                    byteStream = null;
                }
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
                try
                {
                    if (cmd == 5)
                    {
                        // Command 5 packs the group in bits 24..31, the file in bits 16..23 and
                        // the entry in the low 16 bits. Commands 6..11 mean file 0 with group cmd
                        // - 6. Example: command 7 with index 3 seeks entry 3 of group 1.
                        group = index >> 24 & 0xFF;
                        file = index >> 16 & 0xFF;
                        index &= 0xFFFF;
                    }
                    else
                    {
                        group = cmd - 6;
                        file = 0;
                    }

                    size = groupLengths[file][group][index];
                    // Each seek builds a fresh stream over the whole block and skips forward to
                    // the entry's offset.
                    byteStream = new ByteArrayInputStream(dataBlocks[file], 0, dataBlocks[file].length);
                    dataStream = new DataInputStream(byteStream);
                    dataStream.skip(groupOffsets[file][group][index]);
                }
                catch (Exception e)
                {
                }
                break;
            case 12:
                try
                {
                    // Value size: 4 reads an int, 1 a signed byte, 9 an unsigned byte, and
                    // anything else a signed short.
                    if (index == 4)
                    {
                        size = dataStream.readInt();
                    }
                    else if (index == 1)
                    {
                        size = dataStream.readByte();
                    }
                    else if (index == 9)
                    {
                        size = dataStream.readUnsignedByte();
                    }
                    else
                    {
                        size = dataStream.readShort();
                    }
                }
                catch (Exception e){}
                break;
            default:
                break;
        }

        return size;
    }

    /**
     * Fills the whole buffer from the current stream. Read errors are swallowed, which leaves the
     * rest of the buffer as it was.
     */
    byte[] readFully(byte[] buffer)
    {
        try
        {
            dataStream.readFully(buffer);
        }
        catch (EOFException err)
        {
        }
        catch (IOException ioe)
        {
        }
        catch (Exception e)
        {
        }

        return buffer;
    }

    /** Reads a counted array; bit 0x80 selects a byte count, the rest the element size */
    int[] readIntArray(int readMode)
    {
        int[] result = null;

        try
        {
            int count = 0;

            if ((readMode & 0x80) != 0)
            {
                count = dataStream.readUnsignedByte();
            }
            else
            {
                count = dataStream.readInt();
            }

            // Element size: 4 int, 2 short, 1 signed byte, anything else unsigned byte. Example:
            // readIntArray(0x82) reads a one-byte count n, then n shorts.
            int mode = readMode & 0xFFFFFF7F;
            result = new int[count];

            for (int i = 0; i < count; i++)
            {
                if (mode == 4)
                {
                    result[i] = dataStream.readInt();
                }
                else if (mode == 2)
                {
                    result[i] = dataStream.readShort();
                }
                else if (mode == 1)
                {
                    result[i] = dataStream.readByte();
                }
                else
                {
                    result[i] = dataStream.readUnsignedByte();
                }
            }
        }
        catch (IOException e)
        {
            result = null;
        }
        return result;
    }

    /**
     * Rows are counted with the same 0x80 rule, and each row is a full counted array read with the
     * same mode, so rows may differ in length.
     */
    int[][] read2DArray(int mode)
    {
        int[][] result = null;

        try
        {
            int rows = 0;
            if ((mode & 0x80) != 0)
            {
                rows = dataStream.readUnsignedByte();
            }
            else
            {
                rows = dataStream.readInt();
            }

            result = new int[rows][];

            for (int i = 0; i < rows; i++)
            {
                result[i] = readIntArray(mode);
            }
        }
        catch (IOException e)
        {
            result = null;
        }
        return result;
    }

    /**
     * Empties every image slot and marks all 8 load slots free; it does not touch imageBase.
     */
    void clearImages()
    {
        for (int i = 0; i < 256; i++)
        {
            images[i] = null;
        }

        for (int i = 0; i < 8; i++)
        {
            loadedSlots[i] = -1;
        }
    }

    /**
     * Only sets up the load; stepLoad does the work over several calls.
     */
    void startLoad(int scriptIdx, int loadSlot, int loadStep)
    {
        loadState = 0;
        loadTarget = scriptIdx;
        this.loadSlot = loadSlot;
        loadIndex = 0;
        this.loadStep = loadStep;
    }

    /** Runs the load script in batches of 5 entries; returns 1 when finished */
    int stepLoad()
    {
        if (loadState == 0)
        {
            // The slot already holds this script, so the load is done at once without reloading.
            if (loadedSlots[loadSlot] == loadTarget)
            {
                loadState = -1;
                return 1;
            }
            // Releases the slot's previous script first, so its images can be collected.
            if (loadedSlots[loadSlot] != -1)
            {
                unloadSlot(loadSlot);
            }
            Thread.yield();
            System.gc();
            Thread.yield();

            loadState = 1;

            // Returns after the clean-up, so the first images load on the next call. Example: a
            // 12-entry script takes four calls: clean-up, entries 0-4, entries 5-9, then 10-11 and
            // completion.
            return 0;
        }
        else if (loadState == 1)
        {
            for (int batch = 0; batch < 5; batch++)
            {
                if (loadIndex >= loadScripts[loadTarget].length)
                {
                    loadedSlots[loadSlot] = loadTarget;
                    loadState = -1;
                    return 1;
                }

                // Each entry holds a command in the top byte and an image id in the low 16 bits.
                // Only command 1 (load image) does anything; other commands still advance the
                // progress bar.
                int cmd = loadScripts[loadTarget][loadIndex] >> 24;
                int id = loadScripts[loadTarget][loadIndex] & 0xFFFF;

                Thread.yield();
                System.gc();
                Thread.yield();

                switch (cmd)
                {
                case 1:
                    manageImages(2, id);
                    break;
                default:
                    break;
                }

                loadProgress += loadStep;
                loadIndex++;
            }

            // Repaints between batches so the loading bar moves.
            if (loadStep >= 1)
            {
                flags |= 0x40;
                repaint();
            }

            return 0;
        }
        else
        {
            // Once finished, further calls keep returning 1.
            Thread.yield();
            System.gc();
            Thread.yield();
            return 1;
        }
    }

    /**
     * Releases every image named in the slot's script and marks the slot free; an empty slot is
     * left alone.
     */
    void unloadSlot(int slot)
    {
        if (loadedSlots[slot] == -1)
        {
            return;
        }

        for (int i = 0; i < loadScripts[loadedSlots[slot]].length; i++)
        {
            int cmd = loadScripts[loadedSlots[slot]][i] >> 24;
            int id = loadScripts[loadedSlots[slot]][i] & 0xFFFF;

            switch (cmd)
            {
            case 1:
                manageImages(3, id);
                break;
            default:
                break;
            }
        }

        loadedSlots[slot] = -1;

        Thread.yield();
        System.gc();
        Thread.yield();
    }

    /**
     * Mode 0 reads the language index from save byte 20; mode 3 writes it back and flushes. Only
     * settings[0] goes through here.
     */
    private int loadSettings(int mode)
    {
        int result = 0;

        if(mode == 0)
        {
            settings[0] = readSaveValue(20, 0, 1);
        }
        else if (mode == 3)
        {
            writeSaveValue(20,0, settings[0], 1);
            flushSave();
        }
        return result;
    }

    /**
     * Restores the sprite clip bounds to the whole drawable area and resets the camera values.
     */
    public void resetView()
    {
        clipMinX = 0;
        clipMinY = 0;
        clipMaxX = maxDrawX;
        clipMaxY = maxDrawY;
        resetCamera();
    }

    public void resetCamera()
    {
        cameraX = 0;
        cameraY = 0;
        defaultMask = 0xFFFF;
    }

    /** Draws a sprite frame given in double resolution coordinates, clipped to the clip bounds */
    public void drawSpriteFrame(Graphics g, int x, int y, int frame, int col, int row, int opt, int ofs)
    {
        // A frame row holds image index, source x, y, width and height in double-resolution units;
        // col and row step across the sheet by whole frames.
        int imageIdx = spriteFrames[frame][0];
        int sx = spriteFrames[frame][1];
        int sy = spriteFrames[frame][2];
        int sw = spriteFrames[frame][3];
        int sh = spriteFrames[frame][4];
        sx += col * sw;
        sy += row * sh;

        if ((opt & 4) != 0)
        {
            x -= sw / 2;
        }
        else if ((opt & 2) != 0)
        {
            x -= sw;
        }

        if ((opt & 8) != 0)
        {
            y -= sh / 2;
        }
        else if ((opt & 1) != 0)
        {
            y -= sh;
        }

        // Left and top trimming move the source start along with x and y, so the sprite doesn't
        // slide when partly clipped.
        if (x < clipMinX)
        {
            sx = sx + (clipMinX - x);
            sx += 1;
            sw = sw - (clipMinX - x);
            x = clipMinX;
        }

        if (x + sw > clipMaxX)
        {
            sw -= x + sw - clipMaxX;
        }

        if (y < clipMinY)
        {
            sy = sy + (clipMinY - y);
            sy += 1;
            sh = sh - (clipMinY - y);
            y = clipMinY;
        }

        if (y + sh > clipMaxY)
        {
            sh -= y + sh - clipMaxY;
        }

        // Nothing is drawn once a side is under 2 units, that is under one screen pixel.
        if (sw >> 1 <= 0 || sh >> 1 <= 0)
        {
            return;
        }

        // The results stay in fields, and the clip is left set to this sprite's rectangle.
        drawX   = x>>1;
        drawY   = y>>1;
        drawW   = sw>>1;
        drawH   = sh>>1;
        imageOffsetX = sx>>1;
        imageOffsetY = sy>>1;

        currentClip[0] = drawX;
        currentClip[1] = drawY;
        currentClip[2] = drawW;
        currentClip[3] = drawH;
        g.setClip(drawX, drawY, drawW, drawH);
        g.drawImage(images[imageIdx], drawX - imageOffsetX, drawY - imageOffsetY,
                    Graphics.TOP|Graphics.LEFT);
    }

    /** Draws a sprite frame at screen coordinates without clip bounds */
    public void drawSpriteUnclipped(Graphics g, int x, int y, int frame, int col, int row, int opt, int ofs)
    {
        int imageIdx = spriteFrames[frame][0];
        int sx = spriteFrames[frame][1];
        int sy = spriteFrames[frame][2];
        int sw = spriteFrames[frame][3];
        int sh = spriteFrames[frame][4];
        sx += col * sw;
        sy += row * sh;

        // Coordinates are already screen pixels here, so only the source rectangle is halved, and
        // anchoring uses the halved size.
        int halfSx = sx >> 1;
        int halfSy = sy >> 1;
        int halfW = sw >> 1;
        int halfH = sh >> 1;

        if ((opt & 4) != 0)
        {
            x -= halfW / 2;
        }
        else if ((opt & 2) != 0)
        {
            x -= halfW;
        }

        if ((opt & 8) != 0)
        {
            y -= halfH / 2;
        }
        else if ((opt & 1) != 0)
        {
            y -= halfH;
        }

        drawX = x;
        drawY = y;
        currentClip[0] = drawX;
        currentClip[1] = drawY;
        currentClip[2] = halfW;
        currentClip[3] = halfH;
        g.setClip(drawX, drawY, halfW, halfH);
        g.drawImage(images[imageIdx], drawX - halfSx, drawY - halfSy,
                    Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Draws a number right to left with digit sprites. Mode 0x40 draws maxDigits digits,
     * mode 0x20 aligns on maxDigits but draws only the needed digits.
     */
    public int drawNumber(Graphics g, int x, int y, int value, int charWidth, int frame, int maxDigits, int mode, int opt)
    {
        // Values are capped to eight digits.
        if (100000000 <= value)
        {
            value = 99999999;
        }
        int digitCount = 1;
        if (value >= 10000000)
        {
            digitCount = 8;
        }
        else if (value >= 1000000)
        {
            digitCount = 7;
        }
        else if (value >= 100000)
        {
            digitCount = 6;
        }
        else if (value >= 10000)
        {
            digitCount = 5;
        }
        else if (value >= 1000)
        {
            digitCount = 4;
        }
        else if (value >= 100)
        {
            digitCount = 3;
        }
        else if (value >= 10)
        {
            digitCount = 2;
        }
        int endX;
        if ((mode & 0x40) != 0)
        {
            endX = x + charWidth * maxDigits;
            digitCount = maxDigits;
        }
        else if ((mode & 0x20) != 0)
        {
            // The layout uses the requested width while the loop draws only the digits the value
            // needs. Example: drawNumber(g, 110, 61, 1500, 5, 108, 5, 32, 4) gives endX 135,
            // centred to 123, cursor 61, then digits 0, 0, 5, 1 at 56, 51, 46, 41.
            endX = x + charWidth * maxDigits;
            int t = maxDigits;
            maxDigits = digitCount;
            digitCount = t;
        }
        else
        {
            maxDigits = digitCount;
            endX = x + charWidth * maxDigits;
        }
        if ((opt & 4) != 0)
        {
            endX -= digitCount * charWidth / 2;
        }
        else if ((opt & 2) != 0)
        {
            endX -= digitCount * charWidth;
        }

        if ((opt & 8) != 0)
        {
            y -= charWidth / 2;
        }
        else if ((opt & 1) != 0)
        {
            y -= charWidth;
        }
        // Drawing starts at the right edge in screen pixels and steps left 5 pixels per digit
        // whatever charWidth is; digit d uses column d of the given frame.
        int cursorX = endX >> 1;
        int cursorY = y >> 1;
        for (int digits = 0; digits < maxDigits; digits++)
        {
            cursorX -= 5;
            drawSpriteUnclipped(g, cursorX, cursorY, frame, value % 10, 0, 0, 0);
            value /= 10;
        }
        return maxDigits;
    }

    /**
     * Draws ASCII bytes from sprite sheets. Glyph frames come in pairs, and colorOffset picks the
     * second of a pair. Letters span three sheets (A-J, K-T, U-Z), with the column given by the
     * letter's offset in its range. Bytes with no glyph are skipped without moving the cursor.
     */
    public void drawBitmapText(Graphics g, int x, int y, byte[] chars, int colorOffset, int anchor)
    {
        int charIdx = chars.length;
        // Width of the digit frame, in double-resolution units, sets the per-character spacing
        // used for anchoring.
        int charSize = spriteFrames[108 + colorOffset][3];

        if ((anchor & 4) != 0)
        {
            x -= charSize * charIdx / 2;
        }
        else if ((anchor & 2) != 0)
        {
            x -= charSize * charIdx;
        }
        if ((anchor & 8) != 0)
        {
            y -= charSize / 2;
        }
        else if ((anchor & 1) != 0)
        {
            y -= charSize;
        }

        x = x>>1;
        y = y>>1;

        for (int i = 0; i < charIdx; i++)
        {
            int spriteFrame = -1;
            int spriteOffset = 0;
            char c = (char)chars[i];

            if (c >= '0' && c <= '9')
            {
                spriteFrame = 108;
                spriteOffset = c - '0';
            }
            else if (c >= 'A' && c <= 'Z')
            {
                if (c >= 'U')
                {
                    spriteFrame = 118;
                    spriteOffset = c - 'U';
                }
                else if (c >= 'K')
                {
                    spriteFrame = 116;
                    spriteOffset = c - 'K';
                }
                else
                {
                    spriteFrame = 114;
                    spriteOffset = c - 'A';
                }
            }
            else if ((spriteOffset = " &:;<^{+".indexOf(c)) >= 0)
            {
                spriteFrame = 110;
            }
            else if ((spriteOffset = "!.".indexOf(c)) >= 0)
            {
                spriteFrame = 112;
            }

            if (spriteFrame != -1)
            {
                drawSpriteUnclipped(g, x, y, spriteFrame + colorOffset, spriteOffset, 0, 0, 0);
                // Each glyph advances 5 screen pixels.
                x += 5;
            }
        }
    }

    /**
     * Must be read at its place in the data sequence, right after the two load-script tables.
     */
    public void loadSpriteTable()
    {
        spriteFrames = read2DArray(2);
    }

    /** Loading screen and progress bar */
    private void drawTransition(Graphics g)
    {
        // Full-screen loading (types 2 and 3) blacks out the screen and draws the loading text
        // first; option 21 is 0x10 screen units, 4 centred and 1 bottom.
        if (transitionType == 3 || transitionType == 2)
        {
            g.translate(-g.getTranslateX(), -g.getTranslateY());
            setFullClip(g);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(0xFEFEFE);
            drawText(g, text.loadingText, screenWidth / 2, screenHeight * 55 / 100, palette[7], -1, 21);
        }

        int x = screenWidth * 10 / 100;
        int y = screenHeight * 60 / 100;
        int w = screenWidth * 80 / 100;
        int h = screenHeight * 6 / 100;
        // Example: w = 140 at loadProgress 2048 fills 70 pixels.
        int filledWidth = loadProgress * w / 4096;
        if (filledWidth > w) filledWidth = w;
        setFullClip(g);
        g.setColor(0x141941);
        g.fillRect(x - 1, y - 1, w + 2, h + 2);
        g.setColor(0x63FF42);
        g.fillRect(x, y, filledWidth, h);

        // Puts back the view translation and clip that paint set before drawScreen.
        g.translate(viewX-g.getTranslateX(),viewY-g.getTranslateY());

        currentClip[0] = 0;
        currentClip[1] = 0;
        currentClip[2] = viewWidth;
        currentClip[3] = viewHeight;

        g.setClip(0, 0, viewWidth, viewHeight);
    }

    /** Game event dispatcher */
    int runEvent(int eventId, int subId, int param)
    {
        // Only event 1/5 (1 once the stage images are ready) and event 6 (the pellet's super bit)
        // return a non-zero value.
        int callResult = 0;

        if (eventId == 0)
        {
            if (subId == 0)
            {
                // The high score is a 4-byte int at save offset 16.
                hiScore = readSaveValue(16, 0, 4);
            }
        }
        else if (eventId == 1)
        {
            if (subId == 0)    // new game
            {
                // The start value gives the level, and modulo 16 the stage layout.
                stageNumber = (param & 0xFFFF) % 16;
                levelNumber = param & 0xFFFF;

                bonusStage = 0;

                score = 0;
                foodValue = 10;
                cutsceneId = 0;
                lives = 3;
                stageStarted = 0;
                extraLifeScore = 30000;
            }
            else if (subId == 1)    // game end: store the high score
            {
                // Writes only when this session's best beats the stored one.
                if(hiScore > readSaveValue(16, 0, 4))
                {
                    writeSaveValue(16, 0, hiScore, 4);
                    flushSave();
                }
            }
            else if (subId == 4)    // stage setup
            {
                currentStage = stageNumber;
                currentLevel = levelNumber;

                // stageDefs fields used here and below: [0] image script, [2] maze image, [4]
                // key-door row, [5] food sprite, [6] door style, [7] bonus stage, [8] cutscene,
                // [9] and [10] speed-up counts, [11] release row, [12] player speed, [13] ghost
                // speed.
                bonusStage = stageDefs[stageNumber][7];
                if (bonusStage == 1)
                    bonusCountdown = 20000;
                bonusPerfect = 0;
                specialFoodEaten = 0;
                cutsceneId = stageDefs[stageNumber][8];
                resetBonusState(1);
                // Each maze row takes 52 mapCells entries and each cell two. Cell (x, y) reads
                // entry i = 1 + 52y + 2x for bits 0-2, entry i + 25 for bits 3-5, and entry i +
                // 26, where a 9 marks a slow cell with 0x80.
                int gridIdx = 1;

                for (int y = 0; y < 13; y++)
                {
                    for (int x = 0; x < 13; x++)
                    {
                        // Cell layout: bits 0-2 and 3-5 wall codes, 6 bonus star, 7 slow cell,
                        // 8-13 horizontal door id, 14-19 vertical door id, 20-24 food id, 25-28
                        // key id, 29-31 pellet id.
                        mazeGrid[y][x] = mapCells[gridIdx] | mapCells[gridIdx + 26 - 1] << 3;
                        if (mapCells[gridIdx + 26] == 9)
                            mazeGrid[y][x] |= 0x80;

                        gridIdx += 2;
                    }

                    gridIdx += 26;
                }

                for (int i = 0; i < foodCells.length; i++)
                {
                    foodStates[i][0] = 1;
                    // The food index goes to bits 20-24 of its cell, so only ids 1..31 can be
                    // found again.
                    int x = foodCells[i] & 0xFF;
                    int y = foodCells[i] >> 8 & 0xFF;
                    foodStates[i][1] = x;
                    foodStates[i][2] = y;
                    mazeGrid[y][x] |= i << 20;

                    // Sprite position in maze units. The <<12 >>12 pair keeps the low 20 bits
                    // sign-extended, -18 is the one-tile draw offset used for all objects, and +4
                    // centres the smaller sprite in the 18-unit cell. Example: x = 3 gives 54 - 18
                    // + 4 = 40.
                    int spriteX = (foodStates[i][1] * 18 << 12 >> 12) - 18 + 4;
                    int spriteY = (foodStates[i][2] * 18 << 12 >> 12) + 4;

                    foodStates[i][3] = spriteX;
                    foodStates[i][4] = spriteY;

                    // Food sprite frames start at 1, and the stage picks which one.
                    int displayType = 1 + stageDefs[stageNumber][5];
                    foodStates[i][5] = displayType;
                }

                // Entry 0 has id 0, which the grid reads as no food, so it is never eaten and is
                // left out of the count.
                foodLeft = foodCells.length - 1;

                for (int i = 0; i < pelletCells.length; i++)
                {
                    pelletStates[i][0] = 1;
                    int x = pelletCells[i] & 0xFF;
                    // Pellet ids go to bits 29-31, so only ids 1..7 are reachable.
                    int y = pelletCells[i] >> 8 & 0x7f;
                    int isSuper = pelletCells[i] >> 15 & 1;
                    pelletStates[i][1] = x;
                    pelletStates[i][2] = y;
                    pelletStates[i][3] = isSuper;
                    pelletStates[i][7] = 0;
                    mazeGrid[y][x] |= i << 29;

                    int spriteX = (pelletStates[i][1] * 18 << 12 >> 12) - 18 + 2;
                    int spriteY = (pelletStates[i][2] * 18 << 12 >> 12) + 2;
                    pelletStates[i][4] = spriteX;
                    pelletStates[i][5] = spriteY;

                    // Frames 19 and 20 are the normal and super pellet sprites.
                    pelletStates[i][6] = (pelletStates[i][3] == 0) ? 19 : 20;
                }

                pelletsLeft = pelletCells.length - 1;

                for (int i = 0; i < keyCells.length; i++)
                {
                    keyStates[i][0] = 1;
                    int x = keyCells[i] & 0xFF;
                    int y = keyCells[i] >> 8 & 0xFF;

                    keyStates[i][1] = x;
                    keyStates[i][2] = y;
                    // Key ids use bits 25-28.
                    mazeGrid[y][x] |= i << 25;

                    int spriteX = (keyStates[i][1] * 18 << 12 >> 12) - 18 + 4;
                    int spriteY = (keyStates[i][2] * 18 << 12 >> 12) + 4;
                    keyStates[i][3] = spriteX;
                    keyStates[i][4] = spriteY;
                    keyStates[i][5] = 18;
                }

                for (int i = 0; i < doorCells.length; i++)
                {
                    int x = doorCells[i] & 0xFF;
                    // Bit 15 picks the grid field (horizontal doors in bits 8-13, vertical doors
                    // in 14-19), and bit 14 clear shifts the sprite by 2 units across the wall.
                    int y = doorCells[i] >> 8 & 0x3F;
                    int vertical = doorCells[i] >> 15 & 1;
                    int orientation = doorCells[i] >> 14 & 1;

                    doorStates[i][0] = 1;
                    doorStates[i][1] = x;
                    doorStates[i][2] = y;
                    doorStates[i][3] = 0;
                    doorStates[i][7] = vertical;

                    if (vertical == 0)
                    {
                        mazeGrid[y][x] |= i << 8;
                    }
                    else
                    {
                        mazeGrid[y][x] |= i << 14;
                    }

                    int posX = (doorStates[i][1] * 18 << 12 >> 12) - 18;
                    int posY = doorStates[i][2] * 18 << 12 >> 12;

                    if (vertical == 0)
                    {
                        posX += 4;

                        if (orientation == 0)
                        {
                            posY += 2;
                        }
                    }
                    else
                    {
                        posY += 4;

                        if (orientation == 0)
                        {
                            posX += 2;
                        }
                    }
                    doorStates[i][4] = posX;
                    doorStates[i][5] = posY;

                    // Sprite frames start at 120 for horizontal doors and 126 for vertical ones,
                    // two per door style; doorStates[3] (1 once broken) is added when drawn.
                    int spriteBase = ((vertical == 0) ? 120 : 126) + stageDefs[stageNumber][6] * 2;
                    doorStates[i][6] = spriteBase;
                }
                // The round reset places the actors; levelStep 0 starts the image loading driven
                // by event 1/5.
                runEvent(1, 9, 0);
                levelStep = 0;
            }
            else if (subId == 5)    // load stage images step by step
            {
                callResult = 0;
                // Each call advances as far as the loads allow. A step whose script is already in
                // its slot finishes in the same call, so a later stage may pass several steps at
                // once.
                if (levelStep == 0)
                {
                    Thread.yield();
                    System.gc();
                    Thread.yield();

                    // Script 16 goes into slot 4, then script 4 into slot 2, then the stage's own
                    // script into slot 3, adding 96, 96 and 256 progress per entry.
                    startLoad(16, 4, 96);
                    levelStep++;
                }

                if (levelStep == 1 && stepLoad() == 1)
                {
                    Thread.yield();
                    System.gc();
                    Thread.yield();

                    startLoad(4, 2, 96);
                    levelStep++;
                }

                if (levelStep == 2 && stepLoad() == 1)
                {
                    Thread.yield();
                    System.gc();
                    Thread.yield();

                    startLoad(stageDefs[stageNumber][0], 3, 256);
                    levelStep++;
                }

                if (levelStep == 3 && stepLoad() == 1)
                {
                    levelStep++;
                }

                if (levelStep == 4)
                {
                    // The stage's background image plus image 12, which stage-clear drawing
                    // alternates with it.
                    setMazeImages(images[stageDefs[stageNumber][2]], images[12]);
                    loadProgress = 4096;
                    flags |= 0x40;
                    repaint();
                    callResult = 1;
                }
            }
            else if (subId == 6)    // advance to the next stage
            {
                // Food value grows by 10 per stage up to 160; stages wrap after 15, and the level
                // stops at 98.
                foodValue += 10;
                if (foodValue > 160)
                    foodValue = 160;

                stageNumber++;
                stageNumber %= 16;
                if (levelNumber < 98)
                    levelNumber++;
            }
            else if (subId == 9)    // reset actors for a new round
            {
                // A full redraw with all dirty marks cleared, since the field starts over.
                redrawFlag = 1;
                dirtyRows = new int[13];
                for (int row = 0; row < 13; row++) dirtyRows[row] = 0;
                gameState = 0;
                stateElapsed = 0;
                stateTicks = 0;
                freezeTicks = 0;
                popupIndex = -1;
                lastSoundId = -1;
                ghostEatCount = 0;
                releaseTimer = 0;
                releaseStep = 0;
                speedUps = 0;

                int ghostSpeed;
                int playerSpeed;
                if (stageNumber < 16)
                {
                    releaseRow = stageDefs[stageNumber][11];
                    speedUpAt1 = stageDefs[stageNumber][9];
                    speedUpAt2 = stageDefs[stageNumber][10];
                    ghostSpeed = stageDefs[stageNumber][13];
                    playerSpeed = stageDefs[stageNumber][12];
                }
                else
                {
                    releaseRow = stageDefs[15][11];
                    speedUpAt1 = stageDefs[15][9];
                    speedUpAt2 = stageDefs[15][10];
                    ghostSpeed = stageDefs[15][13];
                    playerSpeed = stageDefs[15][12];
                }

                // Clears the game-over, caught, life-lost and stage-cleared bits (0x78000000).
                flags &= 0x87ffffff;

                resetBonusState(0);
                initPlayer(playerSpeed);

                // Start positions in 20.12, where one tile is 18 << 12 = 73728. Ghost 0 starts at
                // tile (6, 2), ghost 1 at (5, 3), ghost 2 at (7, 3) and ghost 3 at (6, 4), each at
                // the cell-centre offset 11. Example: 487424 >> 12 = 119 = 6 * 18 + 11.
                ghostStates[0][1] = 487424;
                ghostStates[0][2] = 192512;
                ghostStates[0][5] =  1;

                ghostStates[1][1] = 413696;
                ghostStates[1][2] = 266240;
                ghostStates[1][5] =  1;

                ghostStates[2][1] = 561152;
                ghostStates[2][2] = 266240;
                ghostStates[2][5] =  3;

                ghostStates[3][1] = 487424;
                ghostStates[3][2] = 339968;
                ghostStates[3][5] =  1;

                for (int id = 0; id < 4; id++)
                {
                    // Body frames 27, 30, 33 and 36 by ghost, eyes 40, frightened 39.
                    ghostStates[id][16] = 27 + id * 3;
                    ghostStates[id][17] = 40;
                    ghostStates[id][18] = 39;

                    // Draw position is the pixel coordinate less one tile, the same offset the
                    // objects use.
                    ghostStates[id][3] = (ghostStates[id][1] >> 12) - 18;
                    ghostStates[id][4] = ghostStates[id][2] >> 12;

                    ghostStates[id][19] = 1;
                    // Each later ghost is slower by 256, that is 1/16 unit per frame.
                    ghostStates[id][6] = ghostSpeed - 256 * id;

                    ghostStates[id][21] = 0;
                    ghostStates[id][20] = 0;
                    // All ghosts start in scatter mode; ghosts 1 to 3 also start in the house
                    // (0x10) until released.
                    ghostStates[id][20] |= 0x80;
                    if (id != 0) ghostStates[id][20] |= 0x10;
                }
            }
            else if (subId == 8)    // per-frame game update
            {
                // After an eat or a catch, the whole update pauses for freezeTicks frames.
                if (freezeTicks > 0)
                {
                    freezeTicks--;
                    return 0;
                }

                int lastState = gameState;

                switch (gameState)
                {
                    case 0:    // start jingle
                        if (stateElapsed == 0)
                        {
                            if (stageStarted == 0)
                            {
                                soundPlayer.playSound(0, true);
                                stageStarted = 1;
                            }
                            else if (bonusStage == 1)
                            {
                                soundPlayer.playSound(1, true);
                            }
                        }
                        // The start and ready phases last 2000 and 2500 ms by stateElapsed, which
                        // resets on every state change.
                        if (stateElapsed >= 2000)
                        {
                            gameState = 1;
                        }
                        break;
                    case 1:
                        if (stateElapsed >= 2500)
                        {
                            gameState = 2;
                        }
                        break;

                    case 2:    // playing
                        updateBonus();
                        movePlayer();
                        if (bonusStage == 0)
                        {
                            int releaseMask = 0;
                            int scatterMode = 0;
                            // A release entry holds the frames to wait in the low byte, a ghost
                            // mask in bits 8-11 and scatter in bit 12; 0 ends the row. Example:
                            // 0x1F0A waits 10 frames, then releases all four ghosts in scatter
                            // mode.
                            if (releaseTable[releaseRow][releaseStep] != 0)
                            {
                                if (releaseTimer >= (releaseTable[releaseRow][releaseStep] & 0xFF))
                                {
                                    releaseTimer = 0;
                                    releaseMask = releaseTable[releaseRow][releaseStep] >> 8 & 0xF;
                                    scatterMode = releaseTable[releaseRow][releaseStep] >> 12 & 1;
                                    releaseStep++;
                                }
                                else
                                {
                                    releaseTimer++;
                                }
                            }

                            // Each threshold fires once, when the remaining count hits it exactly;
                            // the -1 written after it can never match.
                            if (speedUpAt1 == foodLeft + pelletsLeft)
                            {
                                speedUps++;
                                speedUpAt1 = -1;
                            }

                            if (speedUpAt2 == foodLeft + pelletsLeft)
                            {
                                speedUps++;
                                speedUpAt2 = -1;
                            }

                            // Cleared so one ghost may be eaten this frame.
                            eatingFlag = 0;

                            for (int ghostId = 0; ghostId < 4; ghostId++)
                            {
                                if ((releaseMask & 1 << ghostId) != 0)
                                {
                                    ghostStates[ghostId][20] |= 0x40;
                                    if (scatterMode == 0)
                                    {
                                        ghostStates[ghostId][20] &= ~0x80;
                                    }
                                    else
                                    {
                                        ghostStates[ghostId][20] |= 0x80;
                                    }
                                }
                                moveGhost(ghostId);
                            }

                            if (bonusStage == 0)
                            {
                                // Loop sound 16..18 follows the speed-up count, 19 plays during
                                // fright, and the sound is restarted only when the choice changes.
                                int soundId = 16;
                                if (speedUps == 1)
                                {
                                    soundId = 17;
                                }
                                if (speedUps == 2)
                                {
                                    soundId = 18;
                                }
                                if (frightTimer > 0)
                                {
                                    soundId = 19;
                                }
                                if (soundId != lastSoundId)
                                {
                                    lastSoundId = soundId;
                                    soundPlayer.playSound(lastSoundId, true);
                                }
                            }
                        }

                        // The countdown drops by 100 every other update frame, so 20000 lasts 400
                        // frames.
                        if (bonusStage == 1 && (stateTicks & 1) == 0)
                        {
                            bonusCountdown -= 100;
                            if (bonusCountdown < 0)
                            {
                                soundPlayer.stopSound(13);
                                if (lastSoundId != -1)
                                {
                                    soundPlayer.stopSound(lastSoundId);
                                }
                                bonusCountdown = 0;
                                gameState = 3;
                            }
                        }

                        // Everything eaten: in a bonus stage with time left the game goes to state
                        // 6, which turns the remaining countdown into score.
                        if (foodLeft == 0 && pelletsLeft == 0)
                        {
                            soundPlayer.stopSound(13);
                            if (lastSoundId != -1)
                            {
                                soundPlayer.stopSound(lastSoundId);
                            }
                            if (bonusStage == 1 && bonusCountdown > 0)
                            {
                                gameState = 6;
                                bonusPerfect = 1;
                                soundPlayer.playSound(12, true);
                                break;
                            }
                            gameState = 3;
                            break;
                        }

                        // moveGhost sets this flag on contact.
                        if ((flags & 0x10000000) != 0)    // player caught
                        {
                            soundPlayer.stopSound(13);
                            if (lastSoundId != -1)
                            {
                                soundPlayer.stopSound(lastSoundId);
                            }
                            flags &= 0xefffffff;
                            gameState = 4;
                        }
                        break;

                    case 3:    // stage clear
                        if (stateElapsed == 0)
                        {
                            runEvent(1, 7, 0);
                            soundPlayer.playSound(2, true);
                        }

                        // Flag 0x40000000 tells the game state to advance to the next stage.
                        if (stateElapsed >= 3000)
                        {
                            flags |= 0x40000000;
                        }
                        break;

                    case 4:    // player lost
                        if (stateElapsed == 0)
                        {
                            soundPlayer.playSound(10, true);
                        }

                        // After 3 s a life is taken. The life-lost flag makes the game state reset
                        // the round, which sets gameState back to 0, so this runs once.
                        if (stateElapsed > 3000)
                        {
                            lives--;
                            if (lives <= 0)
                            {
                                gameState = 5;
                                break;
                            }
                            drawFlags &= ~0x400;
                            flags |= 0x20000000;
                        }
                        break;

                    case 5:    // game over
                        if (stateElapsed == 0)
                        {
                            soundPlayer.playSound(3, true);
                        }

                        // Flag 0x8000000 makes the game state return to the main menu.
                        if (stateElapsed > 4000)
                        {
                            flags |= 0x8000000;
                        }
                        break;

                    case 6:    // bonus countdown converts to score
                        if (bonusCountdown <= 0)
                        {
                            soundPlayer.stopSound(12);
                            gameState = 3;
                            break;
                        }
                        // Each frame moves 100 from the countdown into the score.
                        bonusCountdown -= 100;
                        runEvent(2, 0, 100);
                        break;

                    default:
                        break;
                }

                // Extra lives come at 30000 and 100000 points; clearing drawFlags bit 0x400 makes
                // the side panel show the new count.
                if (extraLifeScore != 0 && score >= extraLifeScore)
                {
                    soundPlayer.playSound(11, true);
                    lives++;
                    drawFlags &= ~0x400;
                    if (extraLifeScore == 30000)
                    {
                        extraLifeScore = 100000;
                    }
                    else
                    {
                        extraLifeScore = 0;
                    }
                }

                // A changed state restarts both counters; otherwise they add this frame's time and
                // one tick.
                if (gameState != lastState)
                {
                    stateElapsed = 0;
                    stateTicks = 0;
                }
                else
                {
                    stateElapsed += frameMillis;
                    stateTicks++;
                }
            }
        }
        else if (eventId == 2)    // add score
        {
            if (subId == 0)
            {
                score += param;
                if (score > 9999999)
                {
                    score = 9999999;
                }
                if (score > hiScore)
                {
                    hiScore = score;
                }

                // Forces the score bar to be drawn again.
                drawFlags &= ~0x800;
            }
        }
        else if (eventId == 3)    // food eaten
        {
            if (subId == 0)
            {
                foodStates[param][0] = 0;
                // Clears the food id (bits 20-24) from its cell.
                mazeGrid[foodStates[param][2]][foodStates[param][1]] &= 0xfe0fffff;
                soundPlayer.playSound(6, false);
                runEvent(2, 0, foodValue);

                if (param == 25)
                {
                    specialFoodEaten = 1;
                }
                foodLeft--;
            }
        }
        else if (eventId == 4)    // door opened or broken
        {
            if (subId == 0)
            {
                // Subevent 0 removes the door, as when a key opens it. Subevent 1 marks it broken
                // by a super player: it is still drawn, with the broken frame, but no longer
                // blocks.
                doorStates[param][0] = 0;
                markDirty(doorStates[param][4], doorStates[param][5], 1);
            }

            if (subId == 1)
            {
                doorStates[param][3] = 1;
                runEvent(2, 0, 200);
                soundPlayer.playSound(7, true);
                markDirty(doorStates[param][4], doorStates[param][5], 1);
            }
        }
        else if (eventId == 5)    // key eaten, opens its doors
        {
            if (subId == 0)
            {
                keyStates[param][0] = 0;
                mazeGrid[keyStates[param][2]][keyStates[param][1]] &= 0xe1ffffff;

                soundPlayer.playSound(5, true);
                runEvent(2, 0, 50);
                // Each key opens up to three doors from its key-door row. A 0 ends the list, and
                // ids above 9 are reduced by one before use.
                int keyDoorRow = stageDefs[stageNumber][4];
                for (int i = 0; i < 3; i++)
                {
                    int doorId = keyDoorTable[keyDoorRow][param * 3 + i];
                    if (doorId == 0)
                    {
                        break;
                    }
                    if (doorId > 9)
                    {
                        doorId--;
                    }

                    runEvent(4, 0, doorId);
                }
            }
        }
        else if (eventId == 6)    // pellet eaten
        {
            if (subId == 0)
            {
                pelletStates[param][0] = 0;
                mazeGrid[pelletStates[param][2]][pelletStates[param][1]] &= 0x1fffffff;
                pelletsLeft--;

                // Returns the pellet's super bit, which movePlayer uses to choose between fright
                // and super mode.
                callResult = pelletStates[param][3];
                runEvent(2, 0, 100);
                if (callResult == 0)
                {
                    soundPlayer.playSound(6, false);
                }
                else
                {
                    soundPlayer.playSound(9, true);
                }
            }
        }

        return callResult;
    }

    /**
     * Reads the door id from bits 8-13 of the cell, giving 0 when there is no door or it was
     * opened. With includeBroken 0 a broken door also gives 0, so it no longer blocks; drawing
     * passes 1 so it still finds the door.
     */
    int getHorizontalDoor(int x, int y, int includeBroken)
    {
        int doorId = mazeGrid[y][x] >> 8 & 0x3f;

        if (doorId == 0)
        {
            return 0;
        }

        if (doorStates[doorId][0] == 0)
        {
            return 0;
        }
        if (includeBroken == 1)
        {
            return doorId;
        }
        if (doorStates[doorId][3] == 1)
        {
            return 0;
        }
        return doorId;
    }

    /**
     * Same as getHorizontalDoor, for the id in bits 14-19.
     */
    int getVerticalDoor(int x, int y, int includeBroken)
    {
        int doorId = mazeGrid[y][x] >> 14 & 0x3f;

        if (doorId == 0)
        {
            return 0;
        }
        if (doorStates[doorId][0] == 0)
        {
            return 0;
        }
        if (includeBroken == 1)
        {
            return doorId;
        }
        if (doorStates[doorId][3] == 1)
        {
            return 0;
        }
        return doorId;
    }

    /**
     * Checks walls at a 20.12 fixed point position; returns -1 for a wall,
     * a door id for a closed door, or 0.
     */
    int findCollision(int posX, int posY, int direction, int entityType)
    {
        // Entity type 0 (player) is blocked by wall code 1 and doors; type 1 (ghost) by wall codes
        // 1..7 and doors; type 2 (returning eyes) by wall codes 1..2 only.
        int primaryMask, secondaryMask;

        if (entityType == 1)
        {
            primaryMask = 3;
            secondaryMask = 7;
        }
        else if (entityType == 2)
        {
            primaryMask = 1;
            secondaryMask = 2;
        }
        else
        {
            primaryMask = 3;
            secondaryMask = 1;
        }

        int x = (posX >> 12) / 18;
        int y = (posY >> 12) / 18;
        int pixelX = posX >> 12;
        int pixelY = posY >> 12;

        // Position within the cell, 0..17. The cell centre is 11, and positions past it count as
        // the next cell.
        int localX = pixelX % 18;
        int localY = pixelY % 18;

        if (localX > 11)
        {
            x++;
        }
        if (localY > 11)
        {
            y++;
        }

        // Only x wraps, matching the 13-cell horizontal wrap in advancePosition.
        if (x < 0)
        {
            x += 13;
        }
        else if (x >= 13)
        {
            x -= 13;
        }

        int wallHit = 0;
        if ((primaryMask & 1) != 0)
        {
            // Off a column centre the code in bits 3-5 is checked; off a row centre the code in
            // bits 0-2.
            if (localX != 11)
            {
                int collisionTile = mazeGrid[y][x] >> 3 & 7;
                if (collisionTile != 0 && collisionTile <= secondaryMask)
                {
                    wallHit = -1;
                    // Codes 4..7 block only movement in direction code - 4, so they act as one-way
                    // walls. Example: code 6 blocks direction 2 (up) and lets the other three
                    // directions through.
                    if (collisionTile >= 4 && collisionTile - 4 != direction)
                    {
                        wallHit = 0;
                    }
                }
            }

            if (wallHit == 0 && localY != 11)
            {
                int collisionTile = mazeGrid[y][x] & 7;
                if (collisionTile != 0 && collisionTile <= secondaryMask)
                {
                    wallHit = -1;
                    if (collisionTile >= 4 && collisionTile - 4 != direction)
                    {
                        wallHit = 0;
                    }
                }
            }
        }

        // Doors are checked only if no wall blocked; the first closed door found is returned.
        if ((primaryMask & 2) != 0)
        {
            if (wallHit == 0 && localX != 11)
            {
                wallHit = getVerticalDoor(x, y, 0);
            }
            if (wallHit == 0 && localY != 11)
            {
                wallHit = getHorizontalDoor(x, y, 0);
            }
        }

        return wallHit;
    }

    /**
     * Checks one unit ahead in the given direction without moving.
     */
    int probeMove(int posX, int posY, int direction, int entityType)
    {
        direction &= 3;
        return findCollision(posX + (dirDeltas[direction] << 12), posY + (dirDeltas[direction + 1] << 12), direction, entityType);
    }

    /** Moves an entity; x wraps around the 13 tile wide maze */
    void advancePosition(int entity[] , int direction, int distance)
    {
        // direction & 3 keeps the index in range; distance is in 20.12, so 4096 is one unit.
        direction &= 3;

        entity[1] += dirDeltas[direction] * distance;
        entity[2] += dirDeltas[direction + 1] * distance;

        // 958464 is 13 * 18 << 12, the maze width; stepping left of 0 reappears at the right edge.
        if (entity[1] < 0)
        {
            entity[1] += 958464;
        }
        else if (entity[1] >= 958464)
        {
            entity[1] -= 958464;
        }
    }

    /**
     * Places the player at the centre of tile (6, 5), since 413696 >> 12 = 101 = 5 * 18 + 11,
     * facing left, alive and standing. It ends fright and super mode; bonus stages keep super mode
     * on for the whole stage.
     */
    void initPlayer(int velocity)
    {
        playerState[16] = 0;
        playerState[17] = 0;
        playerState[1] = 487424;
        playerState[2] = 413696;
        playerState[5] = 3;
        playerState[6] = velocity;
        playerState[3] = (playerState[1] >> 12) - 18;
        playerState[4] = playerState[2] >> 12;
        playerState[19] = 0;
        playerState[18] = 0;
        playerState[20] = 0;

        frightTimer = 0;
        superTimer = 0;
        if (bonusStage == 1)
        {
            superTimer = Integer.MAX_VALUE;
        }
    }

    /**
     * Only the alive state (playerState[16] == 0) moves. Collecting, turning and wall checks run
     * for each unit of movement, so nothing is skipped at higher speeds.
     */
    void movePlayer()
    {
        switch (playerState[16])
        {
        case 0:
            {
                // The super and fright timers count down once per update frame. When each one
                // ends, the matching ghost flag (8 harmless, 4 frightened) is cleared on all
                // ghosts.
                if (superTimer > 0)
                {
                    superTimer--;
                    if (superTimer == 0)
                    {
                        for (int i = 0; i < 4; i++)
                        {
                            ghostStates[i][20] &= ~8;
                        }
                    }
                }

                if (frightTimer > 0)
                {
                    frightTimer--;
                    if (frightTimer == 0)
                    {
                        for (int i = 0; i < 4; i++)
                        {
                            ghostStates[i][20] &= ~4;
                        }
                    }
                }

                // Keep moving in the last requested direction when no key is held
                int keys = keysHeld;
                if (keys == 0)
                {
                    keys = playerState[20];
                }
                else
                {
                    playerState[20] = keys;
                }

                int velocity;
                // Super mode moves 7 units per frame, or 10 with fire or 5 held (43008 >> 12);
                // otherwise the stage speed applies.
                if (superTimer > 0)
                {
                    velocity = 28672;
                    if ((keys & 0x10020) != 0 || (keys & 0x20) != 0)
                    {
                        velocity += velocity >> 1;
                    }
                }
                else
                {
                    velocity = playerState[6];
                }

                int distance;
                // Units to move this frame: the sub-unit part of the coordinate along the
                // direction, plus the velocity, taken absolute and counted in whole units.
                // Example: velocity 28672 with no fraction gives 7 one-unit steps.
                if ((playerState[5] & 1) == 0)
                {
                    distance = (playerState[2] & 0xfff) + dirDeltas[(playerState[5] & 3) + 1] * velocity;
                }
                else
                {
                    distance = (playerState[1] & 0xfff) + dirDeltas[playerState[5] & 3] * velocity;
                }
                distance = (distance < 0) ? -distance : distance;

                // Move one pixel per step
                for (int step = distance >> 12; step > 0; step--)
                {
                    // Distance from the cell centre on each axis.
                    int offX = (playerState[1] >> 12) % 18 - 11;
                    offX = (offX < 0) ? -offX : offX;
                    int offY = (playerState[2] >> 12) % 18 - 11;
                    offY = (offY < 0) ? -offY : offY;

                    // Within 2 units of a centre, the player collects whatever the cell holds.
                    if (offY <= 2 && offX <= 2)
                    {
                        int gridX = (playerState[1] >> 12) / 18;
                        int gridY = (playerState[2] >> 12) / 18;

                        int id;
                        if ((id = mazeGrid[gridY][gridX] >> 20 & 0x1f) != 0)
                        {
                            runEvent(3, 0, id);
                            tickBonus();
                        }

                        if ((id = mazeGrid[gridY][gridX] >> 25 & 0xf) != 0)
                        {
                            runEvent(5, 0, id);
                        }

                        if ((id = mazeGrid[gridY][gridX] >> 29 & 7) != 0)
                        {
                            // Normal power pellet: fright for 72 - 4 * stage frames (60 on stage
                            // 3), the ghosts reverse, and eating them starts again at 200 points.
                            // During super mode the super timer is cut to the same length.
                            if (runEvent(6, 0, id) == 0)
                            {
                                frightTimer = 72 - stageNumber * 4;
                                if (frightTimer < 8)
                                {
                                    frightTimer = 8;
                                }

                                if (bonusStage == 0 && superTimer > 0)
                                {
                                    superTimer = frightTimer;
                                }

                                ghostEatCount = 0;
                                for (int i = 0; i < 4; i++)
                                {
                                    ghostStates[i][20] |= 4;
                                    ghostStates[i][20] |= 0x200;
                                    ghostStates[i][5] += 2;
                                    ghostStates[i][5] &= 3;
                                }
                            }
                            else if (bonusStage == 0)
                            {
                                // Super pellet outside bonus stages: 80 frames of super mode, and
                                // the ghosts become harmless (flag 8).
                                superTimer = 80;
                                for (int i = 0; i < 4; i++)
                                {
                                    ghostStates[i][20] |= 8;
                                }
                            }
                            tickBonus();
                        }

                        if ((mazeGrid[gridY][gridX] >> 6 & 1) != 0)
                        {
                            starEaten = 1;
                        }
                    }

                    int tempPosX = playerState[1];
                    int tempPosY = playerState[2];
                    int newDirection = playerState[5];

                    // Vertical turn on a column center
                    if (offX <= 0 && (keys & 0x9104) != 0)
                    {
                        // A vertical key on a column centre aligns x to the centre (floor to the
                        // tile, plus 11 units, i.e. 45056) and turns down for 0x8100 or up for
                        // 0x1004.
                        tempPosX = tempPosX - tempPosX % 73728 + 45056;
                        if ((keys & 0x8100) != 0)
                        {
                            newDirection = 0;
                        }
                        else if ((keys & 0x1004) != 0)
                        {
                            newDirection = 2;
                        }
                    }

                    // Horizontal turn on a row center
                    if (offY <= 0 && (keys & 0x6050) != 0)
                    {
                        // The same for left and right keys on a row centre.
                        tempPosY = tempPosY - tempPosY % 73728 + 45056;
                        if ((keys & 0x4040) != 0)
                        {
                            newDirection = 1;
                        }
                        else if ((keys & 0x2010) != 0)
                        {
                            newDirection = 3;
                        }
                    }

                    // The wanted direction is taken only if nothing blocks one unit ahead.
                    int doorId = probeMove(tempPosX, tempPosY, newDirection, 0);

                    if (doorId == 0)
                    {
                        if (newDirection != playerState[5])
                        {
                            if ((newDirection & 1) == 0)
                            {
                                // On a turn the other axis is re-centred as well.
                                tempPosX = tempPosX - playerState[1] % 73728 + 45056;
                            }
                            else
                            {
                                tempPosY = tempPosY - playerState[2] % 73728 + 45056;
                            }
                        }

                        playerState[5] = newDirection;
                        playerState[1] = tempPosX;
                        playerState[2] = tempPosY;
                    }

                    // In super mode a closed door ahead is broken, and the player keeps going.
                    if (doorId > 0 && superTimer != 0)
                    {
                        // Super: break the door
                        playerState[5] = newDirection;
                        runEvent(4, 1, doorId);
                    }

                    // Moves one unit, then snaps the coordinate along the travel axis back to the
                    // cell centre if it hit a wall, or a closed door outside super mode.
                    advancePosition(playerState, playerState[5], 4096);
                    int hit = findCollision(playerState[1], playerState[2], playerState[5], 0);
                    if (hit < 0 || hit > 0 && superTimer == 0)
                    {
                        // Snap back to the tile center
                        if ((playerState[5] & 1) == 0)
                        {
                            playerState[2] -= playerState[2] % 73728;
                            playerState[2] += 45056;
                        }
                        else
                        {
                            playerState[1] -= playerState[1] % 73728;
                            playerState[1] += 45056;
                        }
                    }
                }
                break;
            }
        default:
            break;
        }
        // Draw position, one tile left of the raw position.
        playerState[3] = (playerState[1] >> 12) - 18;
        playerState[4] = playerState[2] >> 12;
    }

    /**
     * Ghost flags (index 20): 1 eyes returning home, 2 just eaten, 4 frightened,
     * 8 harmless, 0x10 in house, 0x20 leaving house, 0x40 release, 0x80 scatter, 0x200 just reversed.
     */
    void moveGhost(int id)
    {
        // ghostParams aliases the row, so changes here update ghostStates.
        int ghostParams[] = ghostStates[id];

        switch (ghostParams[19])
        {
        case 1:
            {
                int baseVelocity = ghostParams[6];

                // Eyes move 8 units per frame and frightened ghosts 2. A fright that starts while
                // eyes return (0x200 just set) clears the eyes flag.
                if ((ghostParams[20] & 1) != 0)
                {
                    baseVelocity = 32768;
                    if ((ghostParams[20] & 0x200) != 0)
                    {
                        ghostParams[20] &= ~1;
                    }
                }
                else if ((ghostParams[20] & 4) != 0)
                {
                    baseVelocity = 8192;
                }

                // Neither eyes nor frightened: a release request starts a 5-frame pause, and a
                // ghost in the house switches to leaving it. The ghost stands still while the
                // pause counts down.
                if ((ghostParams[20] & 5) == 0)
                {
                    if ((ghostParams[20] & 0x40) != 0)
                    {
                        ghostParams[20] &= ~0x40;
                        ghostParams[21] = 5;
                        if ((ghostParams[20] & 0x10) != 0)
                        {
                            ghostParams[20] &= ~0x10;
                            ghostParams[20] |= 0x20;
                        }
                    }

                    if (ghostParams[21] == 0)
                    {
                        baseVelocity = ghostParams[6];
                    }
                    else
                    {
                        // short pause before leaving
                        ghostParams[21]--;
                        baseVelocity = 0;
                    }
                }

                // Slower in tunnel cells
                if ((mazeGrid[(ghostParams[2] >> 12) / 18][(ghostParams[1] >> 12) / 18] & 0x80) != 0)
                {
                    // Slow cells cut the speed to three quarters.
                    baseVelocity = (baseVelocity >> 2) + (baseVelocity >> 1);
                }
                // Each speed-up adds an eighth. Example: 16384 with two speed-ups gives 16384 + 2
                // * 2048 = 20480, 5 units per frame.
                int velocity = baseVelocity + (baseVelocity >> 3) * speedUps;

                int distance;
                if ((ghostParams[5] & 1) == 0)
                {
                    distance = (ghostParams[2] & 0xfff) + dirDeltas[(ghostParams[5] & 3) + 1] * velocity;
                }
                else
                {
                    distance = (ghostParams[1] & 0xfff) + dirDeltas[ghostParams[5] & 3] * velocity;
                }
                distance = (distance < 0) ? -distance : distance;

                int steps = distance >> 12;
                while (steps > 0)
                {
                    // Each unit step checks contact first, then picks a direction if the ghost is
                    // on a cell centre.
                    int rndState = 0;
                    int rndBase = 0;
                    int targetX = 0;
                    int targetY = 0;

                    // Player contact
                    if ((ghostParams[20] & 1) == 0 && eatingFlag == 0)
                    {
                        // Contact counts when both axis distances are at most 6 units, or 12 in
                        // super mode.
                        targetX = playerState[1] - ghostParams[1] >> 12;
                        targetY = playerState[2] - ghostParams[2] >> 12;
                        int hitRange;
                        if (superTimer == 0)
                        {
                            hitRange = 6;
                        }
                        else
                        {
                            hitRange = 12;
                        }

                        if (((targetX < 0) ? -targetX : targetX) <= hitRange && ((targetY < 0) ? -targetY : targetY) <= hitRange)
                        {
                            if ((ghostParams[20] & 4) != 0)
                            {
                                // Frightened ghost gets eaten
                                ghostParams[20] |= 1;
                                ghostParams[20] |= 2;
                                // Scores 200, 400, 800, 1600 for successive ghosts since the last
                                // pellet. The popup is clamped inside the field, and the game
                                // freezes for 10 frames.
                                runEvent(2, 0, 200 << ghostEatCount);
                                popupIndex = ghostEatCount;
                                popupX = ghostParams[3];
                                popupY = ghostParams[4];
                                if (popupX < 22)
                                {
                                    popupX = 22;
                                }
                                if (popupX > 180)
                                {
                                    popupX = 180;
                                }
                                if (popupY < 14)
                                {
                                    popupY = 14;
                                }
                                if (popupY > 212)
                                {
                                    popupY = 212;
                                }
                                ghostEatCount++;
                                freezeTicks = 10;
                                eatingFlag = 1;
                                soundPlayer.playSound(8, true);
                                // Stops this ghost's movement for the frame.
                                break;
                            }
                            // A harmless ghost (flag 8) touches without effect; otherwise the
                            // player is caught and starts dying.
                            if ((ghostParams[20] & 8) == 0)
                            {
                                // Player caught
                                flags |= 0x10000000;
                                playerState[19] = 0;
                                playerState[16] = 1;
                                freezeTicks = 10;
                            }
                        }
                    }

                    // Choose a direction at tile centers
                    if ((ghostParams[1] >> 12) % 18 == 11 && (ghostParams[2] >> 12) % 18 == 11)
                    {
                        // Leaving the house ends on tile (6, 2); eyes reaching tile (6, 4) turn
                        // back into a normal ghost.
                        if ((ghostParams[20] & 0x20) != 0 && (ghostParams[1] >> 12) / 18 == 6 && (ghostParams[2] >> 12) / 18 == 2)
                        {
                            ghostParams[20] &= ~0x20;
                        }
                        if ((ghostParams[20] & 1) != 0 && (ghostParams[1] >> 12) / 18 == 6 && (ghostParams[2] >> 12) / 18 == 4)
                        {
                            ghostParams[20] &= ~1;
                            ghostParams[20] &= ~4;
                        }

                        // Targets are vectors from the ghost to the goal, in units. 442368, 147456
                        // and 294912 are 6, 2 and 4 tiles of 73728, and + 11 aims at the cell
                        // centre.
                        if ((ghostParams[20] & 0x20) != 0)
                        {
                            // leave the house
                            targetX = (442368 - ghostParams[1] >> 12) + 11;
                            targetY = (147456 - ghostParams[2] >> 12) + 11;
                        }
                        else if ((ghostParams[20] & 0x11) != 0)
                        {
                            // go into the house
                            targetX = (442368 - ghostParams[1] >> 12) + 11;
                            targetY = (294912 - ghostParams[2] >> 12) + 11;
                        }
                        else if ((ghostParams[20] & 0x80) != 0 && (ghostParams[20] & 4) == 0)
                        {
                            // scatter to a corner
                            if (id == 0)
                            {
                                // Scatter corners: ghost 0 tile (10, 1), ghost 1 (2, 1), ghost 2
                                // (10, 10), ghost 3 (2, 10).
                                targetX = 737280 - ghostParams[1];
                                targetY = 73728 - ghostParams[2];
                            }
                            if (id == 1)
                            {
                                targetX = 147456 - ghostParams[1];
                                targetY = 73728 - ghostParams[2];
                            }
                            if (id == 2)
                            {
                                targetX = 737280 - ghostParams[1];
                                targetY = 737280 - ghostParams[2];
                            }
                            if (id == 3)
                            {
                                targetX = 147456 - ghostParams[1];
                                targetY = 737280 - ghostParams[2];
                            }
                            targetX >>= 12;
                            targetX += 11;
                            targetY >>= 12;
                            targetY += 11;
                            // A ghost standing on tile (6, 4) is set to leave the house.
                            if ((ghostParams[1] >> 12) / 18 == 6 && (ghostParams[2] >> 12) / 18 == 4)
                            {
                                ghostParams[20] |= 0x20;
                            }
                        }
                        else
                        {
                            // chase
                            if (id == 0)
                            {
                                // Chase: ghost 0 aims at the player, ghost 1 at 30 units ahead in
                                // the player's direction, ghost 2 along ghost 0's offset from the
                                // player, and ghost 3 at the player, switching to random turns
                                // within 30 units on both axes.
                                targetX = playerState[1] - ghostParams[1] >> 12;
                                targetY = playerState[2] - ghostParams[2] >> 12;
                            }
                            if (id == 1)
                            {
                                targetX = (playerState[1] - ghostParams[1] >> 12) + dirDeltas[playerState[5]] * 30;
                                targetY = (playerState[2] - ghostParams[2] >> 12) + dirDeltas[playerState[5] + 1] * 30;
                            }
                            if (id == 2)
                            {
                                targetX = ghostStates[0][1] - playerState[1] >> 12;
                                targetY = ghostStates[0][2] - playerState[2] >> 12;
                            }
                            if (id == 3)
                            {
                                targetX = playerState[1] - ghostParams[1] >> 12;
                                targetY = playerState[2] - ghostParams[2] >> 12;
                                if (((targetX < 0) ? -targetX : targetX) < 30 && ((targetY < 0) ? -targetY : targetY) < 30)
                                {
                                    rndState = 1;
                                    rndBase = random.nextInt() & 3;
                                }
                            }
                            // Frightened ghosts negate the vector and so move away.
                            if ((ghostParams[20] & 4) != 0)
                            {
                                targetX = -targetX;
                                targetY = -targetY;
                            }
                            if ((ghostParams[1] >> 12) / 18 == 6 && (ghostParams[2] >> 12) / 18 == 4)
                            {
                                ghostParams[20] |= 0x20;
                            }
                        }

                        int axisChoice;
                        // The larger component picks the first axis; ties go to the vertical one.
                        if (((targetY < 0) ? -targetY : targetY) >= ((targetX < 0) ? -targetX : targetX))
                        {
                            axisChoice = 0;
                        }
                        else
                        {
                            axisChoice = 1;
                        }

                        int attempt;
                        // Tries up to four directions: toward the target on the first axis, toward
                        // it on the other axis, away on that axis, then away on the first. Random
                        // mode walks all four from a random start. Example: target (20, -5) tries
                        // right, up, down, left.
                        for (attempt = 3; attempt >= 0; attempt--)
                        {
                            int newDirection;
                            if (rndState == 1)
                            {
                                newDirection = rndBase + attempt & 3;
                            }
                            else
                            {
                                if (axisChoice == 0)
                                {
                                    if (targetY > 0)
                                    {
                                        newDirection = 0;
                                    }
                                    else
                                    {
                                        newDirection = 2;
                                    }
                                }
                                else if (targetX > 0)
                                {
                                    newDirection = 1;
                                }
                                else
                                {
                                    newDirection = 3;
                                }
                                if (attempt < 2)
                                {
                                    newDirection = newDirection + 2 & 3;
                                }
                            }

                            // never reverse, and only move where there is no wall
                            if ((newDirection + 2 & 3) != ghostParams[5]
                                && probeMove(ghostParams[1], ghostParams[2], newDirection, (ghostParams[20] & 1) == 0 ? 1 : 2) == 0)
                            {
                                // The first direction that is no reversal and has no wall or
                                // closed door one unit ahead wins; eyes check with entity type 2.
                                ghostParams[5] = newDirection;
                                break;
                            }

                            if (attempt != 2)
                            {
                                axisChoice ^= 1;
                            }
                        }

                        // All four failed, so the ghost reverses.
                        if (attempt < 0)
                        {
                            ghostParams[5] = ghostParams[5] + 2 & 3;
                        }
                        advancePosition(ghostParams, ghostParams[5], 4096);
                        steps--;
                        continue;
                    }

                    advancePosition(ghostParams, ghostParams[5], 4096);
                    steps--;
                }

                // The draw position and the clearing of the just-reversed flag happen once per
                // frame, after all steps.
                ghostParams[3] = (ghostParams[1] >> 12) - 18;
                ghostParams[4] = ghostParams[2] >> 12;
                ghostParams[20] &= ~0x200;

                break;
            }
        default:
            break;
        }
    }

    /**
     * State 1 (stage setup) rearms the bonus for 15 eats; any other state hides a bonus that is
     * showing or done.
     */
    void resetBonusState(int state)
    {
        if (state == 1)
        {
            foodsToBonus = 15;
            bonusVisible = 0;
            bonusPhase = 0;
            mazeGrid[6][6] &= ~0x40;
        }
        else if (bonusPhase != 0)
        {
            mazeGrid[6][6] &= ~0x40;
            bonusPhase = 2;
            bonusVisible = 0;
        }
        bonusTicks = 0;
    }

    /** Bonus roulette shown in the maze center */
    void updateBonus()
    {
        // When foodsToBonus reaches 0 the roulette starts once for the stage, and -1 prevents
        // another. The star goes into centre cell (6, 6) as bit 0x40.
        if (bonusPhase == 0 && foodsToBonus == 0)
        {
            foodsToBonus = -1;
            bonusPhase = 1;
            bonusTicks = 0;
            if (specialFoodEaten == 0)
            {
                bonusLeft = random.nextInt() & 7;
            }
            else
            {
                bonusLeft = 6;
            }
            bonusRight = random.nextInt() & 7;
            starEaten = 0;
            bonusVisible = 1;
            soundPlayer.playSound(13, true);
            mazeGrid[6][6] |= 0x40;
        }

        if (bonusPhase == 1)
        {
            // Star taken: matching reels pay 5000 for 0 and 2000 otherwise, with a 30-frame
            // freeze. Otherwise the pay is 200 << (stage / 4) with a 10-frame freeze. Example:
            // stage 9 pays 200 << 2 = 800.
            if (starEaten == 1)
            {
                soundPlayer.stopAll();
                mazeGrid[5][6] &= ~0x40;
                popupX = 101;
                popupY = 101;

                if (bonusLeft == bonusRight)
                {
                    freezeTicks = 30;

                    if (bonusLeft == 0)
                    {
                        runEvent(2, 0, 5000);
                        popupIndex = 5;
                    }
                    else
                    {
                        runEvent(2, 0, 2000);
                        popupIndex = 4;
                    }
                    soundPlayer.playSound(15, true);
                }
                else
                {
                    freezeTicks = 10;
                    runEvent(2, 0, 200 << (stageNumber >> 2));
                    popupIndex = stageNumber >> 2;
                    soundPlayer.playSound(14, true);
                }
                bonusPhase = 2;
            }

            // Time out, bonus disappears
            if (bonusTicks >= 100)
            {
                // An untaken star disappears after 100 ticks.
                soundPlayer.stopSound(13);
                mazeGrid[6][6] &= ~0x40;
                bonusPhase = 2;
            }

            // The left reel spins for the first 50 ticks, the right one until the star is taken.
            if (starEaten == 0)
            {
                if (bonusTicks < 50)
                {
                    bonusLeft++;
                    bonusLeft &= 7;
                }
                bonusRight++;
                bonusRight &= 7;
            }
            // Marks the cells under both reels and the star for redraw.
            markDirty(75, 111, 1);
            markDirty(111, 111, 1);
            markDirty(93, 111, 1);
        }
        else if (bonusPhase == 2 && bonusVisible == 1)
        {
            markDirty(75, 111, 1);
            markDirty(111, 111, 1);
            markDirty(93, 111, 1);
            bonusVisible = 0;
            lastSoundId = -1;
        }

        bonusTicks++;
    }

    /**
     * Called for every food and pellet eaten; it stops at 0.
     */
    void tickBonus()
    {
        if (foodsToBonus > 0)
        {
            foodsToBonus--;
        }
    }

    /**
     * Cutscene ids start at 1; all actors are reset.
     */
    private void startCutscene(int cutscene)
    {
        cutsceneIndex = cutscene - 1;
        for (int i = 0; i < 36; i++)
        {
            for (int j = 0; j < 15; j++)
            {
                actorSlots[i][j] = 0;
            }
        }
        scriptPos = 0;
        scriptTick = 0;
    }

    /** Runs the cutscene script; returns 0 when the script has ended */
    int updateActors()
    {
        // Actor fields: [0] active, [1] sprite frame, [2] and [3] position << 12, [4] and [5]
        // target, [6] and [7] step per frame or offset from the parent, [8] frames of motion left,
        // [9] animation id (-1 none), [10] animation entry, [11] frames left on that entry, [12]
        // shown column, [13] overlay column of frame 40 (-1 none), [14] parent (-1 none).
        int result = 1;
        short[] command = SequenceTable.commandTable[cutsceneIndex];

        if (scriptPos != -1)
        {
            // Script entries are a time in 100 ms steps, compared with the elapsed ms in
            // currentFrame[16], then an actor, an action and its arguments. A time followed by -1
            // and 6 ends the script. Every command whose time has passed runs now.
            while (command[scriptPos] * 100 <= currentFrame[16])
            {
                scriptPos++;
                if (command[scriptPos] != -1)
                {
                    short actorIdx = command[scriptPos++];
                    short act = command[scriptPos++];

                    int[] actor = actorSlots[actorIdx];

                    switch (act)
                    {
                    case 8:
                        actor[1] = command[scriptPos++];
                        actor[9] = command[scriptPos++];
                        actor[11] = 1;
                        actor[10] = 0;
                        actor[12] = 0;
                        break;
                    case 9:    // spawn attached to another actor
                        actor[0] = 1;
                        actor[1] = command[scriptPos++];
                        actor[8] = 0;
                        actor[9] = command[scriptPos++];
                        actor[11] = 1;
                        actor[10] = 0;
                        actor[12] = 0;
                        actor[13] = -1;
                        actor[14] = command[scriptPos++];
                        actor[6] = command[scriptPos++] << 12;
                        actor[7] = command[scriptPos++] << 12;
                        break;
                    case 1:
                        actor[9] = command[scriptPos++];
                        actor[11] = 1;
                        actor[10] = 0;
                        break;
                    case 0:    // spawn
                        actor[0] = 1;
                        actor[1] = command[scriptPos++];
                        actor[8] = 0;
                        actor[9] = command[scriptPos++];
                        actor[11] = 1;
                        actor[10] = 0;
                        actor[12] = 0;
                        actor[13] = -1;
                        actor[14] = -1;
                        break;
                    case 5:
                        actor[0] = 0;
                        break;
                    case 2:    // set position
                        actor[2] = command[scriptPos++] << 12;
                        actor[3] = command[scriptPos++] << 12;
                        actor[4] = actor[2];
                        actor[5] = actor[3];
                        actor[8] = 0;
                        actor[6] = 0;
                        actor[7] = 0;
                        if (actor[1] == 21 && loadMode == 1) actor[3]--;
                        break;
                    case 4:    // relative move over time
                        actor[4] = actor[2] + (command[scriptPos++] << 12);
                        actor[5] = actor[3] + (command[scriptPos++] << 12);
                        actor[8] = command[scriptPos++];
                        // Step per frame is the distance divided by the frame count; the remainder
                        // of the integer division is absorbed by the final snap.
                        actor[6] = (actor[4] - actor[2]) / actor[8];
                        actor[7] = (actor[5] - actor[3]) / actor[8];
                        break;
                    case 3:    // absolute move over time
                        actor[4] = command[scriptPos++] << 12;
                        actor[5] = command[scriptPos++] << 12;
                        actor[8] = command[scriptPos++];
                        actor[6] = (actor[4] - actor[2]) / actor[8];
                        actor[7] = (actor[5] - actor[3]) / actor[8];
                        break;
                    case 7:
                        actor[13] = command[scriptPos++];
                        break;
                    default:
                        break;
                    }
                }
                else
                {
                    scriptPos++;
                    if (command[scriptPos] == 6)
                    {
                        scriptPos = -1;
                        result = 0;
                        break;
                    }
                }
            }
        }

        for (int i = 0; i < 36; i++)
        {
            int[] actor = actorSlots[i];

            if (actor[0] == 0) continue;

            if (actor[14] == -1)
            {
                if (actor[8] > 0)
                {
                    actor[8]--;

                    // On the last frame the position is set exactly to the target. Example: 10
                    // units over 4 frames adds 10240 on three frames and snaps on the fourth.
                    if (actor[8] == 0)
                    {
                        actor[2] = actor[4];
                        actor[3] = actor[5];
                    }
                    else
                    {
                        actor[2] += actor[6];
                        actor[3] += actor[7];
                    }
                }
            }
            else
            {
                // An attached actor follows its parent at a fixed offset and copies its overlay
                // column.
                actor[2] = actorSlots[actor[14]][2] + actor[6];
                actor[3] = actorSlots[actor[14]][3] + actor[7];
                actor[13] = actorSlots[actor[14]][13];
            }

            if (actor[9] < 0) continue;

            int[] animation = SequenceTable.animationTable[actor[9]];

            // Animation entries are (column, duration) pairs. When the duration runs out the next
            // entry is read; -2 jumps to entry arg, and -1 stops the animation while keeping the
            // last column.
            actor[11]--;

            if (actor[11] != 0) continue;

            // Advance the animation: pairs of frame and duration, -2 jumps, -1 ends
            while (true)
            {
                int cmd = animation[actor[10] * 2 + 0];
                int arg = animation[actor[10] * 2 + 1];

                if (cmd == -2)
                {
                    actor[10] = arg;
                    continue;
                }
                else if (cmd == -1)
                {
                    actor[9] = -1;
                    break;
                }
                else
                {
                    if (actor[9] < 0) break;

                    actor[12] = cmd;
                    actor[11] = arg;

                    actor[10]++;
                    break;
                }
            }
        }

        scriptTick++;
        return result;
    }

    /**
     * Positions are in units << 12; the +7 and option 5 (centred, bottom) anchor each sprite.
     */
    void drawActors(Graphics g)
    {
        for (int i = 0; i < 36; i++)
        {
            int[] actor = actorSlots[i];

            if (actor[0] == 0)
            {
                continue;
            }
            drawSpriteFrame(g, actor[2] >> 12, (actor[3] >> 12) + 7, actor[1], actor[12], 0, 5, 0);
            if (actor[13] != -1)
            {
                drawSpriteFrame(g, actor[2] >> 12, (actor[3] >> 12) + 7, 40, actor[13], 0, 5, 0);
            }
        }
    }

    /**
     * Background colour used by the resume clear.
     */
    private void clearColor()
    {
        timing[2] = 0;
    }

    /** Transition modes: 0 replace, 1 push, -1 pop, -2 clear stack */
    private void switchState(int newState)
    {
        try
        {
            // Keys are cleared so the press that caused the change doesn't act on the new state.
            updateKeys(5);
            currentFrame = stateStack[stackTop];
            // A push keeps the current state alive, and it only gets suspend; every other mode
            // makes it leave.
            if (transitionMode != 1)
            {
                handleState(1);
                Thread.yield();
                Thread.yield();
                System.gc();
                Thread.yield();
            }
            if (transitionMode == 0)
            {
                currentFrame[0] = newState;
                currentFrame[2] = 0;
                currentFrame[3] = 0;
                currentFrame[4] = 0;
                currentFrame[5] = 0;
                handleState(0);
            }
            else if (transitionMode == 1)
            {
                handleState(2);
                currentFrame[6] = softKeyState[0];
                currentFrame[7] = softKeyState[1];
                currentFrame[8] = defaultMask;
                // Depth is capped at four frames; at the top, a push reuses the top frame.
                if (stackTop < 3) stackTop++;
                currentFrame = stateStack[stackTop];
                currentFrame[0] = newState;
                currentFrame[2] = 0;
                currentFrame[3] = 0;
                currentFrame[4] = 0;
                currentFrame[5] = 0;
                handleState(0);
            }
            else if (transitionMode == -1)
            {
                // A pop resumes the frame below and restores the soft keys and mask saved when it
                // was suspended.
                if (stackTop > 0) stackTop--;
                currentFrame = stateStack[stackTop];
                handleState(3);
                updateSoftKeys(5, currentFrame[6], currentFrame[7]);
                defaultMask = currentFrame[8];
            }
            else if (transitionMode == -2)
            {
                // Calls leave on each stacked frame from the top down, then starts the new state
                // alone at the bottom.
                do
                {
                    currentFrame = stateStack[stackTop];
                    handleState(1);
                    stackTop--;
                } while (stackTop >= 0);

                stackTop = 0;
                currentFrame = stateStack[stackTop];
                updateSoftKeys(5, 0, 0);
                resetCamera();
                currentFrame[0] = newState;
                currentFrame[2] = 0;
                currentFrame[3] = 0;
                currentFrame[4] = 0;
                currentFrame[5] = 0;
                handleState(0);
            }

            pendingState = -1;
            timing[0] = 0;

            // State 7 exits the application.
            if (currentFrame[0] == 7) quit();
        }
        catch (Exception e)
        {
        }

        Thread.yield();
        System.gc();
        Thread.yield();
    }

    /** State machine handler; action 0 enter, 1 leave, 2 suspend, 3 resume, 4 update */
    private void handleState(int action)
    {
        // Cleared on each call; states that show the sound icon set it, which also enables the
        // star-key toggle below.
        overlayShown = false;

        switch (currentFrame[0])
        {
            // Boot state: on its first update it asks for the language screen.
            case 1: // boot
                if (action == 4)
                {
                    pendingState = 2;
                    transitionTicks = 0;
                    transitionMode = 0;
                }
                break;

            case 2: // language selection
                if (action == 0)
                {
                    manageImages(2,1);
                    redrawFlag = 1;
                    // If the localize property starts with Y, the phone locale is tried. A locale
                    // whose first two letters are not in the available-languages property falls
                    // back to the default-language property. With no usable locale, a menu is
                    // built from the available list.
                    if ((locale = app.getAppProperty("NAMCO-RUNTIME-LOCALIZE")) != null && locale.charAt(0) == 'Y')
                    {
                        locale = System.getProperty("microedition.locale");
                    }
                    else
                    {
                        locale = null;
                    }
                    if (locale == null
                            || app.getAppProperty("NAMCO-AVAILABLE-LANGUAGES").indexOf(locale.substring(0, 2)) == -1
                    )
                    {
                        locale = app.getAppProperty("NAMCO-DEFAULT-LANGUAGE");
                    }
                    if (locale != null && locale.trim().length() <= 0)
                    {
                        locale = null;
                    }
                    if (locale == null)
                    {
                        String langCodes = app.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
                        if (langCodes != null && langCodes.length() > 0)
                        {
                            // Codes are two letters at every third position. Example: "en,fr,de"
                            // has length 8, so (8 + 1) / 3 = 3 codes at offsets 0, 3 and 6.
                            languageCodes = new String[(langCodes.length() + 1) / 3];
                            languageNames = new String[languageCodes.length];
                            for (int i = 0; i < languageCodes.length; i++)
                            {
                                languageCodes[i] = langCodes.substring(i * 3, 2 + i * 3);
                                languageNames[i] = Localizer.languageName(languageCodes[i]);
                            }
                            // The saved index preselects a language; an index out of range falls
                            // back to 0.
                            currentFrame[16] = settings[0];
                            if (currentFrame[16] >= languageCodes.length)
                            {
                                currentFrame[16] = 0;
                            }
                        }
                        else
                        {
                            // With no list either, the code "en" is used.
                            locale = "en";
                        }
                    }
                    languageLayout = new int[9];
                    languageLayout[0] = currentFrame[16];
                    languageLayout[1] = 0;
                    languageLayout[2] = 0;
                    languageLayout[3] = (languageNames == null) ? 0 : languageNames.length;
                    languageLayout[4] = 0;
                    languageLayout[5] = 0;
                    languageLayout[6] = 0;
                    languageLayout[7] = screenWidth;
                    languageLayout[8] = screenHeight;
                    updateSoftKeys(5, 1, 0);
                }
                if (action == 4)
                {
                    if (languageCodes == null)    // the descriptor or the phone gives the language: no menu
                    {
                        // Strings are wrapped for the small font within screenWidth - 4 pixels.
                        text = new Localizer(locale.substring(0, 2));
                        text.wrapStrings(fonts[0], screenWidth - 4);
                        pendingState = 16;
                        transitionTicks = 0;
                        transitionMode = 0;
                        break;
                    }
                    // Up or 2 and down or 8 move the selection, wrapping at both ends.
                    if ((keysPressed & 0x1004) != 0)
                    {
                        currentFrame[16]--;
                        if (currentFrame[16] < 0)
                        {
                            currentFrame[16] = languageCodes.length - 1;
                        }
                        redrawFlag = 1;
                    }
                    if ((keysPressed & 0x8100) != 0)
                    {
                        currentFrame[16]++;
                        if (currentFrame[16] >= languageCodes.length)
                        {
                            currentFrame[16] = 0;
                        }
                        redrawFlag = 1;
                    }
                    languageLayout[0] = currentFrame[16];
                    // Left soft key or fire confirms; a changed index is saved to the record
                    // store.
                    if ((keysPressed & 0x30000) != 0)
                    {
                        locale = languageCodes[currentFrame[16]];
                        if (settings[0] != currentFrame[16])
                        {
                            settings[0] = currentFrame[16];
                            loadSettings(3);
                        }
                        text = new Localizer(locale);
                        text.wrapStrings(fonts[0], screenWidth - 4);

                        flags |= 0x40;
                        repaint();
                        pendingState = 16;
                        transitionTicks = 0;
                        transitionMode = 0;
                    }
                }
                break;

            // Data loading state; leaving it resets the camera values.
            case 3: // load game data
                if (action == 1)
                {
                    resetCamera();
                    break;
                }
                if (action == 4)
                {
                    try
                    {
                        // Sub-steps: 0 shows the loading bar, 1 reads all tables, 2-3 load script
                        // 0, 4 sets up sound, and 9 finishes. An exception anywhere goes to 100,
                        // which waits for a key and then quits.
                        if (currentFrame[3] == 0)
                        {
                            flags |= 1;
                            transitionType = 2;
                            loadProgress = 0;
                            flags |= 0x40;
                            repaint();
                            currentFrame[3] = 1;
                        }

                        if (currentFrame[3] == 1)
                        {
                            // Seeks to entry 1 of group 0. The tables below must be read in
                            // exactly this order, since each read continues where the last one
                            // stopped.
                            readResource(22, 1);

                            loadProgress = 256;
                            flags |= 0x40;
                            repaint();

                            loadProgress = 512;
                            flags |= 0x40;
                            repaint();

                            loadProgress = 768;
                            flags |= 0x40;
                            repaint();

                            loadProgress = 1024;
                            flags |= 0x40;
                            repaint();

                            loadScripts = read2DArray(4);
                            preloadScripts = read2DArray(4);
                            loadProgress = 1280;
                            flags |= 0x40;
                            repaint();

                            loadSpriteTable();
                            loadProgress = 1536;
                            flags |= 0x40;
                            repaint();

                            stageDefs = read2DArray(2);
                            loadProgress = 1600;
                            flags |= 0x40;
                            repaint();

                            mapCells = readIntArray(1);
                            loadProgress = 1664;
                            flags |= 0x40;
                            repaint();

                            keyDoorTable = read2DArray(1);
                            loadProgress = 1728;
                            flags |= 0x40;
                            repaint();

                            keyCells = readIntArray(2);
                            loadProgress = 1792;
                            flags |= 0x40;
                            repaint();

                            doorCells = readIntArray(2);
                            loadProgress = 1856;
                            flags |= 0x40;
                            repaint();

                            foodCells = readIntArray(2);
                            loadProgress = 1920;
                            flags |= 0x40;
                            repaint();

                            pelletCells = readIntArray(2);
                            loadProgress = 1984;
                            flags |= 0x40;
                            repaint();

                            releaseTable = read2DArray(2);
                            loadProgress = 2016;
                            flags |= 0x40;
                            repaint();

                            // The grid and object state arrays are sized from the lists just read.
                            mazeGrid = new int[13][13];
                            foodStates = new int[foodCells.length][8];
                            doorStates = new int[doorCells.length][8];
                            keyStates = new int[keyCells.length][8];
                            pelletStates  = new int[pelletCells.length][8];
                            playerState = new int[32];
                            ghostStates = new int[4][32];
                            loadProgress = 2048;
                            flags |= 0x40;
                            repaint();

                            readResource(4, 0);
                            dataBlocks[0] = null;
                            Thread.yield();
                            System.gc();
                            Thread.yield();

                            currentFrame[3] = 2;
                        }

                        if (currentFrame[3] == 2)
                        {
                            // Script 0 goes into slot 0, with 128 progress per entry.
                            startLoad(0, 0, 128);
                            currentFrame[3] = 3;
                        }

                        if (currentFrame[3] == 3 && stepLoad() == 1)
                        {
                            currentFrame[3] = 4;
                        }

                        if (currentFrame[3] == 4)
                        {
                            // Per-sound tables indexed by sound id: play-once flag, rank and
                            // channel. With one channel no channel table is passed; with two,
                            // sounds 13-15 move to channel 1.
                            soundPlayer = new SoundPlayer();
                            int[] playOnce = {1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 0, 0, 0, 0};
                            int[] ranks = {5, 5, 5, 5, 5, 2, 2, 2, 4, 3, 5, 5, 4, 5, 5, 5, 5, 5, 5, 5};
                            int[] channel = {0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 3, 3, 3, 1, 1, 1, 1};

                            if (soundPlayer.getChannelCount() == 1)
                            {
                                channel = null;
                            }
                            else if (soundPlayer.getChannelCount() == 2)
                            {
                                channel[15] = 1;
                                channel[14] = 1;
                                channel[13] = 1;
                            }

                            String soundFiles = "s0.ott,s1.ott,s10.ott,s11.ott,s12.ott,s13.ott,s14.ott,s15.ott,s16.ott,s17.ott,s18.ott,s19.ott,s2.ott,s3.ott,s4.ott,s5.ott,s6.ott,s7.ott,s8.ott,s9.ott";
                            String[] resourcePaths = new String[20];

                            // Index each file by the number in its name
                            int pos = 0;
                            // Each file is indexed by the number after its first character.
                            // Example: "s12.ott" gives 1 * 10 + 2 = 12, and "s3.ott" gives 3.
                            if (soundFiles.length() > 0)
                            {
                                do
                                {
                                    int subIdx = soundFiles.indexOf(',', pos);
                                    if (subIdx < 0)
                                    {
                                        subIdx = soundFiles.length();
                                    }
                                    String name = soundFiles.substring(pos, subIdx);
                                    int idx = name.charAt(1) - '0';
                                    if (name.charAt(2) != '.')
                                    {
                                        idx = 10 * idx + (name.charAt(2) - '0');
                                    }
                                    resourcePaths[idx] = "/" + name;

                                    pos = subIdx + 1;
                                }
                                while (pos < soundFiles.length());
                            }

                            try
                            {
                                soundPlayer.init(resourcePaths, channel, ranks, playOnce, null);
                            }
                            catch (Exception e)
                            {
                            }

                            while (true)
                            {
                                try
                                {
                                    // Sounds are prepared one per call, each adding 16 progress;
                                    // an exception restarts the preparing loop.
                                    while (soundPlayer.initNextSound() != 0)
                                    {
                                        loadProgress += 16;
                                        flags |= 0x40;
                                        repaint();
                                    }
                                }
                                catch (Exception e)
                                {
                                    continue;
                                }

                                // settings[1] is 1 when sound is off.
                                soundPlayer.setEnabled(settings[1] == 0, null);

                                Thread.yield();
                                System.gc();
                                Thread.yield();

                                loadProgress = 4096;
                                flags |= 0x40;
                                repaint();

                                currentFrame[3] = 9;
                                break;
                            }
                            break;
                        }

                        if (currentFrame[3] == 9)
                        {
                            flags &= ~1;
                            runEvent(0, 0, 0);
                            // The splash screen comes next.
                            pendingState = 4;
                            transitionTicks = 0;
                            transitionMode = 0;
                            break;
                        }

                        // Error hold: clears the screen on the next paint, then waits for any key
                        // before quitting.
                        if (currentFrame[3] == 100)
                        {
                            flags |= 0x80;
                            updateKeys(5);
                            currentFrame[3] = 101;
                            break;
                        }

                        if (currentFrame[3] == 101 && keysPressed != 0)
                        {
                            pendingState = 7;
                            transitionTicks = 0;
                            transitionMode = 0;
                        }
                    }
                    catch (Exception e)
                    {
                        currentFrame[3] = 100;
                    }
                }
                break;

            case 4: // splash screen
                if (action == 4)
                {
                    // Loads script 1 into slot 1 with the skip label on the left soft key.
                    if (currentFrame[3] == 0)
                    {
                        updateSoftKeys(5, 8, 0);
                        startLoad(1, 1, 5);
                        currentFrame[3] = 1;
                    }

                    if (currentFrame[3] == 1 && stepLoad() == 1)
                    {
                        currentFrame[3] = 2;
                    }

                    // Leaves once at least 31 update frames have passed or on the left soft key,
                    // freeing the splash images first.
                    if (currentFrame[3] == 2 && (currentFrame[2] >= 31 || (keysPressed & 0x20000) != 0))
                    {
                        unloadSlot(1);

                        pendingState = 10;
                        transitionTicks = 0;
                        transitionMode = 0;
                    }
                }
                break;

            // Exit confirmation screen.
            case 8: // exit confirmation
                if (action == 1)
                {
                    // Restores the saved soft keys unless the application is exiting.
                    if (pendingState != 7)
                    {
                        updateSoftKeys(5, currentFrame[6], currentFrame[7]);
                    }
                    break;
                }
                else if (action == 0)
                {
                    redrawFlag = 1;
                    break;
                }
                else if (action == 4)
                {
                    if (currentFrame[3] == 0)
                    {
                        currentFrame[6] = softKeyState[0];
                        currentFrame[7] = softKeyState[1];
                        updateSoftKeys(5, 6, 7);
                        currentFrame[3] = 1;
                    }

                    if (currentFrame[3] == 1)
                    {
                        // Left soft key quits; the right one returns to the state below.
                        if ((keysPressed & 0x20000) != 0)
                        {
                            resetCamera();
                            pendingState = 7;
                            transitionTicks = 0;
                            transitionMode = 0;
                            break;
                        }

                        if ((keysPressed & 0x40000) != 0)
                        {
                            pendingState = 0;
                            transitionTicks = 0;
                            transitionMode = -1;
                        }
                    }
                }
                break;

            case 10: // main menu
                if (action == 3)
                {
                    redrawFlag = 1;
                    break;
                }

                if (action == 1)
                {
                    unloadSlot(1);
                    break;
                }

                // Builds the five-item menu. The fifth label comes from PromptScreen, and
                // navigation skips it when that returns null. The menu images load synchronously
                // before the first draw.
                if (action == 0)
                {
                    currentFrame[16] = 0;
                    titleMenu = new String[5];
                    titleMenu[0] = text.menuStart;
                    titleMenu[1] = text.menuSound;
                    titleMenu[2] = text.menuHelp;
                    titleMenu[3] = text.menuAbout;
                    String menuLabel = PromptScreen.getMenuLabel(app, text.getLanguage());
                    titleMenu[4] = (menuLabel == null) ? " " : menuLabel;

                    menuLayout = new int[9];

                    menuLayout[0] = 0;
                    menuLayout[1] = 0;
                    menuLayout[2] = 0;
                    menuLayout[3] = 5;
                    menuLayout[4] = 0;
                    menuLayout[5] = 0;
                    // The menu area starts a third of the way down the space above the bottom
                    // sprite (frame 45's height halved) and is twice that tall.
                    menuLayout[6] = (screenHeight - (spriteFrames[45][4]>>1) - 1) / 3;
                    menuLayout[7] = screenWidth;
                    menuLayout[8] = 2 * menuLayout[6];

                    currentFrame[16] = 0;
                    startLoad(2, 1, 7);
                    while (stepLoad() == 0);

                    loadMode = -1;
                    timing[0] = 0;
                    currentFrame[3] = 1;
                    currentFrame[4] = 0;
                    redrawFlag = 1;

                    updateSoftKeys(5, 9, 10);
                    break;
                }

                if (action == 4 && currentFrame[3] == 1)
                {
                    overlayShown = true;
                    // Moving up from index 0 wraps to 4; index 4 is skipped in both directions
                    // when there is no prompt label.
                    if ((keysPressed & 0x1004) != 0)
                    {
                        currentFrame[16]--;
                        if (currentFrame[16] == 4 && PromptScreen.getMenuLabel(app, null) == null)
                        {
                            currentFrame[16]--;
                        }
                        if (currentFrame[16] < 0)
                        {
                            currentFrame[16] = 4;
                        }
                        if (currentFrame[16] == 4 && PromptScreen.getMenuLabel(app, null) == null)
                        {
                            currentFrame[16]--;
                        }
                        redrawFlag = 1;
                    }
                    if ((keysPressed & 0x8100) != 0)
                    {
                        currentFrame[16]++;
                        if (currentFrame[16] == 4 && PromptScreen.getMenuLabel(app, null) == null)
                        {
                            currentFrame[16]++;
                        }
                        if (currentFrame[16] >= 5)
                        {
                            currentFrame[16] = 0;
                        }
                        redrawFlag = 1;
                    }
                    menuLayout[0] = currentFrame[16];

                    if ((keysPressed & 0x30000) != 0)
                    {
                        // Start: unless loadMode is already 0, the stage image slots are emptied
                        // first; the game is then pushed on top of the menu.
                        if (currentFrame[16] == 0)
                        {
                            if(loadMode != 0)
                            {
                                loadMode = 0;
                                unloadSlot(2);
                                unloadSlot(4);
                                unloadSlot(3);
                                imageBase = 0;
                            }

                            pendingState = 14;
                            transitionTicks = 0;
                            transitionMode = 1;
                            break;
                        }
                        if (currentFrame[16] == 1)
                        {
                            pendingState = 12;
                            transitionTicks = 0;
                            transitionMode = 1;
                            break;
                        }
                        if (currentFrame[16] == 2)
                        {
                            pendingState = 11;
                            transitionTicks = 0;
                            transitionMode = 1;
                            break;
                        }
                        if (currentFrame[16] == 3)
                        {
                            pendingState = 17;
                            transitionTicks = 0;
                            transitionMode = 1;
                            break;
                        }
                        // The prompt is shown later by the game thread in run().
                        if (currentFrame[16] == 4)
                        {
                            promptRequested = true;
                        }
                        break;
                    }
                    // The right soft key asks to exit.
                    if ((keysPressed & 0x40000) != 0)
                    {
                        pendingState = 8;
                        transitionTicks = 0;
                        transitionMode = 1;
                    }
                }
                break;

            case 11:
            case 17: // scrolling text pages
                if (action == 0)
                {
                    String[] pageLines;

                    // State 11 shows text.pageLines[0] and state 17 text.pageLines[1]; the pages
                    // scroll in drawScrollbar.
                    if (currentFrame[0] == 11) pageLines = text.pageLines[0];
                    else pageLines = text.pageLines[1];

                    setMenu(pageLines, screenHeight, 0);
                    updateSoftKeys(5, 0, 3);
                    redrawFlag = 1;
                    break;
                }
                if (action == 1)
                {
                    clearMenu();
                    break;
                }
                if (action == 4)
                {
                    // Holding up or down requests a redraw, since drawScrollbar scrolls only while
                    // it draws.
                    if ((keysHeld & 0x9104) != 0)
                    {
                        redrawFlag = 1;
                    }
                    if ((keysPressed & 0x40000) != 0)
                    {
                        pendingState = 0;
                        transitionTicks = 0;
                        transitionMode = -1;
                    }
                }
                break;

            case 12: // sound option
                if (action == 0)
                {
                    // [16] selected row, [17] row count, [18] current sound setting, [19] the
                    // value on entry, kept for cancel.
                    currentFrame[16] = 0;
                    currentFrame[17] = 1;
                    currentFrame[19] = currentFrame[18] = settings[1];
                    updateSoftKeys(5, 4, 5);
                    redrawFlag = 1;
                    break;
                }
                if (action == 1 || action != 4)
                {
                    break;
                }

                if ((keysPressed & 0x1000) != 0)
                {
                    currentFrame[16]--;
                    if (currentFrame[16] < 0)
                    {
                        currentFrame[16] = currentFrame[17] - 1;
                    }
                    redrawFlag = 1;
                }
                if ((keysPressed & 0x8000) != 0)
                {
                    currentFrame[16]++;
                    if (currentFrame[16] >= currentFrame[17])
                    {
                        currentFrame[16] = 0;
                    }
                    redrawFlag = 1;
                }
                // Left or right toggles sound on the sound row and applies it at once.
                if ((keysPressed & 0x2000) != 0)
                {
                    if (currentFrame[16] == 0)
                    {
                        currentFrame[18] ^= 1;
                        settings[1] = currentFrame[18];
                        soundPlayer.setEnabled(currentFrame[18] == 0, null);
                    }
                    redrawFlag = 1;
                }
                if ((keysPressed & 0x4000) != 0)
                {
                    if (currentFrame[16] == 0)
                    {
                        currentFrame[18] ^= 1;
                        settings[1] = currentFrame[18];
                        soundPlayer.setEnabled(currentFrame[18] == 0, null);
                    }
                    redrawFlag = 1;
                }
                // The right soft key (cancel) restores the value from entry; the left soft key
                // keeps the change.
                if ((keysPressed & 0x40000) != 0)
                {
                    settings[1] = currentFrame[19];
                    soundPlayer.setEnabled(currentFrame[19] == 0, null);
                    pendingState = 0;
                    transitionTicks = 0;
                    transitionMode = -1;
                    break;
                }
                if ((keysPressed & 0x20000) != 0)
                {
                    pendingState = 0;
                    transitionTicks = 0;
                    transitionMode = -1;
                }
                break;

            case 14: // game
                // Suspend, when the pause menu is pushed, pauses music unless the stage was just
                // cleared.
                if (action == 2)
                {
                    if ((flags & 0x40000000) == 0)
                    {
                        soundPlayer.pause();
                    }
                    break;
                }
                if (action == 3)
                {
                    drawFlags = 0;
                    // Resume forces all once-drawn parts to redraw, and restarts music unless the
                    // game is closing.
                    if (pendingState != 10 && (flags & 0x40000000) == 0)
                    {
                        soundPlayer.resume();
                    }
                    break;
                }
                // Enter: shows the full-screen loading bar and starts a new game; the stage itself
                // is set up by the updates that follow.
                if (action == 0)
                {
                    flags |= 1;
                    transitionType = 3;
                    loadProgress = 0;
                    flags |= 0x40;
                    repaint();
                    flags |= 0x40;
                    repaint();
                    runEvent(1, 0, startArg);
                    updateSoftKeys(5, 0, 0);
                    break;
                }
                // Leave: saves the high score, stops sound, and clears the in-play and overlay
                // flags.
                if (action == 1)
                {
                    runEvent(1, 1, 1);
                    updateSoftKeys(5, 0, 0);
                    resetCamera();
                    soundPlayer.stopAndReset();
                    flags &= 0x7fffffff;
                    flags &= ~1;
                    break;
                }
                if (action == 4)
                {
                    // With sub-step [3] at 0, the stage loads across frames: [4] 0 sets it up, 1
                    // loads images until ready, and 2 starts play with a full redraw.
                    if (currentFrame[3] == 0)
                    {
                        if (currentFrame[4] == 0)
                        {
                            flags &= ~0x200;
                            flags &= ~0x10;
                            flags &= 0xbfffffff;
                            runEvent(1, 4, 0);
                            currentFrame[4] = 1;
                            break;
                        }

                        if (currentFrame[4] == 1)
                        {
                            if (runEvent(1, 5, 0) == 1)
                            {
                                currentFrame[4] = 2;
                            }
                            break;
                        }

                        if (currentFrame[4] == 2)
                        {
                            frameCounter = 0;

                            Thread.yield();
                            System.gc();
                            Thread.yield();

                            flags &= ~1;
                            flags |= 0x200;
                            updateKeys(5);
                            updateSoftKeys(5, 0, 2);
                            flags |= 0x80000000;
                            redrawFlag = 1;
                            currentFrame[3] = 1;
                        }
                        break;
                    }

                    if (pendingState == -1 && (flags & 0x10) != 0)
                    {
                        pendingState = 0;
                        transitionTicks = 0;
                        transitionMode = -1;
                        return;
                    }

                    overlayShown = true;
                    // The right soft key opens the pause menu.
                    if ((keysHeld & 0x40000) != 0)
                    {
                        pendingState = 15;
                        transitionTicks = 0;
                        transitionMode = 1;
                        break;
                    }

                    runEvent(1, 8, 0);
                    // Stage clear: advances the stage, then reloads through the sub-steps; a stage
                    // with a cutscene pushes it first.
                    if ((flags & 0x40000000) != 0)    // stage cleared
                    {
                        runEvent(1, 6, 0);
                        currentFrame[3] = 0;
                        currentFrame[4] = 0;

                        if (cutsceneId != 0)
                        {
                            pendingState = 18;
                            transitionTicks = 0;
                            transitionMode = 1;
                        }
                        break;
                    }

                    if ((flags & 0x20000000) != 0)    // life lost, restart round
                    {
                        flags &= 0xdfffffff;
                        runEvent(1, 9, 0);
                        break;
                    }

                    if ((flags & 0x8000000) != 0)    // game over
                    {
                        flags &= 0xf7ffffff;
                        pendingState = 10;
                        transitionTicks = 0;
                        transitionMode = -2;
                    }
                }
                break;

            case 15: // pause menu
                if (action == 0)
                {
                    // Four items; the menu area spans from 40% of the height for 60% of it.
                    currentFrame[16] = 0;
                    currentFrame[17] = 4;

                    titleMenu = new String[currentFrame[17]];
                    titleMenu[0] = text.menuContinue;
                    titleMenu[1] = text.menuSound;
                    titleMenu[2] = text.menuHelp;
                    titleMenu[3] = text.menuQuit;

                    menuLayout = new int[9];
                    menuLayout[0] = currentFrame[16];
                    menuLayout[1] = 0;
                    menuLayout[2] = 0;
                    menuLayout[3] = currentFrame[17];
                    menuLayout[4] = 0;
                    menuLayout[5] = 0;
                    menuLayout[6] = screenHeight * 40 / 100;
                    menuLayout[7] = screenWidth;
                    menuLayout[8] = screenHeight * 60 / 100;

                    updateSoftKeys(5, 9, 0);
                    break;
                }
                if (action == 3)
                {
                    redrawFlag = 1;
                    break;
                }
                if (action == 1 || action != 4)
                {
                    break;
                }

                overlayShown = true;
                // Soft keys are refreshed during the first two update frames in this state.
                if (currentFrame[2] <= 1)
                {
                    updateSoftKeys(5, 9, 0);
                    redrawFlag = 1;
                }
                if ((keysPressed & 0x1000) != 0)
                {
                    currentFrame[16]--;
                    if (currentFrame[16] < 0)
                    {
                        currentFrame[16] = currentFrame[17] - 1;
                    }
                    redrawFlag = 1;
                }
                if ((keysPressed & 0x8000) != 0)
                {
                    currentFrame[16]++;
                    if (currentFrame[16] >= currentFrame[17])
                    {
                        currentFrame[16] = 0;
                    }
                    redrawFlag = 1;
                }
                menuLayout[0] = currentFrame[16];
                // Continue pops back to the game; the other items push the sound, help or
                // quit-confirm screens.
                if ((keysPressed & 0x30000) != 0)
                {
                    if (currentFrame[16] == 0)
                    {
                        pendingState = 0;
                        transitionTicks = 0;
                        transitionMode = -1;
                        break;
                    }
                    if (currentFrame[16] == 1)
                    {
                        pendingState = 12;
                        transitionTicks = 0;
                        transitionMode = 1;
                        break;
                    }
                    if (currentFrame[16] == 2)
                    {
                        pendingState = 11;
                        transitionTicks = 0;
                        transitionMode = 1;
                        break;
                    }
                    if (currentFrame[16] == 3)
                    {
                        pendingState = 20;
                        transitionTicks = 0;
                        transitionMode = 1;
                    }
                }
                break;

            case 16: // sound on/off question
                if (action == 0)
                {
                    redrawFlag = 1;
                    updateSoftKeys(5, 6, 7);
                }
                if (action == 1)
                {
                    updateSoftKeys(5, 0, 0);
                }
                // The left soft key turns sound on and the right one turns it off; loading starts
                // next.
                if (action == 4 && (keysPressed & 0x60000) != 0)
                {
                    if ((keysPressed & 0x20000) != 0)
                    {
                        settings[1] = 0;
                    }
                    if ((keysPressed & 0x40000) != 0)
                    {
                        settings[1] = 1;
                    }
                    pendingState = 3;
                    transitionTicks = 0;
                    transitionMode = 0;
                }
                break;

            case 18: // cutscene
                // Loads scripts 4 and 3 into slots 2 and 3 synchronously.
                if (action == 0)
                {
                    updateSoftKeys(5, 0, 0);
                    currentFrame[16] = 0;
                    currentFrame[3] = 0;

                    startLoad(4, 2, 16);
                    while (stepLoad() == 0);

                    startLoad(3, 3, 16);
                    while (stepLoad() == 0);
                    break;
                }
                if (action == 1 || action != 4)
                {
                    break;
                }

                overlayShown = true;

                // The script clock advances by frame time, capped at 200 ms.
                if (frameMillis < 200)
                {
                    currentFrame[16] += frameMillis;
                }
                else
                {
                    currentFrame[16] += 200;
                }
                if (currentFrame[3] == 0)
                {
                    startCutscene(cutsceneId);
                    soundPlayer.playSound(4, true);
                    currentFrame[3] = 1;
                }
                // When the script ends, the cutscene pops back to the game, which carries on with
                // the next stage.
                if (updateActors() == 0)
                {
                    pendingState = 0;
                    transitionTicks = 0;
                    transitionMode = -1;
                }
                break;

            case 20: // quit game confirmation
                if (action == 1)
                {
                    updateSoftKeys(5, currentFrame[6], currentFrame[7]);
                    break;
                }
                if (action == 0)
                {
                    redrawFlag = 1;
                    break;
                }
                if (action == 4)
                {
                    if (currentFrame[3] == 0)
                    {
                        currentFrame[6] = softKeyState[0];
                        currentFrame[7] = softKeyState[1];
                        updateSoftKeys(5, 6, 7);
                        currentFrame[3] = 1;
                    }

                    if (currentFrame[3] == 1)
                    {
                        // Yes ends the game: clears the stack and returns to the main menu.
                        if ((keysPressed & 0x20000) != 0)
                        {
                            pendingState = 10;
                            transitionTicks = 0;
                            transitionMode = -2;
                            break;
                        }

                        if ((keysPressed & 0x40000) != 0)
                        {
                            pendingState = 0;
                            transitionTicks = 0;
                            transitionMode = -1;
                        }
                    }
                }
                break;

            default:
                break;
        }

        // Star key toggles the sound where the sound icon is shown
        if (overlayShown && (keysPressed & 0x400) != 0)
        {
            // The star key toggles the sound setting wherever the sound icon is shown.
            int soundEnabled = settings[1] ^ 1;
            settings[1] = soundEnabled;
            soundPlayer.setEnabled(soundEnabled == 0, null);
            redrawFlag = 1;
        }

        // [2] counts update frames in the state; frameCounter counts all of them.
        if (action == 4)
        {
            currentFrame[2]++;
            frameCounter++;
        }
        timing[0]++;
    }

    /** Draws the current state */
    private void drawScreen(Graphics g)
    {
        try
        {
            // Set by the cutscene so the area around the view is blacked out afterwards.
            int drawBorder = 0;

            g.translate(-g.getTranslateX(), -g.getTranslateY());
            setFullClip(g);

            // Menu-like screens redraw only when redrawFlag is set; the splash and question
            // screens redraw on every paint.
            if (currentFrame[0] == 2 && redrawFlag != 0)
            {
                g.setColor(palette[0]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                drawMenu(g, languageLayout, languageNames);
            }

            if (currentFrame[0] == 4)
            {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                setFullClip(g);

                g.setColor(palette[0]);
                g.fillRect(0, 0, screenWidth, screenHeight);

                if (images[6] != null)
                {
                    g.setColor(palette[7]);
                    int y = 64;
                    int h = 12;
                    g.fillRect(0, y, screenWidth, h);
                    g.drawImage(images[6], screenWidth / 2, y + h / 2, Graphics.HCENTER|Graphics.VCENTER);
                    // The splash cycles images 3, 4 and 5 by update frame.
                    g.drawImage(images[3 + currentFrame[2] % 3], screenWidth / 2, 30, Graphics.HCENTER|Graphics.VCENTER);
                }
            }

            if (currentFrame[0] == 10 && redrawFlag != 0)
            {
                g.translate(-g.getTranslateX(), -g.getTranslateY());
                setFullClip(g);

                g.setColor(palette[0]);
                g.fillRect(0, 0, screenWidth, screenHeight);

                // Box height fits the visible rows plus 12 pixels and is centred in the menu area;
                // its width is 3/4 of the screen, or the widest label plus 9.
                int rows = menuLayout[8] / fontHeight[menuLayout[4]];
                if (rows >= menuLayout[3])
                {
                    rows = menuLayout[3];
                }
                int height = rows * fontHeight[menuLayout[4]] + 12;
                int boxY = menuLayout[6] + (menuLayout[8] - height) / 2;
                int width = screenWidth * 3 / 4;
                int boxX = (screenWidth - width) / 2;
                int radius = fontHeight[menuLayout[4]];
                int textWidth = 0;

                for (int i = 0; i < titleMenu.length; i++)
                {
                    if (fonts[0].stringWidth(titleMenu[i]) > textWidth)
                    {
                        textWidth = fonts[0].stringWidth(titleMenu[i]);
                    }
                }

                if (textWidth + 9 > width)
                {
                    width = textWidth + 9;
                    boxX = (screenWidth - width) / 2;
                }

                // Nested rounded frames
                g.setColor(palette[6]);
                // Three rounded rectangles, each 3 pixels inside the last, form the frame.
                g.fillRoundRect(boxX, boxY, width, height, radius, radius);
                boxX += 3;
                width -= 6;
                boxY += 3;
                height -= 6;
                radius -= 3;
                g.setColor(palette[1]);
                g.fillRoundRect(boxX, boxY, width, height, radius, radius);
                boxX += 3;
                width -= 6;
                boxY += 3;
                height -= 6;
                radius -= 3;
                g.setColor(palette[0]);
                g.fillRoundRect(boxX, boxY, width, height, radius, radius);

                drawMenu(g, menuLayout, titleMenu);

                // The sprite clip bounds are widened so the bottom sprite isn't trimmed, then
                // restored.
                savedClipMinX = clipMinX;
                savedClipMinY = clipMinY;
                savedClipMaxX = clipMaxX;
                savedClipMaxY = clipMaxY;
                clipMinX = 0;
                clipMinY = 0;
                clipMaxX = 1024;
                clipMaxY = 1024;

                g.drawImage(images[46], screenWidth / 2, (menuLayout[6] - images[46].getHeight()) / 2, Graphics.HCENTER|Graphics.TOP);
                // Sprite 107 is centred at the bottom; its coordinates are doubled because
                // drawSpriteFrame halves them.
                drawSpriteFrame(g, screenWidth / 2 << 1, (screenHeight << 1) - 1, 107, 0, 0, 5, 0);

                clipMinX = savedClipMinX;
                clipMinY = savedClipMinY;
                clipMaxX = savedClipMaxX;
                clipMaxY = savedClipMaxY;
            }

            if (currentFrame[0] == 16)
            {
                g.setFont(fonts[0]);
                g.setColor(palette[0]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(palette[7]);
                g.drawString(text.soundQuestionLines[0], screenWidth / 2, screenHeight / 2, Graphics.HCENTER|Graphics.BOTTOM);
            }

            if (currentFrame[0] == 8)
            {
                g.setFont(fonts[0]);
                g.setColor(palette[0]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(palette[7]);

                String[] lines = text.exitQuestionLines;

                int startY = (screenHeight - fontHeight[0] * lines.length) / 2;
                for (int idx = 0; idx < lines.length; idx++)
                {
                    String line = lines[idx];
                    if (line != null && line.length() > 0)
                    {
                        g.drawString(line, screenWidth / 2, startY, Graphics.HCENTER|Graphics.BOTTOM);
                        startY += fontHeight[0];
                    }
                }
            }

            if (currentFrame[0] == 20)
            {
                g.setFont(fonts[0]);
                g.setColor(palette[0]);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(palette[7]);

                String[] quitLines = text.quitQuestionLines;
                int startY = (screenHeight - fontHeight[0] * quitLines.length) / 2;
                for (int idx = 0; idx < quitLines.length; idx++)
                {
                    String line = quitLines[idx];
                    if (line != null && line.length() > 0)
                    {
                        g.drawString(line, screenWidth / 2, startY, Graphics.HCENTER|Graphics.BOTTOM);
                        startY += fontHeight[0];
                    }
                }
            }

            if ((currentFrame[0] == 11 || currentFrame[0] == 17) && redrawFlag != 0)
            {
                g.setColor(palette[0]);
                g.fillRect(0, 0, screenWidth, screenHeight);
            }

            if (currentFrame[0] == 12)
            {
                g.setFont(fonts[0]);
                g.setColor(palette[0]);
                g.fillRect(0, 0, screenWidth, screenHeight);

                int titleY = screenHeight * 20 / 100;
                g.setColor(palette[7]);
                g.drawString(text.titleSound, screenWidth / 2, titleY, Graphics.HCENTER|Graphics.BOTTOM);
                int y = screenHeight / 2;
                drawOption(g, currentFrame[16] == 0, text.optionSound,
                           screenWidth * 10 / 100, y, Graphics.LEFT|Graphics.BOTTOM);
                g.setColor(palette[7]);
                g.drawString(currentFrame[18] == 0 ? text.optionOn : text.optionOff,
                             screenWidth * 80 / 100, y, Graphics.RIGHT|Graphics.BOTTOM);
            }

            if (currentFrame[0] == 14 && (flags & 1) == 0)
            {
                int savedTranslateX = g.getTranslateX();
                int savedTranslateY = g.getTranslateY();
                // The field is 201 x 219 units, centred horizontally and 2 units above the bottom:
                // origin (11, 19) units, that is 5 and 9 pixels into the view.
                int gameAreaWidth = 201;
                int gameAreaHeight = 219;
                int gameOriginX = (maxDrawX - gameAreaWidth) / 2;
                int gameOriginY = maxDrawY - gameAreaHeight - 2;
                int gameOffsetX = viewX + (gameOriginX >> 1);
                int gameOffsetY = viewY + (gameOriginY >> 1);
                g.translate(-savedTranslateX + gameOffsetX, -savedTranslateY + gameOffsetY);
                currentClip[0] = 0;
                currentClip[1] = 0;
                currentClip[2] = viewWidth;
                currentClip[3] = viewHeight;
                g.setClip(0, 0, viewWidth, viewHeight);

                // Parts to draw this frame
                int redrawMask = 0x8C00;

                // Bits: 1 round intro, 2 ready, 4 maze, 8 flash maze, 0x10 objects, 0x20 player,
                // 0x40 ghosts, 0x80 clear field, 0x100 game over, 0x200 bonus intro, 0x400 side
                // panels, 0x800 score bar, 0x1000 countdown, 0x2000 perfect, 0x4000 roulette,
                // 0x8000 dirty cells. Clearing drawFlags brings back the once-drawn parts.
                if (redrawFlag != 0)
                {
                    drawFlags = 0;
                }

                // The start phase shows only the intro on a cleared field, without dirty cells.
                if (gameState == 0)
                {
                    int mask;
                    if (bonusStage == 0)
                    {
                        mask = redrawMask | 0x81;
                    }
                    else
                    {
                        mask = redrawMask | 0x280;
                    }
                    redrawMask = mask & ~0x8000;
                }

                if (gameState == 1)
                {
                    redrawMask |= 0x56;
                }

                // The player is hidden while a score popup shows.
                if (gameState == 2)
                {
                    redrawMask |= 0x74;
                    if (bonusStage == 1)
                    {
                        redrawMask |= 0x1000;
                    }

                    if (bonusVisible == 1)
                    {
                        redrawMask |= 0x4000;
                    }

                    if (popupIndex != -1)
                    {
                        redrawMask &= ~0x20;
                    }
                }

                if (gameState == 3)
                {
                    // Stage clear alternates the maze image every 4 ticks for 20 ticks, so ticks
                    // 4-7 and 12-15 show image 1. Clearing drawFlags bit 4 makes image 0 redraw
                    // each frame it is chosen.
                    if (stateTicks < 4)
                    {
                        redrawMask |= 0x20;
                    }

                    if ((stateTicks >> 2 & 1) != 0 && stateTicks < 20)
                    {
                        redrawMask |= 8;
                    }
                    else
                    {
                        redrawMask |= 4;
                    }

                    if (bonusStage == 1)
                    {
                        redrawMask |= 0x1000;
                        if (bonusPerfect == 1)
                        {
                            redrawMask |= 0x2000;
                        }
                    }

                    drawFlags &= ~4;
                }

                if (gameState == 6)
                {
                    redrawMask |= 0x3034;
                }

                if (gameState == 4)
                {
                    redrawMask |= 0x34;
                    if (freezeTicks > 0)
                    {
                        redrawMask |= 0x40;
                    }
                }

                if (gameState == 5)
                {
                    redrawMask |= 0x114;
                }

                // Ghosts are not drawn in bonus stages.
                if (bonusStage == 1)
                {
                    redrawMask &= ~0x40;
                }

                if ((redrawMask & 0x80) != 0)    // clear the field
                {
                    g.setColor(palette[0]);
                    int w = gameAreaWidth >> 1;
                    int h = gameAreaHeight >> 1;
                    w++;
                    h++;
                    g.fillRect(0, 0, w, h);
                }

                if ((redrawMask & 0x201) != 0)    // stage intro text
                {
                    if ((redrawMask & 1) != 0)
                    {
                        drawBitmapText(g, 64, 96, text.roundText, 1, 0);
                        drawNumber(g, 124, 96, currentLevel + 1, 5, 108, 3, 32, 0);
                    }
                    else
                    {
                        drawBitmapText(g, 56, 96, text.bonusStageText, 1, 0);
                    }

                    // The intro line shows the food sprite with its point value. The clip is then
                    // reset, because sprite drawing leaves it on the last sprite.
                    drawSpriteFrame(g, 50, 117, 1 + stageDefs[currentStage][5], 0, 0, 0, 0);
                    drawNumber(g, 104, 120, foodValue, 5, 108, 3, 32, 2);
                    drawBitmapText(g, 114, 120, text.pointsText, 1, 0);
                    currentClip[0] = 0;
                    currentClip[1] = 0;
                    currentClip[2] = viewWidth;
                    currentClip[3] = viewHeight;
                    g.setClip(0, 0, viewWidth, viewHeight);
                }

                if ((redrawMask & 0x8000) != 0)
                {
                    drawDirtyRows(g);
                }

                // The maze background is drawn once, until drawFlags bit 4 is cleared; after that
                // only dirty cells repaint.
                if ((redrawMask & 4) != 0 && (drawFlags & 4) == 0)
                {
                    drawMazeImage(g, 0, 0, 0);
                    drawFlags |= 4;
                }

                if ((redrawMask & 8) != 0)
                {
                    drawMazeImage(g, 0, 0, 1);
                }

                // Doors, foods and keys are drawn once; later changes reach the screen through
                // dirty cells.
                if ((redrawMask & 0x10) != 0 && (drawFlags & 0x10) == 0)
                {
                    drawFlags |= 0x10;

                    for (int i = 0; i < doorCells.length; i++)
                    {
                        if (doorStates[i][0] != 0)
                        {
                            int frame = doorStates[i][6] + doorStates[i][3];
                            drawSpriteFrame(g, doorStates[i][4], doorStates[i][5], frame, 0, 0, 0, 0);
                        }
                    }

                    for (int i = 1; i < foodCells.length; i++)
                    {
                        if (foodStates[i][0] != 0)
                        {
                            drawSpriteFrame(g, foodStates[i][3], foodStates[i][4], foodStates[i][5], 0, 0, 0, 0);
                        }
                    }
                    for (int i = 1; i < keyCells.length; i++)
                    {
                        if (keyStates[i][0] != 0)
                        {
                            drawSpriteFrame(g, keyStates[i][3], keyStates[i][4], keyStates[i][5], 0, 0, 0, 0);
                        }
                    }
                }

                if ((redrawMask & 0x10) != 0)    // pellets, animated
                {
                    for (int i = 1; i < pelletCells.length; i++)
                    {
                        if (pelletStates[i][0] != 0)
                        {
                            // Each pellet marks its own cell every frame so it can blink: super
                            // pellets cycle columns 0, 1, 2, 1, and normal ones are skipped every
                            // fourth frame. The counter stops during a freeze.
                            markDirty(pelletStates[i][4], pelletStates[i][5], 1);
                            int animFrame = 0;
                            if (pelletStates[i][3] == 1)
                            {
                                int frame = (new int[] {0, 1, 2, 1})[pelletStates[i][7] & 3];
                                drawSpriteFrame(g, pelletStates[i][4], pelletStates[i][5], pelletStates[i][6], frame, 0, 0, 0);
                            }
                            else if ((pelletStates[i][7] & 3) != 3)
                            {
                                drawSpriteFrame(g, pelletStates[i][4], pelletStates[i][5], pelletStates[i][6], animFrame, 0, 0, 0);
                            }

                            if (freezeTicks == 0)
                            {
                                pelletStates[i][7]++;
                                pelletStates[i][7] %= 4;
                            }
                        }
                    }
                }

                if ((redrawMask & 2) != 0)
                {
                    drawBitmapText(g, 100, 97, text.readyText, 1, 4);
                    // Marks the message area so the text is erased once it is no longer drawn.
                    markDirty(0, 0, 0);
                }

                if ((redrawMask & 0x100) != 0)
                {
                    drawBitmapText(g, 100, 97, text.gameOverText, 1, 4);
                    markDirty(0, 0, 0);
                }

                if ((redrawMask & 0x1000) != 0)    // bonus countdown
                {
                    drawNumber(g, 110, 61, bonusCountdown, 5, 108, 5, 32, 4);
                    markDirty(0, 0, 0);
                }

                if ((redrawMask & 0x2000) != 0)
                {
                    drawBitmapText(g, 100, 75, text.perfectText, 1, 4);
                    markDirty(0, 0, 0);
                }

                if ((redrawMask & 0x4000) != 0)    // bonus roulette
                {
                    drawSpriteFrame(g, 76, 112, 1 + (currentStage + bonusLeft & 0xf), 0, 0, 0, 0);
                    drawSpriteFrame(g, 112, 112, 1 + (currentStage + bonusRight & 0xf), 0, 0, 0, 0);
                    if (starEaten == 0 && (stateTicks >> 1 & 1) == 0)
                    {
                        drawSpriteFrame(g, 94, 111, 17, 0, 0, 0, 0);
                    }
                }

                // Switches to screen coordinates for the surrounding panels.
                int fieldTranslateX = g.getTranslateX();
                int fieldTranslateY = g.getTranslateY();
                g.translate(-fieldTranslateX, -fieldTranslateY);

                currentClip[0] = 0;
                currentClip[1] = 0;
                currentClip[2] = screenWidth;
                currentClip[3] = screenHeight;
                g.setClip(0, 0, screenWidth, screenHeight);

                int leftWidth = viewX + (gameOriginX >> 1);
                int topHeight = viewY + (gameOriginY >> 1);
                // The right panel mirrors the left margin; the strip below the field is cleared
                // every frame.
                int rightX = screenWidth - leftWidth - 1;
                int bottomY = gameOffsetY + (gameAreaHeight >> 1);
                int bottomHeight = screenHeight - bottomY;
                bottomY++;
                if (bottomHeight > 0)
                {
                    g.setColor(palette[0]);
                    g.fillRect(0, bottomY, screenWidth, bottomHeight);
                }

                if ((redrawMask & 0x400) != 0 && (drawFlags & 0x400) == 0)    // side panels
                {
                    g.setColor(palette[0]);
                    g.fillRect(0, topHeight, leftWidth, viewHeight);
                    g.fillRect(rightX, topHeight, leftWidth + 1, viewHeight);
                    // Side panels repaint only after drawFlags bit 0x400 is cleared, as on a life
                    // change.
                    drawLives(g, 0, 0, leftWidth);
                    drawFlags |= 0x400;
                }

                // The score bar repaints after any score change clears drawFlags bit 0x800.
                if ((redrawMask & 0x800) != 0 && (drawFlags & 0x800) == 0)    // score bar
                {
                    g.setColor(palette[0]);
                    g.fillRect(0, 0, screenWidth, topHeight);
                    drawScoreBoard(g, leftWidth, gameOffsetY << 1);
                    drawFlags |= 0x800;
                }
                g.translate(-g.getTranslateX() + fieldTranslateX, -g.getTranslateY() + fieldTranslateY);

                currentClip[0] = 0;
                currentClip[1] = 0;
                currentClip[2] = viewWidth;
                currentClip[3] = viewHeight;
                g.setClip(0, 0, viewWidth, viewHeight);
                drawBorder = 0;

                if ((redrawMask & 0x40) != 0)    // ghosts
                {
                    // Ghost drawing uses the field width as the right clip bound.
                    savedClipMinX = clipMinX;
                    savedClipMinY = clipMinY;
                    savedClipMaxX = clipMaxX;
                    savedClipMaxY = clipMaxY;
                    clipMinX = 0;
                    clipMinY = 0;
                    clipMaxX = gameAreaWidth;
                    clipMaxY = maxDrawY;

                    for (int id = 0; id < 4; id++)
                    {
                        // A ghost just eaten stays hidden during the freeze, so the popup shows
                        // alone.
                        if ((ghostStates[id][20] & 2) != 0)
                        {
                            if (freezeTicks > 0)
                                continue;

                            ghostStates[id][20] &= ~2;
                        }

                        if ((ghostStates[id][20] & 1) == 0)
                        {
                            int bodyFrame;
                            int bodyCol;
                            // Frightened body frame 39 alternates columns 0 and 1, and columns 0
                            // and 3 in the last 10 frames.
                            if ((ghostStates[id][20] & 4) != 0)
                            {
                                bodyFrame = 39;
                                bodyCol = frightTimer & 1;
                                if (frightTimer < 10 && (frightTimer & 1) != 0)
                                {
                                    bodyCol += 2;
                                }
                            }
                            else if (superTimer > 0)
                            {
                                bodyFrame = ghostStates[id][16];
                                if ((ghostStates[id][5] & 1) == 0)
                                {
                                    bodyFrame++;
                                }
                                else
                                {
                                    bodyFrame += 2;
                                }
                                bodyCol = superTimer & 1;
                            }
                            else
                            {
                                bodyFrame = ghostStates[id][16];
                                bodyCol = frameCounter & 1;
                            }
                            drawSpriteFrame(g, ghostStates[id][3], ghostStates[id][4] + 8, bodyFrame, bodyCol, 0, 5, 0);
                            markDirty(ghostStates[id][3], ghostStates[id][4], 3);
                        }

                        // Eyes are drawn unless the ghost is only frightened. Super mode uses
                        // columns 4-7, and a ghost waiting to leave shakes one pixel from side to
                        // side.
                        if ((ghostStates[id][20] & 4) == 0 || (ghostStates[id][20] & 1) != 0)
                        {
                            int eyesFrame = 40;
                            int eyesCol;
                            if (superTimer != 0 && (ghostStates[id][20] & 1) == 0)
                            {
                                eyesCol = 4 + ghostStates[id][5];
                            }
                            else
                            {
                                eyesCol = ghostStates[id][5];
                            }

                            int shake = 0;
                            if (ghostStates[id][21] != 0)
                            {
                                shake += (frameCounter & 1) == 0 ? 1 : -1;
                            }
                            drawSpriteFrame(g, ghostStates[id][3] + (shake << 1), ghostStates[id][4] + 8, eyesFrame, eyesCol, 0, 5, 0);
                            markDirty(ghostStates[id][3], ghostStates[id][4], 3);
                        }
                    }

                    clipMinX = savedClipMinX;
                    clipMinY = savedClipMinY;
                    clipMaxX = savedClipMaxX;
                    clipMaxY = savedClipMaxY;
                }

                if ((redrawMask & 0x20) != 0)    // player
                {
                    // The player clips to the whole screen in view-relative terms, with sprite
                    // bounds set between the side panel edges.
                    currentClip[0] = -g.getTranslateX();
                    currentClip[1] = -g.getTranslateY();
                    currentClip[2] = screenWidth;
                    currentClip[3] = screenHeight;
                    g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth, screenHeight);

                    int boundX = -g.getTranslateX() + leftWidth << 1;
                    int boundY = -g.getTranslateY() + topHeight << 1;
                    int boundW = rightX - leftWidth << 1;
                    int boundH = (screenHeight - g.getTranslateY() << 1) - boundY;
                    boundW++;

                    savedClipMinX = clipMinX;
                    savedClipMinY = clipMinY;
                    savedClipMaxX = clipMaxX;
                    savedClipMaxY = clipMaxY;

                    clipMinX = boundX;
                    clipMinY = boundY;
                    clipMaxX = boundX + boundW;
                    clipMaxY = boundY + boundH;

                    switch (playerState[16])
                    {
                    case 0:
                        {
                            int walkSequence[] = {0, 1, 2, 1};
                            int frame;
                            // Frame 21 normally and 23 in super mode, flickering to 24 in the last
                            // 10 frames. The column is direction * 3 plus the walk step, held
                            // still during the clear and count-up states.
                            if (superTimer == 0)
                            {
                                frame = 21;
                            }
                            else
                            {
                                frame = 23;
                                if (superTimer < 10)
                                {
                                    frame += superTimer & 1;
                                }
                            }

                            int col = playerState[5] * 3;
                            if (gameState != 3 && gameState != 6)
                            {
                                col += walkSequence[playerState[19]];
                            }

                            drawSpriteFrame(g, playerState[3], playerState[4], frame, col, 0, 12, 0);

                            if (freezeTicks == 0)
                            {
                                playerState[19]++;
                                playerState[19] %= 4;
                            }
                            break;
                        }

                    case 1:    // death animation
                        // The death animation runs columns 0..10, then holds on 10.
                        drawSpriteFrame(g, playerState[3], playerState[4], 26, playerState[19], 0, 12, 0);
                        if (playerState[19] < 10 && freezeTicks == 0)
                        {
                            playerState[19]++;
                            playerState[19] %= 11;
                        }
                        break;

                    default:
                        break;
                    }

                    // The super sprite is larger, so diagonal cells are marked as well.
                    if (superTimer == 0)
                    {
                        markDirty(playerState[3], playerState[4], 3);
                    }
                    else
                    {
                        markDirty(playerState[3], playerState[4], 7);
                    }

                    clipMinX = savedClipMinX;
                    clipMinY = savedClipMinY;
                    clipMaxX = savedClipMaxX;
                    clipMaxY = savedClipMaxY;
                }

                if (popupIndex >= 0)    // score popup
                {
                    drawSpriteFrame(g, popupX, popupY, 132 + popupIndex, 0, 0, 12, 0);

                    // The popup goes when the freeze ends, marking its cells with area 11: centre,
                    // cross and the column two to the left.
                    if (freezeTicks <= 1)
                    {
                        markDirty(popupX + 10, popupY, 11);
                        popupIndex = -1;
                    }
                }
            }

            if (currentFrame[0] == 15 && redrawFlag != 0)
            {
                g.setFont(fonts[0]);
                g.setColor(palette[0]);
                g.fillRect(0, 0, screenWidth, screenHeight);

                int titleY = screenHeight * 20 / 100;
                g.setColor(palette[7]);
                // In play the title is text.titlePaused; otherwise it is text.titleOptions.
                if ((flags & 0x80000000) != 0)
                {
                    g.drawString(text.titlePaused, screenWidth / 2, titleY, Graphics.HCENTER|Graphics.BOTTOM);
                }
                else
                {
                    g.drawString(text.titleOptions, screenWidth / 2, titleY, Graphics.HCENTER|Graphics.BOTTOM);
                }
                drawMenu(g, menuLayout, titleMenu);
            }

            if (currentFrame[0] == 18)    // cutscene
            {
                g.translate(-g.getTranslateX() + viewX, -g.getTranslateY() + viewY);

                currentClip[0] = 0;
                currentClip[1] = 0;
                currentClip[2] = viewWidth;
                currentClip[3] = viewHeight;
                g.setClip(0, 0, viewWidth, viewHeight);

                g.setColor(palette[0]);
                g.fillRect(0, 0, viewWidth, viewHeight);

                drawActors(g);

                drawBorder = 1;
            }

            // Draws the scrolling text page when one is set; otherwise it returns at once.
            drawScrollbar(g);

            if (drawBorder != 0) drawBorders(g);

            // Sound icon
            if (overlayShown && images[2] != null)
            {
                g.translate(-g.getTranslateX(), -g.getTranslateY());

                currentClip[0] = 0;
                currentClip[1] = 0;
                currentClip[2] = screenWidth;
                currentClip[3] = screenHeight;
                g.setClip(0, 0, screenWidth, screenHeight);

                // The icon at the top-left shows the image when sound is on and a black box when
                // sound is off.
                if (settings[1] == 0)
                {
                    g.drawImage(images[2], 0, 0, Graphics.TOP|Graphics.LEFT);
                }
                else
                {
                    g.setColor(palette[0]);
                    g.fillRect(0, 0, images[2].getWidth(), images[2].getHeight());
                }
            }
        }
        catch (Exception e){}

        // Cleared even if drawing threw.
        redrawFlag = 0;
    }

    /** Marks maze cells around a sprite for redraw; area 0 marks the message area */
    private void markDirty(int spriteX, int spriteY, int area)
    {
        if (area == 0)
        {
            for (int y = 3; y <= 5; y++)
            {
                for (int x = 4; x <= 9; x++)
                {
                    markCell(x, y);
                }
            }
            return;
        }

        // Sprite x is one tile left of the grid, hence the + 1. Area bits: 1 centre, 2 the four
        // neighbours, 4 the diagonals, 8 three cells two columns to the left. Example: a ghost at
        // (40, 58) marks around cell (3, 3).
        int x = spriteX / 18 + 1;
        int y = spriteY / 18;

        if ((area & 1) != 0)
        {
            markCell(x, y);
        }
        if ((area & 2) != 0)
        {
            markCell(x - 1, y);
            markCell(x + 1, y);
            markCell(x, y - 1);
            markCell(x, y + 1);
        }
        if ((area & 4) != 0)
        {
            markCell(x - 1, y - 1);
            markCell(x + 1, y - 1);
            markCell(x - 1, y + 1);
            markCell(x + 1, y + 1);
        }
        if ((area & 8) != 0)
        {
            markCell(x - 2, y);
            markCell(x - 2, y - 1);
            markCell(x - 2, y + 1);
        }
    }

    /**
     * Column 0 and cells off the grid are ignored.
     */
    private void markCell(int x, int y)
    {
        if (x >= 1 && x < 13 && y >= 0 && y < 13)
        {
            dirtyRows[y] |= 1 << x;
        }
    }

    /** Redraws the marked maze cells */
    private void drawDirtyRows(Graphics g)
    {
        // Each marked cell is repainted and its row bits cleared; door 0 is then drawn again and
        // the clip reset to the view.
        for (int y = 0; y < 13; y++)
        {
            if (dirtyRows[y] != 0)
            {
                int bit = 1;

                for (int x = 0; x < 13; x++)
                {
                    if ((dirtyRows[y] & bit) != 0)
                    {
                        drawMazeCell(g, x, y);
                    }
                    bit <<= 1;
                }

                dirtyRows[y] = 0;
            }
        }
        drawSpriteFrame(g, doorStates[0][4], doorStates[0][5], doorStates[0][6] + doorStates[0][3], 0, 0, 0, 0);

        currentClip[0] = 0;
        currentClip[1] = 0;
        currentClip[2] = viewWidth;
        currentClip[3] = viewHeight;
        g.setClip(0, 0, viewWidth, viewHeight);
    }

    /** Redraws one maze cell: background, doors, food and key */
    private void drawMazeCell(Graphics g, int x, int y)
    {
        // Source and destination are the same, because the maze image covers the field from unit
        // 0; x - 1 undoes the grid offset.
        drawImageClipped(g, mazeImages[0], (x - 1) * 18, y * 18, (x - 1) * 18, y * 18, 18, 18, 0);

        int doorId;
        if ((doorId = getHorizontalDoor(x, y, 1)) != 0)
        {
            int frame = doorStates[doorId][6] + doorStates[doorId][3];
            drawSpriteFrame(g, doorStates[doorId][4], doorStates[doorId][5], frame, 0, 0, 0, 0);
        }

        if ((doorId = getVerticalDoor(x, y, 1)) != 0)
        {
            int frame = doorStates[doorId][6] + doorStates[doorId][3];
            drawSpriteFrame(g, doorStates[doorId][4], doorStates[doorId][5], frame, 0, 0, 0, 0);
        }

        int index;
        if ((index = mazeGrid[y][x] >> 20 & 0x1f) != 0)
        {
            drawSpriteFrame(g, foodStates[index][3], foodStates[index][4], foodStates[index][5], 0, 0, 0, 0);
        }

        if ((index = mazeGrid[y][x] >> 25 & 0xf) != 0)
        {
            drawSpriteFrame(g, keyStates[index][3], keyStates[index][4], keyStates[index][5], 0, 0, 0, 0);
        }
    }

    /**
     * Layout: [0] selected, [1] last selected, [2] first visible, [3] item count,
     * [4] font, [5] x, [6] y, [7] width, [8] height.
     */
    private void drawMenu(Graphics g, int[] items, String[] itemNames)
    {
        // Fits the items into items[8] pixels. If they don't fit, one row is given up for the
        // scroll arrows, and the first visible item moves to keep the selection in view. Example:
        // 7 items with room for 5 leave 4 rows; selecting item 5 with first visible 0 moves it to
        // 5 - 4 + 1 = 2.
        int centerX = items[5] + items[7] / 2;
        int menuY = items[6] - (fontDescent[items[4]] >> 2);

        int startItem;
        int menuLength;
        int currentY;

        int window = items[8] / fontHeight[items[4]];

        if (window >= items[3])
        {
            startItem = 0;
            menuLength = items[3];
            currentY = menuY + (items[8] - items[3] * fontHeight[items[4]]) / 2 + fontHeight[items[4]];
        }
        else
        {
            // Options are longer than the view window
            window--;
            if (items[0] != items[1])
            {
                if (items[0] < items[2])
                {
                    items[2] = items[0];
                }
                if (items[0] >= items[2] + window)
                {
                    items[2] = items[0] - window + 1;
                }
                items[1] = items[0];
            }

            startItem = items[2];
            menuLength = window;

            saveClip(g);
            g.setColor(palette[7]);
            try
            {
                // Scroll arrows
                menuY += 5 + (fontHeight[items[4]] >> 1);
                int arrowY2 = menuY + fontHeight[items[4]] * menuLength;

                drawImageAnchored(g, images[1], centerX, menuY, 0, 0, 5, 5, 5);
                drawImageAnchored(g, images[1], centerX, arrowY2, 5, 0, 5, 5, 4);
            }
            catch (Exception e)
            {
            }
            restoreClip(g);
            currentY = menuY + fontHeight[items[4]];
        }

        g.setFont(fonts[items[4]]);
        // Rows use bottom anchoring, so currentY is each row's bottom edge.
        for (int idx = startItem; idx < startItem + menuLength; idx++)
        {
            try
            {
                drawOption(g, idx == items[0], itemNames[idx], centerX, currentY, Graphics.HCENTER|Graphics.BOTTOM);
                currentY += fontHeight[items[4]];
            }
            catch (Exception e)
            {
            }
        }
    }

    private void setMenu(String[] items, int amount, int fontIndex)
    {
        menuItems = items;
        menuFontIndex = fontIndex;
        menuViewHeight = amount;
        menuScroll = 0;
        // The content height counts one extra line. Example: 20 lines of 12 pixels in a 180-pixel
        // view give 21 * 12 - 180 = 72.
        menuScrollMax = (items.length + 1) * fontHeight[menuFontIndex] - menuViewHeight;
    }

    private void clearMenu()
    {
        menuItems = null;
    }

    private void drawScrollbar(Graphics g)
    {
        if (menuItems == null)
        {
            return;
        }

        if (menuScrollMax > 0)
        {
            // Holding up or down scrolls one line per draw, clamped to 0..menuScrollMax.
            if ((keysHeld & 0x1004) != 0)
            {
                menuScroll -= fontHeight[menuFontIndex];
                if (menuScroll < 0)
                    menuScroll = 0;
            }

            if ((keysHeld & 0x8100) != 0)
            {
                menuScroll += fontHeight[menuFontIndex];
                if (menuScroll > menuScrollMax)
                    menuScroll = menuScrollMax;
            }

            if (redrawFlag != 0)
            {
                // Thumb length is view * view / content height. Example: view 180 with max 72
                // gives 180 * 180 / 252 = 128; at offset 36 the thumb starts at (180 - 128) * 36 /
                // 72 = 26.
                int thumbHeight = menuViewHeight * menuViewHeight / (menuViewHeight + menuScrollMax);
                if (thumbHeight < 1)
                    thumbHeight = 1;

                int thumbY = (menuViewHeight - thumbHeight) * menuScroll / menuScrollMax;

                g.setColor(palette[12]);
                g.drawRect(screenWidth - 4, 0, 3, screenHeight);
                g.setColor(palette[4]);
                g.fillRect(screenWidth - 4 + 1, thumbY, 2, thumbHeight);
            }
        }

        if (redrawFlag != 0)
        {
            drawScrollText(g, menuItems, palette[7], menuFontIndex, menuViewHeight, menuScroll);
        }
    }

    /** Draws the visible lines; lines starting with %C% are centered */
    private void drawScrollText(Graphics g, String[] items, int textColor, int fontIndex, int viewHeight, int scrollOffset)
    {
        try
        {
            int lineHeight = fontHeight[fontIndex];

            // The partly scrolled-out first line starts above the top; y is a bottom anchor, 1.5
            // lines less the sub-line offset.
            int firstVisibleLine = scrollOffset / lineHeight;
            int currentY = lineHeight + (lineHeight >> 1) - scrollOffset % lineHeight;

            g.setColor(textColor);
            g.setFont(fonts[fontIndex]);

            for (int visibleLine = 0; visibleLine <= viewHeight / lineHeight; visibleLine++)
            {
                String lineText = items[firstVisibleLine + visibleLine];
                int anchor = Graphics.LEFT|Graphics.BOTTOM;
                int xPos = 1;

                if (lineText.indexOf("%C%") == 0)
                {
                    anchor = Graphics.HCENTER|Graphics.BOTTOM;
                    lineText = lineText.substring("%C%".length());
                    xPos = screenWidth >> 1;
                }

                if (lineText.length() > 0)
                {
                    g.drawString(lineText, xPos, currentY, anchor);
                }

                // Stops after the last line of text, or after one line more than fits.
                if (firstVisibleLine + visibleLine >= items.length - 1)
                    return;

                currentY += lineHeight;
            }
        } catch (Exception e)
        {
        }
    }

    private void drawOption(Graphics g, boolean isActive, String text, int x, int y, int anchor)
    {
        g.setColor(isActive ? palette[4] : palette[7]);
        g.drawString(text, x, y, anchor);
    }

    private void setMazeImages(Image imageA, Image imageB)
    {
        mazeImages[0] = imageA;
        mazeImages[1] = imageB;
    }

    /**
     * Draws the whole chosen maze image at the field origin.
     */
    private void drawMazeImage(Graphics g, int unusedX, int unusedY, int imageIndex)
    {
        g.drawImage(mazeImages[imageIndex], unusedX >> 1, unusedY >> 1, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Clip bounds are widened to the whole screen in units for the label and the score.
     */
    private void drawScoreBoard(Graphics g, int startX, int startY)
    {
        savedClipMinX = clipMinX;
        savedClipMinY = clipMinY;
        savedClipMaxX = clipMaxX;
        savedClipMaxY = clipMaxY;

        clipMinX = -g.getTranslateX() << 1;
        clipMinY = -g.getTranslateY() << 1;
        clipMaxX = (-g.getTranslateX() << 1) + (screenWidth << 1);
        clipMaxY = (-g.getTranslateY() << 1) + (screenHeight << 1);
        drawBitmapText(g, startX + 80, startY - 14, text.scoreText, 0, 2);
        // The score is right-aligned in a 10-digit field.
        drawNumber(g, startX + 180, startY - 14, score, 5, 108, 10, 32, 2);

        clipMinX = savedClipMinX;
        clipMinY = savedClipMinY;
        clipMaxX = savedClipMaxX;
        clipMaxY = savedClipMaxY;
    }

    /** Lives on the left side, stage foods on the right side */
    private void drawLives(Graphics g, int unusedX, int unusedY, int sideWidth)
    {
        // Lives beyond the first are drawn as icons stacked up from the bottom on the left, 16
        // units apart. The right panel shows up to six foods, for the current stage and the five
        // before it.
        int savedTranslateX = g.getTranslateX();
        int savedTranslateY = g.getTranslateY();

        savedClipMinX = clipMinX;
        savedClipMinY = clipMinY;
        savedClipMaxX = clipMaxX;
        savedClipMaxY = clipMaxY;

        clipMinX = 0;
        clipMinY = 0;
        clipMaxX = maxDrawX;
        clipMaxY = maxDrawY;

        int leftLifeX = sideWidth - 7;
        if (leftLifeX < 0)
        {
            leftLifeX = 0;
        }

        g.translate(-savedTranslateX + leftLifeX, -savedTranslateY + viewY);
        currentClip[0] = 0;
        currentClip[1] = 0;
        currentClip[2] = screenWidth;
        currentClip[3] = screenHeight;
        g.setClip(0, 0, screenWidth, screenHeight);

        int livesY = maxDrawY;
        for (int lifeIdx = lives - 1; lifeIdx > 0; lifeIdx--)
        {
            livesY -= 16;
            drawSpriteFrame(g, 0, livesY, 22, 0, 0, 0, 0);
        }

        int rightLifeX = screenWidth - sideWidth;
        if (rightLifeX + 7 > screenWidth)
        {
            rightLifeX = screenWidth - 7;
        }
        g.translate(-g.getTranslateX() + rightLifeX, -g.getTranslateY() + viewY);

        currentClip[0] = 0;
        currentClip[1] = 0;
        currentClip[2] = screenWidth;
        currentClip[3] = screenHeight;
        g.setClip(0, 0, screenWidth, screenHeight);

        int foodY = maxDrawY;
        for (int foodIdx = currentStage - 5; foodIdx <= currentStage; foodIdx++)
        {
            if (foodIdx >= 0)
            {
                foodY -= 16;
                drawSpriteFrame(g, 0, foodY, 1 + foodIdx, 0, 0, 0, 0);
            }
        }

        g.translate(-g.getTranslateX() + savedTranslateX, -g.getTranslateY() + savedTranslateY);

        currentClip[0] = 0;
        currentClip[1] = 0;
        currentClip[2] = screenWidth;
        currentClip[3] = screenHeight;
        g.setClip(0, 0, screenWidth, screenHeight);

        clipMinX = savedClipMinX;
        clipMinY = savedClipMinY;
        clipMaxX = savedClipMaxX;
        clipMaxY = savedClipMaxY;
    }

    /** Fills the screen area around the view */
    private void drawBorders(Graphics g)
    {
        // Fills black bars above, left, right and below the view, so nothing outside the cutscene
        // area remains.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        currentClip[0] = 0;
        currentClip[1] = 0;
        currentClip[2] = screenWidth;
        currentClip[3] = screenHeight;
        g.setClip(0, 0, screenWidth, screenHeight);

        int x = viewX;
        int y = viewY;
        int rightX = screenWidth - x - 1;
        int bottomY = screenHeight - y;
        bottomY--;

        g.setColor(palette[0]);

        g.fillRect(0, 0, screenWidth, y);
        g.fillRect(0, y, x, viewHeight);
        g.fillRect(rightX, y, x + 1, viewHeight);
        g.fillRect(0, bottomY, screenWidth, y);
    }

    private void onPause()
    {
    }

    /** Opens the pause menu when returning to a running game */
    private void onResume()
    {
        // A game or cutscene that was in play resumes into the pause menu.
        if ((flags & 0x80000000) != 0 && (currentFrame[0] == 14 || currentFrame[0] == 18))
        {
            pendingState = 15;
            transitionTicks = 0;
            transitionMode = 1;
        }

        redrawFlag = 1;
        softKeysDirty = true;
    }
}
