/*
 * Reads a PKCS#12 bundle named profile.p12 from the app's private files directory and takes a
 * certificate from it. It then adds that certificate to a keystore of type LocalCertificateStore
 * and resets the TrustedCertificateManager singleton. importCertificate runs both steps in order
 * and reports the outcome with toasts; the other two methods can also be called on their own.
 */
package com.garnolia.utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.strongswan.android.logic.TrustedCertificateManager;

public class CertificateUtils {

	public static final String TAG = "CertificateUtils";

	/**
	 * A failed parse finishes the calling activity, while a failed store only shows a toast and
	 * leaves it open.
	 */
	public static void importCertificate(Activity activity) {
		X509Certificate cacert = parseCertificate(activity.getApplicationContext());
		if (cacert == null) {
			Toast.makeText(activity.getApplicationContext(), "Cert import failed", Toast.LENGTH_LONG).show();
			activity.finish();
		} else if (storeCertificate(cacert)) {
			Toast.makeText(activity.getApplicationContext(), "Cert import successfull", Toast.LENGTH_LONG).show();
		} else {
			Toast.makeText(activity.getApplicationContext(), "Store certificate failed", Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Returns null when the file cannot be opened or read, since IOException and
	 * CertificateException are caught and cert keeps its initial null.
	 */
	public static X509Certificate parseCertificate(Context context) {

		X509Certificate cert = null;
		KeyStore p12 = null;
		// The file is closed on every path, a failed load included.
		try (InputStream certfile = new FileInputStream(new File(context.getFilesDir() + File.separator + "profile.p12"))) {
			try {
				p12 = KeyStore.getInstance("PKCS12");
			} catch (KeyStoreException e) {
				e.printStackTrace();
			}
			try {
				p12.load(certfile, "foobar".toCharArray());
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			}
			Enumeration<String> e = null;
			try {
				e = p12.aliases();
			} catch (KeyStoreException e1) {
				e1.printStackTrace();
			}
			// Each alias overwrites cert, so with several entries the result is the last alias's
			// certificate in enumeration order, and with none it stays null.
			while (e.hasMoreElements()) {
				String alias = e.nextElement();
				try {
					cert = (X509Certificate) p12.getCertificate(alias);
				} catch (KeyStoreException e1) {
					e1.printStackTrace();
				}
			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (CertificateException e) {
			e.printStackTrace();
		}

		return cert;
	}

	/**
	 * Any exception from getting, loading or writing the store, or from the reset, is caught and
	 * reported as false; true means all four steps finished.
	 */
	public static boolean storeCertificate(X509Certificate cert) {
		try {
			KeyStore keyStore = KeyStore.getInstance("LocalCertificateStore");
			keyStore.load(null, null);
			keyStore.setCertificateEntry(null, cert);
			TrustedCertificateManager.getInstance().reset();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
