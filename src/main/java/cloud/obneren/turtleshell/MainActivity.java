package cloud.obneren.turtleshell;

public final class MainActivity extends android.app.Activity {
}
