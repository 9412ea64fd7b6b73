/*
 * Groups nine public static, non-final string keys for other code to read directly; keyFour
 * differs from the rest by holding the digit string "1".
 */
package master.app.vpnmaster.config;

public class AppKeys {
    public static String keyOne = "YOUR_KEY_1";
    public static String keyTwo = "YOUR_KEY_2";
    public static String keyThree = "YOUR_KEY_3";
    public static String keyFour = "1";
    public static String keyFive = "YOUR_KEY_5";
    public static String keySix = "YOUR_KEY_6";
    public static String keySeven = "YOUR_KEY_7";
    public static String keyEight = "YOUR_KEY_8";
    public static String keyNine = "YOUR_KEY_9";
}
