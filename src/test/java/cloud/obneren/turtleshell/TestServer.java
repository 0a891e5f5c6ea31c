package cloud.obneren.turtleshell;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/** An SSH and SFTP server on 127.0.0.1 for the tests: user "alice", password "secret" or the client key. */
final class TestServer implements AutoCloseable {
    final SshServer server = SshServer.setUpDefaultServer();
    final Path root;
    final KeyPair clientKey;

    TestServer() throws Exception {
        root = Files.createTempDirectory("sftp-root");
        var generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        clientKey = generator.generateKeyPair();
        server.setHost("127.0.0.1");
        server.setPort(0);
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        server.setPasswordAuthenticator((user, password, session) -> "alice".equals(user) && "secret".equals(password));
        server.setPublickeyAuthenticator((user, key, session) -> "alice".equals(user) && key.equals(clientKey.getPublic()));
        server.setSubsystemFactories(List.of(new SftpSubsystemFactory()));
        server.setFileSystemFactory(new VirtualFileSystemFactory(root));
        server.start();
    }

    int port() {
        return server.getPort();
    }

    @Override public void close() throws Exception {
        server.stop(true);
    }
}
