/*
 * Moves files between Android content URIs and a remote service reached through an Rpc callback,
 * and copies private SSH keys into app storage. An upload takes two steps: selectedUploads opens
 * and checks each picked document and holds it as a Selection, then startUpload turns one
 * Selection into a Job that runUpload runs on the worker pool. A download also takes two steps:
 * prepareDownload gets the name and size from the service and holds a Prepared entry, then
 * startDownload pairs it with a target URI and runDownload fetches the blocks. The maps are
 * guarded by lock and each Job by its own monitor, and a maintenance thread prunes expired entries
 * every 30 seconds until close.
 */
package cloud.obneren.turtleshell;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructStat;
import android.util.Base64;

import java.io.Closeable;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Once closed it accepts no new work: every public entry point that calls ensureOpen then fails
 * with a user message.
 */
public final class TransferManager implements Closeable {

    /**
     * A conflict is signalled by an RpcException with code UPLOAD_CONFLICT and details, which
     * conflictChoice turns into a user choice. Any other exception ends the transfer as failed.
     */
    public interface Rpc {
        JSONObject call(String operation, JSONObject args) throws Exception;
    }

    /**
     * The message can reach the user through safeMessage, and code and details are read only by
     * conflictChoice.
     */
    public static final class RpcException extends Exception {
        public final String code;
        public final JSONObject details;

        public RpcException(String code, String message, JSONObject details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    /**
     * Marks a message written for display, which safeMessage passes through. Other exceptions are
     * replaced by a fallback text.
     */
    private static final class UserProblem extends IOException {
        UserProblem(String message) {
            super(message);
        }
    }

    /**
     * 256 KiB is both the size of each upload block and the largest download block accepted, which
     * is at most 349528 Base64 characters.
     */
    private static final int CHUNK = 256 * 1024;
    /**
     * Caps non-terminal jobs in ensureCapacity, pending Prepared entries, and the worker queue,
     * which holds this many tasks beyond the four running threads.
     */
    private static final int MAX_ACTIVE = 8;
    /**
     * trim drops the oldest terminal jobs in a map while more than this many are kept.
     */
    private static final int MAX_HISTORY = 100;
    private static final int MAX_SELECTIONS = 128;
    /**
     * 16 GiB, which is 17179869184 bytes. exactLong also uses it as the upper bound for every
     * number the service returns.
     */
    private static final long MAX_FILE = 16L * 1024L * 1024L * 1024L;
    /**
     * Ages are measured with elapsedRealtime, so wall-clock changes do not shorten or extend these
     * 15 minutes.
     */
    private static final long SELECTION_TTL = 15 * 60 * 1000L;
    /**
     * Enforced both by prune and by runDownload when a queued task finally starts.
     */
    private static final long PREPARED_TTL = 4 * 60 * 1000L;

    /**
     * Guards the selections, prepared, uploads and downloads maps. Where both lock and a Job
     * monitor are held, lock is taken first, as in ensureCapacity and hasActive.
     */
    private final Object lock = new Object();
    private final Context context;
    private final ContentResolver resolver;
    private final Rpc rpc;
    /**
     * Insertion order lets trim and prune walk entries from oldest to newest.
     */
    private final LinkedHashMap<String, Selection> selections = new LinkedHashMap<>();
    private final LinkedHashMap<String, Prepared> prepared = new LinkedHashMap<>();
    private final LinkedHashMap<String, Job> uploads = new LinkedHashMap<>();
    private final LinkedHashMap<String, Job> downloads = new LinkedHashMap<>();
    /**
     * Four fixed daemon threads. When the bounded queue is full, AbortPolicy throws a
     * RuntimeException, which startUpload and startDownload report as a full transfer queue.
     */
    private final ThreadPoolExecutor workers = new ThreadPoolExecutor(
            4, 4, 30, TimeUnit.SECONDS, new ArrayBlockingQueue<>(MAX_ACTIVE),
            runnable -> {
                Thread thread = new Thread(runnable, "TurtleShell-transfer");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    /**
     * A single daemon thread runs prune periodically and, on close, the remote cancels for
     * prepared downloads.
     */
    private final ScheduledExecutorService maintenance = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TurtleShell-transfer-cleanup");
        thread.setDaemon(true);
        return thread;
    });
    private final AtomicBoolean closed = new AtomicBoolean();

    /**
     * Keeps only the application context, so the passed context is not held. The first prune runs
     * 30 seconds after construction.
     */
    public TransferManager(Context context, Rpc rpc) {
        this.context = context.getApplicationContext();
        this.resolver = this.context.getContentResolver();
        this.rpc = rpc;
        maintenance.scheduleWithFixedDelay(this::prune, 30, 30, TimeUnit.SECONDS);
    }

    /**
     * A picked document opened for reading and held until an upload starts. It owns the input
     * stream, while descriptor and initialStat are kept so verifySource can re-check the source
     * after streaming.
     */
    private static final class Selection implements Closeable {
        final String id = id();
        final long created = SystemClock.elapsedRealtime();
        final String name;
        final long size;
        final long modified;
        final Uri uri;
        final InputStream input;
        /**
         * Where the document's bytes begin inside descriptor, so verifySource reads with pread at
         * startOffset plus the position in the file.
         */
        final long startOffset;
        final FileDescriptor descriptor;
        /**
         * Null when fstat failed or the descriptor is not a regular file. In that case
         * verifySource falls back to querying the provider's metadata.
         */
        final StructStat initialStat;

        Selection(String name, long size, long modified, long startOffset, Uri uri,
                  InputStream input, FileDescriptor descriptor, StructStat initialStat) {
            this.name = name;
            this.size = size;
            this.modified = modified;
            this.uri = uri;
            this.input = input;
            this.startOffset = startOffset;
            this.descriptor = descriptor;
            this.initialStat = initialStat;
        }

        @Override
        public void close() {
            closeQuietly(input);
        }
    }

    /**
     * A download the service has begun but that has no local target yet. id is the local key
     * handed to callers, and remoteId is the service's downloadId.
     */
    private static final class Prepared {
        final String id = id();
        final long created = SystemClock.elapsedRealtime();
        final String remoteId;
        final String session;
        final String name;
        final long size;

        Prepared(String remoteId, String session, String name, long size) {
            this.remoteId = remoteId;
            this.session = session;
            this.name = name;
            this.size = size;
        }

        /**
         * Exposes only the local id, never remoteId or the session.
         */
        JSONObject metadata() throws Exception {
            return object("id", id, "name", name, "size", size);
        }
    }

    /**
     * State of one upload or download. Mutable fields are read and written under
     * synchronized(job), except cancel and stream, which other threads touch without the monitor.
     */
    private static final class Job {
        final String id = id();
        final long created = SystemClock.elapsedRealtime();
        final String session;
        final String remoteDir;
        String name;
        final long total;
        long bytes;
        /**
         * Values seen here are uploading, downloading, conflict and cancelling, then one of the
         * terminal states completed, cancelled or failed.
         */
        String state;
        String error;
        JSONObject conflict;
        final AtomicBoolean cancel = new AtomicBoolean();
        /**
         * Holds at most one pending choice. uploadResolve offers it, conflictChoice polls it, and
         * cancel replaces it with a skip.
         */
        final ArrayBlockingQueue<Decision> decisions = new ArrayBlockingQueue<>(1);
        /**
         * Volatile so cancel, on a caller thread, can close the stream and unblock a read or write
         * in progress on the worker.
         */
        volatile Closeable stream;

        Job(String session, String remoteDir, String name, long total, String state) {
            this.session = session;
            this.remoteDir = remoteDir;
            this.name = name;
            this.total = total;
            this.state = state;
        }

        synchronized boolean active() {
            return !terminal(state);
        }

        /**
         * The conflict object is copied through its text form so callers cannot change the job's
         * copy. sessionId and remoteDir appear only for uploads, because downloads pass a null
         * remoteDir.
         */
        synchronized JSONObject snapshot() throws Exception {
            JSONObject value = object("id", id, "name", name,
                    "total", total, "bytes", bytes, "state", state);
            if (remoteDir != null) {
                value.put("sessionId", session).put("remoteDir", remoteDir);
            }
            if (error != null) {
                value.put("error", error);
            }
            if (conflict != null) {
                value.put("conflict", new JSONObject(conflict.toString()));
            }
            return value;
        }
    }

    /**
     * choice is replace, rename or skip. revision carries the conflict revision so a replace
     * overwrites only that version.
     */
    private static final class Decision {
        final String choice;
        final String name;
        final String revision;

        Decision(String choice, String name, String revision) {
            this.choice = choice;
            this.name = name;
            this.revision = revision;
        }
    }

    /**
     * Opens and checks every URI before registering any of them. If one fails, those opened in
     * this call are closed and a single user message is thrown, so a bad file leaves no partial
     * batch. Returns id, name and size in input order.
     */
    public JSONArray selectedUploads(List<Uri> uris) throws Exception {
        ensureOpen();
        // A null list or more than 128 URIs is rejected. An empty list yields an empty array.
        if (uris == null || uris.size() > MAX_SELECTIONS) {
            throw problem("Выберите не более " + MAX_SELECTIONS + " файлов.");
        }
        // Pruning first frees slots held by expired selections before the count is checked under
        // lock.
        prune();
        List<Selection> created = new ArrayList<>();
        try {
            for (Uri uri : uris) {
                requireContentUri(uri);
                String name = null;
                long size = -1;
                long modified = -1;
                // The query may return a null cursor or no row. The name then stays null and
                // validName rejects the file.
                try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        int modifiedIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                        name = nameIndex >= 0 && !cursor.isNull(nameIndex) ? cursor.getString(nameIndex) : null;
                        size = sizeIndex >= 0 && !cursor.isNull(sizeIndex) ? cursor.getLong(sizeIndex) : -1;
                        modified = modifiedIndex >= 0 && !cursor.isNull(modifiedIndex)
                                ? cursor.getLong(modifiedIndex) : -1;
                    }
                }
                if (!validName(name)) {
                    throw problem("У выбранного файла недопустимое имя.");
                }
                AssetFileDescriptor descriptor = resolver.openAssetFileDescriptor(uri, "r");
                if (descriptor == null) {
                    throw problem("Не удалось открыть выбранный файл.");
                }
                InputStream input = null;
                boolean transferred = false;
                try {
                    // The opened descriptor's length takes precedence over the provider's SIZE
                    // column. An unknown length is -1, which keeps the queried size.
                    long openedSize = descriptor.getLength();
                    if (openedSize >= 0) size = openedSize;
                    if (size < 0) {
                        throw problem("Провайдер не сообщил размер файла. Сохраните файл на устройство и выберите его снова.");
                    }
                    requireSize(size);
                    long startOffset = descriptor.getStartOffset();
                    // startOffset plus size must fit in a long, because verifySource reads up to
                    // startOffset + size.
                    if (startOffset < 0 || startOffset > Long.MAX_VALUE - size) {
                        throw problem("Провайдер вернул недопустимый диапазон файла.");
                    }
                    StructStat initialStat = null;
                    // fstat failures are ignored on purpose: initialStat stays null and
                    // verification uses the metadata query instead.
                    try {
                        StructStat descriptorStat = Os.fstat(descriptor.getFileDescriptor());
                        if (OsConstants.S_ISREG(descriptorStat.st_mode)) initialStat = descriptorStat;
                    } catch (Exception ignored) {}
                    input = descriptor.createInputStream();
                    Selection selection = new Selection(name, size, modified, startOffset, uri, input,
                            descriptor.getFileDescriptor(), initialStat);
                    // Ownership of the stream and descriptor passes to the Selection here. The
                    // finally block then closes only what was not handed over.
                    transferred = true;
                    input = null;
                    created.add(selection);
                } finally {
                    if (input != null) closeQuietly(input);
                    if (!transferred) closeQuietly(descriptor);
                }
            }
            JSONArray result = new JSONArray();
            // Checked again under lock, because other calls may have added selections while files
            // were opened without it.
            synchronized (lock) {
                ensureOpen();
                if (selections.size() + created.size() > MAX_SELECTIONS) {
                    throw problem("В очереди может быть не более " + MAX_SELECTIONS + " файлов.");
                }
                for (Selection selection : created) {
                    result.put(object("id", selection.id, "name", selection.name,
                            "size", selection.size));
                    selections.put(selection.id, selection);
                }
            }
            return result;
        } catch (Exception e) {
            for (Selection selection : created) selection.close();
            throw safeFailure(e, "Не удалось прочитать выбранные файлы.");
        }
    }

    public void discard(JSONArray ids) throws Exception {
        if (ids == null || ids.length() > MAX_SELECTIONS) {
            throw problem("Слишком много файлов.");
        }
        synchronized (lock) {
            for (int i = 0; i < ids.length(); i++) {
                Selection selection = selections.remove(ids.getString(i));
                if (selection != null) selection.close();
            }
        }
    }

    /**
     * The selection is removed even when it has expired, so each selection id can start at most
     * one upload. directory must be an absolute path.
     */
    public JSONObject startUpload(String selectionId, String session, String directory) throws Exception {
        ensureOpen();
        requireSession(session);
        requirePath(directory, true);
        Job job;
        synchronized (lock) {
            ensureCapacity();
            Selection selection = selections.remove(selectionId);
            // An age of 15 minutes or more counts as expired even if prune has not run yet.
            if (selection == null || SystemClock.elapsedRealtime() - selection.created >= SELECTION_TTL) {
                if (selection != null) selection.close();
                throw problem("Выберите файл заново.");
            }
            job = new Job(session, directory, selection.name, selection.size, "uploading");
            // Exposing the input lets cancel close it and wake a blocked readExactly.
            job.stream = selection.input;
            uploads.put(job.id, job);
            try {
                // Registration and submission happen under lock, so ensureCapacity in another call
                // sees the job before the next one is admitted.
                workers.execute(() -> runUpload(job, selection));
            } catch (RuntimeException e) {
                uploads.remove(job.id);
                selection.close();
                throw problem("Очередь передач заполнена.");
            }
        }
        return job.snapshot();
    }

    public JSONObject uploadStatus(String id) throws Exception {
        return job(uploads, id).snapshot();
    }

    public JSONObject uploadCancel(String id) throws Exception {
        return cancel(job(uploads, id));
    }

    /**
     * Because && binds tighter than ||, this rejects any unknown mode, and rejects rename whose
     * new name fails validName.
     */
    public JSONObject uploadResolve(String id, String mode, String name) throws Exception {
        if (!"replace".equals(mode) && !"rename".equals(mode) && !"skip".equals(mode)
                || "rename".equals(mode) && !validName(name)) {
            throw problem("Выберите замену, другое имя или пропуск.");
        }
        Job job = job(uploads, id);
        // The state check, the offer and the switch back to uploading are atomic with
        // conflictChoice and cancel, which use the same monitor.
        synchronized (job) {
            if (!"conflict".equals(job.state)) throw problem("Загрузка больше не ожидает выбора.");
            String revision = job.conflict == null ? "" : job.conflict.optString("revision", "");
            // replace is allowed only when the conflict gave a non-empty revision and canReplace
            // is true.
            if ("replace".equals(mode) && (revision.isEmpty() || !job.conflict.optBoolean("canReplace", false))) {
                throw problem("Этот файл нельзя заменить. Сохраните под другим именем.");
            }
            // Fails while an earlier decision is still queued, because the queue holds one.
            if (!job.decisions.offer(new Decision(mode, name, revision))) {
                throw problem("Предыдущий выбор ещё обрабатывается.");
            }
            job.state = "uploading";
            job.conflict = null;
        }
        return job.snapshot();
    }

    /**
     * Worker body for one upload: begin with conflict retries, stream the blocks, verify that the
     * source did not change, then commit with conflict retries. On any failure a begun upload is
     * cancelled remotely and the job ends as cancelled or failed. The selection is closed in every
     * case.
     */
    private void runUpload(Job job, Selection selection) {
        String upload = "";
        String remoteName = selection.name;
        try {
            String revision = "";
            // Each conflict on begin waits for a choice. rename retries with the new name and no
            // revision, while replace retries the same name with the revision from the conflict.
            while (true) {
                checkCancelled(job);
                try {
                    upload = requireId(rpc.call("files.upload.begin", object(
                            "sessionId", job.session, "path", job.remoteDir,
                            "name", remoteName, "size", job.total,
                            "overwriteRevision", revision)), "uploadId");
                    break;
                } catch (RpcException e) {
                    Decision decision = conflictChoice(job, e);
                    if ("rename".equals(decision.choice)) {
                        remoteName = decision.name;
                        revision = "";
                    } else {
                        revision = decision.revision;
                    }
                }
            }
            synchronized (job) {
                job.name = remoteName;
            }
            byte[] data = new byte[CHUNK];
            // The replace revision chosen at begin carries into commit, so the commit overwrites
            // only that version unless a later rename clears it.
            String expectedRevision = revision;
            MessageDigest sourceDigest = MessageDigest.getInstance("SHA-256");
            try {
                long sent = 0;
                // For a 600000-byte file the blocks are 262144, 262144 and 75712 bytes. After each
                // one the service must report the cumulative 262144, 524288 and then 600000.
                while (sent < job.total) {
                    checkCancelled(job);
                    int count = (int) Math.min(CHUNK, job.total - sent);
                    readExactly(selection.input, data, count);
                    sourceDigest.update(data, 0, count);
                    JSONObject response = rpc.call("files.upload.chunk", object(
                            "sessionId", job.session, "uploadId", upload, "offset", sent,
                            "data", Base64.encodeToString(data, 0, count, Base64.NO_WRAP)));
                    sent += count;
                    if (exactLong(response, "bytes") != sent) {
                        throw problem("Служба не подтвердила полный блок файла.");
                    }
                    synchronized (job) {
                        job.bytes = sent;
                    }
                }
                // One more byte after the declared size means the source grew during the upload.
                if (selection.input.read() != -1) {
                    throw problem("Размер файла изменился во время загрузки. Выберите его снова.");
                }
                // The digest covers exactly the bytes that were sent, so verifySource can compare
                // them with a second read of the source.
                verifySource(selection, sourceDigest.digest(), job);
            } finally {
                Arrays.fill(data, (byte) 0);
            }
            // A conflict can also surface at commit if a file with that name appeared meanwhile.
            // The same choices apply, and rename updates the visible job name.
            while (true) {
                checkCancelled(job);
                try {
                    rpc.call("files.upload.commit", object(
                            "sessionId", job.session, "uploadId", upload,
                            "name", remoteName, "overwriteRevision", expectedRevision));
                    break;
                } catch (RpcException e) {
                    Decision decision = conflictChoice(job, e);
                    if ("rename".equals(decision.choice)) {
                        remoteName = decision.name;
                        expectedRevision = "";
                        synchronized (job) {
                            job.name = remoteName;
                        }
                    } else {
                        expectedRevision = decision.revision;
                    }
                }
            }
            finish(job, "completed", null);
        } catch (Exception e) {
            // Only an upload that obtained an id is cancelled remotely, and errors from that call
            // are ignored.
            if (!upload.isEmpty()) remoteCancel("files.upload.cancel", job.session,
                    "uploadId", upload);
            // The job is cancelled, with no message, when the flag is set or a skip raised
            // Cancelled. Otherwise it is failed with a displayable message.
            finish(job, job.cancel.get() || e instanceof Cancelled ? "cancelled" : "failed",
                    job.cancel.get() || e instanceof Cancelled ? null : safeMessage(e,
                            "Не удалось загрузить файл."));
        } finally {
            selection.close();
            job.stream = null;
        }
    }

    /**
     * Rethrows any RpcException that is not a detailed upload conflict. Otherwise it publishes the
     * conflict and waits up to 240 seconds for uploadResolve. A skip, including the one cancel
     * queues, becomes Cancelled.
     */
    private Decision conflictChoice(Job job, RpcException failure) throws Exception {
        if (!"UPLOAD_CONFLICT".equals(failure.code) || failure.details == null) throw failure;
        JSONObject conflict = new JSONObject();
        // Only these keys from the service details are copied into the conflict that snapshot
        // exposes.
        for (String key : new String[] {"name", "size", "modified", "revision", "canReplace", "reason"}) {
            if (failure.details.has(key)) conflict.put(key, failure.details.get(key));
        }
        synchronized (job) {
            // Checked under the monitor, so a cancel that already set cancelling is not
            // overwritten by the conflict state.
            checkCancelled(job);
            job.state = "conflict";
            job.conflict = conflict;
        }
        Decision decision = job.decisions.poll(240, TimeUnit.SECONDS);
        if (decision == null) throw problem("Время ожидания истекло. Выберите файл снова.");
        if ("skip".equals(decision.choice)) throw new Cancelled();
        // Catches a cancel that arrived after a real decision was already taken from the queue.
        checkCancelled(job);
        return decision;
    }

    /**
     * The capacity check happens before the remote begin and again after it, because the RPC runs
     * without lock. If anything fails after the service has issued a downloadId, that download is
     * cancelled remotely.
     */
    public JSONObject prepareDownload(JSONObject args) throws Exception {
        ensureOpen();
        prune();
        String session = args.getString("sessionId");
        // An empty path is allowed here, since only uploads require an absolute directory.
        String path = args.optString("path", "");
        String archiveId = args.optString("archiveId", "");
        requireSession(session);
        requirePath(path, false);
        if (archiveId.length() > 128) throw problem("Неверный архив.");
        synchronized (lock) {
            ensureCapacity();
            if (prepared.size() >= MAX_ACTIVE) throw problem("Завершите выбор места сохранения.");
        }
        JSONObject response = rpc.call("files.download.begin", object(
                "sessionId", session, "path", path, "archiveId", archiveId));
        String id = requireId(response, "downloadId");
        try {
            String name = response.getString("name");
            // exactLong rejects fractional, negative or oversized sizes before requireSize is
            // applied.
            long size = exactLong(response, "size");
            if (!validName(name)) throw problem("Неподдерживаемое имя файла.");
            requireSize(size);
            Prepared file = new Prepared(id, session, name, size);
            synchronized (lock) {
                ensureOpen();
                if (prepared.size() >= MAX_ACTIVE) throw problem("Завершите выбор места сохранения.");
                prepared.put(file.id, file);
            }
            return file.metadata();
        } catch (Exception e) {
            remoteCancel("files.download.cancel", session, "downloadId", id);
            throw safeFailure(e, "Не удалось подготовить скачивание.");
        }
    }

    /**
     * An unknown or already-consumed id does nothing. The remote cancel runs outside lock.
     */
    public void cancelPreparedDownload(JSONObject args) throws Exception {
        Prepared file;
        synchronized (lock) {
            file = prepared.remove(args.getString("id"));
        }
        if (file != null) remoteCancel("files.download.cancel", file.session,
                "downloadId", file.remoteId);
    }

    /**
     * The prepared entry is removed first, so an id can start only one download. If the job cannot
     * start, the remote download is cancelled and the target document is deleted where the
     * provider allows.
     */
    public JSONObject startDownload(JSONObject args, Uri target) throws Exception {
        ensureOpen();
        requireContentUri(target);
        Prepared file;
        synchronized (lock) {
            file = prepared.remove(args.getString("id"));
            if (file == null) throw problem("Выберите файл для скачивания снова.");
        }
        // remoteDir is null, which makes snapshot omit sessionId and remoteDir for downloads.
        Job job = new Job(file.session, null, file.name, file.size, "downloading");
        try {
            synchronized (lock) {
                ensureCapacity();
                downloads.put(job.id, job);
                try {
                    workers.execute(() -> runDownload(job, file, target));
                } catch (RuntimeException e) {
                    downloads.remove(job.id);
                    throw problem("Очередь передач заполнена.");
                }
            }
            return job.snapshot();
        } catch (Exception e) {
            remoteCancel("files.download.cancel", file.session, "downloadId", file.remoteId);
            boolean deleted = deletePartial(target);
            String message = safeMessage(e, "Не удалось начать скачивание.");
            throw problem(deleted ? message : message + " Провайдер не разрешил удалить созданный пустой файл.");
        }
    }

    public JSONObject downloadStatus(String id) throws Exception {
        return job(downloads, id).snapshot();
    }

    public JSONObject downloadCancel(String id) throws Exception {
        return cancel(job(downloads, id));
    }

    /**
     * Worker body for one download. It fetches blocks in order from offset zero, checks every
     * reply against the expected position and size, writes each block, and compares a SHA-256 at
     * eof. On failure the partial target is deleted where possible, and the remote download is
     * cancelled after every outcome.
     */
    private void runDownload(Job job, Prepared file, Uri target) {
        OutputStream output = null;
        try {
            // Checked when the task starts, because a queued task may begin well after
            // preparation.
            if (SystemClock.elapsedRealtime() - file.created >= PREPARED_TTL) {
                throw problem("Время выбора истекло. Повторите скачивание.");
            }
            checkCancelled(job);
            // Mode wt truncates any existing content of the target before writing.
            output = resolver.openOutputStream(target, "wt");
            if (output == null) throw problem("Не удалось открыть место сохранения.");
            // Exposing the output lets cancel close it and interrupt a blocked write.
            job.stream = output;
            long received = 0;
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            while (true) {
                checkCancelled(job);
                JSONObject response = rpc.call("files.download.read", object(
                        "sessionId", file.session, "downloadId", file.remoteId, "offset", received));
                // The length is checked before decoding, so an oversized reply is never decoded
                // into memory.
                String encoded = response.getString("data");
                // Longest Base64 text of one full chunk.
                if (encoded.length() > ((CHUNK + 2) / 3) * 4) {
                    throw problem("Служба вернула слишком большой блок.");
                }
                byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
                try {
                    boolean eof = response.getBoolean("eof");
                    // Example: with size 300000 and 262144 already received, the block must be
                    // 37856 bytes, with offset 262144, bytes 37856, nextOffset 300000 and eof
                    // true. An empty block passes only with eof, which requires received to equal
                    // size, so a zero-byte file ends on one empty eof reply. Re-encoding rejects
                    // non-canonical Base64.
                    if (data.length > CHUNK
                            || !Base64.encodeToString(data, Base64.NO_WRAP).equals(encoded)
                            || exactLong(response, "offset") != received
                            || exactLong(response, "bytes") != data.length
                            || exactLong(response, "nextOffset") != received + data.length
                            || received + data.length > file.size
                            || eof != (received + data.length == file.size)
                            || !eof && data.length == 0) {
                        throw problem("Служба вернула повреждённый блок файла.");
                    }
                    checkCancelled(job);
                    output.write(data);
                    digest.update(data);
                    received += data.length;
                    synchronized (job) {
                        job.bytes = received;
                    }
                    if (eof) {
                        // hexDigest turns the 64-character hex text into 32 bytes, and isEqual
                        // compares them with the local digest.
                        byte[] expected = hexDigest(response.getString("sha256"));
                        if (!MessageDigest.isEqual(digest.digest(), expected)) {
                            throw problem("Контрольная сумма файла не совпала. Повторите скачивание.");
                        }
                        checkCancelled(job);
                        output.flush();
                        // The stream is closed before the job is reported completed. Setting
                        // output to null keeps the catch block from closing it again.
                        output.close();
                        output = null;
                        finish(job, "completed", null);
                        return;
                    }
                } finally {
                    Arrays.fill(data, (byte) 0);
                }
            }
        } catch (Exception e) {
            closeQuietly(output);
            boolean deleted = deletePartial(target);
            boolean userCancelled = job.cancel.get() || e instanceof Cancelled;
            String failure = userCancelled ? null : safeMessage(e, "Не удалось скачать файл.");
            // When the partial file cannot be deleted, the user is told so, even after a cancel
            // that otherwise has no message.
            if (!deleted) {
                failure = (failure == null ? "Передача отменена." : failure)
                        + " Провайдер не разрешил удалить неполный файл; удалите его в выбранной папке.";
            }
            finish(job, userCancelled ? "cancelled" : "failed", failure);
        } finally {
            job.stream = null;
            // Runs after completion too. Errors from the call are ignored.
            remoteCancel("files.download.cancel", file.session, "downloadId", file.remoteId);
        }
    }

    /**
     * Copies a private key from a content URI into imported-keys under the app's files directory
     * and returns the absolute path of the copy. The directory is owner-only and the file owner
     * read-write. Keys larger than 1 MiB, empty input, and input that does not start with a listed
     * PEM or OpenSSH header are rejected, and the copy is deleted.
     */
    public String importKey(Uri source) throws Exception {
        ensureOpen();
        requireContentUri(source);
        File dir = new File(context.getFilesDir(), "imported-keys");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw problem("Не удалось создать хранилище ключей.");
        }
        // Permissions are set on the directory and the file before any key bytes are written.
        Os.chmod(dir.getAbsolutePath(), 0700);
        // createTempFile picks a unique name, so repeated imports never overwrite each other.
        File dest = File.createTempFile("ssh-", ".key", dir);
        boolean ready = false;
        byte[] data = new byte[16 * 1024];
        byte[] header = new byte[128];
        try {
            Os.chmod(dest.getAbsolutePath(), 0600);
            try (InputStream input = resolver.openInputStream(source);
                 FileOutputStream output = new FileOutputStream(dest)) {
                if (input == null) throw problem("Не удалось открыть ключ.");
                int headerLength = 0;
                long total = 0;
                int count;
                while ((count = input.read(data)) != -1) {
                    if (count == 0) continue;
                    total += count;
                    // The limit is checked before each write, so at most 1 MiB plus one read ever
                    // reaches the file.
                    if (total > 1024 * 1024) {
                        throw problem("Размер SSH-ключа не должен превышать 1 МиБ.");
                    }
                    // Collects the first 128 bytes across reads. For example, reads of 100 and
                    // then 16384 bytes copy 100 and then 28.
                    int copy = Math.min(count, header.length - headerLength);
                    if (copy > 0) {
                        System.arraycopy(data, 0, header, headerLength, copy);
                        headerLength += copy;
                    }
                    output.write(data, 0, count);
                }
                // trim drops leading whitespace, so a key that starts with blank lines still
                // matches, and startsWith ignores whatever follows the header.
                String firstLine = new String(header, 0, headerLength, StandardCharsets.US_ASCII).trim();
                if (total == 0 || !isPrivateKeyHeader(firstLine)) {
                    throw problem("Выберите приватный SSH-ключ в формате OpenSSH или PEM.");
                }
                // Flushes the key to storage before its path is returned.
                output.getFD().sync();
            }
            ready = true;
            return dest.getAbsolutePath();
        } catch (Exception e) {
            throw safeFailure(e, "Не удалось импортировать SSH-ключ.");
        } finally {
            Arrays.fill(data, (byte) 0);
            Arrays.fill(header, (byte) 0);
            // On every failure the temporary file is removed, and both buffers are zeroed whatever
            // the outcome.
            if (!ready) dest.delete();
        }
    }

    /**
     * A Prepared entry counts as active even though no Job exists for it yet.
     */
    public boolean hasActive() {
        synchronized (lock) {
            if (!prepared.isEmpty()) return true;
            for (Job job : uploads.values()) if (job.active()) return true;
            for (Job job : downloads.values()) if (job.active()) return true;
            return false;
        }
    }

    /**
     * compareAndSet makes repeat calls return at once. Jobs are cancelled outside lock, and the
     * remote cancels for staged downloads are queued on the maintenance thread before its
     * shutdown, so they still run. shutdown lets running workers finish their own cleanup.
     */
    @Override
    public void close() {
        if (!closed.compareAndSet(false, true)) return;
        List<Job> active = new ArrayList<>();
        List<Prepared> staged;
        synchronized (lock) {
            for (Selection selection : selections.values()) selection.close();
            selections.clear();
            active.addAll(uploads.values());
            active.addAll(downloads.values());
            staged = new ArrayList<>(prepared.values());
            prepared.clear();
        }
        for (Job job : active) {
            try {
                cancel(job);
            } catch (Exception ignored) {}
        }
        maintenance.execute(() -> {
            for (Prepared file : staged) {
                remoteCancel("files.download.cancel", file.session, "downloadId", file.remoteId);
            }
        });
        maintenance.shutdown();
        workers.shutdown();
    }

    /**
     * Closes expired selections and drops expired Prepared entries under lock, then cancels those
     * downloads remotely outside lock so the RPC does not block other callers.
     */
    private void prune() {
        List<Prepared> expired = new ArrayList<>();
        synchronized (lock) {
            long now = SystemClock.elapsedRealtime();
            Iterator<Selection> selected = selections.values().iterator();
            while (selected.hasNext()) {
                Selection selection = selected.next();
                if (now - selection.created >= SELECTION_TTL) {
                    selected.remove();
                    selection.close();
                }
            }
            Iterator<Prepared> staged = prepared.values().iterator();
            while (staged.hasNext()) {
                Prepared file = staged.next();
                if (now - file.created >= PREPARED_TTL) {
                    staged.remove();
                    expired.add(file);
                }
            }
            trim(uploads);
            trim(downloads);
        }
        for (Prepared file : expired) {
            remoteCancel("files.download.cancel", file.session, "downloadId", file.remoteId);
        }
    }

    /**
     * Callers hold lock while calling this. Cancelling jobs still count as active until their
     * worker calls finish.
     */
    private void ensureCapacity() throws Exception {
        ensureOpen();
        trim(uploads);
        trim(downloads);
        int active = 0;
        for (Job job : uploads.values()) if (job.active()) active++;
        for (Job job : downloads.values()) if (job.active()) active++;
        if (active >= MAX_ACTIVE) throw problem("Одновременно можно передавать до " + MAX_ACTIVE + " файлов.");
    }

    /**
     * Removes terminal jobs older than one hour, and the oldest terminal ones while more than
     * MAX_HISTORY remain. For example, 102 recent terminal jobs lose the first two in insertion
     * order.
     */
    private static void trim(LinkedHashMap<String, Job> jobs) {
        long now = SystemClock.elapsedRealtime();
        int completed = 0;
        for (Job job : jobs.values()) if (!job.active()) completed++;
        Iterator<Job> iterator = jobs.values().iterator();
        while (iterator.hasNext()) {
            Job job = iterator.next();
            if (!job.active() && (completed > MAX_HISTORY || now - job.created >= 60 * 60 * 1000L)) {
                iterator.remove();
                completed--;
            }
        }
    }

    private Job job(Map<String, Job> jobs, String id) throws Exception {
        synchronized (lock) {
            Job job = jobs.get(id);
            if (job == null) throw problem("Передача не найдена.");
            return job;
        }
    }

    /**
     * Cancelling a job that is already terminal or cancelling only returns its snapshot. Otherwise
     * the queued skip wakes a thread waiting in conflictChoice, and the stream is closed outside
     * the monitor so a blocked transfer thread can fail quickly.
     */
    private JSONObject cancel(Job job) throws Exception {
        synchronized (job) {
            if (!terminal(job.state) && !"cancelling".equals(job.state)) {
                job.cancel.set(true);
                job.state = "cancelling";
                job.conflict = null;
                job.decisions.clear();
                job.decisions.offer(new Decision("skip", null, null));
            } else {
                return job.snapshot();
            }
        }
        closeQuietly(job.stream);
        return job.snapshot();
    }

    /**
     * A completed job reports bytes equal to total, even for an upload whose last progress update
     * was missed.
     */
    private static void finish(Job job, String state, String error) {
        synchronized (job) {
            job.state = state;
            job.error = error;
            job.conflict = null;
            if ("completed".equals(state)) job.bytes = job.total;
        }
    }

    private void remoteCancel(String operation, String session, String key, String id) {
        try {
            rpc.call(operation, object("sessionId", session, key, id));
        } catch (Exception ignored) {}
    }

    /**
     * Only document URIs can be deleted. Any other URI, or a provider error, returns false.
     */
    private boolean deletePartial(Uri target) {
        try {
            return DocumentsContract.isDocumentUri(context, target)
                    && DocumentsContract.deleteDocument(resolver, target);
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * With an fstat from selection time, the identity, size and mtime must match. If the change
     * time also matches on API 27 or later, that is accepted. Otherwise the file is re-read with
     * pread and hashed against the streamed digest. Without a stat it falls back to comparing the
     * provider's size and last-modified values.
     */
    private void verifySource(Selection selection, byte[] expected, Job job) throws Exception {
        if (selection.initialStat != null) {
            StructStat before = selection.initialStat;
            StructStat after = Os.fstat(selection.descriptor);
            if (!sameContentStat(before, after)) {
                throw problem("Исходный файл изменился во время загрузки. Повторите загрузку.");
            }
            // Below API 27 only whole-second change times exist, so the content is always
            // re-hashed there.
            if (Build.VERSION.SDK_INT < 27 || !sameChangeTime(before, after)) {
                MessageDigest afterDigest = MessageDigest.getInstance("SHA-256");
                byte[] buffer = new byte[CHUNK];
                try {
                    long offset = 0;
                    while (offset < selection.size) {
                        checkCancelled(job);
                        int count = (int) Math.min(CHUNK, selection.size - offset);
                        // pread reads at an absolute position and leaves the stream position
                        // alone.
                        int read = Os.pread(selection.descriptor, buffer, 0, count,
                                selection.startOffset + offset);
                        if (read <= 0) throw problem("Исходный файл изменился во время загрузки. Повторите загрузку.");
                        afterDigest.update(buffer, 0, read);
                        offset += read;
                    }
                    checkCancelled(job);
                    if (!MessageDigest.isEqual(expected, afterDigest.digest())
                            || !sameContentStat(before, Os.fstat(selection.descriptor))) {
                        throw problem("Исходный файл изменился во время загрузки. Повторите загрузку.");
                    }
                } finally {
                    Arrays.fill(buffer, (byte) 0);
                }
                return;
            }
        } else {
            try (Cursor cursor = resolver.query(selection.uri, null, null, null, null)) {
                if (cursor == null || !cursor.moveToFirst()) {
                    throw problem("Не удалось проверить исходный файл.");
                }
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                int modifiedIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED);
                // Size is compared only when the provider reports a non-negative value, and
                // modified only when both the original and current values are known.
                if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)
                        && cursor.getLong(sizeIndex) >= 0
                        && cursor.getLong(sizeIndex) != selection.size) {
                    throw problem("Размер исходного файла изменился. Повторите загрузку.");
                }
                if (selection.modified > 0 && modifiedIndex >= 0 && !cursor.isNull(modifiedIndex)
                        && cursor.getLong(modifiedIndex) != selection.modified) {
                    throw problem("Исходный файл изменился во время загрузки. Повторите загрузку.");
                }
            }
        }
    }

    /**
     * Compares device, inode, size and mtime, using nanosecond mtime on API 27 or later.
     */
    private static boolean sameContentStat(StructStat before, StructStat after) {
        boolean sameModified = before.st_mtime == after.st_mtime;
        if (Build.VERSION.SDK_INT >= 27) {
            sameModified = before.st_mtim.tv_sec == after.st_mtim.tv_sec
                    && before.st_mtim.tv_nsec == after.st_mtim.tv_nsec;
        }
        return before.st_dev == after.st_dev && before.st_ino == after.st_ino
                && before.st_size == after.st_size && sameModified;
    }

    /**
     * Uses nanosecond change time on API 27 or later and whole seconds before that.
     */
    private static boolean sameChangeTime(StructStat before, StructStat after) {
        if (Build.VERSION.SDK_INT >= 27) {
            return before.st_ctim.tv_sec == after.st_ctim.tv_sec
                    && before.st_ctim.tv_nsec == after.st_ctim.tv_nsec;
        }
        return before.st_ctime == after.st_ctime;
    }

    private void ensureOpen() throws Exception {
        if (closed.get()) throw problem("Передачи остановлены. Откройте приложение снова.");
    }

    private static void checkCancelled(Job job) throws Cancelled {
        if (job.cancel.get()) throw new Cancelled();
    }

    private static UserProblem problem(String message) {
        return new UserProblem(message);
    }

    private static Exception safeFailure(Exception source, String fallback) {
        return problem(safeMessage(source, fallback));
    }

    /**
     * Only UserProblem and RpcException messages from 1 to 4096 characters reach the user.
     * Anything else becomes the fallback.
     */
    private static String safeMessage(Exception source, String fallback) {
        if (source instanceof UserProblem || source instanceof RpcException) {
            String message = source.getMessage();
            if (message != null && !message.isEmpty() && message.length() <= 4096) return message;
        }
        return fallback;
    }

    private static String id() {
        return UUID.randomUUID().toString();
    }

    /**
     * Terminal states end a job. active, cancel and trim all rely on this one test.
     */
    private static boolean terminal(String state) {
        return "completed".equals(state) || "cancelled".equals(state) || "failed".equals(state);
    }

    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) try {
            closeable.close();
        } catch (Exception ignored) {}
    }

    private static void requireContentUri(Uri uri) throws Exception {
        if (uri == null || !"content".equals(uri.getScheme())) {
            throw problem("Выберите файл через системное меню Android.");
        }
    }

    private static void requireSize(long size) throws Exception {
        if (size < 0 || size > MAX_FILE) throw problem("Максимальный размер файла — 16 ГиБ.");
    }

    private static void requireSession(String session) throws Exception {
        // The session id is rejected when null, empty, longer than 128 characters, or containing a
        // NUL character.
        if (session == null || session.isEmpty() || session.length() > 128 || session.indexOf('\0') >= 0) {
            throw problem("Выберите открытую SSH-сессию.");
        }
    }

    /**
     * Rejects null, paths over 4096 characters, and paths containing NUL. It also requires a
     * leading slash when the path must be an absolute directory.
     */
    private static void requirePath(String path, boolean requireAbsoluteDirectory) throws Exception {
        if (path == null || path.length() > 4096 || path.indexOf('\0') >= 0
                || requireAbsoluteDirectory && !path.startsWith("/")) {
            throw problem("Выберите папку SSH-сессии.");
        }
    }

    /**
     * A missing field makes getString throw. An empty id or one over 128 characters is a bad
     * reply.
     */
    private static String requireId(JSONObject object, String field) throws Exception {
        String id = object.getString(field);
        if (id.isEmpty() || id.length() > 128) throw problem("Неверный ответ службы.");
        return id;
    }

    /**
     * Accepts only finite whole numbers from 0 to 16 GiB. For example, 2.0 yields 2 while 1.5, -1
     * or a string fail.
     */
    private static long exactLong(JSONObject object, String field) throws Exception {
        Object raw = object.get(field);
        if (!(raw instanceof Number)) throw problem("Неверный ответ службы.");
        Number number = (Number) raw;
        long value = number.longValue();
        if (!Double.isFinite(number.doubleValue()) || number.doubleValue() != value
                || value < 0 || value > MAX_FILE) {
            throw problem("Неверный ответ службы.");
        }
        return value;
    }

    /**
     * The 255-byte limit applies to UTF-8, so 128 two-byte Cyrillic letters, which make 256 bytes,
     * are rejected. Slashes, backslashes and control characters are also refused.
     */
    private static boolean validName(String name) {
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) return false;
        if (name.getBytes(StandardCharsets.UTF_8).length > 255) return false;
        for (int index = 0; index < name.length(); index++) {
            char character = name.charAt(index);
            if (character == '/' || character == '\\' || Character.isISOControl(character)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A read that returns zero falls back to a single-byte read, which blocks until data or end,
     * so the loop never spins.
     */
    private static void readExactly(InputStream input, byte[] buffer, int length) throws Exception {
        int offset = 0;
        while (offset < length) {
            int count = input.read(buffer, offset, length - offset);
            if (count < 0) throw problem("Файл изменён или недоступен во время загрузки.");
            if (count == 0) {
                int value = input.read();
                if (value < 0) throw problem("Файл изменён во время загрузки.");
                buffer[offset++] = (byte) value;
                continue;
            }
            offset += count;
        }
    }

    /**
     * Accepts exactly 64 hex digits in either case. Each pair becomes one byte, so "ab" yields
     * 0xAB.
     */
    private static byte[] hexDigest(String value) throws Exception {
        if (value.length() != 64) throw problem("Не получена контрольная сумма файла.");
        byte[] output = new byte[32];
        for (int index = 0; index < output.length; index++) {
            int high = Character.digit(value.charAt(index * 2), 16);
            int low = Character.digit(value.charAt(index * 2 + 1), 16);
            if (high < 0 || low < 0) throw problem("Неверная контрольная сумма файла.");
            output[index] = (byte) ((high << 4) | low);
        }
        return output;
    }

    /**
     * The line must begin with one of these exact BEGIN markers.
     */
    private static boolean isPrivateKeyHeader(String line) {
        for (String type : new String[] {
                "OPENSSH PRIVATE KEY", "RSA PRIVATE KEY", "EC PRIVATE KEY",
                "DSA PRIVATE KEY", "PRIVATE KEY", "ENCRYPTED PRIVATE KEY"}) {
            if (line.startsWith("-----BEGIN " + type + "-----")) return true;
        }
        return false;
    }

    /**
     * Signals a user cancel or a skip choice. Callers map it to the cancelled state with no error
     * message.
     */
    private static final class Cancelled extends Exception {
    }

    /**
     * Takes alternating key and value arguments. An odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    private static JSONObject object(Object... values) throws Exception {
        JSONObject result = new JSONObject();
        for (int index = 0; index < values.length; index += 2) {
            result.put((String) values[index], values[index + 1]);
        }
        return result;
    }
}
