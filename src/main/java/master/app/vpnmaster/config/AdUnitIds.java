/*
 * Holds the AdMob app id and eleven ad unit ids as public static, non-final strings, so other code
 * reads them directly and an index from 0 to 10 picks one unit.
 */
package master.app.vpnmaster.config;

/**
 * admob相关config
 */
public class AdUnitIds {
    public static String appId = "YOUR_ADMOB_APP_ID";

    public static String[] adUnitIds = new String[]{
            "YOUR_AD_UNIT_ID_1",
            "YOUR_AD_UNIT_ID_2",
            "YOUR_AD_UNIT_ID_3",
            "YOUR_AD_UNIT_ID_4",
            "YOUR_AD_UNIT_ID_5",
            "YOUR_AD_UNIT_ID_6",
            "YOUR_AD_UNIT_ID_7",
            "YOUR_AD_UNIT_ID_8",
            "YOUR_AD_UNIT_ID_9",
            "YOUR_AD_UNIT_ID_10",
            "YOUR_AD_UNIT_ID_11"
    };
}
