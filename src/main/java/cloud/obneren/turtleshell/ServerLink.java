package cloud.obneren.turtleshell;

import android.net.Uri;

/** Parses a turtleshell://add-server link into a server entry. */
final class ServerLink {
    static org.json.JSONObject parse(Uri uri) throws Exception {
        // The whole link is capped at 4096 UTF-8 bytes and must have an empty path and no
        // fragment.
        if (uri.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8).length > 4096
            || !"turtleshell".equals(uri.getScheme()) || !"add-server".equals(uri.getEncodedAuthority())
            || !"".equals(uri.getPath()) || uri.getFragment() != null) throw new Exception("Invalid server link");
        var allowed = new java.util.HashSet<>(java.util.Arrays.asList("v", "name", "host", "port", "user", "group"));
        for (var name : uri.getQueryParameterNames()) {
            // Each parameter must be known and appear once; two host values fail here.
            if (!allowed.contains(name) || uri.getQueryParameters(name).size() != 1)
                throw new Exception("Invalid parameter");
        }
        if (!"1".equals(uri.getQueryParameter("v"))) throw new Exception("Invalid version");
        var name = text(uri, "name", 80, null);
        var host = text(uri, "host", 253, null);
        var user = text(uri, "user", 64, null);
        // group alone has a default, applied only when the parameter is absent.
        var group = text(uri, "group", 64, "Личные");
        // The user must start with a letter or underscore and may end with one $.
        if (!user.matches("[a-zA-Z_][a-zA-Z0-9_.@-]*[$]?")) throw new Exception("Invalid SSH user");
        if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
        // A colon means IPv6: only hex digits, colons and dots are allowed, plus either "::" or
        // exactly seven colons, so 2001:db8:0:0:0:0:0:1 passes.
        if (host.contains(":")) {
            if (!host.matches("[0-9a-fA-F:.]+") || !(host.contains("::")
                    || host.chars().filter(c -> c == ':').count() == 7))
                throw new Exception("Invalid IPv6");
        } else {
            // Non-IPv6 hosts become ASCII via IDN and are lowercased, with one trailing dot
            // dropped: "Example.COM." becomes "example.com".
            host = java.net.IDN.toASCII(host, java.net.IDN.USE_STD3_ASCII_RULES).toLowerCase(java.util.Locale.ROOT);
            if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
            if (!host.matches("[a-z0-9][a-z0-9.-]*") || host.contains(".."))
                throw new Exception("Invalid host");
        }
        var portText = uri.getQueryParameter("port");
        // At most five digits keeps parseInt from overflowing; 0 or 99999 then fail the range
        // check, and an absent port means 22.
        if (portText != null && !portText.matches("[0-9]{1,5}")) throw new Exception("Invalid port");
        int port = portText == null ? 22 : Integer.parseInt(portText);
        if (port < 1 || port > 65535) throw new Exception("Invalid port");
        return new org.json.JSONObject().put("name", name).put("host", host)
            .put("user", user).put("port", port).put("group", group);
    }

    /**
     * Returns the trimmed value; the byte limit and emptiness check apply after trimming, so "   "
     * is rejected rather than replaced by the fallback.
     */
    private static String text(Uri uri, String name, int maxBytes, String fallback) throws Exception {
        var raw = uri.getQueryParameter(name);
        var value = (raw == null ? fallback : raw);
        if (value == null) throw new Exception("Missing parameter");
        value = value.trim();
        if (value.isEmpty() || value.getBytes(java.nio.charset.StandardCharsets.UTF_8).length > maxBytes
                || value.codePoints().anyMatch(Character::isISOControl)) throw new Exception("Invalid parameter");
        return value;
    }
}
