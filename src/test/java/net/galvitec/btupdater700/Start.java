/*
 * Finds the launcher activity the way the system would, from the package's launch intent, and
 * builds it with that intent through create, start and resume. It then prints the text view,
 * whether the device list and connect buttons are enabled, and the page the WebView last loaded.
 * Nothing is asserted, so the test fails only if starting the activity or reading the screen
 * throws.
 */
package net.galvitec.btupdater700;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The start (README): opens the launcher activity as Android does and prints what the screen shows
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launch entry, so the printed name is the activity
        // that actually starts.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().get();
        System.out.println("Screen of " + launcher.getSimpleName() + ":\n" + ((TextView) activity.findViewById(R.id.textView)).getText()
                + "Device list button enabled: " + activity.findViewById(R.id.btListButton).isEnabled()
                + "\nConnect button enabled: " + activity.findViewById(R.id.btButton).isEnabled()
                + "\nWeb page: " + shadowOf((android.webkit.WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
