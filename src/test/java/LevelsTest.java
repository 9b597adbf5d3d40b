/*
 * Plays every level listed in tools/levels.txt, skipping blank lines and lines starting with #.
 * Each line names a level by two numbers, packed into an id and looked up in
 * PuzzleScreen.LEVEL_IDS to find the world and level to play. The test checks that the opening
 * layout is at rest, then clicks the listed objects. It requires a win in exactly the target
 * count, across exactly 100 levels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileReader;

import org.junit.Test;

/**
 * Every level of tools/levels.txt is played through the game with its listed solution: it must
 * be won with exactly the target number of clicks.
 */
public class LevelsTest {
    @Test
    public void everyLevelIsWonByItsSolution() throws Exception {
        Harness.start();
        BufferedReader in = new BufferedReader(new FileReader("tools/levels.txt"));
        int played = 0;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.startsWith("#") || line.trim().length() == 0) {
                continue;
            }
            // The head holds two numbers and the target, separated by colons or spaces; the third
            // |-part holds the click indices. "2:3 7 | ... | 1 4" gives id 2<<16|3 = 131075,
            // target 7 and clicks 1 and 4.
            String[] parts = line.split("\\|");
            String[] head = parts[0].trim().split("[: ]+");
            int id = (Integer.parseInt(head[0]) << 16) | Integer.parseInt(head[1]);
            int target = Integer.parseInt(head[2]);
            int world = 0, level = 0;
            // If no entry matches, world and level stay 0.
            for (int w = 0; w < 10; w++) {
                for (int l = 0; l < 10; l++) {
                    if (((int[][]) Harness.get(PuzzleScreen.class, "LEVEL_IDS"))[w][l] == id) {
                        world = w + 1;
                        level = l + 1;
                    }
                }
            }
            Harness.play(world, level);
            assertEquals(line, 2, ScreenBase.screenState);
            assertEquals(line, target, ScreenBase.targetValue);
            // Rows are cloned before settling so the loop below can prove the start is at rest: x,
            // y and column 8 must not change.
            int[][] start = copy(Harness.objects(), Harness.objectCount());
            Harness.settle();
            for (int i = 0; i < start.length; i++) {
                assertEquals(line + " object " + i + " rests", start[i][0] + "," + start[i][1] + "," + start[i][8], Harness.objects()[i][0] + "," + Harness.objects()[i][1] + "," + Harness.objects()[i][8]);
            }
            // A level may hold at most 48 objects.
            assertTrue(line + " fits", Harness.objectCount() <= 48);
            String[] clicks = parts[2].trim().split("\\s+");
            for (int i = 0; i < clicks.length; i++) {
                Harness.click(Integer.parseInt(clicks[i]));
            }
            // A landing in the last sub-step of a tick enters the result on the next one.
            Harness.ticks(1);
            assertTrue(line, ScreenBase.levelWon);
            assertEquals(line, 3, ScreenBase.screenState);
            assertEquals(line, target, ScreenBase.elapsedTicks);
            played++;
        }
        assertEquals(100, played);
    }

    /**
     * Clones only the first count rows, each as its own array, so later changes to the game's rows
     * leave the copy intact.
     */
    private static int[][] copy(int[][] objects, int count) {
        int[][] result = new int[count][];
        for (int i = 0; i < count; i++) {
            result[i] = (int[]) objects[i].clone();
        }
        return result;
    }
}
