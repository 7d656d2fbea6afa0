/*
 * Holds a lower and an upper int as a mutable pair.
 */
package se.melterel.bg.equity;

class IntPair {
	protected int lower;
	protected int upper;
}
