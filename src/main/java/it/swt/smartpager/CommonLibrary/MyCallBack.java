/*
 * Receives a request's outcome: context, error flag and message text.
 */
package it.swt.smartpager.CommonLibrary;

import android.content.Context;

/**
 * Interface Call Back
 */

public interface MyCallBack {
	
	public void execute(Context context, boolean error, String message) throws Exception;
}
