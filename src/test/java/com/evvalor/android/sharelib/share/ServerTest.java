/*
 * Pins how Server.fromString splits colon-separated QR text into version, address, port, id, an
 * optional name and an optional secret. It also checks that null or too-short text gives null, and
 * that toString output parses back to the same fields.
 */
package com.evvalor.android.sharelib.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ServerTest {
    private static void assertServer(Server s, int version, String ip, int port, String id,
                                     String name, String secret) {
        assertEquals(version, s.version);
        assertEquals(ip, s.ip);
        assertEquals(port, s.port);
        assertEquals(id, s.qrCodeId);
        assertEquals(name, s.name);
        assertEquals(secret, s.qrCodeSecret);
    }

    @Test
    public void readsEachQrForm() {
        // In version 1 a missing name reads as null. In version 2 a single extra part is taken as
        // the secret, with an empty name, and a missing secret is an empty string.
        assertServer(Server.fromString("1:192.168.1.5:8080:abc"), 1, "192.168.1.5", 8080, "abc", null, "");
        assertServer(Server.fromString("1:192.168.1.5:8080:abc:Desk"), 1, "192.168.1.5", 8080, "abc", "Desk", "");
        assertServer(Server.fromString("2:192.168.1.5:8443:abc:S3cr+t="), 2, "192.168.1.5", 8443, "abc", "", "S3cr+t=");
        assertServer(Server.fromString("2:192.168.1.5:8443:abc:Desk:S3cr+t="), 2, "192.168.1.5", 8443, "abc", "Desk", "S3cr+t=");
    }

    @Test
    public void textWithTooFewPartsIsNoServer() {
        // Three parts, or no text at all, give null rather than an exception.
        assertNull(Server.fromString("1:192.168.1.5:8080"));
        assertNull(Server.fromString(null));
    }

    @Test
    public void storedFormReadsBackAsTheSameServer() {
        // ShareTarget stores servers with toString and reads them back with fromString.
        for (String qr : new String[]{"1:10.0.0.2:80:a", "1:10.0.0.2:80:a:Desk", "2:10.0.0.2:443:a:K", "2:10.0.0.2:443:a:Desk:K"}) {
            Server s = Server.fromString(qr);
            // Each field is compared on its own, so the round trip must keep null and empty names
            // apart.
            assertServer(Server.fromString(s.toString()), s.version, s.ip, s.port, s.qrCodeId, s.name, s.qrCodeSecret);
        }
    }
}
