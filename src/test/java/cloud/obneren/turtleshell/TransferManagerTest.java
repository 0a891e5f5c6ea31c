package cloud.obneren.turtleshell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.apache.sshd.common.config.keys.writer.openssh.OpenSSHKeyPairResourceWriter;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TransferManagerTest {
    private final TestHost host = new TestHost();
    private final TransferManager transfers = host.service.transfers();
    private final String session = host.open();

    public TransferManagerTest() throws Exception {}

    @After public void stop() throws Exception {
        host.close();
    }

    private static byte[] bytes(int size, int seed) {
        var data = new byte[size];
        new Random(seed).nextBytes(data);
        return data;
    }

    private JSONObject upload(String name, byte[] data) throws Exception {
        var selection = transfers.selectedUploads(List.of(TestHost.document(name, data)));
        return transfers.startUpload(selection.getJSONObject(0).getString("id"), session, "/");
    }

    private JSONObject awaitUpload(JSONObject job, String state) throws Exception {
        var id = job.getString("id");
        TestHost.await(() -> {
            try {
                return transfers.uploadStatus(id).getString("state").equals(state);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return transfers.uploadStatus(id);
    }

    @Test public void uploadsPickedFilesByteExact() throws Exception {
        var first = bytes(600_000, 1);
        var second = bytes(10, 2);
        var selection = transfers.selectedUploads(List.of(TestHost.document("one.bin", first), TestHost.document("two.bin", second)));
        for (int index = 0; index < 2; index++)
            awaitUpload(transfers.startUpload(selection.getJSONObject(index).getString("id"), session, "/"), "completed");
        assertArrayEquals(first, Files.readAllBytes(host.remote.resolve("one.bin")));
        assertArrayEquals(second, Files.readAllBytes(host.remote.resolve("two.bin")));
        assertFalse(transfers.hasActive());
    }

    @Test public void resolvesConflictsByReplaceRenameSkipAndCancel() throws Exception {
        Files.write(host.remote.resolve("a.txt"), "old".getBytes());
        var job = awaitUpload(upload("a.txt", "new".getBytes()), "conflict");
        assertTrue(job.getJSONObject("conflict").getBoolean("canReplace"));
        transfers.uploadResolve(job.getString("id"), "replace", null);
        awaitUpload(job, "completed");
        assertEquals("new", Files.readString(host.remote.resolve("a.txt")));

        job = awaitUpload(upload("a.txt", "renamed".getBytes()), "conflict");
        transfers.uploadResolve(job.getString("id"), "rename", "b.txt");
        awaitUpload(job, "completed");
        assertEquals("renamed", Files.readString(host.remote.resolve("b.txt")));

        job = awaitUpload(upload("a.txt", "skipped".getBytes()), "conflict");
        transfers.uploadResolve(job.getString("id"), "skip", null);
        awaitUpload(job, "cancelled");

        Files.createDirectory(host.remote.resolve("dir"));
        job = awaitUpload(upload("dir", "x".getBytes()), "conflict");
        assertFalse(job.getJSONObject("conflict").getBoolean("canReplace"));
        try {
            transfers.uploadResolve(job.getString("id"), "replace", null);
            fail();
        } catch (Exception expected) {
        }
        transfers.uploadCancel(job.getString("id"));
        awaitUpload(job, "cancelled");
        assertEquals("new", Files.readString(host.remote.resolve("a.txt")));
        assertEquals(List.of("a.txt", "b.txt", "dir"), Files.list(host.remote).map(path -> path.getFileName().toString()).sorted().toList());
    }

    @Test public void discardClosesSelections() throws Exception {
        var selection = transfers.selectedUploads(List.of(TestHost.document("c.bin", bytes(5, 3))));
        transfers.discard(new JSONArray().put(selection.getJSONObject(0).getString("id")));
        try {
            transfers.startUpload(selection.getJSONObject(0).getString("id"), session, "/");
            fail();
        } catch (Exception e) {
            assertEquals("Выберите файл заново.", e.getMessage());
        }
    }

    private JSONObject download(TransferManager manager, byte[] data, Uri target) throws Exception {
        Files.write(host.remote.resolve("remote.bin"), data);
        var file = manager.prepareDownload(new JSONObject().put("sessionId", session).put("path", "/remote.bin"));
        var id = manager.startDownload(file, target).getString("id");
        TestHost.await(() -> {
            try {
                return !manager.downloadStatus(id).getString("state").equals("downloading");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return manager.downloadStatus(id);
    }

    @Test public void downloadsToThePickedTarget() throws Exception {
        var data = bytes(600_000, 4);
        assertEquals("completed", download(transfers, data, TestHost.document("out.bin", new byte[0])).getString("state"));
        assertArrayEquals(data, Files.readAllBytes(TestHost.documents.resolve("out.bin")));
        var file = transfers.prepareDownload(new JSONObject().put("sessionId", session).put("path", "/remote.bin"));
        assertTrue(transfers.hasActive());
        transfers.cancelPreparedDownload(file);
        assertFalse(transfers.hasActive());
    }

    @Test public void refusesABlockOrChecksumThatDoesNotMatch() throws Exception {
        for (var field : new String[] {"offset", "sha256"}) {
            // The runtime's replies pass through as RuntimeService hands them on, one field altered.
            var tampered = new TransferManager(RuntimeEnvironment.getApplication(), (method, params) -> {
                var result = host.service.request(method, params).getJSONObject("result");
                return method.equals("files.download.read") && result.has(field) ? result.put(field, field.equals("offset") ? 1 : "00".repeat(32)) : result;
            });
            var job = download(tampered, bytes(1000, 5), TestHost.document("bad.bin", new byte[0]));
            assertEquals("failed", job.getString("state"));
            assertTrue(job.getString("error"), job.getString("error").startsWith(field.equals("offset")
                ? "Служба вернула повреждённый блок файла." : "Контрольная сумма файла не совпала."));
            tampered.close();
        }
    }

    @Test public void importsPrivateKeysAndRefusesOtherFiles() throws Exception {
        var openssh = new ByteArrayOutputStream();
        OpenSSHKeyPairResourceWriter.INSTANCE.writePrivateKey(host.clientKey, "test", null, openssh);
        for (var key : new byte[][] {openssh.toByteArray(), "\n-----BEGIN RSA PRIVATE KEY-----\nAAAA\n".getBytes()}) {
            var path = transfers.importKey(TestHost.document("id_key", key));
            assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), "imported-keys"), new File(path).getParentFile());
            assertArrayEquals(key, Files.readAllBytes(new File(path).toPath()));
        }
        try {
            transfers.importKey(TestHost.document("notes.txt", "hello".getBytes()));
            fail();
        } catch (Exception e) {
            assertEquals("Выберите приватный SSH-ключ в формате OpenSSH или PEM.", e.getMessage());
        }
        assertEquals(2, new File(RuntimeEnvironment.getApplication().getFilesDir(), "imported-keys").list().length);
    }
}
