/*
 * Starts LicenseActivity through its full Robolectric lifecycle and checks that license_text
 * includes the ZXing Android Embedded entry, followed on the next line by its Apache License 2.0
 * name.
 */
package ch.talnedor.wwmobile;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {
    @Test
    public void showsTheLicencesText() {
        LicenseActivity activity = Robolectric.setupActivity(LicenseActivity.class);
        String text = ((TextView) activity.findViewById(R.id.license_text)).getText().toString();
        assertTrue(text.contains("ZXing Android Embedded\nApache License, Version 2.0"));
    }
}
