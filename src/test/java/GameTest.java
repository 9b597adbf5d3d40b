/*
 * Plays the game end to end through Harness. Each test resets world and level to 1 and clears the
 * 10x10 rank table. It then drives menus, the level intro, cursor moves, clicks, results and help
 * with key presses and 50 ms ticks. Where a state is awkward to reach by keys, it reads and writes
 * private fields by reflection. In the assertions, ScreenBase.screenState is 1 during a level's
 * intro, 2 in play and 3 on the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/**
 * What a player does in the game, played through the running program by keys, soft keys and
 * ticks.
 */
public class GameTest {
    /**
     * Idol on a plain block on the goal, a spare block beside it: one click wins.
     */
    private static final int[] ON_GOAL = {10, 20, 1, 2, 0, 12, 18, 2, 0, 0, 12, 16, 0, 0, 0, 20, 20, 2, 0, 0, 22, 20, 2, 0, 0, 24, 20, 2, 0, 0, 26, 20, 2, 0, 0};

    @Before
    public void setUp() throws Exception {
        // Harness.start launches the program only on its first call, so state carries over between
        // tests. The resets here keep the outcome independent of test order.
        Harness.start();
        Display.currentWorld = 1;
        Display.currentLevel = 1;
        Display.levelRanks = new byte[10][10];
    }

    @Test
    public void startShowsTheMainMenuWithItsSoftKey() throws Exception {
        Harness.menu();
        assertTrue(Harness.current() instanceof MenuScreen);
        // One tick lets the menu set its soft keys before the left slot's label is read.
        Harness.ticks(1);
        assertEquals("Select", Display.getText(Display.getCommand(Harness.SOFT_LEFT)));
        Image image = Harness.paint();
        // The selected item is drawn on the list's yellow bar.
        int[] row = new int[240];
        // Stops at the first row whose leftmost pixel is pure yellow, ignoring alpha; if none of
        // the 320 rows matches, the assertion fails.
        boolean highlighted = false;
        for (int y = 0; y < 320 && !highlighted; y++) {
            image.getRGB(row, 0, 240, 0, y, 240, 1);
            highlighted = (row[0] & 0xFFFFFF) == 0xFFFF00;
        }
        assertTrue(highlighted);
    }

    @Test
    public void menuMovesAndOpensHelpPlayAndExit() throws Exception {
        Harness.menu();
        // Down then fire on the main menu opens Help, the item below Play.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.ticks(1);
        assertEquals(Boolean.TRUE, Harness.get(Harness.screens, "helpOpen"));
        // The right soft key closes help; the second tick lets the close finish, after which the
        // left slot holds command 99 again.
        Harness.press(Harness.SOFT_RIGHT);
        Harness.ticks(2);
        assertEquals(Boolean.FALSE, Harness.get(Harness.screens, "helpOpen"));
        assertEquals(99, Display.getCommand(Harness.SOFT_LEFT));
        // Up from Help is Play; the select soft key starts the game.
        Harness.press(Harness.UP);
        Harness.press(Harness.SOFT_LEFT);
        Harness.ticks(1);
        assertTrue(Harness.current() instanceof PuzzleScreen);
        assertSame(Harness.game(), Display.background);
        Harness.menu();
        // Up and fire on the freshly shown menu pick the exit item, which clears running.
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.ticks(1);
        assertEquals(Boolean.FALSE, Harness.get(Harness.screens, "running"));
        GameHost midlet = (GameHost) Harness.get(Harness.screens, "midlet");
        // Clearing the cached manager makes Harness.start launch again; the assertion requires the
        // relaunch to find the same midlet instance.
        Harness.screens = null;
        Harness.start();
        assertSame(midlet, Harness.get(Harness.screens, "midlet"));
    }

    @Test
    public void levelIntroScrollsShowsTheTargetsAndIsSkipped() throws Exception {
        Harness.menu();
        Harness.press(Harness.FIRE);
        // Fire on the first item starts level 1-1, and ticksUntil(1) stops once its intro is
        // reached.
        Harness.ticksUntil(1);
        int target = ScreenBase.targetValue;
        // The three score lines show the target and the target plus 2 and plus 4; a target of 5
        // would give "= 5x", "= 7x" and "= 9x".
        assertEquals("= " + target + "x", Harness.get(Harness.game(), "scoreLine1"));
        assertEquals("= " + (target + 2) + "x", Harness.get(Harness.game(), "scoreLine2"));
        assertEquals("= " + (target + 4) + "x", Harness.get(Harness.game(), "scoreLine3"));
        assertEquals("Level 1-1", Harness.get(Harness.game(), "hintTextB"));
        int cursorX = ((Integer) Harness.get(Harness.game(), "cursorX")).intValue();
        int start = ((Integer) Harness.get(ScreenBase.class, "cameraX")).intValue();
        // The intro camera starts 740 pixels left of the cursor, moved on by one scroll step: a
        // cursor at 600 and a step of 10 give -130. Three ticks later it has moved right.
        assertEquals(cursorX - 500 - 240 + ((Integer) Harness.get(Harness.game(), "scrollStep")).intValue(), start);
        Harness.ticks(3);
        assertTrue(((Integer) Harness.get(ScreenBase.class, "cameraX")).intValue() > start);
        // In the intro only Skip (14) is on the right; fire enters play, where the slots hold 36
        // and 9.
        assertEquals(14, Display.getCommand(Harness.SOFT_RIGHT));
        Harness.press(Harness.FIRE);
        Harness.ticksUntil(2);
        assertEquals(2, ScreenBase.screenState);
        assertEquals(36, Display.getCommand(Harness.SOFT_LEFT));
        assertEquals(9, Display.getCommand(Harness.SOFT_RIGHT));
    }

    @Test
    public void playMovesTheCursorAndCameraAndBreaksTheHintedBlock() throws Exception {
        Harness.play(1, 1);
        PuzzleScreen game = Harness.game();
        assertTrue(((Boolean) Harness.get(game, "showArrows")).booleanValue());
        int x = ((Integer) Harness.get(game, "cursorX")).intValue();
        // Holding right for four ticks moves the cursor 36 pixels, and the camera follows to a
        // point past the old cursor but not beyond the new one.
        Harness.screens.keyPressed(Harness.RIGHT);
        Harness.ticks(4);
        Harness.screens.keyReleased(Harness.RIGHT);
        assertEquals(x + 36, ((Integer) Harness.get(game, "cursorX")).intValue());
        int cameraX = ((Integer) Harness.get(ScreenBase.class, "cameraX")).intValue();
        assertTrue(cameraX > x && cameraX <= x + 36);
        // The first move hides the arrows and turns the hint on.
        assertFalse(((Boolean) Harness.get(game, "showArrows")).booleanValue());
        assertTrue(((Boolean) Harness.get(game, "hintActive")).booleanValue());
        assertEquals(64, Harness.get(game, "messageId"));
        int hinted = -1;
        // Takes the last object whose column 2 is 2 and centres the cursor on it from x, y and the
        // size in columns 6 and 7, as Harness.click does.
        for (int i = 0; i < Harness.objectCount(); i++) {
            if (Harness.objects()[i][2] == 2) {
                hinted = i;
            }
        }
        int[] block = Harness.objects()[hinted];
        Harness.set(game, "cursorX", new Integer(block[0] + block[6] / 2));
        Harness.set(game, "cursorY", new Integer(block[1] + block[7] / 2));
        // A tick and a paint set onHintTarget. Fire then clears the message and counts as one
        // click in elapsedTicks; after settling, the block's column 8 reads 6.
        Harness.ticks(1);
        Harness.paint();
        assertTrue(((Boolean) Harness.get(game, "onHintTarget")).booleanValue());
        Harness.press(Harness.FIRE);
        assertNull(Harness.get(game, "messageText"));
        assertEquals(1, ScreenBase.elapsedTicks);
        Harness.settle();
        assertEquals(6, Harness.objects()[hinted][8]);
    }

    @Test
    public void winRanksKeepsTheBestAndGoesOnOrRetries() throws Exception {
        Harness.load(1, ON_GOAL);
        // Rank 0 is stored first, so a win has to raise it.
        Display.levelRanks[0][0] = 0;
        Harness.click(1);
        Harness.ticks(1);
        // One click meets a target of 1, giving rank index 3.
        assertEquals(3, ScreenBase.screenState);
        assertTrue(ScreenBase.levelWon);
        assertEquals(3, Harness.get(Harness.game(), "rankIndex"));
        // Skip the result: it jumps to its end, then Next plays the next level.
        Harness.press(Harness.FIRE);
        // Four ticks after the skip the result reaches phase 58, with only Next (15) offered and
        // the right slot empty.
        Harness.ticks(4);
        assertEquals(58, Harness.get(Harness.game(), "phase"));
        assertEquals(15, Display.getCommand(Harness.SOFT_LEFT));
        assertEquals(-1, Display.getCommand(Harness.SOFT_RIGHT));
        // Next stores the rank and moves to level 2, whose intro then starts.
        Harness.press(Harness.SOFT_LEFT);
        Harness.ticks(3);
        assertEquals(3, Display.levelRanks[0][0]);
        assertEquals(2, Display.currentLevel);
        Harness.ticksUntil(1);
        assertEquals(1, ScreenBase.screenState);

        // Five clicks earn rank 1; the stored best stays 3, and Retry loads the level again.
        Display.currentLevel = 1;
        Harness.load(1, ON_GOAL);
        // Objects 3 to 6 are clicked before object 1, five clicks against a target of 1, so rank
        // index 1 is earned while the stored 3 is not lowered.
        for (int i = 3; i < 7; i++) {
            Harness.click(i);
        }
        Harness.click(1);
        Harness.ticks(1);
        assertEquals(1, Harness.get(Harness.game(), "rankIndex"));
        Harness.press(Harness.FIRE);
        Harness.ticks(4);
        // Retry (23) on the right reloads level 1 with the click count back at 0.
        assertEquals(23, Display.getCommand(Harness.SOFT_RIGHT));
        Harness.press(Harness.SOFT_RIGHT);
        Harness.ticksUntil(1);
        assertEquals(3, Display.levelRanks[0][0]);
        assertEquals(1, Display.currentLevel);
        assertEquals(0, ScreenBase.elapsedTicks);
    }

    @Test
    public void idolOnTheGroundFailsAndTheLevelRestarts() throws Exception {
        // Three objects with a target of 4; clicking object 1 ends the level as lost, with text 56
        // in the popup and the sweep in state 1.
        Harness.load(1, new int[]{4, 20, 1, 2, 0, 12, 20, 2, 0, 0, 12, 18, 0, 0, 0});
        Harness.click(1);
        Harness.ticks(1);
        assertEquals(3, ScreenBase.screenState);
        assertFalse(ScreenBase.levelWon);
        assertEquals(Display.getText(56), Harness.get(Harness.game(), "popupText"));
        assertEquals(1, Harness.get(PuzzleScreen.class, "sweepState"));
        // Thirty ticks bring the sweep to state 2. The restart after that is paced by real time as
        // well as ticks, so the test sleeps past it before ticking on.
        Harness.ticks(30);
        assertEquals(2, Harness.get(PuzzleScreen.class, "sweepState"));
        Thread.sleep(2100);
        Harness.ticks(3);
        Harness.ticksUntil(1);
        assertEquals(1, ScreenBase.screenState);
        assertEquals(1, Display.currentLevel);
        assertEquals(0, ScreenBase.elapsedTicks);
    }

    @Test
    public void helpInPlayReturnsToTheSameMomentAndMenuLeaves() throws Exception {
        Harness.play(1, 2);
        int[][] before = Harness.objects();
        Object cursorX = Harness.get(Harness.game(), "cursorX");
        // The left soft key in play opens help. Closing it returns to state 2 with the very same
        // objects array and cursor, so the level is not reloaded.
        Harness.press(Harness.SOFT_LEFT);
        Harness.ticks(1);
        assertEquals(Boolean.TRUE, Harness.get(Harness.screens, "helpOpen"));
        Harness.press(Harness.SOFT_RIGHT);
        Harness.ticks(2);
        assertEquals(Boolean.FALSE, Harness.get(Harness.screens, "helpOpen"));
        assertEquals(2, ScreenBase.screenState);
        assertSame(before, Harness.objects());
        assertEquals(cursorX, Harness.get(Harness.game(), "cursorX"));
        assertEquals(36, Display.getCommand(Harness.SOFT_LEFT));
        // The right soft key in play leaves for the menu and drops the game.
        Harness.press(Harness.SOFT_RIGHT);
        Harness.ticks(1);
        assertTrue(Harness.current() instanceof MenuScreen);
        assertNull(Harness.game());
    }

    @Test
    public void helpPagesTypeTheirTextAndTurn() throws Exception {
        Harness.menu();
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.ticks(1);
        // Holds the array reference, so its first entry can be read after five ticks: 5
        // characters, one per tick.
        int[] typed = (int[]) Harness.get(ScreenBase.class, "revealCounts");
        Harness.ticks(5);
        assertEquals(5, typed[0]);
        Harness.paint();
        // Pages 1 to 4 are turned by alternating the left soft key and fire, with menuIndex
        // following the page; one more left soft key on the last page closes help.
        for (int page = 1; page < 5; page++) {
            Harness.press(page % 2 == 0 ? Harness.FIRE : Harness.SOFT_LEFT);
            Harness.ticks(1);
            assertEquals(page, Harness.get(ScreenBase.class, "menuIndex"));
        }
        Harness.press(Harness.SOFT_LEFT);
        Harness.ticks(1);
        assertEquals(Boolean.FALSE, Harness.get(Harness.screens, "helpOpen"));
        assertTrue(Harness.current() instanceof MenuScreen);
    }

    @Test
    public void starWithFireHeldWinsTheLevel() throws Exception {
        Harness.play(1, 3);
        // Star (42) alone does nothing. Pressed while fire is held, it wins at once, and the next
        // tick enters the result state.
        Harness.screens.keyPressed(42);
        Harness.screens.keyReleased(42);
        assertFalse(ScreenBase.levelWon);
        Harness.screens.keyPressed(Harness.FIRE);
        Harness.screens.keyPressed(42);
        Harness.screens.keyReleased(42);
        Harness.screens.keyReleased(Harness.FIRE);
        assertTrue(ScreenBase.levelWon);
        Harness.ticks(1);
        assertEquals(3, ScreenBase.screenState);
    }
}
