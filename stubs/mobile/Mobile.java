// Stand-in for gomobile's generated mobile.Mobile: new_ makes the Java stand-in of the Go runtime
// (host.SshRuntime) and hands back a mobile.Runtime whose natives host.RuntimeShadow serves.
package mobile;

public abstract class Mobile {
    static { go.Seq.touch(); }

    private Mobile() {}

    public static void touch() {}

    public static Runtime new_(String dataDir, KeyStore keyStore) throws Exception {
        return new Runtime(host.SshRuntime.create(dataDir, keyStore));
    }
}
