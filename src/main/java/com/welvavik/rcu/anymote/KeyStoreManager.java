/*
 * Keeps one RSA key pair and its self-signed certificate under a fixed alias in a key store file,
 * and gives out the encoded certificate for the connection. No KeyStore is cached: each of the
 * three methods reloads the file through load. All three are synchronized on the instance, so a
 * write by initializeKeyStore is seen by the next read. initializeKeyStore must run before
 * getServerIdentityCertificate, which otherwise throws IOException.
 */
package com.welvavik.rcu.anymote;

import android.content.Context;

import com.welvavik.util.Log;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Date;

/**
 * Keeps the phone's identity (a key pair and a self-signed certificate naming the device id) in a
 * key store file in the app's private storage.
 */
public final class KeyStoreManager {

    private static final String KEYSTORE_FILE = "anymote.keystore";
    private static final String SERVER_IDENTITY_ALIAS = "anymote_server_identity";
    private static final char[] PASSWORD = "anymote".toCharArray();
    /**
     * 20 × 365 × 24 × 60 × 60 × 1000 = 630,720,000,000 ms, with no leap days. The L suffix keeps
     * the product in long, since it is far beyond int range.
     */
    private static final long VALIDITY_MS = 20L * 365 * 24 * 60 * 60 * 1000;

    private final File mFile;

    public KeyStoreManager(Context context) {
        mFile = new File(context.getFilesDir(), KEYSTORE_FILE);
    }

    public synchronized boolean hasServerIdentityAlias() {
        try {
            // Any read failure counts as having no identity, so a damaged or unreadable file gives
            // false rather than an exception.
            return load().containsAlias(SERVER_IDENTITY_ALIAS);
        } catch (GeneralSecurityException | IOException e) {
            Log.e("Cannot read key store: " + e);
            return false;
        }
    }

    /**
     * Creates the identity under the alias; an identity already there is kept.
     */
    public synchronized void initializeKeyStore(String id) {
        try {
            KeyStore keyStore = load();
            // A second call, even with a different id, keeps the first key and its certificate,
            // with the first id as CN.
            if (keyStore.containsAlias(SERVER_IDENTITY_ALIAS)) {
                return;
            }
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();

            X500Name name = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, id).build();
            Date now = new Date();
            // Issuer and subject are the same name and the signature is made with the
            // certificate's own private key, so the certificate is self-signed. The serial number
            // is the creation time in milliseconds.
            Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                    new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now.getTime()), now,
                            new Date(now.getTime() + VALIDITY_MS), name, pair.getPublic())
                            .build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));

            keyStore.setKeyEntry(SERVER_IDENTITY_ALIAS, pair.getPrivate(), PASSWORD,
                    new Certificate[] {certificate});
            // The whole store is written back over the file. The stream is closed even when store
            // throws.
            OutputStream out = new FileOutputStream(mFile);
            try {
                keyStore.store(out, PASSWORD);
            } finally {
                out.close();
            }
            Log.d("Identity created for " + id);
        } catch (GeneralSecurityException | IOException | OperatorCreationException e) {
            // Every failure becomes an unchecked IllegalStateException with the cause attached, so
            // callers get no checked exception to handle.
            throw new IllegalStateException("Cannot create identity", e);
        }
    }

    /**
     * The encoded certificate the connection presents to the box.
     */
    synchronized byte[] getServerIdentityCertificate() throws IOException {
        try {
            Certificate certificate = load().getCertificate(SERVER_IDENTITY_ALIAS);
            if (certificate == null) {
                throw new IOException("No identity in key store");
            }
            return certificate.getEncoded();
        } catch (GeneralSecurityException e) {
            // Key store errors are wrapped so callers of the connection handle a single
            // IOException type.
            throw new IOException(e);
        }
    }

    private KeyStore load() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        if (!mFile.exists()) {
            // With no file yet, load(null, null) gives an empty store. So the first
            // initializeKeyStore builds from nothing, and reads report no identity.
            keyStore.load(null, null);
            return keyStore;
        }
        InputStream in = new FileInputStream(mFile);
        try {
            keyStore.load(in, PASSWORD);
        } finally {
            in.close();
        }
        return keyStore;
    }
}
