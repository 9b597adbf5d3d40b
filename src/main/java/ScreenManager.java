import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Full-screen canvas that loads and runs the screens: the main menu, the game and the help pages
 * shown over either of them.
 */
public final class ScreenManager extends Canvas implements Runnable {
    /**
     * Codes that update returns: the help pages (command 36), the menu (command 9, or Play from
     * the menu), a level over, and Exit from the menu.
     */
    public static final int HELP = 300;
    public static final int MENU = 1;
    public static final int LEVEL_OVER = 2;
    public static final int EXIT = 3;

    private final GameHost midlet;
    private final MenuScreen menu = new MenuScreen();
    private PuzzleScreen game;
    private ScreenBase current;
    private boolean helpOpen;
    private volatile boolean running;
    private volatile Thread thread;

    ScreenManager(GameHost midlet) {
        this.midlet = midlet;
        // Full-screen mode lets the canvas cover the soft-key area, where paintCommands draws the
        // labels.
        setFullScreenMode(true);
        Font small = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        Font bold = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        Font large = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        // The styles must exist before any screen measures text, so they are set before the first
        // show.
        ScreenBase.textStyle = Sprite.createFontStyle(large, 0xFFFFFF, 0x000000, true);
        ScreenBase.fontStyle = Sprite.createFontStyle(small, 0xFFFFFF, 0x203050, true);
        ScreenBase.listStyleA = Sprite.createFontStyle(bold, 0xFFFF80, 0x000000, true);
        ScreenBase.listStyleB = Sprite.createFontStyle(small, 0x000000, 0x000000, false);
        ScreenBase.listStyleC = Sprite.createFontStyle(bold, 0xFFFFFF, 0x203050, true);
        // pairStyle is the same array as fontStyle, so a change to one shows in both.
        ScreenBase.pairStyle = ScreenBase.fontStyle;
    }

    /**
     * Shows the main menu the first time, then runs the loop in its own thread.
     */
    void start() {
        // Only the first start shows the menu; a resume keeps the screen it left.
        if (current == null) {
            show(menu);
        }
        running = true;
        // Restarts the clock so the first tick does not count the pause.
        Display.resetTimer();
        thread = new Thread(this);
        thread.start();
    }

    void stop() {
        running = false;
    }

    /**
     * Ticks and repaints until stopped; a loop replaced by a newer start ends.
     */
    public void run() {
        // A start made before the old loop ends replaces thread, so only the newest loop keeps
        // running.
        while (running && thread == Thread.currentThread()) {
            tick(Display.nextElapsed());
            repaint();
            try {
                // Screens get the measured elapsed time, so their speed does not depend on this
                // sleep.
                Thread.sleep(30);
            } catch (InterruptedException e) {
                running = false;
            }
        }
    }

    /**
     * Runs a screen's loading steps, drops the read packs and starts the screen.
     */
    synchronized void show(ScreenBase screen) {
        // Holds the canvas lock, as tick, paint and handleKey do, so none of them runs halfway
        // through a load.
        for (int step = 0; step < screen.getLoadStepCount(); step++) {
            screen.loadSprites(step);
        }
        ScreenBase.releaseResources();
        screen.restart();
        current = screen;
        // The load time is not passed on as elapsed time.
        Display.resetTimer();
    }

    /**
     * Advances the help pages or the current screen by elapsed ms and acts on its code.
     */
    synchronized void tick(int elapsed) {
        if (helpOpen) {
            // -2 from the help pages closes them. Over the game, its music restarts looping, with
            // nextScreen as the MIDI id.
            if (ScreenBase.updateMenu(elapsed) == -2) {
                ScreenBase.releaseMenu();
                helpOpen = false;
                Display.resetTimer();
                if (current == game) {
                    Display.showCommand(game.nextScreen(), -1);
                }
            }
            return;
        }
        int code = current.update(elapsed);
        if (code == HELP) {
            // The screen is told it is hidden and the music stops before the six help loading
            // steps.
            current.onHide();
            Display.showCommand(-1, 0);
            for (int step = 0; step < 6; step++) {
                ScreenBase.loadMenuSprites(step);
            }
            ScreenBase.initMenu();
            helpOpen = true;
        } else if (current == menu) {
            // From the menu, MENU is the Play item and starts a new game.
            if (code == MENU) {
                game = new PuzzleScreen();
                Display.background = game;
                show(game);
            } else if (code == EXIT) {
                midlet.exit();
            }
        } else if (code == MENU) {
            showMenu();
        } else if (code == LEVEL_OVER && ScreenBase.levelWon) {
            // A won level moves on; a lost one restarts by itself.
            if (++Display.currentLevel > 10) {
                Display.currentLevel = 1;
                Display.currentWorld++;
            }
            // Winning level 10 moves to level 1 of the next world. After world 10, play returns to
            // world 1 and the menu.
            if (Display.currentWorld > 10) {
                Display.currentWorld = 1;
                showMenu();
            } else {
                game.onLayout();
            }
        }
    }

    private void showMenu() {
        Display.showCommand(-1, 0);
        game.releaseSprites();
        // Cleared so that tick's current == game test cannot match the old screen.
        game = null;
        show(menu);
    }

    /**
     * Repaints now; used when a screen is hidden.
     */
    public void refresh() {
        repaint();
    }

    protected synchronized void paint(Graphics g) {
        if (helpOpen) {
            ScreenBase.paintMenu(g);
        } else if (current != null) {
            current.paintContent(g);
        }
        // Labels are drawn last so they stay on top of either view.
        Display.paintCommands(g);
    }

    protected void keyPressed(int key) {
        handleKey(key, 0);
    }

    protected void keyReleased(int key) {
        handleKey(key, 1);
    }

    /**
     * Sends a key (type 0 pressed, 1 released) to the help pages or the current screen; a soft
     * key with a command sends the command id as type 3.
     */
    private synchronized void handleKey(int key, int type) {
        if (Display.getGameAction(key) == 53) {
            // Fire is tracked on press and on release, before any command takes the key.
            Display.actionPressed = type == 0;
        }
        int command = Display.getCommand(key);
        if (command != -1) {
            if (type == 0) {
                key = command;
                type = 3;
            } else {
                // A command key's release is dropped, so a screen sees each command once, as type
                // 3.
                return;
            }
        }
        if (helpOpen) {
            ScreenBase.setMenuAction(key, type);
        } else if (current != null) {
            current.updateKeyFlags(key, type);
        }
    }

    protected void hideNotify() {
        // hideNotify runs without the canvas lock.
        if (current != null) {
            current.onHide();
        }
    }
}
