package it.swt.smartpager.Activity;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * The app's barcode capture screen, handed to IntentIntegrator.setCaptureActivity by
 * ADTInfoActivity; the scan result goes back to ADTInfoActivity.onActivityResult.
 */
public class QRCodeReaderActivity extends CaptureActivity {
}
