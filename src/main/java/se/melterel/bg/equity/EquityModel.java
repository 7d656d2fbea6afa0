/*
 * Models an estimate as a segment from (lowX, lowY) to (highX, highY), with x in 0..4194304 and y
 * in -4194304..4194304, where 4194304 (1 << 22) is one. Endpoint values come from a grid of shorts
 * in thousandths, read from the classpath resource /equities, and from a fixed list of 24 weights.
 * The build methods set a segment and optionally an inner one, recursing with the group size
 * doubled. configure stores the counts that evaluate uses to build a segment, shift its ends by
 * the input array and blend two readings.
 */
package se.melterel.bg.equity;

import java.io.DataInputStream;
import java.io.IOException;

public class EquityModel {
	private static short[][] equityTable;
	private static long[] weightTable;
	private long leftUp = 4194304, rightUp = 4194304;
	private long leftDown = -4194304, rightDown = -4194304;
	protected long lowX;
	protected long lowY;
	protected long highX;
	protected long highY;
	private byte countA;
	private byte countB;
	private byte groupSize = 1;
	private boolean flipped;
	private boolean exact;
	
	static {
		// Reads two shorts as the grid's dimensions, then that many rows of shorts. An IOException
		// leaves equityTable unset, while weightTable is assigned after the try either way.
		try {
			DataInputStream s = new DataInputStream(new Object().getClass().getResourceAsStream("/equities"));
			short dim1 = s.readShort();
			short dim2 = s.readShort();
			equityTable = new short[dim1][dim2];
			for (int i = 0; i < dim1; i++) {
				for (int j = 0; j < dim2; j++) {
					equityTable[i][j] = s.readShort();
				}
			}
			s.close();
		}
		catch (IOException e) {}
		weightTable = new long[] {
				2097152, 2034190, 1340080, 1267995, 794211, 735578, 476846, 438998,
				282685, 258340, 167280, 154518, 98701, 92511, 59994, 53950, 35618, 32327, 21358, 19300, 12831, 11450, 7642, 6892
		};
	}
	
	/**
	 * An index of 0 or below means one, and 1..24 read the list, so callers keep idx at most 24.
	 */
	private static final long weightAt(int idx) {
		if (idx <= 0) return 4194304;
		return weightTable[idx - 1];
	}
	
	/**
	 * Side A at or below zero yields one, checked first; side B at or below zero yields zero. A
	 * grid entry of 500 gives (500 << 22) / 1000 = 2097152.
	 */
	private static long tableValue(int countA, int countB) {
		if (countA <= 0) return 4194304;
		if (countB <= 0) return 0;
		return ((long)equityTable[countA - 1][countB - 1] << 22) / 1000;
	}
	
	/**
	 * With swap, pWin is o[0], o[1] and o[2] feed the x side, and o[3] and o[4] feed the y side.
	 * Without swap, pWin is one minus o[0], the pairs trade places, and the result is negated.
	 */
	public long evaluate(long[] o, boolean swap) {
		if (countA == 0 && countB == 0) {
			// With the initial ±4194304 coefficients, both branches reduce to 2*o[0] - one + o[1]
			// + o[2] - o[3] - o[4].
			long result = (o[0] << 1) - 4194304;
			if (swap) {
				result += ((leftUp * o[1]) >> 22);
				result += ((rightUp * o[2]) >> 22);
				result += ((leftDown * o[3]) >> 22);
				result += ((rightDown * o[4]) >> 22);
			}
			else {
				result -= ((leftDown * o[1]) >> 22);
				result -= ((rightDown * o[2]) >> 22);
				result -= ((leftUp * o[3]) >> 22);
				result -= ((rightUp * o[4]) >> 22);
			}
			return result;
		}
		
		long pWin = swap ? o[0] : 4194304 - o[0];
		long xHit = swap ? o[1] : o[3];
		long pNoWin = 4194304 - pWin;
		long yHit = swap ? o[3] : o[1];
		long distance = (pWin > 0) ? ((xHit << 22) / pWin) : 0;
		long midSlope = (pNoWin > 0) ? ((yHit << 22) / pNoWin) : 0;
		
		EquityModel segment = new EquityModel();
		// A group size above 1 that is neither flipped nor exact builds with counts and ratios
		// swapped, then mirrors back.
		if (groupSize != 1 && !flipped && !exact) {
			buildBranch(segment, null, countB, countA, (short)groupSize, midSlope, distance, false);
			segment.mirror();
		}
		else {
			buildBranch(segment, null, countA, countB, (short)groupSize, distance, midSlope, exact);
		}
		short caInner = (groupSize == 1 && (countA == 1 || countB == 1) && !exact) ? (short)2 : (short)groupSize;
		long xDeep = swap ? o[2] : o[4];
		long xDeepRate = (xHit > 0) ? ((xDeep << 22) / xHit) : 0;
		long yDeep = swap ? o[4] : o[2];
		long yDeepRate = (yHit > 0) ? ((yDeep << 22) / yHit) : 0;
		
		// wPlus and wMinus are the changes in symmetric value between three and two caInner steps
		// below a count, taken from the weight list when the other count is 1. They scale the
		// deep-rate shifts of highY and lowY, which are then clamped to ±one.
		long wPlus = (countB > 1)
				? (symmetricValue(countA - 3 * caInner, countB) - symmetricValue(countA - (caInner << 1), countB))
				: (symmetricWeight(countA - 3 * caInner) - symmetricWeight(countA - (caInner << 1)));
		
		segment.highY += ((xDeepRate * distance) >> 22) * wPlus >> 22;
		if (segment.highY > 4194304) segment.highY = 4194304;

		long wMinus = (countA > 1)
				? (symmetricValue(countA, countB - 3 * caInner) - symmetricValue(countA, countB - 2 * caInner))
				: -(symmetricWeight(countB - 3 * caInner) - symmetricWeight(countB - 2 * caInner));
			
		segment.lowY += ((yDeepRate * midSlope) >> 22) * wMinus >> 22;
		if (segment.lowY < -4194304) segment.lowY = -4194304;

		EquityModel baseSegment = new EquityModel();
		// baseSegment keeps the segment as it was before it is extended past pWin. Only the
		// group-size-1 branch below reads it.
		baseSegment.copyFrom(segment);
		// When pWin lies outside the segment, the segment is replaced by the piece from its nearer
		// end to x = one or x = 0, so epWin is not read beyond the ends.
		if (pWin > segment.highX) {
			segment.lowX = segment.highX;
			segment.lowY = segment.highY;
			segment.highX = 4194304;
			segment.highY = blendPoint(distance, xDeepRate, countA, countB, caInner);
		}
		else if (pWin < segment.lowX) {
			segment.highX = segment.lowX;
			segment.highY = segment.lowY;
			segment.lowX = 0;
			segment.lowY = complementBlend(midSlope, yDeepRate, countA, countB, caInner);
		}
		long epWin = segment.interpolate(pWin);
		long pStruct;
		// A count of 1 reuses epWin. Otherwise the segment is stretched to x = 0 or x = one and
		// read again, and for group size 1 two readings are averaged.
		if (countA == 1 || countB == 1) {
			pStruct = epWin;
		}
		else {
			long epHigh = segment.highX == 4194304 ? segment.highY
					: blendPoint(distance, xDeepRate, countA, countB, (short)groupSize);
			long epLoss = segment.lowX == 0 ? segment.lowY
					: complementBlend(midSlope, yDeepRate, countA, countB, (short)groupSize);
			if (groupSize == 1) {
				if (pWin > baseSegment.highX) {
					baseSegment.highX = 4194304;
					baseSegment.highY = epHigh;
					pStruct = (baseSegment.interpolate(pWin) + epWin) >> 1;
				}
				else if (pWin < baseSegment.lowX) {
					baseSegment.lowX = 0;
					baseSegment.lowY = epLoss;
					pStruct = (baseSegment.interpolate(pWin) + epWin) >> 1;
				}
				else {
					baseSegment.lowX = 0;
					baseSegment.lowY = epLoss;
					long pStatic = baseSegment.interpolate(pWin);
					segment.highX = 4194304;
					segment.highY = epHigh;
					pStruct = (pStatic + segment.interpolate(pWin)) >> 1;
				}
			}
			else {
				if (flipped) {
					segment.highX = 4194304;
					segment.highY = epHigh;
				}
				else {
					segment.lowX = 0;
					segment.lowY = epLoss;
				}
				pStruct = segment.interpolate(pWin);
			}
		}
		// 3271557 and 922747 sum to 4194304, so this is a weighted mean leaning on epWin.
		long blended = (epWin * 3271557 + pStruct * 922747) >> 22;
		
		return swap ? blended : -blended;
	}
	
	/**
	 * Each level recurses with the group size doubled and the side flipped until the checked count
	 * fits within the group size. It then uses inverseInterpolate on the deeper segment to find
	 * where that segment reaches a neighbour's symmetric value, and moves its own end there. Only
	 * the top call passes inner, which receives the deeper segment.
	 */
	private static void buildNode(EquityModel self, EquityModel inner, int countA, int countB,
			short groupSize, boolean hitLeft, long distance, long ep) {
		if (groupSize == 1) {
			// Each inverseInterpolate must run straight after the call that built self, because
			// the second call overwrites self.
			buildNode(self, null, countA, countB, (short)(groupSize << 1), true, distance, ep);
			long edgeValue = symmetricValue(countA, countB - groupSize);
			long edgeDist = self.inverseInterpolate(edgeValue);
			buildNode(self, null, countA, countB, (short)(groupSize << 1), false, distance, ep);
			long edgeValue2 = symmetricValue(countA - groupSize, countB);
			long edgeDist2 = self.inverseInterpolate(edgeValue2);
			if (inner != null) inner.copyFrom(self);
			self.lowX = edgeDist;
			self.lowY = edgeValue;
			self.highX = edgeDist2;
			self.highY = edgeValue2;
			return;
		}
		if (hitLeft) {
			if (countA <= groupSize) {
				self.highX = 4194304;
				self.highY = 4194304;
				if (inner != null) {
					inner.highX = 4194304;
					inner.highY = 4194304;
					inner.lowX = 0;
					inner.lowY = blendCells(ep, countA, countB, (short)(groupSize << 2));
				}
			}
			else {
				buildNode(self, null, countA, countB, (short)(groupSize << 1), !hitLeft, distance, ep);
				long edgeValue = symmetricValue(countA - groupSize, countB);
				long edgeDist = self.inverseInterpolate(edgeValue);
				if (inner != null) inner.copyFrom(self);
				self.highY = edgeValue;
				self.highX = edgeDist;
			}
			self.lowY = blendCells(ep, countA, countB, groupSize);
			self.lowX = 0;
		}
		else {
			// Mirrors the side-A branch: countB within the group size pins the low end at (0,
			// minus one), and the high end always comes from blendTable.
			if (countB <= groupSize) {
				self.lowX = 0;
				self.lowY = -4194304;
				if (inner != null) {
					inner.lowX = 0;
					inner.lowY = -4194304;
					inner.highX = 4194304;
					inner.highY = blendTable(distance, countA, countB, (short)(groupSize << 2));
				}
			}
			else {
				buildNode(self, null, countA, countB, (short)(groupSize << 1), !hitLeft, distance, ep);
				long edgeValue = symmetricValue(countA, countB - groupSize);
				long edgeDist = self.inverseInterpolate(edgeValue);
				if (inner != null) inner.copyFrom(self);
				self.lowX = edgeDist;
				self.lowY = edgeValue;
			}
			self.highX = 4194304;
			self.highY = blendTable(distance, countA, countB, groupSize);
		}
	}
	
	/**
	 * Both counts above 1 go to buildNode, and both equal to 1 give the diagonal from (0, minus
	 * one) to (one, one). Every other case takes its ends from the weight list.
	 */
	void buildSubtree(EquityModel self, EquityModel inner, int countA, int countB,
			short groupSize, long distance, long ep) {
		if (countA > 1 && countB > 1) {
			buildNode(self, inner, countA, countB, groupSize, true, distance, ep);
		}
		else if (countA == 1 && countB == 1) {
			self.highX = 4194304;
			self.highY = 4194304;
			self.lowX = 0;
			self.lowY = -4194304;
			if (inner != null) inner.copyFrom(self);
		}
		else if (groupSize == 1) {
			int cnt = (countA == 1) ? countB : countA;
			long dist = (countA == 1) ? ep : distance;
			self.lowX = 0;
			self.lowY = -4194304;
			self.highX = 4194304;
			self.highY = blendWeight(dist, cnt, (short)(groupSize << 1));
			long outerEP = symmetricWeight(cnt - groupSize);
			long outerDist = self.inverseInterpolate(outerEP);
			if (inner != null) inner.copyFrom(self);
			self.highX = outerDist;
			self.highY = outerEP;
			if (countA == 1) {
				self.mirror();
				if (inner != null) inner.mirror();
			}
		}
		else if (countB == 1) {
			self.lowX = 0;
			self.lowY = -4194304;
			self.highX = 4194304;
			self.highY = blendWeight(distance, countA, (short)(groupSize << 1));
			if (inner != null) inner.copyFrom(self);
		}
		else {
			self.highX = 4194304;
			self.highY = 4194304;
			self.lowX = 0;
			self.lowY = -blendWeight(ep, countB, groupSize);
			if (inner != null) {
				inner.copyFrom(self);
				inner.lowY = -blendWeight(ep, countB, (short)(groupSize << 2));
			}
		}
	}
	
	/**
	 * Exact mode builds one full-width segment with step 1 from side A's count, or from side B's
	 * count mirrored when countA is 1.
	 */
	public void buildBranch(EquityModel head, EquityModel tail, int countA, int countB,
			short minGroupSize, long distance, long midSlope, boolean exact) {
		if (!exact) {
			buildSubtree(head, tail, countA, countB, minGroupSize, distance, midSlope);
		}
		else {
			if (countA == 1) {
				head.lowX = 0;
				head.lowY = -4194304;
				head.highX = 4194304;
				head.highY = blendWeight(midSlope, countB, (short)1);
				head.mirror();
			}
			else {
				head.lowX = 0;
				head.lowY = -4194304;
				head.highX = 4194304;
				head.highY = blendWeight(distance, countA, (short)1);
			}
			if (tail != null) tail.copyFrom(head);
		}
	}
	
	/**
	 * Maps 0..one onto minus one..one as 2v - one, so 2097152 maps to 0.
	 */
	private static long symmetricValue(int col, int row) {
		return (tableValue(col, row) << 1) - 4194304;
	}
	
	private static long symmetricWeight(int idx) {
		return (weightAt(idx) << 1) - 4194304;
	}
	
	/**
	 * p = 0 gives symmetricWeight(k - halfStep), and p = one gives symmetricWeight(k - 2 *
	 * halfStep). blendTable and blendCells apply the same blend to the grid on side A and side B.
	 */
	private static long blendWeight(long p, int k, short halfStep) {
		return ((4194304 - p) * symmetricWeight(k - halfStep) + p * symmetricWeight(k - (halfStep << 1))) >> 22;
	}
	
	private static long blendTable(long p, int col, int row, short halfStep) {
		return ((4194304 - p) * symmetricValue(col - halfStep, row) + p * symmetricValue(col - (halfStep << 1), row)) >> 22;
	}
	
	/**
	 * Blends the table values one, two and three steps below {@code nA}.
	 */
	private long blendPoint(long p, long distance, byte nA, byte nB, short stepApart) {
		// p splits between one step below and the deeper pair, and distance splits that pair
		// between two and three steps.
		if (nA == 1) return 4194304;
		if (nB == 1) return blendLayers(p, distance, nA, stepApart);
		long outer = (4194304 - p) * symmetricValue(nA - stepApart, nB);
		long middle = p * (((4194304 - distance) * symmetricValue(nA - (stepApart << 1), nB)) >> 22);
		long inner = p * ((distance * symmetricValue(nA - 3 * stepApart, nB)) >> 22);
		return (outer + middle + inner) >> 22;
	}
	
	private static long blendLayers(long p, long o, int k, short h) {
		return ((4194304 - p) * symmetricWeight(k - h)
				+ p * (((4194304 - o) * symmetricWeight(k - 2 * h) + o * symmetricWeight(k - 3 * h)) >> 22)) >> 22;
	}
	
	private long complementBlend(long p, long distance, byte nA, byte nB, short stepApart) {
		if (nB == 1) return -4194304;
		if (nA == 1) return -blendLayers(p, distance, nB, stepApart);
		long low = (4194304 - p) * symmetricValue(nA, nB - stepApart);
		long mid = ((4194304 - distance) * symmetricValue(nA, nB - (stepApart << 1)) + distance * symmetricValue(nA, nB - 3 * stepApart)) >> 22;
		return (low + p * mid) >> 22;
	}
	
	/**
	 * pointValue pins minus one when nB is 1, and pointValueFor pins one when nA is 1. When the
	 * other count is 1 both use the weight list, otherwise the grid.
	 */
	protected static final long pointValue(long ep, byte nA, byte nB, short stepApart) {
		if (nB == 1) return -4194304;
		if (nA == 1) return -blendWeight(ep, nB, stepApart);
		return blendCells(ep, nA, nB, stepApart);
	}
	
	protected static final long pointValueFor(long ep, byte nA, byte nB, byte stepApart) {
		if (nA == 1) return 4194304;
		if (nB == 1) return blendWeight(ep, nA, (short)stepApart);
		return blendTable(ep, nA, nB, (short)stepApart);
	}
	
	private static long blendCells(long p, int col, int row, short step) {
		return ((4194304 - p) * symmetricValue(col, row - step) + p * symmetricValue(col, row - (step << 1))) >> 22;
	}
	
	void copyFrom(EquityModel src) {
		lowX = src.lowX;
		lowY = src.lowY;
		highX = src.highX;
		highY = src.highY;
	}
	
	/**
	 * Extrapolates outside lowX..highX. Equal lowX and highX make the long division throw
	 * ArithmeticException, and inverseInterpolate needs lowY and highY to differ for the same
	 * reason.
	 */
	protected long interpolate(long x) {
		return lowY + ((highY - lowY) * (x - lowX)) / (highX - lowX);
	}
	
	protected long inverseInterpolate(long y) {
		return lowX + ((y - lowY) * (highX - lowX)) / (highY - lowY);
	}
	
	protected long clampedValue(long x) {
		if (x <= lowX) return lowY;
		if (x >= highX) return highY;
		return interpolate(x);
	}
	
	/**
	 * Reflects x to one minus x and y to its negation, swapping the ends, so (0.25, -0.5)-(1, 0.5)
	 * becomes (0, -0.5)-(0.75, 0.5).
	 */
	void mirror() {
		long tmp = lowX;
		lowX = 4194304 - highX;
		highX = 4194304 - tmp;
		tmp = lowY;
		lowY = -highY;
		highY = -tmp;
	}
	
	/**
	 * Sets the point counts and group size used by {@link #evaluate(long[], boolean)}.
	 * Returns {@code false} when a point count exceeds 25 or the group size is
	 * not a power of two.
	 */
	protected boolean configure(byte nA, byte nB, byte cube, boolean skipResolve,
			boolean exact) {
		// A zero argument keeps the stored count, and recompute runs only on a change. Counts are
		// stored before the range check, so a false return leaves them set.
		if (nA == 0) nA = countA;
		if (nB == 0) nB = countB;
		if (countA != nA || nB != countB) {
			countA = nA;
			countB = nB;
			if (countA > 25 || countB > 25) return false;
			recompute();
		}
		if (cube != 0 && cube != groupSize) {
			groupSize = cube;
			flipped = skipResolve;
			// 4 & 3 is 0 and passes, while 6 & 5 is 4 and fails after groupSize and flipped are
			// already updated.
			if (groupSize == 0 || (groupSize & (groupSize - 1)) != 0) return false;
			recompute();
		}
		if (exact) this.exact = exact;
		return true;
	}
	
	/**
	 * In the general case, origin is the midpoint of the values one step away on each side. The
	 * values two and three steps away are expressed as offsets from origin over the half-gap
	 * range.
	 */
	private void recompute() {
		if (countA == 0 && countB == 0) {
			leftUp = 4194304;
			rightUp = 4194304;
			leftDown = -4194304;
			rightDown = -4194304;
			return;
		}
		if (countA == 1 && countB == 1) {
			leftUp = 0;
			rightUp = 0;
			leftDown = 0;
			rightDown = 0;
			return;
		}
		if (countA == 1) {
			long topLeft = 4194304 - weightAt(countB - groupSize);
			long topRight = 4194304 - weightAt(countB - 2 * groupSize);
			long topFar = 4194304 - weightAt(countB - 3 * groupSize);
			long origin = (4194304 + topLeft) >> 1;
			long range = 4194304 - origin;
			long spanLeft = ((topRight - origin) << 22) / range;
			long spanRight = ((topFar - origin) << 22) / range;
			leftDown = (spanLeft + 4194304);
			rightDown = spanRight - spanLeft;
			leftUp = 0;
			rightUp = 0;
			return;
		}
		if (countB == 1) {
			long topLeft = weightAt(countA - groupSize);
			long topRight = weightAt(countA - 2 * groupSize);
			long topFar = weightAt(countA - 3 * groupSize);
			long origin = (0 + topLeft) >> 1;
			long range = topLeft - origin;
			long spanLeft = ((topRight - origin) << 22) / range;
			long spanRight = ((topFar - origin) << 22) / range;
			leftDown = 0;
			rightDown = 0;
			leftUp = spanLeft - 4194304;
			rightUp = spanRight - spanLeft;
			return;
		}
		long topLeft = tableValue(countA - groupSize, countB);
		long bottomLeft = tableValue(countA, countB - groupSize);
		long topRight = tableValue(countA - 2 * groupSize, countB);
		long bottomRight = tableValue(countA, countB - 2 * groupSize);
		long exitTop = tableValue(countA - 3 * groupSize, countB);
		long exitRight = tableValue(countA, countB - 3 * groupSize);
		long origin = (topLeft + bottomLeft) >> 1;
		long range = topLeft - origin;
		long spanLeft = ((topRight - origin) << 22) / range;
		long spanTop = ((bottomRight - origin) << 22) / range;
		long spanRight = ((exitTop - origin) << 22) / range;
		long spanBottom = ((exitRight - origin) << 22) / range;
		rightUp = spanRight - spanLeft;
		leftUp = spanLeft - 4194304;
		rightDown = spanBottom - spanTop;
		leftDown = spanTop + 4194304;
	}
}
