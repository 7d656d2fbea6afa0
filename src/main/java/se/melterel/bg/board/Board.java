/*
 * Holds a backgammon position as 26 signed checker counts plus the side to move, and lists the
 * moves a roll allows. getMoves snapshots the board, widens doubles to four dice and calls
 * findMoves. findMoves takes first steps from legalMoves and hands each to the recursive
 * expandMove, which plays steps on points for a while and then restores them. finishMoves adds
 * direct two-dice moves for non-doubles. Every candidate passes through MoveList.addIfBest, while
 * applyMove is the path that actually commits a move.
 */
package se.melterel.bg.board;

import java.util.Enumeration;
import java.util.Vector;

public class Board {
    /**
     * Positive counts belong to side 1 and negative counts to side -1. Index 25 is side 1's bar
     * and index 0 is side -1's bar, and side 1 moves toward lower indices. A borne-off checker is
     * simply removed from the array.
     */
    private byte[] points;
    /**
     * Expected to be 1 or -1, so points[x] * turn > 0 means the checker belongs to the side to
     * move.
     */
    private byte turn;
    private final static byte[] initialPoints = { 0, -2, 0, 0, 0, 0, 5, 0, 3, 0, 0, 0, -5, 5, 0, 0, 0, -3, 0, -5, 0, 0, 0, 0, 2, 0 };

    public Board() {
        points = new byte[26];
        turn = 1;
        System.arraycopy(initialPoints, 0, points, 0, initialPoints.length);
    }

    public Board(Board pb) {
        this(pb, false);
    }

    /**
     * Keeps the caller's array itself rather than a copy, so changes made through either reference
     * are shared.
     */
    public Board(byte[] pointsOfBoard) {
        this.points = pointsOfBoard;
        turn = 1;
    }

    public Board(Board pb, boolean mirror) {
        points = new byte[26];
        if (mirror)
            this.mirrorFrom(pb);
        else {
            System.arraycopy(pb.points, 0, points, 0, pb.points.length);
            turn = pb.turn;
        }
    }

    /**
     * Reverses the index order and flips every sign, and the turn as well, giving the other side's
     * view. For example, pb.points[25] = 2 becomes points[0] = -2.
     */
    public void mirrorFrom(Board pb) {
        for (int i = 0; i <= 25; i++)
            points[i] = (byte)(-pb.points[25 - i]);
        turn = (byte)-pb.turn;
    }

    public void copyFrom(Board pb) {
        System.arraycopy(pb.points, 0, points, 0, points.length);
        turn = pb.turn;
    }

    public void setTurn(byte turn) {
        this.turn = turn;
    }

    public byte[] getPoints() {
        return points;
    }

    public byte pointAt(int p) {
        return points[p];
    }

    public byte getTurn() {
        return turn;
    }

    /**
     * Plays each from/to pair in order. A destination of 0 is a bear-off for either side, so
     * nothing is placed there. A destination holding exactly one opposing checker is a hit. For
     * example, with turn 1, moving 13 to 8 when points[8] = -1 lowers points[13] by one,
     * decrements points[0] and sets points[8] = 1.
     */
    public void applyMove(Move move, boolean changeTurn) {
        byte[] m = move.getMoves();
        for (byte i = 0; i < move.moveCount(); i++) {
            byte to = m[(i << 1) + 1];
            points[m[i << 1]] -= turn;
            if (to != 0)
                if (points[to] == -turn) {
                    if (turn == 1) points[0]--;
                    else points[25]++;
                    points[to] = turn;
                } else
                    points[to] += turn;
        }
        if (changeTurn) turn *= -1;
    }

    /**
     * Returns -1 while both sides still have checkers. When side 1 has none left, the result is 3
     * if side -1 has fewer than 15, 4 if it has all 15, and 5 if it has all 15 and the flag is
     * set. When side -1 has none left, the same three cases give 2, 1 and 0. With only negative
     * checkers on the board, the flag means some sits below 7; with only positive ones, it means
     * the highest sits above 18.
     */
    public byte getOutcome() {
        byte myPoints = 0;
        byte opponentPoints = 0;
        boolean gammon = false;
        for (int i = 0; i < 26; i++)
            if (points[i] > 0) {
                myPoints += points[i];
                gammon = (i > 18); // checker in the opponent's home board or on the bar
            } else if (points[i] < 0) {
                opponentPoints -= points[i];
                gammon = gammon || i < 7; // checker in the opponent's home board or on the bar
            }
        if (myPoints == 0)
            if (gammon && opponentPoints == 15)
                return 5;
            else if (opponentPoints == 15)
                return 4;
            else
                return 3;
        else if (opponentPoints == 0)
            if (gammon && myPoints == 15)
                return 0;
            else if (myPoints == 15)
                return 1;
            else
                return 2;
        return -1;
    }

    /**
     * The first loop finds the highest point holding a side-1 checker, stopping at 0 if there is
     * none. The second loop fails if any side -1 checker lies at or below that point. For example,
     * side 1 topping out at 10 with side -1 only on 12 and up gives true.
     */
    public boolean isRace() {
        int i = 25;
        for (;i > 0 && points[i] <= 0; i--);
        for (; i >= 0; i--)
            if (points[i] < 0) return false;
        return true;
    }

    /**
     * Lists single steps for one die as {from, to} arrays, with both bars as possible sources. A
     * destination must lie on 1..24 and must not hold two or more opposing checkers. An atLeast of
     * -1 imposes no limit; otherwise side 1 may not start above it and side -1 may not start below
     * it. The rule that bar checkers move first is applied later, in addIfBest.
     */
    protected Vector legalMoves(byte roll, byte atLeast, boolean pastHome) {
        Vector result = new Vector();

        for (byte i = 0; i <= 25; i++) {
            if (atLeast != -1 && (turn == 1 && i > atLeast || (turn == -1 && i < atLeast)))
                continue;
            if (points[i] * turn > 0) {
                byte to = (byte)(i - (roll * turn));
                if (to >= 1 && to <= 24 && (points[to] == 0 || points[to] == -turn || (points[to] * turn > 0)))
                    result.addElement(new byte[] { i, to });
            }
        }
        if (pastHome) { // is allowed to bearoff
            // Bears off from the point equal to the die if it is occupied. Otherwise only the
            // highest occupied home point may go, and only if the die reaches it. For example,
            // roll 5 with point 5 empty and the highest checker on 3 yields {3, 0}, while a
            // checker on 6 yields nothing because the loop breaks there.
            if (turn == 1) {
                if (points[roll] > 0)
                    result.addElement(new byte[] { roll, 0 });
                else for (byte j = 6; j >= 1; j--)
                    if (points[j] > 0) {
                        if (roll >= j)
                            result.addElement(new byte[] { j, 0 });
                        break;
                    }
            } else {
                if (points[25 - roll] < 0)
                    result.addElement(new byte[] { (byte)(25 - roll), 0 });
                else for (byte j = 19; j <= 24; j++)
                    if (points[j] < 0) {
                        if (roll >= (25 - j))
                            result.addElement(new byte[] { j, 0 });
                        break;
                    }
            }
        }
        return result;
    }

    /**
     * Depth-first search over the remaining dice. move already holds the step for die rollNo - 1,
     * but points does not reflect it yet, so that step is played here first. Each step for the
     * next die is then tried on a copy of move, and points is restored before returning so the
     * caller's loop sees an unchanged board. last counts own checkers still outside home, and
     * bear-offs open up when it reaches 0.
     */
    private void expandMove(Move move, MoveList result, byte[] roll, byte rollNo, byte last, Board pb) {
        if (roll.length == rollNo) {
            result.addIfBest(move, roll, pb);
        } else {
            byte[] oldPoints = new byte[points.length];
            System.arraycopy(points, 0, oldPoints, 0, points.length);
            byte[] lastMove = move.lastMove();

            points[lastMove[0]] -= turn;
            if (lastMove[1] != 0)
                points[lastMove[1]] = (points[lastMove[1]] * turn == -1) ? turn : (byte)(points[lastMove[1]] + turn);

            // A step from outside into home (above 6 to 6 or below for side 1, below 19 to 19 or
            // above for side -1) brings one more checker home.
            if (lastMove[0] > 6 && lastMove[1] <= 6 && turn == 1)
                last --;
            else if (lastMove[0] < 19 && lastMove[1] >= 19 && turn == -1)
                last --;

            // For doubles, the next step may not start farther back than the previous step's
            // source. This stops the same set of steps from being generated in several orders.
            for (Enumeration en = legalMoves(roll[rollNo], (roll[0] == roll[1] ? lastMove[0] : (byte)-1), last == 0).elements(); en.hasMoreElements();) {
                Move localMove = new Move(move);
                byte[] newMove = (byte[])en.nextElement();
                localMove.addMove(newMove[0], newMove[1]);
                expandMove(localMove, result, roll, (byte)(rollNo + 1), last, pb);
            }

            // The partial move is also offered, so a position where the later dice cannot be
            // played still yields a move. addIfBest drops it once a longer move exists.
            result.addIfBest(move, roll, pb);
            System.arraycopy(oldPoints, 0, points, 0, points.length); // restore board state
        }
    }

    /**
     * Builds non-double moves straight from the position. These cover bar entry, one checker
     * moving roll[1] and then roll[0], bear-offs, and bringing a last outside checker home. The
     * bar rule and the longest-move rule are still left to addIfBest.
     */
    private void finishMoves(MoveList result, byte[] roll, byte checkersLeft) {
        if (roll[0] == roll[1]) return; // doubles are handled by expandMove only

        // Side 1 enters at 25 - roll[1], which is open if it holds at most one opposing checker.
        // The two-step entry also needs that entry point to be empty or to hold a single opposing
        // checker.
        if (turn == 1 && points[25] > 0) {
            byte target = (byte)(25 - roll[1]);
            if (points[target] >= -1) {
                Move autoMove = new Move();
                autoMove.addMove((byte)25, target);
                result.addIfBest(autoMove, roll, this);
            }
            target -= roll[0];
            if ((points[target + roll[0]] == 0 || points[target + roll[0]] == -1) && points[target] >= -1) {
                Move autoMove = new Move();
                autoMove.addMove((byte)25, (byte)(25 - roll[1]));
                autoMove.addMove((byte)(25 - roll[1]), target);
                result.addIfBest(autoMove, roll, this);
            }
        }
        if (turn == -1 && points[0] < 0) {
            if (points[roll[1]] <= 1) {
                Move autoMove = new Move();
                autoMove.addMove((byte)0, roll[1]);
                result.addIfBest(autoMove, roll, this);
            }
            byte target = (byte)(roll[1] + roll[0]);
            if ((points[roll[1]] == 0 || points[roll[1]] == 1) && points[target] <= 1) {
                Move autoMove = new Move();
                autoMove.addMove((byte)0, roll[1]);
                autoMove.addMove(roll[1], target);
                result.addIfBest(autoMove, roll, this);
            }
        }

        byte total = (byte)(roll[0] + roll[1]);
        byte firstStep = (byte)(-turn*roll[1]);
        byte bothSteps = (byte)(-turn*total);

        for (byte i = 0; i < 25; i++) {
            if (points[i] * turn > 0) {
                // legal single roll bearoff
                byte j = (byte)(i + firstStep);
                // Leaving the board with roll[1] requires every checker to be home. An overshoot
                // also requires that no own checker sits farther back in home. For example, side 1
                // on point 4 with die 5 gives j = -1, which is legal only if points 5 and 6 hold
                // no side-1 checker.
                if ((j <= 0 || j >= 25) && checkersLeft == 0) {
                    boolean legal = true;
                    if (j < 0) {
                        for (byte k = 6; k > i; k--)
                            if (points[k] > 0)
                                legal = false;
                    } else if (j > 25) {
                        for (byte k = 19; k < i; k++)
                            if (points[k] < 0)
                                legal = false;
                    }
                    if (legal) {
                        Move autoMove = new Move();
                        autoMove.addMove(i, (byte)0);
                        result.addIfBest(autoMove, roll, this);
                    }
                }

                // single step stays on the board
                if (j > 0 && j < 25) {
                    if (points[j] * turn >= -1) { // target point must not be blocked
                        Move autoMove = new Move();
                        autoMove.addMove(i, j);
                        result.addIfBest(autoMove, roll, this);
                    }

                    // An off-board result is clamped to the edge, and 25 is then recorded as 0
                    // because every bear-off uses destination 0.
                    byte finalPoint = (byte)(i + bothSteps);
                    if (finalPoint > 25) finalPoint = 25;
                    else if (finalPoint < 0) finalPoint = 0;

                    if ((finalPoint > 0 && finalPoint < 25) || checkersLeft == 0) {
                        // final point and intermediate point must not be blocked
                        if ((points[finalPoint] * turn >= -1 || finalPoint == 0 || finalPoint == 25) && points[j] * turn >= -1) {
                            boolean legal = true;
                            // A two-dice overshoot also demands an empty back part of home. Only
                            // the moving checker's own source point may still count its single
                            // checker.
                            if (finalPoint == 0 || finalPoint == 25) {
                                byte checkPoint = (byte)(i + bothSteps);
                                if (checkPoint > 25) {
                                    for (byte k = 19; k < j; k++)
                                        if (points[k] < (k == i ? -1 : 0))
                                            legal = false;
                                }
                                if (checkPoint < 0) {
                                    for (byte k = (byte) (j + 1); k <= 6; k++)
                                        if (points[k] > (k == i ? 1 : 0))
                                            legal = false;
                                }
                            }
                            if (legal) {
                                Move autoMove = new Move();
                                autoMove.addMove(i, j);
                                autoMove.addMove(j, finalPoint == 25 ? (byte)0 : finalPoint);
                                result.addIfBest(autoMove, roll, this);
                            }
                        }
                    }
                }
            }
        }
        // last checker outside home: bring it in with one die and bear off with the other
        if (checkersLeft == 1) {
            for (byte i = 7; i < 19; i++) {
                if (points[i] == turn) {
                    byte target = (byte)(i + firstStep);
                    if (turn == 1 && target <= 6 && points[target] >= -1) {
                        // The bear-off source is the roll[0] point if it is occupied or just
                        // reached. Otherwise it is the highest occupied home point, including the
                        // arriving checker, and nothing is added if that point lies beyond
                        // roll[0]. For example, roll {3, 5} with the lone checker on 8 lands on 3
                        // and gives 8 to 3, then 3 off.
                        byte from = (byte)(points[roll[0]] > 0 || target == roll[0] ? roll[0] : -1);
                        for (byte k = 6; k >= 1 && from == -1; k--) {
                            if (points[k] > 0 && roll[0] < k)
                                return;
                            else if (points[k] > 0 || (target == k))
                                from = k;
                        }
                        if (from != -1 && from <= roll[0]) {
                            Move autoMove = new Move();
                            autoMove.addMove(i, target);
                            autoMove.addMove(from, (byte)0);
                            result.addIfBest(autoMove, roll, this);
                        }
                        return; // only one checker is outside the home board
                    } else if (turn == -1 && target >= 19 && points[target] <= 1) {
                        byte from = (byte)(points[25 - roll[0]] < 0 || (25 - target) == roll[0] ? (25 - roll[0]) : -1);
                        for (byte k = 19; k <= 24 && from == -1; k++) {
                            if (points[k] < 0 && (25 - roll[0]) > k)
                                return;
                            else if (points[k] < 0 || (target == k)) {
                                from = k;
                            }
                        }
                        if (from != -1 && (25 - from) <= roll[0]) {
                            Move autoMove = new Move();
                            autoMove.addMove(i, target);
                            autoMove.addMove(from, (byte) 0);
                            result.addIfBest(autoMove, roll, this);
                        }
                        return;
                    }
                }
            }
        }
    }

    private MoveList findMoves(byte[] roll, Board boardAtRoll) {
        byte checkersLeft = 0; // checkers outside the home board, bar included
        for (byte i = 0; i <= 25; i++)
            if (turn == 1 && i > 6 && points[i] > 0) checkersLeft += points[i];
            else if (i < 19 && turn == -1 && points[i] < 0) checkersLeft -= points[i];
        MoveList result = new MoveList(roll[0] == roll[1] ? 300 : 50);
        // Non-doubles are expanded from either die first: a step with one die can let another
        // checker bear off with the other.
        byte[][] orders = { roll, new byte[] { roll[1], roll[0] } };
        for (int o = 0; o < (roll[0] == roll[1] ? 1 : 2); o++)
        for (Enumeration en = legalMoves(orders[o][0], (byte)-1, checkersLeft == 0).elements(); en.hasMoreElements();)
        {
            byte[] l = (byte[])en.nextElement();
            Move m = new Move();
            m.addMove(l[0], l[1]);
            // rollNo starts at 1 because m already holds the first die's step, and checkersLeft
            // becomes expandMove's running count.
            expandMove(m, result, orders[o], (byte)1, checkersLeft, boardAtRoll);
        }
        finishMoves(result, roll, checkersLeft);
        return result;
    }

    /**
     * The snapshot lets addIfBest judge bar entry against the board before the roll while the
     * search edits points. Doubles get a new four-entry array, so the caller's roll array is left
     * unchanged.
     */
    public MoveList getMoves(byte[] roll) {
        Board pb = new Board(this);
        if (roll[0] == roll[1]) roll = new byte[] { roll[0], roll[0], roll[0], roll[0] };
        return findMoves(roll, pb);
    }
}
