/*
 * Records up to four checker steps as from/to byte pairs in one flat array. count tracks the bytes
 * written, so moveCount is half of it, and reset only rewinds count.
 */
package se.melterel.bg.board;

public class Move {
       private byte[] moves = new byte[8];
       private byte count = 0;

       public void addMove(byte from, byte to)
       {
           moves[count++] = from;
           moves[count++] = to;
       }

       public byte[] lastMove() {
           return new byte[] { moves[count - 2], moves[count - 1] };
       }

       public byte[] getMoves() {
           return moves;
       }

       public Move(Move original) {
           System.arraycopy(original.moves, 0, moves, 0, 8);
           count = original.count;
       }

       public Move() {
       }

    public void reset() {
        count = 0;
    }

    public byte moveCount() {return (byte)(count>>1);}
}
