/*
 * Reads a PKCS#12 file named profile.p12 and extracts either its certificate chain or a private
 * key by alias. The file is looked up first in the app's private files directory and otherwise on
 * external storage. Both methods resolve the path and open the store independently with the same
 * fixed password, and they share no state. Certificate loading swallows failures and returns an
 * array, whereas key loading passes I/O and key store exceptions to the caller.
 */
package org.strongswan.android.utils;

import android.content.Context;
import android.os.Environment;

import com.garnolia.utils.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

public final class X509CertificateUtil
{
    private X509CertificateUtil() {}

    public static X509Certificate[] getCertificatesFromFile(Context context)
    {
        InputStream is = null;
        String fileName = context.getFilesDir() + File.separator + "profile.p12";
        Log.d("X509Certificate", "file pass " + fileName);
        // Starts as an empty array, so a failure before any chain is parsed returns zero
        // certificates rather than null.
        X509Certificate[] x509chainCertificate = new X509Certificate[0];
        if (null != fileName) {
            File file = new File(fileName);
            if (!file.exists()) {
                Log.e("X509Certificate", "file not exist");
                // The external storage path is not checked for existence. If it is missing too,
                // opening it throws, and the catch below leaves the empty array as the result.
                fileName = Environment.getExternalStorageDirectory() + File.separator + "profile.p12";
                file = new File(fileName);
            }
            try {
                is = new FileInputStream(file);
                KeyStore store = KeyStore.getInstance("PKCS12");
                final char[] keyPwd = "foobar".toCharArray();
                store.load(is, keyPwd);
                // Each alias replaces the array, so when the store has several entries the result
                // is the chain of the last alias enumerated.
                for (Enumeration<String> e = store.aliases(); e.hasMoreElements();)
                {
                    final String alias = e.nextElement();
                    Certificate[] chain = store.getCertificateChain(alias);
                    x509chainCertificate = new X509Certificate[chain.length];
                    for (int i = 0; i < chain.length; i++)
                    {
                        // Re-parses each entry's DER encoding with an X.509 CertificateFactory,
                        // which turns whatever Certificate type the store returned into an
                        // X509Certificate.
                        x509chainCertificate[i] = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(chain[i].getEncoded()));
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
                try
                {
                    if (is != null)
                    {
                        is.close();
                    }
                }
                catch (IOException exception)
                {
                    exception.printStackTrace();
                }
            }
        }
        Log.d("X509Certificate", "return x509chainCertificate");
        return x509chainCertificate;
    }

    public static PrivateKey readPrivateKey(Context context, String alias) throws IOException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException, KeyStoreException, UnrecoverableEntryException
    {
        String fileName = context.getFilesDir() + File.separator + "profile.p12";
        if (null != fileName) {
            File file = new File(fileName);
            if (!file.exists()) {
                Log.e("X509Certificate", "file not exist");
                fileName = Environment.getExternalStorageDirectory() + File.separator + "profile.p12";
                file = new File(fileName);
            }
            // try-with-resources closes the stream. A file missing at both locations surfaces as
            // FileNotFoundException, which is an IOException the method declares.
            try (InputStream is = new FileInputStream(file)) {
                char []keyPwd = "foobar".toCharArray();
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(is, keyPwd);
                // KeyStore.getKey returns null when the alias is absent or is not a key entry; a
                // key that is not a private key fails the cast with ClassCastException.
                return (PrivateKey)store.getKey(alias,keyPwd);
            }
        }
        return null;
    }



}
