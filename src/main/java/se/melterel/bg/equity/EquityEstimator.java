/*
 * Turns an input array and the session's point counts and stake into two flags. estimateFor orders
 * the counts, and estimate derives two ratios from the array and has EquityModel build a pair of
 * segments. resolveValue reads those segments at o[0], rounds the results and stores three bounds
 * on the estimator passed in, and updateFlags compares those bounds last. Values are fixed point
 * with 4194304 (1 << 22) as one, and products are shifted right by 22.
 */
package se.melterel.bg.equity;

import se.melterel.bg.GameSession;
import se.melterel.bg.board.Board;

public class EquityEstimator {
	protected boolean shouldDouble;
	protected boolean shouldTake;
	private long minBound;
	private long maxBound;
	private long threshold;
	
	/**
	 * Truncates v to a multiple of 1/10000 of one by scaling up by 10000, dropping the 22 fraction
	 * bits and scaling back. For 2097252, 20972520000 >> 22 is 5000, and (5000 << 22) / 10000
	 * gives 2097152. The arithmetic shift floors, so negative values move toward minus one.
	 */
	protected static long roundToGrid(long v) {
		return (((long)((v * 10000L) >> 22) << 22) / 10000L);
	}
	
	/**
	 * Sums 50 times pointAt(0) with the negative counts on points 24 down to 20, weighted 5 down
	 * to 1. It sums 50 times pointAt(25) with the positive counts on points 1 to 5, weighted the
	 * same way. It then divides the smaller sum by a fixed integer, truncating toward zero.
	 */
	static long boardStrength(Board board) {
		int pAmin = 0, bearAin = 0, bearAout = 0, pAmax = 0, bearBout = 0;
		for (byte i = 1; i < 25; i++) {
			pAmin += (i * Math.max(board.pointAt(i), 0));
			pAmax += (i * Math.min(board.pointAt(25 - i), 0));
		}
		bearAin = 25 * board.pointAt(25);
		bearAout = 25 * board.pointAt(0) << 1;
		bearBout = bearAin << 1;
		for (byte j = 0; j < 5; j++) {
			bearAout += (5 - j) * Math.min(board.pointAt(24 - j), 0);
			bearBout += (5 - j) * Math.max(board.pointAt(j + 1), 0);
		}
		return Math.min(bearAout, bearBout) / 68451041;
	}
	
	private static long pairEquity(byte countA, byte bg, byte cube, long full, long ep, Board board) {
		long dd = 2936012;
		// Unless board.isRace() holds, the fixed default is returned.
		if (board.isRace()) {
			EquityModel group = new EquityModel();
			EquityModel dMid = new EquityModel();
			group.buildSubtree(group, dMid, bg, countA, (short)(cube << 1), ep, full);
			long ddPoint = Math.min(group.lowX, dMid.lowX);
			long ddSlope = dMid.highY - group.highY;
			long ddDenom = group.clampedValue(ddPoint) - dMid.clampedValue(ddPoint);
			if (ddDenom != 0) {
				long deltaDoubled = ddSlope / ddDenom;
				// This is 2d / (d + 1) in fixed point: d = 1 gives 4194304, and d = 3 gives (3 <<
				// 23) / 4 = 6291456.
				ddDenom = ((deltaDoubled << 1 << 22) / (deltaDoubled + 1));
				ddSlope = boardStrength(board) * 254418;
				dd = (ddSlope >> 22) * ddDenom >> 22;
			}
			else {
				dd = 4194304;
			}
		}
		return dd;
	}
	
	private static long resolveValue(EquityModel workSpace, EquityModel mHeapNext, long probEP, long ep1, long ep0, byte step, boolean swap, byte bg, byte cube,
			long pFull, Board board, EquityEstimator estimator) {
		long ep = 0, spear = 0;
		// Minus binds tighter than shift, so this is (4194304 - pFull) >> 1. With pFull = 2726297,
		// halfEP is 734003, and two halfEP weights plus pFull total 4194303.
		long halfEP = 4194304 - pFull >> 1;
		if (step == 1) {
			EquityModel mid = new EquityModel();
			EquityModel high = new EquityModel();
			mid.lowX = 0;
			mid.lowY = EquityModel.pointValue(ep0, bg, cube, (short)step);
			mid.highX = 4194304;
			mid.highY = EquityModel.pointValueFor(ep1, bg, cube, step);
			long epLow = 0;
			if (probEP >= workSpace.lowX) {
				high.copyFrom(mid);
				high.lowX = workSpace.lowX;
				high.lowY = workSpace.lowY;
				epLow = high.interpolate(probEP);
			}
			long epHigh = 0;
			if (probEP <= workSpace.highX) {
				high.copyFrom(mid);
				high.highX = workSpace.highX;
				high.highY = workSpace.highY;
				epHigh = high.interpolate(probEP);
			}
			long y;
			// Outside workSpace's range, y bridges the nearer workSpace end to mid's end on that
			// side. It replaces whichever of epHigh or epLow was skipped above.
			if (probEP > workSpace.highX) {
				high.copyFrom(mid);
				high.lowX = workSpace.highX;
				high.lowY = workSpace.highY;
				y = high.interpolate(probEP);
				epHigh = y;
			}
			else if (probEP < workSpace.lowX) {
				high.copyFrom(mid);
				high.highX = workSpace.lowX;
				high.highY = workSpace.lowY;
				y = high.interpolate(probEP);
				epLow = y;
			}
			else {
				y = workSpace.interpolate(probEP);
			}
			ep = halfEP * (epHigh + epLow) + pFull * y >> 22;
		}
		else {
			// This stretch of workSpace persists, so the spear value read from workSpace.highY
			// below reflects it.
			workSpace.highX = 4194304;
			workSpace.highY = EquityModel.pointValueFor(ep1, bg, cube, step);
			long fullA = workSpace.interpolate(probEP);
			if (probEP <= workSpace.highX) {
				spear = workSpace.interpolate(probEP);
			}
			else {
				workSpace.lowX = workSpace.highX;
				workSpace.lowY = workSpace.highY;
				spear = workSpace.interpolate(probEP);
			}
			long ddFB = pairEquity(bg, cube, step, ep1, ep0, board);
			ep = ddFB * spear + (4194304 - ddFB) * fullA >> 22;
		}
		EquityModel far = new EquityModel();
		far.copyFrom(mHeapNext);
		far.lowX = 0;
		far.lowY = EquityModel.pointValue(ep0, bg, cube, (short)(byte)(step << 1));
		long fullFar = far.interpolate(probEP);
		long epFar;
		if (probEP < mHeapNext.lowX) {
			far.highX = mHeapNext.lowX;
			far.highY = mHeapNext.lowY;
			epFar = far.interpolate(probEP);
		}
		else {
			epFar = mHeapNext.interpolate(probEP);
		}
		ep = roundToGrid(ep);
		long ddNaive = pairEquity(bg, cube, step, ep1, ep0, board);
		epFar = roundToGrid(bg <= (step << 1) ? epFar
				: (ddNaive * epFar + (4194304 - ddNaive) * fullFar) >> 22);
		spear = roundToGrid(workSpace.highY);
		if (estimator != null) {
			estimator.minBound = 4194304 + ep >> 1;
			estimator.maxBound = 4194304 + epFar >> 1;
			estimator.threshold = 4194304 + spear >> 1;
		}
		// Together the two branches return max(ep, min(epFar, spear)).
		if (epFar < spear) {
			return Math.max(epFar, ep);
		}
		else {
			return Math.max(ep, spear);
		}
	}
	
	/**
	 * ep0 becomes o[3] / (one - o[0]) and xHand becomes o[1] / o[0], each 0 when its divisor is
	 * not positive. For o[0] = 2097152 and o[1] = 1048576, xHand is 2097152. buildSubtree fills
	 * workSpace and mHeapNext in one call.
	 */
	void estimate(EquityEstimator estimator, Board board, long[] o, byte n0, byte n1, byte step, boolean fbFlag) {
		long optWin = o[0];
		long ep1 = o[1];
		long ep0 = 4194304 - optWin;
		ep0 = (ep0 > 0) ? ((o[3] << 22) / ep0) : 0;
		long xHand = (optWin > 0) ? ((ep1 << 22) / optWin) : 0;
		EquityModel workSpace = new EquityModel();
		EquityModel mHeapNext = new EquityModel();
		workSpace.buildSubtree(workSpace, mHeapNext, (int)n0, (int)n1, (short)step, xHand, ep0);
		resolveValue(workSpace, mHeapNext, optWin, xHand, ep0, step, true, n0, n1, 2726297,
				board, estimator);
	}
	
	/**
	 * Reads the bounds stored on this instance by resolveValue. When take holds, double needs
	 * minBound <= maxBound; otherwise double needs o[1] == 0 or threshold > minBound.
	 */
	private void updateFlags(long[] o) {
		shouldTake = maxBound < threshold;
		if (shouldTake) {
			shouldDouble = minBound <= maxBound;
		}
		else {
			shouldDouble = o[1] == 0 || threshold > minBound;
		}
	}
	
	/**
	 * Each int is cast to byte, so values above 127 wrap.
	 */
	void estimateFor(EquityEstimator e, long[] o, Board board, boolean swap, GameSession session) {
		int n0 = swap ? session.player0Points : session.player1Points;
		int n1 = swap ? session.player1Points : session.player0Points;
		int cube = session.stake;
		estimate(e, board, o, (byte)n0, (byte)n1, (byte)cube, true);
		updateFlags(o);
	}
}
