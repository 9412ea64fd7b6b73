/*
 * Pairs one statistics key with an array of eleven statistics ids, all public static strings, so
 * an index from 0 to 10 selects an id.
 */
package master.app.vpnmaster.config;

public class StatsIds {
    public static String statsKey = "YOUR_STATS_KEY";
    public static String[] statsIds = new String[]{
            "YOUR_STATS_ID_1",
            "YOUR_STATS_ID_2",
            "YOUR_STATS_ID_3",
            "YOUR_STATS_ID_4",
            "YOUR_STATS_ID_5",
            "YOUR_STATS_ID_6",
            "YOUR_STATS_ID_7",
            "YOUR_STATS_ID_8",
            "YOUR_STATS_ID_9",
            "YOUR_STATS_ID_10",
            "YOUR_STATS_ID_11"};
}
