/*
 * Keeps eleven channel ids in a public static array, where an index from 0 to 10 selects one, next
 * to a separate emptyKey string field.
 */
package master.app.vpnmaster.config;

public class ChannelIds {
    public static String emptyKey = "";
    public static String[] channelIds = new String[]{
            "YOUR_CHANNEL_ID_1",
            "YOUR_CHANNEL_ID_2",
            "YOUR_CHANNEL_ID_3",
            "YOUR_CHANNEL_ID_4",
            "YOUR_CHANNEL_ID_5",
            "YOUR_CHANNEL_ID_6",
            "YOUR_CHANNEL_ID_7",
            "YOUR_CHANNEL_ID_8",
            "YOUR_CHANNEL_ID_9",
            "YOUR_CHANNEL_ID_10",
            "YOUR_CHANNEL_ID_11"
    };
}
