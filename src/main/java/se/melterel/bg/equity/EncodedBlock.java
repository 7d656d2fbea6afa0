/*
 * Holds a swap flag, a byte array and two bytes, narrowing the int constructor arguments with byte
 * casts.
 */
package se.melterel.bg.equity;

class EncodedBlock {
	protected boolean swapped;
	protected byte[] data;
	protected byte primaryByte;
	protected byte secondaryByte;

	public EncodedBlock(boolean swapped, byte[] data, int primaryByte, int secondaryByte) {
		this.swapped = swapped;
		this.data = data;
		this.primaryByte = (byte)primaryByte;
		this.secondaryByte = (byte)secondaryByte;
	}
}
