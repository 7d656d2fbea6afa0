/*
 * Plays whole turns through the running MIDlet as a user would. Each test opens a game with
 * Play.open and plays on to Black's turn with Play.toBlacksTurn. It then usually swaps in a board
 * and dice with Play.setPosition before rolling, so the result depends only on that position. Soft
 * keys are pressed by label, and keys and taps go to the BoardView. The checks read the offered
 * commands, the point counts, the turn, stake, scores and alert text. All of this lives in statics
 * such as GameSession.current and Backgammon.display, so every test restarts the MIDlet through
 * Play.open.
 */
package se.melterel.bg;

import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Screens;

import org.junit.Test;

import se.melterel.bg.graphics.BoardView;

public class GameTest {

    private static String points() {
        // Prints all 26 entries that Play.setPosition fills, bar and off slots included, so a
        // whole position compares in one assertion.
        return Arrays.toString(GameSession.current.board.getPoints());
    }

    private static String alert() {
        // Valid only while the game-ending Alert is current; any other screen makes the cast throw
        // ClassCastException.
        return ((Alert) Backgammon.display.getCurrent()).getString();
    }

    @Test
    public void aTwoPlayerTurnIsPlayedWithKeysTakenBackAndHandedOver() throws Exception {
        // Entry 2 is Two players; match to 1 means Play.open presses no RIGHT on Match to.
        GameSession game = Play.open(2, 1);
        Play.toBlacksTurn();
        // Pairs are point then count, negative for White: Black to play 3-1 with two on 13 and one
        // on 8 against White's two on 1 and five on 19.
        Play.setPosition(1, 3, 1, 13, 2, 8, 1, 1, -2, 19, -5);
        Play.roll();
        // The cursor starts on 13; fire picks it, right moves to the target 10, fire plays 13/10.
        Play.key('5');
        Play.key('6');
        Play.key('5');
        // With the 1 still unplayed only Undo is offered; OK appears once both dice are used.
        assertEquals("[Undo]", Play.commands().toString());
        // Takes 13/10 back, so the taps below start from the set position.
        Play.press("Undo");
        // Taps on 8 and 7 play 8/7; a tap on 7 picks it for the 3, whose only target 4 follows.
        Screens.tap(BoardView.getInstance(), 54, 150);
        Screens.tap(BoardView.getInstance(), 66, 150);
        Screens.tap(BoardView.getInstance(), 66, 150);
        // Both dice are played: OK ends the turn, and Undo could still take the whole turn back.
        assertEquals("[OK, Undo]", Play.commands().toString());
        Play.press("OK");
        // Point 8 is empty and its checker stands on 4 (8/7/4); the two on 13 and White's checkers
        // are unchanged.
        assertEquals("[0, -2, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, -5, 0, 0, 0, 0, 0, 0]", points());
        assertEquals(-1, game.board.getTurn());
        // White's turn starts with OK rather than Roll, and there is no Double in a one-point
        // game.
        assertEquals("[OK, Resign single, Resign gammon, Resign backgammon, Show move, Menu]", Play.commands().toString());
        // Show move replays Black's move and leaves the turn as it was.
        String before = points();
        Play.press("Show move");
        // Replaying the move must leave the board exactly as it was.
        assertEquals(before, points());
        assertTrue(Play.commands().contains("OK"));
    }

    @Test
    public void aForcedTurnPlaysItselfAndATurnWithoutMovesOffersOnlyOK() throws Exception {
        Play.open(2, 1);
        Play.toBlacksTurn();
        // 24/18 is blocked; the only play is 24/21/15.
        Play.setPosition(1, 6, 3, 24, 1, 18, -2, 12, -2, 6, 14);
        Play.roll();
        // Only one play exists, so OK and Undo are offered at once without any key.
        assertEquals("[OK, Undo]", Play.commands().toString());
        Play.press("OK");
        assertEquals(1, GameSession.current.board.pointAt(15));
        Play.roll();
        Play.playTurn();
        // Black on the bar against a closed board.
        Play.setPosition(1, 6, 3, 25, 1, 19, -2, 22, -2, 1, 14, 20, -2, 21, -2, 23, -2, 24, -2);
        Play.roll();
        // With no legal move, OK alone is offered, which Play.inPlay also counts as a turn in
        // play.
        assertEquals("[OK]", Play.commands().toString());
    }

    @Test
    public void theComputerPlaysAMoveComputedFromThePosition() throws Exception {
        // A static setting shared by every test in the JVM, so it is set explicitly.
        Backgammon.animateMoves = true;
        GameSession game = Play.open(1, 1);
        Play.toBlacksTurn();
        // White can hit the blot on 9 with 8/9, among plays that do not hit; the race favours it.
        Play.setPosition(-1, 1, 4, 1, -1, 8, -1, 12, -5, 17, -3, 19, -5, 9, 1, 6, 5, 13, 4, 3, 5);
        // Runs the computer's turn directly; the assertions below read its result immediately.
        game.players[1].startGame(false, game, null, null);
        // Slot 25 holds Black's bar checker, so the blot on 9 was hit.
        assertEquals(1, game.board.pointAt(25));
        assertTrue(game.board.pointAt(9) < 0);
        assertEquals(1, game.board.getTurn());
        assertEquals("[OK, Resign single, Resign gammon, Resign backgammon, Show move, Menu]", Play.commands().toString());
    }

    @Test
    public void aDoubleTakenDoublesTheStakeAndGivesTheCube() throws Exception {
        GameSession game = Play.open(2, 3);
        Play.toBlacksTurn();
        Play.press("Double");
        assertEquals("[Yes, Pass]", Play.commands().toString());
        Play.press("Yes");
        // Taking the double sets the stake to 2 for this game.
        assertEquals(2, game.stake);
        assertFalse(game.canDouble());
        // Black, the doubler, goes on to roll; White owns the cube for its own turn.
        Play.playTurn();
        assertTrue(game.canDouble());
        assertTrue(Play.commands().contains("Double"));
    }

    @Test
    public void aDoublePassedScoresTheStakeForTheDoubler() throws Exception {
        GameSession game = Play.open(2, 3);
        Play.toBlacksTurn();
        // Plays on until White's turn starts with Roll, so White is the side that doubles.
        Play.playTurnOf(-1);
        Play.press("Double");
        Play.press("Pass");
        // The points fields count what a side still needs: 3 minus the 1 point at stake before the
        // double leaves 2.
        assertEquals(2, game.player1Points);
        assertEquals("White wins the game. Score 0:1(3)", alert());
    }

    @Test
    public void theComputerTakesAnEvenDoubleAndPassesAHopelessOne() throws Exception {
        GameSession game = Play.open(1, 5);
        Play.toBlacksTurn();
        Play.press("Double");
        // From the opening position the computer takes, so the stake doubles.
        assertEquals(2, game.stake);
        Play.playTurn();

        game = Play.open(1, 5);
        Play.toBlacksTurn();
        // Black has all fifteen on its points 1 to 3 while White is far back, so the computer
        // passes and Black wins the old stake of 1: 5 - 1 = 4.
        Play.setPosition(1, 1, 2, 1, 5, 2, 5, 3, 5, 14, -5, 15, -5, 16, -5);
        Play.press("Double");
        assertEquals(4, game.player0Points);
        assertEquals("Black wins the game. Score 1:0(5)", alert());
    }

    @Test
    public void theBoardIsRedrawnWhileTheComputerThinks() throws Exception {
        Play.open(1, 5);
        Play.toBlacksTurn();
        BoardView view = BoardView.getInstance();
        int w = view.getWidth(), h = view.getHeight();
        Image thinking = Image.createImage(w, h), shown = Image.createImage(w, h);
        // As the computer's search does while it scores the moves; its arc lies right of the
        // left quarter of the board.
        BoardView.setTimerAngle((byte) 50);
        // Angle 50 draws the thinking arc; -1 below paints with no arc.
        Screens.paint(view, thinking, 0, 0, w, h);
        BoardView.setTimerAngle((byte) -1);
        Screens.paint(view, shown, 0, 0, w, h);
        // The left w/4 columns of each row, read with a scan length of w/4, so each array holds
        // exactly that strip.
        int[] a = new int[w / 4 * h], b = new int[w / 4 * h];
        thinking.getRGB(a, 0, w / 4, 0, 0, w / 4, h);
        shown.getRGB(b, 0, w / 4, 0, 0, w / 4, h);
        // The arc changes nothing in the left quarter, so the board there is painted as it is
        // without the arc.
        assertTrue(Arrays.equals(a, b));
    }

    @Test
    public void theComputerDoublesWhenFarAhead() throws Exception {
        Backgammon.animateMoves = false;
        GameSession game = Play.open(1, 5);
        Play.toBlacksTurn();
        // Black sits on 22 to 24 while White is on 19 to 21, so after Black's turn the computer
        // offers a double.
        Play.setPosition(1, 1, 2, 22, 5, 23, 5, 24, 5, 19, -5, 20, -5, 21, -5);
        Play.roll();
        Play.playTurn();
        assertEquals("[Yes, Pass]", Play.commands().toString());
        Play.press("Yes");
        assertEquals(2, game.stake);
        // After the take the computer rolls and plays on its own threads; settle waits them out.
        Play.settle();
        assertEquals(1, game.board.getTurn());
    }

    @Test
    public void aResignationRefusedPlaysOnAndOneAcceptedScoresItsKind() throws Exception {
        GameSession game = Play.open(2, 5);
        Play.toBlacksTurn();
        Play.press("Resign gammon");
        assertEquals("[Yes, No]", Play.commands().toString());
        // The question is drawn pixel for pixel in the board's message box.
        assertTrue(Screens.showsMessage(BoardView.getInstance(), "Resign gammon?"));
        Play.press("No");
        assertTrue(Play.commands().contains("Roll"));
        assertEquals(1, game.board.getTurn());
        Play.press("Resign single");
        assertTrue(Screens.showsMessage(BoardView.getInstance(), "Resign single?"));
        // A second resign question replaces the first in the box.
        assertFalse(Screens.showsMessage(BoardView.getInstance(), "Resign gammon?"));
        Play.press("Yes");
        // A single resignation accepted costs the stake: 5 - 1 = 4 still needed by White.
        assertEquals(4, game.player1Points);
        assertEquals("White wins the game. Score 0:1(5)", alert());

        game = Play.open(1, 5);
        Play.toBlacksTurn();
        Play.press("Resign backgammon");
        // The computer accepts the backgammon resignation at once: 3 times the stake, so 5 - 3 =
        // 2.
        assertEquals(2, game.player1Points);
        assertEquals("White wins the game with a backgammon. Score 0:3(5)", alert());
    }

    @Test
    public void aResignationRefusedInASingleGameStartsTheTurnWithoutDouble() throws Exception {
        GameSession game = Play.open(2, 1);
        Play.toBlacksTurn();
        Play.press("Resign single");
        Play.press("No");
        Play.settle();
        // At match to 1 the resumed turn offers no Double.
        assertFalse(Play.commands().contains("Double"));
        Play.playTurn();
        Play.settle();
        assertEquals(-1, game.board.getTurn());
    }

    @Test
    public void bearOffPlaysTheBearOffByItselfForTheRestOfTheGame() throws Exception {
        GameSession game = Play.open(2, 1);
        Play.toBlacksTurn();
        Play.setPosition(1, 2, 1, 1, 2, 2, 2, 3, 2, 24, -2, 19, -5);
        Play.roll();
        // Bear off plays Black's 2-1 by itself; the turn then waits for OK.
        Play.press("Bear off");
        assertEquals("[OK, Undo]", Play.commands().toString());
        Play.press("OK");
        // Two of the six checkers on points 1 to 3 are off.
        assertEquals(4, game.board.pointAt(1) + game.board.pointAt(2) + game.board.pointAt(3));
        Play.roll();
        Play.playTurn();
        // Black's next dice, set directly, so the automatic bear-off plays a known 3-2.
        game.turnDice = new byte[] { 3, 2 };
        Play.roll();
        assertEquals("[OK, Undo]", Play.commands().toString());
        Play.press("OK");
        assertEquals(2, game.board.pointAt(1) + game.board.pointAt(2) + game.board.pointAt(3));
    }
}
