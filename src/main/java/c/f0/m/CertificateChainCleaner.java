/*
 * Declares the chain-cleaning step and supplies a default that delegates to okhttp's own cleaner,
 * which the platform chooses. Callers get one type whichever implementation runs underneath.
 */
package c.f0.m;

import okhttp3.internal.platform.Platform;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public abstract class CertificateChainCleaner {
    public abstract List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException;

    /**
     * Which cleaner is used is decided by the okhttp Platform for the given trust manager.
     */
    public static CertificateChainCleaner get(X509TrustManager trustManager) {
        final okhttp3.internal.tls.CertificateChainCleaner cleaner = Platform.get().buildCertificateChainCleaner(trustManager);
        // The platform cleaner is built once per call to get and captured here; each clean call on
        // the returned object forwards to it unchanged.
        return new CertificateChainCleaner() {
            @Override
            public List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException {
                return cleaner.clean(chain, hostname);
            }
        };
    }

    public CertificateChainCleaner() {
    }
}
