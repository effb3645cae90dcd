/*
 * Checks whether a server certificate is valid for the host the connection was made to. The
 * session entry point takes the peer's leaf certificate and classifies the host as an IP literal
 * or a name. The host is then compared only against the matching kind of subject alternative name
 * read by getSubjectAltNames. Name matching lowercases and dot-terminates both sides, then allows
 * either an exact match or a single leading wildcard label. The subject's common name is never
 * consulted.
 */
package c.f0.m;

import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

public final class OkHostnameVerifier implements HostnameVerifier {
    /**
     * Single shared instance; the private constructor prevents any other, and the class holds no
     * state.
     */
    public static final OkHostnameVerifier INSTANCE = new OkHostnameVerifier();

    private OkHostnameVerifier() {
    }

    /**
     * IP address names (GeneralName tag 7) come before DNS names (tag 2).
     */
    public static List<String> allSubjectAltNames(X509Certificate certificate) {
        List<String> altIpaNames = getSubjectAltNames(certificate, 7);
        List<String> altDnsNames = getSubjectAltNames(certificate, 2);
        List<String> result = new ArrayList<>(altIpaNames.size() + altDnsNames.size());
        result.addAll(altIpaNames);
        result.addAll(altDnsNames);
        return result;
    }

    /**
     * Returns an empty list when the certificate has no SAN extension or it fails to parse.
     * Entries shorter than two elements, or with a null type or value, are skipped.
     */
    private static List<String> getSubjectAltNames(X509Certificate certificate, int type) {
        List<String> result = new ArrayList<>();
        try {
            Collection<?> subjectAltNames = certificate.getSubjectAlternativeNames();
            if (subjectAltNames == null) {
                return Collections.emptyList();
            }
            for (Object subjectAltName : subjectAltNames) {
                // Each entry is a list whose first element is the Integer tag; for tags 2 and 7
                // the second element is a String.
                List<?> entry = (List) subjectAltName;
                if (entry != null) {
                    if (entry.size() >= 2) {
                        Integer altNameType = (Integer) entry.get(0);
                        // Entries of any other tag, such as email or directory names, are left
                        // out.
                        if (altNameType != null && altNameType.intValue() == type) {
                            String altName = (String) entry.get(1);
                            if (altName != null) {
                                result.add(altName);
                            }
                        }
                    }
                }
            }
            return result;
        } catch (CertificateParsingException e) {
            return Collections.emptyList();
        }
    }

    /**
     * Tries every DNS name until one matches; a certificate with no DNS names gives false.
     */
    private boolean verifyHostname(String hostname, X509Certificate certificate) {
        // Locale.US keeps lowercasing independent of the device locale.
        String lowerCaseHostname = hostname.toLowerCase(Locale.US);
        for (String altName : getSubjectAltNames(certificate, 2)) {
            if (verifyHostname(lowerCaseHostname, altName)) {
                return true;
            }
        }
        return false;
    }

    private boolean verifyIpAddress(String ipAddress, X509Certificate certificate) {
        // Compared as plain strings, ignoring case; no wildcard applies, and different spellings
        // of the same address are not normalised.
        List<String> altIpaName = getSubjectAltNames(certificate, 7);
        int size = altIpaName.size();
        for (int i = 0; i < size; i++) {
            if (ipAddress.equalsIgnoreCase(altIpaName.get(i))) {
                return true;
            }
        }
        return false;
    }

    public boolean verify(String host, X509Certificate certificate) {
        // Hosts for which Util.verifyAsIpAddress is true are matched only against IP names, and other hosts
        // only against DNS names.
        return okhttp3.internal.Util.verifyAsIpAddress(host) ? verifyIpAddress(host, certificate) : verifyHostname(host, certificate);
    }

    /**
     * Unlike the certificate path, this method does not lowercase host; only the pattern is
     * lowered, so a caller must pass the host in lowercase for a case-insensitive match.
     */
    public boolean verifyHostname(String host, String pattern) {
        // Empty hosts, hosts with a leading dot and hosts ending in ".." never match.
        if (host != null && host.length() != 0 && !host.startsWith(".") && !host.endsWith("..")) {
            if (pattern == null || pattern.length() == 0 || pattern.startsWith(".") || pattern.endsWith("..")) {
                return false;
            }
            // Both sides get a trailing dot, so "a.com" and "a.com." compare equal.
            if (!host.endsWith(".")) {
                host = host + '.';
            }
            if (!pattern.endsWith(".")) {
                pattern = pattern + '.';
            }
            String lowerCasePattern = pattern.toLowerCase(Locale.US);
            if (!lowerCasePattern.contains("*")) {
                // Without a wildcard, the names must be identical after the trailing-dot and
                // lowercase steps.
                return host.equals(lowerCasePattern);
            }
            // A wildcard is accepted only as a leading "*." with no second '*'. The host must
            // be at least as long as the pattern, and a bare "*." is rejected.
            if (!lowerCasePattern.startsWith("*.") || lowerCasePattern.indexOf('*', 1) != -1 || host.length() < lowerCasePattern.length() || "*.".equals(lowerCasePattern)) {
                return false;
            }
            String suffix = lowerCasePattern.substring(1);
            if (!host.endsWith(suffix)) {
                return false;
            }
            int suffixStartIndexInHost = host.length() - suffix.length();
            // The wildcard covers exactly one label. For "*.x.com.", "a.x.com." matches, but
            // "a.b.x.com." has a '.' before the suffix and does not.
            if (suffixStartIndexInHost <= 0 || host.lastIndexOf('.', suffixStartIndexInHost - 1) == -1) {
                return true;
            }
            return false;
        } else {
            return false;
        }
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        try {
            // Only the leaf certificate is checked; an SSLException from the session means no
            // match.
            return verify(host, (X509Certificate) session.getPeerCertificates()[0]);
        } catch (SSLException e) {
            return false;
        }
    }
}
