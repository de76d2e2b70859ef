package com.pelvelor.anar;

import android.os.AsyncTask;
import android.support.v4.content.Loader;

/**
 * Background change of the loader's data; afterwards the loader is told its content changed.
 */
public abstract class ContentChangingTask<T1, T2, T3> extends AsyncTask<T1, T2, T3> {

	private Loader<?> loader;

	public ContentChangingTask(Loader<?> loader) {
		this.loader = loader;
	}

	@Override
	protected void onPostExecute(T3 result) {
		loader.onContentChanged();
	}
}
