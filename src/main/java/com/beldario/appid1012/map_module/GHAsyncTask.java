/*
 * Runs saveDoInBackground and stores any Throwable it throws instead of letting it escape, so the
 * task yields null and hasError or getErrorMessage report the failure later.
 */
package com.beldario.appid1012.map_module;

import android.os.AsyncTask;

public abstract class GHAsyncTask<A, B, C> extends AsyncTask<A, B, C> {

	private Throwable error;

	@Override
	protected C doInBackground(A... args) {
		try {
			return saveDoInBackground(args);
		} catch (Throwable t) {
			error = t;
			return null;
		}
	}

	protected abstract C saveDoInBackground(A... params);

	public String getErrorMessage() {
		return hasError() ? error.getMessage() : "No Error";
	}

	public boolean hasError() {
		return error != null;
	}
}
