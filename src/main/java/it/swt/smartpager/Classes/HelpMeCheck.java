/*
 * Pairs an alarm's GUID with a request type code and the AlertDialog shown for it, so the dialog
 * can be looked up and handled again by alarm. The static ints 0–3 are the request type codes that
 * callers pass to the constructor and to setRequestType.
 */
package it.swt.smartpager.Classes;

import android.app.AlertDialog;

public class HelpMeCheck {
    private String GuidAlarm;
    private int RequestType;
    public static int HelpMeRequest = 0;
    public static int TakeInChargeRequest = 1;
    public static int TakeInChargeMade = 2;
    public static int Other = 3;
    private AlertDialog HelpAlert;

    public String getGuidAlarm() {
        return GuidAlarm;
    }

    public int getRequestType() {
        return RequestType;
    }

    public void setRequestType(int requestType) {
        RequestType = requestType;
    }

    public AlertDialog getHelpAlert() {
        return HelpAlert;
    }

    public void setHelpAlert(AlertDialog helpAlert) {
        HelpAlert = helpAlert;
    }

    public void setGuidAlarm(String guidAlarm) {
        GuidAlarm = guidAlarm;
    }

    public HelpMeCheck(String GuidAlarm, int RequestType, AlertDialog HelpAlert) {
        this.GuidAlarm = GuidAlarm;
        this.RequestType = RequestType;
        this.HelpAlert = HelpAlert;
    }
}
