/*
 * Scores a fixed-point input vector with a two-layer network. The static block fills a lookup
 * table shared by all instances, and the constructor reads one model from numbered resources.
 * evaluate then runs the input through the hidden layer and the output layer, squashing each with
 * the same table-based step. It reuses the instance's activations and outputs arrays, so each call
 * overwrites the previous result.
 */
package se.melterel.bg.equity;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import se.melterel.bg.Backgammon;

/**
 * Fixed-point network: rowCount inputs feed colCount units through weights, and those units feed
 * outputCount outputs through outputWeights. Values carry 22 fraction bits, so 1L<<22 is 1.0.
 */
public class Evaluator {
    /**
     * Row-major: entry i * colCount + j links input i to unit j.
     */
    private int[] weights;
    private int[] biases;
    private int[] outputWeights;
    private int[] outputBiases;
    private short rowCount, colCount, outputCount;
    private long[] activations;
    /**
     * Always five entries, and evaluate returns this same array rather than a new one.
     */
    private long[] outputs = new long[5];
    private static long[] logTable;
    private static final long maxValue = 17592186044416L / ((1L << 22) + Long.parseLong("83594032450"));

    static {
        // Reads a one-byte count followed by that many big-endian 64-bit values. An IOException is
        // swallowed.
        DataInputStream in = new DataInputStream(new Object().getClass().getResourceAsStream("/e"));
        try {
            byte count = in.readByte();
            logTable = new long[count];
            for (byte i = 0; i < count; i++)
                logTable[i] = in.readLong();
            in.close();
        } catch (IOException ioe) {}
    }

    /**
     * The model is read big-endian from resources named resourceName + ".0", ".1" and so on, in
     * this order: three 16-bit sizes, 8 skipped bytes, biases, outputBiases, weights,
     * outputWeights. Any exception is printed, and the arrays not yet built stay null.
     */
    public Evaluator(String resourceName) {
        byte key = 0;
        try {
            InputStream in = new Byte((byte)0).getClass().getResourceAsStream(resourceName + "." + key++);
            rowCount = (short)((in.read() << 8) | in.read());
            colCount = (short)((in.read() << 8) | in.read());
            outputCount = (short)((in.read() << 8) | in.read());
            in.skip(8);

            // Total parameter count, used only as the denominator for progress. For example, 2
            // inputs, 3 units and 1 output give 6 + 3 + 1 + 3 = 13.
            long rs = (rowCount*colCount + colCount*outputCount + outputCount + colCount);
            biases = new int[colCount];
            for (int i = 0; i < colCount; i++)
                biases[i] = (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read();
            outputBiases = new int[outputCount];
            for (int i = 0; i < outputCount; i++)
                outputBiases[i] = (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read();
            weights = new int[rowCount * colCount];
            for (int i = rowCount - 1; i >= 0; i--) {
                for (int j = colCount - 1; j >= 0; j--) {
                    int k = in.read();
                    // read returns -1 only at the end of the current resource, so a split must
                    // fall between whole weights. The next resource then supplies all four bytes
                    // of this weight, and progress is reported only at these switches.
                    if (k == -1) {
                        // weights continue in the next numbered resource file
                        in.close();
                        in = new Byte((byte) 0).getClass().getResourceAsStream(resourceName + "." + key++);
                        weights[i * colCount + j] = (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read();
                        Backgammon.getInstance().showProgress((byte)(100 - 100 * (i*colCount + j + colCount + outputCount) / rs));
                    } else
                        weights[i * colCount + j] = k << 24 | (in.read() << 16) | (in.read() << 8) | in.read();
                }
            }
            outputWeights = new int[colCount * outputCount];
            // Also stored back to front. Entry i * outputCount + j links unit i to output j, and
            // evaluate reads it the same way.
            for (int i = colCount - 1; i >= 0; i--) {
                for (int j = outputCount - 1; j >= 0; j--) {
                    outputWeights[i * outputCount + j] = (in.read() << 24) | (in.read() << 16) | (in.read() << 8) | in.read();
                }
            }
            in.close();
            activations = new long[colCount];
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The input needs at least rowCount entries on the same 22-bit scale. Hidden sums start from
     * the biases and add weight rows scaled by each input.
     */
    public long[] evaluate(long[] input) {
        for (int i = colCount - 1; i >= 0; i--)
            activations[i] = biases[i];

        for (int i = rowCount - 1; i >= 0; i--) {
            // A zero input adds nothing and is skipped. An input of exactly 1.0 adds the weight
            // directly, which equals (input * weight) >> 22 without the multiply.
            if (input[i] == 0L) continue;
            else if (input[i] == 1L<<22)
                for (int j = i * colCount + colCount - 1, k = colCount - 1; k >= 0; k--)
                    activations[k] += weights[j--];
            else
                for (int j = i * colCount + colCount - 1, k = colCount - 1; k >= 0; k--)
                    activations[k] += (input[i] * weights[j--]) >> 22L;
        }

        // fixed-point logistic function via lookup table, saturating beyond the table range
        for (int i = colCount - 1; i >= 0; i--) {
            // Works on the magnitude, whose integer part idx picks a table entry. Below 100, the
            // sign chooses between x << 22 and the constant numerator; for example, 3.5 in fixed
            // point has idx 3. From 100 up, the value is pinned at maxValue or at 1.0 minus it.
            long x = (activations[i] < 0L ? -activations[i] : activations[i]);
            long idx = x >> 22L;
            if (idx < 100L) {
                x = (logTable[(int) idx] * (x + ((10 - (int) idx) << 22L))) >> 22L;
                activations[i] = ((activations[i] > 0L ? x << 22L : 17592186044416L ) / ((1L << 22) + x));
            } else
                activations[i] = activations[i] > 0L ? (1L << 22) - maxValue : maxValue;
        }

        for (int i = outputCount - 1; i >= 0; i--) {
            long t = outputBiases[i];
            for (int j = colCount - 1; j >= 0; j--)
                t += (activations[j] * outputWeights[i + j * outputCount]) >> 22L;
            // Output sums are scaled by ten before squashing; hidden sums are not.
            t *= 10L;
            long x = (t < 0L ? -t : t);
            long idx = x >> 22L;
            if (idx < 100L) {
                x = (logTable[(int) idx] * (x + (((10L - (int) idx) << 22L)))) >> 22L;
                outputs[i] = ((t > 0L ? x << 22L : 17592186044416L) / ((1L << 22) + x));
            } else
                outputs[i] = t > 0L ? (1L << 22) - maxValue : maxValue;
        }

        return outputs;
    }
}
