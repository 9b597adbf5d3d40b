/*
 * Drives ScreenBase's layout functions directly on an Object[32] layout, without any screen. Items
 * are set up as an option list, a progress bar and image entries, then keys go through
 * handleLayoutInput and results come back from updateLayout. In these assertions, slot 11 holds
 * item values and slot 7 per-item disabled flags. Slot 15 holds list state: entry 40 is the
 * selected index and entry 0 the scroll offset.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The list widget's option and progress items and its scrolling, on a list of ten items in a
 * view that shows only some of them, and its first selection and cursors.
 */
public class ListWidgetTest {
    private static int[] input(Object[] layout, int key) {
        // Sends the key with phase 0 and then 1, then runs one 50 ms update and returns its
        // result, which is null when nothing is reported.
        ScreenBase.handleLayoutInput(layout, key, 0);
        ScreenBase.handleLayoutInput(layout, key, 1);
        return ScreenBase.updateLayout(layout, 50);
    }

    private static int selected(Object[] layout) {
        return ((int[]) layout[15])[40];
    }

    @Test
    public void optionsWrapProgressClampsAndTheListScrolls() throws Exception {
        Harness.start();
        Object[] layout = new Object[32];
        ScreenBase.initLayoutData(layout);
        ScreenBase.setupLayout(layout, 0, 10, 1);
        // Item 0 chooses among three options (id 10), item 1 is a progress bar at 2 of 4 (id 11),
        // and items 2 to 9 are plain entries with ids 22 to 29.
        ScreenBase.setItemText(layout, 0, "Sound", null, new String[]{"Off", "Low", "High"}, null, 10);
        ScreenBase.setItemProgress(layout, 1, "Volume", null, 2, 4, 11);
        for (int item = 2; item < 10; item++) {
            ScreenBase.setItemImages(layout, item, 0, "Item " + item, null, 20 + item);
        }
        ((int[]) layout[1])[0] = 99;
        ScreenBase.setLayoutSize(layout, 0, 0, 240, 150);
        ScreenBase.resetLayout(layout);
        int[] values = (int[]) layout[11];
        assertEquals(0, selected(layout));

        // Right on the option item reports {1, 10} and moves its value from 0 to 1. Two lefts go
        // 1, 0, then wrap to 2, and fire advances and wraps 2 to 0.
        assertArrayEquals(new int[]{1, 10}, input(layout, Harness.RIGHT));
        assertEquals(1, values[0]);
        input(layout, Harness.LEFT);
        input(layout, Harness.LEFT);
        assertEquals(2, values[0]);
        assertArrayEquals(new int[]{1, 10}, input(layout, Harness.FIRE));
        assertEquals(0, values[0]);

        input(layout, Harness.DOWN);
        assertEquals(1, selected(layout));
        // Progress clamps: three rights from 2 stop at 4, and six lefts stop at 0.
        for (int i = 0; i < 3; i++) {
            input(layout, Harness.RIGHT);
        }
        assertEquals(4, values[1]);
        for (int i = 0; i < 6; i++) {
            input(layout, Harness.LEFT);
        }
        assertEquals(0, values[1]);
        // A disabled item keeps its value and reports nothing.
        ((int[]) layout[7])[1] = 1;
        assertNull(input(layout, Harness.RIGHT));
        assertNull(input(layout, Harness.FIRE));
        assertEquals(0, values[1]);

        // A result waits for updateLayout; input meanwhile is ignored.
        input(layout, Harness.DOWN);
        ScreenBase.handleLayoutInput(layout, Harness.FIRE, 0);
        ScreenBase.handleLayoutInput(layout, Harness.DOWN, 0);
        assertArrayEquals(new int[]{1, 22}, ScreenBase.updateLayout(layout, 50));
        assertEquals(2, selected(layout));

        assertEquals(0, ((int[]) layout[15])[0]);
        // Six downs reach item 8, which the 150-pixel view must scroll to, and the down indicator
        // plays animation 1.
        for (int i = 0; i < 6; i++) {
            input(layout, Harness.DOWN);
        }
        assertEquals(8, selected(layout));
        assertTrue(((int[]) layout[15])[0] > 0);
        assertEquals(1, ScreenBase.downIndicator.getAnimation());
        // Key -6 with phase 3 reports nothing, while 99, the key stored in slot 1, reports item
        // 8's id 28.
        ScreenBase.handleLayoutInput(layout, -6, 3);
        assertNull(ScreenBase.updateLayout(layout, 50));
        ScreenBase.handleLayoutInput(layout, 99, 3);
        assertArrayEquals(new int[]{1, 28}, ScreenBase.updateLayout(layout, 50));
        // Past item 9 the selection wraps to 0, and the scroll returns to 0.
        input(layout, Harness.DOWN);
        input(layout, Harness.DOWN);
        assertEquals(0, selected(layout));
        assertEquals(0, ((int[]) layout[15])[0]);
        // Painting the scrolled list must complete without error.
        ScreenBase.paintLayout(layout, Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void aListPlacedLowerOpensOnItsFirstSelectableItemUnderItsCursor() throws Exception {
        Harness.start();
        Image red = Image.createImage(200, 4);
        Graphics paint = red.getGraphics();
        paint.setColor(0xFF0000);
        paint.fillRect(0, 0, 200, 4);
        // Every cursor is a single 200x4 red frame, so red pixels show where a cursor is drawn.
        Sprite cursor = new Sprite(new Object[]{new Object[]{red, new int[]{0, 0, 200, 4, 100, 2, 1000}}}, true);
        Display.cursorSprites = new Sprite[]{cursor, cursor, cursor};
        try {
            Object[] layout = new Object[32];
            ScreenBase.initLayoutData(layout);
            ScreenBase.setupLayout(layout, 0, 3, 1);
            // Item 0 is added with 1 where the others have 0, and the list opens on item 1,
            // skipping it.
            ScreenBase.setItemImages(layout, 0, 1, "Label", null, 0);
            ScreenBase.setItemImages(layout, 1, 0, "First", null, 1);
            ScreenBase.setItemImages(layout, 2, 0, "Second", null, 2);
            ScreenBase.setLayoutSize(layout, 0, 100, 240, 150);
            ScreenBase.resetLayout(layout);
            assertEquals(1, selected(layout));

            Image image = Image.createImage(240, 320);
            ScreenBase.paintLayout(layout, image.getGraphics());
            int[] pixel = new int[1];
            int[] item = (int[]) layout[3];
            // The left end of the unselected last item's cursor.
            int x = ((int[]) layout[15])[35] + (((int[]) layout[15])[37] >> 1) - 99;
            int y = 100 + ((int[]) layout[15])[36] + item[9] + (item[11] >> 1);
            image.getRGB(pixel, 0, 1, x, y, 1, 1);
            assertEquals(0xFF0000, pixel[0] & 0xFFFFFF);
        } finally {
            // Restores null so later tests draw without these cursors.
            Display.cursorSprites = null;
        }
    }
}
