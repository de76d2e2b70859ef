/*
 * Lets the user pick any number of "with" entries for a new post, either from a list taken from
 * fragment arguments or restored state, or from server search results that appear as they type.
 * Typing schedules a search 200 ms after the last edit through the Handler built in onAttach.
 * Search shows successful replies while publish is set. Tapping a row adds it to the front of
 * actList if its title is new, toggles its text in positionList, and hands the selection and the
 * list to the host activity through SendData. onAttach must run first, because it creates the
 * handler, footer and input manager.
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

import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.asyncAbstracts.TokenSearchAsync;
import com.pelvelor.anar.mainAdapters.WithAdapter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WithFragment extends Fragment implements AdapterView.OnItemClickListener,
		TextWatcher {

	/**
	 * Message.what value for the delayed search; the same value is used to schedule it and to
	 * cancel it.
	 */
	private final static int NEW_USER = 20;
	/**
	 * Entries shown when no search is active; tapped items with new titles are inserted at index
	 * 0, and this list is saved and passed to the host.
	 */
	public ArrayList<JSONObject> actList = new ArrayList<JSONObject>();
	private JSONArray jsonActList;
	private LinearLayout newpost_container;
	private View view;
	private WithAdapter withAdapter;
	private Handler handler;
	private ImageView searchIcon;
	private EditText searchET;
	/**
	 * Selected row texts rather than ids; SendArray allows many entries, each appearing at most
	 * once.
	 */
	private ArrayList<String> positionList = new ArrayList<String>();
	private SendData sendData;
	private TextView topTxt;
	private View mFooter;
	private String searchQuery = null;
	private InputMethodManager imm;
	private ProgressBar searchProgressBar;
	private ListView actListView;
	private OAuthHandler withFragmentOAuthHandlerObj;
	/**
	 * True while search results may be shown; onTextChanged, item clicks and blank text clear it.
	 */
	private boolean publish = false;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		withFragmentOAuthHandlerObj = new OAuthHandler(activity);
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
				// latest typed text.
				if (msg.what == NEW_USER) {
					Search task = new Search();
					task.execute(withFragmentOAuthHandlerObj.tokenReturn(),
							"with", searchQuery);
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
				R.drawable.roundbordernormalgreen));
		topTxt = (TextView) view.findViewById(R.id.toptext);
		topTxt.setText(getString(R.string.who_str));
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
				positionList = (ArrayList<String>) savedInstanceState
						.getSerializable("positionList");
			} else {
				jsonActList = new JSONArray(getArguments().getString("array"));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ClassCastException e) {
			e.printStackTrace();
		}
		actList = convert(jsonActList);
		withAdapter = new WithAdapter(getActivity(), actList);
		// Adding the footer before setAdapter makes the ListView wrap the adapter; removing it at
		// once keeps the footer out of view.
		actListView.addFooterView(mFooter);
		actListView.setAdapter(withAdapter);
		actListView.removeFooterView(mFooter);
		actListView.setOnItemClickListener(this);
		return view;
	}

	@SuppressLint("Instantiatable")
	public interface SendData {
		public void startSequenceWith(ArrayList<String> positionList,
				String inputText, ArrayList<JSONObject> anar);
	}

	@Override
	public void afterTextChanged(Editable s) {
		try{
			if (s.length() > 0 && !s.toString().trim().equals("")) {
				searchIcon.setVisibility(View.GONE);
				searchProgressBar.setVisibility(View.VISIBLE);
				publish = true;
				searchQuery = s.toString();
				// Debounce: each edit cancels the pending search and schedules a new one, so fast
				// typing sends one search, 200 ms after the last key.
				handler.removeMessages(NEW_USER);
				handler.sendEmptyMessageDelayed(NEW_USER, 200);
			} else {
				publish = false;
				// Blank or whitespace-only text returns the adapter to its main list and hides the
				// spinner.
				withAdapter.backToMain();
				searchIcon.setVisibility(View.VISIBLE);
				searchProgressBar.setVisibility(View.GONE);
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
		JSONObject j = (JSONObject) withAdapter.getItem(position);
		// Check returns false when an entry with the same title is already in actList, so repeated
		// taps do not add it twice.
		boolean b = Check(j);
		if (b) {
			actList.add(0, j);
		}
		String tokenId = null; 
		try {
			// If the item has no "id", tokenId stays null.
			tokenId = j.getString("id");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		SendArray(mMainString,tokenId);
		// Clears the search box without triggering the watcher and hides the keyboard.
		removeFocus();
	}

	/**
	 * Shows any successful reply while publish is set, without checking which query it answers.
	 */
	private class Search extends TokenSearchAsync {
		@Override
		protected void onPostExecute(JSONObject result) {
			super.onPostExecute(result);
			try {
				if (result.getString("status").equals("success")) {
					if (publish){
						withAdapter.updateList(result);
						searchProgressBar.setVisibility(View.GONE);
						searchIcon.setVisibility(View.VISIBLE);
					}
				} else if (result.getString("status").equals("error")) {
					// On an error, only an authentication error triggers the OAuth handler's token
					// check; the spinner is left as it is.
					if (result.getString("error").equals(
							"authentication_required")) {
						withFragmentOAuthHandlerObj.tokenChecker();
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (Exception e) {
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
		} catch (Exception x) {
			x.printStackTrace();
		}
		return true;
	}

	/**
	 * Multi-select toggle keyed by the row text: with ["a"], tapping "b" gives ["a","b"], and
	 * tapping "a" then gives ["b"]. The id argument is not consulted.
	 */
	private void SendArray(String inputText, String id) {
		if (!positionList.contains(inputText)) {
			positionList.add(inputText);
		} else {
			positionList.remove(inputText);
		}
		// The adapter is updated before the host is told; the host gets null text when the
		// selection becomes empty.
		withAdapter.UpdatePositionList(positionList, actList);
		if (positionList.size() > 0) {
			sendData.startSequenceWith(positionList, inputText, actList);
		} else {
			sendData.startSequenceWith(positionList, null, actList);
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
		// Saves the current actList, including tapped items, as a JSON string that onCreateView
		// reads back with getString.
		outState.putString("jsonArray", new JSONArray(actList)
				.toString());
		outState.putSerializable("positionList", positionList);
	}

}
