/*
 * Posts a request body to a URL in the background and hands the reply text to the callback's
 * onScanResult on the main thread. An exception is logged and delivered as a null reply, and a
 * null callback drops the reply.
 */
package app.scan;

import android.os.AsyncTask;

import com.dorrevex.secureaplus.util.HttpUtils;

import timber.log.Timber;

public class ScanRequestTask extends AsyncTask<Void,Void,String> {
    private ServerReplyCallback callback;
    private String url;
    private String body;

    public ScanRequestTask(ServerReplyCallback callback, String url, String body) {
        this.callback = callback;
        this.url = url;
        this.body = body;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            return HttpUtils.post(url, body);
        } catch (Exception e) {
            Timber.e(e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        if (callback != null) {
            callback.onScanResult(result);
        }
    }
}
