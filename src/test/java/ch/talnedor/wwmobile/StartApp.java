/*
 * A single JUnit test that uses Robolectric as the Android runtime to run the whole app once for
 * inspection. The server port comes from the cti.port system property, or 0 when it is unset. The
 * screenshot directory comes from build.dir, or target when it is unset. Native graphics mode
 * together with the fixed 360x640 dp xhdpi screen lets the window be drawn into a bitmap of a
 * known size.
 */
package ch.talnedor.wwmobile;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.provider.FirebaseInitProvider;

import cti.CtiServer;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts the app in its host, Robolectric: `mvn test -Dtest=StartApp`. It does the host's part: starts the CTI
 * stand-in, installs the manifest's provider, opens main with the settings a user would have entered, lets the
 * first refresh run, saves target/screenshot.png and prints the texts on the screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        CtiServer cti = CtiServer.start(Integer.getInteger("cti.port", 0));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Context context = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "ch.talnedor.wwmobile.firebaseinitprovider");
        // The settings are committed synchronously before main is built, so its first start reads
        // them as a user's entered settings.
        context.getSharedPreferences("_", 0).edit().putString("host", cti.host()).putString("user", "201")
                .putString("password", "secret").putString("ct_number", "0441234567").putString("pin", "1234").commit();
        main activity = Robolectric.setupActivity(main.class);
        // Draining the looper lets the replies of the first refresh reach the screen before it is
        // drawn.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        // At xhdpi, 1 dp is 2 px, so the 360x640 dp screen gives a bitmap of about 720x1280
        // pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File shot = new File(System.getProperty("build.dir", "target"), "screenshot.png");
        try (FileOutputStream out = new FileOutputStream(shot)) {
            // PNG is lossless, so the quality argument of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("CTI stand-in at " + cti.host() + "; screenshot " + shot.getAbsolutePath());
        print(decor, "");
        cti.stop();
    }

    /**
     * Walks the view tree depth first; a view that is not shown or has no visible area is skipped
     * together with all of its children.
     */
    static void print(View view, String indent) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) return;
        // Any TextView subclass with text is printed, such as buttons and edit fields, with
        // newlines turned into spaces so each view takes one line.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText().toString().replace('\n', ' '));
        // Each level of depth adds one space of indent.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + " ");
    }
}
