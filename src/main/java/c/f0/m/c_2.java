package c.f0.m;

import c.f0.k.f;

import java.security.cert.Certificate;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.X509TrustManager;

public abstract class c_2 {
    public abstract List<Certificate> a(List<Certificate> list, String str) throws SSLPeerUnverifiedException;

    /**
     * Which cleaner is used is decided by f.i() for the given trust manager.
     */
    public static c_2 b(X509TrustManager trustManager) {
        return f.i().c(trustManager);
    }

    public c_2() {
    }
}
