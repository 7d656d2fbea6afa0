/*
 * Checks that starting the program puts the game canvas on the display, showing its title and main
 * menu entries in order.
 */
package se.melterel.bg;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Screens;

import org.junit.Test;

public class StartTest {
    @Test
    public void startsOnMainMenu() throws Exception {
        Phone.start(false);
        // assertSame requires the displayed screen to be that exact canvas object, not merely an
        // equal one.
        assertSame(Backgammon.getCanvas(), Backgammon.display.getCurrent());
        assertEquals("[Backgammon, *Play computer, Two players, Settings, Statistics, Exit]",
            Screens.texts(Backgammon.getCanvas()).toString());
    }
}
