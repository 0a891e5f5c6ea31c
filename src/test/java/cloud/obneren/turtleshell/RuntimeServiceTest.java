/*
 * Tests RuntimeService directly through TestHost's service: its foreground notification, opening
 * and listing sessions, and login and host-lookup error messages. It also checks that the STOP
 * action closes every session and replaces the transfers object, even when session.list fails
 * under the FailingList shadow, and that destroying the service closes both transfers and the
 * runtime.
 */
package cloud.obneren.turtleshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
public class RuntimeServiceTest {
    private final TestHost host = new TestHost();
    private final RuntimeService service = host.service;

    public RuntimeServiceTest() throws Exception {}

    @After public void stop() throws Exception {
        host.close();
    }

    /**
     * Opens a session as alice with the given host and password and returns error.message; it
     * throws if the reply has no error.
     */
    private String error(String host, String password) throws Exception {
        return service.request("session.open", new JSONObject().put("host", host).put("port", this.host.port())
            .put("user", "alice").put("password", password)).getJSONObject("error").getString("message");
    }

    private int sessions() throws Exception {
        return service.request("session.list", new JSONObject()).getJSONArray("result").length();
    }

    @Test public void startsInForegroundAndOpensSessions() throws Exception {
        var notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("TurtleShell", notification.extras.getString("android.title"));
        assertEquals("Завершить сессии", notification.actions[0].title);
        var id = host.open();
        assertEquals(id, service.request("session.list", new JSONObject()).getJSONArray("result").getJSONObject(0).getString("id"));
        assertEquals("Не удалось войти: неверный пароль или ключ.", error("127.0.0.1", "wrong"));
        assertEquals("Сервер no-such-host.invalid не найден.", error("no-such-host.invalid", "secret"));
    }

    @Test public void stopActionClosesEverySessionAndRenewsTransfers() throws Exception {
        host.open();
        host.open();
        var transfers = service.transfers();
        // onStartCommand is called directly with STOP, as the notification's action would call it.
        // The teardown finishes later, so the test waits for it.
        service.onStartCommand(new Intent(service, RuntimeService.class).setAction(RuntimeService.STOP), 0, 1);
        TestHost.await(() -> {
            try {
                // The comparison is by identity, because STOP replaces the transfers object rather
                // than clearing it.
                return sessions() == 0 && service.transfers() != transfers;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertNotSame(transfers, service.transfers());
    }

    /** A runtime whose session.list fails. */
    @Implements(value = mobile.Runtime.class, isInAndroidSdk = false)
    public static class FailingList extends host.RuntimeShadow {
        @Implementation @Override public String call(String method, String payload) {
            if ("session.list".equals(method)) throw new IllegalStateException("session.list failed");
            return super.call(method, payload);
        }
    }

    /**
     * The shadow applies to this test only. Even with session.list failing, the transfers object
     * must still be replaced.
     */
    @Test @Config(shadows = FailingList.class)
    public void stopActionRenewsTransfersWhenTeardownFails() throws Exception {
        var transfers = service.transfers();
        service.onStartCommand(new Intent(service, RuntimeService.class).setAction(RuntimeService.STOP), 0, 1);
        TestHost.await(() -> {
            try {
                return service.transfers() != transfers;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test public void destroyClosesTransfersAndRuntime() throws Exception {
        var transfers = service.transfers();
        // After host.close, the old transfers object refuses importKey.
        host.close();
        assertThrows(Exception.class, () -> transfers.importKey(TestHost.document("key", new byte[1])));
        // The runtime may close after close() returns, so the test polls until session.list
        // throws.
        TestHost.await(() -> {
            try {
                sessions();
                return false;
            } catch (Exception e) {
                return true;
            }
        });
    }
}
