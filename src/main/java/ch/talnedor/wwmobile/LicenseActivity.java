/*
 * Reads the bundled raw licenses text line by line and shows it in one TextView, with the action
 * bar hidden.
 */
package ch.talnedor.wwmobile;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class LicenseActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        getSupportActionBar().hide();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);
        TextView licenseTextView=(TextView)findViewById(R.id.license_text);
        InputStream inputStream = getResources().openRawResource(R.raw.licenses);

        BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream));

        String line;
        String allText="";
        try {
            // Each line, the last included, gets a trailing newline; a read error keeps the text
            // read so far.
            while((line = reader.readLine()) != null) {
                allText+=line+"\n";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing the reader also closes the raw stream, whether or not reading failed; a
            // failing close is ignored.
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
        licenseTextView.setText(allText);
    }
}
