/*
 * Walks upward from the leaf, one link per round. For the newest certificate in the result it
 * first asks the trust root index for a trusted issuer. Only if there is none does it search the
 * rest of the sent chain for a certificate whose subject and signature match. The result is
 * therefore an ordered path with the leaf first. The walk stops at a self-signed trusted root or
 * at a trusted certificate with no further signer. It throws SSLPeerUnverifiedException when no
 * signer is found or the path grows too long.
 */
package c.f0.m;

import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import okhttp3.internal.tls.TrustRootIndex;

/**
 * Rebuilds a peer chain from the leaf up to a certificate held by the trust root index, ignoring
 * unrelated certificates the server sent.
 */
public final class BasicCertificateChainCleaner extends CertificateChainCleaner {
    /**
     * Source of trust anchors and the only state, so equality and hashing go through it.
     */
    private final TrustRootIndex trustRootIndex;

    public BasicCertificateChainCleaner(TrustRootIndex trustRootIndex) {
        this.trustRootIndex = trustRootIndex;
    }

    /**
     * Needs both a matching issuer/subject name and a valid signature; any verification failure
     * counts as "not signed by".
     */
    private boolean verifySignature(X509Certificate toVerify, X509Certificate signingCert) {
        if (!toVerify.getIssuerDN().equals(signingCert.getSubjectDN())) {
            return false;
        }
        try {
            toVerify.verify(signingCert.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    @Override // c.f0.m.CertificateChainCleaner
    public List<Certificate> clean(List<Certificate> chain, String hostname) throws SSLPeerUnverifiedException {
        // ArrayDeque copies the list, so removing used certificates never changes the caller's
        // list.
        Deque<Certificate> queue = new ArrayDeque<>(chain);
        List<Certificate> result = new ArrayList<>();
        // The leaf always stays first; an empty input chain throws here.
        result.add(queue.removeFirst());
        boolean foundTrustedCertificate = false;
        int signerCount = 0;
        while (true) {
            // At most 9 signers are appended before the chain is rejected as too long.
            if (signerCount >= 9) {
                break;
            }
            // Each round extends the path from its current top, which is the leaf on the first
            // round.
            X509Certificate toVerify = (X509Certificate) result.get(result.size() - 1);
            X509Certificate trustedCert = this.trustRootIndex.findByIssuerAndSignature(toVerify);
            if (trustedCert != null) {
                // Skips adding the trust anchor when the leaf itself is that anchor.
                if (result.size() > 1 || !toVerify.equals(trustedCert)) {
                    result.add(trustedCert);
                }
                // A self-signed trusted certificate ends the chain.
                if (verifySignature(trustedCert, trustedCert)) {
                    return result;
                }
                // A trusted certificate that is not self-signed is kept, but its signer is still
                // searched for; if none is found, the chain is accepted anyway.
                foundTrustedCertificate = true;
            } else {
                Iterator<Certificate> iterator = queue.iterator();
                while (true) {
                    if (!iterator.hasNext()) {
                        if (foundTrustedCertificate) {
                            return result;
                        }
                        throw new SSLPeerUnverifiedException("Failed to find a trusted cert that signed " + toVerify);
                    }
                    X509Certificate x509Certificate = (X509Certificate) iterator.next();
                    if (verifySignature(toVerify, x509Certificate)) {
                        // Removed so each sent certificate is used at most once.
                        iterator.remove();
                        result.add(x509Certificate);
                        break;
                    }
                }
            }
            // Trusted and sent signers both count, so the limit covers the whole path above the
            // leaf.
            signerCount++;
        }
        // Reached only after 9 signer rounds that never ended at a self-signed trusted
        // certificate.
        throw new SSLPeerUnverifiedException("Certificate chain too long: " + result);
    }

    @Override // java.lang.Object
    public boolean equals(Object other) {
        if (other == this) {
            return true;
        }
        // Cleaners hold no other state, so equal indexes make two cleaners interchangeable.
        return (other instanceof BasicCertificateChainCleaner) && ((BasicCertificateChainCleaner) other).trustRootIndex.equals(this.trustRootIndex);
    }

    @Override // java.lang.Object
    public int hashCode() {
        return this.trustRootIndex.hashCode();
    }
}
