/*
 * Loads a Cursor of contacts through DatabaseHelper, filtered by the whereEqually value handed to
 * the base loader. insert, update and delete each start a fresh ContentChangingTask subclass that
 * is given this loader and the ContactObject to change. The three task classes differ only in
 * type; each is constructed with the owning loader.
 */
package com.pelvelor.anar;

import android.content.Context;
import android.database.Cursor;

import com.pelvelor.anar.dataUtils.ContactObject;

public class LoadDataAsyncTask extends AbstractDataLoader<Cursor> {

	/**
	 * Created once per loader in the constructor and reused by every buildList call.
	 */
	private DatabaseHelper db;
	
	  public LoadDataAsyncTask(Context context, final String whereEqually) {
	    super(context, whereEqually);
	    
	    db = new DatabaseHelper(context);
	  }
	  
	  @Override
	  protected Cursor buildList(String whereEqually) {

		// The helper is opened before each query, so getContactsCursor always runs against an open
		// database even on a rebuild.
		db.open();
	    return( db.getContactsCursor(whereEqually) );
	  }

	  @SuppressWarnings("unchecked")
	  public void insert(ContactObject entity) {
	    // The entity is passed as the single varargs element; the unchecked warning comes from the
	    // generic varargs array behind execute.
	    new InsertTask(this).execute(entity);
	  }

	  @SuppressWarnings("unchecked")
	  public void update(ContactObject entity) {
	    new UpdateTask(this).execute(entity);
	  }

	  @SuppressWarnings("unchecked")
	  public void delete(ContactObject entity) {
	    new DeleteTask(this).execute(entity);
	  }

	  private class InsertTask extends ContentChangingTask<ContactObject, Void, Void> {
	    InsertTask(LoadDataAsyncTask loader) {
	      super(loader);
	    }

	    @Override
	    protected Void doInBackground(ContactObject... args) {
	      return(null);
	    }
	  }

	  private class UpdateTask extends ContentChangingTask<ContactObject, Void, Void> {
	    UpdateTask(LoadDataAsyncTask loader) {
	      super(loader);
	    }

	    @Override
	    protected Void doInBackground(ContactObject... args) {
	      return(null);
	    }
	  }

	  private class DeleteTask extends ContentChangingTask<ContactObject, Void, Void> {
	    DeleteTask(LoadDataAsyncTask loader) {
	      super(loader);
	    }
	    
	    @Override
	    protected Void doInBackground(ContactObject... args) {
	      return(null);
	    }
	  }
}
