/*
 * Scores backgammon positions with two evaluators and uses the scores to pick a move, answer a
 * double and answer a resignation. evaluate picks the race evaluator, fed by splitBoard and
 * buildFeatures, or the contact evaluator, fed by splitBoard, fillFeatures and two fillEvaluation
 * passes, then adjusts the five outputs so they nest. startGame applies each move from getMoves,
 * evaluates the result and turns it into a score through EquityModel, keeping the best.
 * answerDouble and answerResignation pass evaluate's output to EquityEstimator or EquityModel.
 * Input buffers, checker arrays and scratch tables are static and reused, so evaluations must run
 * one at a time and each build overwrites the previous input array.
 */
package se.melterel.bg.equity;

import java.util.Vector;

import se.melterel.bg.Backgammon;
import se.melterel.bg.GameSession;
import se.melterel.bg.board.Board;
import se.melterel.bg.board.BoardScreen;
import se.melterel.bg.board.Move;
import se.melterel.bg.graphics.BoardView;

// Values are fixed point with 22 fractional bits (4194304 == 1.0).
public class NeuralEvaluator extends BoardScreen {
	/**
	 * Best candidate of the current startGame search and its score.
	 */
	private static Move bestMove;
	private static long bestScore;
	/**
	 * Loaded by the first constructed instance and shared by every later one; evaluate needs both.
	 */
	private static Evaluator contactNet;
	private static Evaluator raceNet;
	/**
	 * Shared input buffer of 250 slots: the race encoding fills 0-213 and the contact encoding
	 * fills all 250. Every build returns this same array.
	 */
	private static long[] features = new long[250];
	/**
	 * Indexed by a 12-bit mask; initCountTable fills each entry with a value from 0 to 36.
	 */
	private static byte[] countTable = new byte[4096];
	private static EquityModel bounds = new EquityModel();
	private static byte[] countTableFrom = new byte[4096];
	/**
	 * Each row ends at its first -1 and lists encodedBlocks indices; fillEvaluation reads row h -
	 * 24 + t.
	 */
	private static final byte[][] patternIndex = new byte[][] { { 0, -1, -1, -1, -1 }, { 1, 2, -1, -1, -1 }, { 3, 4, 5, -1, -1 }, { 6, 7, 8, 9, -1 }, { 10, 11, 12, -1, -1 }, { 13, 14, 15, 16, 17 }, { 18, 19, 20, -1, -1 }, { 21, 22, 23, 24, -1 }, { 25, 26, 27, -1, -1 }, { 28, 29, -1, -1, -1 }, { 30, -1, -1, -1, -1 }, { 31, 32, 33, -1, -1 }, { -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 }, { 34, -1, -1, -1, -1 }, { 35, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 }, { 36, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 }, { 37, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1 }, { 38, -1, -1, -1, -1 } };
	private static final EncodedBlock[] encodedBlocks = new EncodedBlock[] { new EncodedBlock(true, new byte[] { 0, 0, 0 }, (byte) 1, (byte) 1), new EncodedBlock(true, new byte[] { 0, 0, 0 }, (byte) 1, (byte) 2), new EncodedBlock(true, new byte[] { 1, 0, 0 }, (byte) 2, (byte) 2), new EncodedBlock(true, new byte[] { 0, 0, 0 }, (byte) 1, (byte) 3), new EncodedBlock(false, new byte[] { 1, 2, 0 }, (byte) 2, (byte) 3), new EncodedBlock(true, new byte[] { 1, 2, 0 }, (byte) 3, (byte) 3), new EncodedBlock(true, new byte[] { 0, 0, 0 }, (byte) 1, (byte) 4), new EncodedBlock(false, new byte[] { 1, 3, 0 }, (byte) 2, (byte) 4), new EncodedBlock(true, new byte[] { 2, 0, 0 }, (byte) 2, (byte) 4), new EncodedBlock(true, new byte[] { 1, 2, 3 }, (byte) 4, (byte) 4), new EncodedBlock(true, new byte[] { 0, 0, 0 }, (byte) 1, (byte) 5), new EncodedBlock(false, new byte[] { 1, 4, 0 }, (byte) 2, (byte) 5), new EncodedBlock(false, new byte[] { 2, 3, 0 }, (byte) 2, (byte) 5), new EncodedBlock(true, new byte[] { 0, 0, 0 }, (byte) 1, (byte) 6), new EncodedBlock(false, new byte[] { 1, 5, 0 }, (byte) 2, (byte) 6), new EncodedBlock(false, new byte[] { 2, 4, 0 }, (byte) 2, (byte) 6), new EncodedBlock(true, new byte[] { 3, 0, 0 }, (byte) 2, (byte) 6), new EncodedBlock(true, new byte[] { 2, 4, 0 }, (byte) 3, (byte) 6), new EncodedBlock(false, new byte[] { 1, 6, 0 }, (byte) 2, (byte) 7), new EncodedBlock(false, new byte[] { 2, 5, 0 }, (byte) 2, (byte) 7), new EncodedBlock(false, new byte[] { 3, 4, 0 }, (byte) 2, (byte) 7), new EncodedBlock(false, new byte[] { 2, 6, 0 }, (byte) 2, (byte) 8), new EncodedBlock(false, new byte[] { 3, 5, 0 }, (byte) 2, (byte) 8), new EncodedBlock(true, new byte[] { 4, 0, 0 }, (byte) 2, (byte) 8), new EncodedBlock(true, new byte[] { 2, 4, 6 }, (byte) 4, (byte) 8), new EncodedBlock(false, new byte[] { 3, 6, 0 }, (byte) 2, (byte) 9), new EncodedBlock(false, new byte[] { 4, 5, 0 }, (byte) 2, (byte) 9), new EncodedBlock(true, new byte[] { 3, 6, 0 }, (byte) 3, (byte) 9), new EncodedBlock(false, new byte[] { 4, 6, 0 }, (byte) 2, (byte) 10), new EncodedBlock(true, new byte[] { 5, 0, 0 }, (byte) 2, (byte) 10), new EncodedBlock(false, new byte[] { 5, 6, 0 }, (byte) 2, (byte) 11), new EncodedBlock(true, new byte[] { 6, 0, 0 }, (byte) 2, (byte) 12), new EncodedBlock(true, new byte[] { 4, 8, 0 }, (byte) 3, (byte) 12), new EncodedBlock(true, new byte[] { 3, 6, 9 }, (byte) 4, (byte) 12), new EncodedBlock(true, new byte[] { 5, 10, 0 }, (byte) 3, (byte) 15), new EncodedBlock(true, new byte[] { 4, 8, 12 }, (byte) 4, (byte) 16), new EncodedBlock(true, new byte[] { 6, 12, 0 }, (byte) 3, (byte) 18), new EncodedBlock(true, new byte[] { 5, 10, 15 }, (byte) 4, (byte) 20), new EncodedBlock(true, new byte[] { 6, 12, 18 }, (byte) 4, (byte) 24) };
	/**
	 * Each row lists up to four encodedBlocks indices, with -1 ending short rows. Six rows have a
	 * fourth entry and fifteen do not; with scale 1 and 2 for those kinds, sims and duals peak at
	 * 6 + 15 * 2 = 36, their divisor.
	 */
	private static final byte[][] groupPatterns = new byte[][] { { (byte) 0, (byte) 2, (byte) 5, (byte) 9 }, { (byte) 0, (byte) 1, (byte) 4, (byte) -1 }, { (byte) 1, (byte) 8, (byte) 17, (byte) 24 }, { (byte) 0, (byte) 3, (byte) 7, (byte) -1 }, { (byte) 1, (byte) 3, (byte) 12, (byte) -1 }, { (byte) 3, (byte) 16, (byte) 27, (byte) 33 }, { (byte) 0, (byte) 6, (byte) 11, (byte) -1 }, { (byte) 1, (byte) 6, (byte) 15, (byte) -1 }, { (byte) 3, (byte) 6, (byte) 20, (byte) -1 }, { (byte) 6, (byte) 23, (byte) 32, (byte) 35 }, { (byte) 0, (byte) 10, (byte) 14, (byte) -1 }, { (byte) 1, (byte) 10, (byte) 19, (byte) -1 }, { (byte) 3, (byte) 10, (byte) 22, (byte) -1 }, { (byte) 6, (byte) 10, (byte) 26, (byte) -1 }, { (byte) 10, (byte) 29, (byte) 34, (byte) 37 }, { (byte) 0, (byte) 13, (byte) 18, (byte) -1 }, { (byte) 1, (byte) 13, (byte) 21, (byte) -1 }, { (byte) 3, (byte) 13, (byte) 25, (byte) -1 }, { (byte) 6, (byte) 13, (byte) 28, (byte) -1 }, { (byte) 10, (byte) 13, (byte) 30, (byte) -1 }, { (byte) 13, (byte) 31, (byte) 36, (byte) 38 } };
	/**
	 * One bit mask per encodedBlocks entry, bit h set when the block passed its test from own
	 * index h; bits up to 24 are used.
	 */
	private static int[] patternHits = new int[39];
	/**
	 * Created on first use in fillEvaluation and cleared at each call.
	 */
	private static IntPair[] groupStats;
	/**
	 * Per-side checker counts, 25 entries each, filled by splitBoard and read by both encoders.
	 */
	private static byte[] ownCheckers = new byte[25];
	private static byte[] opponentCheckers = new byte[25];

	static {
		// Both tables must exist before any countPatterns or countPatternsFrom call, which every
		// contact evaluation makes.
		initCountTable();
		initCountTableFrom();
	}
	
	public NeuralEvaluator() {
		if (contactNet == null) {
			contactNet = new Evaluator("/contact/nn");
			raceNet = new Evaluator("/race/nn");
		}
	}

	protected long[] buildInputs(Board b) {
		splitBoard(b);
		return buildFeatures(ownCheckers, opponentCheckers);
	}

	/**
	 * Per side, writes 107 inputs from side * 107: four per index 0-22, fourteen one-hot slots for
	 * 1-14 checkers outside indices 0-22, then one weighted count. A remaining count of 0 sets
	 * none of the one-hot slots.
	 */
	protected long[] buildFeatures(byte[] own, byte[] rival) {
		for (byte side = 0; side < 2; side++) {
			byte[] hist = side == 0 ? own : rival;
			short offset = (short) (side * 107);
			int remaining = 15;
			for (byte i = 0; i < 23; i++) {
				byte cnt = hist[i];
				features[offset++] = cnt == 1 ? 4194304L : 0;
				features[offset++] = cnt == 2 ? 4194304L : 0;
				features[offset++] = cnt >= 3 ? 4194304L : 0;
				// (cnt - 3) << 22 is the excess over three in fixed point and >> 1 halves it: cnt
				// 5 gives 4194304, i.e. 1.0.
				features[offset++] = cnt > 3 ? ((cnt - 3) << 22) >> 1 : 0;
				remaining -= cnt;
			}
			for (byte i = 0; i < 14; i++) {
				features[offset++] = remaining == i + 1 ? 4194304L : 0;
			}
			// Indices 6-11 weigh 1, 12-17 weigh 2 and 18-23 weigh 3; other indices count for
			// nothing. Example: one checker on 12 and one on 18 give 5, stored as (5 << 22) / 10 =
			// 2097152, i.e. 0.5.
			int pipCount = 0;
			for (int g = 1; g < 4; g++)
				for (int pt = 6 * g; pt < 6 * g + 6; pt++)
					if (hist[pt] != 0)
						pipCount += hist[pt] * g;

			features[offset] = (pipCount << 22) / 10;
		}
		return features;
	}

	/**
	 * Contact encoding of the counts: 100 slots per side, side 1 starting at 100, with the same
	 * four inputs per index 0-23 as buildFeatures.
	 */
	static void fillFeatures(byte[] own, byte[] rival, long[] out) {
		for (int s = 0; s < 2; s++) {
			byte[] src = (s == 0) ? own : rival;
			int idx = s * 25 * 4;
			for (int k = 0; k < 24; k++) {
				byte p = src[k];
				out[idx++] = (p == 1) ? 4194304 : 0;
				out[idx++] = (p == 2) ? 4194304 : 0;
				out[idx++] = (p >= 3) ? 4194304 : 0;
				out[idx++] = (p > 3) ? (((p - 3) << 22) >> 1) : 0;
			}
			// Index 24 uses cumulative thresholds (at least one, two, three) rather than exact
			// counts.
			out[idx++] = (src[24] >= 1) ? 4194304 : 0;
			out[idx++] = (src[24] >= 2) ? 4194304 : 0;
			out[idx++] = (src[24] >= 3) ? 4194304 : 0;
			out[idx++] = (src[24] > 3) ? (((src[24] - 3) << 22) >> 1) : 0;
		}
	}

	/**
	 * For each 12-bit mask, sums weights over the 21 pairs hi >= lo in 0-5, weight 1 when hi == lo
	 * and 2 otherwise. A pair is dropped when bit hi + lo + 1 is set or both bit hi and bit lo are
	 * set. An empty mask keeps all pairs for 36; mask 1 drops only (0,0), giving 35.
	 */
	private static void initCountTable() {
		for (short mask = 0; mask < 4096; mask++) {
			byte val = 0;
			for (byte hi = 0; hi <= 5; hi++) {
				for (byte lo = 0; lo <= hi; lo++) {
					if ((mask & (1 << (hi + lo + 1))) == 0 && ((mask & (1 << hi)) == 0 || (mask & (1 << lo)) == 0)) {
						val += (hi == lo ? 1 : 2);
					}
				}
			}
			countTable[mask] = val;
		}
	}

	public void startGame(boolean mayDouble, GameSession gs, Board pos, Move mv) {
		// When the estimate says to double, the turn goes to offerDouble and no move is searched.
		if (mayDouble) {
			EquityEstimator estimate = new EquityEstimator();
			estimate.estimateFor(estimate, evaluate(gs.board), gs.board, false, gs);
			if (estimate.shouldDouble) {
				GameSession.offerDouble();
				return;
			}
		}
		// From here the move search runs; turnStart keeps an unchanged copy so every candidate
		// starts from the same position.
		game = gs;
		activeMove = null;
		turnStart = new Board(gs.board);
		BoardView.setDice(gs.turnDice);
		BoardView.setBoard(turnStart);
		// bestScore is not reset between turns, so the bestMove == null test is what lets the
		// first candidate of each turn win.
		bestMove = null;
		Vector moveList = gs.board.getMoves(gs.turnDice);
		Board child = new Board();
		Board normalised = new Board();
		for (int k = 0; k < moveList.size(); k++) {
			activeMove = (Move) moveList.elementAt(k);
			moveList.setElementAt(null, k);
			child.copyFrom(turnStart);
			child.applyMove(activeMove, false);
			normalised.mirrorFrom(child);
			long[] res = evaluate(normalised);
			bounds.configure(gs.player0Points, gs.player1Points, gs.stake, gs.cubeOnOpponent, gs.crawford);
			// The vector passed on complements res[0] and swaps the res[1], res[2] pair with the
			// res[3], res[4] pair. Because evaluate caps res[3] at 1 - res[0], the new second
			// entry stays at or below the new first one, keeping the nesting.
			long sc = bounds.evaluate(new long[] { 4194304L - res[0], res[3], res[4], res[1], res[2] }, true);
			if (sc > bestScore || bestMove == null) {
				bestMove = activeMove;
				bestScore = sc;
			}
			// Progress 0-99: with 4 moves the angle is set to 0, 25, 50 and 75; -1 afterwards.
			BoardView.setTimerAngle((byte) (k * 100 / moveList.size()));
		}
		BoardView.setTimerAngle((byte) -1);
		// An empty move list leaves bestMove null and plays an empty Move.
		activeMove = bestMove == null ? new Move() : bestMove;
		if (Backgammon.animateMoves)
			BoardView.animateMove(turnStart, activeMove);
		// Rebuilt from gs.board because child holds the last candidate tried, not the chosen one.
		position = new Board(gs.board);
		position.applyMove(activeMove, false);
		BoardView.setBoard(position);
		BoardView.setDiceOrientation(true);
		GameSession.onMove(activeMove);
	}

	/**
	 * Runs the race evaluator on buildInputs when the board is a race and the contact one on
	 * computeInputs otherwise, then edits the five outputs in place: zeroes entries that cannot
	 * apply given the checker counts, enforces raw[1] <= raw[0], raw[2] <= raw[1], raw[3] <= 1 -
	 * raw[0] and raw[4] <= raw[3], and drops tiny values.
	 */
	public long[] evaluate(Board b) {
		boolean racing = b.isRace();
		long[] raw;
		if (racing) {
			raw = raceNet.evaluate(buildInputs(b));
		} else {
			raw = contactNet.evaluate(computeInputs(b));
		}
		byte pOn = 0, oOn = 0;
		int pInHome = 0, oInHome = 0;
		byte[] ppos = b.getPoints();
		// The home flags are overwritten at every occupied point, so each ends up describing the
		// highest-index point of its sign: oInHome is 1 exactly when every negative point is below
		// 7, pInHome is 1 when the highest positive point is above 18.
		for (int k = 0; k < 26; k++) {
			if (ppos[k] > 0) {
				pOn += ppos[k];
				pInHome = k > 18 ? 1 : 0;
			} else if (ppos[k] < 0) {
				oOn -= ppos[k];
				oInHome = k < 7 ? 1 : 0;
			}
		}
		// Fewer than 15 positive checkers on the board zeroes raw[3] and raw[4]; in a race with
		// pInHome 0 only raw[4] is zeroed. The negative side does the same with raw[1] and raw[2].
		if (pOn < 15) {
			raw[3] = 0;
			raw[4] = 0;
		} else if (racing && pInHome == 0) {
			raw[4] = 0;
		}
		if (oOn < 15) {
			raw[1] = 0;
			raw[2] = 0;
		} else if (racing && oInHome == 0) {
			raw[2] = 0;
		}
		// The caps run in this order so raw[2] and raw[4] are compared with already capped values;
		// capping raw[2] first could leave it above the final raw[1].
		if (raw[1] > raw[0]) {
			raw[1] = raw[0];
		}
		if (raw[3] > 4194304L - raw[0]) {
			raw[3] = 4194304L - raw[0];
		}
		if (raw[2] > raw[1]) {
			raw[2] = raw[1];
		}
		if (raw[4] > raw[3]) {
			raw[4] = raw[3];
		}
		for (byte j = 1; j < 5; j++) {
			// 419 is about 0.0001 of 4194304; raw[0] is never cut.
			if (raw[j] < 419L)
				raw[j] = 0;
		}
		return raw;
	}

	protected void clearCommands() {
	}

	/**
	 * Builds a mask from up to 12 entries starting at ap[24 - reach], bit q set when that entry
	 * holds two or more. reach must be at most 24; reach 0 or less gives an empty mask and 36.
	 */
	static byte countPatterns(byte[] ap, int reach) {
		short mask = 0;
		for (byte q = 0; q < 12 && q < reach; q++)
			if (ap[24 - reach + q] > 1)
				mask |= 1 << q;
		return countTable[mask];
	}

	/**
	 * Same pair weights as initCountTable, but a pair counts only when hi + lo + 1 exceeds the
	 * mask's lowest set bit. Entry 0 is set directly because the lowest-bit scan needs a set bit.
	 * Example: mask 4 has lowest bit 2; initCountTable drops (1,0) and (2,2) for 33, and here
	 * (0,0) is also dropped for 32.
	 */
	static void initCountTableFrom() {
		countTableFrom[0] = 0;
		for (short m = 1; m < 4096; m++) {
			byte gap = 0, ways = 0;
			while ((m & (1 << gap)) == 0)
				gap++;
			for (byte hi = 0; hi <= 5; hi++) {
				for (byte lo = 0; lo <= hi; lo++) {
					if (hi + lo + 1 > gap && (m & (1 << (hi + lo + 1))) == 0 && ((m & (1 << hi)) == 0 || (m & (1 << lo)) == 0)) {
						ways += (hi == lo ? 1 : 2);
					}
				}
			}
			countTableFrom[m] = ways;
		}
	}

	private static byte countPatternsFrom(byte[] ap, int reach) {
		short mask = 0;
		for (byte q = 0; q < 12 && q < reach; q++)
			if (ap[24 - reach + q] > 1)
				mask |= 1 << q;
		return countTableFrom[mask];
	}

	/**
	 * Writes 25 contact inputs at arr[ptr] to arr[ptr + 24] describing own against rival, both in
	 * splitBoard's layout. It uses patternHits and groupStats as scratch.
	 */
	protected static void fillEvaluation(byte[] own, byte[] rival, long[] arr, int ptr) {
		// rivalOff counts the rival's checkers missing from indices 0-24, spread over three 5-wide
		// ramps: 12 gives 1.0, 1.0 and (2 << 22) / 5, i.e. 0.4.
		int rivalOff = 15;
		for (byte i = 0; i < 25; i++)
			rivalOff -= rival[i];
		if (rivalOff > 10) {
			arr[ptr + 0] = 4194304;
			arr[ptr + 1] = 4194304;
			arr[ptr + 2] = ((long) (rivalOff - 10) << 22) / 5;
		} else if (rivalOff > 5) {
			arr[ptr + 0] = 4194304;
			arr[ptr + 1] = ((long) (rivalOff - 5) << 22) / 5;
			arr[ptr + 2] = 0;
		} else {
			arr[ptr + 0] = ((long) rivalOff << 22) / 5;
			arr[ptr + 1] = 0;
			arr[ptr + 2] = 0;
		}
		int oLast = 24;
		while (oLast >= 0 && rival[oLast] <= 0)
			oLast--;
		// splitBoard puts rival index j and own index 23 - j on the same point, so rot is the own
		// index facing the rival's highest occupied index; a rival checker at 24 gives -1 and no
		// rival checkers give 24.
		int rot = 23 - oLast;
		int oPips = 0;
		// Own checkers above rot are weighted by distance from rot, those below by q + 1; index
		// rot itself is in neither sum.
		for (int q = rot + 1; q < 25; q++)
			if (own[q] > 0)
				oPips += (q + 1 - rot) * own[q];
		arr[ptr + 3] = ((long) oPips << 22) / 167;
		int rPips = 0;
		for (int q = 0; q < rot; q++)
			if (own[q] > 0)
				rPips += (q + 1) * own[q];
		arr[ptr + 23] = ((long) rPips << 22) / 100;
		// loose and weak start with the checkers at 24. From 23 down to the larger of 12 and rot +
		// 1, a point adds its checkers beyond two, or one for a single; lower points down to 6 add
		// every checker. In 0-5 extra checkers add in, and a point short of two takes its deficit
		// back only if weak covers it. Example: three on 15 above rot add 1 to weak and 15 to
		// loose.
		int loose = 0 + 24 * own[24];
		int weak = 0 + own[24];
		int blocked = 0;
		int e = 23;
		while (e >= 12 && e > rot) {
			if (own[e] > 0 && own[e] != 2) {
				int h = own[e] > 2 ? own[e] - 2 : 1;
				weak += h;
				loose += e * h;
			}
			e--;
		}
		while (e >= 6) {
			if (own[e] > 0) {
				byte t = own[e];
				weak += t;
				loose += e * t;
			}
			e--;
		}
		e = 5;
		while (e >= 0) {
			if (own[e] > 2) {
				loose += e * (own[e] - 2);
				weak += (own[e] - 2);
			} else if (own[e] < 2) {
				int deficit = 2 - own[e];
				if (weak >= deficit) {
					loose -= e * deficit;
					weak -= deficit;
				}
			}
			e--;
		}
		if (loose < 0)
			loose = 0;
		arr[ptr + 19] = ((long) loose << 22) / 100;
		int maxP = 24;
		while (maxP >= 0 && own[maxP] <= 0)
			maxP--;
		// Highest own index with checkers, over 24; none gives -1.
		arr[ptr + 4] = ((long) maxP << 22) / 24;
		int maxHome = maxP == 24 ? 23 : maxP;
		while (maxHome >= 0 && own[maxHome] < 2)
			maxHome--;
		arr[ptr + 5] = ((long) maxHome << 22) / 24;
		// anchor is 24 - q for the lowest q in 18 to maxHome with two or more, else for the
		// highest q in 12-17; none stores 2.0. Example: q 20 gives 4, stored as 4/6.
		int anchor = 0;
		for (int q = 18; q <= maxHome; q++) {
			if (own[q] >= 2) {
				anchor = 24 - q;
				break;
			}
		}
		if (anchor == 0) {
			for (int q = 17; q >= 12; q--) {
				if (own[q] >= 2) {
					anchor = 24 - q;
					break;
				}
			}
		}
		arr[ptr + 6] = anchor == 0 ? 8388608L : ((long) anchor << 22) / 6;
		int bLog = 0;
		for (int q = 0; q < 6; q++)
			if (own[q] > 0)
				bLog++;
		// The rival scan below starts at 23 when more than two of own indices 0-5 hold checkers
		// and at 21 otherwise.
		for (int q = 0; q < 39; q++)
			patternHits[q] = 0;
		int t = bLog > 2 ? 23 : 21;
		while (t >= 0) {
			// For each rival single at t, every own index h from 24 - t to 24 with checkers,
			// except a point below 6 holding exactly two, is tested against the blocks in row h -
			// 24 + t. A swapped block with primaryByte above 1 fails when any rival index t -
			// data[u] holds two or more; an unswapped one fails only when both t - data[0] and t -
			// data[1] do. Passing blocks get bit h.
			if (rival[t] == 1) {
				int cap = 24 - t;
				int h = cap;
				while (h < 25) {
					if (own[h] > 0 && (h >= 6 || own[h] != 2)) {
						for (int q = 0; q < 5 && patternIndex[h - 24 + t][q] != -1; q++) {
							EncodedBlock pat = encodedBlocks[patternIndex[h - 24 + t][q]];
							boolean ok = true;
							if (pat.swapped) {
								if (pat.primaryByte > 1) {
									for (int u = 0; u < 3; u++) {
										if (pat.data[u] > 0) {
											if (rival[t - pat.data[u]] > 1)
												ok = false;
										} else {
											break;
										}
									}
								}
							} else if (rival[t - pat.data[0]] > 1 && rival[t - pat.data[1]] > 1)
								ok = false;
							if (ok)
								patternHits[patternIndex[h - 24 + t][q]] |= (1 << h);
						}
					}
					h++;
				}
			}
			t--;
		}
		if (groupStats == null) {
			groupStats = new IntPair[21];
			for (int q = 0; q < 21; q++)
				groupStats[q] = new IntPair();
		}
		for (int q = 0; q < 21; q++) {
			groupStats[q].lower = 0;
			groupStats[q].upper = 0;
		}
		// Group scoring depends on whether own[24] is zero, one or more; upper counts qualifying
		// hits and lower keeps the largest h - secondaryByte + 1 over the positions used.
		if (own[24] == 0) {
			for (int g = 0; g < 21; g++) {
				int last = -1;
				for (int s = 0; s < 4; s++) {
					byte pid = groupPatterns[g][s];
					if (pid < 0)
						break;
					if (patternHits[pid] != 0) {
						EncodedBlock pat = encodedBlocks[pid];
						// Only the highest set bit below 24 is used; a repeat of the previous
						// block's position adds to upper only when that own point holds more than
						// one, and a group with a fourth entry adds one more if other bits remain.
						if (pat.primaryByte == 1) {
							t = 23;
							while (t > 0) {
								if ((patternHits[pid] & (1 << t)) > 0) {
									if (last != t || own[t] > 1)
										groupStats[g].upper++;
									last = t;
									if (t - pat.secondaryByte + 1 > groupStats[g].lower)
										groupStats[g].lower = t - pat.secondaryByte + 1;
									if (groupPatterns[g][3] >= 0 && (patternHits[pid] & ~(1 << t)) > 0)
										groupStats[g].upper++;
									break;
								}
								t--;
							}
							continue;
						}
						// Other blocks count at least once, plus one when a rival index 23 - h +
						// data[u] holds a single.
						if (groupStats[g].upper == 0)
							groupStats[g].upper = 1;
						int h = 23;
						while (h >= 0 && (patternHits[pid] & (1 << h)) <= 0)
							h--;
						if (h - pat.secondaryByte + 1 > groupStats[g].lower)
							groupStats[g].lower = h - pat.secondaryByte + 1;
						for (int u = 0; u < 3; u++) {
							if (pat.data[u] > 0) {
								if (rival[23 - h + pat.data[u]] == 1) {
									groupStats[g].upper++;
									break;
								}
							} else
								break;
						}
					}
				}
			}
		} else if (own[24] == 1) {
			for (int g = 0; g < 21; g++) {
				boolean seen = false;
				for (int s = 0; s < 4; s++) {
					byte pid = groupPatterns[g][s];
					if (pid < 0)
						break;
					if (patternHits[pid] != 0) {
						EncodedBlock pat = encodedBlocks[pid];
						// Bit 24 always counts; any other position ends the scan after the first
						// accepted one, or at once when rival index secondaryByte - 1 of the other
						// slot's block holds two or more. 1 - s must be 0 or 1, which holds
						// because primaryByte 1 blocks sit only in the first two slots of each
						// row.
						if (pat.primaryByte == 1) {
							t = 24;
							while (t > 0) {
								if ((patternHits[pid] & (1 << t)) > 0) {
									if (seen && t != 24)
										break;
									if (t != 24) {
										if (rival[encodedBlocks[groupPatterns[g][1 - s]].secondaryByte - 1] > 1)
											break;
										seen = true;
									}
									groupStats[g].upper++;
									if (t - pat.secondaryByte + 1 > groupStats[g].lower)
										groupStats[g].lower = t - pat.secondaryByte + 1;
								}
								t--;
							}
						} else if ((patternHits[pid] & (1 << 24)) != 0) {
							if (groupStats[g].upper == 0)
								groupStats[g].upper = 1;
							if (25 - pat.secondaryByte > groupStats[g].lower)
								groupStats[g].lower = 25 - pat.secondaryByte;
							for (int u = 0; u < 3; u++) {
								if (pat.data[u] > 0) {
									if (rival[pat.data[u] + 1] == 1) {
										groupStats[g].upper++;
										break;
									}
								} else
									break;
							}
						}
					}
				}
			}
		} else {
			// With two or more at 24, only primaryByte 1 blocks in the first two slots with bit 24
			// set count.
			for (int g = 0; g < 21; g++) {
				for (int s = 0; s < 2; s++) {
					byte pid = groupPatterns[g][s];
					if ((patternHits[pid] & (1 << 24)) != 0) {
						EncodedBlock pat = encodedBlocks[pid];
						if (pat.primaryByte == 1) {
							groupStats[g].upper++;
							if (25 - pat.secondaryByte > groupStats[g].lower)
								groupStats[g].lower = 25 - pat.secondaryByte;
						}
					}
				}
			}
		}
		int tally = 0, sims = 0, duals = 0;
		for (int g = 0; g < 21; g++) {
			// scale is 1 for groups with a fourth entry and 2 otherwise; sims counts groups with
			// any hit and duals those with two or more.
			int scale = groupPatterns[g][3] > 0 ? 1 : 2;
			int blocks = groupStats[g].upper;
			tally += groupStats[g].lower * scale;
			if (blocks > 0) {
				sims += scale;
				if (blocks > 1) {
					duals += scale;
				}
			}
		}
		arr[ptr + 7] = ((long) tally << 22) / 432;
		arr[ptr + 8] = ((long) sims << 22) / 36;
		arr[ptr + 9] = ((long) duals << 22) / 36;
		arr[ptr + 10] = ((long) countPatterns(own, 23 - rot) << 22) / 36;
		arr[ptr + 24] = ((long) countPatternsFrom(own, 23 - rot) << 22) / 36;
		// Slot 11 keeps the smallest table value over reach 15 to 23 - rot, slot 13 over reach 15
		// to 23. When rot >= 0 the second loop resumes where the first stopped and keeps its
		// minimum; when rot < 0 the first loop also tried reach 24, so t and uob are reset.
		byte uob = 36;
		t = 15;
		while (t < 24 - rot) {
			byte qv = countPatterns(own, t);
			if (qv < uob)
				uob = qv;
			t++;
		}
		arr[ptr + 11] = ((long) (36 - uob) << 22) / 36;
		// The >> 22 keeps the square in fixed point: 0.5 is 2097152, and its square >> 22 is
		// 1048576, i.e. 0.25.
		arr[ptr + 12] = (arr[ptr + 11] * arr[ptr + 11]) >> 22;
		if (rot < 0) {
			t = 15;
			uob = 36;
		}
		while (t < 24) {
			byte qv = countPatterns(own, t);
			if (qv < uob)
				uob = qv;
			t++;
		}
		arr[ptr + 13] = (4194304L * (36 - uob)) / 36;
		arr[ptr + 14] = (arr[ptr + 13] * arr[ptr + 13]) >> 22;
		// Each own checker at 6-24 adds pos - 5 times the rival's table value at reach pos.
		int wADA = 0;
		int pos = 6;
		while (pos < 25) {
			if (own[pos] > 0)
				wADA += (pos - 5) * own[pos] * countPatterns(rival, pos);
			pos++;
		}
		arr[ptr + 15] = (4194304L * wADA) / 3600;
		// centroid is the checker-weighted mean index rounded up, dS the rounded-up mean squared
		// distance of checkers above it. Example: two on 3 and one on 10 give (6 + 10 + 2) / 3 =
		// 6, then one checker at distance 4 gives 16, stored as 16/400.
		int spread = 0;
		int centroid = 0;
		pos = 0;
		while (pos < 25) {
			byte k = own[pos];
			if (k > 0) {
				spread += k;
				centroid += pos * k;
			}
			pos++;
		}
		if (spread > 0)
			centroid = (centroid + spread - 1) / spread;
		int sOS = 0;
		int dS = 0;
		pos = centroid + 1;
		while (pos < 25) {
			byte k = own[pos];
			if (k > 0) {
				sOS += k;
				dS += k * (pos - centroid) * (pos - centroid);
			}
			pos++;
		}
		if (sOS > 0)
			dS = (dS + sOS - 1) / sOS;
		arr[ptr + 16] = (4194304L * dS) / 400;
		// Only with own checkers at 24: each rival index 0-5 holding two or more adds 4(first +
		// 1), plus 2(first + sw + 2) per higher such index; two or more at 24 add further terms.
		// Example: one at 24 and rival points 0 and 1 give 4 + 6 + 8 = 18, stored as 18/294.
		if (own[24] > 0) {
			int q = 0;
			boolean multibar = own[24] > 1;
			for (int first = 0; first < 6; first++) {
				if (rival[first] > 1) {
					q += ((first + 1) << 2);
					for (int sw = first + 1; sw < 6; sw++) {
						if (rival[sw] > 1)
							q += ((first + sw + 2) << 1);
						else if (multibar)
							q += ((first + 1) << 1);
					}
				} else if (multibar) {
					for (int sw = first + 1; sw < 6; sw++)
						if (rival[sw] > 1)
							q += ((sw + 1) << 1);
				}
			}
			arr[ptr + 17] = (4194304L * q) / 294;
		} else
			arr[ptr + 17] = 0;
		int isolated = 0;
		pos = 0;
		while (pos < 6) {
			if (rival[pos] > 1)
				isolated++;
			pos++;
		}
		// With n rival indices 0-5 holding two or more, stores (36 - (n - 6)^2)/36: 6 gives 1.0, 3
		// gives 0.75, 0 gives 0.
		arr[ptr + 18] = (4194304L * (36 - ((isolated - 6) * (isolated - 6)))) / 36;
		// topPoint stays at the highest index 1-23 holding two or more; each lower such point adds
		// a gap term (11 up to 6, 13 - gap up to 11, else 0) times topPoint's count. Example: two
		// on 20 and two on 16 give 1 - 22/22 = 0; with gap 9, 1 - 8/22.
		int topPoint = -1;
		int stackStraddle = 0;
		int last = 0;
		pos = 23;
		while (pos > 0) {
			if (own[pos] >= 2) {
				if (topPoint == -1)
					topPoint = pos;
				else {
					int gap = topPoint - pos;
					byte term = 0;
					if (gap <= 6)
						term = 11;
					else if (gap <= 11)
						term = (byte) (13 - gap);
					stackStraddle += term * own[topPoint];
					last += own[topPoint];
				}
			}
			pos--;
		}
		if (last > 0)
			arr[ptr + 20] = 4194304L - ((4194304L * stackStraddle) / (last * 11));
		else
			arr[ptr + 20] = 0;
		// s20c counts own indices 18-23 holding two or more; tot adds own checkers on 18-24. Two
		// or more such points store (tot - 3)/4, one stores tot/8. Example: tot 7 on two points
		// gives 1.0.
		int s20c = 0;
		for (int q = 18; q < 24; q++)
			if (own[q] > 1)
				s20c++;
		arr[ptr + 21] = 0;
		arr[ptr + 22] = 0;
		if (s20c >= 1) {
			int tot = 0;
			for (int q = 18; q < 25; q++)
				tot += own[q];
			if (s20c > 1) {
				arr[ptr + 21] = ((4194304L * (tot - 3)) >> 2);
			} else if (s20c == 1)
				arr[ptr + 22] = ((4194304L * tot) >> 3);
		}
	}

	/**
	 * Own index j comes from src[j + 1] and rival index 23 - j from the negated count on the same
	 * src point. Rival index 24 is then set from src[0] unconditionally.
	 */
	private void splitBoard(Board b) {
		byte[] src = b.getPoints();
		for (int i = 1; i < 26; i++) {
			ownCheckers[i - 1] = src[i] > 0 ? src[i] : 0;
			opponentCheckers[i - 1] = src[25 - i] < 0 ? (byte) -src[25 - i] : 0;
		}
		opponentCheckers[24] = (byte) -src[0];
	}

	/**
	 * Contact encoding: slots 0-199 from fillFeatures, 200-224 the rival's block with the
	 * arguments swapped, 225-249 own's block.
	 */
	public long[] computeInputs(Board b) {
		splitBoard(b);
		fillFeatures(ownCheckers, opponentCheckers, features);
		fillEvaluation(opponentCheckers, ownCheckers, features, 200);
		fillEvaluation(ownCheckers, opponentCheckers, features, 225);
		return features;
	}

	/**
	 * Evaluates a Board built from pos with the true flag and passes the estimator's shouldTake to
	 * resolveDouble.
	 */
	public void answerDouble(Board pos, GameSession gs) {
		EquityEstimator estimate = new EquityEstimator();
		pos = new Board(pos, true);
		estimate.estimateFor(estimate, evaluate(pos), pos, false, gs);
		GameSession.resolveDouble(estimate.shouldTake);
	}

	/**
	 * iow and ilw are the ratios g/w and vg/(1 - w) in fixed point, zero when the divisor is zero.
	 * Example: w 0.5 and g 0.1 give iow about 0.2. Points are passed with player1Points first.
	 */
	public void answerResignation(Board pos, GameSession gs, byte multiplier) {
		long[] odds = evaluate(pos);
		long w = odds[0], g = odds[1], lg = 4194304L - w, vg = odds[3];
		long iow = w > 0 ? (g << 22) / w : 0;
		long ilw = lg > 0 ? (vg << 22) / lg : 0;
		EquityModel tp = new EquityModel();
		tp.buildBranch(tp, null, gs.player1Points, gs.player0Points, (short) gs.stake, iow, ilw, gs.crawford);
		// Above highX the resignation is refused with no further checks.
		if (w > tp.highX) {
			GameSession.resolveResignation(false, multiplier);
			return;
		}
		// dv is the model's value at w with the current stake; the model is rebuilt with the stake
		// times multiplier and zero ratios, and the offer is taken when its value at 1.0 is no
		// more than 4194, about 0.001, below dv.
		long dv = tp.clampedValue(w);
		tp.buildBranch(tp, null, gs.player1Points, gs.player0Points, (short) (gs.stake * multiplier), 0, 0, gs.crawford);
		long padded = tp.clampedValue(4194304L);
		GameSession.resolveResignation(padded >= dv - 4194L, multiplier);
	}
}
