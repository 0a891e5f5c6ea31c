/*
 * Builds the connection form in code, starts and binds RuntimeService, and runs every action
 * through async: the work gets the bound service on a background thread, and its result goes to a
 * step on the main thread. A successful connect stores the session id that uploads and downloads
 * need. A download is prepared first, then the create-document picker's answer starts or cancels
 * it through the shared preparedDownload field. Uploads go from the picker to a confirm dialog,
 * then to rows polled every 300 ms, with a conflict dialog that pauses polling. onDestroy stops
 * the service only when nothing is active.
 */
package cloud.obneren.turtleshell;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** The app's start: the connection form, key import and file transfers over RuntimeService. */
public final class MainActivity extends Activity {
    /**
     * Request codes given to startActivityForResult and matched again in onActivityResult.
     */
    private static final int PICK_KEY = 1;
    private static final int PICK_UPLOADS = 2;
    private static final int CREATE_DOWNLOAD = 3;

    /**
     * Work runs on a background thread with the bound service, and Step gets its value on the main
     * thread; both may throw, so async can show any failure as a status message.
     */
    private interface Work<T> {
        T run(RuntimeService service) throws Exception;
    }

    private interface Step<T> {
        void accept(T value) throws Exception;
    }

    /**
     * Each async task runs here. onDestroy shuts the pool down, and from then on async does
     * nothing.
     */
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Null until the binding connects and again after a disconnect; async refuses to run work
     * while it is null.
     */
    private volatile RuntimeService service;
    private EditText host;
    private EditText port;
    private EditText user;
    private EditText password;
    private EditText remotePath;
    private TextView entry;
    private TextView status;
    private LinearLayout jobs;
    /**
     * Id returned by the last successful session.open, and null before one succeeds. Every connect
     * replaces it without closing the previous session, and download and uploads check it first.
     */
    private String sessionId;
    /**
     * Empty until a key import returns a path; it is then sent as keyPath on every later connect.
     */
    private String keyPath = "";
    /**
     * Holds a prepared download only between prepareDownload's result and the answer from the
     * create-document picker, which takes it and clears it.
     */
    private JSONObject preparedDownload;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast works only for the in-process LocalBinder that RuntimeService returns from
            // onBind.
            service = ((RuntimeService.LocalBinder) binder).service();
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        var form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        entry = text(form);
        host = field(form, "Сервер", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        port = field(form, "Порт", InputType.TYPE_CLASS_NUMBER);
        port.setText("22");
        user = field(form, "Пользователь", InputType.TYPE_CLASS_TEXT);
        password = field(form, "Пароль", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        button(form, "Подключиться", view -> connect());
        button(form, "Импортировать ключ", view -> pick(PICK_KEY, false));
        button(form, "Загрузить файлы", view -> pick(PICK_UPLOADS, true));
        remotePath = field(form, "Файл на сервере", InputType.TYPE_CLASS_TEXT);
        button(form, "Скачать", view -> download());
        status = text(form);
        jobs = new LinearLayout(this);
        jobs.setOrientation(LinearLayout.VERTICAL);
        form.addView(jobs);
        var scroll = new ScrollView(this);
        scroll.addView(form);
        // The layout calls updateKeyboard once it has applied new insets as padding;
        // SafeAreaLayoutTest shows that call is posted to the main looper.
        var root = new SafeAreaLayout(this, this::updateKeyboard);
        root.addView(scroll);
        setContentView(root);
        // The notification carries the action that ends all sessions.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] {Manifest.permission.POST_NOTIFICATIONS}, 0);
        // Starting the service before binding keeps it running after unbindService, until
        // onDestroy decides to call stopSelf.
        var intent = new Intent(this, RuntimeService.class);
        startForegroundService(intent);
        bindService(intent, connection, BIND_AUTO_CREATE);
        // Handles a link in the launch intent; links that arrive while the activity lives come
        // through onNewIntent.
        openLink(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openLink(intent);
    }

    private void openLink(Intent intent) {
        // The plain launcher intent and any intent without data leave the form untouched.
        if (intent == null || !Intent.ACTION_VIEW.equals(intent.getAction()) || intent.getData() == null) return;
        try {
            // Parsing comes before any field is set, so a link that parse rejects leaves the form
            // as it was; the test checks this with port 0.
            var server = ServerLink.parse(intent.getData());
            host.setText(server.getString("host"));
            port.setText(String.valueOf(server.getInt("port")));
            user.setText(server.getString("user"));
            entry.setText(server.getString("name") + " · " + server.getString("group"));
        } catch (Exception e) {
            show("Ссылка на сервер не подходит: " + e.getMessage());
        }
    }

    /** Keeps the focused field in view once the keyboard has changed the padding. */
    private void updateKeyboard() {
        var focused = getCurrentFocus();
        if (focused != null) focused.requestRectangleOnScreen(new Rect(0, 0, focused.getWidth(), focused.getHeight()));
    }

    private void connect() {
        var portText = port.getText().toString().trim();
        // One to five digits, so the parseInt in the request below cannot throw.
        if (!portText.matches("[0-9]{1,5}")) {
            show("Неверный порт.");
            return;
        }
        // Values are read into locals on the main thread because the work lambda runs on a
        // background thread, and keyPath may change before it does.
        var hostText = host.getText().toString().trim();
        var userText = user.getText().toString().trim();
        var passwordText = password.getText().toString();
        var key = keyPath;
        show("Подключение…");
        // result turns an error reply into an exception, so a failed login shows the runtime's
        // message, such as the wrong-password text, and sessionId keeps its old value.
        async(service -> result(service.request("session.open", new JSONObject().put("host", hostText)
                .put("port", Integer.parseInt(portText)).put("user", userText).put("password", passwordText)
                .put("keyPath", key))).getJSONObject("result").getString("id"),
            id -> {
                sessionId = id;
                show("Подключено: " + userText + "@" + hostText);
            });
    }

    private void pick(int request, boolean multiple) {
        // Key import needs no session, but uploads do.
        if (request == PICK_UPLOADS && sessionId == null) {
            show("Сначала подключитесь к серверу.");
            return;
        }
        // Uploads allow several documents, and a multiple selection comes back as ClipData rather
        // than a single data URI.
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple), request);
    }

    private void download() {
        if (sessionId == null) {
            show("Сначала подключитесь к серверу.");
            return;
        }
        // The session is captured now, so a later connect does not change which session this
        // download uses.
        var session = sessionId;
        var path = remotePath.getText().toString().trim();
        async(service -> service.transfers().prepareDownload(new JSONObject().put("sessionId", session).put("path", path)),
            file -> {
                preparedDownload = file;
                // The suggested file name comes from the prepared file; in the test, the path
                // "/r.bin" gives the title "r.bin".
                startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/octet-stream").putExtra(Intent.EXTRA_TITLE, file.getString("name")), CREATE_DOWNLOAD);
            });
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Null when the picker was cancelled or returned no data.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        if (requestCode == CREATE_DOWNLOAD) {
            // The prepared download is taken and cleared before either branch runs, so the next
            // download starts without it.
            var file = preparedDownload;
            preparedDownload = null;
            // A cancelled save picker still tells the transfer service to drop the prepared
            // download; the test then finds hasActive false.
            if (uri == null) async(service -> {
                service.transfers().cancelPreparedDownload(file);
                return file;
            }, cancelled -> show("Скачивание отменено."));
            else async(service -> service.transfers().startDownload(file, uri), job -> track(job, false));
        } else if (requestCode == PICK_KEY && uri != null) {
            async(service -> service.transfers().importKey(uri), path -> {
                keyPath = path;
                show("Ключ импортирован. Он будет использован при подключении.");
            });
        } else if (requestCode == PICK_UPLOADS && resultCode == RESULT_OK && data != null) {
            var uris = new ArrayList<Uri>();
            var clip = data.getClipData();
            // ClipData takes precedence; the single data URI is used only when no clip came back.
            if (clip != null) for (int index = 0; index < clip.getItemCount(); index++) uris.add(clip.getItemAt(index).getUri());
            else if (uri != null) uris.add(uri);
            // selectedUploads returns one object with "id" and "name" for each document, and
            // confirmUpload lists them.
            async(service -> service.transfers().selectedUploads(uris), this::confirmUpload);
        }
    }

    /**
     * Lists the picked names, one per line, and asks for a server folder that defaults to "/".
     * Confirming starts an upload for each id and tracks it. The Cancel button and dismissing the
     * dialog both discard the selection.
     */
    private void confirmUpload(JSONArray selection) throws Exception {
        var ids = new JSONArray();
        var names = new StringBuilder();
        for (int index = 0; index < selection.length(); index++) {
            ids.put(selection.getJSONObject(index).getString("id"));
            names.append(selection.getJSONObject(index).getString("name")).append('\n');
        }
        var folder = new EditText(this);
        folder.setHint("Папка на сервере");
        folder.setText("/");
        // Shared by the negative button and the cancel listener; its result is ignored.
        Runnable discard = () -> async(service -> {
            service.transfers().discard(ids);
            return ids;
        }, discarded -> {});
        // The session is captured when the dialog is built, not when the user confirms.
        var session = sessionId;
        new AlertDialog.Builder(this).setTitle("Загрузить на сервер").setMessage(names).setView(folder)
            .setPositiveButton("Загрузить", (dialog, which) -> {
                var directory = folder.getText().toString().trim();
                // Uploads start one after another in a single background task. If one startUpload
                // throws, the rest are not started, no rows are added, and the error message is
                // shown.
                async(service -> {
                    var started = new JSONArray();
                    for (int index = 0; index < ids.length(); index++)
                        started.put(service.transfers().startUpload(ids.getString(index), session, directory));
                    return started;
                }, started -> {
                    for (int index = 0; index < started.length(); index++) track(started.getJSONObject(index), true);
                });
            })
            .setNegativeButton("Отмена", (dialog, which) -> discard.run())
            .setOnCancelListener(dialog -> discard.run())
            .show();
    }

    /** Adds a row for the job; tapping it while the job is active cancels it. */
    private void track(JSONObject job, boolean upload) throws Exception {
        // Each job gets a new row at the end of the jobs list. Tapping the row calls uploadCancel
        // or downloadCancel, and refresh starts polling.
        var id = job.getString("id");
        var row = text(jobs);
        row.setOnClickListener(view -> async(service -> upload ? service.transfers().uploadCancel(id)
            : service.transfers().downloadCancel(id), cancelled -> {}));
        refresh(row, id, upload);
    }

    /**
     * Writes the status into the row, e.g. "a.txt: 3 из 3 байт, completed". The row stays
     * clickable and is polled again 300 ms later until the state is completed, cancelled or
     * failed. A conflict opens resolve instead of polling.
     */
    private void refresh(TextView row, String id, boolean upload) {
        async(service -> upload ? service.transfers().uploadStatus(id) : service.transfers().downloadStatus(id), job -> {
            var state = job.getString("state");
            row.setText(job.getString("name") + ": " + job.getLong("bytes") + " из " + job.getLong("total") + " байт, "
                + state + (job.has("error") ? " — " + job.getString("error") : ""));
            row.setClickable(!state.equals("completed") && !state.equals("cancelled") && !state.equals("failed"));
            // Polling stops while the conflict dialog waits for the user's choice.
            if (state.equals("conflict")) resolve(row, id, job.getJSONObject("conflict"));
            else if (row.isClickable()) main.postDelayed(() -> refresh(row, id, upload), 300);
        });
    }

    /**
     * The dialog cannot be cancelled, so the user has to choose. The name field starts with the
     * conflicting name, and Replace is offered only when canReplace is true.
     */
    private void resolve(TextView row, String id, JSONObject conflict) {
        var name = new EditText(this);
        name.setHint("Другое имя");
        name.setText(conflict.optString("name"));
        var dialog = new AlertDialog.Builder(this).setTitle("«" + conflict.optString("name") + "» уже есть")
            .setMessage(conflict.optString("reason")).setView(name).setCancelable(false)
            .setNeutralButton("Другое имя", (shown, which) -> choose(row, id, "rename", name.getText().toString().trim()))
            .setNegativeButton("Пропустить", (shown, which) -> choose(row, id, "skip", null));
        if (conflict.optBoolean("canReplace")) dialog.setPositiveButton("Заменить", (shown, which) -> choose(row, id, "replace", null));
        dialog.show();
    }

    private void choose(TextView row, String id, String mode, String name) {
        // A refused choice is shown and the refresh asks again.
        async(service -> {
            try {
                return service.transfers().uploadResolve(id, mode, name);
            } catch (Exception e) {
                main.post(() -> show(message(e)));
                return null;
            }
        }, job -> refresh(row, id, true));
    }

    @Override protected void onDestroy() {
        var bound = service;
        // Leaving stops the service only when no transfer is active and no session is open.
        if (isFinishing() && bound != null) background.execute(() -> {
            try {
                if (!bound.transfers().hasActive()
                        && bound.request("session.list", new JSONObject()).getJSONArray("result").length() == 0)
                    bound.stopSelf();
            } catch (Exception ignored) {}
        });
        // shutdown still lets the check queued above run, but async accepts no new work after
        // this.
        background.shutdown();
        // Unbinding does not stop a started service; only the stopSelf above does.
        unbindService(connection);
        super.onDestroy();
    }

    /** Runs work off the main thread, then the step on it; an error is shown as its message. */
    private <T> void async(Work<T> work, Step<T> step) {
        // Refreshes that come due after onDestroy have nothing left to update.
        if (background.isShutdown()) return;
        // The service is read once, so work that has already been queued keeps its service even if
        // a disconnect later clears the field.
        var bound = service;
        if (bound == null) {
            show("Служба ещё запускается. Повторите через секунду.");
            return;
        }
        background.execute(() -> {
            try {
                var value = work.run(bound);
                // Results and errors are both posted back because the views may be changed only on
                // the main thread.
                main.post(() -> {
                    try {
                        step.accept(value);
                    } catch (Exception e) {
                        show(message(e));
                    }
                });
            } catch (Exception e) {
                main.post(() -> show(message(e)));
            }
        });
    }

    /** Turns the runtime's error reply into an exception carrying its message. */
    private static JSONObject result(JSONObject response) throws Exception {
        // A reply like {"error":{"message":"..."}} is thrown as its message. A missing message
        // becomes "", which message() replaces with the generic text.
        if (response.has("error")) throw new Exception(response.getJSONObject("error").optString("message"));
        return response;
    }

    private static String message(Exception e) {
        // A null or empty message becomes the generic failure text.
        return e.getMessage() == null || e.getMessage().isEmpty() ? "Не удалось выполнить действие." : e.getMessage();
    }

    private void show(String message) {
        status.setText(message);
    }

    /**
     * These helpers append to the parent in call order, so the order of calls in onCreate is the
     * order on screen.
     */
    private TextView text(LinearLayout parent) {
        var view = new TextView(this);
        parent.addView(view);
        return view;
    }

    private EditText field(LinearLayout parent, String hint, int type) {
        var view = new EditText(this);
        view.setHint(hint);
        view.setInputType(type);
        parent.addView(view);
        return view;
    }

    private void button(LinearLayout parent, String label, View.OnClickListener click) {
        var view = new Button(this);
        view.setText(label);
        view.setOnClickListener(click);
        parent.addView(view);
    }
}
