/*
 * An Android screen that edits the patient admission record linked to one bed. onCreate and
 * onNewIntent both pass the launching intent to manageIntent, which picks the preferences file
 * and, for the "edit_adt_info" action, fills the fields from the intent extras. Save needs a
 * non-blank patient ID. It builds a field map, escapes non-ASCII characters, sends the map through
 * ApolloConnection and, on success, fires a pending intent that reloads BedListActivity. Discharge
 * clears every field and then runs the same save. The shared SmartPager application object holds
 * the flags for which screen is active and whether the display may change.
 */
package it.swt.smartpager.Activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import it.swt.smartpager.Classes.Logger;
import it.swt.smartpager.Communication.ApolloConnection;
import it.swt.smartpager.R;
import it.swt.smartpager.SmartPager;
import it.swt.smartpager.Utilities.Utils;

import java.util.HashMap;
import java.util.Map;

public class ADTInfoActivity extends Activity {

    private SmartPager globalVars;
    private Activity    mActivity;

    //Patient info
    TextView    txtDepartment;
    EditText    edtPatientName, edtPatientSurname, edtPatientID, edtPatientNotes;
    TextView    btnCancel, btnSave, btnScan, btnDischarge;
    /**
     * bedName is only set from the "edit_adt_info" extras, so it stays null until such an intent
     * arrives and is sent as null in that case.
     */
    private String bedName, droidPagerStr;

    public SharedPreferences sp;
    private SharedPreferences droidPagerPref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.globalHandlerException(getApplicationContext(), "ADT");

        setContentView(R.layout.activity_adt_info);
        // The cast requires the manifest's application class to be SmartPager; the null check
        // means a later intent reuses the reference.
        if (globalVars == null) globalVars = (SmartPager) getApplication();
        // This must run after setContentView, which makes the views findViewById returns, and
        // before manageIntent, which writes into these views.
        initComponent();

        manageIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (globalVars == null) globalVars = (SmartPager) getApplication();
        manageIntent(intent);
    }

    private void initComponent(){
        mActivity = this;

        //Department
        txtDepartment =(TextView) findViewById(R.id.textDepartment);

        edtPatientID = (EditText)findViewById(R.id.editPatientID);
        edtPatientName =(EditText) findViewById(R.id.editPatientName);
        edtPatientSurname =(EditText) findViewById(R.id.editPatientSurname);
        edtPatientNotes = (EditText)findViewById(R.id.editPatientNotes);

        //Buttons
        btnCancel = (TextView)  findViewById(R.id.btnCancel);
        btnSave = (TextView)  findViewById(R.id.btnSave);
        btnScan = (TextView)  findViewById(R.id.btnScan);
        btnDischarge = (TextView)  findViewById(R.id.btnDischarge);

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeADTInfoActivity(false);
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimming makes an ID of only spaces count as missing; name, surname and notes
                // are optional.
                if(edtPatientID.getText().toString().trim().length() != 0) saveADTDataOnServer();
                else{
                    Utils.showToastMessage(mActivity,mActivity.getString(R.string.patient_id_is_mandatory), Toast.LENGTH_LONG);
                    edtPatientID.requestFocus();
                }
            }
        });

        btnScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scanPatientBarcode();
            }
        });

        btnDischarge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askConfirmDischarge();
            }
        });
    }

    private void askConfirmDischarge(){
        AlertDialog.Builder builder =   new AlertDialog.Builder(this);
        Utils.setTitleBuilder(builder, getString(R.string.discharge_patient_title));
        builder.setMessage(getString(R.string.confirm)+"?");
        builder.setIcon(R.drawable.important);
        // With cancelable false, back and outside taps do nothing, so the user must answer yes or
        // no.
        builder.setCancelable(false);

        builder.setNegativeButton(getString(R.string.no),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                }).create();

        builder.setPositiveButton(getString(R.string.yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        patientDischarge();
                    }
                }).create();

        AlertDialog alert = builder.create();
        alert.show();
    }

    private void clearInfo(){
        edtPatientID.setText("");
        edtPatientName.setText("");
        edtPatientSurname.setText("");
        edtPatientNotes.setText("");
    }
    /**
     * The fields are cleared before saving, so the server gets empty strings for this bed. This
     * path skips the mandatory-ID check that Save applies.
     */
    private void patientDischarge(){
        clearInfo();
        saveADTDataOnServer();
    }

    private void scanPatientBarcode() {
        IntentIntegrator integ  =   new IntentIntegrator(this);
        integ.setCaptureActivity(QRCodeReaderActivity.class);
        integ.setPrompt(getString(R.string.title_camera_preview_scan_code));
        integ.setCameraId(0);
        integ.setBarcodeImageEnabled(false);
        integ.setDesiredBarcodeFormats(IntentIntegrator.ALL_CODE_TYPES);
        integ.setOrientationLocked(false);
        integ.setBeepEnabled(true);
        integ.initiateScan();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult scanningResult =   IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if (scanningResult != null) {
            // A scan that returns no contents, such as a cancelled capture, leaves the current
            // patient ID as it is.
            if (scanningResult.getContents() != null) {
                String scanContent      =   scanningResult.getContents();
                edtPatientID.setText(scanContent);
            }
            super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    private void manageIntent(Intent myIntent){
        droidPagerPref  =   PreferenceManager.getDefaultSharedPreferences(this);
        // The string stored under "droidpager" names the private preferences file behind sp, which
        // falls back to a file named "empty". sp later supplies the pager PIN and connection
        // settings, so saving depends on this having run.
        droidPagerStr   =   droidPagerPref.getString("droidpager", "empty");

        sp              =   this.getSharedPreferences(droidPagerStr, Context.MODE_PRIVATE);

        // The activity is marked active on every delivery, including intents with no action.
        globalVars.setActiveADTInfoActivity();
        String myAction =   (myIntent.getAction() != null ) ? myIntent.getAction() : "";

        if(myAction.equals("edit_adt_info")){
            Bundle bdl  =   myIntent.getExtras();
            if(bdl != null) {
                //Department
                txtDepartment.setText(bdl.getString("department"));
                //Patient Info
                edtPatientID.setText(bdl.getString("patient_id"));
                edtPatientSurname.setText(bdl.getString("patient_surname"));
                edtPatientName.setText(bdl.getString("patient_name"));
                edtPatientNotes.setText(bdl.getString("patient_notes"));
                bedName =   bdl.getString("bed_name");
            }
        }
    }

    /**
     * Characters up to 0x80 are copied unchanged; any other character becomes "_x" plus its
     * decimal code and "_;". For example, "Zoë" becomes "Zo_x235_;" because 'ë' is 235. The result
     * is built by string concatenation, one character at a time.
     */
    private String convertUTF8Chars(String strValue){
        String strReturnValue="";
        for(int i=0;i<strValue.length();i++){
            if(strValue.charAt(i)<=0x80) strReturnValue=strReturnValue+strValue.charAt(i);
            else strReturnValue=strReturnValue+"_x"+(int)strValue.charAt(i)+"_;";
        }

        return strReturnValue;
    }

    private void saveADTDataOnServer(){
        //send data to the server
        Map<String, String> mapToSend = new HashMap<String, String>();

        mapToSend.put("ch", "11");
        mapToSend.put("bedname",bedName);
        // The PIN is read from the file chosen in manageIntent, so a save before that call would
        // have no sp.
        mapToSend.put("pager",ApolloConnection.getPin(sp));
        mapToSend.put("patientname",convertUTF8Chars(edtPatientName.getText().toString()));
        mapToSend.put("patientsurname",convertUTF8Chars(edtPatientSurname.getText().toString()));
        // Only the patient ID is sent without escaping, unlike the other text fields.
        mapToSend.put("patientid",edtPatientID.getText().toString());
        mapToSend.put("patientnotes",convertUTF8Chars(edtPatientNotes.getText().toString()));
        // The localized duplicate-ID message goes to the server escaped in the same way as the
        // patient fields.
        mapToSend.put("patientmsgex",convertUTF8Chars(getString(R.string.patientid_already_exists)));

        // On failure the activity stays open with the entered data, and only an error log entry is
        // written.
        if(ApolloConnection.sendMessage(mapToSend, sp, getApplicationContext()))
            closeADTInfoActivity(true);
        else Utils.sendLogMessage(getApplicationContext(), "ADT","EXC-001","no msg received", Logger.LogType.Error);

        // The same values are logged after the send, whether it succeeded or not.
        Utils.sendLogMessage(getApplicationContext(), "DB","ADT","bedname:"+bedName +
                "; patname:" + convertUTF8Chars(edtPatientName.getText().toString())   +
                "; patsurname:" + convertUTF8Chars(edtPatientSurname.getText().toString()) +
                "; patid:" + edtPatientID.getText().toString() +
                "; patnotes:" + convertUTF8Chars(edtPatientNotes.getText().toString()) +
                "; ", Logger.LogType.Info);
    }



    /**
     * When true, this only fires the bed-list reload and does not call finish() here. When false,
     * it restores the display flags and closes this screen without contacting the server.
     */
    private void closeADTInfoActivity(boolean flagReloadDataFromServer){
        if(flagReloadDataFromServer)
            sendIntentLoadBedList("ricarica_lista");
        else {
            globalVars.setCanChange(true);
            globalVars.setActiveDisplayDeviceDetail();
            finish();
        }
    }

    private void sendIntentLoadBedList(String strText){
        Intent intent =   new Intent(getApplicationContext(), BedListActivity.class);
        intent.setAction(strText);
        // With request code 0 and FLAG_UPDATE_CURRENT, an existing matching pending intent is
        // updated rather than duplicated. FLAG_IMMUTABLE keeps the intent from being changed by
        // whoever sends it.
        PendingIntent pendingIntentPager = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        try {
            // The application state is switched to the list view and the bed-list display before
            // send(), so it is already in place when the intent is delivered.
            globalVars.setBedListAction(SmartPager.ListView);
            globalVars.setCanChange(true);

            globalVars.setActiveDisplayBedListDispl();
            pendingIntentPager.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

}
