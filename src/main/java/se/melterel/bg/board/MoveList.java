package se.melterel.bg.board;

import java.util.Vector;

/**
 * Keeps only candidates that use the most dice. For non-double single steps, it keeps those using
 * the higher die once one is seen.
 */
public class MoveList extends Vector {
    private byte minCount;
    private boolean pruneFlag;

    public MoveList(int initialCount) {
        super(initialCount);
    }

    /**
     * pb is the position at the roll. While that side has checkers on the bar, a move that moves
     * another checker before all of them re-enter is rejected.
     */
    public synchronized void addIfBest(Move m, byte[] roll, Board pb) {
        byte moveCount = m.moveCount();
        if (moveCount < minCount) return;

        byte pos = (byte)(pb.getTurn() == 1 ? 25 : 0);
        if (pb.pointAt(pos) != 0) {
            // checkers on the bar must re-enter before anything else
            byte bars = (byte)Math.abs(pb.pointAt(pos));
            boolean anythingElse = false;

            // count moves from the bar and note any other move made while checkers remain there
            for (byte i = 0; i < m.moveCount() && bars != 0; i++)
                if (m.getMoves()[i << 1] == pos) bars--;
                else anythingElse = true;

            if (anythingElse)
                return;
        }

        if (moveCount > minCount) { // moves using more dice replace the shorter ones
            removeAllElements();
            minCount = moveCount;
        }

        if (moveCount == 1 && roll[0] != roll[1]) {
            // with a single move, prefer moves that use the higher die
            byte lowRoll = (byte)Math.min(roll[0], roll[1]);
            // The distance is |from - to|, where a bearoff ends at the mover's far edge: 0, or 25
            // for turn -1.
            byte movePoints = (byte) Math.abs(m.getMoves()[0] - (m.getMoves()[1] == 0 && pb.getTurn() == -1 ? 25 : m.getMoves()[1]));
            // After a higher-die step is seen, low-die steps are dropped and later ones refused.
            if (movePoints == lowRoll && pruneFlag)
                return;
            else if (movePoints > lowRoll && !pruneFlag) {
                pruneFlag = true;
                removeAllElements();
            }
        }
        addElement(m);
    }
}
