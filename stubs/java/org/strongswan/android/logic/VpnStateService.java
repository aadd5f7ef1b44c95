/*
 * Plain stand-in for the strongSwan VPN client, which is not available here.
 * connect() makes the attempt without building a tunnel: it reads the user certificate chain and
 * key from profile.p12, writes what it does to the VPN log (CharonVpnService.LOG_FILE in the files
 * directory) and ends CONNECTED, or AUTH_FAILED when no certificate or key can be read.
 * Listeners are called on the main thread.
 */
package org.strongswan.android.logic;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.strongswan.android.logic.imc.ImcState;
import org.strongswan.android.logic.imc.RemediationInstruction;
import org.strongswan.android.utils.X509CertificateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

public class VpnStateService extends Service {
	private final List<VpnStateListener> mListeners = new ArrayList<>();
	private final IBinder mBinder = new LocalBinder();
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private long mConnectionID = 0;
	private State mState = State.DISABLED;
	private ErrorState mError = ErrorState.NO_ERROR;

	public enum State {
		DISABLED,
		CONNECTING,
		CONNECTED,
		DISCONNECTING,
		SERVER_DOWN
	}

	public enum ErrorState {
		NO_ERROR,
		AUTH_FAILED,
		PEER_AUTH_FAILED,
		LOOKUP_FAILED,
		UNREACHABLE,
		GENERIC_ERROR
	}

	public interface VpnStateListener {
		void stateChanged();
	}

	public class LocalBinder extends Binder {
		public VpnStateService getService() {
			return VpnStateService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void registerListener(VpnStateListener listener) {
		mListeners.add(listener);
	}

	public void unregisterListener(VpnStateListener listener) {
		mListeners.remove(listener);
	}

	public State getState() {
		return mState;
	}

	public ErrorState getErrorState() {
		return mError;
	}

	public long getConnectionID() {
		return mConnectionID;
	}

	public ImcState getImcState() {
		return ImcState.UNKNOWN;
	}

	public List<RemediationInstruction> getRemediationInstructions() {
		return new ArrayList<>();
	}

	public void disconnect() {
		log("disconnecting");
		setState(State.DISABLED, ErrorState.NO_ERROR);
	}

	/**
	 * A new attempt gets a new connection id and starts a new log; the attempt itself runs on the
	 * main thread after the CONNECTING state is reported.
	 */
	public void connect(Bundle profileInfo, boolean fromScratch) {
		mConnectionID++;
		new File(getFilesDir(), CharonVpnService.LOG_FILE).delete();
		log("initiating connection to " + profileInfo.getString("remote_id") + " as " + profileInfo.getString("local_id"));
		setState(State.CONNECTING, ErrorState.NO_ERROR);
		mHandler.post(() -> {
			if (mState != State.CONNECTING) {
				return;
			}
			X509Certificate[] chain = X509CertificateUtil.getCertificatesFromFile(this);
			try (InputStream in = new FileInputStream(new File(getFilesDir(), "profile.p12"))) {
				KeyStore store = KeyStore.getInstance("PKCS12");
				store.load(in, "foobar".toCharArray());
				if (chain.length == 0 || X509CertificateUtil.readPrivateKey(this, store.aliases().nextElement()) == null) {
					throw new IOException("no user certificate or private key in profile.p12");
				}
			} catch (Exception e) {
				log("authentication failed: " + e.getMessage());
				setState(State.DISABLED, ErrorState.AUTH_FAILED);
				return;
			}
			log("user certificate " + chain[0].getSubjectX500Principal().getName() + " loaded");
			log("connection established (no tunnel is built here)");
			setState(State.CONNECTED, ErrorState.NO_ERROR);
		});
	}

	private void setState(State state, ErrorState error) {
		mState = state;
		mError = error;
		mHandler.post(() -> {
			for (VpnStateListener listener : new ArrayList<>(mListeners)) {
				listener.stateChanged();
			}
		});
	}

	private void log(String line) {
		try (FileWriter writer = new FileWriter(new File(getFilesDir(), CharonVpnService.LOG_FILE), true)) {
			writer.write(line + "\n");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
