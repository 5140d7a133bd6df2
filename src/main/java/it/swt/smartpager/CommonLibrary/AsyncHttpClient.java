/*
 * Runs one HTTP request off the UI thread through HttpManager.getData. It turns the result into
 * one call to the supplied MyCallBack, passing an error flag and a short message.
 */
package it.swt.smartpager.CommonLibrary;

import android.content.Context;
import android.os.AsyncTask;

/**
 * Async HTTP Client engine
 */

public class AsyncHttpClient extends AsyncTask<RequestPackage, String, HttpResponseWrapper>
{
    private Context mContext;
    private MyCallBack mMyCallBack;

	public AsyncHttpClient(Context context, MyCallBack callback) {
        mMyCallBack = callback;
        mContext = context;
	}

    @Override
    protected HttpResponseWrapper doInBackground(RequestPackage... params) {
        // Only the first RequestPackage is sent; any further arguments are ignored.
        return HttpManager.getData(params[0]);
    }

    @Override
    protected void onPostExecute(HttpResponseWrapper response){
        try {
            // HttpManager returns null for every exception, so any failure, not only a timeout,
            // arrives here as "Timeout".
            if (response == null) {
                mMyCallBack.execute(mContext, true, "Timeout");
            } else {
                // Any status other than 200 is reported as an error.
                if (response.getResponseCode() == 200) {
                    mMyCallBack.execute(mContext, false, "OK");
                } else if (response.getResponseCode() == 401) {
                    mMyCallBack.execute(mContext, true, "Forbidden");
                } else {
                    mMyCallBack.execute(mContext, true, "Error " + response.getResponseCode());
                }
            }
        } catch (Exception e) {
            // Exceptions thrown by the callback are printed and swallowed here.
            e.printStackTrace();
        }
    }
}
