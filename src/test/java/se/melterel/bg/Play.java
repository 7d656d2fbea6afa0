package se.melterel.bg;

import java.util.Vector;

import javax.microedition.lcdui.Screens;

import se.melterel.bg.board.Board;
import se.melterel.bg.graphics.BoardView;
import se.melterel.bg.graphics.GameCanvas;

/** Plays games as a user does: a main menu entry, then keys and soft keys on the board. */
public class Play {

    /** Starts the MIDlet afresh, sets Match to and opens entry 1 (Play computer) or 2 (Two players). */
    public static GameSession open(int entry, int matchTo) throws Exception {
        Backgammon menu = Phone.start(false);
        menu.onStateChanged(GameCanvas.DOWN);
        menu.onStateChanged(GameCanvas.DOWN);
        menu.onStateChanged(GameCanvas.FIRE);
        menu.onStateChanged(GameCanvas.DOWN);
        for (int i = 1; i < matchTo; i += 2) {
            menu.onStateChanged(GameCanvas.RIGHT);
        }
        menu.onStateChanged(GameCanvas.UP);
        menu.onStateChanged(GameCanvas.UP);
        menu.onStateChanged(GameCanvas.FIRE);
        for (int i = 1; i < entry; i++) {
            menu.onStateChanged(GameCanvas.DOWN);
        }
        menu.onStateChanged(GameCanvas.FIRE);
        return GameSession.current;
    }

    public static Vector commands() {
        return Screens.labels(BoardView.getInstance());
    }

    /** Waits until the board offers the command and the game's own threads are done. */
    public static void waitFor(String label) throws InterruptedException {
        for (int i = 0; i < 1000 && !commands().contains(label); i++) {
            Thread.sleep(10);
        }
        settle();
        if (!commands().contains(label)) {
            throw new AssertionError("no " + label + " in " + commands());
        }
    }

    /** Waits for the threads that the board starts for a turn or a new game (ActionThread). */
    public static void settle() throws InterruptedException {
        boolean found;
        do {
            Thread.sleep(50);
            found = false;
            Object[] threads = Thread.getAllStackTraces().keySet().toArray();
            for (int i = 0; i < threads.length; i++) {
                if (threads[i].getClass().getName().endsWith(".ActionThread")) {
                    ((Thread) threads[i]).join(20000);
                    found = true;
                }
            }
        } while (found);
    }

    public static void press(String label) {
        Screens.press(BoardView.getInstance(), label);
    }

    public static void key(char key) {
        Screens.key(BoardView.getInstance(), key);
    }

    /** Whether a turn is in play: Undo, or OK alone when there is no legal move. */
    public static boolean inPlay() {
        return commands().contains("Undo") || commands().toString().equals("[OK]");
    }

    /** Plays the turn on the board with fire alone, then ends it with OK. */
    public static void playTurn() throws InterruptedException {
        for (int i = 0; i < 1000 && !inPlay(); i++) {
            Thread.sleep(10);
        }
        settle();
        for (int i = 0; i < 20 && !commands().contains("OK"); i++) {
            key('5');
        }
        press("OK");
    }

    /** Plays on until Black's turn starts: Black is the human against the computer. */
    public static void toBlacksTurn() throws InterruptedException {
        for (int i = 0; i < 6; i++) {
            settle();
            if (inPlay()) {
                playTurn();
            } else if (GameSession.current.board.getTurn() == 1 && !commands().isEmpty()) {
                return;
            } else if (!commands().isEmpty()) {
                roll();
            }
        }
        throw new AssertionError("Black's turn did not start: " + commands());
    }

    /** Plays on until the given side's turn starts, Roll offered. */
    public static void playTurnOf(int turn) throws InterruptedException {
        for (int i = 0; i < 4 && !(GameSession.current.board.getTurn() == turn && commands().contains("Roll")); i++) {
            if (!inPlay()) {
                roll();
            }
            playTurn();
            settle();
        }
    }

    /** Starts the turn of the side whose turn it is: Roll in a match, else OK. */
    public static void roll() {
        press(commands().contains("Roll") ? "Roll" : "OK");
    }

    /** Sets the position and dice that the next turn starts from, and whose turn it is. */
    public static void setPosition(int turn, int die1, int die2, int... pointCounts) {
        byte[] points = new byte[26];
        for (int i = 0; i < pointCounts.length; i += 2) {
            points[pointCounts[i]] = (byte) pointCounts[i + 1];
        }
        GameSession.current.board = new Board(points);
        GameSession.current.board.setTurn((byte) turn);
        GameSession.current.turnDice = new byte[] { (byte) die1, (byte) die2 };
    }
}
