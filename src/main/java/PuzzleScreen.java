/*
 * Plays one puzzle level: sprites load over several steps, the level's byte stream is parsed into
 * the static objects table, and each frame update runs a screen-state machine (0 set-up, 1 and 3
 * sequences, 2 cursor play, 4 leave) while updateScene moves cursor and camera and steps physics
 * and drawScene paints from the same table. A state requested with setPendingState is entered at
 * the top of the next update, which runs its entry actions before screenState takes the value.
 * During play, a press with action code 53 in updateKeyFlags changes the object under the cursor
 * (break, split, shrink, grow, freeze), after which updateObjects, scanCollisions and
 * propagateState make objects fall, tip, slide and break until everything settles. Break effects
 * live in a 32-slot pool, and lines drawn between grouped objects follow the hovered object, which
 * drawScene records for updateScene to use.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Puzzle gameplay screen.
 *
 * <p>Each object is a row of {@code objects}: x, y, type, shape, flags,
 * offset, width, height and state. State 6 marks a removed object.</p>
 */
public final class PuzzleScreen extends ScreenBase {

    /**
     * Adds EXTRA_LOAD_STEPS + 1 loading steps after those of ScreenBase.
     */
    private static final int EXTRA_LOAD_STEPS = 3;

    private Sprite startSprite;                                                         // effect added when an object breaks
    private Sprite endSprite;                                                           // second effect added when an object breaks
    private Sprite[][] cellSprites;                                                     // object sprites by type and shape
    private Sprite[] iconSprites;                                                       // icons by icon number
    private Sprite coinSprite;
    /**
     * Milliseconds left on the freeze started by icon 1 (set to 5000). While positive, updateScene
     * skips elapsedTime, trail rebuilding and physics, and drawScene shows freezeTimer / 1000 + 1
     * as a countdown, so 4200 shows 5.
     */
    private static int freezeTimer;
    /**
     * 0 in normal play; 1 while the fire effect plays on the type 0 object after it reaches the
     * ground; 2 once fireSprite finishes. Any non-zero value hides the type 0 object in the main
     * draw loop.
     */
    private static int sweepState;
    private Sprite fireSprite;
    /**
     * Milliseconds of unfrozen play, wrapped back into 0..3500. Type 10 objects are drawn only
     * while it is above 3000, the last 500 ms of each cycle.
     */
    private static int elapsedTime;
    /**
     * Result of advancePhase for commands 14 and 15; in screen state 3 a true result leads to
     * state 4.
     */
    private boolean phaseDone = false;
    /**
     * Indexed by the state column of an object row (0 to 7). Only states 0 to 3 (falling,
     * standing, sliding) can be broken by updateSweep; breaking (4, 5) and removed (6) rows are
     * left alone.
     */
    private static boolean[] sweepableStates = {true, true, true, true, false, false, false, false};
    /**
     * Rows of objects in use: read from the first level byte, then raised by one for each cell
     * when a type 6 object splits.
     */
    private static int objectCount;
    /**
     * Rows allocated for objects when a level starts, whatever the object count byte says, so rows
     * appended by splits have room up to this size.
     */
    private static int MAX_OBJECTS = 48;
    /**
     * Column 5 starts as the rotation value from flag bit 0 and then moves by one with each pixel
     * an object slides, so it is only tested for zero right after loading.
     */
    private static int[][] objects;
    /**
     * Raw level bytes fetched by onLayout; parsed each time screen state 0 is entered.
     */
    private byte[] levelData;
    /**
     * Six arrays of object indices. The group value in flag bits 4 to 6 (1 to 6) selects index 0
     * to 5; 0 means no group.
     */
    private static int[][] groups;
    /**
     * Flag example: flags 0x23 gives icon bits (0x23 & 14) >> 1 = 1, icon index 0; group bits
     * (0x23 & 112) >> 4 = 2, group index 1; and bit 0 set, so the object is rotated.
     */
    private static int iconShift = 1;
    private static int groupShift = 4;
    private static int iconMask = 14;
    private static int groupMask = 112;
    /**
     * Rows are indexed by world - 1, columns by Display.getLevelIndex.
     */
    private static final int[][] LEVEL_IDS = {
            {524289, 524290, 524291, 524292, 524293, 524294, 524295, 524296, 524297, 524298},
            {524299, 524300, 524301, 524302, 524303, 524304, 524305, 524306, 524307, 524308},
            {524309, 524310, 524311, 524312, 524313, 524314, 524315, 524316, 524317, 589824},
            {589825, 589826, 589827, 589828, 589829, 589830, 589831, 589832, 589833, 589834},
            {589835, 589836, 589837, 589838, 589839, 589840, 589841, 589842, 589843, 589844},
            {589845, 589846, 589847, 589848, 589849, 589850, 589851, 589852, 589853, 589854},
            {589855, 589856, 589857, 589858, 589859, 589860, 589861, 589862, 589863, 589864},
            {589865, 589866, 589867, 589868, 589869, 589870, 589871, 589872, 589873, 589874},
            {589875, 589876, 589877, 589878, 589879, 589880, 589881, 589882, 589883, 589884, 589885},
            {589885, 589886, 589887, 589888, 589889, 589890, 589891, 589892, 589893, 589894}
    };
    /**
     * Milliseconds since a win started the end sweep; updateSweep stops once it reaches 3000.
     */
    private static int sweepProgress;
    /**
     * 0 while physics runs, 1 once everything has settled (updateObjects then does nothing outside
     * screen state 3), 2 when a use or break just happened; 2 makes the next updateObjects pass
     * reset it to 0 without counting toward settling.
     */
    private static int stepMode;
    /**
     * Consecutive updateObjects passes in which every object was standing or removed; the second
     * such pass sets stepMode to 1.
     */
    private static int settleCount = 0;
    /**
     * Live effects. The first effectCount entries of effectSlots hold the live slot numbers and
     * the rest hold free ones, so effectSlots always stays a permutation of 0..31.
     */
    private int effectCount;
    private int[] effectSlots;
    /**
     * Per slot: {x, y, kind}; only kind 0 is handled in updateScene, which frees the slot when its
     * sprite finishes.
     */
    private int[][] effectData;
    private Sprite[] effectSprites;
    /**
     * Cursor position in world pixels, the same space as object rows; drawScene maps it to the
     * screen.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Cursor animation: 0 normally, 1 while it is over an enabled object; recomputed on every
     * paint.
     */
    private int cursorFrame;
    private Sprite cursorSprite;                                                        // Cursor sprite
    /**
     * Up to three trails, each a polyline of five jittered points from the hovered object toward
     * another member of its group.
     */
    private static int[][] trailXs;
    private static int[][] trailYs;
    private static int trailCount;
    /**
     * Milliseconds since the trails were last rebuilt; they are rebuilt once this passes 100.
     */
    private static int trailTimer;
    private static int[] trailStartX;
    private static int[] trailStartY;
    private static int[] trailEndX;
    private static int[] trailEndY;
    /**
     * Index of the hovered object of type 7 whose group is highlighted, or -1; set by drawScene
     * and read by updateScene and drawTrails.
     */
    private static int trailTarget;
    /**
     * Fraction bits of the fixed-point arithmetic in drawThickLine: 1.0 is 1 << 10 = 1024.
     */
    private static int fixedPointBits = 10;


    /**
     * Constructs a PuzzleScreen with the default sprite table.
     *
     * @see ScreenBase
     */
    public PuzzleScreen() {
        // -1 matches no case in update or paintContent, so nothing is updated or drawn until the
        // pending state 0 is entered.
        screenState = -1;
        thresholdTable = Sprite.defaultTable;
        // State 0 entry, which parses the level and builds all per-level arrays, runs on the first
        // update.
        setPendingState(0);
        initColorTables();
    }


    /**
     * Returns the number of loading steps, including this screen's own.
     *
     * @return number of loading steps
     */
    public final int getLoadStepCount() {
        // With N base steps the total is N + 4: steps below N go to ScreenBase and steps N to N +
        // 3 are handled here.
        return super.getLoadStepCount() + EXTRA_LOAD_STEPS + 1;
    }


    /**
     * Runs one loading step.
     *
     * @param si Loading step index.
     */
    public final void loadSprites(int si) {
        // Base steps come first, so everything ScreenBase loads exists before this screen's
        // sprites are created.
        if (si < super.getLoadStepCount()) {
            super.loadSprites(si);
            return;
        }
        // Rebased so that 0 is this screen's first step.
        si -= super.getLoadStepCount();

        if (si == 0) {
            cursorSprite = createSprite(new int[]{917614, 1048582, 1048583}, true);

            // Fetches levelData now, so it is there when state 0 is entered and parses it.
            onLayout();

            // Sprite ids by object type and shape; row 11 is the highlight overlay.
            int[][] spriteIds = {
                    {917534, 917535},
                    {-1, -1, 917536, -1, 917537},
                    {917539, 917540, 917543, 917544, 917545, 917541, 917542},
                    {917595, 917601, 917598, 917599, 917600, 917596, 917597},
                    {917567, 917570, 917569, 917568, 917573, 917572, 917571},
                    {917574, 917575, 917577, 917579, 917580, 917578, 917576},
                    {917546, 917547, 917549, 917551, 917552, 917548, 917550},
                    {917581, 917583, 917587, 917586, 917582, 917584, 917585},
                    {917560, 917561, 917562, 917564, 917563, 917565, 917566},
                    {917594, 917592, 917588, 917589, 917590, 917593, 917591},
                    {917553, 917559, 917555, 917556, 917557, 917558, 917554},
                    {917602, 917603, 917604, 917605, 917606, 917607, 917608}
            };

            // Indexed by getIconIndex: 0, 1 (freeze, which shows a countdown) and 2 (enlarges
            // ground objects).
            iconSprites = new Sprite[3];
            iconSprites[0] = createSpriteFromId(983046, true);
            iconSprites[1] = createSpriteFromId(983044, true);
            iconSprites[2] = createSpriteFromId(983045, true);

            fireSprite = createSpriteFromId(983065, true);

            // Rows follow spriteIds, so cellSprites[type][shape] matches columns 2 and 3 of an
            // object row.
            cellSprites = new Sprite[spriteIds.length][];

            coinSprite = createSpriteFromId(917538, true);
            coinSprite.setAnimation(0, -1, false);
            // The start and end sprites are templates; each break adds copies of them to the
            // effect pool.
            startSprite = createSpriteFromId(983041, false);
            endSprite = createSpriteFromId(983042, false);

            // Load all sprites.
            for (int i = 0; i < cellSprites.length; i++) {
                cellSprites[i] = new Sprite[spriteIds[i].length];

                for (int j = 0; j < cellSprites[i].length; j++) {
                    cellSprites[i][j] = createSpriteFromId(spriteIds[i][j], true);
                    // Every entry starts its looping animation; each sprite is shared by all
                    // objects of that type and shape.
                    cellSprites[i][j].setAnimation(0, -1, true);
                }
            }

            initParticleSprites();
            return;
        }

        // Only step 1 has work; the later steps counted by getLoadStepCount do nothing here.
        if (si > 0 && si <= 1) {
            ScreenBase.resetAssets(si - 1);
        }
    }


    /**
     * Releases all loaded sprites and associated resources.
     */
    public final void releaseSprites() {
        // The base class releases its part first, matching the loading order.
        super.releaseSprites();

        ScreenBase.releaseParticleSprites();
        cellSprites = null;
        coinSprite = null;
        startSprite = null;
        endSprite = null;
        iconSprites = null;
        fireSprite = null;

        // groups and the effect arrays are rebuilt when state 0 is entered, and levelData by
        // onLayout during loading, so sprites must be loaded again before this screen runs.
        groups = null;
        levelData = null;

        effectSlots = null;
        effectData = null;
        effectSprites = null;
    }


    /**
     * Sets up the layers and commands for the current state.
     */
    private void onStateChanged() {
        // Commands are rebuilt from scratch for every state, so a state that adds none leaves the
        // screen without commands.
        Display.clearCommands();
        switch (screenState) {
            case 1:
                showHelpCommands();
                break;
            case 2:
                // These ids equal the command codes 9 and 36 that update handles.
                Display.addCommand(36, 1);
                Display.addCommand(9, 3);
                break;
            case 3:
                // In state 3 the commands appear only after a win.
                if (levelWon) {
                    showHelpCommands();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Advances the state machine and processes pending commands.
     *
     * <p>Called each frame with {@code delta} in milliseconds. Returns
     * {@code 0} while staying on this screen, otherwise an action code
     * for the caller.</p>
     *
     * @param delta Elapsed time in milliseconds.
     */
    public final int update(int delta) {
        // pendingState holds a screen state to enter, or -1 when none. Its entry actions run here,
        // and screenState takes the new value only afterwards.
        if (pendingState != -1) {
            switch (pendingState) {
                case 0:
                    // State 0 entry: resets counters, rebuilds the effect pool and groups, parses
                    // levelData and places cursor and camera.
                    resetKeys();

                    elapsedTicks = 0;
                    targetValue = 50;
                    levelWon = false;
                    freezeTimer = 0;

                    effectCount = 0;
                    // Identity order: slot i is free and the next allocation takes slot 0.
                    effectSlots = new int[32];
                    for (int i = 0; i < 32; i++) {
                        effectSlots[i] = i;
                    }
                    effectData = new int[32][];
                    effectSprites = new Sprite[32];

                    // Six empty groups; appendInt grows one as indices are added.
                    groups = new int[6][0];

                    ByteArrayInputStream b = new ByteArrayInputStream(levelData);
                    DataInputStream d = new DataInputStream(b);

                    try {
                        // Unsigned count byte, then five bytes per object, then the target byte.
                        objectCount = d.readByte() & 0xFF;
                        // Rows are freshly allocated, so nothing carries over from a previous
                        // level.
                        objects = new int[MAX_OBJECTS][9];
                        for (int i = 0; i < objectCount; i++) {
                            // Object data.
                            int x = (d.readByte() & 0xFF);
                            int y = (d.readByte() & 0xFF);
                            int t = d.readByte() & 0xFF; // Object type
                            int s = d.readByte() & 0xFF; // Shape index
                            int flags = d.readByte() & 0xFF;

                            // Positions are stored in half cells of 28 px: byte 3 gives 3 * 28 / 2
                            // = 42 px.
                            objects[i][0] = x * 28 / 2;
                            objects[i][1] = y * 28 / 2;

                            objects[i][2] = t;
                            objects[i][3] = s;
                            objects[i][4] = flags;
                            // Flag bit 0 stores scaleValue(90, 360, 0x100) in column 5, otherwise
                            // 0; a non-zero value swaps width and height below.
                            objects[i][5] = ((flags & 0x1) == 0 ? 0 : scaleValue(90, 360, 0x100));

                            // Size in cells.
                            int w = 0, h = 0;

                            // Shapes 0 to 4 are 1 to 5 cells wide and 1 high; shape 5 is 2 by 2
                            // and shape 6 is 4 by 2. Any other shape gets width 0.
                            switch (s) {
                                case 0:
                                    w = 1;
                                    break;
                                case 1:
                                    w = 2;
                                    break;
                                case 2:
                                    w = 3;
                                    break;
                                case 3:
                                    w = 4;
                                    break;
                                case 4:
                                    w = 5;
                                    break;
                                case 5:
                                    w = 2;
                                    break;
                                case 6:
                                    w = 4;
                                    break;
                            }

                            w *= 28;

                            switch (s) {
                                case 5:
                                case 6:
                                    h = 2;
                                    break;
                                default:
                                    h = 1;
                                    break;
                            }

                            h *= 28;

                            // Rotated objects swap width and height.
                            if (objects[i][5] != 0) {
                                // Shape 6 rotated: 112 by 56 becomes 56 by 112.
                                int hider = w;
                                w = h;
                                h = hider;
                            }

                            objects[i][6] = w;
                            objects[i][7] = h;
                            // Every object starts standing (state 1); physics turns it into
                            // falling on the first pass if nothing holds it.
                            objects[i][8] = 1;

                            // Check group membership.
                            if ((flags & groupMask) != 0) {
                                // Group value 1 to 6 becomes group index 0 to 5.
                                int j = ((flags & groupMask) >> groupShift) - 1;
                                groups[j] = appendInt(groups[j], i);
                            }
                        }
                        // If reading fails first, targetValue keeps the 50 set above and the rows
                        // already filled stay in place.
                        targetValue = d.readByte() & 0xFF;
                        elapsedTime = 0;
                    } catch (Exception e) {
                    }
                    stepMode = 0;
                    // initLevel takes midX and baseOffset from the type 1 object, so it must run after
                    // loading.
                    initLevel();
                    ScreenBase.resetScroll();
                    updateHint();
                    Display.resetTimer();
                    // Three trails of five points each; drawTrails reads points 0 to 4.
                    trailXs = new int[3][5];
                    trailYs = new int[3][5];
                    trailStartX = new int[3];
                    trailStartY = new int[3];
                    trailEndX = new int[3];
                    trailEndY = new int[3];
                    trailTarget = -1;
                    trailCount = 0;
                    sweepState = 0;
                    Display.showCommand(393216, -1);
                    break;
                case 1:
                    // State 1 entry starts the sequence with true; state 3 below uses false.
                    beginSequence(true);
                    break;
                case 3:
                    // HUD frame 1 for a win, 2 for a loss.
                    setHudFrame(levelWon ? 1 : 2);
                    beginSequence(false);

                    if (levelWon) {
                        Display.showCommand(458752, -1);
                    }
                    break;
                case 4:
                    // State 4 entry clears particles and restarts the start time before the screen
                    // is left.
                    ScreenBase.clearParticles();
                    resetStartTime();
                    break;
                default:
                    break;
            }
            // screenState changes only after the entry actions, so they still see the previous
            // state.
            screenState = pendingState;
            pendingState = -1;
            clearKeyState();
            // Commands are rebuilt for the state just entered.
            onStateChanged();
        }

        // Re-apply the state after the screen was shown again.
        if (active) {
            onStateChanged();
            active = false;
        }

        if (pendingCommand != -1) {
            // The command is copied before clearKeyState, so it can still be tested below.
            int command = pendingCommand;
            clearKeyState();

            // Commands 9 and 36 leave the screen; their command ids were added in state 2.
            if (command == 9) {
                return ScreenManager.MENU;
            }

            if (command == 36) {
                ScreenBase.clearParticles();
                return ScreenManager.HELP;
            }

            // Command 23 advances the phase and reloads the level by entering state 0 again.
            if (command == 23) {
                advancePhase();
                setPendingState(0);
            } else if (command == 14 || command == 15) {
                if (screenState == 1) {
                    phaseDone = advancePhase();
                    setPendingState(2);
                } else if (screenState == 3) {
                    phaseDone = advancePhase();
                    if (phaseDone) {
                        setPendingState(4);
                    }
                }
            }
        }

        // Logic runs at most once per 50 ms: deltas of 30 and 30 add up to one step of 60, and a
        // 400 ms stall is cut to a 150 ms step.
        frameTimer += delta;
        if (frameTimer < 50) {
            return 0;
        }

        int step;
        if ((step = frameTimer) > 150) {
            step = 150;
        }

        frameTimer = 0;

        switch (screenState) {
            case 0:
                // State 0 holds for one tick only; its work is in the entry actions.
                setPendingState(1);
                break;
            case 1:
                // State 1 ends when updatePhase returns true.
                if (updatePhase(step)) {
                    setPendingState(2);
                }
                updateScene(step);
                break;
            case 2:
            {
                updatePhase(step);
                updateScene(step);
                break;
            }
            case 3:
                if (levelWon) {
                    // Only a win runs the widening sweep that breaks the remaining objects.
                    updateSweep(step);
                }
                updateScene(step);

                if (updatePhase(step)) {
                    setPendingState(4);
                }
                break;
            case 4:
                // State 0 is queued so the level restarts if this screen is shown again;
                // LEVEL_OVER tells the caller to leave.
                setPendingState(0);
                updateRank(false);
                return ScreenManager.LEVEL_OVER;
        }

        // Runs on every logic tick that did not leave the screen.
        updateHint();
        return 0;
    }


    /**
     * Draws the screen for the current state.
     */
    public final void paintContent(Graphics graphics) {
        int w = Display.getScreenWidth(), h = Display.getScreenHeight();
        // States 0 and 4 draw nothing, so the frame keeps whatever was painted before.
        graphics.setClip(0, 0, w, h);

        switch (screenState) {
            case 1:
                drawScene(graphics);
                paintLayers(graphics, true);
                break;
            case 2:
                drawScene(graphics);
                break;
            case 3:
                drawScene(graphics);
                paintLayers(graphics, true);
                break;
        }

        // The clip is reset, because drawing may narrow it.
        graphics.setClip(0, 0, w, h);
    }


    /**
     * Handles key updates and the use of the object under the cursor.
     *
     * @param x     Key code.
     * @param state Key state.
     */
    public final void updateKeyFlags(int x, int state) {
        super.updateKeyFlags(x, state);

        // Convert the key code to an action code.
        int action = Display.getGameAction(x);

        // Only key state 0 is acted on; all other states only update the base key flags.
        if (state == 0) {
            if (screenState == 2) {
                if (action == 53) {
                    int mx = cursorX, my = cursorY;
                    boolean inter = false;

                    // Uses the first row, in index order, that is not removed, whose type is
                    // enabled and whose rectangle contains the cursor; inter stops the search
                    // after one use.
                    for (int i = 0; i < objectCount && !inter; i++) {
                        if (objects[i][8] != 6 && enabledFlags[objects[i][2]] && mx >= objects[i][0] && mx < objects[i][0] + objects[i][6] && my >= objects[i][1] && my < objects[i][1] + objects[i][7]) {
                            int t = -1;

                            // Icon 1 starts a five-second freeze; icon 2 enlarges every
                            // single-cell type 0 object.
                            if ((t = getIconIndex(objects[i][4])) == 1) {
                                freezeTimer = 5000;
                            } else if (t == 2) {
                                // Enlarge every single-cell ground object, pushing neighbours aside.
                                for (int j = 0; j < objectCount; j++) {
                                    // Example: a 28 by 28 object at (100, 200) becomes 56 by 56 at
                                    // (86, 172); the 14 px strips at its left and right and the 28
                                    // px square above are cleared by pushing objects out of them
                                    // first.
                                    if (objects[j][2] == 0 && objects[j][6] == 28) {
                                        moveOverlapping(-14, 0, j, objects[j][0] - 14, objects[j][1] - 28, 14, 56);
                                        moveOverlapping(14, 0, j, objects[j][0] + objects[j][6], objects[j][1] - 28, 14, 56);
                                        moveOverlapping(0, -28, j, objects[j][0], objects[j][1] - 28, 28, 28);
                                        objects[j][0] -= 14;
                                        objects[j][1] -= 28;
                                        objects[j][6] += 28;
                                        objects[j][7] += 28;
                                        objects[j][3] = 1;
                                    }
                                }
                            }

                            // Message 64 is the arrow hint from updateScene; it is cleared once an
                            // object is used.
                            if (messageId == 64) {
                                clearMessageText();
                            }

                            // Passes the group value minus 4: group value 5 gives 1 and no group
                            // gives -4.
                            showRandomMessage(((objects[i][4] & groupMask) >> groupShift) - 1 - 3);
                            Display.playSound();

                            // What a use does by type: 4 starts a breaking chain, 6 splits into
                            // cells, 7 breaks its whole group, 8 shrinks to one cell before
                            // breaking, 9 grows twice before breaking, and every other type breaks
                            // at once.
                            switch (objects[i][2]) {
                                case 4:
                                    triggerObject(i);
                                    break;
                                case 6:
                                    if (objects[i][3] != 0) {
                                        objects[i][8] = 4;

                                        // Split into single cells.
                                        int w = objects[i][6] / 28;
                                        int h = objects[i][7] / 28;

                                        int px = objects[i][0], py = objects[i][1];

                                        for (int j = 0; j < w; j++) {
                                            for (int k = 0; k < h; k++) {
                                                // The new rows keep the flags, but they are not
                                                // added to groups, so group breaks and trails never
                                                // include them.
                                                objects[objectCount][0] = px + j * 28;
                                                objects[objectCount][1] = py + k * 28;
                                                objects[objectCount][2] = objects[i][2];
                                                objects[objectCount][3] = 0;
                                                objects[objectCount][4] = objects[i][4];
                                                objects[objectCount][5] = objects[i][5];
                                                objects[objectCount][6] = 28;
                                                objects[objectCount][7] = 28;
                                                objects[objectCount][8] = 1;
                                                objectCount++;
                                            }
                                        }
                                    } else {
                                        objects[i][8] = 4;
                                    }
                                    break;
                                case 7:
                                {
                                    // Find the group of this object.
                                    int group = -1;
                                    // Setting j to groups.length ends the outer loop too, so the
                                    // first group that lists the object is used.
                                    for (int j = 0; j < groups.length; j++) {
                                        for (int k = 0; k < groups[j].length; k++) {
                                            if (groups[j][k] == i) {
                                                group = j;
                                                j = groups.length;
                                                break;
                                            }
                                        }
                                    }

                                    // Every member breaks, not only the one that was used.
                                    if (group >= 0) {
                                        // Break all objects of the group.
                                        for (int j = 0; j < groups[group].length; j++) {
                                            int m2 = groups[group][j];
                                            objects[m2][8] = 4;
                                        }
                                    }
                                    objects[i][8] = 4;
                                    break;
                                }
                                case 8:
                                    if (objects[i][3] != 0) {
                                        // Keeps the bottom centre: an 84 by 28 piece at x 100
                                        // becomes 28 by 28 at x 128, with its bottom edge
                                        // unchanged.
                                        objects[i][0] += (objects[i][6] - 28) / 2;
                                        objects[i][6] = 28;
                                        objects[i][1] += objects[i][7] - 28;
                                        objects[i][7] = 28;
                                        objects[i][3] = 0;
                                    } else {
                                        objects[i][8] = 4;
                                    }
                                    break;
                                case 9:
                                    // Grow to double size, pushing neighbours aside.
                                    if (objects[i][3] == 0) {
                                        objects[i][3] = 5;
                                        moveOverlapping(-objects[i][6] / 2, 0, i, objects[i][0] - objects[i][6] / 2, objects[i][1], objects[i][6] / 2, objects[i][7]);
                                        moveOverlapping(objects[i][6] / 2, 0, i, objects[i][0] + objects[i][6], objects[i][1], objects[i][6] / 2, objects[i][7]);
                                        moveOverlapping(0, -objects[i][7], i, objects[i][0] - objects[i][6] / 2, objects[i][1] - objects[i][7], objects[i][6] << 1, objects[i][7]);
                                        objects[i][0] -= objects[i][6] / 2;
                                        objects[i][6] += objects[i][6];
                                        objects[i][1] -= objects[i][7];
                                        objects[i][7] += objects[i][7];
                                    } else if (objects[i][3] == 1) {
                                        objects[i][3] = 6;
                                        if ((objects[i][4] & 1) == 0) {
                                            moveOverlapping(-objects[i][6] / 2, 0, i, objects[i][0] - objects[i][6] / 2, objects[i][1], objects[i][6] / 2, objects[i][7]);
                                            moveOverlapping(objects[i][6] / 2, 0, i, objects[i][0] + objects[i][6], objects[i][1], objects[i][6] / 2, objects[i][7]);
                                            moveOverlapping(0, -objects[i][7], i, objects[i][0] - objects[i][6] / 2, objects[i][1] - objects[i][7], objects[i][6] << 1, objects[i][7]);
                                            objects[i][0] -= objects[i][6] / 2;
                                            objects[i][6] += objects[i][6];
                                            objects[i][1] -= objects[i][7];
                                            objects[i][7] += objects[i][7];
                                        } else {
                                            moveOverlapping(-objects[i][6] / 2, 0, i, objects[i][0] - objects[i][6] / 2, objects[i][1], objects[i][6] / 2, objects[i][7]);
                                            moveOverlapping(objects[i][6] / 2, 0, i, objects[i][0] + objects[i][6], objects[i][1], objects[i][6] / 2, objects[i][7]);
                                            moveOverlapping(0, -objects[i][7], i, objects[i][0] - objects[i][6] / 2, objects[i][1] - objects[i][7], objects[i][6] << 1, objects[i][7]);
                                            objects[i][0] -= objects[i][6] / 2;
                                            objects[i][6] += objects[i][6];
                                            objects[i][1] -= objects[i][7];
                                            objects[i][7] += objects[i][7];
                                        }
                                    } else {
                                        objects[i][8] = 4;
                                    }
                                    break;
                                default:
                                    objects[i][8] = 4;
                                    break;
                            }
                            // stepMode 2 restarts physics in play even after it had settled;
                            // elapsedTicks counts uses.
                            stepMode = 2;
                            elapsedTicks++;
                            inter = true;
                        }
                    }

                    // Cursor position in screen space before vertical scrolling, compared with the
                    // layer points below.
                    int yt = cursorY + maxY - 308;

                    for (int i = 0; i < 3; i++) {
                        // Any layer whose point lies in the 56 by 56 box around the cursor
                        // switches once to set 3 with a random variant and plays that animation
                        // once.
                        if (ScreenBase.rectsIntersect(mx - 28, yt - 28, 56, 56, Sprite.layerOffsetX[i], Sprite.layerOffsetY[i] - 28, 1, 1)) {
                            if (Sprite.layerSets[i] != 3) {
                                Sprite.layerSets[i] = 3;
                                Sprite.layerVariants[i] = ScreenBase.nextRandom(Sprite.layerTypes[Sprite.layerSets[i]]);
                                Sprite.layerSprites[i][Sprite.layerSets[i]][Sprite.layerVariants[i]][Sprite.layerFrames[i]].setAnimation(0, 1, false);
                            }
                        }
                    }
                }

                // The star key is compared with the raw key code x, not the action.
                if (Display.actionPressed && x == Canvas.KEY_STAR) {
                    // Declares a win at once and enters state 3 with the sweep starting from zero.
                    levelWon = true;
                    sweepProgress = 0;
                    updateRank(true);
                    setPendingState(3);
                    return;
                }
            } else if (screenState == 1 || screenState == 3 && levelWon) {
                if (action == 53) {
                    // Queues command 14 for the next update, which advances the sequence as the
                    // command keys do.
                    pendingCommand = 14;
                }
            }
        }
    }


    /**
     * Initializes the screen when shown.
     *
     * @see #restart()
     */
    public final void onShow() {
        // The level restarts on the next update, and the current state's commands are set up
        // again.
        active = true;
        setPendingState(0);
    }


    /**
     * Resets the screen when hidden.
     *
     * @see #onShow()
     */
    public final void onHide() {
        clearKeyState();
        // Re-apply the state on the next pass.
        active = true;
        // active makes the next update call onStateChanged again, restoring the commands.
        GameHost.screens.refresh();
    }


    /**
     * Hides and shows the screen again and clears its state.
     *
     * @see #onHide()
     */
    public final void restart() {
        onHide();
        onShow();
        // -1 keeps update and paintContent idle until state 0, queued by onShow, is entered.
        screenState = -1;
    }


    /**
     * Returns the next screen after leaving this one.
     *
     * @return Screen ID.
     */
    public final int nextScreen() {
        // The id depends only on whether the screen was in state 3.
        return screenState == 3 ? 458752 : 393216;
    }


    /**
     * Updates all game logic for one frame.
     *
     * <p>Handles cursor movement, camera scrolling, group trails,
     * object physics and effects.</p>
     *
     * @param d Delta time in milliseconds.
     * @see #drawScene(Graphics)
     */
    private void updateScene(int d) {
        ScreenBase.tickBackground(d);

        if (screenState == 2) {
            // Cursor movement, bounds and scrolling apply only during play.
            updateButtons(d);
            cursorSprite.update(d);
            int minx, maxx, miny, maxy;
            // Bounds start at the goal centre, so the cursor always reaches it even with no
            // objects.
            minx = maxx = midX;
            miny = maxy = baseOffset;

            // Bounds of all objects.
            for (int i = 0; i < objectCount; i++) {
                int x = objects[i][0], y = objects[i][1];
                if (minx > x) minx = x;
                x += objects[i][6];
                if (maxx < x) maxx = x;
                if (miny > y) miny = y;
                if (maxy < y) maxy = y;
            }
            // Half a screen of margin sideways and one cell above and below the objects.
            minx -= Display.getScreenWidth() / 2;
            maxx += Display.getScreenWidth() / 2;
            miny -= 28;
            maxy += 28;
            // Key bits: 1 left, 2 right, 4 up, 8 down. The cursor moves 9 px per logic tick,
            // whatever the tick length.
            if ((keyFlags & 1) != 0 && cursorX >= minx) {
                cursorX -= 9;
            }
            if ((keyFlags & 2) != 0 && cursorX <= maxx) {
                cursorX += 9;
            }
            // Cursor's screen y, in the same mapping drawScene uses.
            int yt = cursorY - 308 - baseY + maxY;

            if ((keyFlags & 4) != 0 && cursorY >= miny) {
                cursorY -= 9;
                // Scrolls up while the cursor is in the top third of the screen, (h << 1) / 6
                // being h / 3, and above the world's y 0.
                if (yt < (Display.getScreenHeight() << 1) / 6 && cursorY > 0) {
                    baseY -= 9;
                }
            }
            if ((keyFlags & 8) != 0 && cursorY <= maxy) {
                cursorY += 9;
                // Scrolls down only below mid-screen and above the ground line. baseY is capped
                // at 0 after a downward move.
                if (yt > Display.getScreenHeight() / 2 && cursorY < 308) {
                    baseY += 9;
                }
                if (baseY > 0) {
                    baseY = 0;
                }
            }
            // Clamping again after the moves keeps the cursor inside the bounds even when a step
            // of 9 overshoots them.
            if (cursorX < minx) {
                cursorX = minx;
            }
            if (cursorX > maxx) {
                cursorX = maxx;
            }
            if (cursorY < miny) {
                cursorY = miny;
            }
            if (cursorY > maxy) {
                cursorY = maxy;
            }
            // The first direction key pressed while arrows are shown replaces them with hint
            // message 64.
            if ((keyFlags & 0xF) != 0) {
                seenKeys |= keyFlags;
                if (showArrows) {
                    hintActive = true;
                    showMessage(64, -1);
                }
                showArrows = false;
            }
            if (freezeTimer > 0) {
                freezeTimer -= d;
            } else {
                elapsedTime += d;
                // Trails are rebuilt every 100 ms while something is highlighted, re-randomising
                // their jitter.
                if (trailTarget != -1 && (trailTimer += d) > 100) {
                    trailTimer = 0;

                    // If the target is in several groups, the last one found is used.
                    int m3 = -1;
                    trailCount = 0;
                    for (int i = 0; i < groups.length; i++) {
                        for (int k = 0; k < groups[i].length; k++) {
                            if (groups[i][k] == trailTarget) {
                                m3 = i;
                            }
                        }
                    }

                    if (m3 >= 0) {
                        for (int k = 0; k < groups[m3].length; k++) {
                            int m2 = groups[m3][k];
                            if (trailTarget != m2) {
                                // One trail per other member, starting at the target's centre and
                                // ending at the member's centre.
                                int t = trailCount;

                                int fx = objects[trailTarget][0] + objects[trailTarget][6] / 2;
                                int fy = objects[trailTarget][1] + objects[trailTarget][7] / 2;

                                int fx2 = objects[m2][0] + objects[m2][6] / 2;
                                int fy2 = objects[m2][1] + objects[m2][7] / 2;

                                trailStartX[t] = fx;
                                trailStartY[t] = fy;
                                trailEndX[t] = fx2;
                                trailEndY[t] = fy2;

                                int dx2 = fx2 - fx;
                                int dy2 = fy2 - fy;

                                // Jagged points along the line.
                                for (int j = 0; j < trailXs[t].length; j++) {
                                    // Point j sits at j / 5 of the way, before jitter: from (0, 0)
                                    // to (100, 50), point 2 is (40, 20). Even points are pushed by
                                    // up to +13 and odd ones by up to -13 in each axis.
                                    trailXs[t][j] = fx + dx2 * j / trailXs[t].length;
                                    trailYs[t][j] = fy + dy2 * j / trailXs[t].length;

                                    if (j % 2 == 0) {
                                        trailXs[t][j] += nextRandom(14);
                                        trailYs[t][j] += nextRandom(14);
                                    } else {
                                        trailXs[t][j] -= nextRandom(14);
                                        trailYs[t][j] -= nextRandom(14);
                                    }
                                }
                                trailCount++;
                            }
                        }
                    }
                }

                // Wrapping keeps the 3000 ms threshold recurring every 3500 ms.
                if (elapsedTime > 3500) {
                    elapsedTime %= 3500;
                }

                // Physics runs in 8 ms sub-steps.
                for (int i = 8; i < d; i += 8) {
                    updateObjects(i);
                }
            }
        } else if (screenState == 3)
        {
            // Screen state 3 runs physics even when stepMode is 1, because updateObjects tests
            // screenState == 3 itself.
            for (int i = 8; i < d; i += 8) {
                updateObjects(i);
            }

            // Once the fire animation finishes, sweepState 2 keeps the type 0 object hidden.
            if (sweepState == 1) {
                fireSprite.update(d);
                if (fireSprite.isFinished()) {
                    sweepState = 2;
                }
            }
        }

        // Camera follows the cursor.
        if (screenState == 2) {
            // The camera closes half the gap each tick, then is kept within a third of the screen
            // width of the cursor; on a 240 px screen the gap is at most 80 px.
            cameraX = (cursorX + cameraX) >> 1;

            if (cursorX - cameraX > Display.getScreenWidth() / 3) {
                cameraX = cursorX - Display.getScreenWidth() / 3;
            }
            if (cursorX - cameraX < -(Display.getScreenWidth() / 3)) {
                cameraX = cursorX + Display.getScreenWidth() / 3;
            }
        }

        // These animated sprites are shared by every object of their kind, so they are updated
        // once per tick, not once per object.
        coinSprite.update(d);
        cellSprites[1][2].update(d);
        cellSprites[1][4].update(d);

        // Effects of kind 0 stay until their sprite finishes.
        for (int i = 0; i < effectCount; i++) {
            int index = effectSlots[i];

            switch (effectData[index][2]) {
                case 0: {
                    if (effectSprites[index].isFinished()) {
                        int k = index;

                        // Free the slot.
                        for (int j = 0; j < effectCount; j++) {
                            if (effectSlots[j] == k) {
                                // The freed slot is swapped with the last live one and moved into
                                // the free part of the list.
                                effectSlots[j] = effectSlots[--effectCount];
                                effectSlots[effectCount] = k;
                                effectData[k] = null;
                                effectSprites[k] = null;
                                break;
                            }
                        }

                        // Process again.
                        i--;
                    } else {
                        effectSprites[index].update(d);
                    }
                    break;
                }
            }
        }

        // The background scrolls with the same vertical offset as the scene.
        ScreenBase.setScrollOffset(baseY);
        updateHud(d);
    }


    /**
     * Renders the full game scene.
     *
     * <p>Draws background, objects, the highlighted object and its group,
     * effects, trails, the cursor and HUD overlays.</p>
     *
     * @param g Graphics context.
     * @see #paintContent(Graphics)
     * @see ScreenBase#paintBackground(Graphics, boolean)
     */
    private void drawScene(Graphics g) {
        // Angles use 256 units per turn: 20 degrees is (20 << 8) / 360 = 14 units, and 64 units is
        // a quarter turn. drawRotated takes the angle shifted left by 8, so 16384 is 64 << 8.
        int tiltDegrees = 20, angle = (tiltDegrees << 8) / 360;

        ScreenBase.paintBackground(g, true);

        paintFlash(g);

        // World to screen: x - cameraX + offsetX, and y - 308 - baseY + maxY, so the ground line y
        // 308 lands on maxY when baseY is 0.
        int xT = -cameraX + offsetX, yT = -308 - baseY + maxY;

        // All objects.
        for (int i = 0; i < objectCount; i++) {
            int drx = objects[i][0] + xT + objects[i][6] / 2;
            int dry = objects[i][1] + yT + objects[i][7] / 2;

            if (objects[i][2] == 0) {
                if (screenState == 3 && objects[i][0] + (objects[i][6] >> 1) != midX && levelWon) {
                    // Each paint moves the type 0 object half the remaining way to being centred
                    // on midX. Width 28, midX 200 and x 100 give 143, settling at 186.
                    objects[i][0] = (objects[i][0] - (objects[i][6] >> 1) + midX) >> 1;
                }

                // With pauseFlag false, type 0 objects are not drawn at all; initLevel sets it to
                // true.
                if (!pauseFlag) {
                    continue;
                }

                // While the fire plays, it replaces the type 0 object.
                if (sweepState == 1) {
                    fireSprite.draw(g, objects[i][0] + xT + (objects[i][6] >> 1), objects[i][1] + yT + (objects[i][7] >> 1));
                    continue;
                }
            }

            // Skips removed rows, type 10 outside its visible window, and type 0 once the fire has
            // started.
            if (objects[i][8] != 6 && !(objects[i][2] == 10 && elapsedTime <= 3000) && !(objects[i][2] == 0 && sweepState != 0)) {
                // State 3 (sliding right) draws tilted by +20 degrees and state 2 (sliding left)
                // by -20; rotated objects add a quarter turn and shift left one pixel.
                if (objects[i][8] == 3) {
                    if ((objects[i][4] & 1) == 0) {
                        cellSprites[objects[i][2]][objects[i][3]].drawRotated(g, drx, dry, angle << 8);
                    } else {
                        cellSprites[objects[i][2]][objects[i][3]].drawRotated(g, drx - 1, dry, ((angle + 64) << 8));
                    }
                } else if (objects[i][8] == 2) {
                    if ((objects[i][4] & 1) == 0) {
                        cellSprites[objects[i][2]][objects[i][3]].drawRotated(g, drx, dry, ((256 - angle) << 8));
                    } else {
                        cellSprites[objects[i][2]][objects[i][3]].drawRotated(g, drx - 1, dry, ((64 - angle) << 8));
                    }
                } else {
                    if ((objects[i][4] & 1) == 0) {
                        cellSprites[objects[i][2]][objects[i][3]].draw(g, drx, dry);
                    } else {
                        cellSprites[objects[i][2]][objects[i][3]].drawRotated(g, drx - 1, dry, 16384);
                    }
                }

                // getIconIndex returns -1 when the icon bits are 0, so objects without an icon
                // draw none.
                int m3 = -1;
                if ((m3 = getIconIndex(objects[i][4])) >= 0) {
                    // iconSprites has three entries, so the icon bits may only hold 0 to 3.
                    iconSprites[m3].draw(g, drx, dry);

                    // Freeze countdown.
                    if (m3 == 1 && freezeTimer > 0) {
                        iconSprites[m3].draw(g, drx, dry);
                        drawTextAligned(g, textStyle, (new StringBuffer()).append("").append(freezeTimer / 1000 + 1).toString(), drx, dry, 3);
                    }
                }
            }
        }

        // Hover results are worked out again on every paint; update reads cursorFrame and
        // onHintTarget from the last paint.
        cursorFrame = 0;
        int m = -1, t = -1;
        int al = 0;
        onHintTarget = false;

        int dr = -1;

        // Coins.
        for (int i = 0; i < objectCount; i++) {
            int drx = objects[i][0] + xT + (objects[i][6] >> 1);
            int dry = objects[i][1] + yT + (objects[i][7] >> 1);

            // Type 1 is drawn with the coin sprite on top of the first pass.
            if (objects[i][2] == 1) {
                coinSprite.draw(g, drx, dry);
            }

            // Remember the player's index.
            else if (objects[i][2] == 2) {
                // The last type 2 object is the target of the hint arrow below.
                dr = i;
            }
        }

        // Object under the cursor.
        for (int i = 0; i < objectCount; i++) {
            int drx = objects[i][0] + xT + (objects[i][6] >> 1);
            int dry = objects[i][1] + yT + (objects[i][7] >> 1);

            // The cursor is tested as a 1 by 1 rectangle in world space.
            if (objects[i][8] != 6 && ScreenBase.rectsIntersect(cursorX, cursorY, 1, 1, objects[i][0], objects[i][1], objects[i][6], objects[i][7])) {
                // Every object under the cursor reports to setPendingHints, and t keeps the last
                // enabled one.
                setPendingHints(objects[i][2], getIconIndex(objects[i][4]));

                if (enabledFlags[objects[i][2]]) {
                    // If several enabled objects overlap under the cursor, t keeps the last and
                    // its highlight is drawn over the earlier ones.
                    t = i;
                    cursorFrame = 1;

                    if (objects[i][8] == 3) {
                        if ((objects[i][4] & 1) == 0) {
                            cellSprites[objects[i][2]][objects[i][3]].drawRotated(g, drx, dry, angle << 8);
                        } else {
                            cellSprites[objects[i][2]][objects[i][3]].drawRotated(g, drx - 1, dry, ((angle + 64) << 8));
                        }
                    } else if (objects[i][8] == 2) {
                        if ((objects[i][4] & 1) == 0) {
                            cellSprites[objects[i][2]][objects[i][3]].drawRotated(g, drx, dry, ((256 - angle) << 8));
                        } else {
                            cellSprites[objects[i][2]][objects[i][3]].drawRotated(g, drx - 1, dry, ((64 - angle) << 8));
                        }
                    } else {
                        if ((objects[i][4] & 1) == 0) {
                            cellSprites[objects[i][2]][objects[i][3]].draw(g, drx, dry);
                        } else {
                            cellSprites[objects[i][2]][objects[i][3]].drawRotated(g, drx - 1, dry, 16384);
                        }
                    }


                    // t equals i at this point, so this tests the object just drawn; only type 7
                    // highlights its group.
                    if (objects[t][2] == 7) {
                        // Highlight the whole group below.
                        al = 1;
                    }

                    // Highlight overlay.
                    if ((objects[i][4] & 1) == 0) {
                        cellSprites[11][objects[i][3]].draw(g, drx, dry);
                    } else {
                        cellSprites[11][objects[i][3]].drawRotated(g, drx - 1, dry, 16384);
                    }

                    // Hovering a type 2 object while the hint is active swaps the arrow for a
                    // speech bubble.
                    if (hintActive && objects[i][2] == 2) {
                        onHintTarget = true;
                    }

                    int m3 = -1;
                    if ((m3 = getIconIndex(objects[t][4])) >= 0) {
                        iconSprites[m3].draw(g, drx, dry);

                        // Freeze countdown.
                        if (m3 == 1 && freezeTimer > 0) {
                            iconSprites[m3].draw(g, drx, dry);
                            drawTextAligned(g, textStyle, (new StringBuffer()).append("").append(freezeTimer / 1000 + 1).toString(), drx, dry, 3);
                        }
                    }
                } else {
                    // Hovering a disabled type 3 object shows message 65.
                    if (objects[i][2] == 3)
                    {
                        showMessage(65, 0);
                    }
                }
            }
        }

        // The arrow points at the type 2 object until the cursor reaches it or it is removed.
        if (hintActive && !onHintTarget && objects[dr][8] != 6) {
            hintArrowSprite.draw(g, objects[dr][0] + xT + objects[dr][6] / 2, objects[dr][1] + yT + objects[dr][7] / 2);
        }

        if (t >= 0 && al != 0) {
            m = -1;
            // Find the group of the highlighted object.
            for (int i = 0; i < groups.length; i++) {
                for (int k = 0; k < groups[i].length; k++) {
                    if (groups[i][k] == t) {
                        m = i;
                        i = groups.length;
                        break;
                    }
                }
            }
        }

        // Storing the hovered object lets updateScene build trails; with no group found it becomes
        // -1 and drawTrails draws nothing.
        if (m >= 0) {
            trailTarget = t;
            for (int k = 0; k < groups[m].length; k++) {
                int m2 = groups[m][k];

                int drx = objects[m2][0] + xT + objects[m2][6] / 2;
                int dry = objects[m2][1] + yT + objects[m2][7] / 2;

                // Group members get only the row 11 overlay, tilted like their body.
                if (objects[m2][8] == 3) {
                    if ((objects[m2][4] & 1) == 0) {
                        cellSprites[11][objects[m2][3]].drawRotated(g, drx, dry, angle << 8);
                    } else {
                        cellSprites[11][objects[m2][3]].drawRotated(g, drx - 1, dry, ((angle + 64) << 8));
                    }
                } else if (objects[m2][8] == 2) {
                    if ((objects[m2][4] & 1) == 0) {
                        cellSprites[11][objects[m2][3]].drawRotated(g, drx, dry, ((256 - angle) << 8));
                    } else {
                        cellSprites[11][objects[m2][3]].drawRotated(g, drx - 1, dry, ((64 - angle) << 8));
                    }
                } else {
                    if ((objects[m2][4] & 1) == 0) {
                        cellSprites[11][objects[m2][3]].draw(g, drx, dry);
                    } else {
                        cellSprites[11][objects[m2][3]].drawRotated(g, drx - 1, dry, 16384);
                    }
                }
            }
        } else {
            trailTarget = -1;
        }

        // Draw particles.
        ScreenBase.drawParticles(g, 0, 0);
        drawSprites(g);

        // The second background pass draws over the objects and effects; the HUD, trails and
        // cursor then go on top of it.
        ScreenBase.paintBackground(g, false);

        paintHud(g);

        // Draw the trails.
        drawTrails(g, xT, yT);

        // Cursor.
        if (screenState == 2) {
            // The animation is set only when the frame changes, so it is not restarted on every
            // paint.
            if (cursorFrame != cursorSprite.getAnimation()) {
                cursorSprite.setAnimation(cursorFrame, -1, true);
            }

            // This uses the same world-to-screen mapping as objects: cursorY 308 with baseY 0
            // lands on maxY.
            int drx = cursorX - cameraX + offsetX, dry = cursorY - 308 - baseY + maxY;
            cursorSprite.draw(g, drx, dry);

            if (onHintTarget) {
                hintBubbleSprite.draw(g, drx, dry);
                drawTextAligned(g, textStyle, Display.getText(11), drx, dry, 3);
            }

            if (showArrows) {
                arrowSprites[0].draw(g, drx, dry);
                arrowSprites[1].draw(g, drx, dry);
                arrowSprites[2].draw(g, drx, dry);
                arrowSprites[3].draw(g, drx, dry);
            }
        }

        paintHint(g);
    }


    /**
     * Loads the level data for the current stage.
     */
    public final void onLayout() {
        levelData = null;
        if (levelData == null) {
            // Row world - 1, column from the level index; commandId is world * 10 + level, so
            // world 2 level 3 gives 23.
            levelData = Display.loadBytes(LEVEL_IDS[Display.currentWorld - 1][Display.getLevelIndex(Display.currentLevel)]);
            commandId = Display.currentWorld * 10 + Display.currentLevel;
        }
    }


    /**
     * Example: flags 4 gives (4 & 14) >> 1 = 2, minus 1 = 1 (freeze); flags with no icon bits give
     * -1.
     */
    private static int getIconIndex(int flags) {
        return ((flags & iconMask) >> iconShift) - 1;
    }


    /** Breaks objects inside a band that widens around the goal over three seconds. */
    private static void updateSweep(int d) {
        // The sweep stops for good once 3000 ms have been added in total.
        if ((sweepProgress += d) >= 3000) {
            return;
        }

        // The band widens linearly from 0 to 896 px over 3000 ms: at 1500 ms it is 448 px, midX ±
        // 224.
        int tt2 = sweepProgress * 896 / 3000;

        for (int i = 0; i < objectCount; i++) {
            // Types 0 and 1 are never broken by the sweep.
            if (sweepableStates[objects[i][8]] && objects[i][2] != 1 && objects[i][2] != 0) {
                // The band is full screen height from y 0 and centred on the goal's x.
                if (ScreenBase.rectsIntersect(objects[i][0], objects[i][1], objects[i][6], objects[i][7], midX - (tt2 >> 1), 0, tt2, Display.getScreenHeight())) {
                    objects[i][8] = 4;
                }
            }
        }
    }


    /**
     * Advances object physics and state transitions by one sub-step.
     *
     * <p>Handles falling, tipping, sliding and breaking.</p>
     *
     * @param d Sub-step time in milliseconds.
     */
    private void updateObjects(int d) {
        // Stays true only if every object is standing or removed after this pass.
        boolean dt2 = true;

        // In play, a settled board (stepMode 1) skips all physics until a use sets stepMode to 2.
        if (screenState == 3 || stepMode != 1) {
            int j, k;
            for (int i = 0; i < objectCount; i++) {
                j = i;

                // The whole-bottom probe also has side effects: it can stop a slide that rests on
                // two objects, pass a slide on to the object below, or break type 5 objects.
                k = scanCollisions(j, 3);
                // An object is supported when something is under its bottom edge or it has reached
                // the ground line.
                boolean dm = (k == 24 && !isGrounded(j)) ? false : true;

                if (objects[j][2] == 0) {
                    // Type 0 animates once per sub-step, with the sub-step offset passed as the
                    // time.
                    cellSprites[objects[j][2]][objects[j][3]].update(d);
                }

                switch (objects[j][8]) {
                    case 0: // Falling.
                    {
                        int k1 = scanCollisions(j, 1);

                        if (dm) {
                            objects[j][8] = 1;

                            // Type 0 touching the ground leads to screen state 3 with levelWon
                            // false and the fire effect. Landing with its middle third on a type 1
                            // object leads there with levelWon true, but only during play (screen
                            // state 2).
                            if (objects[j][2] == 0) {
                                // Only type 0 checks where it lands.
                                if (isGrounded(j)) {
                                    levelWon = false;
                                    fireSprite.setAnimation(0, 1, true);
                                    sweepState = 1;
                                    setPendingState(3);
                                } else if (k1 == 1) {
                                    if (screenState == 2) {
                                        levelWon = true;
                                        stepMode = 0;
                                        sweepProgress = 0;
                                        updateRank(true);
                                        setPendingState(3);
                                    }
                                }
                            } else if (objects[j][2] == 5 && isGrounded(j))
                            {
                                objects[j][8] = 4;
                            }
                        } else {
                            // Unsupported objects fall one pixel per sub-step.
                            objects[j][1]++;
                        }
                        break;
                    }
                    case 1: // Standing.
                    {
                        int center = scanCollisions(j, 1);
                        int left = scanCollisions(j, 0);
                        int right = scanCollisions(j, 2);

                        boolean ls = left != 24;
                        boolean rs = right != 24;
                        boolean rd = center != 24;

                        if (dm) {
                            // Supported on the left third only: tip to the right.
                            if (ls && !rd && !rs) {
                                if (scanCollisions(j, 7) == 24 && scanCollisions(j, 5) == 24) {
                                    objects[j][8] = 3;
                                    // The whole-bottom probe can put the object back to standing
                                    // if it rests on two objects, so the slide spreads only if it
                                    // survives that check.
                                    scanCollisions(j, 3);
                                    if (objects[j][8] == 3) {
                                        propagateState(j);
                                    }
                                } else {
                                    objects[j][8] = 1;
                                }
                            } else if (rs && !rd && !ls) {
                                // Supported on the right third only: tip to the left.
                                if (scanCollisions(j, 6) == 24 && scanCollisions(j, 4) == 24)
                                {
                                    objects[j][8] = 2;
                                    scanCollisions(j, 3);
                                    if (objects[j][8] == 2) {
                                        propagateState(j);
                                    }
                                } else
                                {
                                    objects[j][8] = 1;
                                }
                            }
                        } else
                        {
                            objects[j][8] = 0;
                        }
                        break;
                    }
                    case 2: // Slide left.
                    {
                        // A slide stops when anything touches the object's left side, and becomes
                        // a fall when support goes.
                        boolean dwR = scanCollisions(j, 6) != 24;

                        if (dm) {
                            if (!dwR) {
                                objects[j][0]--;
                                // Column 5 follows the x offset of the slide.
                                objects[j][5]--;
                            } else
                            {
                                objects[j][8] = 1;
                            }
                        } else {
                            objects[j][8] = 0;
                        }
                        break;
                    }
                    case 3: // Slide right.
                    {
                        boolean dwR = scanCollisions(j, 7) != 24;

                        if (dm) {
                            if (!dwR) {
                                objects[j][0]++;
                                objects[j][5]++;
                            } else {
                                objects[j][8] = 1;
                            }
                        } else {
                            objects[j][8] = 0;
                        }
                        break;
                    }
                    case 4: // Break
                    case 5:
                    {
                        // Effects sit at the object's centre.
                        int dx = objects[j][0] + objects[j][6] / 2;
                        // Effects are stored 308 px higher than world coordinates, because
                        // drawSprites adds only maxY - baseY while objects also subtract 308.
                        int dy = objects[j][1] + objects[j][7] / 2 - 308;

                        addSprite(dx, dy, 0, startSprite.copy());
                        Sprite.track(dx, dy);

                        // markDone is skipped once levelWon is set, so breaks during the end
                        // sweep are not recorded.
                        if (!levelWon) {
                            // Records the type and shape of each object broken before a win.
                            Display.markDone(objects[j][2], objects[j][3]);
                        }

                        addSprite(dx, dy, 0, endSprite.copy());
                        spawnBurst(dx, dy);

                        // State 6 removes the row from drawing, collisions and bounds checks, but
                        // it stays in the table.
                        objects[j][8] = 6;
                        // A break keeps physics from settling this pass.
                        stepMode = 2;
                        break;
                    }
                }

                if (!(objects[j][8] == 1 || objects[j][8] == 6)) {
                    dt2 = false;
                }
            }

            // Skips counting this pass toward settling.
            if (stepMode == 2) {
                stepMode = 0;
                return;
            }

            // Everything settled for two sub-steps in a row.
            if (dt2) {
                if (++settleCount > 1) {
                    settleCount = 0;
                    stepMode = 1;
                }
            }
        }
    }


    /**
     * Checks collisions for an object against a probe area beside it.
     *
     * @param j Object index.
     * @param k Probe (0..2 = left/middle/right third below, 3 = whole bottom,
     *          4/5 = below the corners, 6/7 = left/right side,
     *          8..11 = above).
     * @return Type of the last object hit (24 = none).
     */
    private int scanCollisions(int j, int k) {
        // The probe starts as a 1 by 1 box at the object's top-left corner; the probe number moves
        // and sizes it. With width 84, third is 28, so probe 1 covers x + 28 to x + 56 just below
        // the bottom edge.
        int xR = objects[j][0], yR = objects[j][1];
        int wR = 1, hR = 1;
        int w = objects[j][6], h = objects[j][7];

        int third = w / 3;

        switch (k) {
            case 0:
                yR += h;
                wR = third;
                break;
            case 1:
                xR += third;
                yR += +h;
                wR = third;
                break;
            case 2:
                xR += w - third;
                yR += +h;
                wR = third;
                break;
            case 3:
                yR += +h;
                wR = w;
                break;
            case 4:
                hR = 1;
                xR--;
                yR += +h;
                break;
            case 5:
                wR = 1;
                xR += w;
                yR += +h;
                break;
            case 6:
                wR = 1;
                hR = h;
                xR--;
                break;
            case 7:
                wR = 1;
                hR = h;
                xR += w;
                break;
            case 8:
                xR += third;
                wR = third;
                yR--;
                break;
            case 9:
                wR = third;
                yR--;
                break;
            case 10:
                xR += w - third;
                wR = third;
                yR--;
                break;
            case 11:
                wR = w;
                yR--;
                break;
        }

        int cn = 24; // None.
        int wsm = 0;

        // Each probe lies just outside the object's own rectangle, so j never matches itself.
        // Scanning from the last index down, the returned type is that of the hit with the lowest
        // index.
        for (int i = objectCount - 1; i >= 0; i--) {
            if (objects[i][8] != 6 && objects[i][1] < yR + hR && objects[i][1] + objects[i][7] > yR) {
                if (objects[i][0] < xR + wR && objects[i][0] + objects[i][6] > xR) {
                    // Only the whole-bottom probe changes states through these two branches.
                    if (k == 3) {
                        if (objects[j][8] == 2 || objects[j][8] == 3) {
                            // Resting on more than one object stops the slide.
                            if (++wsm > 1) {
                                objects[j][8] = 1;
                            }
                        } else if (objects[j][8] == 0) {
                            if (objects[i][8] == 2 || objects[i][8] == 3) {
                                propagateState(i);
                            }
                        }
                    }

                    // cn is set by the first test before && is checked, so every hit updates the
                    // return value.
                    if (((cn = objects[i][2]) == 5 || objects[j][2] == 5)
                            && (objects[i][8] == 1 || objects[i][8] == 3 || objects[i][8] == 2) && k == 3 && objects[j][8] == 0) {
                        // A falling object and type 5 break each other.
                        if (cn == 5) {
                            objects[i][8] = 4;
                        }
                        if (objects[j][2] == 5) {
                            objects[j][8] = 4;
                        }
                    } else if (enabledFlags[cn] &&
                            objects[i][8] == 1 &&
                            objects[j][2] == 4 &&
                            objects[j][8] == 5) {
                        triggerObject(i);
                    }
                }
            }
        }

        return cn;
    }


    /**
     * Marks an object as breaking; type 4 also triggers its neighbours.
     *
     * @param j Index of the object.
     */
    private void triggerObject(int j) {
        // State 5 is set first, because the probes below trigger neighbours only while this object
        // is in state 5.
        objects[j][8] = 5;

        // Type 4 probes above, both sides and below, and neighbours that are type 4 probe in turn,
        // so the chain spreads through touching type 4 objects.
        if (objects[j][2] == 4) {
            scanCollisions(j, 9);
            scanCollisions(j, 8);
            scanCollisions(j, 10);
            scanCollisions(j, 6);
            scanCollisions(j, 7);
            scanCollisions(j, 3);
        }
    }


    /**
     * Checks whether an object is currently standing on the ground.
     *
     * @param j Object index.
     * @return {@code true} if the object's bottom edge is at or below ground level.
     */
    private static boolean isGrounded(int j) {
        // The ground line is y 308: an object at y 280 with height 28 ends at 308 and counts as
        // grounded.
        return objects[j][1] + objects[j][7] >= 308;
    }


    /**
     * Propagates the slide state from an object to the objects resting on it.
     *
     * <p>An object on top follows if more than 2/3 of its width lies on
     * the sliding object.</p>
     *
     * @param j Index of the sliding object.
     * @see #scanCollisions(int, int)
     */
    private void propagateState(int j) {
        // The band is one pixel above the sliding object's top and as wide as it.
        int xR = objects[j][0];
        int yR = objects[j][1] - 1;
        int wR = objects[j][6];

        for (int i = 0; i < objectCount; i++) {
            if (objects[i][8] != 6 && i != j && ScreenBase.rectsIntersect(objects[i][0], objects[i][1], objects[i][6], objects[i][7], xR, yR, wR, 1)) {
                // An object on top follows only if its own side in the slide direction is clear.
                if ((objects[j][8] == 2 && scanCollisions(i, 6) == 24) ||
                        (objects[j][8] == 3 && scanCollisions(i, 7) == 24)) {
                    // Example: a 56 px object at x 90 on a 84 px slider at x 100 overhangs 10 px,
                    // so 46 of 56 px rest on it, 82 percent, and it follows.
                    int lifeOverlap = objects[i][6];

                    if (objects[i][0] < objects[j][0]) {
                        lifeOverlap -= objects[j][0] - objects[i][0];
                    }

                    if (objects[i][0] + objects[i][6] > objects[j][0] + objects[j][6]) {
                        lifeOverlap -= (objects[i][0] + objects[i][6]) - (objects[j][0] + objects[j][6]);
                    }

                    lifeOverlap = lifeOverlap * 100 / objects[i][6];

                    if (lifeOverlap > 66) {
                        objects[i][8] = objects[j][8];
                        // If the follower then rests on two objects, the probe sets it back to
                        // standing and the chain stops there.
                        scanCollisions(i, 3);
                        if (objects[i][8] == objects[j][8]) {
                            propagateState(i);
                        }
                    }
                }
            }
        }
    }


    /**
     * Initializes level state: viewport, goal position and cursor.
     */
    private void initLevel() {
        // offsetX puts the camera's x in the screen centre; maxY is the screen y of the ground
        // line when baseY is 0.
        offsetX = Display.getScreenWidth() >> 1;
        maxY = Display.getScreenHeight() - ScreenBase.getBottomHeight();

        Sprite.reset();

        // The last type 1 object sets the goal; with none, midX and baseOffset keep earlier values.
        for (int i = 0; i < objectCount; i++) {
            if (objects[i][2] == 1) {
                midX = objects[i][0] + objects[i][6] / 2;
                baseOffset = objects[i][1] + objects[i][7] / 2;
            }
        }

        int minx, maxx, miny, maxy;
        minx = maxx = midX;
        miny = maxy = baseOffset;

        // Same bounds as updateScene, from the goal centre outward.
        for (int i = 0; i < objectCount; i++) {
            int x = objects[i][0], y = objects[i][1];
            if (minx > x) minx = x;
            x += objects[i][6];
            if (maxx < x) maxx = x;
            if (miny > y) miny = y;
            if (maxy < y) maxy = y;
        }

        cursorX = (minx + maxx) / 2;
        // World 1 level 1 starts the cursor one cell above the highest object; other levels start
        // it in the middle.
        cursorY = Display.currentWorld == 1 && Display.currentLevel == 1 ? miny - 28 : (miny + maxy) / 2;
        cursorFrame = 0;
        cursorSprite.setAnimation(cursorFrame, -1, true);

        // Arrows show only on the very first round of the first level; seenKeys starts at 0 there
        // and -1 (all bits) elsewhere.
        showArrows = Display.currentWorld == 1 && Display.currentLevel == 1 && Display.currentStage == 1 && Display.currentRound == 1;
        hintActive = false;
        onHintTarget = false;
        seenKeys = showArrows ? 0 : -1;

        cameraX = cursorX;
        // Each level starts with no vertical scroll.
        baseY = 0;
        pauseFlag = true;
    }


    /**
     * Recursively moves overlapping objects by the given delta.
     *
     * <p>Moves all alive objects (except the source) that intersect
     * the specified rectangle, then recurses on the moved objects.</p>
     *
     * @param dx Horizontal displacement.
     * @param dy Vertical displacement.
     * @param s  Source object index to exclude.
     * @param x  Rectangle X coordinate.
     * @param y  Rectangle Y coordinate.
     * @param w  Rectangle width.
     * @param h  Rectangle height.
     * @return {@code true} if any object was moved in the last pass.
     */
    private boolean moveOverlapping(int dx, int dy, int s, int x, int y, int w, int h) {
        boolean flag = false;

        // The scan repeats until a full pass finds nothing left in the rectangle, so an object can
        // be pushed several times: a 28 px object fully inside a 14 px strip moves 14 px, still
        // overlaps, and moves again to clear it.
        do {
            flag = false;
            for (int i = 0; i < objectCount; i++) {
                if (i != s && objects[i][8] != 6 && ScreenBase.rectsIntersect(x, y, w, h, objects[i][0], objects[i][1], objects[i][6], objects[i][7])) {
                    flag = true;

                    objects[i][0] += dx;
                    objects[i][1] += dy;
                    // Each moved object pushes whatever its new rectangle overlaps, in the same
                    // direction, excluding only itself.
                    moveOverlapping(dx, dy, i, objects[i][0], objects[i][1], objects[i][6], objects[i][7]);
                }
            }
        } while (flag);

        return flag;
    }


    /** Adds an effect sprite; returns its slot or -1 when all slots are used. */
    private int addSprite(int x, int y, int i, Sprite sp) {
        // With all 32 slots used, the sprite is not stored.
        if (effectCount >= 32) {
            return -1;
        }

        // The next free slot is the entry just past the live ones.
        int index = effectSlots[effectCount++];

        effectData[index] = new int[]{x, y, i};
        effectSprites[index] = sp;

        return index;
    }


    /** Draws all effect sprites with camera offset applied. */
    private void drawSprites(Graphics g) {
        for (int i = 0; i < effectCount; i++) {
            int j = effectSlots[i];
            // The y offset leaves out 308 because addSprite callers already subtract it.
            effectSprites[j].draw(g, effectData[j][0] - cameraX + offsetX, effectData[j][1] - baseY + maxY);
        }
    }


    /** Draws all active trails between grouped objects. */
    private static void drawTrails(Graphics g, int x, int y) {
        int p1;

        if (trailTarget != -1) {
            for (int k = 0; k < trailCount; k++) {
                // Four segments join the five points, then a fifth runs from the last point to the
                // member's centre; the start is point 0, the jittered start position.
                for (p1 = 1; p1 < 5; p1++) {
                    drawThickLine(g, trailXs[k][p1 - 1] + x, trailYs[k][p1 - 1] + y, trailXs[k][p1] + x, trailYs[k][p1] + y, 9, 3, 0xFFFFFF, 0x99CCEE);
                }

                drawThickLine(g, trailXs[k][4] + x, trailYs[k][4] + y, trailEndX[k] + x, trailEndY[k] + y, 9, 3, 0xFFFFFF, 0x99CCEE);
            }
        }
    }


    /**
     * Draws a thick line as a band of parallel segments.
     *
     * <p>The segment is repeated along its perpendicular over 10 pixels;
     * the outer 3 pixels on each side use the outer color.</p>
     *
     * @param g     Graphics context.
     * @param x0    Start X.
     * @param y0    Start Y.
     * @param x1    End X.
     * @param y1    End Y.
     * @param width Unused.
     * @param ds    Unused.
     * @param lc    Inner color.
     * @param dc    Outer color.
     * @see #drawTrails(Graphics, int, int)
     */
    private static void drawThickLine(Graphics g, int x0, int y0, int x1, int y1, int width, int ds, int lc, int dc) {
        // (-yDir, xDir) is perpendicular to the segment.
        int xDir = x1 - x0;
        int yDir = y1 - y0;
        int centerDirX = -yDir;
        int centerDirY = xDir;

        // Fixed-point square root of the squared length.
        int length;
        int lengthSq = xDir * xDir + yDir * yDir;
        if (lengthSq == 0) {
            length = 0;
        } else {
            // Newton iteration in fixed point: with the root meaning r * 1024, each step averages
            // r and lengthSq / r, so it converges to the length times 1024. For (3, 4), lengthSq
            // 25 gives about 5120, and scaled is 5.
            int value = lengthSq << fixedPointBits;
            int root = value >> 1;
            if (root == 0) {
                root = 1 << fixedPointBits;
            }
            for (int i = 0; i < 10; i++) {
                root = (root + (value / root << fixedPointBits)) >> 1;
            }
            length = root;
        }

        int scaled = length >> fixedPointBits;
        if (scaled != 0) {
            // Makes the perpendicular about unit length in fixed point: for (3, 4) it becomes
            // (-819, 614), which is (-0.8, 0.6).
            centerDirX = (centerDirX << fixedPointBits) / scaled;
            centerDirY = (centerDirY << fixedPointBits) / scaled;
        }

        // The band runs from 5 px on one side of the start point to 5 px on the other; for (3, 4)
        // it goes from offset (3, -3) to (-5, 2).
        int x = x0 + ((centerDirX * -5) >> fixedPointBits);
        int y = y0 + ((centerDirY * -5) >> fixedPointBits);
        int a = x + ((centerDirX * 10) >> fixedPointBits);
        int b = y + ((centerDirY * 10) >> fixedPointBits);

        // The walk steps along the band's longer axis, so every band position gets a copy of the
        // line.
        boolean steep = Math.abs(b - y) > Math.abs(a - x);

        if (steep) {
            int t = y;
            y = x;
            x = t;
            t = b;
            b = a;
            a = t;
        }

        // Walks left to right in the swapped axes.
        if (x > a) {
            int t = a;
            a = x;
            x = t;
            t = b;
            b = y;
            y = t;
        }

        // Bresenham walk across the band.
        int dx = a - x;
        int dy = Math.abs(b - y);
        int err = -((dx + 1) >> 1);
        int y_step = -1;
        int iy = y;
        if (y < b) {
            y_step = 1;
        }

        for (int ix = x; ix < a; ix++) {
            // With a 10-step walk, positions x to x + 2 and x + 8 to x + 9 use the outer color and
            // x + 3 to x + 7 the inner.
            if (ix >= x + 3 && ix <= a - 3) {
                g.setColor(lc);
            } else {
                g.setColor(dc);
            }

            if (steep) {
                // Each band position draws the full segment twice, one pixel apart across the walk
                // axis, to fill gaps between copies.
                g.drawLine(iy, ix, iy + xDir, ix + yDir);
                g.drawLine(iy, ix + 1, iy + xDir, ix + 1 + yDir);
            } else {
                g.drawLine(ix, iy, ix + xDir, iy + yDir);
                g.drawLine(ix, iy + 1, ix + xDir, iy + 1 + yDir);
            }

            if ((err += dy) >= 0) {
                iy += y_step;
                err -= dx;
            }
        }
    }
}
