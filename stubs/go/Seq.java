// Stand-in for gomobile's Java glue (go.Seq): the Go runtime behind it can't be had. The runtime's
// stand-in (host.SshRuntime) lives on the Java side under the proxy's refnum, so there is no Go-side
// reference count to keep: these calls only keep the members that mobile.Runtime calls.
package go;

public final class Seq {
    public interface Proxy {
        int incRefnum();
    }

    private Seq() {}

    public static void touch() {}

    public static void incGoRef(int refnum, Proxy proxy) {}

    public static void trackGoRef(int refnum, Proxy proxy) {}
}
