import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Animated sprite with the sprite-data cache, the tweens, the font styles, the rank table and the
 * three foreground creature layers.
 *
 * <p>An animation is an Object[] of its Image and an int[] with seven values per frame: x, y,
 * width and height in the image, pivot x and y, and duration in ms.</p>
 */
public final class Sprite {
    /**
     * Rank thresholds by world and level; a level's target plus 0, 2 and 4 clicks earn 3, 2 and 1.
     */
    public static int[][][] defaultTable = new int[10][10][];
    /**
     * The creature animations that reset loaded.
     */
    public static Object[] layerData;
    /**
     * Creature sprites by unit, state, variant and direction (0 left, 1 right).
     */
    public static Sprite[][][][] layerSprites;
    public static int[] layerSets;
    public static int[] layerVariants;
    public static int[] layerFrames;
    public static int[] layerOffsetX;
    public static int[] layerOffsetY;
    /**
     * Variant count by creature state: 0 idle, 1 a break near, 2 a break far, 3 poked.
     */
    public static int[] layerTypes;
    /**
     * World x where the levels stand, over which the creatures are spread.
     */
    private static final int LAYER_LEFT = 84;
    private static final int LAYER_WIDTH = 448;
    /**
     * A shared empty animation with no image and no frames: value gives 0, draw skips and update
     * stops at once.
     */
    private static final Object[] EMPTY = {null, new int[0]};
    private static Hashtable cache = new Hashtable();

    private Object[] animations;
    private int animation;
    private int frame;
    private int frameTime;
    private int loops;
    private boolean finished;

    static {
        for (int world = 0; world < 10; world++) {
            for (int level = 0; level < 10; level++) {
                // Every level gets its own array, so changing one level's thresholds leaves the
                // others as they are.
                defaultTable[world][level] = new int[]{0, -2, -4};
            }
        }
    }

    /**
     * Starts animation 0, looping for ever when loop is set, else playing once.
     */
    public Sprite(Object[] animations, boolean loop) {
        this.animations = animations;
        // Loops -1 repeats for ever; 1 plays once and stops on the last frame.
        setAnimation(0, loop ? -1 : 1, true);
    }

    /**
     * Returns the animation of one sprite resource, wrapped in an array.
     */
    public static Object[] loadResource(int id) {
        return new Object[]{loadAnimation(id)};
    }

    /**
     * Returns one animation per id; -1 gives an empty animation that draws nothing.
     */
    public static Object[] loadResources(int[] ids) {
        Object[] result = new Object[ids.length];
        for (int i = 0; i < ids.length; i++) {
            result[i] = loadAnimation(ids[i]);
        }
        return result;
    }

    /**
     * Empties the animation cache; existing sprites keep their data.
     */
    public static void clearCache() {
        cache.clear();
    }

    /**
     * Decodes a resource: frame count, seven shorts per frame, then the PNG bytes.
     */
    private static Object[] loadAnimation(int id) {
        Integer key = new Integer(id);
        Object[] result = (Object[]) cache.get(key);
        // Failed and empty resources are cached as EMPTY too, so they are not read again until
        // clearCache.
        if (result == null) {
            result = EMPTY;
            byte[] data = id == -1 ? null : ResourceCache.get(id);
            if (data != null && data.length > 0) {
                try {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                    // The frame count is one unsigned byte, so at most 255 frames. Each value is a
                    // signed short.
                    int[] frames = new int[in.readUnsignedByte() * 7];
                    for (int i = 0; i < frames.length; i++) {
                        frames[i] = in.readShort();
                    }
                    // The PNG follows the header: 3 frames take 1 + 21 * 2 = 43 bytes, so the
                    // image starts at offset 43.
                    int offset = 1 + frames.length * 2;
                    result = new Object[]{Image.createImage(data, offset, data.length - offset), frames};
                } catch (Exception e) {
                    result = EMPTY;
                }
            }
            cache.put(key, result);
        }
        return result;
    }

    /**
     * Picks an animation played loops times (-1 for ever). Without restart, a running animation
     * of the same index goes on where it is.
     */
    public void setAnimation(int index, int loops, boolean restart) {
        // A finished animation always restarts, even for the same index without restart.
        if (restart || index != animation || finished) {
            frame = 0;
            frameTime = 0;
            finished = false;
        }
        animation = index;
        // Loops 0 never counts down, so it plays like -1.
        this.loops = loops;
    }

    public int getAnimation() {
        return animation;
    }

    public int getAnimationCount() {
        return animations.length;
    }

    public void setFrame(int frame) {
        this.frame = frame;
        frameTime = 0;
    }

    /**
     * Advances by frame durations; a finite play stops on its last frame.
     */
    public void update(int ms) {
        int[] frames = frames();
        if (finished || frames.length == 0) {
            return;
        }
        frameTime += ms;
        // A 0 ms duration counts as 1 so the loop always ends. A large ms can pass several frames
        // in one call.
        while (frameTime >= Math.max(frames[frame * 7 + 6], 1)) {
            frameTime -= Math.max(frames[frame * 7 + 6], 1);
            if (++frame * 7 >= frames.length) {
                // Each wrap uses up one play. On the last play the sprite stays on its final
                // frame.
                if (loops > 0 && --loops == 0) {
                    frame--;
                    finished = true;
                    return;
                }
                frame = 0;
            }
        }
    }

    public boolean isFinished() {
        return finished;
    }

    /**
     * Returns the summed frame durations of the current animation.
     */
    public int getDuration() {
        int[] frames = frames();
        int duration = 0;
        for (int i = 6; i < frames.length; i += 7) {
            // Raw durations are summed, so 0 ms frames add nothing here, though update counts them
            // as 1 ms.
            duration += frames[i];
        }
        return duration;
    }

    public int getWidth() {
        return value(frame, 2);
    }

    public int getHeight() {
        return value(frame, 3);
    }

    public int getOffsetX() {
        return value(frame, 4);
    }

    public int getOffsetY() {
        return value(frame, 5);
    }

    /**
     * Returns {-pivotX, -pivotY, width, height} of a frame of the current animation.
     */
    public int[] getFrameBounds(int frame) {
        return new int[]{-value(frame, 4), -value(frame, 5), value(frame, 2), value(frame, 3)};
    }

    /**
     * Draws the current frame with its pivot at x, y.
     */
    public void draw(Graphics g, int x, int y) {
        // Zero width means no such frame or an empty animation, and nothing is drawn.
        if (value(frame, 2) > 0) {
            g.drawRegion(image(), value(frame, 0), value(frame, 1), value(frame, 2), value(frame, 3), 0, x - value(frame, 4), y - value(frame, 5), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the current frame turned clockwise about its pivot, which lands on x, y. The angle is
     * in 1/65536 turns, so 16384 is a quarter turn.
     */
    public void drawRotated(Graphics g, int x, int y, int angle) {
        int w = value(frame, 2), h = value(frame, 3);
        if (w <= 0) {
            return;
        }
        int px = value(frame, 4), py = value(frame, 5);
        int[] source = new int[w * h];
        // The frame's pixels are copied on every call; nothing is kept between draws.
        image().getRGB(source, 0, w, value(frame, 0), value(frame, 1), w, h);
        // angle & 0xFFFF wraps any angle into one turn; 16384 gives PI / 2.
        double turn = (angle & 0xFFFF) * Math.PI / 32768;
        double cos = Math.cos(turn), sin = Math.sin(turn);
        // Bounds of the turned corners, relative to the pivot.
        double minX = 0, minY = 0, maxX = 0, maxY = 0;
        for (int corner = 0; corner < 4; corner++) {
            // Corners 0 to 3 are top-left, top-right, bottom-left and bottom-right, taken relative
            // to the pivot.
            int cx = ((corner & 1) == 0 ? 0 : w) - px, cy = ((corner & 2) == 0 ? 0 : h) - py;
            // With y pointing down this turns clockwise on screen. Example: a 20 x 10 frame with
            // pivot 0, 0 at a quarter turn spans x -10 to 0 and y 0 to 20.
            double rx = cx * cos - cy * sin, ry = cx * sin + cy * cos;
            minX = corner == 0 ? rx : Math.min(minX, rx);
            maxX = corner == 0 ? rx : Math.max(maxX, rx);
            minY = corner == 0 ? ry : Math.min(minY, ry);
            maxY = corner == 0 ? ry : Math.max(maxY, ry);
        }
        // Rounds to the nearest pixel: left -10, top 0, width 10 and height 20 for the example.
        int left = (int) Math.floor(minX + 0.5), top = (int) Math.floor(minY + 0.5);
        int width = (int) Math.floor(maxX + 0.5) - left, height = (int) Math.floor(maxY + 0.5) - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] target = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int column = 0; column < width; column++) {
                // Each target pixel centre is turned back into the source frame.
                double rx = left + column + 0.5, ry = top + row + 0.5;
                // The inverse turn gives every target pixel at most one source pixel, so no gaps
                // open between pixels.
                int sx = (int) Math.floor(rx * cos + ry * sin + px);
                int sy = (int) Math.floor(ry * cos - rx * sin + py);
                // Pixels outside the frame stay 0, which is fully transparent with alpha
                // processing on.
                if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
                    target[row * width + column] = source[sy * w + sx];
                }
            }
        }
        g.drawImage(Image.createRGBImage(target, width, height, true), x + left, y + top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns a sprite with the same data and its own animation state.
     */
    public Sprite copy() {
        // The copy starts its animation from frame 0, with the loops the original has left.
        Sprite sprite = new Sprite(animations, loops == -1);
        sprite.setAnimation(animation, loops, true);
        return sprite;
    }

    /**
     * Drops the animation data; the sprite draws nothing afterwards.
     */
    public void dispose() {
        // EMPTY keeps every later call working without a null check.
        animations = new Object[]{EMPTY};
        animation = 0;
        frame = 0;
    }

    private int[] frames() {
        return (int[]) ((Object[]) animations[animation])[1];
    }

    private Image image() {
        return (Image) ((Object[]) animations[animation])[0];
    }

    /**
     * One value of a frame of the current animation; 0 when there is no such frame.
     */
    private int value(int frame, int index) {
        int[] frames = frames();
        // A frame past the end gives 0, so sizes and pivots read 0 and draw does nothing.
        return frame * 7 + index < frames.length ? frames[frame * 7 + index] : 0;
    }

    /**
     * Prepares a tween record: t[0] holds the flags reverse, started and held; t[1] the distance,
     * base, steps, easing, held step and start time.
     */
    public static void initTween(Object[] t) {
        t[0] = new boolean[3];
        t[1] = new int[6];
    }

    /**
     * Runs the value from distance to 0, or 0 to distance when reverse, in steps of 50 ms. Easing
     * 0 is linear, 1 ease-in, 2 ease-out and 3 an arc that rises to distance and returns to 0. The
     * base is reset to 0.
     */
    public static void startTween(Object[] t, int distance, int steps, boolean reverse, int easing) {
        boolean[] flags = (boolean[]) t[0];
        int[] values = (int[]) t[1];
        flags[0] = reverse;
        flags[1] = true;
        flags[2] = false;
        values[0] = distance;
        values[1] = 0;
        values[2] = steps;
        values[3] = easing;
        // The start time is kept as an int. The int subtraction in tweenStep still gives the right
        // span when the clock passes the int range.
        values[5] = (int) System.currentTimeMillis();
    }

    public static int getTweenValue(Object[] t) {
        return getTweenValueAt(t, tweenStep(t));
    }

    /**
     * Returns the base plus the value at a step.
     */
    public static int getTweenValueAt(Object[] t, int step) {
        int[] values = (int[]) t[1];
        return values[1] + easeValue(values[0], values[2], step, ((boolean[]) t[0])[0], values[3]);
    }

    /**
     * True once the last step is reached, and for a tween never started.
     */
    public static boolean isTweenDone(Object[] t) {
        return !((boolean[]) t[0])[1] || tweenStep(t) >= ((int[]) t[1])[2];
    }

    public static void finishTween(Object[] t) {
        int[] values = (int[]) t[1];
        // Sets the held step and backdates the start, so the last step is returned both while held
        // and while running.
        values[4] = values[2];
        values[5] = (int) System.currentTimeMillis() - values[2] * 50;
    }

    /**
     * Freezes the step while hold is set; the time held is not counted.
     */
    public static void setTweenHold(Object[] t, boolean hold) {
        boolean[] flags = (boolean[]) t[0];
        int[] values = (int[]) t[1];
        // Only a change of hold acts; calling again with the same value does nothing.
        if (hold && !flags[2]) {
            values[4] = tweenStep(t);
        } else if (!hold && flags[2]) {
            // The start is backdated by the held steps, so the time spent held is skipped.
            values[5] = (int) System.currentTimeMillis() - values[4] * 50;
        }
        flags[2] = hold;
    }

    private static int tweenStep(Object[] t) {
        int[] values = (int[]) t[1];
        // Capped at steps; a negative step is clamped in easeValue.
        int step = ((boolean[]) t[0])[2] ? values[4] : ((int) System.currentTimeMillis() - values[5]) / 50;
        return Math.min(step, values[2]);
    }

    /**
     * The value rule shared with Display's transitions, for a step of steps.
     */
    static int easeValue(int distance, int steps, int step, boolean reverse, int easing) {
        // No steps means the end value at once: distance with reverse, 0 without.
        if (steps <= 0) {
            return reverse ? distance : 0;
        }
        step = Math.max(0, Math.min(step, steps));
        // long keeps d * p * p and 4 * d * p * (n - p) from overflowing int.
        long d = distance, n = steps, p = step;
        long value;
        switch (easing) {
            case 1:
                value = d * p * p / (n * n);
                break;
            case 2:
                value = d - d * (n - p) * (n - p) / (n * n);
                break;
            case 3:
                value = 4 * d * p * (n - p) / (n * n);
                break;
            default:
                value = d * p / n;
                break;
        }
        // Example: distance 100, 10 steps, step 5. Without reverse, linear gives 50, ease-in 75,
        // ease-out 25 and the arc 0. With reverse they give 50, 25, 75 and 100.
        return (int) (reverse ? value : distance - value);
    }

    /**
     * Makes a system-font style: slot 6 holds the outline flag, 7 the text colour, outline colour
     * and glyph spacing, 8 the font, and 9 no bitmap font.
     */
    public static Object[] createFontStyle(Font font, int color, int outlineColor, boolean outline) {
        Object[] style = new Object[10];
        style[6] = new boolean[]{outline};
        // Glyph spacing is 0, and slots 0 to 5 and 9 stay null, so getCharIndex always gives 0 for
        // these styles.
        style[7] = new int[]{color, outlineColor, 0};
        style[8] = font;
        return style;
    }

    /**
     * The font height, plus 2 with an outline.
     */
    public static int getFontHeight(Object[] style) {
        // The 2 extra pixels hold the one-pixel outline on each side.
        return ((Font) style[8]).getHeight() + (((boolean[]) style[6])[0] ? 2 : 0);
    }

    /**
     * The text width, plus 2 with an outline.
     */
    public static int getStringWidth(Object[] style, String s) {
        return ((Font) style[8]).stringWidth(s) + (((boolean[]) style[6])[0] ? 2 : 0);
    }

    /**
     * Draws text at a MIDP anchor; with an outline, the outline colour is drawn one pixel around
     * it first.
     */
    public static void drawString(Object[] style, Graphics g, String s, int x, int y, int anchor) {
        int[] colors = (int[]) style[7];
        boolean outline = ((boolean[]) style[6])[0];
        if ((anchor & Graphics.HCENTER) != 0) {
            // Anchors are applied here against the padded size, and the text is then drawn TOP |
            // LEFT. Only HCENTER, RIGHT and BOTTOM move it.
            x -= getStringWidth(style, s) >> 1;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= getStringWidth(style, s);
        }
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= getFontHeight(style);
        }
        g.setFont((Font) style[8]);
        if (outline) {
            g.setColor(colors[1]);
            // Eight copies at offsets 0 to 2 form a ring, and the text then goes in the centre,
            // one pixel in.
            for (int i = 0; i < 9; i++) {
                if (i != 4) {
                    g.drawString(s, x + i % 3, y + i / 3, Graphics.TOP | Graphics.LEFT);
                }
            }
            x++;
            y++;
        }
        g.setColor(colors[0]);
        g.drawString(s, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Maps a char to its glyph through the style's character set in slot 4; 0 when not there.
     */
    public static int getCharIndex(Object[] style, char ch) {
        int index = style[4] == null ? -1 : ((String) style[4]).indexOf(ch);
        // With no set, or a char not in it, the glyph is 0.
        return index < 0 ? 0 : index;
    }

    /**
     * Puts the three creatures idle on the ground line, spread over the levels' stretch, building
     * their tables first when they were released.
     */
    public static void reset() {
        // The tables are built once; later calls only put the creatures back in place.
        if (layerSprites == null) {
            layerTypes = new int[]{1, 2, 2, 2};
            int[] ids = new int[14];
            for (int i = 0; i < ids.length; i++) {
                // Pack 17, entries 0 to 13.
                ids[i] = (17 << 16) | i;
            }
            layerData = loadResources(ids);
            layerSprites = new Sprite[3][4][][];
            for (int unit = 0; unit < 3; unit++) {
                for (int state = 0; state < 4; state++) {
                    layerSprites[unit][state] = new Sprite[layerTypes[state]][2];
                    for (int variant = 0; variant < layerTypes[state]; variant++) {
                        for (int dir = 0; dir < 2; dir++) {
                            // State 0 takes entries 0 and 1. The other states take 2 + (state - 1)
                            // * 4 + variant * 2 + dir; for example, state 3, variant 1, right is
                            // entry 13.
                            int index = state == 0 ? dir : 2 + (state - 1) * 4 + variant * 2 + dir;
                            // Units share the animation data but each has its own Sprite state.
                            // Idle loops, and reactions play once.
                            layerSprites[unit][state][variant][dir] = new Sprite(new Object[]{layerData[index]}, state == 0);
                        }
                    }
                }
            }
            layerSets = new int[3];
            layerVariants = new int[3];
            layerFrames = new int[3];
            layerOffsetX = new int[3];
            layerOffsetY = new int[3];
        }
        int[] positions = Display.spreadPositions(3, LAYER_WIDTH);
        for (int unit = 0; unit < 3; unit++) {
            layerSets[unit] = 0;
            layerVariants[unit] = 0;
            // unit & 1 faces units 0 and 2 left and unit 1 right.
            layerFrames[unit] = unit & 1;
            // The creatures stand at 84, 308 and 532, which are LAYER_LEFT plus 0, 224 and 448.
            layerOffsetX[unit] = LAYER_LEFT + positions[unit];
            layerOffsetY[unit] = ScreenBase.maxY;
        }
    }

    /**
     * Turns every creature that is not poked toward a break at x, y (world y - 308) and starts
     * reaction 1 within 84 px, else reaction 2.
     */
    public static void track(int x, int y) {
        for (int unit = 0; unit < 3; unit++) {
            // Poked creatures, in state 3, keep their reaction.
            if (layerSets[unit] != 3) {
                int dx = x - layerOffsetX[unit];
                // Squared distances are compared against 7056. For example, dx 60 and y 60 give
                // 7200, which is far.
                layerSets[unit] = dx * dx + y * y <= 84 * 84 ? 1 : 2;
                layerVariants[unit] = ScreenBase.nextRandom(layerTypes[layerSets[unit]]);
                // Faces left when the break lies left of the creature, otherwise right, including
                // at dx 0.
                layerFrames[unit] = dx < 0 ? 0 : 1;
                // The new reaction plays once from its first frame.
                layerSprites[unit][layerSets[unit]][layerVariants[unit]][layerFrames[unit]].setAnimation(0, 1, true);
            }
        }
    }
}
