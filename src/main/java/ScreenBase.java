/*
 * Runs the shared machinery behind the game screens: a heads-up bar with a two-digit counter and a
 * slide-in message box, a phased intro and result sequence driven by updatePhase, a 128-slot
 * particle pool, a paged text viewer with typewriter reveal, and a list layout engine that keeps
 * its state in loose Object[] records. Subclasses load their sprites group by group through
 * loadSprites, call reinitialize through resetKeys before the HUD runs, and then call
 * updateHud/paintHud and updatePhase/paintLayers each frame. Most of the state is static and
 * shared with Display and Sprite, so the camera fields (cameraX, offsetX, midX, maxY, baseY) and
 * the font records must be set before drawing. A list record goes through initLayoutData,
 * setupLayout, the setItem calls and setLayoutSize before updateLayout, paintLayout and
 * handleLayoutInput are used on it. Input reaches the screen as key flags and pending command ids
 * that update later reads.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class ScreenBase {
    /**
     * Bitmask of held keys kept by updateKeyFlags: bits 1, 2, 4, 8 and 16 are set on press and
     * cleared on release; clearKeyState zeroes it.
     */
    protected int keyFlags;
    /**
     * Command id from a type 3 event in updateKeyFlags, -1 when none is waiting.
     */
    protected int pendingCommand = -1;
    public static int screenState;
    protected int pendingState;
    protected boolean active;
    protected int frameTimer;
    public int commandId = -1;
    /**
     * Larger of the screen width and height, refreshed by every loadSprites call; it is the slide
     * distance for the HUD fade (a quarter of it), the hint panel, and the popup and medal tweens.
     */
    private int screenSize;
    private Sprite leftTrack;
    private Sprite trackMid;
    private Sprite trackRight;
    /**
     * Transition handle returned by Display.startTransition and handed back on the next start; -1
     * before the first reinitialize.
     */
    private static int fadeHandle = -1;
    /**
     * True from reinitialize until clearStateData; updateHud and paintHud do nothing while it is
     * false.
     */
    private boolean started;
    private Sprite counterIcon;
    private Sprite digitSprite;
    private Sprite timerSprite;
    /**
     * Counts down in updateHud; while positive, paintHud draws timerSprite between the two counter
     * digits.
     */
    private int bonusTimer;
    /**
     * Zero means the counter does not blink; once phase 54 sets it to 1, updateHud adds elapsed
     * time and paintHud hides the counter in the second half of every 1000 ms.
     */
    private int blinkTimer;
    private Sprite hudSprite;
    private Sprite[] buttonSprites;
    private String messageText;
    private int messageX;
    private int messageY;
    /**
     * Milliseconds left before the message box starts sliding out; set by showMessage and consumed
     * by updateHud.
     */
    private int messageTimer;
    /**
     * Text id of the message shown last, written by showMessage even when the text is replaced
     * later.
     */
    protected int messageId;
    public static boolean introShown;
    public static boolean tutorialShown;
    /**
     * Tween record for the message box slide: slot 0 holds the boolean flags that updateHud tests,
     * slot 1 the int state; null until reinitialize, and showMessage ignores calls while it is
     * null.
     */
    private Object[] layoutData;
    private Sprite scoreIcon;
    private Sprite medalSprite;
    private static int hintHandle = -1;
    private boolean hintVisible;
    private String hintTextA;
    private String hintTextB;
    private String scoreLine1;
    private String scoreLine2;
    private String scoreLine3;
    /**
     * Sample score string whose width sets the gap between the medal on the left and the icon on
     * the right of each hint row.
     */
    private static String widthSample = "= xxx";
    private static String scorePrefix = "= ";
    private static String scoreSuffix = "x";
    /**
     * Rank 0 to 3 worked out by updateRank; it picks the popup text and medal icon and decides
     * whether the tip and command 23 appear.
     */
    private int rankIndex;
    protected boolean showArrows;
    protected boolean hintActive;
    protected boolean onHintTarget;
    /**
     * 0 when the first-round arrows are shown and -1 otherwise, as set in loadSprites group 8.
     */
    protected int seenKeys;
    protected Sprite[] arrowSprites;
    protected Sprite hintArrowSprite;
    protected Sprite hintBubbleSprite;
    /**
     * Object type waiting for its one-time hint in updateButtons, -1 when none.
     */
    private int pendingTypeHint;
    /**
     * Icon id waiting for its one-time hint in updateButtons, -1 when none.
     */
    private int pendingIconHint;
    /**
     * Indexed by object type, static so each hint is shown once across screens; entries stay set
     * until something outside clears them.
     */
    public static boolean[] typeHintShown = new boolean[26];
    public static boolean[] iconHintShown = new boolean[6];
    /**
     * Step of the intro/result state machine in updatePhase: 0 to 3 for the intro, 50 to 58 for
     * results, 100 when finished.
     */
    private int phase;
    /**
     * Camera x captured at phase 0; the intro scroll ends when cameraX returns to startX minus the
     * screen width.
     */
    private int startX;
    /**
     * Per-call camera step during phase 1, taken from the difference between the first two values
     * of the intro tween.
     */
    private int scrollStep;
    /**
     * Tween record for the intro camera scroll, created in the constructor and restarted in phase
     * 0.
     */
    private Object[] transitionState;
    protected abstract void onLayout();
    private boolean resultShown;
    private static boolean showBanner;
    private Sprite bannerSprite;
    private int bannerX;
    private static boolean showBadge;
    private Sprite badgeSprite;
    private int badgeX;
    private int badgeY;
    /**
     * Tween for the badge x position started in phase 54; scoreLayout carries the matching y
     * position.
     */
    private Object[] badgeLayout;
    private Object[] scoreLayout;
    /**
     * Decremented in phase 54 but read nowhere in the shown methods.
     */
    private int slideTarget;
    /**
     * Offset of the bottom sprite from the camera during the intro; it starts at minus the sprite
     * width and grows each frame.
     */
    private int trailOffset;
    private Sprite bottomSprite;
    private boolean bottomVisible;
    private boolean bannerVisible;
    private int bottomX;
    private String popupText;
    /**
     * Tween for the popup band, which paintLayers slides in from screenSize above its resting
     * place.
     */
    private Object[] popupLayout;
    private static boolean showPopupIcon;
    private static Sprite[] medalIcons;
    /**
     * Tween for the medal icon; paintLayers uses it while the popup tween is still running.
     */
    private Object[] medalLayout;
    private static Sprite sparkSprite;
    private static int flashTime;
    private static int flashWidth;
    private static int flashInset;
    private static Sprite particleA;
    private static Sprite particleB;
    private static Sprite particleC;
    private static long startTime;
    /**
     * Seed of the 48-bit generator in nextRandom, seeded from the clock at class load and again
     * whenever it becomes zero.
     */
    private static long randomSeed = System.currentTimeMillis();
    /**
     * Scroll indicators shared by every list record; resetLayout and updateLayout drive their
     * animations, so both must be assigned before any list is reset or updated.
     */
    public static Sprite upIndicator;
    public static Sprite downIndicator;
    /**
     * Vertical space reserved above the list for the up indicator when a list needs scrolling;
     * gapBelow does the same below it.
     */
    public static int gapAbove;
    public static int gapBelow;
    /**
     * 0 idle, 1 scrolling down (offset grows), 2 scrolling up (offset shrinks); read by
     * updateLayout for text-mode lists.
     */
    public static int scrollDirection;
    /**
     * Sprites made through createSprite, disposed together by releaseSprites.
     */
    private static Vector disposables;
    /**
     * These three fonts are passed by setupLayout to setItemLayoutRefs as the header, text and
     * item fonts of every new list.
     */
    public static Object[] listStyleA;
    public static Object[] listStyleB;
    public static Object[] listStyleC;
    /**
     * Font record for the hint title, the popup text and the header line drawn with a header
     * sprite.
     */
    public static Object[] textStyle;
    public static Object[] pairStyle;
    /**
     * Font record for HUD messages, the level name, score lines, tip text and the text viewer.
     */
    public static Object[] fontStyle;
    public static boolean[] enabledFlags;
    /**
     * Parallel to enabledFlags; entries 13 to 19 repeat the values of entries 4 to 10 in the same
     * order.
     */
    private static int[] colorTable;
    /**
     * Count shown by the HUD counter and compared with the thresholds in updateRank.
     */
    public static int elapsedTicks;
    public static int targetValue;
    public static boolean levelWon;
    /**
     * Tip lines shown in phase 58, with the box size and font computed by layoutWrappedText.
     */
    private static String[] wrappedLines;
    private static int wrapWidth;
    private static int wrapHeight;
    private static Object[] wrapStyle;
    /**
     * Indexed [world - 1][level index][0..2]; each entry is subtracted from targetValue to give
     * one rank limit.
     */
    public static int[][][] thresholdTable;
    /**
     * Gravity scale in updateParticles; both spawn routines set it to 150 before adding particles.
     */
    private static int particleSpeed = 5;
    /**
     * Remaining life in ms per slot; a slot is free when this is 0 or below, and all the parallel
     * arrays below share the slot index.
     */
    private static int[] particleLife = new int[128];
    private static int[] particleSpin = new int[128];
    private static Sprite[] particleImage = new Sprite[128];
    private static int[] particleStartX = new int[128];
    private static int[] particleStartY = new int[128];
    /**
     * Positions are fixed point with 10 fractional bits: spawnParticle shifts left by 10 and
     * drawParticles shifts right by 10.
     */
    private static int[] particlePosX = new int[128];
    private static int[] particlePosY = new int[128];
    private static int[] particleVelX = new int[128];
    private static int[] particleVelY = new int[128];
    private static int[] particleWidth = new int[128];
    private static int[] particleHeight = new int[128];
    private static int[] particleKind = new int[128];
    private static int[] particleColor = new int[128];
    private static Sprite[] menuTitles;
    private static String[][] menuOptions;
    /**
     * Characters revealed so far on each wrapped line of the current page; updateMenu grows one
     * entry per tick.
     */
    private static int[] revealCounts;
    private static Object[] menuStyle;
    private static Sprite[] menuSprites;
    private static int menuIndex;
    /**
     * Countdown in ms to the next revealed character; static, so it carries over between menu
     * sessions.
     */
    private static int typeTimer;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    /**
     * Command waiting to be handled by updateMenu: 14 closes, 15 moves to the next page, -1 none.
     */
    private static int pendingMenuAction = -1;
    private static Vector menuDisposables;
    /**
     * Vertical scroll applied by paintBackground through Graphics.translate.
     */
    private static int scrollTranslateY;
    /**
     * Font record read by wrapTextLines, which sets it back to null when it returns, so callers
     * must set it right before each call.
     */
    private static Object[] activeStyle;
    /**
     * Camera state shared with subclasses: a world x maps to screen x through x - cameraX +
     * offsetX, and maxY is the screen y of the ground line used by the banner, flash and
     * particles.
     */
    protected static int midX;
    protected static int baseOffset;
    protected static boolean pauseFlag;
    protected static int offsetX;
    protected static int maxY;
    protected static int cameraX;
    protected static int baseY;

    /**
     * Both tables have 26 entries, the size of typeHintShown. Entries 11 and 12 keep false and 0.
     */
    public static void initColorTables() {
        enabledFlags = new boolean[26];
        enabledFlags[0] = false;
        enabledFlags[1] = false;
        enabledFlags[2] = true;
        enabledFlags[3] = false;
        enabledFlags[4] = true;
        enabledFlags[5] = true;
        enabledFlags[6] = true;
        enabledFlags[7] = true;
        enabledFlags[8] = true;
        enabledFlags[9] = true;
        enabledFlags[10] = true;
        enabledFlags[13] = true;
        enabledFlags[14] = true;
        enabledFlags[15] = true;
        enabledFlags[16] = true;
        enabledFlags[17] = true;
        enabledFlags[18] = true;
        enabledFlags[19] = true;
        enabledFlags[20] = false;
        enabledFlags[21] = false;
        enabledFlags[22] = false;
        enabledFlags[23] = false;
        enabledFlags[24] = false;
        enabledFlags[25] = false;
        // A missing index keeps its default of 0.
        colorTable = new int[26];
        colorTable[0] = 16711899;
        colorTable[1] = 16766976;
        colorTable[2] = 8421504;
        colorTable[3] = 2302755;
        colorTable[4] = 14557731;
        colorTable[5] = 3049207;
        colorTable[7] = 10433194;
        colorTable[6] = 15959604;
        colorTable[10] = 6785432;
        colorTable[8] = 3259645;
        colorTable[9] = 3262778;
        colorTable[13] = 14557731;
        colorTable[14] = 3049207;
        colorTable[16] = 10433194;
        colorTable[15] = 15959604;
        colorTable[19] = 6785432;
        colorTable[17] = 3259645;
        colorTable[18] = 3262778;
        colorTable[20] = 9602129;
        colorTable[21] = 9602129;
        colorTable[22] = 9602129;
        colorTable[23] = 16776960;
        colorTable[24] = 8421504;
        colorTable[25] = 16711899;
    }

    protected final void resetKeys() {
        // Needs hudSprite from load group 2 and, for the message box, buttonSprites from group 4,
        // because reinitialize touches both.
        reinitialize(false);
        pendingTypeHint = -1;
        pendingIconHint = -1;
    }

    public int getLoadStepCount() {
        // One step for each of the groups 0 to 10 handled by loadSprites.
        return 11;
    }

    public ScreenBase() {
        // Tween record for the intro camera scroll driven by updatePhase phases 0 to 2.
        transitionState = new Object[2];
        Sprite.initTween(transitionState);
    }

    public void loadSprites(int group) {
        // Recomputed on each call, so the slide distances follow the screen size at load time.
        screenSize = Math.max(Display.getScreenWidth(), Display.getScreenHeight());
        if (group == 0) {
            // Every sprite made here goes through createSprite and lands in disposables, so
            // releaseSprites disposes it.
            scoreIcon = createSpriteFromId(983043, false);
            medalSprite = createSpriteFromId(983051, false);
        } else if (group >= 1 && group <= 4) {
            if (group == 1) {
                leftTrack = createSpriteFromId(983049, false);
                trackMid = createSpriteFromId(983050, false);
                trackRight = createSpriteFromId(983048, false);
            } else if (group == 2) {
                // One sprite from three resources; reinitialize reads the bounds of its frame 0 to
                // place the message box.
                hudSprite = createSprite(new int[]{983072, 983073, 983074}, false);
            } else if (group == 3) {
                counterIcon = createSpriteFromId(983047, false);
                digitSprite = createSpriteFromId(983040, false);
                timerSprite = createSpriteFromId(983070, true);
            } else if (group == 4) {
                // Nine pieces of a framed box; Display.drawFrame draws boxes from them and piece 4
                // gives the padding and line offsets.
                int[] ids = new int[]{1048631, 1048630, 1048624, 1048628, 1048623, 1048629, 1048627, 1048625, 1048626};
                buttonSprites = new Sprite[ids.length];

                for (int index = 0; index < ids.length; ++index) {
                    buttonSprites[index] = createSpriteFromId(ids[index], false);
                }
            }
        } else if (group == 5) {
            bannerSprite = createSprite(new int[]{1048577, -1, 1048576, 983075, 983076, 1048579}, true);
        } else if (group == 6) {
            badgeSprite = createSpriteFromId(917534, false);
            bottomSprite = createSpriteFromId(917609, true);
        } else if (group == 7) {
            // Four arrow sprites animated together by updateButtons.
            arrowSprites = new Sprite[4];
            arrowSprites[0] = createSpriteFromId(1048587, true);
            arrowSprites[1] = createSpriteFromId(1048586, true);
            arrowSprites[2] = createSpriteFromId(1048584, true);
            arrowSprites[3] = createSpriteFromId(1048585, true);
        } else if (group == 8) {
            hintArrowSprite = createSpriteFromId(983055, true);
            hintBubbleSprite = createSpriteFromId(983066, true);
            // The arrows and their message apply only to the very first round.
            showArrows = Display.currentWorld == 1 && Display.currentLevel == 1 && Display.currentStage == 1 && Display.currentRound == 1;
            hintActive = false;
            onHintTarget = false;
            // The first-round message in reinitialize is shown only when showArrows is true.
            seenKeys = showArrows ? 0 : -1;
        } else if (group == 9) {
            // medalIcons is static and indexed by rankIndex minus 1, so rank 1 shows entry 0 and
            // rank 3 shows entry 2.
            medalIcons = new Sprite[3];
            medalIcons[0] = createSpriteFromId(983054, true);
            medalIcons[1] = createSpriteFromId(983053, true);
            medalIcons[2] = createSpriteFromId(983052, true);
        } else if (group == 10) {
            // sparkSprite also supplies the particle life in spawnParticles and spawnBurst, so
            // group 10 must load before any particle burst.
            sparkSprite = createSpriteFromId(1048632, true);
        }
    }

    public void releaseSprites() {
        // Disposes every registered sprite once and drops the list, so a second call only clears
        // the fields.
        if (disposables != null) {
            for (int index = 0; index < disposables.size(); ++index) {
                Sprite sprite = (Sprite) disposables.elementAt(index);
                sprite.dispose();
            }

            disposables = null;
        }

        // Only the fields are dropped here; the sprites were already disposed through the list
        // above.
        scoreIcon = null;
        leftTrack = null;
        trackMid = null;
        trackRight = null;
        hudSprite = null;
        counterIcon = null;
        digitSprite = null;
        timerSprite = null;
        buttonSprites = null;
        bannerSprite = null;
        badgeSprite = null;
        bottomSprite = null;
        arrowSprites = null;
        hintArrowSprite = null;
        hintBubbleSprite = null;
        medalIcons = null;
        sparkSprite = null;
        // With layerSprites null, tickBackground skips the creature update until the tables are
        // filled again.
        Sprite.layerData = null;
        Sprite.layerSets = null;
        Sprite.layerTypes = null;
        Sprite.layerVariants = null;
        Sprite.layerFrames = null;
        Sprite.layerSprites = null;
        Sprite.layerOffsetX = null;
        Sprite.layerOffsetY = null;
    }

    protected final void clearKeyState() {
        // Drops the held-key bits and any pending command, for example after a screen change.
        pendingCommand = -1;
        keyFlags = 0;
    }

    protected final void setPendingState(int pendingState) {
        this.pendingState = pendingState;
    }

    public abstract int update(int elapsed);

    public abstract void paintContent(Graphics g);

    /**
     * Type 0 (press) sets a bit, type 1 (release) clears it, and type 3 stores the command id in
     * pendingCommand. The actions map to bits 52→1, 54→2, 50→4, 56→8 and 53→16; other actions leave
     * keyFlags unchanged.
     */
    public void updateKeyFlags(int key, int type) {
        if (type == 0 || type == 1) {
            // Only the game action decides the bit; with actions 52 and 56 pressed keyFlags is 1 |
            // 8 = 9, and releasing 52 leaves 8.
            int action = Display.getGameAction(key);
            int flag = 0;
            switch (action) {
                case 50:
                    flag = 4;
                    break;
                case 52:
                    flag = 1;
                    break;
                case 53:
                    flag = 16;
                    break;
                case 54:
                    flag = 2;
                    break;
                case 56:
                    flag = 8;
            }

            if (type == 0) {
                keyFlags |= flag;
            } else {
                keyFlags &= ~flag;
            }
        } else if (type == 3) {
            // For a command event key carries the command id, not a key code.
            pendingCommand = key;
        }
    }

    public abstract void onShow();

    public abstract void onHide();

    public abstract void restart();

    public abstract int nextScreen();

    public static void releaseResources() {
        // Releases the shared resource cache, beyond the sprites this class disposes itself.
        ResourceCache.release();
    }

    private void reinitialize(boolean showIntro) {
        // Clears any tip text from the last result so paintLayers has nothing stale to draw.
        wrappedLines = null;
        wrapStyle = null;
        // A new tween record drops any message still sliding.
        layoutData = new Object[2];
        Sprite.initTween(layoutData);
        hudSprite.setAnimation(0, 1, true);
        // The message anchor is the left edge of frame 0 and its vertical middle: bounds {10, 4,
        // 80, 20} give messageX 10 and messageY 4 + 10 = 14.
        int[] bounds = hudSprite.getFrameBounds(0);
        messageX = bounds[0];
        messageY = bounds[1] + (bounds[3] >> 1);
        setHudFrame(0);
        messageText = null;
        if (showIntro) {
            // Shown with duration -1, so it stays until replaced or cleared.
            if (showArrows) {
                showMessage(63, -1);
            }

            // Text 66 appears on the first entry into world 1, level 4 during a run; the static
            // tutorialShown blocks it afterwards.
            if (Display.currentWorld == 1 && Display.currentLevel == 4 && !tutorialShown) {
                showMessage(66, 0);
                tutorialShown = true;
            }
        }

        // paintHud shifts the bar by the transition value minus a quarter of screenSize, so the
        // bar slides into place as the transition runs.
        fadeHandle = Display.startTransition(fadeHandle, screenSize >> 2, 20, showIntro, 0);
        bonusTimer = 0;
        started = true;
        blinkTimer = 0;
    }

    protected final void clearStateData() {
        // Nulling layoutData turns later showMessage calls into no-ops until reinitialize runs
        // again.
        layoutData = null;
        messageText = null;
        bonusTimer = 0;
        started = false;
        blinkTimer = 0;
    }

    protected final void setHudFrame(int frame) {
        hudSprite.setAnimation(frame, -1, true);
    }

    protected final void showMessage(int textId, int duration) {
        if (layoutData != null) {
            // Text 65 is shown only once per run; introShown is static.
            if (textId != 65 || !introShown) {
                if (textId == 65) {
                    introShown = true;
                }

                messageId = textId;
                // Negative duration keeps the message up for 100000000 ms, zero picks 3000 ms.
                if (duration < 0) {
                    duration = 100000000;
                } else if (duration == 0) {
                    duration = 3000;
                }

                messageText = Display.getText(textId);
                // Longer texts stay longer: a 40-character text with the default duration lasts
                // 3000 + 40 * 50 = 5000 ms.
                messageTimer = duration + messageText.length() * 50;
                // Starts the slide-in tween over the screen width; paintHud subtracts its value
                // from messageX.
                Sprite.startTween(layoutData, Display.getScreenWidth(), 12, false, 2);
            }
        }
    }

    protected final void clearMessageText() {
        messageText = null;
    }

    protected final void updateHud(int elapsed) {
        if (started) {
            // The transition, timer sprite, countdown and HUD animation advance only while started
            // is set.
            Display.updateTransition(fadeHandle);
            timerSprite.update(elapsed);
            if (bonusTimer > 0) {
                bonusTimer -= elapsed;
            }

            hudSprite.update(elapsed);

            // The message tween is held while the HUD fade is still running, so the box does not
            // move until the bar has settled.
            Sprite.setTweenHold(layoutData, !Display.isTransitionDone(fadeHandle));

            // Acts once, on the call where the timer crosses zero: with flag 1 set and flag 0
            // clear an outgoing tween starts with true where showMessage passed false, otherwise a
            // finished tween just drops the text.
            if (messageTimer > 0 && (messageTimer -= elapsed) <= 0) {
                if (((boolean[]) layoutData[0])[1] && !((boolean[]) layoutData[0])[0]) {
                    Sprite.startTween(layoutData, Display.getScreenWidth(), 12, true, 1);
                } else if (((boolean[]) layoutData[0])[1] && Sprite.isTweenDone(layoutData)) {
                    messageText = null;
                }
            }

            // Drops the text once a tween with both flags set has finished, which covers the
            // outgoing slide started above.
            if (((boolean[]) layoutData[0])[1] && Sprite.isTweenDone(layoutData) && ((boolean[]) layoutData[0])[0]) {
                messageText = null;
            }

            // A zero blinkTimer stays zero, so blinking starts only when something sets it to a
            // nonzero value.
            if (blinkTimer != 0) {
                blinkTimer += elapsed;
            }
        }
    }

    protected final void paintHud(Graphics g) {
        if (started) {
            boolean sliding = !Display.isTransitionDone(fadeHandle);
            // While the fade runs the bar is shifted up: with screenSize 320 and transition value
            // 40, top = 40 - 80 = -40.
            int top = sliding ? Display.getTransitionValue(fadeHandle) - (screenSize >> 2) : 0;
            int leftWidth = leftTrack.getWidth();
            int midWidth = trackMid.getWidth();
            // Middle tiles step by three quarters of their width so neighbours overlap by a
            // quarter: width 40 gives a step of 30.
            int step = midWidth - (midWidth >> 2);

            for (int x = leftWidth - (leftWidth >> 2); x < Display.getScreenWidth(); x += step) {
                trackMid.draw(g, x, top);
            }

            leftTrack.draw(g, 0, top);
            trackRight.draw(g, Display.getScreenWidth(), top);
            // Counter blink: blinkTimer 1250 gives 250, so it is drawn; 1700 gives 700, so it is
            // hidden.
            if (blinkTimer == 0 || blinkTimer % 1000 < 500) {
                counterIcon.draw(g, Display.getScreenWidth(), top);
                // Only the last two digits are shown: 137 shows 3 and 7; a negative count shows
                // 00.
                int count = elapsedTicks % 100;
                if (count < 0) {
                    count = 0;
                }

                digitSprite.setFrame(count / 10);
                digitSprite.draw(g, Display.getScreenWidth(), top);
                int digitWidth = digitSprite.getFrameBounds(0)[2];
                // Drawn before the ones digit so the digit lands on top of it.
                if (bonusTimer > 0) {
                    timerSprite.draw(g, Display.getScreenWidth() + digitWidth, top);
                }

                digitSprite.setFrame(count % 10);
                digitSprite.draw(g, Display.getScreenWidth() + digitWidth, top);
            }

            hudSprite.draw(g, 0, top);
            if (messageText != null) {
                // Horizontal padding is two widths of frame piece 4, and the box grows only up to
                // the screen width minus that padding from messageX.
                int padding = buttonSprites[4].getWidth() << 1;
                int maxWidth = Display.getScreenWidth() - padding - messageX;
                Object[] font = ScreenBase.fontStyle;
                int boxWidth = 0;
                String[] lines = wrapText(messageText, font, maxWidth);

                // The box is as wide as the widest wrapped line plus the padding.
                for (int line = 0; line < lines.length; ++line) {
                    int lineWidth = Sprite.getStringWidth(font, lines[line]) + padding;
                    if (boxWidth < lineWidth) {
                        boxWidth = lineWidth;
                    }
                }

                // Height is one font line per wrapped line plus the height of piece 4 for the
                // border.
                int boxHeight = Sprite.getFontHeight(font) * lines.length + buttonSprites[4].getHeight();
                int slide = Sprite.getTweenValue(layoutData);
                // The tween value moves the box left of its resting x, which is how it slides in
                // and out.
                int boxX = messageX - slide;
                int boxY = messageY - Sprite.getFontHeight(font);
                Display.drawFrame(g, buttonSprites, boxX, boxY + top, boxWidth, boxHeight);
                int lineY = boxY + (buttonSprites[4].getHeight() >> 1);

                for (int line = 0; line < lines.length; ++line) {
                    // Each line is centered on the box, with anchor 17 taken as centered
                    // horizontally at the top.
                    Sprite.drawString(font, g, lines[line], boxX + (boxWidth >> 1), lineY + top, 17);
                    lineY += Sprite.getFontHeight(font);
                }
            }

        }
    }

    private void loadScoreText(boolean showIntro) {
        // The hint panel slides over the full screenSize; paintHint subtracts screenSize from the
        // transition value.
        hintHandle = Display.startTransition(hintHandle, screenSize, 32, showIntro, 2);
        hintVisible = true;
        // Worlds are 1-based, hence the minus 1 for the title table.
        hintTextA = Display.getText(Display.worldTitleIds[Display.currentWorld - 1]);
        hintTextB = Display.getLevelName(Display.currentWorld, Display.currentLevel);
        int world = Display.currentWorld - 1;
        int level = Display.getLevelIndex(Display.currentLevel);
        // Each line shows targetValue minus one threshold: target 100 with thresholds {40, 20, 0}
        // gives "= 60x", "= 80x" and "= 100x".
        scoreLine1 = scorePrefix + (targetValue - thresholdTable[world][level][0]) + scoreSuffix;
        scoreLine2 = scorePrefix + (targetValue - thresholdTable[world][level][1]) + scoreSuffix;
        scoreLine3 = scorePrefix + (targetValue - thresholdTable[world][level][2]) + scoreSuffix;
    }

    public final void updateHint() {
        // The hint transition advances only while the panel is visible; advancePhase hides it.
        if (hintVisible) {
            Display.updateTransition(hintHandle);
        }

    }

    public final void paintHint(Graphics g) {
        if (hintVisible) {
            int titleHeight = Display.getTitleHeight();
            int top = Display.getScreenHeight() / 3;
            // Rows are tall enough for the icon, the font and the medal, whichever is largest.
            int rowHeight = Math.max(scoreIcon.getHeight(), Sprite.getFontHeight(fontStyle));
            int lineHeight = Math.max(medalSprite.getHeight(), rowHeight);
            int centerX = Display.getScreenWidth() >> 1;
            int firstRow = top + (titleHeight >> 1) + (lineHeight >> 1);
            // Zero when the transition value reaches screenSize; the title band and the rows shift
            // together by this amount.
            int slide = Display.getTransitionValue(hintHandle) - screenSize;
            int rowY = firstRow + slide;
            int titleY = top + slide;
            Display.drawTitleBand(g, titleY);
            // Anchor 33 puts the world title above titleY and anchor 17 puts the level name below
            // it.
            drawTextAligned(g, textStyle, hintTextA, Display.getScreenWidth() >> 1, titleY, 33);
            drawTextAligned(g, ScreenBase.fontStyle, hintTextB, Display.getScreenWidth() >> 1, titleY, 17);
            // The score text is centered; the medal sits left of the sample width and the icon
            // right of it, so longer scores can run into them.
            int sampleWidth = Sprite.getStringWidth(ScreenBase.fontStyle, widthSample);
            int medalWidth = medalSprite.getWidth();
            int iconWidth = scoreIcon.getWidth();
            scoreIcon.draw(g, centerX + (sampleWidth >> 1) + (iconWidth >> 1), rowY);
            drawTextAligned(g, ScreenBase.fontStyle, scoreLine1, centerX, rowY, 3);
            medalSprite.setFrame(0);
            medalSprite.draw(g, centerX - (sampleWidth >> 1) - (medalWidth >> 1), rowY);
            rowY += lineHeight;
            scoreIcon.draw(g, centerX + (sampleWidth >> 1) + (iconWidth >> 1), rowY);
            drawTextAligned(g, ScreenBase.fontStyle, scoreLine2, centerX, rowY, 3);
            medalSprite.setFrame(1);
            medalSprite.draw(g, centerX - (sampleWidth >> 1) - (medalWidth >> 1), rowY);
            rowY += lineHeight;
            scoreIcon.draw(g, centerX + (sampleWidth >> 1) + (iconWidth >> 1), rowY);
            drawTextAligned(g, ScreenBase.fontStyle, scoreLine3, centerX, rowY, 3);
            medalSprite.setFrame(2);
            medalSprite.draw(g, centerX - (sampleWidth >> 1) - (medalWidth >> 1), rowY);
        }
    }

    /**
     * Runs only when won. Finishing within target minus threshold 0 gives rank 3, then 2 and
     * 1, else 0. With target 100 and thresholds {40, 20, 0}, 70 ticks gives rank 2, so the
     * thresholds must decrease for the tiers to nest.
     */
    protected final void updateRank(boolean previewOnly) {
        if (!levelWon) {
            return;
        }
        // The stored best is read before rankIndex is recomputed so the max below can keep it.
        byte bestRank = Display.levelRanks[Display.currentWorld - 1][Display.getLevelIndex(Display.currentLevel)];
        int world = Display.currentWorld - 1;
        int level = Display.getLevelIndex(Display.currentLevel);
        rankIndex = 0;
        if (levelWon) {
            if (elapsedTicks <= targetValue - thresholdTable[world][level][0]) {
                rankIndex = 3;
            } else if (elapsedTicks <= targetValue - thresholdTable[world][level][1]) {
                rankIndex = 2;
            } else if (elapsedTicks <= targetValue - thresholdTable[world][level][2]) {
                rankIndex = 1;
            }
        }

        if (!previewOnly) {
            // A stored rank never drops: with best 2 and a new rank 1 the table keeps 2;
            // previewOnly only updates rankIndex.
            Display.levelRanks[world][level] = (byte) Math.max(rankIndex, bestRank);
        }
    }

    protected final void setPendingHints(int type, int icon) {
        pendingTypeHint = type;
        pendingIconHint = icon;
    }

    protected final void showRandomMessage(int choice) {
        // Picks one of two texts with equal odds; choices other than 0 and 1 show nothing.
        if (choice == 0) {
            int[] messages = new int[]{70, 71};
            showMessage(messages[nextRandom(2)], 0);
        } else if (choice == 1) {
            int[] messages = new int[]{72, 73};
            showMessage(messages[nextRandom(2)], 0);
        }

    }

    protected final void updateButtons(int elapsed) {
        // All four arrows and both hint sprites must be loaded (groups 7 and 8) before this runs.
        arrowSprites[0].update(elapsed);
        arrowSprites[1].update(elapsed);
        arrowSprites[2].update(elapsed);
        arrowSprites[3].update(elapsed);
        hintArrowSprite.update(elapsed);
        hintBubbleSprite.update(elapsed);
        // Each hint shows only once per run, tracked in the static typeHintShown and iconHintShown
        // arrays. A pending key with no hint stays pending.
        if (pendingTypeHint >= 0) {
            // pairs of object type and message id
            int[] typeMessages = new int[]{4, 74, 5, 75, 9, 76, 6, 77, 7, 78, 8, 79, 10, 80};

            for (int index = 0; index < typeMessages.length; index += 2) {
                // A type whose hint was already shown also stays pending, so it is checked again
                // on every call.
                if (pendingTypeHint == typeMessages[index] && !typeHintShown[pendingTypeHint]) {
                    typeHintShown[pendingTypeHint] = true;
                    showMessage(typeMessages[index + 1], 0);
                    pendingTypeHint = -1;
                    // The break stops after the first match, so only one type hint is shown per
                    // call.
                    break;
                }
            }
        }

        if (pendingIconHint >= 0) {
            int[] iconMessages = new int[]{1, 68, 2, 69};

            for (int index = 0; index < iconMessages.length; index += 2) {
                // There is no break here, but pendingIconHint becomes -1 after a match, so later
                // pairs cannot match again.
                if (pendingIconHint == iconMessages[index] && !iconHintShown[pendingIconHint]) {
                    iconHintShown[pendingIconHint] = true;
                    showMessage(iconMessages[index + 1], 0);
                    pendingIconHint = -1;
                }
            }
        }

    }

    /**
     * The intro starts at phase 0 with the score hints. Results start at 50 for a won level,
     * otherwise at 52 with text 56 sliding in. All overlays and tweens are reset first, so a
     * repeated sequence starts from scratch.
     */
    protected final void beginSequence(boolean intro) {
        if (!intro) {
            // Only the result sequence clears the resume flag.
            Display.resumeFlag = false;
        }

        showBanner = false;
        showBadge = false;
        showPopupIcon = false;
        bottomVisible = false;
        resultShown = false;
        // New tween records on each start, so a repeated sequence never sees old tween state.
        badgeLayout = new Object[2];
        Sprite.initTween(badgeLayout);
        scoreLayout = new Object[2];
        Sprite.initTween(scoreLayout);
        popupLayout = new Object[2];
        Sprite.initTween(popupLayout);
        medalLayout = new Object[2];
        Sprite.initTween(medalLayout);
        phase = intro ? 0 : 50;
        if (intro) {
            loadScoreText(true);
        } else if (levelWon) {
            // A won level starts at phase 50 and keeps text 57 until phase 56 replaces it with the
            // rank text.
            popupText = Display.getText(57);
        } else {
            phase = 52;
            popupText = Display.getText(56);
            // A lost level shows text 56 sliding in and waits in phase 52 for 2000 ms and the
            // tween's end.
            Sprite.startTween(popupLayout, screenSize, 16, true, 2);
        }

        // Phases 4 and 52 measure their 2000 ms wait from here.
        startTime = System.currentTimeMillis();
        // Runs the first step at once: phase 0 sets up the intro scroll, phase 50 moves to 51,
        // phase 52 starts waiting.
        updatePhase(0);
    }

    /**
     * For a won level, the first call jumps to phase 56 with resultShown set, so the tweens
     * are finished at once, and returns false. The next call ends the sequence at phase 100 and
     * returns true. reinitialize shows the intro messages only when leaving the intro phases.
     */
    protected final boolean advancePhase() {
        // Skipping a won result before phase 58 jumps to phase 56; because resultShown is now set,
        // phase 56 finishes the popup, medal and badge tweens in the same frame.
        if (!resultShown && phase >= 50 && phase != 58 && levelWon) {
            phase = 56;
            Display.clearCommands();
            resultShown = true;
            bannerSprite.setAnimation(3, -1, true);
            // Puts the banner so that its screen x (bannerX - cameraX + offsetX) is half its
            // width, where phase 57 stops moving it.
            bannerX = (bannerSprite.getWidth() >> 1) + cameraX - offsetX;
            showBadge = false;
            bannerVisible = false;
            pauseFlag = false;
            return false;
        } else {
            // Every other case ends the sequence and brings the HUD back.
            hintVisible = false;
            reinitialize(phase < 50);
            bottomVisible = false;
            showBanner = false;
            showBadge = false;
            phase = 100;
            // New badge and score tweens leave nothing of the old result in them; paintLayers
            // draws nothing at phase 100 anyway.
            badgeLayout = new Object[2];
            Sprite.initTween(badgeLayout);
            scoreLayout = new Object[2];
            Sprite.initTween(scoreLayout);
            return true;
        }
    }

    protected final void showHelpCommands() {
        Display.clearCommands();
        // Command 14 is offered during the intro or until the result has been shown.
        if (phase < 50 || !resultShown) {
            Display.addCommand(14, 3);
        }

        if (phase >= 50 && resultShown) {
            Display.addCommand(15, 1);
            // Command 23 is offered only below the top rank.
            if (rankIndex < 3) {
                Display.addCommand(23, 3);
            }
        }

    }

    protected final boolean updatePhase(int elapsed) {
        // The medal icons animate only while the popup icon is showing.
        if (showPopupIcon) {
            medalIcons[0].update(elapsed);
            medalIcons[1].update(elapsed);
            medalIcons[2].update(elapsed);
        }

        // bannerVisible gates the bottom sprite animation, not the banner itself.
        if (bannerVisible) {
            bottomSprite.update(elapsed);
        }

        switch (phase) {
            case 0:
                // The camera jumps back 500 pixels plus one screen width from startX, and the
                // bottom sprite starts one sprite width behind it.
                startX = cameraX;
                phase = 1;
                Sprite.startTween(transitionState, Display.getScreenWidth(), 32, true, 2);
                Sprite.setTweenHold(transitionState, true);
                // The tween is held, so its first two values give a per-call step for phase 1.
                scrollStep = Sprite.getTweenValueAt(transitionState, 1) - Sprite.getTweenValueAt(transitionState, 0);
                cameraX = startX - 500 - Display.getScreenWidth();
                trailOffset = -bottomSprite.getWidth();
                bannerVisible = true;
                bottomVisible = true;
                bottomX = cameraX - offsetX + trailOffset;
                break;
            case 1:
                // Camera advances by scrollStep per call; with width 240 and startX 1000 it goes
                // from 260 to 760, covering 500 pixels.
                cameraX += scrollStep;
                bottomX = cameraX - offsetX + trailOffset;
                // The bottom sprite drifts ahead by 2 per call until it is a quarter screen width
                // ahead.
                if (trailOffset < Display.getScreenWidth() >> 2) {
                    trailOffset += 2;
                }

                // Once the camera is one screen width short of startX, the tween is released for
                // the last stretch, the hint panel slides in and the HUD starts with its intro
                // messages.
                if (cameraX >= startX - Display.getScreenWidth()) {
                    phase = 2;
                    Sprite.setTweenHold(transitionState, false);
                    loadScoreText(false);
                    reinitialize(true);
                }
                break;
            case 2:
                // The released tween carries the camera the last screen width back to startX.
                cameraX = startX - Display.getScreenWidth() + Sprite.getTweenValue(transitionState);
                bottomX = cameraX - offsetX + trailOffset;
                trailOffset += scrollStep;
                if (Sprite.isTweenDone(transitionState)) {
                    phase = 3;
                    // true reports the end of the camera scroll to the caller; later calls return
                    // false.
                    return true;
                }
                break;
            case 3:
                // The bottom sprite keeps moving right until it leaves the screen, which ends the
                // sequence at phase 100.
                if (bottomVisible) {
                    bottomX = cameraX - offsetX + trailOffset;
                    if (bottomX < Display.getScreenWidth()) {
                        trailOffset += scrollStep;
                    } else {
                        bottomVisible = false;
                        phase = 100;
                    }
                }
                break;
            case 4:
            case 52:
                // Waits at least 2000 ms from startTime and for the popup tween to finish, then
                // reports true once and parks at phase 58.
                if ((int) (System.currentTimeMillis() - startTime) > 2000 && Sprite.isTweenDone(popupLayout)) {
                    phase = 58;
                    return true;
                }
                break;
            case 50:
                // A single pass that restarts the clock before the result animation.
                phase = 51;
                startTime = System.currentTimeMillis();
                break;
            case 51:
                flashTime = 0;
                flashWidth = 0;
                flashInset = 0;
                phase = 53;
                // Text 57 shows in the HUD while the banner enters from just left of the screen:
                // its screen x is bannerX - cameraX + offsetX = -width.
                showMessage(57, 0);
                showBadge = false;
                bannerX = cameraX - offsetX - bannerSprite.getWidth();
                bannerSprite.setAnimation(0, -1, true);
                showBanner = true;
                bottomX = cameraX + offsetX;
                bannerVisible = true;
                bottomVisible = true;
                break;
            case 53:
                flashTime += elapsed;
                sparkSprite.update(elapsed);
                // The flash grows over 250 ms, holds 50 ms, shrinks over 200 ms and then stays
                // closed: at 100 ms the width is 139 * 100 / 250 = 55 with inset 10, at 400 ms it
                // is 100 * 139 / 200 = 69 with inset 13.
                if (flashTime > 500) {
                    flashTime = 500;
                    flashInset = 0;
                    flashWidth = 0;
                } else if (flashTime < 250) {
                    flashWidth = flashTime * 139 / 250;
                    flashInset = flashTime * 27 / 250;
                    // Sparks are spawned every frame while the flash is still open, up to 300 ms.
                    spawnParticles();
                } else if (flashTime < 300) {
                    flashWidth = 139;
                    flashInset = 27;
                    spawnParticles();
                } else {
                    flashWidth = (500 - flashTime) * 139 / 200;
                    flashInset = (500 - flashTime) * 27 / 200;
                }

                bannerSprite.update(elapsed);
                // The banner moves right 3 per call while the bottom sprite moves left until it is
                // within 84 of midX.
                bannerX += 3;
                if (bottomX > midX + 84) {
                    bottomX -= 3;
                } else {
                    bannerVisible = false;
                }

                // The result step starts once the banner reaches midX.
                if (bannerX >= midX) {
                    phase = 54;
                    slideTarget = Display.getScreenWidth();
                    bannerSprite.setAnimation(2, -1, true);
                    pauseFlag = false;
                }
                break;
            case 54:
                bannerSprite.update(elapsed);
                // Moves on to phase 56 on the next call after one pass here.
                slideTarget -= Display.getScreenWidth() >> 3;
                phase = 56;
                bannerSprite.setAnimation(5, -1, true);
                badgeX = bannerX;
                // The badge starts at the banner's x, one banner height above maxY.
                badgeY = maxY - bannerSprite.getHeight();
                // The x tween covers the distance from badgeX to the middle of the bottom sprite;
                // badgeX and badgeY go into slot 1 of the two tween int arrays, and paintLayers
                // draws at the tween values while flag 1 of badgeLayout is set.
                Sprite.startTween(badgeLayout, bottomX + (bottomSprite.getWidth() >> 1) - badgeX, 32, true, 0);
                ((int[]) badgeLayout[1])[1] = badgeX;
                Sprite.startTween(scoreLayout, -32, 32, true, 3);
                ((int[]) scoreLayout[1])[1] = badgeY;
                showBadge = true;
                // A nonzero value starts the HUD counter blinking.
                blinkTimer = 1;
                break;
            case 56:
                phase = 57;
                showPopupIcon = true;
                // Rank 0 to 3 picks text 55, 60, 59 or 58.
                popupText = Display.getText((new int[]{55, 60, 59, 58})[rankIndex]);
                Sprite.startTween(popupLayout, screenSize, 16, true, 2);
                Sprite.startTween(medalLayout, screenSize, 32, true, 2);
                // When the result was skipped, the tweens are finished at once so the popup
                // appears without sliding.
                if (resultShown) {
                    Sprite.finishTween(popupLayout);
                    Sprite.finishTween(medalLayout);
                    Sprite.finishTween(badgeLayout);
                }
                break;
            case 57:
                bannerSprite.update(elapsed);
                // The banner moves back left 3 per call until its screen x is at most half its
                // width.
                if (bannerX - cameraX + offsetX > bannerSprite.getWidth() >> 1) {
                    bannerX -= 3;
                }

                boolean arrived = bannerX - cameraX + offsetX <= bannerSprite.getWidth() >> 1;
                // The badge stays visible only while its flight tween is running.
                showBadge = !Sprite.isTweenDone(badgeLayout);
                if (Sprite.isTweenDone(popupLayout) && !showBadge && arrived) {
                    phase = 58;
                    bannerSprite.setAnimation(3, -1, true);
                    if (rankIndex < 3) {
                        // Below the top rank, a random tip names the value needed for rank 3,
                        // targetValue minus threshold 0, and is wrapped to the screen width minus
                        // two banner widths.
                        String template = Display.getText((new int[]{81, 82, 83})[nextRandom(3)]);
                        int world = Display.currentWorld - 1;
                        int level = Display.getLevelIndex(Display.currentLevel);
                        String text = Display.formatText(template, new String[]{"" + (targetValue - thresholdTable[world][level][0])});
                        layoutWrappedText(ScreenBase.fontStyle, text, Display.getScreenWidth() - (bannerSprite.getWidth() << 1));
                    }

                    resultShown = true;
                    // Sets up the commands for the shown result.
                    showHelpCommands();
                }
                break;
            case 58:
                return false;
            case 100:
                return false;
        }

        return false;
    }

    public final void paintLayers(Graphics g, boolean overlay) {
        // At phase 100 nothing is drawn; callers draw the non-overlay pass and the overlay pass
        // separately.
        if (phase != 100) {
            if (!overlay) {
                if (showBanner) {
                    // World positions become screen positions by subtracting cameraX and adding
                    // offsetX.
                    bannerSprite.draw(g, bannerX - cameraX + offsetX, maxY);
                }

                if (showBadge) {
                    int x = badgeX;
                    int y = badgeY;
                    // Flag 1 of the badge tween chooses the tween values over the fixed badgeX and
                    // badgeY.
                    if (((boolean[]) badgeLayout[0])[1]) {
                        x = Sprite.getTweenValue(badgeLayout);
                        y = Sprite.getTweenValue(scoreLayout);
                    }

                    if (badgeSprite != null) {
                        badgeSprite.draw(g, x - cameraX + offsetX, y);
                    }
                }

                if (bottomVisible) {
                    bottomSprite.draw(g, bottomX - cameraX + offsetX, Display.getScreenHeight());
                }

                if (showPopupIcon && rankIndex > 0) {
                    // The medal slides in with its own tween only while the popup tween still
                    // runs; after that it sits at the screen center.
                    int slide = !Sprite.isTweenDone(popupLayout) ? Sprite.getTweenValue(medalLayout) - screenSize : 0;
                    medalIcons[rankIndex - 1].draw(g, Display.getScreenWidth() >> 1, (Display.getScreenHeight() >> 1) + slide);
                    return;
                }
            } else {
                // The popup band, its medal and its text all share the popup tween slide.
                if (popupLayout != null && ((boolean[]) popupLayout[0])[1]) {
                    int slide = !Sprite.isTweenDone(popupLayout) ? Sprite.getTweenValue(popupLayout) - screenSize : 0;
                    Display.drawTitleBand(g, (Display.getScreenHeight() >> 1) + slide);
                    if (showPopupIcon && rankIndex > 0) {
                        medalIcons[rankIndex - 1].draw(g, Display.getScreenWidth() >> 1, (Display.getScreenHeight() >> 1) + slide);
                    }

                    drawTextAligned(g, textStyle, popupText, Display.getScreenWidth() >> 1, (Display.getScreenHeight() >> 1) + slide, 3);
                }

                // The tip box sits at x 64 just above the soft key row.
                if (phase == 58 && wrappedLines != null) {
                    int boxY = Display.getScreenHeight() - Display.getSoftkeyHeight() - wrapHeight;
                    Display.drawFrame(g, buttonSprites, 64, boxY, wrapWidth, wrapHeight);
                    int lineY = boxY + (buttonSprites[4].getHeight() >> 1);

                    for (int line = 0; line < wrappedLines.length; ++line) {
                        Sprite.drawString(wrapStyle, g, wrappedLines[line], 64 + (wrapWidth >> 1), lineY, 17);
                        lineY += Sprite.getFontHeight(wrapStyle);
                    }
                }

            }
        }
    }

    private static void spawnParticles() {
        // Ten sparks per call from the flash center on the ground line, five flung left and five
        // right; x speeds are 1500 to 3999 units and y speeds -4500 to -10499, with gravity 2 to
        // 4.
        particleSpeed = 150;
        int x = midX + offsetX - cameraX;
        int life = sparkSprite.getDuration();

        for (int count = 0; count < 5; ++count) {
            spawnParticle(sparkSprite, 16777215, x, maxY, -1500 - nextRandom(2500), -4500 - nextRandom(6000), 2, life, 2 + nextRandom(3));
            spawnParticle(sparkSprite, 16777215, x, maxY, 1500 + nextRandom(2500), -4500 - nextRandom(6000), 2, life, 2 + nextRandom(3));
        }

    }

    public final void paintFlash(Graphics g) {
        // Two filled rectangles form the flash; the inner one is narrower by flashInset on each
        // side.
        if (phase == 51 || phase == 53) {
            g.setColor(-1430524161);
            g.fillRect(midX - (flashWidth >> 1) - cameraX + offsetX, 0, flashWidth, maxY);
            g.setColor(-1711276033);
            g.fillRect(midX - (flashWidth >> 1) + flashInset - cameraX + offsetX, 0, flashWidth - (flashInset << 1), maxY);
        }

    }

    protected static void initParticleSprites() {
        // These three sprites do not go through createSprite, so releaseSprites does not dispose
        // them; releaseParticleSprites only drops the references.
        particleA = new Sprite(Sprite.loadResource(983069), true);
        particleB = new Sprite(Sprite.loadResource(983067), true);
        particleC = new Sprite(Sprite.loadResource(983068), true);
        particleA.setAnimation(0, -1, true);
        particleB.setAnimation(0, -1, true);
        particleC.setAnimation(0, -1, true);
    }

    protected static void spawnBurst(int worldX, int worldY) {
        particleSpeed = 150;
        // Converts the world position to screen space in both axes; y is relative to baseY with
        // the ground at maxY.
        int x = worldX + offsetX - cameraX;
        int y = worldY - baseY + maxY;
        // Life comes from sparkSprite, so load group 10 must have run.
        int life = sparkSprite.getDuration();

        // Thirty particles per call, about half the spark speeds, split across the three sprites
        // and both directions.
        for (int count = 0; count < 5; ++count) {
            spawnParticle(particleA, -1, x, y, -750 - nextRandom(1250), -2250 - nextRandom(3000), 2, life, 2 + nextRandom(3));
            spawnParticle(particleA, -1, x, y, 750 + nextRandom(1250), -2250 - nextRandom(3000), 2, life, 2 + nextRandom(3));
            spawnParticle(particleB, -1, x, y, -750 - nextRandom(1250), -2250 - nextRandom(3000), 2, life, 2 + nextRandom(3));
            spawnParticle(particleB, -1, x, y, 750 + nextRandom(1250), -2250 - nextRandom(3000), 2, life, 2 + nextRandom(3));
            spawnParticle(particleC, -1, x, y, -750 - nextRandom(1250), -2250 - nextRandom(3000), 2, life, 2 + nextRandom(3));
            spawnParticle(particleC, -1, x, y, 750 + nextRandom(1250), -2250 - nextRandom(3000), 2, life, 2 + nextRandom(3));
        }

    }

    protected static void releaseParticleSprites() {
        particleA = null;
        particleB = null;
        particleC = null;
    }

    public static void resetStartTime() {
        startTime = System.currentTimeMillis();
    }

    public static int nextRandom(int bound) {
        // A zero seed would stay zero, so it is reseeded from the clock.
        if (randomSeed == 0L) {
            randomSeed = System.currentTimeMillis();
        }

        // 48-bit linear congruential step
        randomSeed = randomSeed * 25214903917L + 11L & 281474976710655L;
        // Takes the top 32 of the 48 bits; bound must be positive or the modulo throws
        // ArithmeticException.
        return Math.abs((int) (randomSeed >>> 16)) % bound;
    }

    public static int scaleValue(int value, int divisor, int factor) {
        // Multiplies before dividing to keep precision: scaleValue(50, 200, 320) = 16000 / 200 =
        // 80; value * factor must fit in an int.
        return value * factor / divisor;
    }

    public static boolean rectsIntersect(int x1, int y1, int width1, int height1, int x2, int y2, int width2, int height2) {
        // Edges that only touch do not count: (0, 0, 10, 10) and (10, 0, 5, 5) give 10 < 10, so
        // false.
        return x2 < x1 + width1 && x2 + width2 > x1 && y2 < y1 + height1 && y2 + height2 > y1;
    }

    public static int[] appendInt(int[] values, int value) {
        // Allocates a new array each call, one element longer than the input.
        int[] result = new int[values.length + 1];
        System.arraycopy(values, 0, result, 0, values.length);
        result[values.length] = value;
        return result;
    }

    public static void drawTextAligned(Graphics g, Object[] font, String text, int x, int y, int anchor) {
        // The values of Graphics.VCENTER (2) and Graphics.TOP (16): vertical centering is done by
        // switching to top anchoring and moving up half a font height.
        if ((anchor & 2) != 0) {
            anchor = anchor & -3 | 16;
            y -= Sprite.getFontHeight(font) >> 1;
        }

        Sprite.drawString(font, g, text, x, y, anchor);
    }

    protected static Sprite createSprite(int[] ids, boolean flag) {
        Sprite sprite = new Sprite(Sprite.loadResources(ids), flag);
        // The list is created lazily and dropped by releaseSprites.
        if (disposables == null) {
            disposables = new Vector();
        }

        disposables.addElement(sprite);
        return sprite;
    }

    protected static Sprite createSpriteFromId(int id, boolean flag) {
        return createSprite(new int[]{id}, flag);
    }

    private void layoutWrappedText(Object[] font, String text, int maxWidth) {
        // Uses one width of piece 4 as padding, half of what paintHud uses, and stores width,
        // height and font for the phase 58 box.
        int padding = buttonSprites[4].getWidth();
        wrapWidth = 0;
        wrappedLines = wrapText(text, font, maxWidth - padding);

        for (int line = 0; line < wrappedLines.length; ++line) {
            int lineWidth = Sprite.getStringWidth(font, wrappedLines[line]) + padding;
            if (wrapWidth < lineWidth) {
                wrapWidth = lineWidth;
            }
        }

        wrapHeight = Sprite.getFontHeight(font) * wrappedLines.length + buttonSprites[4].getHeight();
        wrapStyle = font;
    }

    private static int spawnParticle(Sprite sprite, int color, int x, int y, int velX, int velY, int kind, int life, int gravity) {
        int slot;
        // Linear search for the first free slot; when all 128 are busy the particle is dropped and
        // -1 returned.
        for (slot = 0; slot < 128 && particleLife[slot] > 0; ++slot) {
            ;
        }

        if (slot == 128) {
            return -1;
        } else {
            particleLife[slot] = life;
            particleStartX[slot] = x;
            particleStartY[slot] = y;
            // Shifted into fixed point with 10 fractional bits.
            particlePosX[slot] = x << 10;
            particlePosY[slot] = y << 10;
            particleVelX[slot] = velX;
            particleVelY[slot] = velY;
            particleWidth[slot] = 0;
            particleHeight[slot] = 0;
            particleKind[slot] = 2;
            // The gravity argument goes into particleSpin, which updateParticles multiplies with
            // particleSpeed.
            particleSpin[slot] = gravity;
            particleImage[slot] = sprite;
            particleColor[slot] = color;
            return slot;
        }
    }

    public static void updateParticles(int elapsed) {
        for (int slot = 0; slot < 128; ++slot) {
            if (particleLife[slot] > 0) {
                particleLife[slot] -= elapsed;
                // Velocity is in 1/1024 pixel per 16 ms: a velocity of -2000 over 16 ms moves
                // -2000 units, about -1.95 pixels.
                particlePosX[slot] += particleVelX[slot] * elapsed >> 4;
                particlePosY[slot] += particleVelY[slot] * elapsed >> 4;
                // Gravity adds particleSpeed * gravity per 16 ms: 150 * 3 gives 450 units each 16
                // ms.
                particleVelY[slot] += particleSpeed * particleSpin[slot] * elapsed >> 4;
                if (particleImage[slot] != null) {
                    particleImage[slot].update(elapsed);
                }
            }
        }

    }

    /**
     * Moves the particles and the creatures; a creature whose one-shot reaction finished goes back
     * to idle.
     */
    public static void tickBackground(int elapsed) {
        updateParticles(elapsed);
        if (Sprite.layerSprites != null) {
            for (int unit = 0; unit < 3; ++unit) {
                // Each creature's sprite is chosen by its current set, variant and frame indexes.
                Sprite sprite = Sprite.layerSprites[unit][Sprite.layerSets[unit]][Sprite.layerVariants[unit]][Sprite.layerFrames[unit]];
                sprite.update(elapsed);
                // Set 0 is the one returned to, so finishing there does not reset anything.
                if (Sprite.layerSets[unit] != 0 && sprite.isFinished()) {
                    Sprite.layerSets[unit] = 0;
                    Sprite.layerVariants[unit] = 0;
                }
            }
        }
    }

    public static void drawParticles(Graphics g, int x, int y) {
        for (int slot = 0; slot < 128; ++slot) {
            // Slots with life left are drawn; expired slots keep their positions but are skipped.
            if (particleLife[slot] > 0) {
                // The color is set even for sprite particles; it matters only for the filled
                // rectangle case.
                g.setColor(particleColor[slot]);
                int drawX = particlePosX[slot] >> 10;
                int drawY = particlePosY[slot] >> 10;
                if (particleImage[slot] != null) {
                    particleImage[slot].draw(g, drawX, drawY);
                } else {
                    g.fillRect(drawX, drawY, particleWidth[slot], particleHeight[slot]);
                }
            }
        }

    }

    public static void clearParticles() {
        for (int slot = 0; slot < 128; ++slot) {
            // Zero life frees every slot at once for spawnParticle.
            particleLife[slot] = 0;
        }

    }

    public static void loadMenuSprites(int step) {
        // Step 0 allocates the five-slot title array, so it must run before steps 1 to 4.
        if (step == 0) {
            menuTitles = new Sprite[5];
            menuTitles[0] = createMenuSprite(1048666);
        } else if (step == 1) {
            menuTitles[1] = createMenuSprite(1048667);
        } else if (step == 2) {
            menuTitles[2] = createMenuSprite(1048668);
        } else if (step == 3) {
            menuTitles[3] = createMenuSprite(1048669);
        } else if (step == 4) {
            menuTitles[4] = createMenuSprite(1048670);
        } else if (step == 5) {
            // Ten pieces: 0 to 8 form the frame drawn by paintMenu and 9 is the ring sprite.
            int[] ids = new int[]{1048671, 1048672, 1048673, 1048674, 1048675, 1048676, 1048677, 1048678, 1048679, 1048680};
            menuSprites = new Sprite[ids.length];

            for (int index = 0; index < ids.length; ++index) {
                menuSprites[index] = new Sprite(Sprite.loadResource(ids[index]), false);
            }
        }

    }

    public static void releaseMenu() {
        // Only title sprites from createMenuSprite are in this list.
        if (menuDisposables != null) {
            for (int index = 0; index < menuDisposables.size(); ++index) {
                Sprite sprite = (Sprite) menuDisposables.elementAt(index);
                sprite.dispose();
            }

            menuDisposables = null;
        }

        menuTitles = null;
        menuOptions = null;
        menuStyle = null;
    }

    public static void setMenuAction(int action, int type) {
        // A command event stores its id; a key press whose game action is 53 acts as command 15.
        if (type == 3) {
            pendingMenuAction = action;
        }

        if (type == 0 && Display.getGameAction(action) == 53) {
            pendingMenuAction = 15;
        }

    }

    public static void initMenu() {
        Display.clearCommands();
        Display.addCommand(15, 1);
        Display.addCommand(14, 3);
        pendingMenuAction = -1;
        // Three-pixel margins on the left, right and top, and the bottom stops three pixels above
        // the soft keys.
        menuHeight = Display.getScreenHeight() - Display.getSoftkeyHeight() - 3;
        menuX = 3;
        menuY = 3;
        menuWidth = Display.getScreenWidth() - (menuX << 1);
        menuIndex = 0;
        menuStyle = ScreenBase.fontStyle;
        // Text width is the menu width minus one and a half frame tiles: width 234 with tile 16
        // gives 234 - 16 - 8 = 210.
        int textWidth = menuWidth - menuSprites[4].getWidth() - (menuSprites[4].getWidth() >> 1);
        // Five pages, each wrapped into lines once here.
        menuOptions = new String[][]{wrapText(Display.getText(131108), menuStyle, textWidth), wrapText(Display.getText(131109), menuStyle, textWidth), wrapText(Display.getText(131110), menuStyle, textWidth), wrapText(Display.getText(131111), menuStyle, textWidth), wrapText(Display.getText(196608), menuStyle, textWidth)};
        // The reveal counts start at zero for every line of page 0.
        revealCounts = new int[menuOptions[menuIndex].length];
    }

    public static int updateMenu(int elapsed) {
        if (pendingMenuAction != -1) {
            int action = pendingMenuAction;
            pendingMenuAction = -1;
            // -2 tells the caller to close; -1 keeps the menu running.
            if (action == 14) {
                return -2;
            }

            if (action == 15) {
                // Command 15 on the last page, index 4, closes the menu instead of moving on.
                if (menuIndex >= 4) {
                    return -2;
                }

                ++menuIndex;
                // A new page starts with nothing revealed.
                revealCounts = new int[menuOptions[menuIndex].length];
            }
        }

        // One character is revealed every 50 ms, in the first unfinished line only: lines of 3 and
        // 5 characters take 8 ticks, 400 ms.
        if ((typeTimer -= elapsed) > 0) {
            return -1;
        } else {
            typeTimer = 50;

            for (int line = 0; line < revealCounts.length; ++line) {
                if (revealCounts[line] < menuOptions[menuIndex][line].length()) {
                    ++revealCounts[line];
                    break;
                }
            }

            return -1;
        }
    }

    public static void paintMenu(Graphics g) {
        g.setColor(43520);
        g.fillRect(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
        fillGradient(g, 0, 0, Display.getScreenWidth(), Display.getScreenHeight(), 2693381, 6504192, 2);
        int x = menuX;
        int y = menuY;
        int width = menuWidth;
        int height = menuHeight;
        int tileWidth = menuSprites[4].getWidth();
        int tileHeight = menuSprites[4].getHeight();
        // Columns and rows are rounded up: width 234 with tile 16 gives 14 rem 10, so 15 columns.
        int columns = width / tileWidth;
        if (width % tileWidth != 0) {
            ++columns;
        }

        int rows = height / tileHeight;
        if (height % tileHeight != 0) {
            ++rows;
        }

        for (int row = 0; row < rows; ++row) {
            for (int column = 0; column < columns; ++column) {
                int tileX = column * tileWidth;
                int tileY = row * tileHeight;
                int clipRight = x + width - tileWidth;
                int clipBottom = y + height - tileHeight;
                // pieces 0..8 form a 3x3 frame, 4 is the center
                int piece = 4;
                if (column == 0) {
                    piece--;
                } else if (column == columns - 1) {
                    piece++;
                    // The last column and row are pinned to the far edge, overlapping their
                    // neighbour instead of running past it.
                    tileX = width - tileWidth;
                    clipRight = Display.getScreenWidth();
                }

                if (row == 0) {
                    piece -= 3;
                } else if (row == rows - 1) {
                    piece += 3;
                    tileY = height - tileHeight;
                    clipBottom = Display.getScreenHeight();
                }

                // The clip stops each inner tile before the last column or row so overlaps stay
                // hidden; the last ones may reach the screen edge.
                g.setClip(0, 0, clipRight, clipBottom);
                menuSprites[piece].draw(g, x + tileX, y + tileY);
            }
        }

        g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
        // Ring sprites are spread down the left edge, one per tile height.
        int[] ringOffsets = Display.spreadPositions(menuHeight / menuSprites[4].getHeight(), menuHeight - menuSprites[4].getHeight());

        for (int ring = 0; ring < ringOffsets.length; ++ring) {
            menuSprites[9].draw(g, menuX + (menuSprites[4].getWidth() >> 1), menuY + (menuSprites[4].getHeight() >> 1) + ringOffsets[ring]);
        }

        int textLeft = menuX + menuSprites[4].getWidth();
        int textTop = menuY + (menuSprites[4].getHeight() >> 2);
        int textWidth = menuWidth - menuSprites[4].getWidth() - (menuSprites[4].getWidth() >> 1);
        int textHeight = menuHeight - (menuSprites[4].getHeight() >> 1);
        int centerX = textLeft + (textWidth >> 1);
        int titleHeight = menuTitles[0].getHeight();
        // Visible lines are limited to the longest page so short texts are not spread over empty
        // space.
        int visibleLines = (textHeight - titleHeight) / Sprite.getFontHeight(menuStyle);
        int maxLines = 0;

        for (int option = 0; option < menuOptions.length; ++option) {
            if (maxLines < menuOptions[option].length) {
                maxLines = menuOptions[option].length;
            }
        }

        if (visibleLines > maxLines) {
            visibleLines = maxLines;
        }

        int linesHeight = visibleLines * Sprite.getFontHeight(menuStyle);
        // The space left after the title and the lines is split into thirds, one third above the
        // title and one between title and text.
        int spacing = (textHeight - (titleHeight + linesHeight)) / 3;
        int titleY = textTop + spacing;
        // The title is drawn centered with its own y offset added.
        menuTitles[menuIndex].draw(g, centerX, titleY + menuTitles[menuIndex].getOffsetY());
        int lineY;
        int firstLineY = lineY = titleY + (menuTitles[menuIndex].getHeight() + spacing);
        int revealedLines = 0;

        for (int line = 0; line < revealCounts.length; ++line) {
            if (revealCounts[line] != 0) {
                ++revealedLines;
            }
        }

        // When more lines are revealed than fit, the text moves up in whole lines: 10 revealed, 7
        // visible, font 12 gives overflow 36, so up 3 lines.
        int overflow = lineY + revealedLines * Sprite.getFontHeight(menuStyle) - (lineY + linesHeight);
        if (overflow > 0) {
            lineY -= overflow / Sprite.getFontHeight(menuStyle) * Sprite.getFontHeight(menuStyle);
        }

        for (int line = 0; line < menuOptions[menuIndex].length; ++line) {
            // Lines moved above the first text row are skipped while the position catches up.
            if (lineY < firstLineY) {
                lineY += Sprite.getFontHeight(menuStyle);
            } else {
                int revealed = revealCounts[line];
                if (revealed == 0) {
                    // Drawing stops at the first unrevealed line.
                    return;
                }

                String text = menuOptions[menuIndex][line];
                // x comes from the full line width, so a partly typed line does not shift as it
                // grows.
                int textX = centerX - (Sprite.getStringWidth(menuStyle, text) >> 1);
                if (revealed < text.length()) {
                    text = text.substring(0, revealed);
                    // A partly revealed line is the last one drawn this frame.
                    line = menuOptions[menuIndex].length;
                }

                Sprite.drawString(menuStyle, g, text, textX, lineY, 20);
                lineY += Sprite.getFontHeight(menuStyle);
            }
        }

    }

    private static Sprite createMenuSprite(int id) {
        // Registered for releaseMenu to dispose.
        Sprite sprite = new Sprite(Sprite.loadResources(new int[]{id}), true);
        if (menuDisposables == null) {
            menuDisposables = new Vector();
        }

        menuDisposables.addElement(sprite);
        return sprite;
    }

    public static void resetAssets(int step) {
        if (step == 0) {
            // Only step 0 clears the sprite cache; other steps do nothing.
            Sprite.clearCache();
        }

    }

    public static int getBottomHeight() {
        // The ground band is 7% of the screen height but never less than the soft key height:
        // height 320 gives 22.
        return Math.max(Display.getScreenHeight() * 7 / 100, Display.getSoftkeyHeight());
    }

    public static void resetScroll() {
        scrollTranslateY = 0;
    }

    public static void setScrollOffset(int offset) {
        scrollTranslateY = offset;
    }

    public static void paintBackground(Graphics g, boolean plain) {
        if (plain) {
            g.setColor(162303);
            g.fillRect(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
            // The sky gradient and the ground band scroll together by scrollTranslateY.
            g.translate(0, -scrollTranslateY);
            fillGradient(g, 0, 0, Display.getScreenWidth(), Display.getScreenHeight() - getBottomHeight(), 162303, 10218495, 2);
            fillGradient(g, 0, Display.getScreenHeight() - getBottomHeight(), Display.getScreenWidth(), getBottomHeight(), 4555291, 8247359, 2);
            // Translating by minus the current y resets the y translation to 0 before returning.
            g.translate(0, -g.getTranslateY());
            return;
        }

        // The full background draws the shared background screen's non-overlay layers, then the
        // three creatures in world space.
        Display.background.paintLayers(g, false);
        int x = -cameraX + offsetX;
        int y = -scrollTranslateY;

        for (int layer = 0; layer < 3; ++layer) {
            Sprite.layerSprites[layer][Sprite.layerSets[layer]][Sprite.layerVariants[layer]][Sprite.layerFrames[layer]].draw(g, x + Sprite.layerOffsetX[layer], y + Sprite.layerOffsetY[layer]);
        }
    }

    /**
     * A list record keeps its state in numbered slots: 0 is the result pair, 1 the accept and back
     * command ids, 2 the item types with -1 for empty, 3 four ints per item (x, y, width, height),
     * 14 the boolean flags, 15 the int metrics, and further slots hold per-item texts, fonts,
     * images and sprites.
     */
    public static void initLayoutData(Object[] layout) {
        // Flags used below: 0 draws the panel, 1 adds a 4-pixel border, 2 makes the header full
        // screen width, 3 clips the header apart, 4 allows the scroll layout, 5 marks a waiting
        // result, 6 shows a header, 7 hides the down arrow before an empty item.
        layout[14] = new boolean[8];
        // Among the metrics: 0 scroll offset, 2 content height, 21 list mode (0 rows, 1 wrapped
        // text), 26 item count, 36 list top, 37 list width, 38 visible height, 40 selected item
        // (-1 none), 42 row height.
        layout[15] = new int[47];
        layout[0] = new int[2];
        layout[1] = new int[2];
        layout[13] = new int[]{-1, -1};
    }

    public static final void setupLayout(Object[] layout, int listMode, int itemCount, int align) {
        ((int[]) layout[15])[21] = listMode;
        ((int[]) layout[15])[40] = -1;
        ((int[]) layout[15])[0] = 0;
        // Clears a scroll left over from any other list, since scrollDirection is shared.
        scrollDirection = 0;
        ((int[]) layout[15])[39] = align;
        ((int[]) layout[15])[1] = 0;
        ((int[]) layout[15])[27] = align;
        // Every item starts empty, type -1, which isSelectable rejects.
        layout[2] = new int[itemCount];

        for (int item = 0; item < itemCount; ++item) {
            ((int[]) layout[2])[item] = -1;
        }

        // Per-item arrays sized to itemCount; slot numbers must stay below it in later setItem
        // calls.
        layout[19] = new String[itemCount];
        layout[16] = new String[itemCount][];
        layout[8] = new int[itemCount];
        layout[7] = new int[itemCount];
        layout[23] = new Image[itemCount][];
        layout[21] = new Sprite[itemCount];
        ((int[]) layout[15])[26] = itemCount;
        ((int[]) layout[15])[29] = 1;
        ((boolean[]) layout[14])[6] = false;
        ((int[]) layout[15])[44] = 1;
        ((int[]) layout[1])[0] = -1;
        ((int[]) layout[1])[1] = -1;
        // Fonts come from the shared list styles; their heights are cached in metrics 10 to 13.
        setItemLayoutRefs(layout, listStyleA, listStyleB, listStyleC);
        // Style 2 is the default and can be changed later with applyLayoutStyle.
        applyLayoutStyle(layout, 2);
        ((int[]) layout[15])[18] = Display.getScreenWidth();
        ((int[]) layout[15])[19] = Display.getScreenHeight();
        ((int[]) layout[15])[20] = Display.getSoftkeyHeight();
    }

    public static final void applyLayoutStyle(Object[] layout, int style) {
        switch (style) {
            // Style 1 is the only one with a different highlight color.
            case 1:
                ((boolean[]) layout[14])[0] = true;
                ((boolean[]) layout[14])[2] = false;
                ((boolean[]) layout[14])[3] = false;
                ((int[]) layout[15])[15] = 9486550;
                ((boolean[]) layout[14])[1] = false;
                ((boolean[]) layout[14])[4] = true;
                break;
            // Style 2 does not touch flag 3, so it keeps the value set by an earlier style.
            case 2:
                ((boolean[]) layout[14])[0] = false;
                ((boolean[]) layout[14])[2] = true;
                ((int[]) layout[15])[15] = 16776960;
                ((boolean[]) layout[14])[1] = false;
                ((boolean[]) layout[14])[4] = true;
                break;
            case 3:
                ((boolean[]) layout[14])[0] = true;
                ((boolean[]) layout[14])[2] = false;
                ((boolean[]) layout[14])[3] = true;
                ((int[]) layout[15])[15] = 16776960;
                ((boolean[]) layout[14])[1] = false;
                ((boolean[]) layout[14])[4] = true;
                break;
            case 4:
                ((boolean[]) layout[14])[0] = true;
                ((boolean[]) layout[14])[2] = true;
                ((boolean[]) layout[14])[3] = true;
                ((int[]) layout[15])[15] = 16776960;
                ((boolean[]) layout[14])[1] = true;
                ((boolean[]) layout[14])[4] = false;
                break;
            case 5:
                ((boolean[]) layout[14])[0] = true;
                ((boolean[]) layout[14])[2] = false;
                ((boolean[]) layout[14])[3] = true;
                ((int[]) layout[15])[15] = 16776960;
                ((boolean[]) layout[14])[1] = true;
                ((boolean[]) layout[14])[4] = false;
        }

        // The border flag also gives 1-pixel side and top margins in metrics 16 and 17.
        if (((boolean[]) layout[14])[1]) {
            ((int[]) layout[15])[16] = 1;
            ((int[]) layout[15])[17] = 1;
        } else {
            ((int[]) layout[15])[16] = 0;
            ((int[]) layout[15])[17] = 0;
        }

        ((int[]) layout[15])[14] = style;
    }

    public static final void setPopupText(Object[] layout, String text, Image image, int align) {
        ((boolean[]) layout[14])[6] = text != null || image != null;
        // The header is turned on when either a text or an image is given; layoutMenu moves the
        // text into slot 18 as one line.
        layout[25] = text;
        layout[26] = image;
        ((int[]) layout[15])[27] = align;
    }

    public static final void setItemImages(Object[] layout, int item, int type, String text, Image[] images, int value) {
        // Reusing a slot first clears it, which disposes its sprites and can move the selection.
        if (((int[]) layout[2])[item] != -1) {
            clearItem(layout, item);
        }

        ((int[]) layout[2])[item] = type;
        ((int[]) layout[8])[item] = value;
        ((Image[][]) layout[23])[item] = images;
        ((String[]) layout[19])[item] = text;
    }

    public static final void setItemSprite(Object[] layout, int item, int type, String text, Sprite sprite, int value) {
        // The old sprite is disposed inside setItemImages before the new one is stored.
        setItemImages(layout, item, type, text, null, value);
        ((Sprite[]) layout[21])[item] = sprite;
    }

    public static final void setItemText(Object[] layout, int item, String text, Image[] images, String[] options, Image[] optionImages, int value) {
        // Type 5 cycles through options; the option arrays are created on first use, sized to the
        // item count.
        setItemImages(layout, item, 5, text, images, value);
        if (layout[11] == null) {
            layout[11] = new int[((int[]) layout[15])[26]];
            layout[12] = new int[((int[]) layout[15])[26]];
        }

        ((int[]) layout[11])[item] = 0;
        ((int[]) layout[12])[item] = options != null ? options.length : 0;
        if (layout[17] == null) {
            layout[17] = new String[((int[]) layout[15])[26]][];
        }

        ((String[][]) layout[17])[item] = options;
        ((int[]) layout[12])[item] = Math.max(((int[]) layout[12])[item], optionImages != null ? optionImages.length : 0);
        if (layout[24] == null) {
            layout[24] = new Image[((int[]) layout[15])[26]][];
        }

        ((Image[][]) layout[24])[item] = optionImages;
        if (layout[22] == null) {
            // Option sprites are not filled here; the array only gives other code a place to store
            // them.
            layout[22] = new Sprite[((int[]) layout[15])[26]];
        }

    }

    public static final void setItemProgress(Object[] layout, int item, String text, Image[] images, int current, int maximum, int value) {
        // Type 4 is a level bar; metric 12 holds the number of levels, maximum + 1, so values run
        // 0 to maximum.
        setItemImages(layout, item, 4, text, images, value);
        if (layout[11] == null) {
            layout[11] = new int[((int[]) layout[15])[26]];
            layout[12] = new int[((int[]) layout[15])[26]];
        }

        ((int[]) layout[11])[item] = current;
        ((int[]) layout[12])[item] = maximum + 1;
    }

    private static void clearItem(Object[] layout, int item) {
        // Clearing the selected item moves the selection forward, or backward when the forward
        // search wraps to a lower index.
        if (((int[]) layout[2])[item] != -1 && ((int[]) layout[15])[40] == item) {
            ((int[]) layout[15])[40] = findNextSelectable(layout, item);
            if (((int[]) layout[15])[40] < item) {
                ((int[]) layout[15])[40] = findPreviousSelectable(layout, item);
            }
        }

        if (layout[23] != null) {
            ((Image[][]) layout[23])[item] = null;
        }

        if (layout[24] != null) {
            ((Image[][]) layout[24])[item] = null;
        }

        // Sprites are disposed as well as dropped; images are only dropped.
        if (layout[21] != null && ((Sprite[]) layout[21])[item] != null) {
            ((Sprite[]) layout[21])[item].dispose();
            ((Sprite[]) layout[21])[item] = null;
        }

        if (layout[22] != null && ((Sprite[]) layout[22])[item] != null) {
            ((Sprite[]) layout[22])[item].dispose();
            ((Sprite[]) layout[22])[item] = null;
        }

        ((String[]) layout[19])[item] = null;
        ((String[][]) layout[16])[item] = null;
        ((int[]) layout[2])[item] = -1;
        if (layout[17] != null) {
            ((String[][]) layout[17])[item] = null;
        }

    }

    public static final void setItemLayoutRefs(Object[] layout, Object[] headerFont, Object[] textFont, Object[] itemFont) {
        // A null font leaves the earlier one and its cached height in place.
        if (headerFont != null) {
            layout[27] = headerFont;
            ((int[]) layout[15])[10] = Sprite.getFontHeight(headerFont);
        }

        if (textFont != null) {
            layout[28] = textFont;
            ((int[]) layout[15])[11] = Sprite.getFontHeight(textFont);
        }

        if (itemFont != null) {
            layout[29] = itemFont;
            ((int[]) layout[15])[12] = Sprite.getFontHeight(itemFont);
        }

        // Slot 30 and metric 13 take the item font for unselected rows; when the text font differs
        // from the item font, selected rows use the header font.
        layout[30] = layout[29];
        ((int[]) layout[15])[13] = ((int[]) layout[15])[12];
        if (textFont != itemFont) {
            layout[29] = layout[27];
            ((int[]) layout[15])[12] = ((int[]) layout[15])[10];
        }

    }

    public static final int measureWidth(Object[] layout, int width) {
        // Measures against an unbounded height so no scrolling pass narrows the result.
        layoutMenu(layout, width, Integer.MAX_VALUE, true);
        int headerWidth = 0;
        if (!((boolean[]) layout[14])[2]) {
            headerWidth = Math.max(0, ((int[]) layout[15])[33] + ((int[]) layout[15])[34]);
        }

        int widest = 0;

        for (int item = 0; item < ((int[]) layout[15])[26]; ++item) {
            // Stored item widths from layoutMenu give the widest row.
            widest = Math.max(widest, ((int[]) layout[3])[(item << 2) + 2]);
        }

        // Width minus the unused part of the list: width 200, list width 198 and widest row 120
        // give 200 - 78 = 122.
        int result = Math.max(headerWidth, ((int[]) layout[15])[24] - (((int[]) layout[15])[37] - widest));
        if (((boolean[]) layout[14])[1]) {
            result += 8;
        }

        return result;
    }

    public static final int measureHeight(Object[] layout, int width, int height) {
        layoutMenu(layout, width, height, true);
        // The used height is the visible height or the content height, whichever is smaller, cut
        // to whole lines or rows.
        int used = Math.min(((int[]) layout[15])[38], ((int[]) layout[15])[2]);
        if (((int[]) layout[15])[21] == 1) {
            int lineHeight = ((int[]) layout[15])[11] + 8;
            used = used / lineHeight * lineHeight;
        } else if (((int[]) layout[15])[21] == 0) {
            int rowHeight = ((int[]) layout[15])[42];
            used = used / rowHeight * rowHeight;
        }

        // The layout height minus the unused part; the border adds 8 back.
        int result = ((int[]) layout[15])[25] - (((int[]) layout[15])[38] - used);
        if (((boolean[]) layout[14])[1]) {
            result += 8;
        }

        return result;
    }

    public static final void layoutMenu(Object[] layout, int width, int height, boolean measureOnly) {
        // The 4-pixel border on each side is taken off here and added back as an offset in
        // paintLayoutAt.
        if (((boolean[]) layout[14])[1]) {
            width -= 8;
            height -= 8;
        }

        ((int[]) layout[15])[24] = width;
        ((int[]) layout[15])[25] = height;
        ((int[]) layout[15])[35] = ((int[]) layout[15])[16];
        ((int[]) layout[15])[37] = width - (((int[]) layout[15])[16] << 1);
        // With cursor sprites, row lists are as wide as the middle cursor minus 8 and centered in
        // the layout.
        if (((int[]) layout[15])[21] == 0 && Display.cursorSprites != null) {
            ((int[]) layout[15])[37] = Display.cursorSprites[1].getWidth() - 8;
            ((int[]) layout[15])[35] = width - ((int[]) layout[15])[37] >> 1;
        }

        if (((boolean[]) layout[14])[6]) {
            int iconWidth = 0;
            int iconHeight = 0;
            if (layout[26] != null) {
                // Icon width includes 16 pixels of padding; a header sprite overrides a header
                // image.
                iconWidth = ((Image) layout[26]).getWidth() + 16;
                iconHeight = ((Image) layout[26]).getHeight();
            }

            if (layout[20] != null) {
                iconWidth = ((Sprite) layout[20]).getWidth() + 16;
                iconHeight = ((Sprite) layout[20]).getHeight();
            }

            ((int[]) layout[15])[34] = iconWidth;
            ((int[]) layout[15])[32] = Math.max(((int[]) layout[15])[10], iconHeight) + 16;
            if (Display.headerSprite != null) {
                ((int[]) layout[15])[32] = Math.max(((int[]) layout[15])[32], Display.headerSprite.getHeight() + 16);
            }

            int usedWidth = iconWidth;
            // A full-width header measures against the screen width instead of the layout width.
            int available = ((boolean[]) layout[14])[2] ? ((int[]) layout[15])[18] : ((int[]) layout[15])[24];
            if (layout[25] != null) {
                // The one-time header text becomes a one-line array; a real layout then clears
                // slot 25 so later layouts reuse slot 18.
                layout[18] = new String[]{(String) layout[25]};
            }

            int textWidth = 0;
            boolean hasText = false;
            if (layout[18] != null) {
                for (int line = 0; line < ((String[]) layout[18]).length; ++line) {
                    String text = ((String[]) layout[18])[line];
                    textWidth = Math.max(textWidth, Sprite.getStringWidth((Object[]) layout[27], text));
                }

                hasText = true;
                if (!measureOnly) {
                    layout[25] = null;
                }
            }

            if (hasText) {
                ((int[]) layout[15])[33] = Math.min(textWidth, available - usedWidth - 16) + 16;
                usedWidth += ((int[]) layout[15])[33];
            } else {
                ((int[]) layout[15])[33] = 0;
            }

            ((int[]) layout[15])[31] = 0;
            // Align bit 1 centers the header in its width.
            if ((((int[]) layout[15])[27] & 1) != 0) {
                ((int[]) layout[15])[31] = available - usedWidth >> 1;
            }
        } else {
            ((int[]) layout[15])[32] = 0;
        }

        int listTop;
        if (((boolean[]) layout[14])[6]) {
            listTop = ((int[]) layout[15])[32];
            if (((boolean[]) layout[14])[2]) {
                listTop += ((int[]) layout[15])[17];
            }
        } else {
            listTop = ((int[]) layout[15])[17];
        }

        ((int[]) layout[15])[36] = listTop;
        int screenBottom = ((int[]) layout[15])[19] - ((int[]) layout[15])[20];
        int layoutBottom = ((int[]) layout[15])[23] + ((int[]) layout[15])[25];
        // fullHeight is the list height without arrows. scrollHeight also gives up gapAbove and
        // gapBelow for the scroll indicators, and it is used only on the second pass.
        int fullHeight = Math.min(layoutBottom - ((int[]) layout[15])[36] - ((int[]) layout[15])[17], screenBottom - ((int[]) layout[15])[36]);
        int scrollHeight = Math.min(layoutBottom - ((int[]) layout[15])[17] - gapBelow, screenBottom) - ((int[]) layout[15])[36] - gapAbove;
        int maxItemWidth = 0;
        int maxItemHeight = 0;
        boolean hasOptions = false;
        // Row lists use one icon size for all items: every image and every animation of every
        // sprite is measured, which leaves each sprite on its last animation.
        if (((int[]) layout[15])[21] == 0) {
            for (int item = 0; item < ((int[]) layout[15])[26]; ++item) {
                Image[] images = ((Image[][]) layout[23])[item];
                if (images != null) {
                    for (int index = 0; index < images.length; ++index) {
                        if (images[index] != null) {
                            maxItemWidth = Math.max(maxItemWidth, images[index].getWidth() + 16);
                            maxItemHeight = Math.max(maxItemHeight, images[index].getHeight() + 16);
                        }
                    }
                }

                Sprite sprite = ((Sprite[]) layout[21])[item];
                if (sprite != null) {
                    for (int animation = 0; animation < sprite.getAnimationCount(); ++animation) {
                        sprite.setAnimation(animation, -1, true);
                        maxItemWidth = Math.max(maxItemWidth, sprite.getWidth() + 16);
                        maxItemHeight = Math.max(maxItemHeight, sprite.getHeight() + 16);
                    }
                }

                // Only option and bar items need the label and control width arrays.
                hasOptions |= ((int[]) layout[2])[item] == 4 || ((int[]) layout[2])[item] == 5;
                if (((int[]) layout[2])[item] == 5) {
                    Image[] optionImages = ((Image[][]) layout[24])[item];
                    if (optionImages != null) {
                        for (int index = 0; index < optionImages.length; ++index) {
                            if (optionImages[index] != null) {
                                maxItemHeight = Math.max(maxItemHeight, optionImages[index].getHeight() + 16);
                            }
                        }
                    }

                    Sprite optionSprite = ((Sprite[]) layout[22])[item];
                    if (optionSprite != null) {
                        for (int animation = 0; animation < optionSprite.getAnimationCount(); ++animation) {
                            optionSprite.setAnimation(animation, -1, true);
                            maxItemHeight = Math.max(maxItemHeight, optionSprite.getHeight() + 16);
                        }
                    }
                }
            }
        }

        layout[3] = new int[((int[]) layout[15])[26] << 2];
        layout[6] = new int[((int[]) layout[15])[26]];
        layout[5] = new int[((int[]) layout[15])[26]];
        if (((int[]) layout[15])[21] == 1) {
            layout[4] = new int[((int[]) layout[15])[26]];
        }

        if (hasOptions) {
            layout[10] = new int[((int[]) layout[15])[26]];
            layout[9] = new int[((int[]) layout[15])[26]];
        }

        // Rows are at least one item font line plus 16 pixels.
        if (((int[]) layout[15])[21] == 0) {
            ((int[]) layout[15])[42] = Math.max(maxItemHeight, ((int[]) layout[15])[12] + 16);
        }

        for (int item = 0; item < ((int[]) layout[15])[26]; ++item) {
            int iconWidth = 0;
            int itemHeight = 0;
            // Text lists use each item's own image or sprite, a sprite winning over an image.
            if (((int[]) layout[15])[21] == 0) {
                iconWidth = maxItemWidth;
                itemHeight = maxItemHeight;
            } else {
                if (((Image[][]) layout[23])[item] != null) {
                    iconWidth = ((Image[][]) layout[23])[item][0].getWidth() + 16;
                    itemHeight = ((Image[][]) layout[23])[item][0].getHeight();
                }

                if (((Sprite[]) layout[21])[item] != null) {
                    iconWidth = ((Sprite[]) layout[21])[item].getWidth() + 16;
                    itemHeight = ((Sprite[]) layout[21])[item].getHeight();
                }
            }

            if (((int[]) layout[15])[21] != 0) {
                ((int[]) layout[6])[item] = iconWidth;
            }

            int itemWidth = 0;
            // An option item needs its widest option image or sprite plus its widest label, each
            // padded by 16.
            if (((int[]) layout[2])[item] == 5) {
                int optionWidth = 0;
                Image[] optionImages = ((Image[][]) layout[24])[item];
                if (optionImages != null) {
                    for (int index = 0; index < optionImages.length; ++index) {
                        if (optionImages[index] != null) {
                            optionWidth = Math.max(optionWidth, optionImages[index].getWidth() + 16);
                        }
                    }
                }

                Sprite optionSprite = ((Sprite[]) layout[22])[item];
                if (optionSprite != null) {
                    for (int animation = 0; animation < optionSprite.getAnimationCount(); ++animation) {
                        optionSprite.setAnimation(animation, -1, true);
                        optionWidth = Math.max(optionWidth, optionSprite.getWidth() + 16);
                    }
                }

                ((int[]) layout[10])[item] = optionWidth;
                int labelWidth = 0;
                if (((String[][]) layout[17])[item] != null) {
                    for (int index = 0; index < ((String[][]) layout[17])[item].length; ++index) {
                        String label;
                        if ((label = ((String[][]) layout[17])[item][index]) != null) {
                            labelWidth = Math.max(labelWidth, Sprite.getStringWidth((Object[]) layout[29], label));
                        }
                    }

                    labelWidth += 16;
                }

                ((int[]) layout[9])[item] = labelWidth;
                itemWidth = optionWidth + labelWidth;
            }

            if (((int[]) layout[2])[item] == 4) {
                // Bar width: 12 + (levels - 2) * 13 + 16; six levels give 12 + 52 + 16 = 80,
                // matching five bars 13 apart drawn 8 pixels in.
                int barWidth = 12 + (((int[]) layout[12])[item] - 2) * 13 + 16;
                ((int[]) layout[10])[item] = barWidth;
                ((int[]) layout[9])[item] = 0;
                itemWidth += barWidth;
            }

            int indent = 0;
            int indentLines = 0;
            if (((int[]) layout[15])[21] == 1) {
                if (((Image[][]) layout[23])[item] != null) {
                    indent = ((Image[][]) layout[23])[item][0].getWidth() + 16;
                    int imageHeight = ((Image[][]) layout[23])[item][0].getHeight();
                    indentLines = (imageHeight - 1) / (((int[]) layout[15])[11] + 8) + 1;
                }

                if (((Sprite[]) layout[21])[item] != null) {
                    indent = ((Sprite[]) layout[21])[item].getWidth() + 16;
                    int spriteHeight = ((Sprite[]) layout[21])[item].getHeight();
                    indentLines = (spriteHeight - 1) / (((int[]) layout[15])[11] + 8) + 1;
                }

                ((int[]) layout[4])[item] = indentLines;
            }

            String[] lines = ((String[][]) layout[16])[item];
            String text;
            // Raw text becomes one line in row lists or wrapped lines in text lists, stored in
            // slot 16; a real layout drops the raw text so later layouts reuse the lines.
            if ((text = ((String[]) layout[19])[item]) != null) {
                if (((int[]) layout[15])[21] == 0) {
                    lines = new String[]{text};
                } else {
                    int lineWidth = ((int[]) layout[15])[37] - 16 - itemWidth;
                    // wrapTextLines reads activeStyle, so it is set just before the call.
                    activeStyle = ((int[]) layout[15])[21] == 0 ? (Object[]) layout[29] : (Object[]) layout[28];
                    lines = wrapTextLines(text, lineWidth, indent, indentLines, true);
                }
            }

            if (lines != null) {
                int textWidth = 0;

                for (int line = 0; line < lines.length; ++line) {
                    String lineText = lines[line];
                    int lineWidth;
                    if (((int[]) layout[15])[21] == 0) {
                        lineWidth = Sprite.getStringWidth((Object[]) layout[29], lineText);
                    } else {
                        lineWidth = Sprite.getStringWidth((Object[]) layout[28], lineText);
                    }

                    if (line < indentLines) {
                        lineWidth += indent;
                    }

                    textWidth = Math.max(textWidth, lineWidth);
                }

                // Text width is cut to the room left in the list and padded by 16.
                int clippedWidth = Math.min(textWidth, ((int[]) layout[15])[37] - itemWidth - 16);
                ((int[]) layout[5])[item] = clippedWidth + 16;
                itemWidth += ((int[]) layout[5])[item];
                int textHeight;
                if (((int[]) layout[15])[21] == 0) {
                    textHeight = ((int[]) layout[15])[12] + 16;
                } else {
                    // Each wrapped line takes one text font line plus 8 pixels.
                    textHeight = ((int[]) layout[15])[11] * lines.length + 8 * lines.length;
                }

                itemHeight = Math.max(itemHeight, textHeight);
                if (!measureOnly) {
                    ((String[]) layout[19])[item] = null;
                }

                ((String[][]) layout[16])[item] = lines;
            } else if (((Image[][]) layout[23])[item] == null && ((Sprite[]) layout[21])[item] == null) {
                itemHeight = 0;
            }

            if (((int[]) layout[15])[21] == 1 && lines == null) {
                itemWidth += iconWidth;
            }

            // In a real layout, option and bar items fill the whole list width so their controls
            // line up on the right.
            if (!measureOnly && (((int[]) layout[2])[item] == 5 || ((int[]) layout[2])[item] == 4)) {
                itemWidth = ((int[]) layout[15])[37];
            }

            // In row lists every visible item has the common row height.
            if (((int[]) layout[15])[21] == 0 && itemHeight > 0) {
                itemHeight = ((int[]) layout[15])[42];
            }

            ((int[]) layout[3])[(item << 2) + 2] = itemWidth;
            ((int[]) layout[3])[(item << 2) + 3] = itemHeight;
        }

        // Row lists, and text lists with align bit 1, center each item in the list width.
        for (int item = 0; item < ((int[]) layout[15])[26]; ++item) {
            if (((int[]) layout[15])[21] == 0 || (((int[]) layout[15])[39] & 1) != 0) {
                ((int[]) layout[3])[item << 2] = ((int[]) layout[15])[37] - ((int[]) layout[3])[(item << 2) + 2] >> 1;
            }
        }

        // a second pass reserves room for the scroll indicators when the items do not fit
        boolean scrolling = false;

        do {
            // The second pass gives up gapAbove and gapBelow for the arrows and places them at
            // metrics 3, 4 and 5.
            if (scrolling) {
                ((int[]) layout[15])[36] = listTop + gapAbove;
                ((int[]) layout[15])[38] = scrollHeight;
                int fitted = 0;
                // Rows are counted while they keep the total below the visible height, and the
                // list is then centered in the leftover space.
                if (((int[]) layout[15])[21] == 0) {
                    for (int item = 0; item < ((int[]) layout[15])[26]; ++item) {
                        int itemHeight = ((int[]) layout[3])[(item << 2) + 3];
                        if (fitted + itemHeight < ((int[]) layout[15])[38]) {
                            fitted += itemHeight;
                        }
                    }

                    ((int[]) layout[15])[36] = ((int[]) layout[15])[36] + (((int[]) layout[15])[38] - fitted >> 1);
                    ((int[]) layout[15])[38] = fitted;
                }

                ((int[]) layout[15])[3] = ((int[]) layout[15])[24] >> 1;
                ((int[]) layout[15])[4] = ((int[]) layout[15])[36] - gapAbove + (gapAbove >> 1);
                ((int[]) layout[15])[5] = ((int[]) layout[15])[36] + ((int[]) layout[15])[38] + (gapBelow >> 1);
            } else {
                ((int[]) layout[15])[38] = fullHeight;
            }

            // Text lists lose 8 pixels at the top and 16 in total; a real layout then shrinks to
            // whole lines and centers the rest: 110 pixels with 20-pixel lines keeps 100 and moves
            // the top down 5.
            if (((int[]) layout[15])[21] == 1) {
                ((int[]) layout[15])[36] = ((int[]) layout[15])[36] + 8;
                ((int[]) layout[15])[38] = ((int[]) layout[15])[38] - 16;
                if (!measureOnly) {
                    int lineHeight = ((int[]) layout[15])[11] + 8;
                    ((int[]) layout[15])[36] = ((int[]) layout[15])[36] + (((int[]) layout[15])[38] % lineHeight >> 1);
                    ((int[]) layout[15])[38] = ((int[]) layout[15])[38] / lineHeight * lineHeight;
                }
            }

            // Item y values run on from each other; text lists round each to the next whole line.
            int itemY = 0;

            for (int item = 0; item < ((int[]) layout[15])[26]; ++item) {
                ((int[]) layout[3])[(item << 2) + 1] = itemY;
                itemY += ((int[]) layout[3])[(item << 2) + 3];
                if (((int[]) layout[15])[21] == 1 && itemY != 0) {
                    itemY = ((itemY - 1) / (((int[]) layout[15])[11] + 8) + 1) * (((int[]) layout[15])[11] + 8);
                }
            }

            // Content height is where the last item ends.
            if (((int[]) layout[15])[26] > 0) {
                ((int[]) layout[15])[2] = ((int[]) layout[3])[(((int[]) layout[15])[26] - 1 << 2) + 1] + ((int[]) layout[3])[(((int[]) layout[15])[26] - 1 << 2) + 3];
            }

            // The second pass runs at most once; with flag 4 a real layout also uses the arrow
            // layout when at least three rows or lines fit, even if nothing overflows.
            if (scrolling) {
                scrolling = false;
            } else if (((int[]) layout[15])[2] > ((int[]) layout[15])[38]) {
                scrolling = true;
            } else if (!measureOnly && ((boolean[]) layout[14])[4]) {
                if (((int[]) layout[15])[21] == 0 && scrollHeight / ((int[]) layout[15])[42] >= 3) {
                    scrolling = true;
                } else if (((int[]) layout[15])[21] == 1 && scrollHeight / (((int[]) layout[15])[11] + 8) >= 3) {
                    scrolling = true;
                }
            }
        } while (scrolling);

        if (!measureOnly) {
            // Number of whole rows that fit, used by selectItem to center the selection.
            if (((int[]) layout[15])[21] == 0) {
                ((int[]) layout[15])[41] = ((int[]) layout[15])[38] / ((int[]) layout[15])[42];
            }

            // Next, followed by previous when the starting item is selectable, lands on the
            // starting item if it is selectable, otherwise on the next selectable one. With no
            // selectable item, [40] stays -1 and nothing is scrolled.
            if (((int[]) layout[15])[40] == -1) {
                ((int[]) layout[15])[40] = 0;
            }

            int start = ((int[]) layout[15])[40];
            ((int[]) layout[15])[40] = findNextSelectable(layout, start);
            if (((int[]) layout[15])[40] != -1 && isSelectable(layout, start)) {
                ((int[]) layout[15])[40] = findPreviousSelectable(layout, ((int[]) layout[15])[40]);
            }

            ((int[]) layout[15])[0] = 0;
            if (((int[]) layout[15])[40] != -1) {
                // Brings the selection into view and resets its scrolling label.
                selectItem(layout, ((int[]) layout[15])[40]);
            }

        }
    }

    public static final void setLayoutSize(Object[] layout, int x, int y, int width, int height) {
        // Only a real layout moves the position, so the measure calls leave it as it was.
        layoutMenu(layout, width, height, false);
        ((int[]) layout[15])[22] = x;
        ((int[]) layout[15])[23] = y;
    }

    public static final void resetLayout(Object[] layout) {
        // Rebuilds the soft keys for the current selection and stops all motion: shared scroll,
        // header label timer and blink clock.
        onSelectionChanged(layout);
        scrollDirection = 0;
        ((int[]) layout[15])[30] = 0;
        ((int[]) layout[15])[46] = 0;
        upIndicator.setAnimation(0, -1, true);
        downIndicator.setAnimation(0, -1, true);
    }

    public static final int[] updateLayout(Object[] layout, int elapsed) {
        ((int[]) layout[15])[46] += elapsed;
        ((int[]) layout[15])[46] &= 268435455;
        // Held-key scrolling of text lists: with 20-pixel lines and 50 ms elapsed it moves 3
        // pixels and keeps 5 ms for the next call.
        if (scrollDirection != 0 && ((int[]) layout[15])[2] > ((int[]) layout[15])[38]) {
            ((int[]) layout[15])[1] += elapsed;
            int distance = ((int[]) layout[15])[1] * (((int[]) layout[15])[11] + 8) / 300;
            ((int[]) layout[15])[1] -= distance * 300 / (((int[]) layout[15])[11] + 8);
            if (scrollDirection == 2) {
                ((int[]) layout[15])[0] = ((int[]) layout[15])[0] - distance;
            } else if (scrollDirection == 1) {
                ((int[]) layout[15])[0] = ((int[]) layout[15])[0] + distance;
            }

            // Metric 6 lets a tap shorter than one frame scroll once: a release before any update
            // sets 2, and the next update scrolls and then stops.
            if (((int[]) layout[15])[6] == 2) {
                scrollDirection = 0;
            } else {
                ((int[]) layout[15])[6] = 1;
            }

            ((int[]) layout[15])[0] = Math.max(((int[]) layout[15])[0], 0);
            ((int[]) layout[15])[0] = Math.min(((int[]) layout[15])[0], ((int[]) layout[15])[2] - ((int[]) layout[15])[38]);
        }

        // The header label scrolls through the shared metrics 7 to 9, saved to and restored from
        // its own slots 28 to 30.
        if (((boolean[]) layout[14])[6]) {
            if (layout[20] != null) {
                ((Sprite) layout[20]).update(elapsed);
            }

            String[] header = null;
            if (layout[18] != null) {
                header = (String[]) layout[18];
            }

            if (header != null) {
                ((int[]) layout[15])[9] = ((int[]) layout[15])[30];
                ((int[]) layout[15])[7] = ((int[]) layout[15])[28];
                ((int[]) layout[15])[8] = ((int[]) layout[15])[29];
                updateScrollSpeed(layout, elapsed, Sprite.getStringWidth((Object[]) layout[27], header[0]), ((int[]) layout[15])[33] - 16);
                ((int[]) layout[15])[28] = ((int[]) layout[15])[7];
                ((int[]) layout[15])[29] = ((int[]) layout[15])[8];
                ((int[]) layout[15])[30] = ((int[]) layout[15])[9];
            }
        }

        for (int item = 0; item < ((int[]) layout[15])[26]; ++item) {
            if (((Sprite[]) layout[21])[item] != null) {
                ((Sprite[]) layout[21])[item].update(elapsed);
            }

            if (layout[22] != null && ((Sprite[]) layout[22])[item] != null) {
                ((Sprite[]) layout[22])[item].update(elapsed);
            }

            // Only the selected item's first line scrolls, with its state kept in metrics 43 to
            // 45.
            if (item == ((int[]) layout[15])[40] && ((String[][]) layout[16])[item] != null) {
                ((int[]) layout[15])[9] = ((int[]) layout[15])[45];
                String[] lines;
                if ((lines = ((String[][]) layout[16])[item]) != null) {
                    ((int[]) layout[15])[7] = ((int[]) layout[15])[43];
                    ((int[]) layout[15])[8] = ((int[]) layout[15])[44];
                    updateScrollSpeed(layout, elapsed, Sprite.getStringWidth((Object[]) layout[29], lines[0]), ((int[]) layout[5])[item] - 16);
                    ((int[]) layout[15])[43] = ((int[]) layout[15])[7];
                    ((int[]) layout[15])[44] = ((int[]) layout[15])[8];
                }

                ((int[]) layout[15])[45] = ((int[]) layout[15])[9];
            }
        }

        upIndicator.update(elapsed);
        downIndicator.update(elapsed);
        // Text lists show animation 2 on the arrow for the direction being scrolled; row lists
        // return to 0 once the one-shot animation 1 from handleLayoutInput ends.
        if (((int[]) layout[15])[21] == 1) {
            int upAnimation = scrollDirection == 2 ? 2 : 0;
            if (upAnimation != upIndicator.getAnimation()) {
                upIndicator.setAnimation(upAnimation, -1, true);
            }

            int downAnimation = scrollDirection == 1 ? 2 : 0;
            if (downAnimation != downIndicator.getAnimation()) {
                downIndicator.setAnimation(downAnimation, -1, true);
            }
        } else {
            if (upIndicator.isFinished()) {
                upIndicator.setAnimation(0, -1, true);
            }

            if (downIndicator.isFinished()) {
                downIndicator.setAnimation(0, -1, true);
            }
        }

        // The result is handed out once; handleLayoutInput ignores input until it has been taken.
        if (((boolean[]) layout[14])[5]) {
            ((boolean[]) layout[14])[5] = false;
            return (int[]) layout[0];
        } else {
            return null;
        }
    }

    public static final void paintLayoutAt(Object[] layout, Graphics g, int x, int y) {
        if (((boolean[]) layout[14])[1]) {
            x += 4;
            y += 4;
        }

        // The caller's clip is saved and restored before returning.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int headerX = 0;
        int headerY = 0;
        int headerWidth = 0;
        int headerHeight = 0;
        int bodyX = x;
        int bodyY = y;
        int bodyWidth = ((int[]) layout[15])[24];
        int bodyHeight = ((int[]) layout[15])[25];
        if (((boolean[]) layout[14])[6]) {
            if (((boolean[]) layout[14])[2]) {
                headerX = 0;
                headerY = 0;
                headerWidth = ((int[]) layout[15])[18];
            } else {
                headerX = x;
                headerY = y;
                headerWidth = ((int[]) layout[15])[24];
            }

            headerHeight = ((int[]) layout[15])[32];
        }

        // With flag 3 the header is clipped on its own and the body starts below it.
        if (((boolean[]) layout[14])[6] && ((boolean[]) layout[14])[3]) {
            g.setClip(headerX, headerY, headerWidth, headerHeight);
            bodyY += headerHeight;
            bodyHeight -= headerHeight;
        }

        if (((boolean[]) layout[14])[0]) {
            g.setClip(bodyX, bodyY, bodyWidth, bodyHeight);
            int panelX = bodyX;
            int panelWidth = bodyWidth;
            if (Display.selectorSprite != null && Display.currentScreen == 14) {
                panelX -= Display.selectorSprite.getWidth() - Display.selectorSprite.getOffsetX();
                panelWidth += Display.selectorSprite.getWidth() - Display.selectorSprite.getOffsetX();
            }

            if (Display.panelSprites != null) {
                int panelY = bodyY - (Display.panelMargin >> 1);
                int panelHeight = bodyHeight + (Display.panelMargin >> 1);
                // Corner pieces are drawn only when the panel top, less the corner offset, lies
                // below the header height.
                boolean hasCorners = panelY - Display.panelSprites[6].getOffsetY() > ((int[]) layout[15])[32];
                if (hasCorners) {
                    panelHeight += Display.panelSprites[7].getOffsetY();
                }

                Display.fillPanel(g, 0, panelX, panelY, panelWidth, panelHeight + (Display.panelMargin >> 2));
                Display.drawPanelBorder(g, 3, Display.panelSprites, panelX + 4, panelY, panelWidth - 8, 0);
                if (hasCorners) {
                    Display.panelSprites[6].draw(g, panelX + panelWidth, panelY);
                    Display.panelSprites[7].draw(g, panelX + panelWidth, panelY + panelHeight);
                }
            }
        }

        int listY = y;
        if (((boolean[]) layout[14])[6]) {
            int titleX = headerX + ((int[]) layout[15])[31];
            // The header starts at its centering offset, and a header sprite draws centered at the
            // top of the screen.
            g.setClip(titleX, headerY, headerWidth, ((int[]) layout[15])[32]);
            int titleY = headerY;
            int titleHeight = headerHeight;
            if (Display.headerSprite != null) {
                g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
                Display.headerSprite.draw(g, Display.getScreenWidth() >> 1, 0);
            }

            int textWidth = ((int[]) layout[15])[33];
            int iconWidth = ((int[]) layout[15])[34];
            paintItemIcon(layout, g, -2, titleX, titleY, iconWidth, titleHeight);
            if (Display.headerSprite != null) {
                titleY = 0;
                // With a header sprite the text is drawn at y 0 and centered in one textStyle
                // line.
                titleHeight = Sprite.getFontHeight(textStyle);
            }

            paintItemText(layout, g, -2, titleX + iconWidth, titleY, textWidth, titleHeight);
            listY += ((int[]) layout[15])[32];
        }

        g.setClip(x, listY, ((int[]) layout[15])[24], ((int[]) layout[15])[25] - ((int[]) layout[15])[32]);
        // Align bit 2 centers a short list vertically.
        if ((((int[]) layout[15])[39] & 2) != 0 && ((int[]) layout[15])[2] < ((int[]) layout[15])[38]) {
            y += ((int[]) layout[15])[38] - ((int[]) layout[15])[2] >> 1;
        }

        if (((int[]) layout[15])[21] == 0) {
            // Cursors are drawn twice so the selected one ends up on top of the others.
            paintCursors(layout, g, x, y, false);
            paintCursors(layout, g, x, y, true);

            for (int item = 0; item < ((int[]) layout[15])[26]; ++item) {
                int itemX = x + ((int[]) layout[15])[35] + ((int[]) layout[3])[item << 2];
                int itemTop = ((int[]) layout[3])[(item << 2) + 1] - ((int[]) layout[15])[0];
                int itemWidth = ((int[]) layout[3])[(item << 2) + 2];
                int itemHeight = ((int[]) layout[3])[(item << 2) + 3];
                // In row lists only rows that fit completely in the visible area are drawn.
                if (itemTop >= 0 && itemTop + itemHeight <= ((int[]) layout[15])[38]) {
                    int itemY = itemTop + (y + ((int[]) layout[15])[36]);
                    if (((String[][]) layout[16])[item] != null) {
                        g.setClip(x + ((int[]) layout[15])[35], y + ((int[]) layout[15])[36], ((int[]) layout[15])[37], ((int[]) layout[15])[38]);
                        paintItem(layout, g, item, itemX, itemY, itemWidth, itemHeight, x);
                    }
                }
            }
        } else if (((int[]) layout[15])[21] == 1) {
            for (int item = 0; item < ((int[]) layout[15])[26]; ++item) {
                int itemX = ((int[]) layout[15])[35] + ((int[]) layout[3])[item << 2];
                int itemY = ((int[]) layout[15])[36] + ((int[]) layout[3])[(item << 2) + 1] - ((int[]) layout[15])[0];
                int itemWidth = ((int[]) layout[3])[(item << 2) + 2];
                int itemHeight = ((int[]) layout[3])[(item << 2) + 3];
                // Text lists draw any item that touches the visible area and let the clip cut it.
                if (itemY + itemHeight >= ((int[]) layout[15])[36] && itemY < ((int[]) layout[15])[36] + ((int[]) layout[15])[38]) {
                    g.setClip(x + ((int[]) layout[15])[35], y + ((int[]) layout[15])[36], ((int[]) layout[15])[37], ((int[]) layout[15])[38]);
                    paintItem(layout, g, item, x + itemX, y + itemY, itemWidth, itemHeight, x);
                }
            }
        }

        // An arrow shows when there is more content that way, or while its one-shot animation 1 is
        // playing.
        boolean showUp = ((int[]) layout[15])[0] > 0;
        boolean showDown = ((int[]) layout[15])[0] + ((int[]) layout[15])[38] < ((int[]) layout[15])[2];
        showUp |= upIndicator.getAnimation() == 1;
        showDown |= downIndicator.getAnimation() == 1;
        // Flag 7 hides the down arrow when the item after the selection is empty.
        if (((boolean[]) layout[14])[7] && ((int[]) layout[15])[40] + 1 < ((int[]) layout[2]).length && ((int[]) layout[2])[((int[]) layout[15])[40] + 1] == -1) {
            showDown = false;
        }

        if (showUp) {
            int arrowX = x + ((int[]) layout[15])[3];
            int arrowY = y + ((int[]) layout[15])[4];
            int drawX = arrowX - (upIndicator.getWidth() >> 1);
            int drawY = arrowY - (upIndicator.getHeight() >> 1);
            // The caller's clip is restored first so arrows outside the list area still show.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            upIndicator.draw(g, drawX + upIndicator.getOffsetX(), drawY + upIndicator.getOffsetY());
        }

        if (showDown) {
            int arrowX = x + ((int[]) layout[15])[3];
            int arrowY = y + ((int[]) layout[15])[5];
            int drawX = arrowX - (downIndicator.getWidth() >> 1);
            int drawY = arrowY - (downIndicator.getHeight() >> 1);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            downIndicator.draw(g, drawX + downIndicator.getOffsetX(), drawY + downIndicator.getOffsetY());
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public static final void paintLayout(Object[] layout, Graphics g) {
        // Draws at the position stored by setLayoutSize.
        paintLayoutAt(layout, g, ((int[]) layout[15])[22], ((int[]) layout[15])[23]);
    }

    public static final void handleLayoutInput(Object[] layout, int key, int type) {
        // -1 means no result; 0 returns a command id or key, 1 returns the selected item's value.
        int result = -1;
        // Input is ignored while an earlier result is still waiting in flag 5.
        if (!((boolean[]) layout[14])[5]) {
            switch (type) {
                case 0:
                    int action = Display.getGameAction(key);
                    if (((int[]) layout[15])[21] == 0 && ((int[]) layout[15])[40] != -1) {
                        if (((int[]) layout[2])[((int[]) layout[15])[40]] == 4 || ((int[]) layout[2])[((int[]) layout[15])[40]] == 5) {
                            if (((int[]) layout[7])[((int[]) layout[15])[40]] != 1) {
                                int previous = ((int[]) layout[11])[((int[]) layout[15])[40]];
                                // Actions 52 and 54 step the value down and up; a bar clamps to 0
                                // .. levels - 1 while options wrap: 3 options at 0 go to (-1 + 3)
                                // % 3 = 2.
                                if (action == 52) {
                                    ((int[]) layout[11])[((int[]) layout[15])[40]]--;
                                } else if (action == 54) {
                                    ++((int[]) layout[11])[((int[]) layout[15])[40]];
                                }

                                if (((int[]) layout[2])[((int[]) layout[15])[40]] == 4) {
                                    ((int[]) layout[11])[((int[]) layout[15])[40]] = Math.max(Math.min(((int[]) layout[11])[((int[]) layout[15])[40]], ((int[]) layout[12])[((int[]) layout[15])[40]] - 1), 0);
                                } else {
                                    ((int[]) layout[11])[((int[]) layout[15])[40]] = (((int[]) layout[11])[((int[]) layout[15])[40]] + ((int[]) layout[12])[((int[]) layout[15])[40]]) % ((int[]) layout[12])[((int[]) layout[15])[40]];
                                }

                                if (((int[]) layout[11])[((int[]) layout[15])[40]] != previous) {
                                    result = 1;
                                }
                            }
                        }
                    }

                    if (action == 53) {
                        if (((int[]) layout[15])[21] == 0) {
                            if (((int[]) layout[15])[40] != -1) {
                                // Disabled items (slot 7 equal to 1) cannot be activated.
                                if (((int[]) layout[7])[((int[]) layout[15])[40]] != 1) {
                                    if (((int[]) layout[2])[((int[]) layout[15])[40]] == 0) {
                                        result = 1;
                                    } else if (((int[]) layout[2])[((int[]) layout[15])[40]] == 5 || ((int[]) layout[2])[((int[]) layout[15])[40]] == 4) {
                                        ((int[]) layout[11])[((int[]) layout[15])[40]] = (((int[]) layout[11])[((int[]) layout[15])[40]] + 1) % ((int[]) layout[12])[((int[]) layout[15])[40]];
                                        result = 1;
                                    }
                                }
                            }
                        } else {
                            result = 0;
                            // In text lists the accept action returns the accept command id.
                            key = ((int[]) layout[1])[0];
                        }
                    } else if (action == 50) {
                        if (((int[]) layout[15])[21] == 0) {
                            // In row lists 50 and 56 move the selection; in text lists they start
                            // held scrolling.
                            int previousItem = findPreviousSelectable(layout, ((int[]) layout[15])[40]);
                            if (previousItem != -1) {
                                selectItem(layout, previousItem);
                                boolean canScrollUp = ((int[]) layout[15])[0] > 0;
                                if (canScrollUp) {
                                    upIndicator.setAnimation(1, 1, true);
                                }

                                onSelectionChanged(layout);
                            }
                        } else if (((int[]) layout[15])[21] == 1) {
                            scrollDirection = 2;
                            ((int[]) layout[15])[6] = 0;
                        }
                    } else if (action == 56) {
                        if (((int[]) layout[15])[21] == 0) {
                            int nextItem = findNextSelectable(layout, ((int[]) layout[15])[40]);
                            if (nextItem != -1) {
                                selectItem(layout, nextItem);
                                boolean canScrollDown = ((int[]) layout[15])[0] + ((int[]) layout[15])[38] < ((int[]) layout[15])[2];
                                if (canScrollDown) {
                                    downIndicator.setAnimation(1, 1, true);
                                }

                                onSelectionChanged(layout);
                            }
                        } else if (((int[]) layout[15])[21] == 1) {
                            scrollDirection = 1;
                            ((int[]) layout[15])[6] = 0;
                        }
                    }
                    break;
                case 1:
                    // Release stops scrolling only after at least one scrolled frame; otherwise it
                    // leaves state 2 for one more step.
                    if (((int[]) layout[15])[6] == 1) {
                        scrollDirection = 0;
                    } else {
                        ((int[]) layout[15])[6] = 2;
                    }
                    break;
                case 3:
                    if (((int[]) layout[15])[21] == 0) {
                        // The back command returns 0 even with no selection.
                        if (key == ((int[]) layout[1])[1]) {
                            result = 0;
                        }

                        if (((int[]) layout[15])[40] != -1 && ((int[]) layout[7])[((int[]) layout[15])[40]] != 1 && key == ((int[]) layout[1])[0]) {
                            if (((int[]) layout[2])[((int[]) layout[15])[40]] == 4 || ((int[]) layout[2])[((int[]) layout[15])[40]] == 5) {
                                ((int[]) layout[11])[((int[]) layout[15])[40]] = (((int[]) layout[11])[((int[]) layout[15])[40]] + 1) % ((int[]) layout[12])[((int[]) layout[15])[40]];
                            }

                            result = 1;
                        }
                    } else {
                        result = 0;
                    }
            }
        }

        // The result is stored in slot 0 and flag 5, and updateLayout returns it.
        if (result != -1) {
            ((boolean[]) layout[14])[5] = true;
            ((int[]) layout[0])[0] = result;
            if (result == 1) {
                ((int[]) layout[0])[1] = ((int[]) layout[8])[((int[]) layout[15])[40]];
            } else {
                ((int[]) layout[0])[1] = key;
            }
        }

    }

    public static final void selectItem(Object[] layout, int item) {
        ((int[]) layout[15])[40] = findNextSelectable(layout, item - 1);
        // Selection lands on the given item if selectable, otherwise on the next one after it.
        if (((int[]) layout[15])[40] != -1) {
            ((int[]) layout[15])[45] = 0;
            ((int[]) layout[15])[43] = 0;
            ((int[]) layout[15])[44] = 0;
            // Scrolls so the item sits near the middle: 5 rows visible, item row 8 and 12 rows in
            // total give first row 6, so rows 6 to 10 show with row 8 in the middle.
            if (((int[]) layout[15])[2] > ((int[]) layout[15])[38]) {
                int firstRow = ((int[]) layout[15])[0] / ((int[]) layout[15])[42];
                int totalRows = ((int[]) layout[15])[2] / ((int[]) layout[15])[42];
                int itemRow = ((int[]) layout[3])[(item << 2) + 1] / ((int[]) layout[15])[42];
                int scroll = Math.min(Math.max(Math.min(Math.max(firstRow, itemRow - (((int[]) layout[15])[41] >> 1)), itemRow - (((int[]) layout[15])[41] - 1 >> 1)), 0), totalRows - ((int[]) layout[15])[41]) * ((int[]) layout[15])[42];
                ((int[]) layout[15])[0] = scroll;
            } else {
                ((int[]) layout[15])[0] = 0;
            }

            ((int[]) layout[15])[44] = 0;
            ((int[]) layout[15])[43] = 0;
        }
    }

    public static void fillGradient(Graphics g, int x, int y, int width, int height, int fromColor, int toColor, int step) {
        // Each band gets a color scaled by offset / (height - 1), so height must be above 1 when
        // the colors differ; the last band is cut so it ends at height.
        if (fromColor != toColor) {
            int red = fromColor >> 16 & 255;
            int green = fromColor >> 8 & 255;
            int blue = fromColor & 255;
            int redRange = (toColor >> 16 & 255) - red;
            int greenRange = (toColor >> 8 & 255) - green;
            int blueRange = (toColor & 255) - blue;

            for (int offset = 0; offset < height; offset += step) {
                if (offset + step > height) {
                    step = height - offset;
                }

                g.setColor(red + offset * redRange / (height - 1), green + offset * greenRange / (height - 1), blue + offset * blueRange / (height - 1));
                g.fillRect(0, y + offset, width, step);
            }
        } else {
            g.setColor(fromColor);
            g.fillRect(0, y, width, height);
        }
    }

    private static String[] wrapText(String text, Object[] font, int maxWidth) {
        // Sets the font wrapTextLines reads, with no indent.
        activeStyle = font;
        return wrapTextLines(text, maxWidth, 0, 0, true);
    }

    private static void updateScrollSpeed(Object[] layout, int elapsed, int textWidth, int visibleWidth) {
        // Text that fits does not scroll; otherwise the offset bounces between -25 and overflow +
        // 25, one pixel per 40 ms.
        int range = textWidth - visibleWidth;
        if (range <= 0) {
            ((int[]) layout[15])[7] = 0;
        } else {
            // The extra 25 steps at each end are pauses, since paintItemText ignores negative
            // offsets and caps large ones: text 150 in 100 pixels runs -25 to 75 and shifts only
            // over 0 to 50.
            range += 25;
            ((int[]) layout[15])[9] -= elapsed;

            while (((int[]) layout[15])[9] < 0) {
                if (((int[]) layout[15])[8] == 1) {
                    ++((int[]) layout[15])[7];
                } else {
                    --((int[]) layout[15])[7];
                }

                if (((int[]) layout[15])[7] > range) {
                    ((int[]) layout[15])[7] = range;
                    ((int[]) layout[15])[8] = 0;
                } else if (((int[]) layout[15])[7] < -25) {
                    ((int[]) layout[15])[7] = -25;
                    ((int[]) layout[15])[8] = 1;
                }

                ((int[]) layout[15])[9] += 40;
            }

        }
    }

    private static void paintItem(Object[] layout, Graphics g, int item, int x, int y, int width, int height, int left) {
        int textWidth = ((int[]) layout[5])[item];
        int textOffset = ((int[]) layout[6])[item];
        // In text lists an item with text draws its text from the left edge, and the icon sits in
        // the indent of the first lines.
        if (((int[]) layout[15])[21] == 1 && textWidth > 0) {
            textOffset = 0;
        }

        // Without panel sprites the selected row is filled with the style's highlight color.
        if (item == ((int[]) layout[15])[40] && ((int[]) layout[15])[21] == 0 && Display.panelSprites == null) {
            g.setColor(((int[]) layout[15])[15]);
            g.fillRect(left + ((int[]) layout[15])[35], y, ((int[]) layout[15])[37], height);
        }

        // an item with a blink pattern alternates between visible and hidden periods
        boolean hidden = false;
        int[] blinkPattern;
        // Blink pattern {300, 200} has period 500: time 650 gives 150, in part 0, visible; time
        // 900 gives 400, in part 1, hidden.
        if (layout[31] != null && (blinkPattern = ((int[][]) layout[31])[item]) != null) {
            int period = 0;

            for (int index = 0; index < blinkPattern.length; ++index) {
                period += blinkPattern[index];
            }

            int time = ((int[]) layout[15])[46] % period;
            int sum = 0;

            for (int index = 0; index < blinkPattern.length; ++index) {
                sum += blinkPattern[index];
                if (time < sum) {
                    hidden = (index & 1) == 1;
                    break;
                }
            }
        }

        if (!hidden) {
            if (((int[]) layout[15])[21] != 0) {
                paintItemIcon(layout, g, item, x, y, ((int[]) layout[6])[item], height);
            }

            paintItemText(layout, g, item, x + textOffset, y, textWidth, height);
            if (((int[]) layout[2])[item] == 5) {
                int labelWidth = ((int[]) layout[9])[item];
                int optionWidth = ((int[]) layout[10])[item];
                // Option images and sprites are centered in their column; the label follows 8
                // pixels to the right.
                int optionX = x + width - labelWidth - optionWidth;
                int option = ((int[]) layout[11])[item];
                Image image;
                if (((Image[][]) layout[24])[item] != null && (image = ((Image[][]) layout[24])[item][option]) != null) {
                    g.drawImage(image, optionX + (optionWidth >> 1), y + (height >> 1), 3);
                }

                if (((Sprite[]) layout[22])[item] != null) {
                    Sprite sprite = ((Sprite[]) layout[22])[item];
                    if (option != sprite.getAnimation()) {
                        sprite.setAnimation(option, -1, true);
                    }

                    sprite.draw(g, optionX + sprite.getOffsetX() + (optionWidth - sprite.getWidth() >> 1), y + sprite.getOffsetY() + (height - sprite.getHeight() >> 1));
                }

                String label;
                if (((String[][]) layout[17])[item] != null && (label = ((String[][]) layout[17])[item][option]) != null) {
                    int labelX = optionX + optionWidth + 8;
                    Object[] font = (Object[]) layout[29];
                    int fontHeight = ((int[]) layout[15])[12];
                    // Unselected rows in row lists use the unselected font.
                    if (((int[]) layout[15])[21] == 0 && item != ((int[]) layout[15])[40]) {
                        font = (Object[]) layout[30];
                        fontHeight = ((int[]) layout[15])[13];
                    }

                    Sprite.drawString(font, g, label, labelX, y + (height - fontHeight >> 1), 20);
                }
            }

            if (((int[]) layout[2])[item] == 4) {
                int barX = x + width - ((int[]) layout[9])[item] - ((int[]) layout[10])[item];
                // Bars grow linearly up to the font height: font 12 and 5 steps give 2, 4, 7, 9
                // and 12 pixels, filled up to the current level.
                int steps = ((int[]) layout[12])[item] - 1;
                int level = ((int[]) layout[11])[item];

                for (int step = 1; step <= steps; ++step) {
                    int barLeft = barX + (step - 1) * 13 + 8;
                    int barBottom = y + (height + ((int[]) layout[15])[12] >> 1);
                    int barHeight = ((int[]) layout[15])[12] * step / steps;
                    if (level >= step) {
                        g.setColor(16711680);
                    } else {
                        g.setColor(0);
                    }

                    g.fillRect(barLeft, barBottom - barHeight, 12, barHeight);
                }
            }

        }
    }

    private static void paintItemIcon(Object[] layout, Graphics g, int item, int x, int y, int width, int height) {
        // -2 stands for the header; it and text list items always use state 0.
        boolean header = item == -2;
        int state;
        if (!header && ((int[]) layout[15])[21] != 1) {
            // State indexes the image array and the sprite animation: 0 normal, 1 selected, 2
            // disabled, 3 an option or bar at value 0.
            if (((int[]) layout[7])[item] == 0) {
                state = ((int[]) layout[15])[40] == item ? 1 : 0;
            } else {
                state = 2;
            }

            if ((((int[]) layout[2])[item] == 5 || ((int[]) layout[2])[item] == 4) && ((int[]) layout[11])[item] == 0) {
                state = 3;
            }
        } else {
            state = 0;
        }

        Image image = null;
        if (header) {
            image = (Image) layout[26];
        } else if (((Image[][]) layout[23])[item] != null) {
            image = ((Image[][]) layout[23])[item][state];
        }

        if (image != null) {
            int imageX = x + (width - image.getWidth() >> 1);
            int imageY = y;
            if (!header && ((int[]) layout[15])[21] != 0) {
                // In text lists an icon is centered over its indent lines only when the text runs
                // past them: 2 lines with font 12 give 32 pixels, so a 30-pixel image moves down
                // 1.
                if (((String[][]) layout[16])[item] != null && ((String[][]) layout[16])[item].length > ((int[]) layout[4])[item]) {
                    int indentHeight = ((int[]) layout[4])[item] * (((int[]) layout[15])[11] + 8) - 8;
                    if (image.getHeight() > indentHeight) {
                        indentHeight += 8;
                    }

                    imageY += indentHeight - image.getHeight() >> 1;
                }
            } else {
                imageY += height - image.getHeight() >> 1;
            }

            g.drawImage(image, imageX, imageY, 20);
        }

        Sprite sprite;
        if (header) {
            sprite = (Sprite) layout[20];
        } else {
            sprite = ((Sprite[]) layout[21])[item];
        }

        if (sprite != null) {
            if (state != sprite.getAnimation()) {
                sprite.setAnimation(state, -1, true);
            }

            int spriteX = x + (width - sprite.getWidth() >> 1);
            int spriteY = y;
            if (!header && ((int[]) layout[15])[21] != 0) {
                if (((String[][]) layout[16])[item] != null && ((String[][]) layout[16])[item].length > ((int[]) layout[4])[item]) {
                    int indentHeight = ((int[]) layout[4])[item] * (((int[]) layout[15])[11] + 8) - 8;
                    if (sprite.getHeight() > indentHeight) {
                        indentHeight += 8;
                    }

                    spriteY += indentHeight - sprite.getHeight() >> 1;
                }
            } else {
                spriteY += height - sprite.getHeight() >> 1;
            }

            sprite.draw(g, spriteX + sprite.getOffsetX(), spriteY + sprite.getOffsetY());
        }

    }

    private static void paintItemText(Object[] layout, Graphics g, int item, int x, int y, int width, int height) {
        String[] lines;
        if (item == -2) {
            lines = (String[]) layout[18];
        } else {
            lines = ((String[][]) layout[16])[item];
        }

        if (lines != null) {
            int textX = x + 8;
            int fontHeight;
            Object[] font;
            if (item == -2) {
                fontHeight = ((int[]) layout[15])[10];
                font = (Object[]) layout[27];
            } else if (((int[]) layout[15])[21] == 0) {
                fontHeight = ((int[]) layout[15])[12];
                font = (Object[]) layout[29];
                if (((int[]) layout[15])[21] == 0 && item != ((int[]) layout[15])[40]) {
                    fontHeight = ((int[]) layout[15])[13];
                    font = (Object[]) layout[30];
                }
            } else {
                fontHeight = ((int[]) layout[15])[11];
                font = (Object[]) layout[28];
            }

            if (item != -2 && ((int[]) layout[15])[21] == 1) {
                int lineHeight = fontHeight + 8;
                int top = y;
                int clipY = g.getClipY();
                int clipHeight = g.getClipHeight();
                int firstLine = 0;
                if (top < clipY) {
                    firstLine = (clipY - top) / lineHeight;
                }

                int remaining;
                int lastLine = Math.min(firstLine + ((remaining = clipY + clipHeight - (top + firstLine * lineHeight)) == 0 ? 0 : (remaining - 1) / lineHeight + 1), ((String[][]) layout[16])[item].length);
                int indent = 0;
                int indentLines = 0;
                if (((int[]) layout[15])[21] == 1) {
                    indent = ((int[]) layout[6])[item];
                    indentLines = ((int[]) layout[4])[item];
                }

                for (int line = firstLine; line < lastLine; ++line) {
                    String text = ((String[][]) layout[16])[item][line];
                    int lineX = textX;
                    int lineY = top + lineHeight * line;
                    if (line < indentLines) {
                        lineX += indent;
                    } else if ((((int[]) layout[15])[39] & 1) != 0) {
                        lineX += (width - Sprite.getStringWidth(font, text) >> 1) - 8;
                    }

                    Sprite.drawString(font, g, text, lineX, lineY, 20);
                }
            } else {
                int textY = y + (height - fontHeight >> 1);
                int textWidth;
                boolean fits = (textWidth = Sprite.getStringWidth(font, lines[0])) <= width - 16;
                int clipX = g.getClipX();
                int clipY = g.getClipY();
                int clipWidth = g.getClipWidth();
                int clipHeight = g.getClipHeight();
                // A single line that does not fit is clipped to its column and shifted left by the
                // scroll offset.
                if (!fits) {
                    int clipRight = clipX + clipWidth;
                    int clipBottom = clipY + clipHeight;
                    int left = Math.max(clipX, textX);
                    int top = Math.max(clipY, y);
                    g.setClip(left, top, Math.max(left, Math.min(clipRight, textX + (width - 16))) - left, Math.max(top, Math.min(clipBottom, y + height)) - top);
                    if (item == -2) {
                        if (((int[]) layout[15])[28] >= 0) {
                            textX -= Math.min(textWidth - (((int[]) layout[15])[33] - 16), ((int[]) layout[15])[28]);
                        }
                    } else if (item == ((int[]) layout[15])[40] && ((int[]) layout[15])[43] >= 0) {
                        textX -= Math.min(textWidth - (((int[]) layout[5])[item] - 16), ((int[]) layout[15])[43]);
                    }
                }

                if (item != -2) {
                    // Lines narrower than the width are centered with the clip opened to the full
                    // screen.
                    if (width > textWidth) {
                        g.setClip(0, 0, Display.getScreenWidth(), Display.getScreenHeight());
                        Sprite.drawString(font, g, lines[0], x + (width >> 1), textY, 17);
                    } else {
                        Sprite.drawString(font, g, lines[0], textX, textY, 20);
                    }
                } else {
                    Sprite.drawString(font, g, lines[0], textX, textY, 20);
                }

                g.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }

    }

    private static void onSelectionChanged(Object[] layout) {
        // The soft keys are rebuilt from the command ids, leaving out accept when the selection is
        // disabled.
        Display.clearCommands();
        int disabled = 0;
        if (layout[7] != null && ((int[]) layout[15])[40] < ((int[]) layout[7]).length && ((int[]) layout[15])[40] != -1) {
            disabled = ((int[]) layout[7])[((int[]) layout[15])[40]];
        }

        if (((int[]) layout[1])[0] != -1 && disabled != 1) {
            Display.addCommand(((int[]) layout[1])[0], 0);
        }

        if (((int[]) layout[1])[1] != -1) {
            Display.addCommand(((int[]) layout[1])[1], 0);
        }

        // Text lists go back to the top whenever the soft keys are rebuilt.
        if (((int[]) layout[15])[21] == 1) {
            ((int[]) layout[15])[0] = 0;
        }

        ((int[]) layout[15])[45] = 0;
    }

    private static int findNextSelectable(Object[] layout, int item) {
        // Searches forward with wraparound and checks the start item last: 4 items starting from 2
        // check 3, 0, 1, then 2; -1 when none is selectable.
        if (((int[]) layout[15])[26] == 0) {
            return -1;
        } else {
            int remaining = ((int[]) layout[15])[26];

            do {
                item = (item + 1) % ((int[]) layout[15])[26];
                if (remaining-- <= 0) {
                    return -1;
                }
            } while (!isSelectable(layout, item));

            return item;
        }
    }

    private static int findPreviousSelectable(Object[] layout, int item) {
        if (((int[]) layout[15])[26] == 0) {
            return -1;
        } else {
            // -1 counts as 0, so the backward search starts at the last item: 4 items check 3, 2,
            // 1, then 0.
            if (item == -1) {
                item = 0;
            }

            int remaining = ((int[]) layout[15])[26];

            do {
                item = (item + ((int[]) layout[15])[26] - 1) % ((int[]) layout[15])[26];
                if (remaining-- <= 0) {
                    return -1;
                }
            } while (!isSelectable(layout, item));

            return item;
        }
    }

    private static boolean isSelectable(Object[] layout, int item) {
        // Types 0, 3, 4, 5 and 7 can hold the selection.
        return ((int[]) layout[2])[item] == 0 || ((int[]) layout[2])[item] == 3 || ((int[]) layout[2])[item] == 4 || ((int[]) layout[2])[item] == 5 || ((int[]) layout[2])[item] == 7;
    }

    private static String[] wrapTextLines(String text, int maxWidth, int indent, int indentLines, boolean wordWrap) {
        // When a line has no space, it is broken just after the last '.' or '/', or cut mid-word
        // if neither is found.
        char[] breakChars = new char[]{'.', '/'};
        Object[] font = activeStyle;
        // Two pixels are kept back when the font record has no entry 9 and its flag 6[0] is set.
        int width = maxWidth - (font[9] == null && ((boolean[]) font[6])[0] ? 2 : 0);
        int start = 0;
        int end = 0;
        int length = text.length();
        Vector lines = new Vector();
        int lineCount = 0;
        // Empty text gives a single empty line.
        if (text.length() == 0) {
            lines.addElement(text);
        }

        // the two characters "\n" in the text mark a forced line break
        while (end < length) {
            // The literal backslash-n pair ends a paragraph.
            if ((end = text.indexOf("\\n", start)) == -1) {
                end = length;
            }

            boolean paragraphDone = false;

            while (!paragraphDone) {
                int pos = start;
                int lineWidth = 0;
                int lastSpace = -1;
                int limit = width;
                if (lineCount < indentLines) {
                    limit -= indent;
                }

                // Characters are added until the line is wider than the limit, so the last one
                // added may overflow.
                while (lineWidth <= limit && pos < end) {
                    char ch = text.charAt(pos);
                    Object[] style = ScreenBase.activeStyle;
                    int charWidth;
                    // Bitmap fonts take each width from the table in entry 3 plus the spacing in
                    // entry 7[2]; others ask the system Font.
                    if (style[9] != null) {
                        int index = Sprite.getCharIndex(style, ch);
                        charWidth = ((byte[]) style[3])[index] + ((int[]) style[7])[2];
                    } else {
                        charWidth = ((Font) style[8]).charWidth(ch);
                    }

                    lineWidth += charWidth;
                    ++pos;
                    if (ch == ' ') {
                        lastSpace = pos;
                    }
                }

                // Worked case with 6-pixel characters and a 30-pixel limit: "one two" measures up
                // to "tw", breaks at the space and gives "one", then "two" fits.
                if (pos == end && lineWidth <= limit) {
                    paragraphDone = true;
                } else if (lastSpace != -1) {
                    // lastSpace points just past the space, so the line ends before it.
                    pos = lastSpace - 1;
                } else {
                    --pos;
                    boolean found = false;

                    for (int back = pos; back > start && !found; --back) {
                        char ch = text.charAt(back);
                        int index = breakChars.length;

                        while (--index >= 0 && !found) {
                            if (ch == breakChars[index]) {
                                pos = back + 1;
                                found = true;
                            }
                        }
                    }
                }

                lines.addElement(text.substring(start, pos));
                ++lineCount;
                if (paragraphDone && pos < length) {
                    // Skips the two characters of the paragraph marker, or below, the space at the
                    // break.
                    pos += 2;
                } else if (lastSpace != -1) {
                    ++pos;
                }

                start = pos;
            }
        }

        String[] result = new String[lines.size()];

        for (int index = 0; index < result.length; ++index) {
            result[index] = (String) lines.elementAt(index);
        }

        // Clears the font so each call needs a fresh setting.
        activeStyle = null;
        return result;
    }

    public static final void disposeLayout(Object[] layout) {
        // Clearing every item disposes item and option sprites; the header sprite is disposed as
        // well.
        if (layout[2] != null) {
            for (int item = 0; item < ((int[]) layout[15])[26]; ++item) {
                clearItem(layout, item);
            }
        }

        if (layout[20] != null) {
            ((Sprite) layout[20]).dispose();
        }

    }

    /**
     * Called twice with the layout origin x, y. The first call draws the unselected visible items,
     * alternating cursor sprites 1 and 2. The second draws the selected one with sprite 0, so it
     * lands on top.
     */
    private static void paintCursors(Object[] layout, Graphics g, int x, int y, boolean selectedOnly) {
        if (Display.cursorSprites != null) {
            int visibleCount = 0;

            for (int item = 0; item < ((int[]) layout[15])[26]; ++item) {
                // Only rows fully inside the visible area and holding text get a cursor.
                int itemY = ((int[]) layout[3])[(item << 2) + 1] - ((int[]) layout[15])[0];
                int itemHeight = ((int[]) layout[3])[(item << 2) + 3];
                if (itemY >= 0 && itemY + itemHeight <= ((int[]) layout[15])[38] && ((String[][]) layout[16])[item] != null) {
                    itemY += y + ((int[]) layout[15])[36];
                    if (!selectedOnly && ((int[]) layout[15])[40] != item) {
                        Display.cursorSprites[1 + visibleCount % 2].draw(g, x + ((int[]) layout[15])[35] + (((int[]) layout[15])[37] >> 1), itemY + (itemHeight >> 1));
                    } else if (((int[]) layout[15])[40] == item) {
                        Display.cursorSprites[0].draw(g, x + ((int[]) layout[15])[35] + (((int[]) layout[15])[37] >> 1), itemY + (itemHeight >> 1));
                    }

                    // Every visible row counts, the selected one included, so the alternation
                    // stays the same per position.
                    ++visibleCount;
                }
            }
        }

    }
}
