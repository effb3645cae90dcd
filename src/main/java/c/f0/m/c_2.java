package c.f0.m;

import okhttp3.internal.platform.Platform;
import okhttp3.internal.tls.CertificateChainCleaner;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public abstract class c_2 {
    public abstract List<Certificate> a(List<Certificate> list, String str) throws SSLPeerUnverifiedException;

    /**
     * Which cleaner is used is decided by the okhttp Platform for the given trust manager.
     */
    public static c_2 b(X509TrustManager trustManager) {
        final CertificateChainCleaner cleaner = Platform.get().buildCertificateChainCleaner(trustManager);
        return new c_2() {
            @Override
            public List<Certificate> a(List<Certificate> list, String str) throws SSLPeerUnverifiedException {
                return cleaner.clean(list, str);
            }
        };
    }

    public c_2() {
    }
}
