package cloud.obneren.turtleshell;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * What the tests stand on: an SSH/SFTP server on 127.0.0.1 (user "alice", password "secret" or
 * clientKey) over the folder remote, RuntimeService made and bound as the system would, and a
 * document provider ("docs") over the folder documents that stands in for the system's pickers.
 */
final class TestHost implements AutoCloseable {
    final SshServer server = SshServer.setUpDefaultServer();
    final Path remote = Files.createTempDirectory("remote");
    final KeyPair clientKey;
    final RuntimeService service;
    static Path documents;

    TestHost() throws Exception {
        var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        clientKey = generator.generateKeyPair();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> "alice".equals(user) && key.equals(clientKey.getPublic()));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(remote));
        server.start();
        documents = Files.createTempDirectory("documents");
        Robolectric.buildContentProvider(Documents.class).create("docs");
        var app = RuntimeEnvironment.getApplication();
        service = Robolectric.setupService(RuntimeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RuntimeService.class), service.onBind(null));
    }

    int port() {
        return server.getPort();
    }

    String open() throws Exception {
        return service.request("session.open", new JSONObject().put("host", "127.0.0.1").put("port", port())
            .put("user", "alice").put("password", "secret")).getJSONObject("result").getString("id");
    }

    static Uri document(String name, byte[] data) throws Exception {
        Files.write(documents.resolve(name), data);
        return Uri.parse("content://docs/" + name);
    }

    /** Runs the main looper, its clock going on, until the condition holds, for at most 20 seconds. */
    static void await(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20_000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
    }

    private boolean closed;

    @Override public void close() throws Exception {
        if (closed) return;
        closed = true;
        service.onDestroy();
        server.stop(true);
    }

    public static final class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }

        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            var file = file(uri);
            var cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
            if (file.exists()) cursor.addRow(new Object[] {file.getName(), file.length()});
            return cursor;
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        private static File file(Uri uri) {
            return documents.resolve(uri.getLastPathSegment()).toFile();
        }

        @Override public String getType(Uri uri) { return "application/octet-stream"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
