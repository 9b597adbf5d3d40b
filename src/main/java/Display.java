import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Static game services for the screens: level state and ranks, screen metrics, texts, soft-key
 * commands, key actions, transitions, drawing helpers, data, music and sound.
 */
public final class Display {
    public static int currentWorld = 1;
    public static int currentLevel = 1;
    public static int currentStage = 1;
    public static int currentRound = 1;
    /**
     * Best rank by world and level index.
     */
    public static byte[][] levelRanks = new byte[10][10];
    /**
     * Text ids of the world titles.
     */
    public static int[] worldTitleIds = {84, 85, 86, 87, 88, 89, 90, 91, 92, 93};
    public static boolean resumeFlag;
    public static int currentScreen;
    /**
     * Objects the player broke.
     */
    public static int brokenCount;
    /**
     * The screen being played.
     */
    public static ScreenBase background;
    /**
     * True while the fire key is held.
     */
    public static boolean actionPressed;
    public static Sprite[] cursorSprites;
    public static Sprite headerSprite;
    public static Sprite selectorSprite;
    public static Sprite[] panelSprites;
    public static int panelMargin;
    /**
     * Command ids on the left and right soft key; -1 for none.
     */
    private static int[] commands = {-1, -1};
    /**
     * Transitions by handle: distance, steps, step, easing and 1 for reverse.
     */
    private static Vector transitions = new Vector();
    private static long frameTime = System.currentTimeMillis();
    private static Player music;

    private Display() {
    }

    /**
     * Levels count from 1 and indexes from 0: level 1 is index 0 and level 10 is index 9.
     */
    public static int getLevelIndex(int level) {
        return level - 1;
    }

    /**
     * Returns the name of a level from text template 94.
     */
    public static String getLevelName(int world, int level) {
        // World and level fill %0 and %1 of the template; world 2, level 5 passes "2" and "5".
        return formatText(getText(94), new String[]{"" + world, "" + level});
    }

    public static void markDone(int type, int shape) {
        brokenCount++;
    }

    public static int getScreenWidth() {
        return GameHost.screens.getWidth();
    }

    public static int getScreenHeight() {
        return GameHost.screens.getHeight();
    }

    /**
     * The soft-key bar: label font height plus padding.
     */
    public static int getSoftkeyHeight() {
        // fontStyle has an outline, so a 12 px font measures 14 and the bar is 18 px.
        return Sprite.getFontHeight(ScreenBase.fontStyle) + 4;
    }

    /**
     * The title band holds a title line and a subtitle line.
     */
    public static int getTitleHeight() {
        // Example: style heights of 16 and 14 (outlines included) give 16 + 14 + 8 = 38.
        return Sprite.getFontHeight(ScreenBase.textStyle) + Sprite.getFontHeight(ScreenBase.fontStyle) + 8;
    }

    /**
     * Draws a full-width band of the title height centred on y.
     */
    public static void drawTitleBand(Graphics g, int y) {
        int height = getTitleHeight();
        g.setColor(0x203050);
        // height >> 1 rounds down. For 36 the fill covers y - 18 to y + 17 and the lower line
        // lands on y + 18, one row under it.
        g.fillRect(0, y - (height >> 1), getScreenWidth(), height);
        g.setColor(0xF0D060);
        g.drawLine(0, y - (height >> 1), getScreenWidth(), y - (height >> 1));
        g.drawLine(0, y + (height >> 1), getScreenWidth(), y + (height >> 1));
    }

    /**
     * Tiles a 3x3 piece frame over the rectangle; piece 4 is the centre, and the last column and
     * row end at the edge.
     */
    public static void drawFrame(Graphics g, Sprite[] nine, int x, int y, int w, int h) {
        // The centre piece sets the tile size, so it must be at least 1 px each way or the
        // divisions below throw.
        int tileWidth = nine[4].getWidth();
        int tileHeight = nine[4].getHeight();
        // Ceiling division, so a partial tile still gets its own column: w 50 with 16 px tiles
        // gives 4 columns.
        int columns = (w + tileWidth - 1) / tileWidth;
        int rows = (h + tileHeight - 1) / tileHeight;
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < columns; column++) {
                // Pieces are numbered row by row from 0 to 8. -1 or +1 moves to the left or right
                // column, and -3 or +3 to the top or bottom row, so the corners are 0, 2, 6 and 8.
                int piece = 4;
                int tileX = column * tileWidth;
                int tileY = row * tileHeight;
                // With a single column or row only the left or top pieces are drawn, because the
                // first branch wins.
                if (column == 0) {
                    piece--;
                } else if (column == columns - 1) {
                    piece++;
                    // The last tile is pinned to the right edge and overlaps its neighbour: for w
                    // 50 the tiles start at 0, 16, 32 and 34.
                    tileX = w - tileWidth;
                }
                if (row == 0) {
                    piece -= 3;
                } else if (row == rows - 1) {
                    piece += 3;
                    tileY = h - tileHeight;
                }
                nine[piece].draw(g, x + tileX, y + tileY);
            }
        }
    }

    /**
     * Returns count offsets spread evenly from 0 to range.
     */
    public static int[] spreadPositions(int count, int range) {
        int[] positions = new int[count];
        // Index 0 stays 0, and the loop runs only when count is above 1. Count 1 gives {0} and
        // count 0 an empty array. Example: count 3, range 448 gives 0, 224 and 448.
        for (int i = 1; i < count; i++) {
            positions[i] = i * range / (count - 1);
        }
        return positions;
    }

    public static void fillPanel(Graphics g, int style, int x, int y, int w, int h) {
        g.setColor(0x203050);
        g.fillRect(x, y, w, h);
    }

    /**
     * Tiles one piece of the panel skin along a row.
     */
    public static void drawPanelBorder(Graphics g, int piece, Sprite[] sprites, int x, int y, int w, int style) {
        // The step is at least 1, so a zero-width piece cannot loop for ever. The last tile may
        // reach past x + w.
        for (int offset = 0; offset < w; offset += Math.max(1, sprites[piece].getWidth())) {
            sprites[piece].draw(g, x + offset, y);
        }
    }

    /**
     * Returns the UTF-8 text of an entry; "" for an empty or missing one.
     */
    public static String getText(int id) {
        byte[] data = ResourceCache.get(id);
        try {
            // A missing entry comes back as null and an unused one as an empty array, which
            // decodes to "".
            return data == null ? "" : new String(data, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Replaces %0, %1, ... in the template with the arguments.
     */
    public static String formatText(String template, String[] args) {
        StringBuffer result = new StringBuffer();
        for (int i = 0; i < template.length(); i++) {
            char ch = template.charAt(i);
            // Only one digit follows %, so placeholders run from %0 to %9. A % not followed by the
            // digit of an existing argument is copied as is. Example: "%0-%1" with {"2", "5"}
            // gives "2-5".
            int arg = i + 1 < template.length() ? template.charAt(i + 1) - '0' : -1;
            if (ch == '%' && arg >= 0 && arg < args.length) {
                result.append(args[arg]);
                i++;
            } else {
                result.append(ch);
            }
        }
        return result.toString();
    }

    public static void clearCommands() {
        commands[0] = -1;
        commands[1] = -1;
    }

    /**
     * Puts a command on the left (pos 1) or right (pos 3) soft key, or with pos 0 on the first
     * free of left and right.
     */
    public static void addCommand(int id, int pos) {
        // pos 0 takes the left key when it is free, else the right key when free, else changes
        // nothing. pos 1 and 3 overwrite. Any other pos only takes a free right key.
        if (pos == 1 || pos == 0 && commands[0] == -1) {
            commands[0] = id;
        } else if (pos == 3 || commands[1] == -1) {
            commands[1] = id;
        }
    }

    /**
     * Returns the command of a soft-key code (-6 left, -7 right), or -1.
     */
    public static int getCommand(int key) {
        return key == -6 ? commands[0] : key == -7 ? commands[1] : -1;
    }

    /**
     * Draws the command labels at the bottom corners.
     */
    public static void paintCommands(Graphics g) {
        int y = getScreenHeight() - 2;
        if (commands[0] != -1) {
            // The command id doubles as the text id of its label.
            Sprite.drawString(ScreenBase.fontStyle, g, getText(commands[0]), 2, y, Graphics.BOTTOM | Graphics.LEFT);
        }
        if (commands[1] != -1) {
            Sprite.drawString(ScreenBase.fontStyle, g, getText(commands[1]), getScreenWidth() - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Maps a key to the keypad code of its action: 50 up, 52 left, 53 fire, 54 right, 56 down;
     * 0 for anything else, command ids included.
     */
    public static int getGameAction(int key) {
        // Keypad digits pass straight through, so 2, 4, 5, 6 and 8 keep their meaning on any
        // device. Other keys go through the device's game-action mapping.
        if (key == 50 || key == 52 || key == 53 || key == 54 || key == 56) {
            return key;
        }
        int action = 0;
        try {
            // Canvas.getGameAction throws for a key code it does not know, and such a key counts
            // as no action.
            action = GameHost.screens.getGameAction(key);
        } catch (Exception e) {
        }
        switch (action) {
            case Canvas.UP:
                return 50;
            case Canvas.LEFT:
                return 52;
            case Canvas.FIRE:
                return 53;
            case Canvas.RIGHT:
                return 54;
            case Canvas.DOWN:
                return 56;
            default:
                return 0;
        }
    }

    /**
     * Starts a transition on a handle, or on a new one for -1, and returns the handle.
     */
    public static int startTransition(int handle, int distance, int steps, boolean reverse, int easing) {
        if (handle == -1) {
            // Handles are positions in the list and are never freed, so each -1 call adds a record
            // for good.
            handle = transitions.size();
            transitions.addElement(new int[5]);
        }
        // Reusing a handle restarts that transition from step 0. A handle not made here throws.
        int[] t = (int[]) transitions.elementAt(handle);
        t[0] = distance;
        t[1] = steps;
        t[2] = 0;
        t[3] = easing;
        t[4] = reverse ? 1 : 0;
        return handle;
    }

    public static void updateTransition(int handle) {
        int[] t = (int[]) transitions.elementAt(handle);
        if (t[2] < t[1]) {
            // One step per call, so the length is counted in calls rather than ms. The step stops
            // at steps.
            t[2]++;
        }
    }

    public static boolean isTransitionDone(int handle) {
        int[] t = (int[]) transitions.elementAt(handle);
        return t[2] >= t[1];
    }

    public static int getTransitionValue(int handle) {
        int[] t = (int[]) transitions.elementAt(handle);
        // Without reverse the value runs from distance down to 0; with reverse it runs from 0 up
        // to distance.
        return Sprite.easeValue(t[0], t[1], t[2], t[4] == 1, t[3]);
    }

    /**
     * Restarts the frame clock.
     */
    public static void resetTimer() {
        frameTime = System.currentTimeMillis();
    }

    /**
     * Returns the ms since the last call or resetTimer.
     */
    public static int nextElapsed() {
        long now = System.currentTimeMillis();
        // The long difference is narrowed to int. A clock set back gives a negative value.
        int elapsed = (int) (now - frameTime);
        frameTime = now;
        return elapsed;
    }

    public static byte[] loadBytes(int id) {
        return ResourceCache.get(id);
    }

    /**
     * Stops the music playing and starts MIDI entry id, loops times (-1 for ever); id -1 only
     * stops. Music the device cannot play is skipped.
     */
    public static void showCommand(int id, int loops) {
        try {
            // Only one player exists at a time: the old one is closed before the next is made.
            if (music != null) {
                music.close();
                music = null;
            }
            byte[] data = id == -1 ? null : ResourceCache.get(id);
            if (data != null) {
                music = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                // A loop count of -1 repeats for ever.
                music.setLoopCount(loops);
                music.start();
            }
        } catch (Throwable e) {
            music = null;
        }
    }

    /**
     * Plays the short click of a used object, if the device can.
     */
    public static void playSound() {
        try {
            // Note 84 for 40 ms at volume 60 of 100. A device without tone support throws, and the
            // click is skipped.
            Manager.playTone(84, 40, 60);
        } catch (Throwable e) {
        }
    }
}
