package se.melterel.bg.board;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

/** Board.getMoves and MoveList.addIfBest: which plays a roll allows. */
public class RulesTest {

    /** A board with the given (point, count) pairs and turn. */
    static Board board(int turn, int... pointCounts) {
        byte[] points = new byte[26];
        for (int i = 0; i < pointCounts.length; i += 2) {
            points[pointCounts[i]] = (byte) pointCounts[i + 1];
        }
        Board b = new Board(points);
        b.setTurn((byte) turn);
        return b;
    }

    /** The plays of a roll, each as its steps "from/to" in sorted order. */
    static String plays(Board b, int die1, int die2) {
        MoveList moves = b.getMoves(new byte[] { (byte) die1, (byte) die2 });
        TreeSet<String> plays = new TreeSet<String>();
        for (int i = 0; i < moves.size(); i++) {
            Move m = (Move) moves.elementAt(i);
            String[] steps = new String[m.moveCount()];
            for (int k = 0; k < steps.length; k++) {
                steps[k] = m.getMoves()[2 * k] + "/" + m.getMoves()[2 * k + 1];
            }
            Arrays.sort(steps);
            plays.add(String.join(" ", steps));
        }
        return plays.toString();
    }

    @Test
    public void playsUseAsManyDiceAsTheyCan() {
        // 20/14 and 18/12 are blocked, so 20 can only use the 2; plays of one die are left out.
        assertEquals("[20/18 9/3, 3/1 9/3, 7/1 9/7]", plays(board(1, 20, 1, 9, 1, 14, -2, 12, -2), 6, 2));
    }

    @Test
    public void whenOnlyOneDieCanBePlayedItIsTheHigher() {
        assertEquals("[13/7]", plays(board(1, 13, 1, 2, -2), 5, 6));
        // Only the 2 can be played here; bearing off 23/0 uses the 2 as well as 19/21 does.
        assertEquals("[19/21, 23/0]", plays(board(-1, 19, -1, 23, -2, 22, 2, 24, 2), 3, 2));
    }

    @Test
    public void checkersOnTheBarEnterFirst() {
        assertEquals("[13/9 25/22, 22/18 25/22]", plays(board(1, 25, 1, 13, 1, 21, -2), 4, 3));
        // The checker on the bar is the only one that may move first.
        MoveList moves = board(1, 25, 1, 13, 1, 21, -2).getMoves(new byte[] { 4, 3 });
        for (int i = 0; i < moves.size(); i++) {
            assertEquals(25, ((Move) moves.elementAt(i)).getMoves()[0]);
        }
    }

    @Test
    public void aSingleOpposingCheckerIsHitToItsBar() {
        Board b = board(1, 13, 1, 9, -1);
        Move m = new Move();
        m.addMove((byte) 13, (byte) 9);
        b.applyMove(m, true);
        assertEquals(1, b.pointAt(9));
        assertEquals(-1, b.pointAt(0));
        assertEquals(-1, b.getTurn());
    }

    @Test
    public void checkersBearOffOnlyOnceAllAreHome() {
        assertEquals("[11/10 13/11, 12/10 13/12, 13/11 2/1]", plays(board(1, 13, 1, 2, 1), 2, 1));
        // A die higher than the highest point bears off from it, whichever die is played first.
        assertEquals("[1/0 4/0, 2/0 4/2]", plays(board(1, 4, 1, 1, 1), 2, 6));
        // The last checker to come home lands on 19, beyond 21: 21 may not bear off with the 5.
        assertEquals("[17/19 19/24, 17/22 21/23, 17/22 22/24]", plays(board(-1, 17, -1, 21, -2), 5, 2));
    }
}
