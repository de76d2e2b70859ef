package com.pelvelor.anar;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * Loader of buildList(whereEqually) on a background thread; keeps the last result, delivers it
 * again on restart, reloads on a content change and closes a replaced Cursor.
 */
public abstract class AbstractDataLoader<E> extends AsyncTaskLoader<E> {

	private String whereEqually;
	private E lastData;

	public AbstractDataLoader(Context context, String whereEqually) {
		super(context);
		this.whereEqually = whereEqually;
	}

	protected abstract E buildList(String whereEqually);

	@Override
	public E loadInBackground() {
		return buildList(whereEqually);
	}

	@Override
	public void deliverResult(E data) {
		E old = lastData;
		lastData = data;
		if (isStarted())
			super.deliverResult(data);
		if (old != data && old instanceof Cursor)
			((Cursor) old).close();
	}

	@Override
	protected void onStartLoading() {
		if (lastData != null)
			deliverResult(lastData);
		if (takeContentChanged() || lastData == null)
			forceLoad();
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(E data) {
		if (data != lastData && data instanceof Cursor)
			((Cursor) data).close();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		if (lastData instanceof Cursor)
			((Cursor) lastData).close();
		lastData = null;
	}
}
