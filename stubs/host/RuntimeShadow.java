// Stand-in for the native library behind mobile.Runtime: a Robolectric shadow, registered in
// robolectric.properties, that serves the natives call and close from host.SshRuntime.
package host;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(value = mobile.Runtime.class, isInAndroidSdk = false)
public class RuntimeShadow {
    @RealObject private mobile.Runtime real;

    @Implementation
    public String call(String method, String payload) {
        return SshRuntime.of(refnum()).call(method, payload);
    }

    @Implementation
    public void close() {
        SshRuntime.of(refnum()).close();
    }

    private int refnum() {
        try {
            var field = mobile.Runtime.class.getDeclaredField("refnum");
            field.setAccessible(true);
            return field.getInt(real);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
