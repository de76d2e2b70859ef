/*
 * Lets the user pick one "where" entry for a new post, either from a list taken from fragment
 * arguments or restored state, or from server search results that appear as they type. Each edit
 * schedules a search 200 ms later through the Handler built in onAttach and cancels any pending
 * one. The Search task shows a reply only if it answers the latest query. Picking a row or adding
 * typed text puts the entry at the front of actList, makes it the single selection in
 * positionList, and reports both to the host activity through SendData. onAttach must run before
 * onCreateView and before any typing, because it creates the handler, footer and input manager
 * they use.
 */
package com.pelvelor.anar.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.asyncAbstracts.TokenSearchAsync;
import com.pelvelor.anar.dataUtils.RandomMessageGen;
import com.pelvelor.anar.mainAdapters.DoingAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WhereFragment extends Fragment implements AdapterView.OnItemClickListener,
		TextWatcher {

	/**
	 * Message.what value for the delayed search; the same value is used to schedule it and to
	 * cancel it.
	 */
	private final static int NEW_USER = 20;
	/**
	 * Entries shown when no search is active; picks and added items are inserted at index 0, and
	 * this list is saved and passed to the host.
	 */
	public ArrayList<JSONObject> actList = new ArrayList<JSONObject>();
	private JSONArray jsonActList;
	private LinearLayout newpost_container;
	private View view;
	private DoingAdapter whereAdapter;
	private Handler handler;
	private ImageView searchIcon;
	private EditText searchET;
	/**
	 * Ids of the selected entry; SendArray keeps at most one.
	 */
	private ArrayList<String> positionList = new ArrayList<String>();
	private SendData sendData;
	private TextView topTxt;
	private RandomMessageGen randomGen;
	private View mFooter;
	/**
	 * Latest non-blank text from afterTextChanged; the handler reads it when a search starts, and
	 * Search compares against it to spot stale replies.
	 */
	private String searchQuery = null;
	private InputMethodManager imm;
	private ProgressBar searchProgressBar;
	private ListView actListView;
	private OAuthHandler whereFragmentOAuthHandlerObj;
	/**
	 * Tracks whether mFooter is attached, so it is added or removed only once per change.
	 */
	private boolean mFooterAdded = false;
	/**
	 * True while search results may be shown; onTextChanged, item clicks, blank text and
	 * addNewItem clear it, so a reply arriving after these is dropped.
	 */
	private boolean publish = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		whereFragmentOAuthHandlerObj = new OAuthHandler(activity);
		randomGen = new RandomMessageGen(activity);
		mFooter = activity.getLayoutInflater().inflate(
				R.layout.newpost_listview_footer, null, false);
		imm = (InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		try {
			// The host is expected to implement SendData; if the cast fails, the exception is
			// swallowed and sendData stays null.
			sendData = (SendData) activity;
		} catch (ClassCastException e) {
			e.getMessage();
		}
		// Runs the delayed search scheduled from afterTextChanged
		handler = new Handler(new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				// The query is read only when the delayed message fires, so the search uses the
				// text as it stands 200 ms after the last edit.
				if (msg.what == NEW_USER) {
					Search task = new Search();
					task.execute(whereFragmentOAuthHandlerObj.tokenReturn(),
							"where", searchQuery);
				}
				return true;
			}
		});
	}

	@SuppressLint("NewApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		view = inflater.inflate(R.layout.newpost_fragments_layout, container,
				false);
		newpost_container = (LinearLayout) view
				.findViewById(R.id.newpost_container);
		newpost_container.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.roundborderred));
		topTxt = (TextView) view.findViewById(R.id.toptext);
		topTxt.setText(getString(R.string.where_str));
		actListView = (ListView) view.findViewById(R.id.newpost_listview);
		searchET = (EditText) view.findViewById(R.id.newpost_listview_edittext);
		searchIcon = (ImageView) view.findViewById(R.id.newpost_searchicon);
		searchProgressBar = (ProgressBar) view
				.findViewById(R.id.newpost_progressbar);
		searchET.addTextChangedListener(this);
		
		try {
			// On recreation, restores the list and selection saved by onSaveInstanceState;
			// otherwise parses the "array" argument string.
			if (savedInstanceState != null
					&& savedInstanceState.getSerializable("jsonArray") != null) {
				jsonActList = new JSONArray(
						savedInstanceState.getString("jsonArray"));
				positionList = (ArrayList<String>) savedInstanceState.getSerializable("positionList");
			} else {
				jsonActList = new JSONArray(getArguments().getString("array"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}catch(ClassCastException e){
			e.printStackTrace();
		}
		actList = convert(jsonActList);
		whereAdapter = new DoingAdapter(getActivity(), actList);
		// Adding the footer before setAdapter makes the ListView wrap the adapter, so
		// afterTextChanged can add the footer later; removing it at once keeps it hidden until a
		// search starts.
		actListView.addFooterView(mFooter);
		actListView.setAdapter(whereAdapter);
		actListView.removeFooterView(mFooter);
		actListView.setOnItemClickListener(this);

		return view;
	}

	@SuppressLint("Instantiatable")
	public interface SendData {
		public void startSequenceWhere(ArrayList<String> positionList,
				String inputText, ArrayList<JSONObject> anar);
	}

	@Override
	public void afterTextChanged(Editable s) {
		try {
			// Whitespace-only text is treated the same as empty text.
			if (s.length() > 0 && !s.toString().trim().equals("")) {
				searchIcon.setVisibility(View.GONE);
				searchProgressBar.setVisibility(View.VISIBLE);
				publish = true;
				if(!mFooterAdded){
					actListView.addFooterView(mFooter);
					mFooterAdded = true;
				}
				searchQuery = s.toString();
				// Debounce: each edit cancels the pending search and schedules a new one, so
				// typing "abc" quickly sends a single search for "abc", 200 ms after the last key.
				handler.removeMessages(NEW_USER);
				handler.sendEmptyMessageDelayed(NEW_USER, 200);
			} else {
				publish = false;
				// With empty text, the adapter goes back to its main list and the spinner and
				// footer are hidden.
				whereAdapter.backToMain();
				searchIcon.setVisibility(View.VISIBLE);
				searchProgressBar.setVisibility(View.GONE);
				if(mFooterAdded){
					actListView.removeFooterView(mFooter);
					mFooterAdded = false;
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Runs before afterTextChanged on every edit; afterTextChanged sets publish again if the
		// text is non-blank.
		publish = false;
		searchIcon.setVisibility(View.GONE);
		searchProgressBar.setVisibility(View.VISIBLE);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		publish = false;
		searchProgressBar.setVisibility(View.GONE);
		searchIcon.setVisibility(View.VISIBLE);
		TextView tv = (TextView) view.findViewById(R.id.newpost_listview_text);
		String mMainString = tv.getText().toString();
		// The item comes from the adapter, which may be showing search results rather than
		// actList.
		JSONObject j = (JSONObject) whereAdapter.getItem(position);
		boolean b = Check(j);
		// Check returns false when an entry with the same title is already in actList, so a
		// repeated pick is not added twice.
		if (b) {
			actList.add(0, j);
		}
		String tokenId = null;
		try {
			// If the item has no "id", tokenId stays null and is passed to SendArray as null.
			tokenId = j.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SendArray(mMainString,tokenId);
		removeFocus();
		if(mFooterAdded){
			actListView.removeFooterView(mFooter);
			mFooterAdded = false;
		}
	}

	/**
	 * Single selection with toggle: with positionList ["a"], picking "b" gives ["b"], and picking
	 * "b" again gives []. The adapter is updated before the host is told, and the host gets null
	 * text when nothing is selected.
	 */
	private void SendArray(String inputText,String id) {
		if (!positionList.contains(id)) {
			positionList.clear();
			positionList.add(id);
		} else {
			positionList.clear();
		}
		whereAdapter.UpdatePositionList(positionList,actList);
		if (positionList.size() > 0) {
			sendData.startSequenceWhere(positionList, inputText, actList);
		} else {
			sendData.startSequenceWhere(positionList, null, actList);
		}
	}

	private class Search extends TokenSearchAsync {
		/**
		 * Captures searchQuery when the task is created in the handler, so onPostExecute can tell
		 * whether a newer query has replaced it.
		 */
		private final String query = searchQuery;

		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				if (result.getString("status").equals("success")) {
					// Results are shown only while searching is active and only for the latest
					// query; a reply for "ab" that arrives after "abc" was typed is ignored.
					if(publish && query != null && query.equals(searchQuery)){
						whereAdapter.updateList(result);
						searchProgressBar.setVisibility(View.GONE);
						searchIcon.setVisibility(View.VISIBLE);
					}
				}else if (result.getString("status").equals("error")) {
					// Stops the spinner only for the current query, so a failed older request does
					// not hide it while a newer one is still running.
					if (query != null && query.equals(searchQuery)) {
						searchProgressBar.setVisibility(View.GONE);
						searchIcon.setVisibility(View.VISIBLE);
					}
					// An authentication error triggers the OAuth handler's token check.
					if (result.getString("error").equals("authentication_required")) {
						whereFragmentOAuthHandlerObj.tokenChecker();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e){
				e.printStackTrace();
			}
		}

	}

	private void removeFocus() {
		// Detaching the watcher first stops setText("") from firing afterTextChanged, which would
		// reset the adapter and the icons.
		searchET.removeTextChangedListener(this);
		searchET.setText("");
		searchET.clearFocus();
		searchET.addTextChangedListener(this);
		imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
	}

	/**
	 * Compares by "title", not id. If any lookup throws, it returns true and the item is treated
	 * as new.
	 */
	public boolean Check(JSONObject j) {
		try {
			String id = j.getString("title");
			for (JSONObject j2 : actList) {
				String dataNames = j2.getString("title");
				if (id.equals(dataNames)) {
					return false;
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}catch( Exception x){
			x.printStackTrace();
		}
		return true;
	}

	public void addNewItem() {
		String newItem = searchET.getText().toString();
		// Text longer than 40 characters only shows a toast and stays in the box; nothing is
		// added.
		if (newItem.length() > 40) {
			Toast.makeText(getActivity(),"\u202bحداکثر ۴۰ کاراکتر مجاز است\u202c\u200e", Toast.LENGTH_SHORT)
					.show();
		} else {
			publish = false;
			// Cancels the pending search so its results cannot replace the list after the item is
			// added.
			handler.removeMessages(NEW_USER);
			removeFocus();
			addToList(newItem);
			if(mFooterAdded){
				actListView.removeFooterView(mFooter);
				mFooterAdded = false;
			}
		}
	}

	private void addToList(String newItem) {
		JSONObject newJson = new JSONObject();
		try {
			newJson.put("type", "act");
			// A locally added item gets an id made of "random" followed by RandomMessageGen
			// output.
			String id = "random" + randomGen.GetRandomMessage();
			newJson.put("id" , id);
			newJson.put("actType", "where");
			newJson.put("title", newItem);
			// The new item goes to the front of the list, and SendArray then makes it the only
			// selection.
			actList.add(0, newJson);
			SendArray(newItem, id);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the entries in order; if an element is not an object, it stops and returns the items
	 * read so far.
	 */
	private ArrayList<JSONObject> convert(JSONArray array) {
		ArrayList<JSONObject> list = new ArrayList<>();
		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject obj = array.getJSONObject(i);
				list.add(obj);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return list;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the current actList, including added items, as a JSON string that onCreateView
		// reads back with getString.
		outState.putString("jsonArray", new JSONArray(actList)
				.toString());
		outState.putSerializable("positionList", positionList);
	}

}
