/*
 * Runs the MIDlet's menu. On first start it loads localized strings, probes for audio, reads the
 * settings and builds one canvas that holds the main menu, the settings rows and the stats labels
 * together, showing one set at a time through their visible flags. Key events go to
 * onStateChanged, which acts on the selected index for FIRE and passes other keys to
 * moveSelection. Pointer taps go through handlePointer, which moves the highlight and then acts as
 * FIRE. The static items array, selected and statsPage are the shared state. Starting a game hands
 * control to a GameSession, and resetGame rebuilds the menu when a match ends.
 */
package se.melterel.bg;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

import se.melterel.bg.equity.NeuralEvaluator;
import se.melterel.bg.board.BoardScreen;
import se.melterel.bg.graphics.CanvasItem;
import se.melterel.bg.graphics.GameCanvas;
import se.melterel.bg.graphics.StateListener;

public class Backgammon extends MIDlet implements StateListener {

    /**
     * Replaced by resetGame; getCanvas returns whichever instance is current.
     */
    private GameCanvas canvas = new GameCanvas();
    /**
     * Indices 0 to 5 are the main menu (resume, against computer, hot seat, settings, stats, exit)
     * and 8 to 12 the settings rows ending with Back. Slots 6 and 7 stay null, and moveSelection
     * treats landing on them as running off the end of either set.
     */
    private final static CanvasItem[] items = new CanvasItem[13];
    /**
     * Six rows shared by both stats pages; they hold empty text until the first stats page fills
     * them.
     */
    private final static CanvasItem[] statsLabels = new CanvasItem[6];
    /**
     * Index into items of the highlighted entry. It is briefly 7 just before a DOWN step enters
     * the settings rows.
     */
    private static byte selected = 0;

    /* Reference to the single MIDlet instance, or null */
    private static Backgammon instance;
    private static GameSession game;

    public static boolean landscape;
    public static boolean animateMoves = true;
    /**
     * Odd values 1 to 13, stepped by moveSelection. GameSession treats 1 as a single game without
     * cube or running score.
     */
    private byte matchLength = 1;

    public static Display display;

    public static boolean audioAvailable = false;
    public static boolean soundOn = false;
    /**
     * 0 while a menu is shown; 1 or 2 while a stats page is up, which turns off up/down navigation
     * and makes any tap advance the page.
     */
    private static byte statsPage = 0;
    /**
     * Player for the /dice.amr resource, set only when the media probe in startApp succeeds;
     * otherwise it stays null.
     */
    public static Object player;

    /**
     * Localized lines filled in file order by loadStrings. Entries 0 and 1 are the suffixes
     * appended to each toggle row for its two states.
     */
    public final static String[] strings = new String[50];

    public static Backgammon getInstance() {
        return instance;
    }

    public static GameCanvas getCanvas() {
        return instance.canvas;
    }

    /**
     * Opening with createIfNecessary false throws when the store does not exist, so only the
     * store's existence, not its content, decides whether Resume is offered.
     */
    private boolean hasResumeSave() {
        try {
            RecordStore store = RecordStore.openRecordStore("BgResume", false);
            store.closeRecordStore();
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    /**
     * GameSession.endGame calls this when a match is over. A fresh canvas drops every item the old
     * one held, and endGame then shows it through getCanvas behind its result alert.
     */
    public void resetGame() {
        game = null;
        canvas = new GameCanvas();
        selected = 0;
        buildMenu();
        canvas.repaint();
    }

    /**
     * Creates all widgets and layout.
     */
    private void buildMenu() {
        int leftMargin = 40, y = 25;
        int lineheight = Font.getDefaultFont().getHeight();

        try {
            // Background image
            CanvasItem bg = new CanvasItem(Image.createImage("/bg.png"), 0, canvas.getHeight(), Graphics.BOTTOM | Graphics.LEFT);
            canvas.addItem(bg);
            
            // Main menu title
            canvas.addItem(new CanvasItem(strings[15], leftMargin - 10, y - 20, Font.getFont(0, Font.STYLE_BOLD, Font.SIZE_LARGE)));
            
            // Main menu items
            items[0] = new CanvasItem(strings[16], leftMargin, y, true);
            // Without a save, item 0 is hidden and y stays put, so Against Computer takes the top
            // row and the highlight starts on item 1.
            if (hasResumeSave()) {
                y += lineheight;
            } else {
                selected = 1;
                items[0].visible = false;
            }
            for (int i = 1; i < 6; i++) {
                items[i] = new CanvasItem(strings[16 + i], leftMargin, y, true);
                y += lineheight;
            }
            
            // Settings menu items
            y = 25;
            items[8] = new CanvasItem(strings[22] + (landscape ? strings[0] : strings[1]), leftMargin, y, false);
            y += lineheight;
            items[9] = new CanvasItem(strings[23] + matchLength, leftMargin, y, false);
            y += lineheight;
            items[10] = new CanvasItem(strings[24] + (animateMoves ? strings[0] : strings[1]), leftMargin, y, false);
            y += lineheight;
            items[11] = new CanvasItem(strings[25] + (soundOn ? strings[0] : strings[1]), leftMargin, y, false);
            // With no audio the sound row is hidden later, and Back reuses its y so no gap is
            // left.
            if (audioAvailable) {
                y += lineheight;
            }
            items[12] = new CanvasItem(strings[21], leftMargin, y, false);
            
            // selected is 0 here, or 1 when no save exists.
            items[selected].setHighlighted(true);
            
            // Add items to canvas
            for (byte i = 0; i < items.length; i++) {
                canvas.addItem(items[i]);
            }
            
            GameCanvas.setKeyListener(this);
            
            // Stats labels
            y = 25;
            // The stats labels use the same rows as the menus and become visible only on the stats
            // pages.
            for (int i = 0; i < 6; i++) {
                statsLabels[i] = new CanvasItem("", leftMargin, y, false);
                y += lineheight;
                canvas.addItem(statsLabels[i]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When startApp runs again with a session in progress, its board is shown again. On a first
     * start the order matters: strings, audio availability and settings must all be known before
     * buildMenu labels and lays out the rows.
     */
    public void startApp() throws MIDletStateChangeException {        
        if (game != null) {
            // Resume paused game
            game.showGameScreen();
        } else {
            loadStrings();
            
            // Is the Mobile Media API available?
            try {
                // Class.forName throws if the Mobile Media API is absent, and createPlayer can
                // throw for the resource. Either way audioAvailable stays false and the sound row
                // stays hidden.
                Class.forName("javax.microedition.media.Player");
                player = Manager.createPlayer(new Object().getClass().getResourceAsStream("/dice.amr"), "audio/amr");
                audioAvailable = true;
            } catch (Exception e) {
            }
            
            instance = this;
            display = Display.getDisplay(this);
            loadSettings();
            
            // Build main menu
            buildMenu();

            // Display the main menu
            display.setCurrent(canvas);
            canvas.repaint();
            // Stats load after the menu is shown, so the counters read zero until this call
            // returns.
            GameStats.loadStats();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean flag) throws MIDletStateChangeException {
    }

    // Arrow keys pressed to move selection up/down
    private void moveSelection(int step) 
    {
        // Up/down on the main menu
        if ((step == GameCanvas.UP || step == GameCanvas.DOWN) && statsPage == 0) {
            // Unhighlight selected menu item
            boolean mainMenuActive = false;
            if (items[selected] != null) {
                items[selected].repaint(canvas);
                items[selected].setHighlighted(false);
            }

            // Increment/decrement selection index, but skip invisible menu options
            selected += (step == GameCanvas.UP ? -1 : 1);
            // Wrapping: up from the first main entry (index -1, or 0 when Resume is hidden) goes
            // to Exit at 5. Down from Exit reaches 6 and returns to the first shown entry. Up from
            // 8 reaches 7 and goes to Back at 12, and down from Back reaches 13 and goes to 8. A
            // hidden sound row is skipped by recursing in the same direction: up from 12 reaches
            // 11, recurses and lands on 10.
            if (selected < 0 || (selected == 0 && !hasResumeSave())) {
                selected = 5;
                mainMenuActive = true;
                canvas.repaint();
            } else if (selected == 6) {
                selected = (byte)(hasResumeSave() ? 0 : 1);
                mainMenuActive = true;
                canvas.repaint();
            } else if (selected == 7) {
                selected = 12;
                mainMenuActive = true;
                canvas.repaint();
            } else if (selected == 13) {
                selected = 8;
                mainMenuActive = true;
                canvas.repaint();
            } else if (selected == 11 && !audioAvailable) {
                moveSelection(step);
                return;
            }

            // Highlight the new selected item
            items[selected].setHighlighted(true);
            items[selected].repaint(canvas);

            if (mainMenuActive) 
            {
                // Flush pending repaints so the highlighting gets painted
                canvas.serviceRepaints();
                canvas.repaint();
            }
        }

        // Left/right toggles landscape
        if (selected == 8 && (step == GameCanvas.LEFT || step == GameCanvas.RIGHT)) {
            landscape = !landscape;
            items[8].repaint(canvas);
            items[8].setContent(strings[22] + (landscape ? strings[0] : strings[1]));
            items[8].repaint(canvas);
        }

        // Left/right cycles the match length through odd values
        if (selected == 9) {
            // Unlike the other rows, this block also runs for up and down when the highlight lands
            // on 9. The value is then unchanged and only repainted.
            if (step == GameCanvas.LEFT) {
                // Worked: 1 - 2 = -1 wraps to 13, and 13 + 2 = 15 wraps to 1, so the value stays
                // odd within 1..13.
                matchLength -= 2;
                if (matchLength < 0)
                    matchLength = 13;
            } else if (step == GameCanvas.RIGHT) {
                matchLength += 2;
                if (matchLength > 13)
                    matchLength = 1;
            }

            items[9].repaint(canvas);
            items[9].setContent(strings[23] + matchLength);
            items[9].repaint(canvas);
        }

        // Left/right toggles animateMoves
        if (selected == 10 && (step == GameCanvas.LEFT || step == GameCanvas.RIGHT)) {
            animateMoves = !animateMoves;
            items[10].repaint(canvas);
            items[10].setContent(strings[24] + (animateMoves ? strings[0] : strings[1]));
            items[10].repaint(canvas);
        }
        
        // Left/right toggles soundOn
        if (selected == 11 && (step == GameCanvas.LEFT || step == GameCanvas.RIGHT)) {
            soundOn = !soundOn;
            items[11].repaint(canvas);
            items[11].setContent(strings[25] + (soundOn ? strings[0] : strings[1]));
            items[11].repaint(canvas);
        }
        
        // Flushes every repaint queued above in one pass.
        canvas.serviceRepaints();
    }

    public void onStateChanged(int key) {
        if (key == GameCanvas.FIRE) {
            switch (selected) {
                // Resume saved game
                case 0:
                    // Rebuilds the session from the BgResume record. startNewGame then finds the
                    // restored startDice and skips the roll-off.
                    game = new GameSession();
                    game.startNewGame();
                    break;

                // Against Computer
                case 1:
                    // Hides the other main entries and turns the Settings row into a progress line
                    // before the NeuralEvaluator is constructed.
                    showProgress((byte)0);
                    // The evaluator takes the second seat, so countHumanPlayers returns 1 and
                    // GameStats records this game.
                    game = new GameSession(this, new BoardScreen(), 
                        new NeuralEvaluator(), matchLength);
                    game.startNewGame();
                    break;

                // Hot seat
                case 2:
                    // Two BoardScreen seats make countHumanPlayers return 2, so no stats are
                    // recorded for hot-seat play.
                    game = new GameSession(this, new BoardScreen(), 
                        new BoardScreen(), matchLength);
                    game.startNewGame();
                    break;

                // Settings
                case 3:
                    canvas.serviceRepaints();
                    items[3].setHighlighted(false);                    
                    
                    for (int i = 0; i < 6; i++) {
                        items[i].visible = false;
                    }
                    for (int i = 8; i < 13; i++) {
                        items[i].visible = true;
                    }
                    if (!audioAvailable) {
                        items[11].visible = false;
                    }
                    
                    // 7 is the null slot just above the settings rows, so one DOWN step lands on
                    // 8. The null check in moveSelection skips unhighlighting the empty slot.
                    selected = 7;
                    moveSelection(GameCanvas.DOWN);
                    canvas.repaint();
                    
                    break;

                // Stats
                case 4:
                    // Each FIRE advances statsPage from 0 to 1 to 2 and back to 0: page 0 here
                    // fills the totals, page 1 fills the streaks, and page 2 leaves.
                    switch (statsPage) {
                        case 0:
                            statsLabels[0].setContent(strings[26] + GameStats.wins);
                            statsLabels[1].setContent(strings[27] + GameStats.losses);
                            statsLabels[2].setContent(strings[28]);
                            statsLabels[3].setContent(strings[29] + GameStats.pointsGained);
                            statsLabels[4].setContent(strings[30] + GameStats.pointsLost);
                            statsLabels[5].setContent(strings[31]);
                            // Label 5 is the highlighted row for the next FIRE; it keeps that
                            // highlight on the streak page as well.
                            statsLabels[5].setHighlighted(true);
                            statsPage++;
                            break;

                        case 1:
                            statsLabels[4].setContent("");
                            statsLabels[0].setContent(strings[32]);
                            // recordResult resets one streak whenever it increments the other, so
                            // at most one current-streak line appears. Labels 1 to 4 then hold the
                            // page and label 5 becomes Back. When neither streak line appears,
                            // label 4 stays blank from the clearing above.
                            byte item = 1;
                            statsLabels[item++].setContent(
                                strings[33] + GameStats.longestWinStreak);
                            if (GameStats.winStreak > 0) {
                                statsLabels[item++].setContent(
                                    strings[34] + GameStats.winStreak);
                            }
                            statsLabels[item++].setContent(strings[35]);
                            statsLabels[item++].setContent(
                                strings[33] + GameStats.longestLossStreak);
                            if (GameStats.lossStreak > 0) {
                                statsLabels[item++].setContent(
                                    strings[34] + GameStats.lossStreak);                                
                            }
                            statsLabels[5].setContent(strings[21]);
                            statsPage++;
                            break;

                        case 2:
                            // Leaving the stats reuses the Back-from-Settings branch: selected 12
                            // restores the main entries and moves the highlight to the first shown
                            // one. The return skips the visibility loop below.
                            statsPage = 0;
                            for (int i = 0; i < 6; i++) {
                                statsLabels[i].visible = false;
                            }
                            items[4].setHighlighted(false);
                            selected = 12;
                            onStateChanged(GameCanvas.FIRE);
                            return;
                    }
 
                    // Both stats pages end here, with the main entries hidden and the labels
                    // shown.
                    for (int i = 0; i < 6; i++) {
                        items[i].visible = false;
                        statsLabels[i].visible = true;
                    }
                    canvas.repaint();
                    break;

                // Exit
                case 5:
                    notifyDestroyed();
                    break;

                // Back from 'Settings'
                case 12:
                    // Settings are stored only when this Back action runs.
                    saveSettings();
                    items[12].setHighlighted(false);
                    
                    if (hasResumeSave()) {
                        items[0].visible = true;
                    }
                    for (int i = 1; i < 6; i++) {
                        items[i].visible = true;
                    }
                    for (int i = 8; i < 13; i++) {
                        items[i].visible = false;
                    }
                    
                    // From 5, one DOWN step wraps through 6 to Resume or, without a save, to
                    // Against Computer.
                    selected = 5;
                    moveSelection(GameCanvas.DOWN);
                    canvas.repaint();
                    break;

                // Other settings items
                default:
                    // FIRE on a settings item acts like RIGHT
                    moveSelection(GameCanvas.RIGHT);   
            }
        } else {
            moveSelection(key);
        }
    }

    /**
     * A percent of 0 hides every main entry except Settings, whose row then shows the percentage
     * text; nonzero values only rewrite that text. serviceRepaints paints the text before the
     * method returns.
     */
    public void showProgress(byte percent) {
        if (percent == 0) {
            items[0].visible = false;
            items[1].visible = false;
            items[2].visible = false;
            items[4].visible = false;
            items[5].visible = false;
        }
        items[3].setContent(strings[36] + percent + " %");
        canvas.repaint();
        canvas.serviceRepaints();
    }

    /**
     * Record 1 of "BgSettings" holds three bytes: landscape flag, matchLength, animation flag. The
     * sound setting is not stored.
     */
    private void loadSettings() {
        RecordStore store = null;
        boolean defaults = true;

        try {
            // Open record store named "BgSettings"            
            store = RecordStore.openRecordStore("BgSettings", false);
            if (store != null) {
                byte[] buffer = store.getRecord(1);
                // A record of any other length, a missing record or a missing store leaves
                // defaults true. The current field values are then written back as a new record;
                // on a first start those are landscape off, a single game and animation on.
                if (buffer != null && buffer.length == 3) {
                    landscape = (buffer[0] == 1);
                    matchLength = buffer[1];
                    animateMoves = (buffer[2] == 1);
                    defaults = false;
                }
                store.closeRecordStore();
            }
            
        }
        catch (Exception e) 
        {
            if (store != null) 
            {
                try { 
                    store.closeRecordStore(); 
                } catch (Exception ee) {}
            }
        }

        if (defaults) {
            saveSettings();
        }
    }

    // Saves landscape, matchLength and animateMoves.
    public void saveSettings() {
        try {
            RecordStore store = RecordStore.openRecordStore("BgSettings", true);
            byte[] rec = new byte[] { 
                (byte)(landscape ? 1 : 0), 
                matchLength, 
                (byte)(animateMoves ? 1 : 0) 
            };
            // Record IDs in a fresh RMS store start at 1, so addRecord creates the record that
            // setRecord(1) overwrites on later saves. Failures are swallowed and leave the old
            // record in place.
            int rc = store.getNumRecords();
            if (rc > 0) {
                store.setRecord(1, rec, 0, rec.length);
            } else {
                store.addRecord(rec, 0, rec.length);
            }
            store.closeRecordStore();
        } catch (Exception e) 
        {}
    }

    public static void handlePointer(int x, int y) {
        if (statsPage != 0) {
            // Any tap on the stats page advances it
            instance.onStateChanged(GameCanvas.FIRE);
            return;
        }

        // Null entries 6 and 7 and hidden entries are ignored. A hit moves the highlight there and
        // then acts like FIRE; the entries that this shows are not hit by the same tap.
        for (int i = 0; i < items.length; i++) {
            if (items[i] != null && items[i].visible && items[i].contains(x, y)) {
                items[selected].repaint(instance.canvas);
                items[selected].setHighlighted(false);
                selected = (byte)i;
                items[selected].setHighlighted(true);
                items[selected].repaint(instance.canvas);
                instance.onStateChanged(GameCanvas.FIRE);
                return;
            }
        }
    }

    private static void loadStrings() {
        // A locale such as en-US is cut to its first two letters and lowercased. A null locale, or
        // a locale with no /lang resource, falls back to /lang/en.
        String locale = System.getProperty("microedition.locale");
        if (locale == null) {
            locale = "en";
        } else if (locale.length() > 2) {
            locale = locale.substring(0, 2).toLowerCase();
        }
        
        InputStream inputStream = new Object().getClass().getResourceAsStream("/lang/" + locale);
        if (inputStream == null) {
            inputStream = new Object().getClass().getResourceAsStream("/lang/en");
        }
        
        try {
            for (int i = 0; i < strings.length; i++) {
                StringBuffer buffer = new StringBuffer();
                // A line ends at CR, LF or end of stream. An LF left over from a CR LF pair is
                // dropped at the start of the next line, so the bytes A, CR, LF, B give A and then
                // B.
                int b = inputStream.read();
                if (b == 0x0a) {
                    b = inputStream.read();
                }
                while (b != 0x0d && b != 0x0a && b != -1) {
                    // Each byte becomes one char, so the files are read as single-byte text.
                    buffer.append((char)b);
                    b = inputStream.read();
                }
                // Once the stream ends, every remaining entry becomes an empty string.
                strings[i] = buffer.toString();
            }
            inputStream.close();
        } catch (Exception e) {
            // If neither resource exists, the first read throws and the array stays null.
            e.printStackTrace();
        }
    }
}
