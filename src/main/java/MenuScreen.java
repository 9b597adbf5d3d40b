import javax.microedition.lcdui.Graphics;

/**
 * The main menu: a list with a title and the items Play, Help and Exit.
 */
public final class MenuScreen extends ScreenBase {
    /**
     * Text id of the menu's select command.
     */
    private static final int SELECT_COMMAND = 99;
    private Object[] layout;

    public int getLoadStepCount() {
        return 1;
    }

    /**
     * Loads the two scroll indicators: animation 0 idle, 1 a pulse and 2 scrolling.
     */
    public void loadSprites(int step) {
        // Ids are (pack << 16) | index. 1114126 is pack 17, entry 14, so the two indicators use
        // entries 14 to 19.
        upIndicator = new Sprite(Sprite.loadResources(new int[]{1114126, 1114127, 1114128}), true);
        downIndicator = new Sprite(Sprite.loadResources(new int[]{1114129, 1114130, 1114131}), true);
    }

    /**
     * Builds the list; the item values are the codes that update returns.
     */
    protected void onLayout() {
        layout = new Object[32];
        initLayoutData(layout);
        setupLayout(layout, 0, 3, 1);
        setPopupText(layout, Display.getText(95), null, 1);
        setItemImages(layout, 0, 0, Display.getText(96), null, ScreenManager.MENU);
        setItemImages(layout, 1, 0, Display.getText(97), null, ScreenManager.HELP);
        setItemImages(layout, 2, 0, Display.getText(98), null, ScreenManager.EXIT);
        ((int[]) layout[1])[0] = SELECT_COMMAND;
        // The list stops above the soft-key bar.
        setLayoutSize(layout, 0, 0, Display.getScreenWidth(), Display.getScreenHeight() - Display.getSoftkeyHeight());
        resetLayout(layout);
    }

    /**
     * Returns the value of a chosen item, else 0.
     */
    public int update(int elapsed) {
        // onShow and onHide only set the flag. The reset waits for the next update, which runs
        // inside the tick.
        if (active) {
            resetLayout(layout);
            active = false;
        }
        int[] result = updateLayout(layout, elapsed);
        // The Play item carries MENU, which ScreenManager reads, when it comes from the menu, as
        // the start of a game.
        return result != null && result[0] == 1 ? result[1] : 0;
    }

    public void paintContent(Graphics g) {
        paintBackground(g, true);
        paintLayout(layout, g);
    }

    public void updateKeyFlags(int key, int type) {
        handleLayoutInput(layout, key, type);
    }

    public void onShow() {
        active = true;
    }

    /**
     * The commands are set again on the next tick.
     */
    public void onHide() {
        active = true;
    }

    public void restart() {
        onLayout();
        onShow();
    }

    public int nextScreen() {
        return -1;
    }
}
