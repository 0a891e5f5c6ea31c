/*
 * Checks that SafeAreaLayout pads each side by the largest of the system-bar, cutout and keyboard
 * insets, and that it posts its callback to the main looper instead of calling it while insets are
 * dispatched.
 */
package cloud.obneren.turtleshell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;

@RunWith(RobolectricTestRunner.class)
public class SafeAreaLayoutTest {
    @Test public void padsByTheLargerInsetPerSideAndPostsTheKeyboardUpdate() {
        var updated = new AtomicBoolean();
        var activity = Robolectric.buildActivity(Activity.class).setup().get();
        var layout = new SafeAreaLayout(activity, () -> updated.set(true));
        activity.setContentView(layout);
        // Running the initial layout's posted work, then resetting the flag, means only the
        // dispatch below can set it.
        shadowOf(Looper.getMainLooper()).idle();
        updated.set(false);
        var insets = new WindowInsetsCompat.Builder()
            .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 24, 0, 48))
            .setInsets(WindowInsetsCompat.Type.displayCutout(), Insets.of(30, 0, 0, 0))
            .setInsets(WindowInsetsCompat.Type.ime(), Insets.of(0, 0, 0, 800)).build();
        ViewCompat.dispatchApplyWindowInsets(layout, insets);
        // Left is 30 from the cutout, top 24 from the system bars, right 0, and bottom 800 because
        // the keyboard's 800 exceeds the bars' 48.
        assertArrayEquals(new int[] {30, 24, 0, 800}, new int[] {layout.getPaddingLeft(), layout.getPaddingTop(),
            layout.getPaddingRight(), layout.getPaddingBottom()});
        // The callback is only posted at this point; it runs at the next idle.
        assertFalse(updated.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(updated.get());
    }
}
