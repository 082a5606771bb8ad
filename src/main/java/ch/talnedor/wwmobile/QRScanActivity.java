/*
 * Runs a QR-only, portrait-locked, silent barcode scan as soon as it is created. A scanned value
 * is stored in AppState.scannedCode, and the handler taken from AppState.mainActivity is then
 * notified. The activity finishes after any result, including a cancelled scan.
 */
package ch.talnedor.wwmobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

public class QRScanActivity extends Activity
{
    /**
     * Static and assigned in onCreate before the scan starts, so it is set by the time
     * onActivityResult calls it.
     */
    public static InitCallback resultHandler;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
        if(result != null) {
            if(result.getContents() != null) {
                AppState.scannedCode = result.getContents();
                resultHandler.onEvent();
            }
        }
        // Runs whether or not a code was read, so cancelling the scan also closes this screen.
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        IntentIntegrator scanIntegrator = new IntentIntegrator(this);
        scanIntegrator.setPrompt("");
        scanIntegrator.setBeepEnabled(false);
        scanIntegrator.setCaptureActivity(CaptureActivityPortrait.class);
        scanIntegrator.setOrientationLocked(true);
        scanIntegrator.setDesiredBarcodeFormats("QR_CODE");
        resultHandler = AppState.mainActivity;
        scanIntegrator.initiateScan();

    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
}
