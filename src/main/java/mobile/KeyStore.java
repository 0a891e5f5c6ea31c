/*
 * Stores, fetches and deletes byte arrays by string id; each call may throw.
 */
package mobile;

public interface KeyStore {
  public void delete(String id) throws Exception;
  public byte[] get(String id) throws Exception;
  public void set(String id, byte[] data) throws Exception;
}
