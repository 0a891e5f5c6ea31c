/*
 * Keeps a foreground notification up while the mobile runtime is built on a single background
 * thread, then hands that runtime and a TransferManager to bound clients through LocalBinder. The
 * runtime is published through the ready future, so request, transfers and shutdown each wait up
 * to 30 seconds for it and rethrow a creation failure. Because lifecycle runs one task at a time,
 * creation, session teardown and runtime closing happen in submission order. The notification's
 * stop action returns through onStartCommand to disconnectSessions, and while that runs,
 * session.open requests get a BUSY error.
 */
package cloud.obneren.turtleshell;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** Foreground service that owns the mobile runtime. */
public final class RuntimeService extends Service {
    /**
     * Action carried by the notification's stop button; onStartCommand matches incoming intents
     * against it.
     */
    public static final String STOP = "cloud.obneren.turtleshell.STOP";
    private final IBinder binder = new LocalBinder();
    /**
     * One thread, so creation, teardown and closing tasks never overlap.
     */
    private final java.util.concurrent.ExecutorService lifecycle = java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Completed once, with either the runtime or the exception thrown while creating it.
     */
    private final java.util.concurrent.CompletableFuture<mobile.Runtime> ready = new java.util.concurrent.CompletableFuture<>();
    /**
     * Volatile because it is written on the lifecycle thread and read from binder callers.
     */
    private volatile TransferManager transfers;
    /**
     * True from a stop request until its teardown finishes; request reads it without holding the
     * lock.
     */
    private volatile boolean disconnecting;
    private Notification notification;

    final class LocalBinder extends Binder {
        RuntimeService service() { return RuntimeService.this; }
    }

    @Override public void onCreate() {
        super.onCreate();
        var manager = getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel("sessions", "SSH-сессии TurtleShell",
            NotificationManager.IMPORTANCE_LOW));
        var open = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        var stop = PendingIntent.getService(this, 1, new Intent(this, RuntimeService.class).setAction(STOP),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        notification = new Notification.Builder(this, "sessions")
            .setSmallIcon(R.drawable.ic_session).setContentTitle("TurtleShell")
            .setContentText("Служба SSH и синхронизации работает").setContentIntent(open)
            .setOngoing(true).setShowWhen(false)
            .addAction(new Notification.Action.Builder(null, "Завершить сессии", stop).build()).build();
        // The service becomes foreground at once, before the slow runtime setup runs in the
        // background.
        startForeground(1, notification);
        lifecycle.execute(() -> {
            try {
                // transfers is assigned before ready completes, so anyone woken by ready sees a
                // non-null manager.
                var runtime = mobile.Mobile.new_(new java.io.File(getFilesDir(), "runtime").getAbsolutePath(), new AndroidKeyStore(this));
                transfers = newTransfers();
                ready.complete(runtime);
            } catch (Exception error) {
                ready.completeExceptionally(error);
            }
        });
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent is null on a restart; only the STOP action does anything, and
        // START_NOT_STICKY keeps a killed service from being recreated.
        if (intent != null && STOP.equals(intent.getAction())) disconnectSessions();
        return START_NOT_STICKY;
    }

    /**
     * Turns request's JSON replies into either the result object or a TransferManager.RpcException
     * carrying code, message and details; the local BUSY reply becomes such an exception too.
     */
    private TransferManager newTransfers() {
        return new TransferManager(this, (method, params) -> {
            var response = request(method, params);
            if (response.has("error")) {
                var error = response.getJSONObject("error");
                throw new TransferManager.RpcException(error.optString("code"), error.optString("message"),
                    error.optJSONObject("details"));
            }
            return response.getJSONObject("result");
        });
    }

    /**
     * The synchronized flag check makes repeated stop taps start only one teardown; the flag is
     * cleared in finally on the lifecycle thread, and every error is swallowed.
     */
    private synchronized void disconnectSessions() {
        if (disconnecting) return;
        disconnecting = true;
        lifecycle.execute(() -> {
            try {
                var runtime = ready.get(java.util.concurrent.TimeUnit.SECONDS.toMillis(30),
                    java.util.concurrent.TimeUnit.MILLISECONDS);
                var previousTransfers = transfers;
                // The old transfer manager is closed before sessions close. A fresh one replaces
                // it in finally, even when closing them fails.
                if (previousTransfers != null) previousTransfers.close();
                // Sessions are closed one at a time; an exception on any of them skips the rest
                // and falls to the catch.
                var list = new org.json.JSONObject(runtime.call("session.list", "{}")).getJSONArray("result");
                for (int index = 0; index < list.length(); index++) {
                    var id = list.getJSONObject(index).getString("id");
                    runtime.call("session.close", new org.json.JSONObject().put("sessionId", id).toString());
                }
            } catch (Exception ignored) {
            } finally {
                if (transfers != null) transfers = newTransfers();
                disconnecting = false;
            }
        });
    }

    @Override public IBinder onBind(Intent intent) { return binder; }

    /**
     * Waits up to 30 s for the runtime, throwing TimeoutException on a slow start or
     * ExecutionException if creation failed.
     */
    org.json.JSONObject request(String method, org.json.JSONObject params) throws Exception {
        if (disconnecting && "session.open".equals(method))
            return new org.json.JSONObject().put("error", new org.json.JSONObject().put("code", "BUSY")
                .put("message", "Завершаем SSH-сессии. Повторите подключение через несколько секунд."));
        return new org.json.JSONObject(ready.get(java.util.concurrent.TimeUnit.SECONDS.toMillis(30), java.util.concurrent.TimeUnit.MILLISECONDS)
            .call(method, params.toString()));
    }

    /**
     * Waits only to surface a creation failure or timeout; the returned manager may later be
     * replaced by disconnectSessions.
     */
    TransferManager transfers() throws Exception {
        ready.get(java.util.concurrent.TimeUnit.SECONDS.toMillis(30), java.util.concurrent.TimeUnit.MILLISECONDS);
        return transfers;
    }

    /**
     * Transfers close right away on the calling thread, while the runtime closes on lifecycle
     * after any queued teardown; shutdown lets queued tasks finish but accepts no new ones.
     */
    @Override public void onDestroy() {
        if (transfers != null) transfers.close();
        lifecycle.execute(() -> {
            try {
                ready.get(java.util.concurrent.TimeUnit.SECONDS.toMillis(30), java.util.concurrent.TimeUnit.MILLISECONDS)
                    .close();
            } catch (Exception ignored) {}
        });
        lifecycle.shutdown();
        stopForeground(STOP_FOREGROUND_REMOVE);
        super.onDestroy();
    }
}
