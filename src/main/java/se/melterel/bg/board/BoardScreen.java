/*
 * Runs one human turn on the shared BoardView. It installs itself as command, pointer and key
 * listener, shows the commands that fit the phase, and turns cursor keys and taps into a move
 * handed to GameSession.onMove. startGame picks one of three phases: before the roll, showing the
 * opponent's last move, or playing the dice. While playing, the complete legal moves from
 * Board.getMoves sit in candidates, and rebuildCandidates narrows them after each chosen step and
 * marks in legalPoints where the cursor may stop, switching between a source phase and a target
 * phase. confirmMove replays the chosen steps on the turn-start board and repeats itself while the
 * choice is forced, and OK ends the turn once nothing is left to choose.
 */
package se.melterel.bg.board;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import se.melterel.bg.Backgammon;
import se.melterel.bg.GameSession;
import se.melterel.bg.graphics.BoardView;
import se.melterel.bg.graphics.StateListener;

public class BoardScreen implements CommandListener, StateListener {
    /**
     * Labels are picked by index from Backgammon.strings, and the last argument is the MIDP
     * priority that orders commands of the same type.
     */
    protected static final Command bearOffCmd = new Command(Backgammon.strings[10], Command.SCREEN, 3);
    protected static final Command okCmd = new Command(Backgammon.strings[2], Command.OK, 1);
    protected static final Command showMoveCmd = new Command(Backgammon.strings[9], Command.SCREEN, 6);
    private static final Command undoCmd = new Command(Backgammon.strings[3], Command.SCREEN, 2);
    private static final Command rollCmd = new Command(Backgammon.strings[4], Command.SCREEN, 1);
    private static final Command doubleCmd = new Command(Backgammon.strings[5], Command.SCREEN, 2);
    private static final Command resignSingleCmd = new Command(Backgammon.strings[6], Command.SCREEN, 3);
    private static final Command resignGammonCmd = new Command(Backgammon.strings[7], Command.SCREEN, 4);
    private static final Command resignBackgammonCmd = new Command(Backgammon.strings[8], Command.SCREEN, 5);
    private static final Command takeCmd = new Command(Backgammon.strings[11], Command.SCREEN, 1);
    private static final Command passCmd = new Command(Backgammon.strings[12], Command.SCREEN, 2);
    /**
     * This shares its label with takeCmd but is a separate object. commandAction compares by
     * identity, so the two stay distinct.
     */
    private static final Command acceptResignationCmd = new Command(Backgammon.strings[11], Command.SCREEN, 1);
    private static final Command declineResignationCmd = new Command(Backgammon.strings[13], Command.SCREEN, 2);
    private static final Command menuCmd = new Command(Backgammon.strings[14], Command.SCREEN, 10);
    /**
     * Sub-moves chosen so far this turn, kept by Move as from/to byte pairs; rebuildCandidates
     * matches them against each candidate, and OK submits them.
     */
    protected Move activeMove;
    /**
     * Board as it stood when the turn began; position is rebuilt from it after each step and on
     * undo, so each step replays the whole activeMove instead of patching position.
     */
    protected Board turnStart;
    protected GameSession game;
    /**
     * Working board drawn by BoardView; its point counts decide which source points hold checkers
     * of the side to move.
     */
    protected Board position;
    /**
     * Non-null while the opponent's last move can be shown; OK and taps then start or roll the
     * turn instead of acting on the board.
     */
    protected Board previousPosition;
    protected Move previousMove;
    /**
     * Indexes 0 to 25 are board points and index 26 stands for the off-board target 0, so that
     * target can be marked apart from point 0.
     */
    private boolean[] legalPoints = new boolean[27];
    /**
     * Number of true entries in legalPoints; 0 means no step is left, and 1 lets confirmMove take
     * the only choice itself.
     */
    private byte legalCount;
    /**
     * -1 until moveCursor first finds a legal point; 26 means the off-board target.
     */
    private byte cursorPoint = -1;
    private byte fromPoint = -1;
    /**
     * Complete moves still consistent with activeMove; rebuildCandidates replaces it with a
     * narrowed Vector, and undo fetches the full list again from turnStart.
     */
    private Vector candidates;
    /**
     * true while the cursor picks the point a checker leaves, false while it picks where the
     * checker on fromPoint goes.
     */
    private boolean selectingSource = true;
    /**
     * true in the pre-roll phase, where confirming or tapping rolls instead of moving.
     */
    private boolean mayDouble;
    private boolean bearOffChosen = false;
    private byte pendingResignation;

    /**
     * Keeps only candidates that contain every sub-move of activeMove and refills legalPoints from
     * their unused sub-moves. For example, with activeMove (24,18), the candidate (24,18),(13,11)
     * matches 1 of 1 pairs and is kept, and in the source phase 13 is marked if position holds a
     * checker of the mover there.
     */
    private void rebuildCandidates() {
        Vector found = new Vector();
        for (byte p = 0; p < this.legalPoints.length; p++) {
            this.legalPoints[p] = false;
        }
        byte count = this.activeMove.moveCount();
        Enumeration en = this.candidates.elements();
        this.legalCount = 0;
        byte[] activeMoves = this.activeMove.getMoves();
        while (en.hasMoreElements()) {
            // Sized for up to four sub-moves per candidate; each candidate pair can absorb only
            // one active pair, so with 6-6 one played (24,18) leaves a second (24,18) of the same
            // candidate free.
            boolean[] used = new boolean[4];
            Move move = (Move) en.nextElement();
            int matched = 0;
            byte[] moves = move.getMoves();
            for (byte i = 0; i < count; i++) {
                for (byte j = 0; j < move.moveCount(); j++) {
                    if (!(used[j] || moves[j << 1] != activeMoves[i << 1] || moves[(j << 1) + 1] != activeMoves[(i << 1) + 1])) {
                        matched++;
                        used[j] = true;
                        // Pushing j past the end stops the inner loop once a pair is matched.
                        j = move.moveCount();
                    }
                }
            }
            if (matched == count) {
                found.addElement(move);
                byte k;
                if (this.selectingSource) {
                    for (k = 0; k < move.moveCount(); k++) {
                        byte point = move.getMoves()[k << 1];
                        // A start point counts only while position holds a checker of the side to
                        // move there, the count and turn having the same sign; so in
                        // (24,18),(18,12) with 18 empty, 18 is offered only after the first step
                        // is played.
                        if (!this.legalPoints[point] && !used[k] && this.position.pointAt(point) * this.position.getTurn() > 0) {
                            this.legalCount++;
                            this.legalPoints[point] = true;
                        }
                    }
                } else {
                    for (k = 0; k < move.moveCount(); k++) {
                        if (!used[k] && this.fromPoint == move.getMoves()[k << 1]) {
                            byte target = move.getMoves()[(k << 1) + 1];
                            // a move off the board (target 0) is tracked as point 26
                            if (target == 0) {
                                target = 26;
                            }
                            if (!this.legalPoints[target]) {
                                this.legalCount++;
                                this.legalPoints[target] = true;
                            }
                        }
                    }
                }
            }
        }
        // The narrowed list is kept, so later calls start from it.
        this.candidates = found;
    }

    public synchronized void startGame(boolean mayDouble, GameSession game, Board previousPosition, Move previousMove) {
        // A chosen bear-off carries over to later turns while the sides can no longer meet. It is
        // cleared once they can.
        if (this.bearOffChosen && !game.board.isRace()) {
            this.bearOffChosen = false;
        }
        this.position = new Board(game.board);
        this.game = game;
        this.mayDouble = mayDouble;
        this.previousPosition = previousPosition;
        this.previousMove = previousMove;
        // The view is shared, so each turn registers this object again as the receiver of
        // commands, taps and keys.
        BoardView.getInstance().setCommandListener(this);
        BoardView.setPointerListener(this);
        BoardView.setKeyListener(this);
        // Commands from the previous phase are removed first, so each phase shows only the ones
        // added below.
        clearCommands();
        // Resign and menu are offered before the roll and while the opponent's move is shown, but
        // not while a move is being entered.
        if (mayDouble || previousPosition != null) {
            BoardView.getInstance().addCommand(resignSingleCmd);
            BoardView.getInstance().addCommand(resignGammonCmd);
            BoardView.getInstance().addCommand(resignBackgammonCmd);
            BoardView.getInstance().addCommand(menuCmd);
        }
        if (mayDouble) {
            BoardView.getInstance().addCommand(rollCmd);
            BoardView.getInstance().addCommand(doubleCmd);
            if (previousPosition != null && previousMove != null) {
                BoardView.getInstance().addCommand(showMoveCmd);
            }
        } else if (previousPosition == null || previousMove == null) {
            this.previousPosition = null;
            BoardView.setDice(this.game.turnDice);
            this.activeMove = new Move();
            this.turnStart = new Board(game.board);
            // Every complete legal move for the dice, narrowed later step by step.
            this.candidates = this.position.getMoves(this.game.turnDice);
            // When there is no legal move only OK is offered, and the method returns before undo
            // or the cursor is set up.
            if (this.candidates.size() == 0) {
                BoardView.setDiceOrientation(true);
                BoardView.getInstance().addCommand(okCmd);
                return;
            }
            BoardView.getInstance().addCommand(undoCmd);
            if (!this.bearOffChosen && game.board.isRace()) {
                boolean none = true;
                // For turn 1 this scans points 7 to 24, otherwise points 0 to 17. The bear-off
                // command is offered only if none of these holds a checker of the side to move.
                int point = this.position.getTurn() == 1 ? 7 : 0;
                while (point < (this.position.getTurn() == 1 ? 25 : 18)) {
                    if (this.position.pointAt(point) * this.position.getTurn() > 0) {
                        none = false;
                    }
                    point++;
                }
                if (none) {
                    BoardView.getInstance().addCommand(bearOffCmd);
                }
            }
            rebuildCandidates();
            // Direction 0 puts the cursor on the highest-numbered legal source.
            moveCursor(0);
            BoardView.setBoard(this.position);
            this.selectingSource = true;
            // A bear-off chosen on an earlier turn may finish this one at once; otherwise a forced
            // first choice is confirmed without a key press.
            if (!autoBearOff()) {
                if (this.candidates.size() == 1 || this.legalCount == 1) {
                    confirmMove();
                }
            }
        } else {
            // In the view of the opponent's move, showMove replays it and OK starts this turn.
            BoardView.getInstance().addCommand(showMoveCmd);
            BoardView.getInstance().addCommand(okCmd);
        }
    }

    /**
     * Moves the cursor to a legal point, scanning in ascending order so each condition decides
     * whether the first or last match wins; 0 to 12 form one half and 13 to 26 the other. From the
     * lower half, 1 takes the nearest higher point up to 12, 2 the nearest lower one (26 wins if
     * legal), 3 the highest from 13 to 25. From the upper half, 1 takes the nearest lower point
     * above 12 (from 26, failing that, the lowest legal point), 2 the nearest higher one, 4 the
     * highest up to 12. 5 takes the nearest point, the lower on a tie; 0 the highest.
     */
    private void moveCursor(int direction) {
        byte best = -1;
        byte bestDist = 100;
        for (byte p = 0; p < 27; p++) {
            if (this.legalPoints[p]) {
                if (this.cursorPoint <= 12) {
                    if (direction == 0 || ((direction == 1 && p > this.cursorPoint && p <= 12 && best == -1) || ((direction == 2 && (p < this.cursorPoint || p == 26)) || ((direction == 3 && p > 12 && p != 26) || (direction == 5 && bestDist > Math.abs(this.cursorPoint - p)))))) {
                        best = p;
                        bestDist = (byte) Math.abs(best - this.cursorPoint);
                    }
                } else if (direction == 0 || ((direction == 1 && ((p < this.cursorPoint && p > 12) || (this.cursorPoint == 26 && best == -1))) || ((direction == 2 && p > this.cursorPoint && best == -1) || ((direction == 4 && p <= 12 && this.cursorPoint != 26) || (direction == 5 && bestDist > Math.abs(this.cursorPoint - p)))))) {
                    best = p;
                    bestDist = (byte) Math.abs(best - this.cursorPoint);
                }
            }
        }
        // Example: with legal points 3, 8 and 20 and the cursor on 8, direction 2 gives 3, 3 gives
        // 20, and 1 finds nothing and leaves the cursor on 8.
        if (best != -1) {
            this.cursorPoint = best;
            // The second argument is true in the target phase.
            BoardView.selectPoint(this.cursorPoint, !this.selectingSource);
        }
    }

    /**
     * Before the roll it rolls; in the source phase it fixes fromPoint and switches to targets; in
     * the target phase it records the step and returns to sources. With nothing legal it ends the
     * turn through OK.
     */
    private void confirmMove() {
        if (this.mayDouble) {
            commandAction(rollCmd, BoardView.getInstance());
        } else if (this.legalCount > 0) {
            if (this.selectingSource) {
                this.fromPoint = this.cursorPoint;
                this.selectingSource = false;
                rebuildCandidates();
                moveCursor(0);
            } else {
                // Slot 26 is turned back into the off-board target 0 that Move and Board use.
                byte target = this.cursorPoint == 26 ? 0 : this.cursorPoint;
                this.activeMove.addMove(this.fromPoint, target);
                BoardView.repaintPoint(this.fromPoint);
                BoardView.repaintPoint(target);
                // If the target held exactly one checker of the other side at turn start, point 0
                // is redrawn as well.
                if (this.turnStart.getPoints()[target] == -this.turnStart.getTurn()) {
                    BoardView.repaintPoint((byte) 0);
                }
                // Rebuilding from turnStart with the whole activeMove keeps position equal to the
                // turn start plus every chosen step.
                this.position.copyFrom(this.turnStart);
                this.position.applyMove(this.activeMove, false);
                this.selectingSource = true;
                rebuildCandidates();
                // With no legal point left the turn is complete, and only OK ends it.
                if (this.legalCount == 0) {
                    BoardView.clearSelection();
                    BoardView.getInstance().addCommand(okCmd);
                    BoardView.setDiceOrientation(true);
                } else {
                    // Starting from the point just left, direction 5 picks the nearest legal
                    // source.
                    this.cursorPoint = this.fromPoint;
                    moveCursor(5);
                }
            }
            // A forced choice is confirmed by recursion: one legal point, or a single candidate
            // left. Each call adds a step or switches phase, and legalCount 0 stops it, so a roll
            // with a single legal move plays all its steps with no key press.
            if (this.legalCount == 1 || (this.candidates.size() == 1 && this.legalCount > 0)) {
                confirmMove();
            }
        } else {
            commandAction(okCmd, BoardView.getInstance());
        }
    }

    /**
     * Maps cursor keys to moveCursor directions and FIRE to confirmMove; selectPoint also calls it
     * with FIRE after placing the cursor.
     */
    public void onStateChanged(int key) {
        if (key == Canvas.LEFT) {
            // landscape chooses between two direction mappings for each key.
            moveCursor(Backgammon.landscape ? 4 : 1);
        } else if (key == Canvas.RIGHT) {
            moveCursor(Backgammon.landscape ? 3 : 2);
        } else if (key == Canvas.UP) {
            moveCursor(Backgammon.landscape ? 1 : 3);
        } else if (key == Canvas.DOWN) {
            moveCursor(Backgammon.landscape ? 2 : 4);
        } else if (key == Canvas.FIRE) {
            confirmMove();
        }
    }

    /**
     * Removes every command this class may add; MIDP ignores removing a command that is absent, so
     * this can run in any phase.
     */
    protected void clearCommands() {
        BoardView.getInstance().removeCommand(okCmd);
        BoardView.getInstance().removeCommand(bearOffCmd);
        BoardView.getInstance().removeCommand(showMoveCmd);
        BoardView.getInstance().removeCommand(undoCmd);
        BoardView.getInstance().removeCommand(rollCmd);
        BoardView.getInstance().removeCommand(resignSingleCmd);
        BoardView.getInstance().removeCommand(resignGammonCmd);
        BoardView.getInstance().removeCommand(resignBackgammonCmd);
        BoardView.getInstance().removeCommand(doubleCmd);
        BoardView.getInstance().removeCommand(takeCmd);
        BoardView.getInstance().removeCommand(passCmd);
        BoardView.getInstance().removeCommand(acceptResignationCmd);
        BoardView.getInstance().removeCommand(declineResignationCmd);
        BoardView.getInstance().removeCommand(menuCmd);
    }

    /**
     * Compares by identity against the static commands; confirmMove and selectPoint also call it
     * directly with the BoardView to reuse the roll and OK paths.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == okCmd) {
            // From the view of the opponent's move, OK starts the turn instead of submitting a move.
            if (this.previousPosition != null) {
                startGame(false, this.game, null, null);
                return;
            }
            // Listeners are detached before submitting, so keys and taps cannot change activeMove
            // afterwards; with no legal move activeMove is the empty Move set in startGame.
            BoardView.setPointerListener(null);
            BoardView.setKeyListener(null);
            clearCommands();
            GameSession.onMove(this.activeMove);
        } else if (c == undoCmd) {
            // Undo makes the turn incomplete again, so OK is withdrawn. Candidates are fetched
            // again because rebuildCandidates narrowed them.
            d.removeCommand(okCmd);
            this.activeMove.reset();
            this.position.copyFrom(this.turnStart);
            this.selectingSource = true;
            BoardView.setBoard(this.position);
            BoardView.setDiceOrientation(false);
            this.candidates = this.turnStart.getMoves(this.game.turnDice);
            rebuildCandidates();
            moveCursor(0);
        } else if (c == rollCmd) {
            clearCommands();
            // With mayDouble false and no previous move, startGame enters the playing phase with
            // game.turnDice.
            startGame(false, this.game, null, null);
        } else if (c == doubleCmd) {
            clearCommands();
            GameSession.offerDouble();
        } else if (c == resignSingleCmd) {
            clearCommands();
            GameSession.offerResignation((byte) 1);
        } else if (c == resignGammonCmd) {
            clearCommands();
            GameSession.offerResignation((byte) 2);
        } else if (c == resignBackgammonCmd) {
            clearCommands();
            GameSession.offerResignation((byte) 3);
        } else if (c == takeCmd) {
            clearCommands();
            BoardView.setMessage(null);
            // The board view is made current again before the answer is passed on.
            Backgammon.display.setCurrent(BoardView.getInstance());
            GameSession.resolveDouble(true);
        } else if (c == passCmd) {
            clearCommands();
            BoardView.setMessage(null);
            Backgammon.display.setCurrent(BoardView.getInstance());
            GameSession.resolveDouble(false);
        } else if (c == declineResignationCmd) {
            BoardView.setMessage(null);
            // pendingResignation holds the multiplier stored by answerResignation.
            GameSession.resolveResignation(false, this.pendingResignation);
        } else if (c == acceptResignationCmd) {
            BoardView.setMessage(null);
            GameSession.resolveResignation(true, this.pendingResignation);
        } else if (c == showMoveCmd) {
            // Replays the opponent's move from previousPosition, then shows the current board.
            BoardView.animateMove(this.previousPosition, this.previousMove);
            BoardView.setBoard(this.game.board);
        } else if (c == menuCmd) {
            // The session is dropped before the reset, and the main canvas is shown.
            GameSession.current = null;
            Backgammon.getInstance().resetGame();
            Backgammon.display.setCurrent(Backgammon.getCanvas());
        } else if (c == bearOffCmd) {
            BoardView.getInstance().removeCommand(bearOffCmd);
            // Once bear-off is chosen, autoBearOff may play the whole turn immediately.
            this.bearOffChosen = true;
            // If no candidate bears off with every step, nothing changes now, but the flag stays
            // set and startGame tries again on later turns while the race lasts.
            autoBearOff();
        }
    }

    // plays the first candidate whose moves all end off the board
    private boolean autoBearOff() {
        // Returns true only when it played a move; false leaves the turn to normal selection.
        if (!this.bearOffChosen) {
            return false;
        }
        for (int i = 0; i < this.candidates.size(); i++) {
            byte k;
            byte count = 0;
            Move move = (Move) this.candidates.elementAt(i);
            for (k = 0; k < move.moveCount(); k++) {
                // Counts sub-moves ending at 0: (6,0),(5,0) counts 2 of 2 and is played, while
                // (6,0),(8,3) counts 1 and is skipped.
                count += move.getMoves()[(k << 1) + 1] == 0 ? 1 : 0;
            }
            if (count == move.moveCount()) {
                // Emptying candidates and zeroing legalCount leaves nothing to select, so the next
                // confirm or tap ends the turn through OK.
                this.candidates.removeAllElements();
                this.position.copyFrom(this.turnStart);
                // The candidate replaces activeMove, so OK submits it as it stands.
                this.position.applyMove(move, false);
                BoardView.setBoard(this.position);
                this.activeMove = move;
                BoardView.clearSelection();
                BoardView.getInstance().addCommand(okCmd);
                this.legalCount = 0;
                BoardView.setDiceOrientation(true);
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a tap: -1 rolls before the roll or ends a finished turn, a legal point is confirmed
     * as if FIRE were pressed, and a tap on 0 or 25 goes to the other end when only that end is
     * legal.
     */
    public void selectPoint(byte point) {
        // While the opponent's move is shown, any tap leaves it.
        if (this.previousPosition != null) {
            commandAction(this.mayDouble ? rollCmd : okCmd, BoardView.getInstance());
        } else if (point == -1) {
            if (this.mayDouble) {
                commandAction(rollCmd, BoardView.getInstance());
            } else if (this.legalCount == 0) {
                commandAction(okCmd, BoardView.getInstance());
            }
        } else if (this.legalPoints[point]) {
            this.cursorPoint = point;
            onStateChanged(Canvas.FIRE);
        } else if ((point == 0 && this.legalPoints[25]) || (point == 25 && this.legalPoints[0])) {
            // For example a tap on 0 while 25 is legal puts the cursor on 25.
            this.cursorPoint = (byte) (25 - point);
            onStateChanged(Canvas.FIRE);
        }
    }

    /**
     * Shows the doubling question with take and pass, whose handlers clear the commands and call
     * GameSession.resolveDouble.
     */
    public void answerDouble(Board board, GameSession g) {
        BoardView.setMessage(Backgammon.strings[5] + "?");
        BoardView.getInstance().addCommand(takeCmd);
        BoardView.getInstance().addCommand(passCmd);
        // The listener is set again so the take and pass commands reach commandAction.
        BoardView.getInstance().setCommandListener(this);
    }

    public void answerResignation(Board board, GameSession g, byte multiplier) {
        // The multiplier is kept for the yes or no answer, which passes it to resolveResignation. 1
        // and 2 each pick their own label, and any other value picks the third.
        this.pendingResignation = multiplier;
        BoardView.setMessage((multiplier == 1 ? Backgammon.strings[6] : multiplier == 2 ? Backgammon.strings[7] : Backgammon.strings[8]) + "?");
        // Accepting uses the take label but its own command object.
        BoardView.getInstance().addCommand(acceptResignationCmd);
        BoardView.getInstance().addCommand(declineResignationCmd);
        BoardView.getInstance().setCommandListener(this);
    }
}
