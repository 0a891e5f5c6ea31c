/*
 * Turns window insets into its own padding so children stay clear of system bars, cutouts and the
 * on-screen keyboard, then posts the caller's keyboard callback so it runs after the new padding
 * is set.
 */
package cloud.obneren.turtleshell;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Pads itself by the larger of the system bar and cutout insets and the keyboard insets. */
final class SafeAreaLayout extends FrameLayout {
    SafeAreaLayout(Context context, Runnable updateKeyboard) {
        super(context);
        ViewCompat.setOnApplyWindowInsetsListener(this, (view, insets) -> {
            applySafeArea(insets);
            post(updateKeyboard);
            // Consuming the insets stops children from receiving and padding for them again.
            return WindowInsetsCompat.CONSUMED;
        });
    }

    void applySafeArea(WindowInsetsCompat insets) {
        var systemInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars()
            | WindowInsetsCompat.Type.displayCutout());
        var keyboardInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
        // Taken per side: with a 48 px navigation bar and a 300 px keyboard, bottom padding is
        // 300, not 348.
        var safe = Insets.max(systemInsets, keyboardInsets);
        // Padding is set only on change, avoiding a layout request on every inset pass.
        if (getPaddingLeft() != safe.left || getPaddingTop() != safe.top
                || getPaddingRight() != safe.right || getPaddingBottom() != safe.bottom)
            setPadding(safe.left, safe.top, safe.right, safe.bottom);
    }
}
