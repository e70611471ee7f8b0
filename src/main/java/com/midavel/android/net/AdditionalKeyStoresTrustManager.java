/*
 * Builds an ordered list of X509 trust managers: first the platform default, then one per given
 * key store, each from a TrustManagerFactory of the default algorithm. A server chain is accepted
 * as soon as any manager accepts it. Client chains go to the first manager alone. The accepted
 * issuers are the union of every manager's issuers.
 */
package com.midavel.android.net;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the system trusts and, besides, the certificates of the given key stores (the
 * built-in one and those the user accepted).
 */
class AdditionalKeyStoresTrustManager implements X509TrustManager {

    private final List<X509TrustManager> trustManagers = new ArrayList<>();

    AdditionalKeyStoresTrustManager(KeyStore... additionalKeyStores) {
        final List<KeyStore> keyStores = new ArrayList<>();
        // Passing a null KeyStore to TrustManagerFactory.init selects the platform's default trust
        // store, so the system's managers come first in the list.
        keyStores.add(null); // the system's
        for (KeyStore keyStore : additionalKeyStores) {
            keyStores.add(keyStore);
        }
        for (KeyStore keyStore : keyStores) {
            try {
                final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                factory.init(keyStore);
                for (TrustManager trustManager : factory.getTrustManagers()) {
                    if (trustManager instanceof X509TrustManager) {
                        trustManagers.add((X509TrustManager) trustManager);
                    }
                }
            } catch (NoSuchAlgorithmException | KeyStoreException e) {
                // A store whose factory fails is only logged and contributes no managers; the
                // remaining stores are still processed.
                e.printStackTrace();
            }
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Only the first manager in the list decides client trust; the others are not consulted.
        trustManagers.get(0).checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // This is thrown only if the list is empty, because otherwise every rejection replaces it.
        CertificateException last = new CertificateException("no trust manager");
        for (X509TrustManager trustManager : trustManagers) {
            try {
                trustManager.checkServerTrusted(chain, authType);
                // The first acceptance ends the check, so later managers are not tried.
                return;
            } catch (CertificateException e) {
                last = e;
            }
        }
        // When every manager rejects the chain, the rejection from the last one tried is reported.
        throw last;
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        final List<X509Certificate> issuers = new ArrayList<>();
        for (X509TrustManager trustManager : trustManagers) {
            for (X509Certificate certificate : trustManager.getAcceptedIssuers()) {
                issuers.add(certificate);
            }
        }
        // A zero-length array argument makes toArray allocate an array sized to the list;
        // duplicate issuers from different managers are kept.
        return issuers.toArray(new X509Certificate[0]);
    }
}
