/*
 * Holds one match: the board, the two seats, the dice, the cube and the score. The static current
 * points at the live session so the static entry points reach it. A turn runs through onMove,
 * which applies the move, then either rolls the next dice, saves to the BgResume record and hands
 * control to the seat to move, or scores and calls endGame when the board reports an outcome. Each
 * side's count starts at pointsToWin and falls by the points it wins. endGame ends the match at
 * zero or below, or after a single game, and otherwise starts the next game. saveGame and the
 * no-argument constructor write and read the same 37-byte layout.
 */
package se.melterel.bg;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Alert;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import se.melterel.bg.equity.NeuralEvaluator;
import se.melterel.bg.board.Board;
import se.melterel.bg.board.BoardScreen;
import se.melterel.bg.board.Move;
import se.melterel.bg.graphics.BoardView;
import se.melterel.bg.graphics.GameCanvas;
import se.melterel.bg.graphics.RefreshTask;

public class GameSession {

    public Board board;
    /**
     * Copy of the board taken after the last move; onMove hands the previous copy to the next seat
     * together with the move.
     */
    public Board snapshot;
    public BoardScreen[] players;
    /**
     * Dice restored from a save; set only by the restoring constructor and cleared by
     * startNewGame.
     */
    public byte[] startDice;
    public byte[] turnDice;
    /**
     * Match length; 1 means a single game with no cube and no running score.
     */
    public byte pointsToWin;
    /**
     * Points each side still needs, counting down from pointsToWin. In a single game they start at
     * 0 and go negative.
     */
    public byte player0Points, player1Points;
    public byte stake;
    /**
     * Decides which side may turn a non-centred cube, compared in canDouble with getTurn() == 1.
     */
    public boolean cubeOnOpponent;
    public boolean crawford;
    public boolean crawfordPlayed;
    /**
     * The session the static methods act on; both constructors set it to the new instance.
     */
    public static GameSession current;
    private final static Random random = new Random();
    private final static Timer timer = new Timer();

    /**
     * nextInt() % 6 lies in -5..5, so abs gives 0..5 and each die falls in 1..6.
     */
    public static byte[] rollDice() {
        return new byte[] {(byte)(Math.abs(random.nextInt() % 6) + 1), 
            (byte)(Math.abs(random.nextInt() % 6) + 1)};
    }

    /**
     * Counts the seats that are not NeuralEvaluator instances, reading the static current rather
     * than this. Stats are recorded only when the count is 1.
     */
    public static byte countHumanPlayers() {
        return (byte)(2 - ((current.players[0] instanceof NeuralEvaluator) ? 1 : 0) - 
            ((current.players[1] instanceof NeuralEvaluator) ? 1 : 0));
    }

    public boolean canDouble() {
        if (pointsToWin == 1 || crawford) {
            return false;
        }
        // A centred cube (stake 1) can be turned by either side. Otherwise only the side whose
        // turn test equals cubeOnOpponent may redouble, and the doubled stake must not exceed 64.
        return (stake == 1 || (board.getTurn() == 1) == cubeOnOpponent) &&
            stake < 64;
    }

    public GameSession(MIDlet instance, BoardScreen player1,
        BoardScreen player2, byte pointsToWin) {
        // Becomes current at once, so the static handlers act on the new match.
        current = this;
        board = new Board();
        players = new BoardScreen[] { player1, player2 };
        this.pointsToWin = pointsToWin;
        stake = 1;
        crawford = false;
        // A single game starts both counts at 0 because endGame ends it whatever the score; longer
        // matches count down from pointsToWin.
        if (this.pointsToWin == 1) {
            player0Points = 0;
            player1Points = 0;
        } else {
            player0Points = this.pointsToWin;
            player1Points = this.pointsToWin;
        }
    }

    public void showGameScreen() {
        Backgammon.display.setCurrent(BoardView.getInstance());
    }

    public void startNewGame() {
        // Roll off for the dice if not loading an existing session
        Backgammon.display.setCurrent(BoardView.getInstance());
        // A restored game reuses its saved dice. A fresh one rolls until the dice differ, and a
        // lower first die sets the turn to -1: 2 and 5 gives -1, while 5 and 2 keeps the new
        // Board's turn.
        turnDice = startDice;
        if (startDice == null) {
            while (turnDice == null || turnDice[0] == turnDice[1])
                turnDice = rollDice();

            if (turnDice[0] < turnDice[1]) {
                board.setTurn((byte)-1);
            }
        }
        // Fresh games get 1 and restored ones 3. startDice is cleared so a later call rolls again.
        BoardView.getInstance().pendingAction = (byte)(startDice == null ? 1 : 3);
        startDice = null;

        // Start first player's turn
        BoardView.setBoard(board);
        snapshot = new Board(board);
    }

    public static void offerDouble() {
        // The seat opposite the one onMove hands the turn to answers: index 1 when getTurn() is 1,
        // else index 0.
        current.players[current.board.getTurn() == 1 ? 1 : 0].answerDouble(current.board, current);
    }

    public static void onMove(Move move) {
        // snapshot is replaced by a copy taken after the move, while the earlier copy goes to the
        // next seat with the move.
        current.board.applyMove(move, true);
        BoardView.setBoard(current.board);
        Board prevSnapshot = current.snapshot;
        current.snapshot = new Board(current.board);
        // -1 means the game goes on.
        byte outcome = current.board.getOutcome();
        if (outcome == -1)
        { 
            // The next dice are rolled before saveGame, so the save holds them and a restore
            // resumes with the same roll.
            current.turnDice = rollDice();
            current.saveGame();
            try { 
                current.players[current.board.getTurn() == 1 ? 0 : 1].startGame(
                    current.canDouble(), current, prevSnapshot, move);
            } catch (Exception e) {
                // An exception from the next seat's startGame is shown as an alert with its
                // message.
                Alert alert = new Alert(e.getMessage());
                Backgammon.display.setCurrent(alert);
            }
        }
        else {
            // Gammon (1, 4) scores double, backgammon (0, 5) triple
            int mult = 1;
            if (outcome == 4 || outcome == 1)
                mult = 2;
            else if (outcome == 5 || outcome == 0)
                mult = 3;
            // Outcomes 3 to 5 score against player0Points and 0 to 2 against player1Points. For
            // example, outcome 4 at stake 2 takes 2 × 2 = 4 off player0Points.
            if (outcome >= 3) {
                current.player0Points -= mult * current.stake;
                // With one human, the same points go to GameStats as gained or lost; the win or
                // loss flags are added only in endGame.
                if (GameSession.countHumanPlayers() == 1) {
                    GameStats.recordResult(false, false, mult * current.stake, 0);
                }
            } else {
                current.player1Points -= mult * current.stake;
                if (GameSession.countHumanPlayers() == 1) {
                    GameStats.recordResult(false, false, 0, mult * current.stake);
                }
            }
            
            current.endGame(outcome);
        }
    }

    public static void resolveDouble(boolean accepted) {
        // Schedules a RefreshTask on the shared timer to run once after 3000 ms, whichever way the
        // double goes.
        timer.schedule(new RefreshTask(), 3000);
        if (accepted) {
            // Accepting doubles the stake. If the double came when getTurn() was 1, cubeOnOpponent
            // becomes false, so canDouble later allows a redouble only when getTurn() is not 1.
            current.stake *= 2;
            current.cubeOnOpponent = (current.board.getTurn() != 1);
            BoardView.getInstance().pendingAction = 1;
            BoardView.setMessage(Backgammon.strings[37]);
        } else
        {
            BoardView.setMessage(Backgammon.strings[38]);
            // A drop takes the stake off player0Points when getTurn() is 1, otherwise off
            // player1Points, and ends the game with the matching single outcome, 3 or 2.
            if (current.board.getTurn() == 1) {
                current.player0Points -= current.stake;
                if (countHumanPlayers() == 1) {
                    GameStats.recordResult(false, false, current.stake, 0);
                }
            } else {
                current.player1Points -= current.stake;
                if (countHumanPlayers() == 1) {
                    GameStats.recordResult(false, false, 0, current.stake);
                }
            }
            current.endGame(current.board.getTurn() == 1 ? 3 : 2);
        }
    }

    public static void resolveResignation(boolean accepted, byte result) {
        timer.schedule(new RefreshTask(), 3000);
        if (accepted) {
            BoardView.setMessage(Backgammon.strings[47]);
            if (current.board.getTurn() == 1) {
                // result is the multiplier and the stake is scaled by it.
                current.player1Points -= current.stake * result;
                if (countHumanPlayers() == 1) {
                    GameStats.recordResult(false, false, 0, current.stake * result);
                }
            } else {
                current.player0Points -= current.stake * result;
                if (countHumanPlayers() == 1) {
                    GameStats.recordResult(false, false, current.stake * result, 0);
                }
            }
            
            // The outcome follows onMove's scale. When getTurn() is 1, results 1, 2 and 3 give
            // outcomes 2, 1 and 0; otherwise they give 3, 4 and 5 (single, gammon, backgammon for
            // the side scored).
            current.endGame(current.board.getTurn() == 1 ? 3 - result : result + 2);
        }
        else {
            BoardView.setMessage(Backgammon.strings[48]);
            // On refusal the side to move continues, with null passed for both the previous
            // snapshot and the move.
            current.players[current.board.getTurn() == 1 ? 0 : 1].startGame(current.canDouble(), current, null, null);
        }
    }

    public static void offerResignation(byte multiplier) {
        current.players[current.board.getTurn() == 1 ? 1 : 0].answerResignation(current.board, current, multiplier);
    }

    protected void endGame(int outcome) {
        boolean confirm = false;
        // A single game ends the match whatever the outcome. With one human, outcomes 3 to 5
        // record a win and 0 to 2 a loss.
        if (pointsToWin == 1) {
            confirm = true;
            if (countHumanPlayers() == 1) {
                GameStats.recordResult(outcome >= 3, 
                    outcome <= 2, 0, 0);
            }
        } else {
            // Once either count reaches exactly 1, the next game is the Crawford game, in which
            // canDouble refuses. After that game, crawfordPlayed keeps the rule from applying
            // again.
            if (crawford) {
                // We are playing the Crawford game, and the game ended
                // Disable Crawford mode for all subsequent games
                crawfordPlayed = true;
                crawford = false;
            } else if (!crawfordPlayed && 
                (player0Points == 1 || player1Points == 1)) {
                // Next game will be a Crawford game
                crawford = true;
            }
            if (player0Points <= 0) {
                confirm = true;
                if (countHumanPlayers() == 1) {
                    GameStats.recordResult(true, false, 0, 0);
                }
            }
            if (player1Points <= 0) {
                confirm = true;
                if (countHumanPlayers() == 1) {
                    GameStats.recordResult(false, true, 0, 0);
                }
            }
        }
        String message = Backgammon.strings[41] + 
            (confirm ? Backgammon.strings[42] : Backgammon.strings[43]);
        if (outcome >= 3) {
            message = Backgammon.strings[39] + message;
        } else {
            message = Backgammon.strings[40] + message;
        }
        if (outcome == 5 || 
            outcome == 0) {
            message += Backgammon.strings[44];
        } else if (outcome == 4 || 
            outcome == 1) {
            message += Backgammon.strings[45];
        }
        // For example, pointsToWin 5 with counts 2 and 4 ends the message with 3:1(5).
        if (pointsToWin != 1) {
            message += ". " + Backgammon.strings[46] + 
                (pointsToWin - player0Points) + ":" + 
                (pointsToWin - player1Points) + "(" + pointsToWin + ")";
        } else {
            message += ".";
        }
        
        GameCanvas screen;
        if (confirm) {
            // A finished match deletes the save so Resume disappears, then rebuilds the menu and
            // returns to it behind the alert.
            try { 
                RecordStore.deleteRecordStore("BgResume");
            }
            catch (Exception e) { }
            Backgammon.getInstance().resetGame();
            screen = Backgammon.getCanvas();
        } else {
            // Otherwise the next game starts on a fresh board at stake 1, with pendingAction set
            // to 2.
            screen = BoardView.getInstance();
            stake = 1;
            BoardView.setDice(null);
            current.board = new Board();
            BoardView.getInstance().serviceRepaints();
            BoardView.getInstance().pendingAction = 2;
        }

        Alert alert = new Alert(Backgammon.strings[46], message, null, null);
        // The alert stays up until dismissed, and screen is shown afterwards.
        alert.setTimeout(Alert.FOREVER);
        Backgammon.display.setCurrent(alert, screen);
    }

    public boolean saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore("BgResume", true);
            // Layout: the board's points, then pointsToWin, player1Points, player0Points, stake,
            // the two Crawford flags, the two dice, the turn, the human count and cubeOnOpponent.
            // The 11 trailing bytes leave room for 26 point bytes; a longer array makes arraycopy
            // throw, and the method returns false.
            byte[] buffer = new byte[37];
            int b = 0;
            byte[] points = board.getPoints();
            System.arraycopy(points, 0, buffer, 0, points.length);
            b += points.length;
            buffer[b++] = pointsToWin;
            buffer[b++] = player1Points;
            buffer[b++] = player0Points;
            buffer[b++] = stake;
            buffer[b++] = (byte)(crawford ? 1 : 0);
            buffer[b++] = (byte)(crawfordPlayed ? 1 : 0);
            buffer[b++] = turnDice[0];
            buffer[b++] = turnDice[1];
            buffer[b++] = board.getTurn();
            // The restoring constructor uses this count to rebuild either a computer game or a
            // hot-seat game.
            buffer[b++] = countHumanPlayers();
            buffer[b++] = (byte)(cubeOnOpponent ? 1 : 0);
            
            // As in saveSettings, record 1 is overwritten once it exists.
            int rc = store.getNumRecords();
            if (rc > 0) {
                store.setRecord(1, buffer, 0, buffer.length);
            } else {
                store.addRecord(buffer, 0, buffer.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Error. The game has not been saved
            return false;
        }
        
        return true;
    }

    /**
     * Reads the saveGame layout in the same order. The saved turn dice become startDice, which
     * startNewGame then uses instead of rolling.
     */
    public GameSession() {
        try {
            RecordStore store = RecordStore.openRecordStore("BgResume", false);
            byte[] buffer = store.getRecord(1);
            // The points length comes from a new Board, so it matches the array saveGame wrote.
            byte[] points = new byte[new Board().getPoints().length];
            System.arraycopy(buffer, 0, points, 0, points.length);
            board = new Board(points);
            int b = points.length;
            pointsToWin = buffer[b++];
            player1Points = buffer[b++];
            player0Points = buffer[b++];
            stake = buffer[b++];
            crawford = buffer[b++] == 1;
            crawfordPlayed = buffer[b++] == 1;
            startDice = new byte[] { buffer[b++], buffer[b++] };
            board.setTurn(buffer[b++]);
            // Same meaning as countHumanPlayers: 1 rebuilds a game against NeuralEvaluator, 2 a
            // hot-seat game.
            if (buffer[b] == 1) {
                Backgammon.getInstance().showProgress((byte)0);
                players = new BoardScreen[] { new BoardScreen(), new NeuralEvaluator() };
            } else if (buffer[b] == 2) {
                players = new BoardScreen[] { new BoardScreen(), 
                    new BoardScreen() };
            }
            // b advances outside the branches, so cubeOnOpponent is read from the next byte
            // whatever the count was; any count other than 1 or 2 leaves players null.
            b++;
            cubeOnOpponent = buffer[b++] == 1;
            store.closeRecordStore();
            // current is set only after the whole record is read. Any exception, such as a missing
            // store, leaves current unchanged and the remaining fields at their defaults.
            current = this;
        } catch (Exception e) {}
    }

}
