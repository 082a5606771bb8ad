/*
 * Checks the app's start: the self-managed phone account exists before any activity is built, main
 * opens on the page saved as last_tab in uiPrefs, and the tab buttons and settings menu item move
 * the pager to their pages, with the settings page changing the toolbar title.
 */
package ch.talnedor.wwmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.os.Looper;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import androidx.viewpager.widget.ViewPager;

import cti.CtiServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainStartTest {
    CtiServer cti;
    Context context = RuntimeEnvironment.getApplication();

    @Before public void startCti() throws Exception {
        cti = CtiServer.start(0);
        // AsyncTasks run inline, so the loads that main starts have sent their requests by the
        // time the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After public void stopCti() { cti.stop(); }

    @Test
    public void registersTheAccountOpensOnTheLastPageAndSwitchesPages() {
        TelecomManager telecom = context.getSystemService(TelecomManager.class);
        // The account is looked up before main is built, so it is already registered when the
        // application starts.
        PhoneAccount account = telecom.getPhoneAccount(
                new PhoneAccountHandle(new ComponentName(context, MyConnectionService.class), "wwmobile"));
        assertTrue(account.hasCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED));

        // commit() writes synchronously, so main reads these credentials and last_tab 3 when it is
        // created.
        context.getSharedPreferences("_", 0).edit().putString("host", cti.host())
                .putString("user", "201").putString("password", "secret").commit();
        context.getSharedPreferences("uiPrefs", 0).edit().putInt("last_tab", 3).commit();
        main activity = Robolectric.setupActivity(main.class);
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pager = activity.findViewById(R.id.pager);
        // Seven pages: contacts is page 1, diversions page 5 and settings page 6.
        assertEquals(7, pager.getAdapter().getCount());
        assertEquals(3, pager.getCurrentItem());

        activity.findViewById(R.id.tab_button_contacts).performClick();
        assertEquals(1, pager.getCurrentItem());
        activity.findViewById(R.id.tab_button_diversions).performClick();
        assertEquals(5, pager.getCurrentItem());
        shadowOf(activity).clickMenuItem(R.id.menu_settings);
        assertEquals(6, pager.getCurrentItem());
        assertEquals(activity.getString(R.string.title_settings),
                ((android.widget.TextView) activity.findViewById(R.id.toolbar_title)).getText().toString());
    }
}
