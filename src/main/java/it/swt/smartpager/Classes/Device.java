/*
 * Holds one device's state as parsed from delimited text messages, along with bed, patient and
 * app-launch fields. setDeviceList fills the summary fields from fields 1–11 of a list message.
 * setDeviceDetail fills the detail fields from fields 2–8 of a detail message and then reads a
 * variable run of type/value parameter pairs. Every field is read through Utils.getHL7 or
 * Utils.getHL7Int with the Context stored at construction, so a Device needs a usable Context
 * before either parse method is called. The plain getters and setters let callers read or adjust
 * fields after parsing.
 */
package it.swt.smartpager.Classes;

import android.content.Context;

import it.swt.smartpager.Utilities.Utils;

import java.util.ArrayList;
import java.util.List;

public class Device {
    /**
     * Stays -1 until a setter or one of the parse methods supplies an id, so -1 marks a device
     * with no id yet.
     */
    private int devId = -1;
    private int bedId;
    private String bedName = "";
    private String devName;
    private int devStatus;
    private String devMessage = "";
    private int devSpStatus = 0;
    private String descrParam1 = "";
    private String valueParam1 = "";
    private String descrParam2 = "";
    private String valueParam2 = "";
    private String descrParam3 = "";
    private String valueParam3 = "";
    private String descrParam4 = "";
    private String valueParam4 = "";
    private String dateTime = "";
    /**
     * Used only to pass to Utils when parsing messages.
     */
    private Context mContext;
    private String patientID;
    private String appUrl;
    private int appType;
    private String appExtra;
    private String appCustom;

    /**
     * Null until setDeviceDetail or setParamList runs; setDeviceList never touches it.
     */
    private List<Parameter> paramList;

    public String getAppExtra() {
        return appExtra;
    }

    public String getAppCustom() {
        return appCustom;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    public void setAppExtra(String appExtra) {
        this.appExtra = appExtra;
    }

    public void setAppCustom(String appCustom) {
        this.appCustom = appCustom;
    }

    public String getAppUrl() {
        return appUrl;
    }
    public void setAppUrl(String appUrl) {
        this.appUrl = appUrl;
    }



    /**
     * bedId -1 and empty strings give an unparsed device. Fields not set here keep their
     * declaration defaults: devId -1, devSpStatus 0, and empty descriptions and values.
     */
    public Device(Context ctx) {
        mContext = ctx;
        bedId = -1;
        devName="";
        devStatus = 0;
        patientID = "";
        appUrl = "";
        appType = 0;
        appExtra = "";
        appCustom = "";
    }

    public String getPatientID() {
        return patientID;
    }

    public int getDevId() {
        return devId;
    }

    public void setDevId(int devId) {
        this.devId = devId;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public int getDevStatus() {
        return devStatus;
    }

    public void setDevStatus(int devStatus) {
        this.devStatus = devStatus;
    }

    public int getBedId() {
        return bedId;
    }

    public void setBedId(int bedId) {
        this.bedId = bedId;
    }

    /**
     * Field positions are fixed: 1 bed id, 2 bed name, 3 device id, 4 device name, 5 status, 6 sp
     * status, 7 patient id, 8 app type, 9 app url, 10 app extra, 11 app custom. The detail-only
     * fields (message, date-time, parameters) are left as they were.
     */
    public void setDeviceList(String message) {
        bedId = Utils.getHL7Int(mContext, message, 1);
        bedName = Utils.getHL7(mContext, message, 2);
        devId = Utils.getHL7Int(mContext, message, 3);
        devName = Utils.getHL7(mContext, message, 4);
        devStatus = Utils.getHL7Int(mContext, message, 5);
        devSpStatus = Utils.getHL7Int(mContext, message, 6);
        patientID = Utils.getHL7(mContext, message, 7);
        appType = Utils.getHL7Int(mContext, message, 8);
        appUrl = Utils.getHL7(mContext, message, 9);
        appExtra = Utils.getHL7(mContext, message, 10);
        appCustom = Utils.getHL7(mContext, message, 11);
    }

    /**
     * Detail messages start one position later than list messages: 2 is the bed id and 8 is the
     * date-time, with parameter pairs starting at 9. patientID and the app fields are not touched.
     */
    public void setDeviceDetail(String message) {
        bedId = Utils.getHL7Int(mContext, message, 2);
        bedName = Utils.getHL7(mContext, message, 3);
        devId = Utils.getHL7Int(mContext, message, 4);
        devName = Utils.getHL7(mContext, message, 5);
        devStatus = Utils.getHL7Int(mContext, message, 6);
        devMessage = Utils.getHL7(mContext, message, 7);
        dateTime = Utils.getHL7(mContext, message, 8);

        // parameters follow as type/value pairs until an empty type
        String paramType = Utils.getHL7(mContext, message, 9);
        // Built in a local list and assigned only after the loop, so a failure while reading
        // leaves the previous paramList in place.
        List<Parameter> auxParamList = new ArrayList<>();
        // start tracks the index of the current type field; each pass advances it by two, first to
        // the value and then to the next type.
        int start = 9;

        // Example: field 9 "HR", field 10 "72" and an empty field 11 give one Parameter (HR, 72)
        // and leave start at 11. If the type at field 9 is already empty, the result is an empty
        // list.
        while (!paramType.equals("")) {
            Parameter param = new Parameter();
            param.setType(paramType);
            start++;
            param.setValue(Utils.getHL7(mContext, message, start));
            start++;
            paramType = Utils.getHL7(mContext, message, start);

            auxParamList.add(param);
        }
        paramList = auxParamList;

        // The first four pairs are also copied into the fixed descr/value fields, read again from
        // fields 9–16 whatever the loop found. With fewer than four pairs, the remaining fixed
        // fields get whatever getHL7 returns for those positions.
        descrParam1 = Utils.getHL7(mContext, message, 9);
        valueParam1 = Utils.getHL7(mContext, message, 10);
        descrParam2 = Utils.getHL7(mContext, message, 11);
        valueParam2 = Utils.getHL7(mContext, message, 12);
        descrParam3 = Utils.getHL7(mContext, message, 13);
        valueParam3 = Utils.getHL7(mContext, message, 14);
        descrParam4 = Utils.getHL7(mContext, message, 15);
        valueParam4 = Utils.getHL7(mContext, message, 16);
    }

    public String getDevMessage() {
        return devMessage;
    }

    public void setDevMessage(String devMessage) {
        this.devMessage = devMessage;
    }

    public String getDescrParam2() {
        return descrParam2;
    }

    public void setDescrParam2(String descrParam2) {
        this.descrParam2 = descrParam2;
    }

    public String getDescrParam1() {
        return descrParam1;
    }

    public void setDescrParam1(String descrParam1) {
        this.descrParam1 = descrParam1;
    }

    public String getValueParam1() {
        return valueParam1;
    }

    public void setValueParam1(String valueParam1) {
        this.valueParam1 = valueParam1;
    }

    public String getValueParam2() {
        return valueParam2;
    }

    public void setValueParam2(String valueParam2) {
        this.valueParam2 = valueParam2;
    }

    public String getDescrParam3() {
        return descrParam3;
    }

    public void setDescrParam3(String descrParam3) {
        this.descrParam3 = descrParam3;
    }

    public String getValueParam3() {
        return valueParam3;
    }

    public void setValueParam3(String valueParam3) {
        this.valueParam3 = valueParam3;
    }

    public String getDescrParam4() {
        return descrParam4;
    }

    public void setDescrParam4(String descrParam4) {
        this.descrParam4 = descrParam4;
    }

    public String getValueParam4() {
        return valueParam4;
    }

    public void setValueParam4(String valueParam4) {
        this.valueParam4 = valueParam4;
    }

    public String getBedName() {
        return bedName;
    }

    public void setBedName(String bedName) {
        this.bedName = bedName;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show up in this Device.
     */
    public List<Parameter> getParamList() {
        return this.paramList;
    }

    public void setParamList(ArrayList<Parameter> paramList) { this.paramList = paramList; }

    public int getDevSpStatus() {
        return devSpStatus;
    }

    /**
     * Named differently from the getter, but sets the same devSpStatus field that setDeviceList
     * fills from field 6.
     */
    public void setSpStatus(int spStatus) {
        this.devSpStatus = spStatus;
    }
}
