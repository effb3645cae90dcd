/*
 * Parses a fixed self-signed PEM certificate with the standard X.509 CertificateFactory and checks
 * which hosts the verifier accepts for it. IP literals must equal an IP entry exactly. Names are
 * matched against DNS entries without regard to case. verifyHostname is also called directly to
 * check a wildcard pattern.
 */
package c.f0.m;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

/** The hostname verifier over a self-signed certificate with SANs IP 127.0.0.1 and DNS localhost. */
public class OkHostnameVerifierTest {
    /**
     * PEM is base64 text between ASCII armour lines, so the US-ASCII bytes taken below are the
     * whole certificate.
     */
    private static final String PEM = "-----BEGIN CERTIFICATE-----\n"
            + "MIIBXDCCAQOgAwIBAgIIaBzejAvmCoYwCgYIKoZIzj0EAwIwFDESMBAGA1UEAxMJ\n"
            + "bG9jYWxob3N0MCAXDTI2MTIxNjAwMzcxNFoYDzIxMjYxMTIyMDAzNzE0WjAUMRIw\n"
            + "EAYDVQQDEwlsb2NhbGhvc3QwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAASR6vh6\n"
            + "fwmiKmwPfskSl9HBqyvBkBeugCgz+oQ52JY32DUbFJw3mm5JrH/7QfmoplLt99Je\n"
            + "vhJea4zN5oa+KssFoz0wOzAdBgNVHQ4EFgQUFZ4515uFQWle1+xUj7kDC9k0+uQw\n"
            + "GgYDVR0RBBMwEYcEfwAAAYIJbG9jYWxob3N0MAoGCCqGSM49BAMCA0cAMEQCH17L\n"
            + "/F7JC/dTjhFc74Jskp6VYjCdQAHK+34j5VvEHtACIQCMUeBNW46FG594Z9mzB6bK\n"
            + "g6Lc2CeNyRp+7x53HdHIkQ==\n"
            + "-----END CERTIFICATE-----\n";

    @Test
    public void matchesIpAddressesOnlyAgainstIpNamesAndHostsAgainstDnsNames() throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(PEM.getBytes(StandardCharsets.US_ASCII)));
        assertTrue(OkHostnameVerifier.INSTANCE.verify("127.0.0.1", cert));
        assertFalse(OkHostnameVerifier.INSTANCE.verify("127.0.0.2", cert));
        // Mixed case still matches localhost, so DNS names are compared ignoring case.
        assertTrue(OkHostnameVerifier.INSTANCE.verify("LocalHost", cert));
        // The certificate names no such host, so verification fails.
        assertFalse(OkHostnameVerifier.INSTANCE.verify("example.com", cert));
        // a wildcard covers exactly one label
        assertTrue(OkHostnameVerifier.INSTANCE.verifyHostname("a.x.com", "*.x.com"));
        // Here the * would have to match "a.b", which contains a dot.
        assertFalse(OkHostnameVerifier.INSTANCE.verifyHostname("a.b.x.com", "*.x.com"));
    }
}
