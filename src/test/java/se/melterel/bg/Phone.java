package se.melterel.bg;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Screens;

import org.microemu.app.Headless;

import se.melterel.bg.graphics.BoardView;

/**
 * The tests' phone: MicroEmulator without a window, running the real MIDlet in this JVM. Record
 * stores are files under user.home (set to target/phone by the build), so a new start of the
 * MIDlet reads what the last one stored.
 */
public class Phone {

    /** Starts the MIDlet, after wiping its record stores unless keepStores is set. */
    public static Backgammon start(boolean keepStores) throws Exception {
        Play.settle();
        if (Backgammon.getInstance() != null) {
            // As Menu does, so that no game or alert is left to show the board again; then as a
            // phone that ends the MIDlet's VM.
            Backgammon.getInstance().resetGame();
            Backgammon.display.setCurrent(Backgammon.getCanvas());
            for (int i = 0; i < 100 && Backgammon.display.getCurrent() != Backgammon.getCanvas(); i++) {
                Thread.sleep(10);
            }
            // The old display paints what it has queued before the next start shows the board.
            Backgammon.getCanvas().serviceRepaints();
            // A game that ended on its alert has left the next game's start pending on the board.
            BoardView.getInstance().pendingAction = 0;
            Screens.forget(BoardView.getInstance());
        }
        if (!keepStores) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[] { "--rms", "file", "--appclassloader", "system", "se.melterel.bg.Backgammon" });
        waitFor(Backgammon.getCanvas());
        // The last start's event thread ends with its MIDlet; until then it may still paint.
        for (int i = 0; i < 200 && eventThreads() > 1; i++) {
            Thread.sleep(10);
        }
        return Backgammon.getInstance();
    }

    /** Waits until the given screen is the current one. */
    public static void waitFor(Displayable screen) throws InterruptedException {
        for (int i = 0; i < 500 && Backgammon.display.getCurrent() != screen; i++) {
            Thread.sleep(10);
        }
        if (Backgammon.display.getCurrent() != screen) {
            throw new AssertionError("screen not shown: " + Backgammon.display.getCurrent());
        }
    }

    private static int eventThreads() {
        int n = 0;
        Object[] threads = Thread.getAllStackTraces().keySet().toArray();
        for (int i = 0; i < threads.length; i++) {
            n += ((Thread) threads[i]).getName().equals("event-thread") ? 1 : 0;
        }
        return n;
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }
}
