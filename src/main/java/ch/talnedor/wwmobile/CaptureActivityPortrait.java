/*
 * Subclasses the barcode scanner's capture screen and adds no behaviour of its own.
 */
package ch.talnedor.wwmobile;

import com.journeyapps.barcodescanner.CaptureActivity;

public class CaptureActivityPortrait extends CaptureActivity {}
