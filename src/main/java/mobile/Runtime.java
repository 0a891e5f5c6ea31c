/*
 * Wraps a native object held by a go.Seq reference number; requests and health checks cross as
 * strings through native methods.
 */
package mobile;

public final class Runtime implements go.Seq.Proxy {
  static { Mobile.touch(); }
  
  private final int refnum;
  
  /**
   * Adds a Go-side reference to this wrapper before handing its refnum out.
   */
  @Override public final int incRefnum() {
    go.Seq.incGoRef(refnum, this);
    return refnum;
  }
  
  Runtime(int refnum) { this.refnum = refnum; go.Seq.trackGoRef(refnum, this); }
  
  /**
   * Creates the native object first so that its refnum can then be tracked.
   */
  public Runtime() { this.refnum = __New(); go.Seq.trackGoRef(refnum, this); }
  
  @Override public boolean equals(Object o) {
    if (o == null || !(o instanceof Runtime)) {
      return false;
    }
    Runtime that = (Runtime)o;
    return true;
  }
  
  @Override public int hashCode() {
    return java.util.Arrays.hashCode(new Object[] {});
  }
  
  @Override public String toString() {
    StringBuilder b = new StringBuilder();
    b.append("Runtime").append("{");
    return b.append("}").toString();
  }
  
  public native String call(String method, String payload);
  
  public native void close();
  
  public native String health();
  
  
  private static native int __New();
}
