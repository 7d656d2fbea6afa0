import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the computer player's data files into src/main/resources: the squash table /e, the match
 * equity table /equities and the two networks /contact/nn.0, nn.1 and /race/nn.0, nn.1. Run from
 * the project folder as: java tools/MakeData.java
 *
 * Values are big-endian and fixed point with 22 fraction bits (1 << 22 is 1.0), as Evaluator and
 * EquityModel read them.
 */
public class MakeData {

    static final String DIR = "src/main/resources/";
    static final double ONE = 1 << 22;

    public static void main(String[] args) throws IOException {
        writeSquashTable();
        writeEquityTable(25, 0.25);
        // Contact: 2 x 100 point inputs (24 points and the bar, 4 inputs each), then 50 more.
        writeNet("contact", 250, 100, 25, true);
        // Race: 2 x 107 inputs, of which the first 92 of a side are 23 points of 4 inputs each.
        writeNet("race", 214, 107, 23, false);
    }

    /** Entry i is e^(i/10) / 10, so Evaluator's squash is the logistic of a / 10. */
    static void writeSquashTable() throws IOException {
        try (DataOutputStream out = open("e")) {
            out.writeByte(100);
            for (int i = 0; i < 100; i++) {
                out.writeLong(Math.round(Math.exp(i / 10.0) / 10 * ONE));
            }
        }
    }

    /**
     * Entry [a-1][b-1]: in thousandths, the chance that the side needing a points wins against a
     * side needing b, without a cube and with a fixed gammon rate g.
     */
    static void writeEquityTable(int n, double g) throws IOException {
        double[][] e = new double[n + 1][n + 1];
        try (DataOutputStream out = open("equities")) {
            out.writeShort(n);
            out.writeShort(n);
            for (int a = 1; a <= n; a++) {
                for (int b = 1; b <= n; b++) {
                    e[a][b] = 0.5 * ((1 - g) * win(e, a - 1, b) + g * win(e, a - 2, b))
                        + 0.5 * ((1 - g) * win(e, a, b - 1) + g * win(e, a, b - 2));
                }
            }
            for (int a = 1; a <= n; a++) {
                for (int b = 1; b <= n; b++) {
                    out.writeShort((int) Math.round(e[a][b] * 1000));
                }
            }
        }
    }

    static double win(double[][] e, int a, int b) {
        return a <= 0 ? 1 : b <= 0 ? 0 : e[a][b];
    }

    /**
     * One hidden unit sees (P_first - P_second) / 4, the two sides' pip counts read from their point
     * inputs. Output 0 (weight 8, bias -4) is then the winning chance of the side in the second
     * block; outputs 1 to 4 (the gammons) stay at about 0. The file is cut in two inside the input
     * weights, as the loader allows.
     */
    static void writeNet(String name, int rows, int block, int points, boolean cumulativeBar) throws IOException {
        int cols = 1, outs = 5;
        int[] weights = new int[rows * cols];
        for (int side = 0; side < 2; side++) {
            for (int k = 0; k < points; k++) {
                // A point's checker count is 1, 2, 3 and 2 times its four inputs; the contact net's
                // bar group is cumulative, so there it is 1, 1, 1 and 2.
                int[] count = cumulativeBar && k == 24 ? new int[] { 1, 1, 1, 2 } : new int[] { 1, 2, 3, 2 };
                for (int in = 0; in < 4; in++) {
                    double w = count[in] * (k + 1) / 4.0;
                    weights[side * block + k * 4 + in] = (int) Math.round((side == 0 ? w : -w) * ONE);
                }
            }
        }
        int[] outputBiases = { fixed(-4), fixed(-12), fixed(-12), fixed(-12), fixed(-12) };
        int[] outputWeights = { fixed(8), 0, 0, 0, 0 };

        int cut = rows * cols / 2;
        DataOutputStream out = open(name + "/nn.0");
        out.writeShort(rows);
        out.writeShort(cols);
        out.writeShort(outs);
        out.write(new byte[8]);
        out.writeInt(0);
        for (int i = 0; i < outs; i++) {
            out.writeInt(outputBiases[i]);
        }
        // Written from the last weight backwards, as the loader reads them.
        for (int i = rows * cols - 1, n = 0; i >= 0; i--, n++) {
            if (n == cut) {
                out.close();
                out = open(name + "/nn.1");
            }
            out.writeInt(weights[i]);
        }
        for (int i = cols * outs - 1; i >= 0; i--) {
            out.writeInt(outputWeights[i]);
        }
        out.close();
    }

    static int fixed(double v) {
        return (int) Math.round(v * ONE);
    }

    static DataOutputStream open(String path) throws IOException {
        new java.io.File(DIR + path).getParentFile().mkdirs();
        return new DataOutputStream(new FileOutputStream(DIR + path));
    }
}
