/*
 * Holds shared constants: a connection timeout, the alarm mode names compared as strings, the
 * integer brand codes, a revision string and a key name.
 */
package it.swt.smartpager.Utilities;

public class Constants {

    public static final int SP_CONNECTION_TIMEOUT = 1000;
    
    /**
     * Alarm modes are identified by these exact strings, so renaming one changes which value
     * matches.
     */
    public static final String alarm_off = "Off";
    public static final String alarm_vibrate = "Vibrate";
    public static final String alarm_default = "default";
    public static final String alarm_sound = "alarm_high";
    public static final String alarm_mid = "alarm_mid";
    public static final String alarm_repeat = "alarm_repeat";
    public static final String alarm_demo = "alarm_demo";
    
    /**
     * Brand codes are distinct integers from 1 to 6, one per brand.
     */
    public static final int BrandSWT = 1;
    public static final int BrandMindray = 2;
    public static final int BrandNKC = 3;
    public static final int BrandMobile = 4;
    public static final int BrandNK = 5;
    public static final int BrandTerumo = 6;

    public static final String BETA_REVISION = "";

    /**
     * Key string "medicalNo", used to look up the medical number.
     */
    public static final String MEDICALNO = "medicalNo";

}
