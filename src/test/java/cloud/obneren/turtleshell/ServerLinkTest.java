package cloud.obneren.turtleshell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerLinkTest {
    private static final String LINK = "turtleshell://add-server?v=1&name=Home&user=alice&host=";

    @Test public void parsesEntriesWithDefaults() throws Exception {
        var entry = ServerLink.parse(Uri.parse(LINK + "example.org"));
        assertEquals("{\"name\":\"Home\",\"host\":\"example.org\",\"user\":\"alice\",\"port\":22,\"group\":\"Личные\"}",
            entry.toString());
        assertEquals("xn--e1afmkfd.xn--p1ai", ServerLink.parse(Uri.parse(LINK + "пример.рф.&port=2222")).getString("host"));
        assertEquals("2001:db8::1", ServerLink.parse(Uri.parse(LINK + "[2001:db8::1]&group=Work")).getString("host"));
    }

    @Test public void refusesBadLinks() {
        for (var link : new String[] {
                LINK + "example.org&port=0", LINK + "example.org&port=65536", LINK + "example.org&port=22x",
                LINK + "example.org&extra=1", LINK + "example.org&host=other.org", LINK + "exa%0Ample.org",
                "turtleshell://add-server?v=1&name=Home&user=-alice&host=example.org", LINK + "bad_host",
                LINK + "[1:2:3]", "turtleshell://add-server?v=2&name=Home&user=alice&host=example.org",
                "turtleshell://add-server?v=1&user=alice&host=example.org", "https://add-server?v=1"}) {
            try {
                ServerLink.parse(Uri.parse(link));
                fail(link);
            } catch (Exception expected) {
            }
        }
    }
}
