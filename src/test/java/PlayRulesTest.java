/*
 * Checks the play rules through the test harness. Each test loads a level as five values per
 * object plus a target, drives clicks, key presses, cursor moves and ticks, and then reads object
 * rows, statics and private fields. In each object row, columns 0 and 1 are x and y in pixels, 6
 * and 7 are width and height, and 8 is a state: 6 after a break, 1 for an untouched object. setUp
 * restarts the harness and selects world 1, level 2 before every test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules that play rests on: the level stream, the object types, icons, physics, creatures,
 * ranks, HUD messages and hints, and the text wrapper.
 */
public class PlayRulesTest {
    @Before
    public void setUp() throws Exception {
        Harness.start();
        Display.currentWorld = 1;
        Display.currentLevel = 2;
    }

    @Test
    public void levelStreamGivesShapesRotationGroupsAndTarget() throws Exception {
        // Each object is x, y, type, shape and flags, and the target 7 is the first argument;
        // eight objects use shapes 0 to 6 in order, then shape 2 with flag 1.
        Harness.load(7, new int[]{6, 20, 3, 0, 0, 8, 20, 3, 1, 0, 12, 20, 3, 2, 0x10, 18, 20, 3, 3, 0, 26, 20, 3, 4, 0x20,
                36, 18, 3, 5, 0x10, 42, 18, 3, 6, 0, 52, 16, 3, 2, 1});
        // Shapes 0 to 4 are bars one to five 28 px units long, and shapes 5 and 6 are two units
        // tall; flag 1 turns the last object's 84 x 28 into 28 x 84.
        int[][] sizes = {{28, 28}, {56, 28}, {84, 28}, {112, 28}, {140, 28}, {56, 56}, {112, 56}, {28, 84}};
        for (int i = 0; i < sizes.length; i++) {
            assertEquals("width " + i, sizes[i][0], Harness.objects()[i][6]);
            assertEquals("height " + i, sizes[i][1], Harness.objects()[i][7]);
        }
        // Grid values count 14 px half units: x 6 gives 84 and y 18 gives 252.
        assertEquals(6 * 14, Harness.objects()[0][0]);
        assertEquals(18 * 14, Harness.objects()[5][1]);
        // Groups hold object indices: flag 0x10 puts objects 2 and 5 in group 0, and flag 0x20
        // puts object 4 in group 1.
        int[][] groups = (int[][]) Harness.get(PuzzleScreen.class, "groups");
        assertArrayEquals(new int[]{2, 5}, groups[0]);
        assertArrayEquals(new int[]{4}, groups[1]);
        assertEquals(7, ScreenBase.targetValue);
        // A stream cut before its target keeps the default of 50.
        Harness.set(Harness.game(), "levelData", new byte[]{1, 6, 20, 3, 0, 0});
        // The replacement bytes are a count of 1 and one object with no target byte after it;
        // pending state 0 plus one tick makes the game read them.
        Harness.game().setPendingState(0);
        Harness.ticks(1);
        assertEquals(50, ScreenBase.targetValue);
    }

    @Test
    public void eachObjectTypeActsOnItsClick() throws Exception {
        // Types as the steps below use them: 4 chain, 2 plain, 3 stone, 6 split, 7 linked, 8
        // shrink, 9 grow, 5 fragile, 10 blink; indices run from 0 to 16 in stream order.
        Harness.load(9, new int[]{
                6, 20, 4, 0, 0, 8, 20, 4, 0, 0, 10, 20, 2, 0, 0, 4, 20, 3, 0, 0,
                14, 20, 6, 1, 0,
                20, 20, 7, 0, 0x10, 24, 20, 7, 0, 0x10, 28, 20, 7, 0, 0,
                32, 20, 8, 2, 0,
                42, 20, 9, 0, 0, 44, 20, 3, 0, 0,
                50, 20, 2, 0, 0, 50, 18, 5, 0, 0,
                56, 20, 10, 0, 0,
                62, 20, 5, 0, 0, 62, 18, 2, 0, 0, 62, 16, 3, 0, 0});
        // Chain: both chain blocks and the plain block they touch break; the stone does not.
        Harness.click(0);
        assertEquals(6, Harness.objects()[1][8]);
        assertEquals(6, Harness.objects()[2][8]);
        // Stone 3 at x 4 touches block 0's left edge, yet it stays untouched.
        assertEquals(1, Harness.objects()[3][8]);
        // Stone: no click is counted.
        Harness.click(3);
        // elapsedTicks counts clicks here: the chain click made it 1 and the stone click left it
        // at 1.
        assertEquals(1, ScreenBase.elapsedTicks);
        // Split: a 2x1 block leaves two single cells.
        int count = Harness.objectCount();
        Harness.click(4);
        assertEquals(count + 2, Harness.objectCount());
        // Block 4 spans 196 to 252, and its two 28 px pieces are appended at 196 and 224.
        assertEquals(196, Harness.objects()[count][0]);
        assertEquals(224, Harness.objects()[count + 1][0]);
        assertEquals(28, Harness.objects()[count + 1][6]);
        // Linked: hovering one shows a trail to each other member of its group.
        Harness.set(Harness.game(), "cursorX", new Integer(20 * 14 + 14));
        Harness.set(Harness.game(), "cursorY", new Integer(20 * 14 + 14));
        Harness.paint();
        Harness.ticks(3);
        assertEquals(1, Harness.get(PuzzleScreen.class, "trailCount"));
        // The group breaks together, an ungrouped one stays.
        Harness.click(5);
        assertEquals(6, Harness.objects()[6][8]);
        assertEquals(1, Harness.objects()[7][8]);
        // Shrink: one cell, centred, then the next click breaks it.
        Harness.click(8);
        // The shrink block spans 448 to 532 with centre 490, so one 28 px cell about that centre
        // starts at 476.
        assertEquals(32 * 14 + 28, Harness.objects()[8][0]);
        assertEquals(28, Harness.objects()[8][6]);
        Harness.click(8);
        assertEquals(6, Harness.objects()[8][8]);
        // Grow: 2x2 about the bottom centre, pushing the stone on its right.
        Harness.click(9);
        // The grow block keeps its bottom at 308 and its centre at 602, so at 56 x 56 it sits at x
        // 574, y 252, and the stone's left edge moves from 616 to 630.
        assertEquals(42 * 14 - 14, Harness.objects()[9][0]);
        assertEquals(56, Harness.objects()[9][6]);
        assertEquals(252, Harness.objects()[9][1]);
        assertEquals(44 * 14 + 14, Harness.objects()[10][0]);
        // Fragile: falls to the ground and breaks there.
        Harness.click(11);
        assertEquals(6, Harness.objects()[12][8]);
        // Blink: clickable though mostly hidden.
        Harness.click(13);
        assertEquals(6, Harness.objects()[13][8]);
        // A stone landing on a fragile block breaks it and falls on to the ground.
        Harness.click(15);
        assertEquals(6, Harness.objects()[14][8]);
        // Stone 16 ends on the ground row at y 280; the nine counted clicks were on objects 0, 4,
        // 5, 8 twice, 9, 11, 13 and 15.
        assertEquals(280, Harness.objects()[16][1]);
        assertEquals(9, ScreenBase.elapsedTicks);
    }

    @Test
    public void freezeIconStopsPhysicsAndGrowIconGrowsTheIdol() throws Exception {
        Harness.load(2, new int[]{10, 20, 2, 0, 4, 10, 18, 3, 0, 0, 20, 20, 2, 0, 6, 30, 20, 0, 0, 0});
        int[] top = Harness.objects()[1];
        int[] ground = Harness.objects()[0];
        Harness.set(Harness.game(), "cursorX", new Integer(ground[0] + 14));
        Harness.set(Harness.game(), "cursorY", new Integer(ground[1] + 14));
        Harness.press(Harness.FIRE);
        // Pressing fire over block 0, which carries flag 4, starts a 5000 freeze timer.
        assertEquals(5000, Harness.get(PuzzleScreen.class, "freezeTimer"));
        Harness.ticks(90);
        // After 90 ticks the stone above is still at 252; by 110 ticks it has dropped one row to
        // 280.
        assertEquals(252, top[1]);
        Harness.ticks(20);
        assertEquals(280, top[1]);
        Harness.click(2);
        int[] idol = Harness.objects()[3];
        // Flag 6 on block 2 grows idol object 3 (x 420 to 448) to 56 x 56 about its centre 434,
        // which gives x 406.
        assertEquals(30 * 14 - 14, idol[0]);
        assertEquals(56, idol[6]);
        assertEquals(56, idol[7]);
    }

    @Test
    public void planksTipSlideCarryAndLand() throws Exception {
        // A plank on two stones carries a stone; without its right support it tips right.
        Harness.load(1, new int[]{10, 20, 3, 0, 0, 14, 20, 2, 0, 0, 10, 18, 3, 2, 0, 12, 16, 3, 0, 0});
        Harness.set(Harness.game(), "cursorX", new Integer(14 * 14 + 14));
        Harness.set(Harness.game(), "cursorY", new Integer(20 * 14 + 14));
        Harness.press(Harness.FIRE);
        boolean tipped = false, carried = false, fell = false;
        // Tipping, carrying and falling are passing states, so every tick is sampled and each flag
        // records that its state was seen.
        for (int i = 0; i < 200; i++) {
            Harness.ticks(1);
            tipped |= Harness.objects()[2][8] == 3;
            carried |= Harness.objects()[3][8] == 3;
            fell |= Harness.objects()[2][8] == 0;
        }
        assertTrue(tipped && carried && fell);
        int[] plank = Harness.objects()[2];
        // 308 is the bottom of row 20 (20 * 14 + 28), so the plank lies on the ground, right of
        // its start at 140, in state 1.
        assertEquals(308, plank[1] + plank[7]);
        assertTrue(plank[0] > 140);
        assertEquals(1, plank[8]);
    }

    @Test
    public void creaturesReactToPokesAndBreaks() throws Exception {
        Harness.load(1, new int[]{10, 20, 2, 0, 0, 30, 20, 3, 0, 0});
        Harness.set(Harness.game(), "cursorX", new Integer(Sprite.layerOffsetX[0]));
        Harness.set(Harness.game(), "cursorY", new Integer(280));
        Harness.press(Harness.FIRE);
        assertEquals(3, Sprite.layerSets[0]);
        // Breaking block 0 sends creatures 1 and 2 to set 2 at frame 0, while the poked creature
        // keeps set 3; 20 ticks later creatures 0 and 1 are back at set 0.
        Harness.click(0);
        assertEquals(3, Sprite.layerSets[0]);
        assertTrue(Sprite.layerSets[1] == 2 && Sprite.layerSets[2] == 2);
        assertEquals(0, Sprite.layerFrames[1]);
        Harness.ticks(20);
        assertEquals(0, Sprite.layerSets[0]);
        assertEquals(0, Sprite.layerSets[1]);
    }

    @Test
    public void ranksNestByThresholdsAndTheBestIsKept() throws Exception {
        PuzzleScreen game = Harness.play(1, 2);
        Display.levelRanks[0][1] = 0;
        ScreenBase.targetValue = 3;
        // With target 3, clicks of 3, 5, 7 and 8 give ranks 3, 2, 1 and 0; level 2 of world 1 is
        // stored at levelRanks[0][1].
        int[] clicks = {3, 5, 7, 8};
        for (int rank = 3; rank >= 0; rank--) {
            ScreenBase.levelWon = true;
            ScreenBase.elapsedTicks = clicks[3 - rank];
            game.updateRank(rank == 3);
            assertEquals(rank, Harness.get(game, "rankIndex"));
            // With true the stored rank stays 0; with false rank 2 is stored, and the worse ranks
            // 1 and 0 then leave it at 2.
            assertEquals(rank == 3 ? 0 : 2, Display.levelRanks[0][1]);
            if (rank == 2) {
                Display.levelRanks[0][1] = 2;
            }
        }
        ScreenBase.levelWon = false;
        ScreenBase.elapsedTicks = 0;
        game.updateRank(false);
        assertEquals(0, Harness.get(game, "rankIndex"));
    }

    @Test
    public void messagesTimeOutAndHintsShowOncePerRun() throws Exception {
        PuzzleScreen game = Harness.play(1, 2);
        Harness.ticks(30);
        game.showMessage(74, 0);
        // The timeout is 3000 plus 50 per character, so a 20-character text gets 4000.
        assertEquals(3000 + Display.getText(74).length() * 50, Harness.get(game, "messageTimer"));
        Object[] slide = (Object[]) Harness.get(game, "layoutData");
        Sprite.finishTween(slide);
        game.showMessage(75, 0);
        // A timer of 1 runs out on the next tick and sets flag 0 in slide[0]; once that slide is
        // finished, the next tick clears the text.
        Harness.set(game, "messageTimer", new Integer(1));
        Harness.ticks(1);
        assertTrue(((boolean[]) slide[0])[0]);
        Sprite.finishTween(slide);
        Harness.ticks(1);
        assertNull(Harness.get(game, "messageText"));

        // Fresh arrays reset the once-per-run record: 26 type entries and 6 icon entries.
        ScreenBase.typeHintShown = new boolean[26];
        ScreenBase.iconHintShown = new boolean[6];
        game.setPendingHints(4, 2);
        game.updateButtons(0);
        // A pending hint for type 4 shows message 69 and marks type 4, so the same request after
        // clearing shows nothing.
        assertEquals(69, Harness.get(game, "messageId"));
        assertTrue(ScreenBase.typeHintShown[4]);
        game.clearMessageText();
        game.setPendingHints(4, 2);
        game.updateButtons(0);
        assertNull(Harness.get(game, "messageText"));
        ScreenBase.introShown = false;
        // With introShown false, message 65 appears only on its first request.
        game.showMessage(65, 0);
        game.clearMessageText();
        game.showMessage(65, 0);
        assertNull(Harness.get(game, "messageText"));
    }

    @Test
    public void textWrapsAtSpacesMarkersAndBreakChars() throws Exception {
        Harness.start();
        Method wrap = ScreenBase.class.getDeclaredMethod("wrapText", new Class[]{String.class, Object[].class, int.class});
        wrap.setAccessible(true);
        Object[] style = ScreenBase.fontStyle;
        int width = Sprite.getStringWidth(style, "aaaa bbbb");
        // The Java literal backslash-backslash-n is a backslash and an n, a two-character marker
        // that forces the break before dd.
        String[] lines = (String[]) wrap.invoke(null, new Object[]{"aaaa bbbb cccc\\ndd", style, new Integer(width)});
        assertArrayEquals(new String[]{"aaaa bbbb", "cccc", "dd"}, lines);
        lines = (String[]) wrap.invoke(null, new Object[]{"www.example/path", style, new Integer(Sprite.getStringWidth(style, "www.exam"))});
        assertEquals("www.", lines[0]);
        lines = (String[]) wrap.invoke(null, new Object[]{"", style, new Integer(10)});
        assertArrayEquals(new String[]{""}, lines);
        // The outline takes two pixels of the width.
        lines = (String[]) wrap.invoke(null, new Object[]{"aaaa bbbb", style, new Integer(width - 1)});
        assertEquals(2, lines.length);
        assertFalse(lines[0].endsWith(" "));
    }
}
