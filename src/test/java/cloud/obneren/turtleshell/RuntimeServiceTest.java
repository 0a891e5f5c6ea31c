package cloud.obneren.turtleshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuntimeServiceTest {
    private final TestServer server = new TestServer();
    private final RuntimeService service = Robolectric.setupService(RuntimeService.class);

    public RuntimeServiceTest() throws Exception {}

    @After public void stop() throws Exception {
        service.onDestroy();
        server.close();
    }

    private JSONObject open(String password) throws Exception {
        return service.request("session.open", new JSONObject().put("host", "127.0.0.1").put("port", server.port())
            .put("user", "alice").put("password", password));
    }

    @Test public void startsInForegroundAndOpensSessions() throws Exception {
        var notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("TurtleShell", notification.extras.getString("android.title"));
        assertEquals("Завершить сессии", notification.actions[0].title);
        var id = open("secret").getJSONObject("result").getString("id");
        var list = service.request("session.list", new JSONObject()).getJSONArray("result");
        assertEquals(id, list.getJSONObject(0).getString("id"));
        assertTrue(open("wrong").getJSONObject("error").getString("message").contains("неверный пароль"));
    }
}
