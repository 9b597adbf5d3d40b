/*
 * Checks static helpers of Display inside the running program, which Harness starts once before
 * the first test. It covers how key codes map to actions, how commands fill the two soft-key
 * slots, whether transitions match Sprite tweens step by step, and text formatting and spreading
 * positions. The command test saves the program's own soft-key commands and restores them in a
 * finally block, so later tests find the slots as the program left them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class DisplayTest {
    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    @Test
    public void keysMapToKeypadActions() {
        // The arrow and fire codes (up -1, down -2, left -3, right -4, fire -5 in Harness) must
        // give the same actions as digit keys 50, 56, 52, 54 and 53, and each of those digit keys
        // maps to its own code.
        int[] keys = {50, 52, 53, 54, 56, -1, -2, -3, -4, -5};
        int[] actions = {50, 52, 53, 54, 56, 50, 56, 52, 54, 53};
        for (int i = 0; i < keys.length; i++) {
            assertEquals("key " + keys[i], actions[i], Display.getGameAction(keys[i]));
        }
        // Other digits, command ids, both soft-key codes and extremes such as Integer.MIN_VALUE
        // must all give 0.
        int[] others = {48, 49, 51, 55, 57, 9, 14, 15, 23, 36, 99, 0, 42, -6, -8, Integer.MIN_VALUE};
        for (int key : others) {
            assertEquals("key " + key, 0, Display.getGameAction(key));
        }
    }

    @Test
    public void commandsFillTheSoftKeySlots() {
        int left = Display.getCommand(-6), right = Display.getCommand(-7);
        try {
            Display.clearCommands();
            // With 0 as the second argument a command takes the first free slot, left then right,
            // and a third such command is dropped; 1 and 3 place a command in the left and right
            // slot directly, overwriting what is there.
            Display.addCommand(9, 0);
            Display.addCommand(14, 0);
            Display.addCommand(15, 0);
            assertArrayEquals(new int[]{9, 14}, slots());
            Display.addCommand(23, 1);
            Display.addCommand(36, 3);
            assertArrayEquals(new int[]{23, 36}, slots());
            Display.clearCommands();
            assertArrayEquals(new int[]{-1, -1}, slots());
            Display.addCommand(14, 3);
            Display.addCommand(9, 0);
            assertArrayEquals(new int[]{9, 14}, slots());
        } finally {
            Display.clearCommands();
            Display.addCommand(left, 1);
            Display.addCommand(right, 3);
        }
    }

    static int[] slots() {
        return new int[]{Display.getCommand(-6), Display.getCommand(-7)};
    }

    @Test
    public void transitionsStepLikeTweens() {
        // A handle of -1 asks for a new transition, so two such calls give different handles;
        // passing an existing handle reuses it.
        int h = Display.startTransition(-1, 100, 10, false, 0);
        assertNotEquals(h, Display.startTransition(-1, 100, 10, false, 0));
        Display.updateTransition(h);
        assertEquals(h, Display.startTransition(h, 100, 10, false, 0));
        assertEquals(100, Display.getTransitionValue(h));
        Object[] t = new Object[2];
        Sprite.initTween(t);
        // For four easings and both directions, the transition must equal a Sprite tween started
        // with the same arguments at every step. Steps 11 and 12 are compared with step 10, and
        // isTransitionDone turns true from step 10 on.
        for (int easing = 0; easing < 4; easing++) {
            for (int reverse = 0; reverse < 2; reverse++) {
                Display.startTransition(h, 100, 10, reverse == 1, easing);
                Sprite.startTween(t, 100, 10, reverse == 1, easing);
                for (int step = 0; step < 13; step++) {
                    String at = "easing " + easing + " reverse " + reverse + " step " + step;
                    assertEquals(at, Sprite.getTweenValueAt(t, Math.min(step, 10)), Display.getTransitionValue(h));
                    assertEquals(at, step >= 10, Display.isTransitionDone(h));
                    Display.updateTransition(h);
                }
            }
        }
    }

    @Test
    public void textsAndPositions() {
        String[] args = {"a", "b"};
        // A % followed by a digit takes that argument, so "%1-%0" gives "b-a". A % before a
        // non-digit, an index past the arguments (%2 with two of them) or a trailing % stays as
        // written.
        assertEquals("b-a", Display.formatText("%1-%0", args));
        assertEquals("%x %2 5% %", Display.formatText("%x %2 5% %", args));
        assertEquals("Level 2-3", Display.getLevelName(2, 3));
        assertEquals("Menu", Display.getText(9));
        assertEquals("", Display.getText(10));
        // One item sits at 0; three items over 448 are spaced evenly at 0, 224 and 448, touching
        // both ends.
        assertArrayEquals(new int[]{0}, Display.spreadPositions(1, 100));
        assertArrayEquals(new int[]{0, 224, 448}, Display.spreadPositions(3, 448));
    }
}
