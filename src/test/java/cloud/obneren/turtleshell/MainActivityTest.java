/*
 * Drives MainActivity under Robolectric against TestHost, which supplies a running RuntimeService,
 * a server on host.port() with a remote folder and a client key, and document URIs. Tests find
 * views by hint or text, fill them in, tap them, and answer pickers with pick. Actions finish on
 * background threads, so each test waits on screen text or dialogs through TestHost.await.
 */
package cloud.obneren.turtleshell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;

import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final TestHost host = new TestHost();
    private ActivityController<MainActivity> controller = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    private MainActivity activity = controller.get();

    public MainActivityTest() throws Exception {}

    @After public void stop() throws Exception {
        host.close();
    }

    /**
     * setup runs the activity through create, start and resume. Reading the permission request
     * also removes it from the queue, so a later pick() answers the picker and not the permission
     * request.
     */
    private static ActivityController<MainActivity> start(Intent intent) {
        var controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        // The notification permission's request comes first.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, shadowOf(controller.get()).getNextStartedActivityForResult()
            .intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)[0]);
        return controller;
    }

    /** The text of every view on the screen, hints of empty fields included. */
    private String screen() {
        var text = new StringBuilder();
        collect(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // Each TextView adds "text|hint", so an empty field appears as "|Сервер"; button labels
        // are included.
        if (view instanceof TextView) text.append(((TextView) view).getText()).append('|').append(((TextView) view).getHint()).append('\n');
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++)
            collect(((ViewGroup) view).getChildAt(index), text);
    }

    private TextView view(String label) {
        return find(activity.getWindow().getDecorView(), label);
    }

    /**
     * Returns the first view, depth-first, whose hint or text equals the label, so an empty field
     * can still be found by its hint.
     */
    private static TextView find(View view, String label) {
        if (view instanceof TextView && (label.equals(((TextView) view).getHint()) || label.contentEquals(((TextView) view).getText())))
            return (TextView) view;
        if (view instanceof ViewGroup) for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) {
            var found = find(((ViewGroup) view).getChildAt(index), label);
            if (found != null) return found;
        }
        return null;
    }

    private void awaitScreen(String text) throws Exception {
        TestHost.await(() -> screen().contains(text));
    }

    private void connect(String password) throws Exception {
        view("Сервер").setText("127.0.0.1");
        view("Порт").setText(String.valueOf(host.port()));
        view("Пользователь").setText("alice");
        view("Пароль").setText(password);
        view("Подключиться").performClick();
        // The status leaves "Подключение…" once the async result or its error has been shown.
        TestHost.await(() -> !screen().contains("Подключение…"));
    }

    /** Answers the picker that the last tap opened. */
    private Intent pick(int result, Intent data) {
        // Takes the oldest pending request and answers it, which calls onActivityResult with that
        // request's code.
        var request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, result, data);
        return request.intent;
    }

    private static AlertDialog awaitDialog(String title) throws Exception {
        // The dialog is opened from a step posted back from the pool, so the test waits for one
        // that is showing and whose title contains the given text.
        TestHost.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
            && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString().contains(title));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private int sessions() throws Exception {
        return host.service.request("session.list", new JSONObject()).getJSONArray("result").length();
    }

    @Test public void startsTheServiceAndConnectsWithAPasswordOrAnImportedKey() throws Exception {
        assertEquals(RuntimeService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        connect("wrong");
        assertTrue(screen().contains("Не удалось войти: неверный пароль или ключ."));
        connect("secret");
        assertTrue(screen().contains("Подключено: alice@127.0.0.1"));

        var key = new ByteArrayOutputStream();
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(host.clientKey, "test", null, key);
        view("Импортировать ключ").performClick();
        // The imported key is what makes the next connect with an empty password succeed.
        pick(Activity.RESULT_OK, new Intent().setData(TestHost.document("id_rsa", key.toByteArray())));
        awaitScreen("Ключ импортирован.");
        connect("");
        assertTrue(screen().contains("Подключено: alice@127.0.0.1"));
        // Each connect opens a new session without closing the earlier one, so two successful
        // connects leave two sessions.
        assertEquals(2, sessions());
    }

    @Test public void aLinkFillsTheFormAndABadOneIsRefused() throws Exception {
        // The first activity is finished so the one started with the link is the one under test.
        activity.finish();
        controller = start(new Intent(Intent.ACTION_VIEW, Uri.parse("turtleshell://add-server?v=1&name=Home&host=example.org&user=bob&port=2222")));
        activity = controller.get();
        assertEquals("example.org", view("Сервер").getText().toString());
        assertEquals("2222", view("Порт").getText().toString());
        assertEquals("bob", view("Пользователь").getText().toString());
        // The link carries no group, so "Личные" comes from ServerLink.
        assertTrue(screen().contains("Home · Личные"));
        // newIntent goes through onNewIntent. port=0 is refused, and the host field keeps
        // "example.org".
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("turtleshell://add-server?v=1&name=Home&host=other.org&user=bob&port=0")));
        assertTrue(screen().contains("Ссылка на сервер не подходит: Invalid port"));
        assertEquals("example.org", view("Сервер").getText().toString());
    }

    @Test public void uploadsPickedFilesThroughTheConflictDialog() throws Exception {
        // a.txt already exists on the server, so uploading it raises a conflict; b.txt does not.
        Files.writeString(host.remote.resolve("a.txt"), "old");
        connect("secret");
        view("Загрузить файлы").performClick();
        // Two documents arrive as ClipData, the way a multiple selection is returned.
        var clip = ClipData.newRawUri("", TestHost.document("a.txt", "new".getBytes()));
        clip.addItem(new ClipData.Item(TestHost.document("b.txt", "bee".getBytes())));
        var data = new Intent();
        data.setClipData(clip);
        pick(Activity.RESULT_OK, data);
        awaitDialog("Загрузить на сервер").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive button is Заменить, which is offered only when the conflict allows a
        // replace.
        awaitDialog("«a.txt» уже есть").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitScreen("a.txt: 3 из 3 байт, completed");
        awaitScreen("b.txt: 3 из 3 байт, completed");
        assertEquals("new", Files.readString(host.remote.resolve("a.txt")));
        assertEquals("bee", Files.readString(host.remote.resolve("b.txt")));
    }

    @Test public void downloadsToThePickedPlace() throws Exception {
        // Seed 1 gives the same 300000 bytes on every run.
        var bytes = new byte[300_000];
        new java.util.Random(1).nextBytes(bytes);
        Files.write(host.remote.resolve("r.bin"), bytes);
        connect("secret");
        view("Файл на сервере").setText("/r.bin");
        view("Скачать").performClick();
        // The save picker opens only after prepareDownload returns on the pool, so the test waits
        // for it.
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        var picker = pick(Activity.RESULT_OK, new Intent().setData(TestHost.document("saved.bin", new byte[0])));
        assertEquals("r.bin", picker.getStringExtra(Intent.EXTRA_TITLE));
        awaitScreen("r.bin: 300000 из 300000 байт, completed");
        assertArrayEquals(bytes, Files.readAllBytes(TestHost.documents.resolve("saved.bin")));

        view("Скачать").performClick();
        TestHost.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        pick(Activity.RESULT_CANCELED, null);
        awaitScreen("Скачивание отменено.");
        assertFalse(host.service.transfers().hasActive());
    }

    @Test public void leavingStopsTheServiceOnlyWhenNothingIsActive() throws Exception {
        connect("secret");
        // A session is still open, so the service must not stop; the sleep gives the background
        // check time to run.
        activity.finish();
        controller.pause().stop().destroy();
        Thread.sleep(1000);
        assertFalse(shadowOf(host.service).isStoppedBySelf());

        // With the only session closed and no transfer active, the next activity's finish leads to
        // stopSelf.
        var session = host.service.request("session.list", new JSONObject()).getJSONArray("result").getJSONObject(0).getString("id");
        host.service.request("session.close", new JSONObject().put("sessionId", session));
        controller = start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        controller.get().finish();
        controller.pause().stop().destroy();
        TestHost.await(() -> shadowOf(host.service).isStoppedBySelf());
    }
}
