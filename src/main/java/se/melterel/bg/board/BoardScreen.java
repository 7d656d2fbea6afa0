package se.melterel.bg.board;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import se.melterel.bg.Backgammon;
import se.melterel.bg.GameSession;
import se.melterel.bg.graphics.BoardView;
import se.melterel.bg.graphics.StateListener;

public class BoardScreen implements CommandListener, StateListener {
    protected static final Command doubleCmd = new Command(Backgammon.strings[10], 1, 3);
    /**
     * The int arguments are the Command type and priority. Type 4 is Command.OK, and type 1 is
     * Command.SCREEN.
     */
    protected static final Command backCmd = new Command(Backgammon.strings[2], 4, 1);
    protected static final Command resumeCmd = new Command(Backgammon.strings[9], 1, 6);
    private static final Command undoCmd = new Command(Backgammon.strings[3], 1, 2);
    private static final Command restartCmd = new Command(Backgammon.strings[4], 1, 1);
    private static final Command exitCmd = new Command(Backgammon.strings[5], 1, 2);
    private static final Command option1Cmd = new Command(Backgammon.strings[6], 1, 3);
    private static final Command option2Cmd = new Command(Backgammon.strings[7], 1, 4);
    private static final Command option3Cmd = new Command(Backgammon.strings[8], 1, 5);
    private static final Command yesQuitCmd = new Command(Backgammon.strings[11], 1, 1);
    private static final Command noQuitCmd = new Command(Backgammon.strings[12], 1, 2);
    /**
     * This shares its label with yesQuitCmd but is a separate object. commandAction compares by
     * identity, so the two stay distinct.
     */
    private static final Command yesModeCmd = new Command(Backgammon.strings[11], 1, 1);
    private static final Command noModeCmd = new Command(Backgammon.strings[13], 1, 2);
    private static final Command menuCmd = new Command(Backgammon.strings[14], 1, 10);
    protected Move activeMove;
    protected Board workingPosition;
    protected GameSession game;
    protected Board position;
    protected Board resumeState;
    protected Move resumeMove;
    /**
     * Indexes run from 0 to 26, and 26 marks a move off the board while a target is being chosen.
     */
    private boolean[] legalPoints = new boolean[27];
    private byte legalCount;
    private byte cursorPoint = -1;
    private byte fromPoint = -1;
    private Vector candidates;
    private boolean selectingSource = true;
    private boolean singlePlayer;
    private boolean doubleAccepted = false;
    private byte pendingMode;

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
            // Sized for four steps, the most a move holds. Steps are stored in pairs, with from at
            // index 2k and to at 2k+1.
            boolean[] used = new boolean[4];
            Move move = (Move) en.nextElement();
            int matched = 0;
            byte[] moves = move.getMoves();
            for (byte i = 0; i < count; i++) {
                for (byte j = 0; j < move.moveCount(); j++) {
                    // A candidate step matches only once. It must equal a played step in both from
                    // and to and must not be claimed yet. Setting j to the count stops the scan at
                    // the first match, so two identical played steps need two identical candidate
                    // steps.
                    if (!(used[j] || moves[j << 1] != activeMoves[i << 1] || moves[(j << 1) + 1] != activeMoves[(i << 1) + 1])) {
                        matched++;
                        used[j] = true;
                        j = move.moveCount();
                    }
                }
            }
            // Only candidates that contain every played step are kept. The narrowed list replaces
            // candidates, so after undo the full list must be fetched again.
            if (matched == count) {
                found.addElement(move);
                byte k;
                if (this.selectingSource) {
                    for (k = 0; k < move.moveCount(); k++) {
                        byte point = move.getMoves()[k << 1];
                        // A source is marked only for an unplayed step whose start holds a checker
                        // of the side to move, that is, one with the same sign as the turn.
                        // legalCount counts distinct points, not steps.
                        if (!this.legalPoints[point] && !used[k] && this.position.pointAt(point) * this.position.getTurn() > 0) {
                            this.legalCount = (byte) (this.legalCount + 1);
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
                                this.legalCount = (byte) (this.legalCount + 1);
                                this.legalPoints[target] = true;
                            }
                        }
                    }
                }
            }
        }
        this.candidates = found;
    }

    public synchronized void startGame(boolean singlePlayer, GameSession game, Board resumeState, Move resumeMove) {
        // An accepted double carries over to later turns while every checker is home. It is
        // cleared once one is not.
        if (this.doubleAccepted && !game.board.allInHome()) {
            this.doubleAccepted = false;
        }
        this.position = new Board(game.board);
        this.game = game;
        this.singlePlayer = singlePlayer;
        this.resumeState = resumeState;
        this.resumeMove = resumeMove;
        BoardView.getInstance().setCommandListener(this);
        BoardView.setKeyListener(this);
        // The screen is registered with both listener overloads, and the cast selects the
        // StateListener one.
        BoardView.setKeyListener((StateListener) this);
        // Commands are cleared first, so calling this again does not stack duplicates.
        clearCommands();
        if (singlePlayer || resumeState != null) {
            BoardView.getInstance().addCommand(option1Cmd);
            BoardView.getInstance().addCommand(option2Cmd);
            BoardView.getInstance().addCommand(option3Cmd);
            BoardView.getInstance().addCommand(menuCmd);
        }
        if (singlePlayer) {
            BoardView.getInstance().addCommand(restartCmd);
            BoardView.getInstance().addCommand(exitCmd);
            if (resumeState != null && resumeMove != null) {
                BoardView.getInstance().addCommand(resumeCmd);
            }
        } else if (resumeState == null || resumeMove == null) {
            this.resumeState = null;
            BoardView.setDice(this.game.turnDice);
            this.activeMove = new Move();
            this.workingPosition = new Board(game.board);
            this.candidates = this.position.getMoves(this.game.turnDice);
            // When there is no legal move only back is offered, and the method returns before undo
            // or the cursor is set up.
            if (this.candidates.size() == 0) {
                BoardView.setDiceOrientation(true);
                BoardView.getInstance().addCommand(backCmd);
                return;
            }
            BoardView.getInstance().addCommand(undoCmd);
            if (!this.doubleAccepted && game.board.allInHome()) {
                boolean none = true;
                // For turn 1 this scans points 7 to 24, otherwise points 0 to 17. The double
                // command is offered only if none of these holds a checker of the side to move.
                int point = this.position.getTurn() == (byte) 1 ? 7 : 0;
                while (point < (this.position.getTurn() == (byte) 1 ? 25 : 18)) {
                    if (this.position.pointAt(point) * this.position.getTurn() > 0) {
                        none = false;
                    }
                    point++;
                }
                if (none) {
                    BoardView.getInstance().addCommand(doubleCmd);
                }
            }
            // This must run before moveCursor(0), which reads legalPoints. The cursor then lands
            // on the highest legal point.
            rebuildCandidates();
            moveCursor((byte) 0);
            BoardView.setBoard(this.position);
            this.selectingSource = true;
            // A forced turn is played at once. Auto bear-off is tried first, then a single
            // candidate or a single legal source.
            if (!autoBearOff()) {
                if (this.candidates.size() == 1 || this.legalCount == 1) {
                    confirmMove();
                }
            }
        } else {
            BoardView.getInstance().addCommand(resumeCmd);
            BoardView.getInstance().addCommand(backCmd);
        }
    }

    private void moveCursor(int direction) {
        byte best = (byte) -1;
        // This starting value is above any distance between 0 and 26, so for direction 5 the first
        // legal point always replaces it.
        byte bestDist = (byte) 100;
        for (byte p = 0; p < 27; p++) {
            if (this.legalPoints[p]) {
                if (this.cursorPoint <= 12) {
                    // Points up to 12 form one row, the rest form another, and 26 stands apart.
                    // Direction 0 takes the last legal point in index order. Direction 5 takes the
                    // point nearest the cursor, and a tie goes to the lower index. Where "best ==
                    // -1" is tested, the first match in scan order is kept; otherwise the last
                    // match wins.
                    if (direction == 0 || ((direction == 1 && p > this.cursorPoint && p <= 12 && best == (byte) -1) || ((direction == 2 && (p < this.cursorPoint || p == 26)) || ((direction == 3 && p > 12 && p != 26) || (direction == 5 && bestDist > Math.abs(this.cursorPoint - p)))))) {
                        best = p;
                        bestDist = (byte) Math.abs(best - this.cursorPoint);
                    }
                } else if (direction == 0 || ((direction == 1 && ((p < this.cursorPoint && p > 12) || (this.cursorPoint == 26 && best == (byte) -1))) || ((direction == 2 && p > this.cursorPoint && best == (byte) -1) || ((direction == 4 && p <= 12 && this.cursorPoint != 26) || (direction == 5 && bestDist > Math.abs(this.cursorPoint - p)))))) {
                    best = p;
                    bestDist = (byte) Math.abs(best - this.cursorPoint);
                }
            }
        }
        // If no point matches, the cursor stays where it was.
        if (best != (byte) -1) {
            this.cursorPoint = best;
            BoardView.selectPoint(this.cursorPoint, !this.selectingSource);
        }
    }

    private void confirmMove() {
        if (this.singlePlayer) {
            commandAction(restartCmd, BoardView.getInstance());
        } else if (this.legalCount > 0) {
            if (this.selectingSource) {
                this.fromPoint = this.cursorPoint;
                this.selectingSource = false;
                rebuildCandidates();
                moveCursor((byte) 0);
            } else {
                // The off-board marker 26 is mapped back to target 0 before the step is stored.
                byte target = this.cursorPoint == (byte) 26 ? (byte) 0 : this.cursorPoint;
                this.activeMove.addMove(this.fromPoint, target);
                BoardView.repaintPoint(this.fromPoint);
                BoardView.repaintPoint(target);
                // This tests the turn's starting position. A target holding exactly one opposing
                // checker is hit, so point 0 is repainted as well.
                if (this.workingPosition.getPoints()[target] == -this.workingPosition.getTurn()) {
                    BoardView.repaintPoint((byte) 0);
                }
                // The position is rebuilt from the turn start with all played steps, so it always
                // matches activeMove.
                this.position.copyFrom(this.workingPosition);
                this.position.applyMove(this.activeMove, false);
                this.selectingSource = true;
                rebuildCandidates();
                // With no legal point left the turn is complete, and only back ends it.
                if (this.legalCount == 0) {
                    BoardView.clearSelection();
                    BoardView.getInstance().addCommand(backCmd);
                    BoardView.setDiceOrientation(true);
                } else {
                    this.cursorPoint = this.fromPoint;
                    moveCursor((byte) 5);
                }
            }
            // The call recurses while the choice is forced, meaning one legal point, or one
            // candidate with points left. Each call either switches phase or plays a step, and a
            // move holds at most four steps.
            if (this.legalCount == 1 || (this.candidates.size() == 1 && this.legalCount > 0)) {
                confirmMove();
            }
        } else {
            commandAction(backCmd, BoardView.getInstance());
        }
    }

    public void onStateChanged(int state) {
        if (state == 2) {
            // landscape chooses between two direction mappings for each state. State 8
            // confirms the cursor point.
            moveCursor((byte) (Backgammon.landscape ? 4 : 1));
        } else if (state == 5) {
            moveCursor((byte) (Backgammon.landscape ? 3 : 2));
        } else if (state == 1) {
            moveCursor((byte) (Backgammon.landscape ? 1 : 3));
        } else if (state == 6) {
            moveCursor((byte) (Backgammon.landscape ? 2 : 4));
        } else if (state == 8) {
            confirmMove();
        }
    }

    protected void clearCommands() {
        BoardView.getInstance().removeCommand(backCmd);
        BoardView.getInstance().removeCommand(doubleCmd);
        BoardView.getInstance().removeCommand(resumeCmd);
        BoardView.getInstance().removeCommand(undoCmd);
        BoardView.getInstance().removeCommand(restartCmd);
        BoardView.getInstance().removeCommand(option1Cmd);
        BoardView.getInstance().removeCommand(option2Cmd);
        BoardView.getInstance().removeCommand(option3Cmd);
        BoardView.getInstance().removeCommand(exitCmd);
        BoardView.getInstance().removeCommand(yesQuitCmd);
        BoardView.getInstance().removeCommand(noQuitCmd);
        BoardView.getInstance().removeCommand(yesModeCmd);
        BoardView.getInstance().removeCommand(noModeCmd);
        BoardView.getInstance().removeCommand(menuCmd);
    }

    public void commandAction(Command c, Displayable d) {
        if (c == backCmd) {
            // From the resume view, back starts the normal turn instead of submitting a move.
            if (this.resumeState != null) {
                startGame(false, this.game, null, null);
                return;
            }
            // Listeners are dropped before the move is handed over, so no further input reaches
            // this screen for the finished turn.
            BoardView.setKeyListener((BoardScreen) null);
            BoardView.setKeyListener((StateListener) null);
            clearCommands();
            GameSession.onMove(this.activeMove);
        } else if (c == undoCmd) {
            // Undo makes the turn incomplete again, so back is withdrawn. Candidates are fetched
            // again because rebuildCandidates narrowed them.
            d.removeCommand(backCmd);
            this.activeMove.reset();
            this.position.copyFrom(this.workingPosition);
            this.selectingSource = true;
            BoardView.setBoard(this.position);
            BoardView.setDiceOrientation(false);
            this.candidates = this.workingPosition.getMoves(this.game.turnDice);
            rebuildCandidates();
            moveCursor((byte) 0);
        } else if (c == restartCmd) {
            clearCommands();
            startGame(false, this.game, null, null);
        } else if (c == exitCmd) {
            clearCommands();
            GameSession.playAiTurn();
        } else if (c == option1Cmd) {
            clearCommands();
            GameSession.playAiTurnWithDice((byte) 1);
        } else if (c == option2Cmd) {
            clearCommands();
            GameSession.playAiTurnWithDice((byte) 2);
        } else if (c == option3Cmd) {
            clearCommands();
            GameSession.playAiTurnWithDice((byte) 3);
        } else if (c == yesQuitCmd) {
            clearCommands();
            BoardView.setMessage((String) null);
            Backgammon.display.setCurrent(BoardView.getInstance());
            GameSession.resolveDouble(true);
        } else if (c == noQuitCmd) {
            clearCommands();
            BoardView.setMessage((String) null);
            Backgammon.display.setCurrent(BoardView.getInstance());
            GameSession.resolveDouble(false);
        } else if (c == noModeCmd) {
            BoardView.setMessage((String) null);
            GameSession.resolveRedouble(false, this.pendingMode);
        } else if (c == yesModeCmd) {
            BoardView.setMessage((String) null);
            GameSession.resolveRedouble(true, this.pendingMode);
        } else if (c == resumeCmd) {
            BoardView.animateMove(this.resumeState, this.resumeMove);
            BoardView.setBoard(this.game.board);
        } else if (c == menuCmd) {
            GameSession.current = null;
            Backgammon.getInstance().resetGame();
            Backgammon.display.setCurrent(Backgammon.getCanvas());
        } else if (c == doubleCmd) {
            BoardView.getInstance().removeCommand(doubleCmd);
            // Once the double is accepted, autoBearOff may play the whole turn immediately.
            this.doubleAccepted = true;
            autoBearOff();
        }
    }

    // plays the first candidate whose moves all end off the board
    private boolean autoBearOff() {
        // Returns true only if it played a candidate whose every step ends at 0.
        if (!this.doubleAccepted) {
            return false;
        }
        for (int i = 0; i < this.candidates.size(); i++) {
            byte k;
            byte count = 0;
            Move move = (Move) this.candidates.elementAt(i);
            for (k = (byte) 0; k < move.moveCount(); k = (byte) (k + 1)) {
                count = (byte) (count + (move.getMoves()[(k << 1) + 1] == (byte) 0 ? 1 : 0));
            }
            if (count == move.moveCount()) {
                // Emptying candidates and zeroing legalCount leaves nothing to select, so the next
                // confirm or tap ends the turn through back.
                this.candidates.removeAllElements();
                this.position.copyFrom(this.workingPosition);
                this.position.applyMove(move, false);
                BoardView.setBoard(this.position);
                this.activeMove = move;
                BoardView.clearSelection();
                BoardView.getInstance().addCommand(backCmd);
                this.legalCount = (byte) 0;
                BoardView.setDiceOrientation(true);
                return true;
            }
        }
        return false;
    }

    public void selectPoint(byte point) {
        // While the resume view is shown, any tap leaves it.
        if (this.resumeState != null) {
            commandAction(this.singlePlayer ? restartCmd : backCmd, BoardView.getInstance());
        } else if (point == -1) {
            if (this.singlePlayer) {
                commandAction(restartCmd, BoardView.getInstance());
            } else if (this.legalCount == 0) {
                commandAction(backCmd, BoardView.getInstance());
            }
        } else if (this.legalPoints[point]) {
            this.cursorPoint = point;
            onStateChanged(8);
        } else if ((point == (byte) 0 && this.legalPoints[25]) || (point == (byte) 25 && this.legalPoints[0])) {
            this.cursorPoint = (byte) (25 - point);
            onStateChanged(8);
        }
    }

    public void askQuit(Board board, GameSession g) {
        BoardView.setMessage(Backgammon.strings[5] + "?");
        BoardView.getInstance().addCommand(yesQuitCmd);
        BoardView.getInstance().addCommand(noQuitCmd);
        // The listener is set again so the yes and no commands reach commandAction.
        BoardView.getInstance().setCommandListener(this);
    }

    public void askConfirmMode(Board board, GameSession g, byte mode) {
        // The mode is kept for the yes or no answer, which passes it to resolveRedouble. Modes 1
        // and 2 each pick their own label, and any other value picks the third.
        this.pendingMode = mode;
        BoardView.setMessage((((mode == (byte) 1 ? Backgammon.strings[6] : mode == (byte) 2 ? Backgammon.strings[7] : Backgammon.strings[8]) + "?")));
        BoardView.getInstance().addCommand(yesModeCmd);
        BoardView.getInstance().addCommand(noModeCmd);
        BoardView.getInstance().setCommandListener(this);
    }
}
