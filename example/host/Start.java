// The start command's host (README): does only what Android would do. It creates RuntimeService and
// hands its binder to bindService, launches MainActivity with the launcher intent, or with the
// turtleshell:// link given as -Dlink, and prints what the screen shows.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cloud.obneren.turtleshell.MainActivity;
import cloud.obneren.turtleshell.RuntimeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() {
        // The binding below makes the activity's bindService deliver this service's onBind binder
        // to its connection, so async finds the service as it would on a device.
        var app = RuntimeEnvironment.getApplication();
        var service = Robolectric.setupService(RuntimeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RuntimeService.class), service.onBind(null));
        var link = System.getProperty("link", "");
        // An empty -Dlink, the default, gives the launcher intent; any other value becomes a VIEW
        // intent, which MainActivity.openLink reads into the form.
        var intent = link.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
            : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        var activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // Runs the work that setup posted to the main looper, such as the keyboard update, before
        // the screen is read.
        shadowOf(activity.getMainLooper()).idle();
        var notification = shadowOf(service).getLastForegroundNotification();
        // Reads the title and text extras and the first action of the last notification the
        // service posted in the foreground.
        System.out.println("Notification: " + notification.extras.getString("android.title") + " — "
            + notification.extras.getString("android.text") + " [" + notification.actions[0].title + "]");
        print(activity.getWindow().getDecorView());
    }

    /**
     * Walks the view tree depth-first. An EditText prints as [hint: text] even when empty, and
     * that check must come first because EditText is a TextView. Other TextViews, buttons
     * included, print only when they hold text.
     */
    private static void print(View view) {
        if (view instanceof EditText) System.out.println("[" + ((EditText) view).getHint() + ": " + ((EditText) view).getText() + "]");
        else if (view instanceof TextView && ((TextView) view).length() > 0) System.out.println(((TextView) view).getText());
        if (view instanceof ViewGroup)
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) print(((ViewGroup) view).getChildAt(index));
    }
}
