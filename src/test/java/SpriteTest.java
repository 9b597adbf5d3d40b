/*
 * Checks sprite frame timing, drawing at a pivot and rotated, tweens, outlined fonts and the three
 * background creatures. Drawing goes into images filled with BG, and painted and isPainted count
 * any pixel of another RGB as drawn. start runs the harness once for the whole class.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    /**
     * Background fill; a pixel of any other RGB counts as painted.
     */
    static final int BG = 0xFF00FF;
    /**
     * Pack 15, index 0, in the (pack << 16) | index id scheme.
     */
    static final int SPARK = 15 << 16;

    @BeforeClass
    public static void start() throws Exception {
        Harness.start();
    }

    /** The current frame; no accessor exists. */
    static int frame(Sprite s) throws Exception {
        return ((Integer) Harness.get(s, "frame")).intValue();
    }

    static Image blank(int w, int h) {
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(BG);
        g.fillRect(0, 0, w, h);
        return image;
    }

    /** Count and bounds {minX, minY, maxX, maxY} of the pixels that are not BG. */
    static int[] painted(Image image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] p = new int[w * h];
        image.getRGB(p, 0, w, 0, 0, w, h);
        // Counts start at 0, minimums at the far edge and maximums at -1, so an untouched image
        // gives {0, w, h, -1, -1}.
        int[] r = {0, w, h, -1, -1};
        for (int i = 0; i < p.length; i++) {
            if ((p[i] & 0xFFFFFF) != BG) {
                r[0]++;
                r[1] = Math.min(r[1], i % w);
                r[2] = Math.min(r[2], i / w);
                r[3] = Math.max(r[3], i % w);
                r[4] = Math.max(r[4], i / w);
            }
        }
        return r;
    }

    @Test
    public void animationTiming() throws Exception {
        Sprite loop = new Sprite(Sprite.loadResource(SPARK), true);
        assertEquals(1000, loop.getDuration());
        // Ten frames of 100 ms: 999 ms is frame 9, one more ms wraps to 0, and 100050 ms later the
        // loop sits 50 ms into frame 0.
        loop.update(999);
        assertEquals(9, frame(loop));
        loop.update(1);
        assertEquals(0, frame(loop));
        loop.update(100050);
        assertEquals(0, frame(loop));
        assertFalse(loop.isFinished());
        // setFrame restarts timing at the start of frame 3, so 99 ms keep it there and the 100th
        // ms moves it to 4.
        loop.setFrame(3);
        loop.update(99);
        assertEquals(3, frame(loop));
        loop.update(1);
        assertEquals(4, frame(loop));
        loop.setAnimation(0, -1, false);
        assertEquals(4, frame(loop));

        // A non-looping sprite finishes at 1000 ms and then stays on frame 9.
        Sprite once = new Sprite(Sprite.loadResource(SPARK), false);
        once.update(999);
        assertFalse(once.isFinished());
        once.update(1);
        assertTrue(once.isFinished());
        once.update(5000);
        assertEquals(9, frame(once));
        // This call restarts at frame 0 and needs 2000 ms, two cycles, before it finishes.
        once.setAnimation(0, 2, false);
        assertFalse(once.isFinished());
        assertEquals(0, frame(once));
        once.update(1999);
        assertFalse(once.isFinished());
        once.update(1);
        assertTrue(once.isFinished());
        assertEquals(9, frame(once));
    }

    @Test
    public void drawPutsThePivotAtXY() {
        Object[] data = Sprite.loadResource(SPARK);
        Image art = (Image) ((Object[]) data[0])[0];
        Sprite s = new Sprite(data, true);
        s.setFrame(3);
        // Bounds are the offset from the pivot, then the size: drawn at 40, 20, frame 3 covers x
        // 10 to 21 and y 24 to 39, 12 x 16 pixels.
        assertArrayEquals(new int[]{-30, 4, 12, 16}, s.getFrameBounds(3));
        Image image = blank(64, 64);
        s.draw(image.getGraphics(), 40, 20);
        assertArrayEquals(new int[]{12 * 16, 10, 24, 21, 39}, painted(image));
        int[] got = new int[12 * 16], want = new int[12 * 16];
        image.getRGB(got, 0, 12, 10, 24, 12, 16);
        // Frame 3 of the 12 px wide strip starts at x 36, and the drawn pixels must match it
        // exactly.
        art.getRGB(want, 0, 12, 36, 0, 12, 16);
        assertArrayEquals(want, got);
    }

    @Test
    public void drawRotatedTurnsAboutThePivot() {
        Sprite s = new Sprite(Sprite.loadResource((14 << 16) | 39), true);
        Image image = blank(160, 160);
        // 16384 turns a quarter and 8192 is 45 degrees, so 65536 is a full turn; the result covers
        // x 66 to 93 and y 38 to 121, centred on the pivot.
        s.drawRotated(image.getGraphics(), 80, 80, 16384);
        assertArrayEquals(new int[]{84 * 28, 66, 38, 93, 121}, painted(image));

        image = blank(160, 160);
        s.drawRotated(image.getGraphics(), 80, 80, 8192);
        for (int[] p : new int[][]{{111, 111}, {111, 49}, {42, 42}, {118, 42}, {42, 118}, {118, 118}}) {
            assertFalse("45 degrees, painted at " + p[0] + "," + p[1], isPainted(image, p[0], p[1]));
        }
        // Either turn direction: one diagonal holds the long axis up to 42 px from the pivot.
        assertTrue(isPainted(image, 108, 108) != isPainted(image, 108, 52));
        assertEquals(isPainted(image, 108, 108), isPainted(image, 52, 52));
        int[] r = painted(image);
        for (int i = 1; i < 5; i++) {
            assertEquals("45 degrees, extent", i < 3 ? 41 : 118, r[i], 1);
        }
        // Partly outside the image: clipped, not an error.
        image = blank(160, 160);
        s.drawRotated(image.getGraphics(), 150, 80, 16384);
        // Drawn at x 150, the 28 px wide shape would span 136 to 163; the image keeps 136 to 159,
        // 24 columns of 84 rows.
        assertArrayEquals(new int[]{24 * 84, 136, 38, 159, 121}, painted(image));
    }

    static boolean isPainted(Image image, int x, int y) {
        int[] px = new int[1];
        image.getRGB(px, 0, 1, x, y, 1, 1);
        return (px[0] & 0xFFFFFF) != BG;
    }

    @Test
    public void tweenEasingsHoldAndFinish() throws Exception {
        // Values at steps 0, 5 and 10 of 10 without reverse; reverse gives 100 minus these.
        int[][] expected = {{100, 50, 0}, {100, 75, 0}, {100, 25, 0}, {100, 0, 100}};
        Object[] t = new Object[2];
        // A freshly initialised tween reports done.
        Sprite.initTween(t);
        assertTrue(Sprite.isTweenDone(t));
        for (int easing = 0; easing < 4; easing++) {
            for (int reverse = 0; reverse < 2; reverse++) {
                Sprite.startTween(t, 100, 10, reverse == 1, easing);
                ((int[]) t[1])[1] = 7;
                // Entry 1 of t[1] was set to 7, so every value is shifted by 7; easing 0 is
                // linear, 1 and 2 pass 75 and 25 at the midpoint, and 3 reaches 0 there and
                // returns to 100.
                for (int i = 0; i < 3; i++) {
                    int value = reverse == 1 ? 100 - expected[easing][i] : expected[easing][i];
                    assertEquals("easing " + easing + " reverse " + reverse + " step " + i * 5, 7 + value, Sprite.getTweenValueAt(t, i * 5));
                }
            }
        }
        Sprite.startTween(t, 100, 10, false, 0);
        // Hold is set before the 120 ms sleep, and setting it again changes nothing, so the tween
        // stays at 100 and not done.
        Sprite.setTweenHold(t, true);
        Thread.sleep(120);
        Sprite.setTweenHold(t, true);
        assertEquals(100, Sprite.getTweenValue(t));
        assertFalse(Sprite.isTweenDone(t));
        Sprite.setTweenHold(t, false);
        Sprite.setTweenHold(t, false);
        // After release the value is still at least 90, so the held time did not count.
        assertTrue(Sprite.getTweenValue(t) >= 90);
        Sprite.finishTween(t);
        assertTrue(Sprite.isTweenDone(t));
        assertEquals(0, Sprite.getTweenValue(t));
    }

    @Test
    public void outlinedTextIsWiderAndCentred() {
        Font font = Font.getDefaultFont();
        Object[] plain = Sprite.createFontStyle(font, 0x00FF00, 0x0000FF, false);
        Object[] outlined = Sprite.createFontStyle(font, 0x00FF00, 0x0000FF, true);
        assertEquals(font.getHeight(), Sprite.getFontHeight(plain));
        // The outline adds 2 px to the height and to each string width.
        assertEquals(font.getHeight() + 2, Sprite.getFontHeight(outlined));
        assertEquals(font.stringWidth("MWM"), Sprite.getStringWidth(plain, "MWM"));
        assertEquals(font.stringWidth("MWM") + 2, Sprite.getStringWidth(outlined, "MWM"));

        Image image = blank(200, 60);
        Sprite.drawString(outlined, image.getGraphics(), "MWM", 100, 10, Graphics.HCENTER | Graphics.TOP);
        int[] r = painted(image);
        // Centred on x 100, the leftmost and rightmost painted columns sum to about 200.
        assertEquals(200, r[1] + r[3], 2);
        assertTrue(r[2] >= 10 && r[4] < 10 + Sprite.getFontHeight(outlined));
        int[] p = new int[200 * 60];
        image.getRGB(p, 0, 200, 0, 0, 200, 60);
        int text = 0, outline = 0;
        for (int i = 0; i < p.length; i++) {
            int c = p[i] & 0xFFFFFF;
            text += c == 0x00FF00 ? 1 : 0;
            outline += c == 0x0000FF ? 1 : 0;
            // The leftmost column and top row hold only outline.
            assertTrue(c != 0x00FF00 || i % 200 != r[1] && i / 200 != r[2]);
        }
        assertTrue(text > 0 && outline > 0);
    }

    @Test
    public void creaturesReactAndReturnToIdle() {
        // reset puts all three creatures at set 0 on y maxY, ordered left to right.
        Sprite.reset();
        for (int u = 0; u < 3; u++) {
            assertEquals(0, Sprite.layerSets[u]);
            assertEquals(ScreenBase.maxY, Sprite.layerOffsetY[u]);
            assertTrue(u == 0 || Sprite.layerOffsetX[u] > Sprite.layerOffsetX[u - 1]);
        }
        // A poke, as PuzzleScreen.updateKeyFlags does it.
        Sprite.layerSets[1] = 3;
        // The poke is set by hand: set 3, a random variant below layerTypes[3], and that variant's
        // sprite restarted.
        Sprite.layerVariants[1] = ScreenBase.nextRandom(Sprite.layerTypes[3]);
        Sprite poked = Sprite.layerSprites[1][3][Sprite.layerVariants[1]][Sprite.layerFrames[1]];
        poked.setAnimation(0, 1, false);
        int dir = Sprite.layerFrames[1];
        int x0 = Sprite.layerOffsetX[0];
        // A point 84 px right of creature 0 gives creature 0 set 1, frame 1, and creature 2 set 2,
        // frame 0; the poked creature keeps set 3 and its frame.
        Sprite.track(x0 + 84, 0);
        assertArrayEquals(new int[]{1, 3, 2}, Sprite.layerSets);
        assertArrayEquals(new int[]{1, dir, 0}, Sprite.layerFrames);
        Sprite.track(x0 - 85, 0);
        assertArrayEquals(new int[]{2, 0}, new int[]{Sprite.layerSets[0], Sprite.layerFrames[0]});
        int elapsed = 0;
        // In 50 ms background ticks the poke ends within one tick of its sprite's duration; 5000
        // ms more bring every creature back to set 0.
        while (Sprite.layerSets[1] == 3 && elapsed < 5000) {
            ScreenBase.tickBackground(50);
            elapsed += 50;
        }
        assertTrue(elapsed >= poked.getDuration() && elapsed < poked.getDuration() + 50);
        assertEquals(0, Sprite.layerSets[1]);
        for (int i = 0; i < 100; i++) {
            ScreenBase.tickBackground(50);
        }
        assertArrayEquals(new int[3], Sprite.layerSets);
        Sprite.reset();
    }
}
