/*
 * Fetches the alarm list for AlarmMainStationActivity over the messaging client and syncs the
 * local alarm table with it. onPreExecute marks the task active on the application object and
 * shows the progress bar. doInBackground sends the request, then polls two volatile flags that the
 * nested listener sets while it inserts, updates and prunes alarm rows. onPostExecute clears the
 * active mark, reloads the activity's list and re-enables its filter buttons.
 */
package it.swt.smartpager.Communication;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.ProgressBar;

import it.swt.smartpager.Activity.AlarmMainStationActivity;
import it.swt.smartpager.Classes.Allarme;
import it.swt.smartpager.Classes.DataBaseList;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.ser1.stomp.Client;
import net.ser1.stomp.Listener;

public class AlarmListMASTask extends AsyncTask<Void, String, Void> {

    private AlarmMainStationActivity mActivity = null;
    private SharedPreferences mSp = null;
    private ApolloListener apListener = null;
    private DataBaseList mAlarmDB = null;
    /**
     * Volatile because the listener may set these from a thread other than the one polling in
     * doInBackground. The start flag freezes the timeout count, and the end flag stops the wait.
     */
    private volatile Boolean isMessageStartReceiverd;
    private volatile Boolean isMessageEndReceived;

    public AlarmListMASTask(AlarmMainStationActivity ctx, SharedPreferences pref) {
        mActivity = ctx;
        mSp = pref;
        isMessageStartReceiverd = isMessageEndReceived = false;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        ((SmartPager)mActivity.getApplicationContext()).setAlarmListTaskActive(true);
        isMessageStartReceiverd = isMessageEndReceived = false;
        if (mActivity != null) {
            mActivity.alarmProgressBar.setVisibility(ProgressBar.VISIBLE);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
    }

    @Override
    protected void onPostExecute(Void result) {
        ((SmartPager)mActivity.getApplicationContext()).setAlarmListTaskActive(false);
        if (mActivity != null) {
            mActivity.caricaListaAllarmi();
            mActivity.alarmAdapter.notifyDataSetChanged();
            mActivity.alarmProgressBar.setVisibility(ProgressBar.GONE);
            mActivity.alarmBtnAll.setEnabled(true);
            mActivity.alarmBtnMine.setEnabled(true);
        }
    }

    /*
    We've to set up the connection in order to process every single message coming from TCP socket
    (managed by apListener)
     */
    @Override
    protected Void doInBackground(Void... params) {
        Thread.currentThread().setName("AlarmListTask"); // Useful for debugging
        apListener = new ApolloListener();

        Map<String, String> request_header = new HashMap<String, String>();

        request_header.put("al", "1"); //Type of request: alarm list
        request_header.put("pager", ApolloConnection.getPin(mSp)); //Pager's PIN

        if (mActivity.alarmShowAll) {
            request_header.put("showAllAl", "1");
        } else {
            request_header.put("showAllAl", "0");
        }

        // The listener goes with the request, so replies reach ApolloListener.message, which sets
        // the flags this loop reads.
        Client client = ApolloConnection.sendRequestAlarmListMessage(request_header, mSp, apListener, mActivity.getApplicationContext());
        int count = 0;

        // Each pass sleeps 100 ms, and the counter grows only until the first reply arrives, so 50
        // passes bound the wait for a reply. Once a reply has started, the loop runs until the end
        // flag is set or the task is cancelled.
        while (!isCancelled() && !isMessageEndReceived && count < 50) { // 5 secondi di timeout
            try {
                Thread.sleep(100);
                if (!isMessageStartReceiverd)
                    count++;
            } catch (InterruptedException e) {
                // An interrupt disconnects the client but does not leave the loop; only the loop's
                // own conditions end it.
                client.disconnect();
                e.printStackTrace();
            }
        }

        client.disconnect();
        apListener = null;
        return null;
    }

    private class ApolloListener implements Listener {

        @Override
        public void message(Map HeaderMessage, String BodyMessage) {
            // If no PIN is stored, indexOf("") returns 0 for any alarm PIN, so every alarm then
            // counts as this pager's.
            String pin = mSp.getString("TCPPIN", "");
            ArrayList<String> alarmIdList = new ArrayList<String>();
            int totalAlarms = 0;

            try {
                if (!(HeaderMessage == null)) {
                    // totAllarmi --> number of alarms
                    String totAllarmi = HeaderMessage.get("f").toString();

                    // Field 5 of header "f" gives the alarm count. Each alarm is then read from
                    // the keys "al0", "al1" and so on, up to count minus one.
                    totalAlarms = Utils.getHL7Int(mActivity, totAllarmi, 5);
                    isMessageStartReceiverd = true;

                    for (int i = 0; i < totalAlarms; i++) {
                        // A failed service check stops the loop early, and only the alarms handled
                        // so far enter the id list built below.
                        if (!Utils.ServiceRunning(mActivity.getApplicationContext())) {
                            break;
                        }
                        String s = "al" + i;

                        if (HeaderMessage.get(s) != null) {
                            String alarm = HeaderMessage.get(s).toString();
                            Boolean isPatientAlarm = false;

                            // alarmPin --> Patient's pin associated to the alarm
                            String alarmId = Utils.getHL7(mActivity, alarm, 3);
                            // Fields 3 and 2 of the alarm string give its id and PIN. Field 1 is
                            // passed to setAllarme together with the whole string.
                            String alarmPin = Utils.getHL7(mActivity, alarm, 2);

                            // Matching is by substring, so a stored PIN "41" matches an alarm PIN
                            // "0412". An alarm with no PIN is kept for every pager.
                            if (alarmPin.indexOf(pin) > -1) {
                                isPatientAlarm = true;
                            }

                            if (alarmPin.length() == 0)
                                isPatientAlarm = true;

                            if (isPatientAlarm) {
                                alarmIdList.add(alarmId);

                                // Read messages from the server and insert it to DB
                                int alarmExist = Allarme.checkAlarmExist(mActivity, alarmId, "L");

                                // checkAlarmExist returns -1 when nothing matches; any other value
                                // is used as the row key for updateValue.
                                if (alarmExist == -1) {
                                    // The alarm doesn't exist, so it will be inserted
                                    Allarme alm = new Allarme(mActivity);
                                    alm.setAllarme(Utils.getHL7(mActivity, alarm, 1), alarm);
                                    Allarme.insertNewAlarmDB(mActivity, alm, alarm);
                                } else {
                                    // The alarm does exist, so it will be updated
                                    Allarme alm = new Allarme(mActivity);
                                    alm.setAllarme(Utils.getHL7(mActivity, alarm, 1), alarm);

                                    // Only status, priority and the three tic fields are refreshed
                                    // on an existing row.
                                    Allarme.updateValue(mActivity, "status", alm.getStatus(), alarmExist);
                                    Allarme.updateValue(mActivity, "priority", Utils.intToStr(mActivity, alm.getPriority()), alarmExist);
                                    Allarme.updateValue(mActivity, "tic", alm.getTic(), alarmExist);
                                    Allarme.updateValue(mActivity, "tic_da", alm.getTic_da(), alarmExist);
                                    Allarme.updateValue(mActivity, "tic_ora", alm.getTic_ora(), alarmExist);
                                }
                            }
                        }
                    }

                    String esclusioneId = "";
                    for (int i = 0; i < alarmIdList.size(); i++) {
                        // Each id is quoted with its single quotes doubled, so ids A1 and O'X give
                        // "'A1','O''X'," before the trailing comma is cut off.
                        esclusioneId += "'" + alarmIdList.get(i).replace("'", "''") + "',";
                    }

                    if (!esclusioneId.equals("")) {
                        esclusioneId = esclusioneId.substring(0, esclusioneId.length() - 1);
                    }

                    // When no alarm matched, the list is passed as an empty string.
                    Allarme.deleteAlarmNotIn(mActivity, esclusioneId);
                }
            } finally {
                // Set even for a null header or a failed sync so doInBackground stops waiting.
                isMessageEndReceived = true;
            }
        }
    }
}
