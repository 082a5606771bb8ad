package ch.talnedor.wwmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import cti.CtiServer;

import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import data.DiversionEntry;

@RunWith(RobolectricTestRunner.class)
public class DiversionActivityTest {
    CtiServer cti;

    @After public void stopCti() { cti.stop(); }

    @Before
    public void setUp() throws Exception {
        cti = CtiServer.start(0);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        AppState.getInstance(RuntimeEnvironment.getApplication());
        AppState.host = cti.host();
        AppState.sipUser = "201";
        AppState.sipPassword = "secret";
        AppState.synchronizeDone = "1";
        Robolectric.buildActivity(main.class).setup().get().loadDiversions(true);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void editsAndSendsADiversion() {
        DiversionEntry d = new DiversionEntry();
        d.setNumber("0441234567");
        d.setRoute("0791234567");
        d.setTimeout("15");
        DiversionActivity.prefs = d;
        DiversionActivity a = Robolectric.setupActivity(DiversionActivity.class);
        assertEquals("Umleitung für 044 123 45 67", ((TextView) a.findViewById(R.id.ab_title)).getText().toString());
        assertEquals(R.id.radioButton_sipuri, ((RadioGroup) a.findViewById(R.id.diversion_mode)).getCheckedRadioButtonId());
        assertEquals("15", ((Spinner) a.findViewById(R.id.duration)).getSelectedItem());
        ((RadioGroup) a.findViewById(R.id.diversion_mode)).check(R.id.radioButton_new2);
        ((EditText) a.findViewById(R.id.edittext_forward_route)).setText("me@example.ch");
        ((Spinner) a.findViewById(R.id.voicemail_message)).setSelection(1);
        a.findViewById(R.id.button_ok).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, String> sent = cti.received("set_diversion_new2").get(0);
        assertEquals("me@example.ch", sent.get("email"));
        assertEquals("2", sent.get("dp_overwrite"));
        assertEquals("2", sent.get("vm_greeting"));
        assertTrue(a.isFinishing());
        // the list reloads with the new setting
        for (DiversionEntry e : main.appState.contactCache) if (e.getNumber().equals("0441234567")) d = e;
        assertEquals("me@example.ch", d.getEmail());
    }
}
