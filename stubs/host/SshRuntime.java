// Stand-in for the Go runtime behind mobile.Runtime (its native library can't be had). It answers
// call(method, json) with the envelope RuntimeService reads, {"result": …} or
// {"error": {"code", "message", "details"}}, over real SSH sessions and SFTP (Apache MINA SSHD).
package host;

import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.FileKeyPairProvider;
import org.apache.sshd.sftp.client.SftpClient;
import org.apache.sshd.sftp.client.SftpClientFactory;
import org.apache.sshd.sftp.common.SftpConstants;
import org.apache.sshd.sftp.common.SftpException;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SshRuntime {
    private static final Map<Integer, SshRuntime> RUNTIMES = new ConcurrentHashMap<>();
    private static final AtomicInteger NEXT = new AtomicInteger(1);
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    private static final int BLOCK = 256 * 1024;

    private final SshClient client = SshClient.setUpDefaultClient();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    private static final class Session {
        final String id = UUID.randomUUID().toString();
        final String host;
        final int port;
        final String user;
        final ClientSession ssh;
        final Map<String, Upload> uploads = new ConcurrentHashMap<>();
        final Map<String, Download> downloads = new ConcurrentHashMap<>();
        private SftpClient sftp;

        Session(String host, int port, String user, ClientSession ssh) {
            this.host = host;
            this.port = port;
            this.user = user;
            this.ssh = ssh;
        }

        SftpClient sftp() throws Exception {
            if (sftp == null) sftp = SftpClientFactory.instance().createSftpClient(ssh);
            return sftp;
        }
    }

    private static final class Upload {
        final String directory;
        final String part;
        final SftpClient.CloseableHandle handle;
        long bytes;

        Upload(String directory, String part, SftpClient.CloseableHandle handle) {
            this.directory = directory;
            this.part = part;
            this.handle = handle;
        }
    }

    private static final class Download {
        final SftpClient.CloseableHandle handle;
        final long size;
        final MessageDigest digest;
        long next;

        Download(SftpClient.CloseableHandle handle, long size) throws Exception {
            this.handle = handle;
            this.size = size;
            this.digest = MessageDigest.getInstance("SHA-256");
        }
    }

    /** An error in the runtime's own shape: a code, a message a user can read, details. */
    private static final class Failure extends Exception {
        final String code;
        final JSONObject details;

        Failure(String code, String message, JSONObject details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    private SshRuntime() {
        client.start();
    }

    /** Makes a runtime and returns the refnum that mobile.Runtime holds for it. */
    public static int create(String dataDir, mobile.KeyStore keyStore) {
        new java.io.File(dataDir).mkdirs();
        int refnum = NEXT.getAndIncrement();
        RUNTIMES.put(refnum, new SshRuntime());
        return refnum;
    }

    static SshRuntime of(int refnum) {
        var runtime = RUNTIMES.get(refnum);
        if (runtime == null) throw new IllegalStateException("Runtime is closed");
        return runtime;
    }

    public String call(String method, String payload) {
        try {
            var params = new JSONObject(payload);
            Object result = method.startsWith("files.") ? files(method, params) : switch (method) {
                case "session.open" -> open(params);
                case "session.list" -> list();
                case "session.close" -> closeSession(params);
                default -> throw new Failure("UNKNOWN_METHOD", "Неизвестная операция: " + method, null);
            };
            return new JSONObject().put("result", result).toString();
        } catch (Exception e) {
            var failure = e instanceof Failure ? (Failure) e : translate(e);
            try {
                var error = new JSONObject().put("code", failure.code).put("message", failure.getMessage());
                if (failure.details != null) error.put("details", failure.details);
                return new JSONObject().put("error", error).toString();
            } catch (Exception never) {
                throw new IllegalStateException(never);
            }
        }
    }

    public void close() {
        RUNTIMES.values().remove(this);
        for (var session : sessions.values()) closeQuietly(session);
        sessions.clear();
        client.stop();
    }

    private JSONObject open(JSONObject params) throws Exception {
        var host = params.getString("host");
        int port = params.optInt("port", 22);
        var user = params.getString("user");
        var password = params.optString("password", "");
        var keyPath = params.optString("keyPath", "");
        ClientSession ssh;
        try {
            ssh = client.connect(user, host, port).verify(TIMEOUT).getSession();
        } catch (Exception e) {
            if (cause(e, java.net.UnknownHostException.class) || cause(e, java.nio.channels.UnresolvedAddressException.class))
                throw new Failure("HOST_NOT_FOUND", "Сервер " + host + " не найден.", null);
            throw new Failure("CONNECT_FAILED", "Не удалось подключиться к " + host + ":" + port + ".", null);
        }
        try {
            if (!password.isEmpty()) ssh.addPasswordIdentity(password);
            if (!keyPath.isEmpty()) {
                try {
                    for (var key : new FileKeyPairProvider(Paths.get(keyPath)).loadKeys(ssh)) ssh.addPublicKeyIdentity(key);
                } catch (Exception e) {
                    throw new Failure("KEY_INVALID", "Не удалось прочитать SSH-ключ.", null);
                }
            }
            try {
                ssh.auth().verify(TIMEOUT);
            } catch (Exception e) {
                throw new Failure("AUTH_FAILED", "Не удалось войти: неверный пароль или ключ.", null);
            }
        } catch (Exception e) {
            ssh.close(true);
            throw e;
        }
        var session = new Session(host, port, user, ssh);
        sessions.put(session.id, session);
        return new JSONObject().put("id", session.id);
    }

    private JSONArray list() throws Exception {
        var result = new JSONArray();
        for (var session : sessions.values()) {
            result.put(new JSONObject().put("id", session.id).put("host", session.host)
                .put("port", session.port).put("user", session.user));
        }
        return result;
    }

    private JSONObject closeSession(JSONObject params) throws Exception {
        closeQuietly(session(params.getString("sessionId")));
        sessions.remove(params.getString("sessionId"));
        return new JSONObject();
    }

    private JSONObject files(String method, JSONObject params) throws Exception {
        var session = session(params.getString("sessionId"));
        // The session's one SFTP channel takes one request at a time.
        synchronized (session) {
            return switch (method) {
                case "files.upload.begin" -> uploadBegin(session, params);
                case "files.upload.chunk" -> uploadChunk(session, params);
                case "files.upload.commit" -> uploadCommit(session, params);
                case "files.upload.cancel" -> uploadCancel(session, params);
                case "files.download.begin" -> downloadBegin(session, params);
                case "files.download.read" -> downloadRead(session, params);
                case "files.download.cancel" -> downloadCancel(session, params);
                default -> throw new Failure("UNKNOWN_METHOD", "Неизвестная операция: " + method, null);
            };
        }
    }

    private JSONObject uploadBegin(Session session, JSONObject params) throws Exception {
        var directory = params.getString("path");
        var name = params.getString("name");
        requireAbsent(session, directory, name, params.optString("overwriteRevision", ""));
        var id = UUID.randomUUID().toString();
        var part = join(directory, "." + id + ".part");
        var handle = session.sftp().open(part, SftpClient.OpenMode.Write, SftpClient.OpenMode.Create,
            SftpClient.OpenMode.Truncate);
        session.uploads.put(id, new Upload(directory, part, handle));
        return new JSONObject().put("uploadId", id);
    }

    private JSONObject uploadChunk(Session session, JSONObject params) throws Exception {
        var upload = upload(session, params.getString("uploadId"));
        if (params.getLong("offset") != upload.bytes)
            throw new Failure("BAD_OFFSET", "Блок файла пришёл не по порядку.", null);
        var data = Base64.getDecoder().decode(params.getString("data"));
        session.sftp().write(upload.handle, upload.bytes, data, 0, data.length);
        upload.bytes += data.length;
        return new JSONObject().put("bytes", upload.bytes);
    }

    private JSONObject uploadCommit(Session session, JSONObject params) throws Exception {
        var upload = upload(session, params.getString("uploadId"));
        var name = params.getString("name");
        requireAbsent(session, upload.directory, name, params.optString("overwriteRevision", ""));
        var target = join(upload.directory, name);
        var sftp = session.sftp();
        upload.handle.close();
        // requireAbsent let through only a missing file or the regular file the user chose to replace.
        if (attributes(sftp, target) != null) sftp.remove(target);
        sftp.rename(upload.part, target);
        session.uploads.remove(params.getString("uploadId"));
        return new JSONObject();
    }

    private JSONObject uploadCancel(Session session, JSONObject params) throws Exception {
        var upload = session.uploads.remove(params.getString("uploadId"));
        if (upload != null) {
            closeQuietly(upload.handle);
            try {
                session.sftp().remove(upload.part);
            } catch (Exception ignored) {}
        }
        return new JSONObject();
    }

    private JSONObject downloadBegin(Session session, JSONObject params) throws Exception {
        if (!params.optString("archiveId", "").isEmpty())
            throw new Failure("UNSUPPORTED", "Скачивание архивом не поддерживается.", null);
        var path = params.getString("path");
        var sftp = session.sftp();
        var attributes = attributes(sftp, path);
        if (attributes == null) throw new Failure("NOT_FOUND", "Файл " + path + " не найден.", null);
        if (!attributes.isRegularFile()) throw new Failure("NOT_A_FILE", "Скачать можно только обычный файл.", null);
        var id = UUID.randomUUID().toString();
        session.downloads.put(id, new Download(sftp.open(path, SftpClient.OpenMode.Read), attributes.getSize()));
        var name = path.substring(path.lastIndexOf('/') + 1);
        return new JSONObject().put("downloadId", id).put("name", name).put("size", attributes.getSize());
    }

    private JSONObject downloadRead(Session session, JSONObject params) throws Exception {
        var download = session.downloads.get(params.getString("downloadId"));
        if (download == null) throw new Failure("NOT_FOUND", "Скачивание не найдено.", null);
        long offset = params.getLong("offset");
        if (offset != download.next) throw new Failure("BAD_OFFSET", "Блок файла запрошен не по порядку.", null);
        var data = new byte[(int) Math.min(BLOCK, download.size - offset)];
        int length = 0;
        boolean ended = false;
        while (length < data.length) {
            int count = session.sftp().read(download.handle, offset + length, data, length, data.length - length);
            if (count < 0) {
                ended = true;
                break;
            }
            length += count;
        }
        download.digest.update(data, 0, length);
        download.next = offset + length;
        boolean eof = ended || download.next == download.size;
        var result = new JSONObject().put("data", Base64.getEncoder().encodeToString(java.util.Arrays.copyOf(data, length)))
            .put("offset", offset).put("bytes", length).put("nextOffset", download.next).put("eof", eof);
        if (eof) result.put("sha256", HexFormat.of().formatHex(download.digest.digest()));
        return result;
    }

    private JSONObject downloadCancel(Session session, JSONObject params) throws Exception {
        var download = session.downloads.remove(params.getString("downloadId"));
        if (download != null) closeQuietly(download.handle);
        return new JSONObject();
    }

    /** An existing directory/name conflicts unless it is a regular file whose revision is expected. */
    private static void requireAbsent(Session session, String directory, String name, String expected) throws Exception {
        var attributes = attributes(session.sftp(), join(directory, name));
        if (attributes == null) return;
        var revision = attributes.getSize() + ":" + attributes.getModifyTime().toMillis();
        if (attributes.isRegularFile() && revision.equals(expected)) return;
        var details = new JSONObject().put("name", name).put("size", attributes.getSize())
            .put("modified", attributes.getModifyTime().toMillis()).put("revision", revision)
            .put("canReplace", attributes.isRegularFile())
            .put("reason", attributes.isRegularFile() ? "Файл с таким именем уже есть." : "С таким именем уже есть папка.");
        throw new Failure("UPLOAD_CONFLICT", "«" + name + "» уже есть в этой папке.", details);
    }

    private static SftpClient.Attributes attributes(SftpClient sftp, String path) throws Exception {
        try {
            return sftp.stat(path);
        } catch (SftpException e) {
            if (e.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) return null;
            throw e;
        }
    }

    private Session session(String id) throws Failure {
        var session = sessions.get(id);
        if (session == null) throw new Failure("SESSION_NOT_FOUND", "SSH-сессия закрыта. Подключитесь снова.", null);
        return session;
    }

    private static Upload upload(Session session, String id) throws Failure {
        var upload = session.uploads.get(id);
        if (upload == null) throw new Failure("NOT_FOUND", "Загрузка не найдена.", null);
        return upload;
    }

    private static String join(String directory, String name) {
        return directory.endsWith("/") ? directory + name : directory + "/" + name;
    }

    private static boolean cause(Throwable error, Class<?> type) {
        for (var current = error; current != null; current = current.getCause()) if (type.isInstance(current)) return true;
        return false;
    }

    private static Failure translate(Exception error) {
        if (error instanceof SftpException) {
            var sftp = (SftpException) error;
            if (sftp.getStatus() == SftpConstants.SSH_FX_NO_SUCH_FILE) return new Failure("NOT_FOUND", "Файл или папка не найдены.", null);
            if (sftp.getStatus() == SftpConstants.SSH_FX_PERMISSION_DENIED) return new Failure("PERMISSION_DENIED", "Нет доступа.", null);
        }
        if (error instanceof org.json.JSONException) return new Failure("INVALID_ARGUMENT", "Неверный запрос.", null);
        return new Failure("IO_ERROR", "Ошибка SSH: " + error.getMessage(), null);
    }

    private static void closeQuietly(Session session) {
        try {
            if (session.sftp != null) session.sftp.close();
        } catch (Exception ignored) {}
        session.ssh.close(true);
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        try {
            closeable.close();
        } catch (Exception ignored) {}
    }
}
