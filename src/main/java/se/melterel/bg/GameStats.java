/*
 * Keeps lifetime results for games with exactly one human seat. They are stored in record 1 of the
 * BgStats store as eight ints written by DataOutputStream, 32 bytes in all. loadStats reads them
 * back in the same order at startup, and each recordResult call updates the counters and rewrites
 * the whole record. GameSession passes points after each game and a win or loss flag when a match
 * ends.
 */
package se.melterel.bg;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public class GameStats {

    public static int wins, losses;
    public static int pointsGained, pointsLost;
    public static int longestWinStreak, longestLossStreak;
    public static int winStreak, lossStreak;

    /**
     * A missing store or record throws and leaves the counters as they were, which is zero at
     * startup.
     */
    public final static void loadStats() {
        try {
            RecordStore store = RecordStore.openRecordStore("BgStats", false);
            byte[] buffer = store.getRecord(1);
            
            // Wrap the buffer in a DataInputStream
            DataInputStream input = 
                new DataInputStream(new ByteArrayInputStream(buffer));
            
            // Read the persistent variables from this buffer
            wins = input.readInt();
            losses = input.readInt();
            pointsGained = input.readInt();
            pointsLost = input.readInt();
            longestWinStreak = input.readInt();
            longestLossStreak = input.readInt();
            winStreak = input.readInt();
            lossStreak = input.readInt();
            input.close();
            store.closeRecordStore();
        } catch (Exception e) { }
    }

    /**
     * When both flags are false, only the point totals change. A win resets lossStreak and raises
     * winStreak: with winStreak 3 and a longest of 5, it becomes 4 and the longest stays 5.
     */
    public final static void recordResult(boolean win, boolean loss, 
        int gained, int lost) {
        // Update variables
        if (win) {
            wins++;
            winStreak++;
            lossStreak = 0;
            longestWinStreak = Math.max(longestWinStreak, winStreak);
        } else if (loss) {
            losses++;
            lossStreak++;
            winStreak = 0;
            longestLossStreak = Math.max(longestLossStreak, lossStreak);
        }
        pointsGained += gained;
        pointsLost += lost;

        // Write failures are swallowed, so memory holds the new totals while the record keeps the
        // old ones.
        try {
            RecordStore store = RecordStore.openRecordStore("BgStats", true);
            {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                DataOutputStream oneStats = new DataOutputStream(output);
                oneStats.writeInt(wins);
                oneStats.writeInt(losses);
                oneStats.writeInt(pointsGained);
                oneStats.writeInt(pointsLost);
                oneStats.writeInt(longestWinStreak);
                oneStats.writeInt(longestLossStreak);
                oneStats.writeInt(winStreak);
                oneStats.writeInt(lossStreak);
                oneStats.close();
                
                // Write the updated stats to RMS
                int rc = store.getNumRecords();
                if (rc > 0) {
                    store.setRecord(1, output.toByteArray(), 0, output.size());
                } else {
                    store.addRecord(output.toByteArray(), 0, output.size());
                }
            }
            
            store.closeRecordStore();
        } catch (Exception e) { }
    }
}
