/*
 * Plays games of a match to their end and checks what follows. blackBearsOffTheLast gives Black a
 * single checker on point 1 with a 2-1, so OK ends the game. The tests then read the points each
 * side still needs, the ending alert, and, after dismiss, the next game or the menu. The Crawford
 * rule, the match statistics, and saving and resuming a game are checked the same way. The last
 * test restarts the MIDlet with its record stores kept to resume a game.
 */
package se.melterel.bg;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Screens;

import org.junit.Test;

import se.melterel.bg.board.Board;
import se.melterel.bg.graphics.GameCanvas;

public class MatchTest {

    private static String alert() {
        // Valid only while the ending Alert is current; otherwise the cast throws.
        return ((Alert) Backgammon.display.getCurrent()).getString();
    }

    /** Black bears off its last checker from point 1, against White's given checkers. */
    private static void blackBearsOffTheLast(int... white) throws Exception {
        // Black's single checker on point 1 comes first, then White's pairs, passed as the varargs
        // array. With 2-1 either die bears it off, so OK is offered at once.
        int[] position = new int[white.length + 2];
        position[0] = 1;
        position[1] = 1;
        System.arraycopy(white, 0, position, 2, white.length);
        Play.setPosition(1, 2, 1, position);
        Play.roll();
        Play.press("OK");
    }

    /** Dismisses the alert that ends a game, and waits for what follows. */
    private static void dismiss() throws Exception {
        Screens.press(Backgammon.display.getCurrent(), "OK");
        // Waits for the threads that start the next game or show the menu.
        Play.settle();
    }

    @Test
    public void eachKindOfWinScoresItsMultipleOfTheStake() throws Exception {
        // Match to 13: Play.open presses RIGHT six times, for i = 1, 3, 5, 7, 9, 11.
        GameSession game = Play.open(2, 13);
        Play.toBlacksTurn();
        // Set directly so each kind of win scores a visible multiple of 2.
        game.stake = 2;
        blackBearsOffTheLast(20, -5, 21, -4);
        // Six White checkers are off, so this is a single win: 13 - 2 = 11.
        assertEquals(11, game.player0Points);
        assertEquals("Black wins the game. Score 2:0(13)", alert());
        dismiss();
        // The next game's stake starts again at 1.
        assertEquals(1, game.stake);
        // The next game starts from the opening position with a roll-off.
        assertEquals("[Undo]", Play.commands().toString());
        assertEquals(Arrays.toString(new Board().getPoints()), Arrays.toString(game.board.getPoints()));

        Play.toBlacksTurn();
        game.stake = 2;
        // No White checker is off: a gammon, 2 × 2 = 4, so 11 - 4 = 7 and the score is 2 + 4 = 6.
        blackBearsOffTheLast(20, -5, 21, -5, 22, -5);
        assertEquals(7, game.player0Points);
        assertEquals("Black wins the game with a gammon. Score 6:0(13)", alert());
        dismiss();

        Play.toBlacksTurn();
        game.stake = 2;
        // A White checker still on Black's point 3 makes a backgammon: 3 × 2 = 6, so 7 - 6 = 1.
        blackBearsOffTheLast(20, -5, 21, -5, 22, -4, 3, -1);
        assertEquals(1, game.player0Points);
        assertEquals("Black wins the game with a backgammon. Score 12:0(13)", alert());
    }

    @Test
    public void theGameAfterASideFirstReachesOneAwayHasNoCube() throws Exception {
        GameSession game = Play.open(2, 3);
        Play.toBlacksTurn();
        blackBearsOffTheLast(20, -5, 21, -5, 22, -5);
        assertEquals("Black wins the game with a gammon. Score 2:0(3)", alert());
        dismiss();
        Play.toBlacksTurn();
        // The gammon scored 2 of 3, leaving Black one away, so this game has no cube.
        assertTrue(game.crawford);
        assertFalse(Play.commands().contains("Double"));
        Play.roll();
        Play.playTurn();
        // White's last checker is on 24 with a 2-1, so OK ends the game.
        Play.setPosition(-1, 2, 1, 24, -1, 1, 5);
        Play.roll();
        Play.press("OK");
        assertEquals("White wins the game. Score 2:1(3)", alert());
        dismiss();
        Play.toBlacksTurn();
        // The game after the Crawford game offers the cube again.
        assertFalse(game.crawford);
        assertTrue(Play.commands().contains("Double"));
    }

    @Test
    public void aMatchWonEndsOnTheMenuWithTheStatisticsRecorded() throws Exception {
        GameSession game = Play.open(1, 3);
        Play.toBlacksTurn();
        int wins = GameStats.wins, points = GameStats.pointsGained;
        // Black needs one point, so a single win ends the match.
        game.player0Points = 1;
        blackBearsOffTheLast(20, -5, 21, -4);
        assertEquals("Black wins the match. Score 3:0(3)", alert());
        assertEquals(wins + 1, GameStats.wins);
        assertEquals(points + 1, GameStats.pointsGained);
        dismiss();
        assertSame(Backgammon.getCanvas(), Backgammon.display.getCurrent());
        // The match over, the main menu is shown with Play computer highlighted.
        assertEquals("[Backgammon, *Play computer, Two players, Settings, Statistics, Exit]",
            Screens.texts(Backgammon.getCanvas()).toString());
    }

    @Test
    public void aGameLeftThroughMenuIsResumedByTheNextStart() throws Exception {
        GameSession game = Play.open(1, 5);
        Play.toBlacksTurn();
        game.player0Points = 3;
        game.player1Points = 4;
        game.stake = 2;
        // Non-default values in every field, so a mismatch after resuming shows in state.
        game.cubeOnOpponent = true;
        Play.roll();
        Play.playTurn();
        Play.settle();
        // Taken after the computer's reply, when the game waits for Black to roll.
        String saved = state(game);
        Play.press("Menu");
        assertTrue(Screens.texts(Backgammon.getCanvas()).contains("*Resume game"));

        // Keeps the record stores, so the new start finds the saved game; FIRE opens the
        // highlighted Resume game.
        Backgammon menu = Phone.start(true);
        menu.onStateChanged(GameCanvas.FIRE);
        Play.waitFor("Roll");
        assertNotSame(game, GameSession.current);
        assertEquals(saved, state(GameSession.current));
        // The computer side is restored as well, not only the board.
        assertTrue(GameSession.current.players[1] instanceof se.melterel.bg.equity.NeuralEvaluator);
    }

    private static String state(GameSession g) {
        // Joins every field that a saved game must restore, so one equality checks them all.
        return Arrays.toString(g.board.getPoints()) + " turn " + g.board.getTurn() + " dice " + Arrays.toString(g.turnDice)
            + " of " + g.pointsToWin + " need " + g.player0Points + ":" + g.player1Points + " stake " + g.stake
            + " cube " + g.cubeOnOpponent + " crawford " + g.crawford + " " + g.crawfordPlayed;
    }
}
