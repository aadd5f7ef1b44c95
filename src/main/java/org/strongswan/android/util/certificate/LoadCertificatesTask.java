/*
 * Runs TrustedCertificateManager.getInstance().load() off the main thread; onPostExecute ignores
 * the result, so only the side effects of loading remain.
 */
package org.strongswan.android.util.certificate;

import android.os.AsyncTask;

import org.strongswan.android.logic.TrustedCertificateManager;

public class LoadCertificatesTask extends AsyncTask<Void, Void, TrustedCertificateManager>
{
    @Override
    protected TrustedCertificateManager doInBackground(Void... args)
    {
        return TrustedCertificateManager.getInstance().load();
    }

    @Override
    protected void onPostExecute(TrustedCertificateManager result) {}
}
