package se.melterel.bg.equity;

import static org.junit.Assert.*;

import org.junit.Test;

import se.melterel.bg.Phone;

/** The computer's judgement: the networks' squash and the match equities that it plays by. */
public class EquityTest {

    static final long ONE = 1L << 22;

    /** The equity of a game for the side needing a points against one needing b, as the computer's search reads it. */
    static long equity(int a, int b, double... outcomes) {
        EquityModel model = new EquityModel();
        model.configure((byte) a, (byte) b, (byte) 1, false, false);
        long[] o = new long[5];
        for (int i = 0; i < 5; i++) {
            o[i] = Math.round(outcomes[i] * ONE);
        }
        return model.evaluate(o, true);
    }

    @Test
    public void matchEquitiesLieBetweenASureLossAndASureWin() {
        for (int a = 1; a <= 5; a++) {
            for (int b = 1; b <= 5; b++) {
                long sureWin = equity(a, b, 1, .1, .1, 0, 0);
                assertTrue(a + "," + b + ": " + sureWin, Math.abs(sureWin) <= ONE);
            }
        }
        // A game lost to a side that needs one point loses the match.
        assertEquals(-ONE, EquityModel.pointValue(0, (byte) 3, (byte) 1, (short) 1));
    }

    @Test
    public void theNetworkJudgesBothSidesAlikeHoweverFarAheadOneIs() throws Exception {
        Phone.start(false);
        Evaluator race = new Evaluator("/race/nn");
        // Every point input of one side on, and then of the other.
        long[] first = new long[214], second = new long[214];
        for (int i = 0; i < 92; i++) {
            first[i] = ONE;
            second[107 + i] = ONE;
        }
        long win = race.evaluate(first)[0];
        long loss = race.evaluate(second)[0];
        assertEquals(ONE, win + loss, ONE / 1000);
        assertTrue(win > ONE / 2);
    }
}
