/*
 * Checks that AndroidKeyStore keeps a 32-byte key per account in the "vault_wrapped" shared
 * preferences, returns an empty array for an account with no key, fails authentication with
 * AEADBadTagException when one account's stored value is copied to another account, and rejects a
 * key of 31 bytes.
 */
package cloud.obneren.turtleshell;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidKeyStoreTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AndroidKeyStore store = new AndroidKeyStore(context);

    @Test public void keepsAndDeletesAccountKeys() throws Exception {
        var key = new byte[32];
        Arrays.fill(key, (byte) 7);
        assertEquals(0, store.get("alice").length);
        store.set("alice", key);
        assertArrayEquals(key, store.get("alice"));
        store.delete("alice");
        assertEquals(0, store.get("alice").length);
    }

    @Test public void refusesAValueCopiedUnderAnotherAccount() throws Exception {
        store.set("alice", new byte[32]);
        var preferences = context.getSharedPreferences("vault_wrapped", Context.MODE_PRIVATE);
        // commit writes synchronously, so the get that follows reads the copied value.
        preferences.edit().putString("bob", preferences.getString("alice", null)).commit();
        assertThrows(javax.crypto.AEADBadTagException.class, () -> store.get("bob"));
        // A 31-byte key is refused when it is set, not when it is read.
        assertThrows(IllegalArgumentException.class, () -> store.set("alice", new byte[31]));
    }
}
