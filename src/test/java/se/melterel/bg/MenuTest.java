/*
 * Drives the main menu through onStateChanged with the GameCanvas key codes and through
 * Backgammon.handlePointer. It reads what the menu draws with Screens.texts, where a leading '*'
 * marks the highlighted entry. Restarts through Phone.start(true) keep the record stores, so
 * settings, statistics and a saved game are read back by the next start. Statics such as
 * Backgammon.landscape are reset by hand, because every test runs in one JVM.
 */
package se.melterel.bg;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screens;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

import se.melterel.bg.graphics.GameCanvas;

public class MenuTest {

    private static String shown() {
        return Screens.texts(Backgammon.getCanvas()).toString();
    }

    @Test
    public void movingTheHighlightKeepsEveryEntryDrawn() throws Exception {
        Backgammon menu = Phone.start(false);
        GameCanvas canvas = Backgammon.getCanvas();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        // Moves the highlight from Play computer to Two players.
        menu.onStateChanged(GameCanvas.DOWN);
        // The system paints the whole canvas, then the two entries' region again.
        Screens.paint(canvas, image, 0, 0, canvas.getWidth(), canvas.getHeight());
        int lineHeight = Font.getDefaultFont().getHeight();
        // The region of the two entries whose highlight changed, 25 pixels from the top.
        Screens.paint(canvas, image, 40, 25, 100, 2 * lineHeight);
        for (int row = 0; row < 2; row++) {
            int[] pixels = new int[canvas.getWidth() * lineHeight];
            // One full-width text row, starting at 25 plus the row times the line height.
            image.getRGB(pixels, 0, canvas.getWidth(), 0, 25 + row * lineHeight, canvas.getWidth(), lineHeight);
            boolean drawn = false;
            for (int i = 0; i < pixels.length; i++) {
                // Alpha is masked off; any pixel other than the background colour counts as drawn.
                drawn |= (pixels[i] & 0xFFFFFF) != 0x218618;
            }
            assertTrue("row " + row + " is all background", drawn);
        }
        assertEquals("[Backgammon, Play computer, *Two players, Settings, Statistics, Exit]", shown());
    }

    @Test
    public void upAndDownWrapWithAndWithoutASavedGame() throws Exception {
        Backgammon menu = Phone.start(false);
        // UP from the first entry wraps to Exit, and DOWN below wraps back.
        menu.onStateChanged(GameCanvas.UP);
        assertEquals("[Backgammon, Play computer, Two players, Settings, Statistics, *Exit]", shown());
        menu.onStateChanged(GameCanvas.DOWN);
        assertEquals("[Backgammon, *Play computer, Two players, Settings, Statistics, Exit]", shown());

        // An existing BgResume store, even empty, makes the menu offer Resume game.
        RecordStore.openRecordStore("BgResume", true).closeRecordStore();
        menu = Phone.start(true);
        assertEquals("[Backgammon, *Resume game, Play computer, Two players, Settings, Statistics, Exit]", shown());
        menu.onStateChanged(GameCanvas.UP);
        assertTrue(shown().endsWith("*Exit]"));
        menu.onStateChanged(GameCanvas.DOWN);
        assertTrue(shown().startsWith("[Backgammon, *Resume game"));
    }

    @Test
    public void aTapOpensTheEntryUnderIt() throws Exception {
        Phone.start(false);
        int lineHeight = Font.getDefaultFont().getHeight();
        // The third row below y = 25 is Settings, after Play computer and Two players.
        Backgammon.handlePointer(45, 25 + 2 * lineHeight + 2);
        assertEquals("[Backgammon, *Landscape: Off, Match to: 1, Animate moves: On, Sound: Off, Exit]", shown());
    }

    @Test
    public void settingsAreChangedStoredAndReadByTheNextStart() throws Exception {
        Backgammon menu = Phone.start(false);
        menu.onStateChanged(GameCanvas.DOWN);
        menu.onStateChanged(GameCanvas.DOWN);
        menu.onStateChanged(GameCanvas.FIRE);
        menu.onStateChanged(GameCanvas.RIGHT);
        menu.onStateChanged(GameCanvas.DOWN);
        // LEFT from 1 wraps to the largest value, 13.
        menu.onStateChanged(GameCanvas.LEFT);
        assertTrue(shown().contains("*Match to: 13"));
        menu.onStateChanged(GameCanvas.RIGHT);
        // Values step by 2 and RIGHT wraps: 13 to 1 to 3.
        menu.onStateChanged(GameCanvas.RIGHT);
        menu.onStateChanged(GameCanvas.DOWN);
        // FIRE switches Animate moves to Off.
        menu.onStateChanged(GameCanvas.FIRE);
        menu.onStateChanged(GameCanvas.DOWN);
        menu.onStateChanged(GameCanvas.RIGHT);
        assertEquals("[Backgammon, Landscape: On, Match to: 3, Animate moves: Off, *Sound: On, Exit]", shown());
        menu.onStateChanged(GameCanvas.DOWN);
        menu.onStateChanged(GameCanvas.FIRE);
        assertEquals("[Backgammon, *Play computer, Two players, Settings, Statistics, Exit]", shown());

        // Cleared in memory, so the values asserted next can only come from the stored settings.
        Backgammon.landscape = false;
        Backgammon.animateMoves = true;
        Backgammon.soundOn = false;
        menu = Phone.start(true);
        assertTrue(Backgammon.landscape);
        assertFalse(Backgammon.animateMoves);
        Backgammon.handlePointer(45, 25 + 2 * Font.getDefaultFont().getHeight() + 2);
        assertEquals("[Backgammon, *Landscape: On, Match to: 3, Animate moves: Off, Sound: Off, Exit]", shown());
        // Restored because the setting is static and would carry into later tests.
        Backgammon.landscape = false;
    }

    @Test
    public void aSettingsRecordOfTheWrongLengthKeepsTheDefaults() throws Exception {
        Phone.start(false);
        RecordStore store = RecordStore.openRecordStore("BgSettings", true);
        // A two-byte record replaces the stored settings; the start below must ignore it.
        store.setRecord(1, new byte[] { 1, 5 }, 0, 2);
        store.closeRecordStore();
        // Set by hand so that Landscape: Off below shows the default, not a value left by an
        // earlier test.
        Backgammon.landscape = false;
        Backgammon menu = Phone.start(true);
        menu.onStateChanged(GameCanvas.DOWN);
        menu.onStateChanged(GameCanvas.DOWN);
        menu.onStateChanged(GameCanvas.FIRE);
        assertEquals("[Backgammon, *Landscape: Off, Match to: 1, Animate moves: On, Sound: Off, Exit]", shown());
    }

    @Test
    public void statisticsShowWhatGamesRecorded() throws Exception {
        Phone.start(false);
        // Zeroed so that the three results below are the only ones recorded.
        GameStats.wins = GameStats.losses = GameStats.pointsGained = GameStats.pointsLost = 0;
        GameStats.longestWinStreak = GameStats.longestLossStreak = GameStats.winStreak = GameStats.lossStreak = 0;
        GameStats.recordResult(true, false, 3, 0);
        GameStats.recordResult(true, false, 1, 0);
        GameStats.recordResult(false, true, 0, 2);
        // Zeroed again, so the totals shown after the restart come from the record store: wins 2,
        // points won 3 + 1 = 4.
        GameStats.wins = GameStats.losses = GameStats.pointsGained = GameStats.pointsLost = 0;
        Backgammon menu = Phone.start(true);
        menu.onStateChanged(GameCanvas.UP);
        menu.onStateChanged(GameCanvas.UP);
        // Two UPs from Play computer wrap to Exit and then reach Statistics.
        menu.onStateChanged(GameCanvas.FIRE);
        assertEquals("[Backgammon, Wins: 2, Losses: 1, Points, Won: 4, Lost: 2, *More]", shown());
        menu.onStateChanged(GameCanvas.DOWN);
        menu.onStateChanged(GameCanvas.FIRE);
        // Two wins in a row give the longest winning streak, 2; the final loss is the current
        // losing streak.
        assertEquals("[Backgammon, Winning streak, Longest: 2, Losing streak, Longest: 1, Current: 1, *Exit]", shown());
        Backgammon.handlePointer(1, 1);
        assertEquals("[Backgammon, *Play computer, Two players, Settings, Statistics, Exit]", shown());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        Backgammon menu = Phone.start(false);
        menu.onStateChanged(GameCanvas.UP);
        menu.onStateChanged(GameCanvas.FIRE);
        // After Exit the emulator no longer holds this MIDlet as its current one.
        assertNotSame(menu, MIDletBridge.getCurrentMIDlet());
    }

    @Test
    public void aLanguageWithoutItsOwnFileFallsBackToEnglish() throws Exception {
        System.setProperty("microedition.locale", "xx-YY");
        try {
            // Cleared so that the assertion shows the start loaded the English strings again.
            Backgammon.strings[15] = null;
            Phone.start(false);
            assertEquals("Backgammon", Backgammon.strings[15]);
        } finally {
            // The locale is a JVM-wide property, so it is cleared for later tests even on failure.
            System.clearProperty("microedition.locale");
        }
    }
}
