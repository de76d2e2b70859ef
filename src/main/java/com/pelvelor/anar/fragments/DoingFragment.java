/*
 * Lets the user pick one activity entry for a new post from a list, search the server for more, or
 * type a new one. The list comes from saved state or the "array" argument. Search text is
 * debounced through a Handler before a Search task runs with the OAuthHandler token, and results
 * reach DoingAdapter only while publish is set and the query still matches. Picking or adding an
 * item goes through SendArray, which toggles the single selected id and reports it with actList to
 * the host through SendData. onAttach must run before onCreateView, since it builds the footer,
 * handler and input manager.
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

public class DoingFragment extends Fragment implements AdapterView.OnItemClickListener,
        TextWatcher {
    private LinearLayout newpost_container;
    private InputMethodManager imm;
    private DoingAdapter doingAdapter;
    private Handler handler;
    private ImageView searchIcon;
    private TextView topTxt;
    private ProgressBar searchProgressBar;
    private EditText searchET;
    private ListView actListView;
    private JSONArray jsonActList;
    private RandomMessageGen randomGen;
    /**
     * List shared with DoingAdapter and passed to the host; picked and new items are inserted at
     * index 0, and onSaveInstanceState stores this list.
     */
    public ArrayList<JSONObject> actList = new ArrayList<JSONObject>();
    /**
     * Holds at most one id, the current selection; SendArray empties it when the same id is chosen
     * again.
     */
    private ArrayList<String> positionList = new ArrayList<String>();
    // Interface to send required data to the host activity
    private SendData sendData;
    // Token Checker instance
    private OAuthHandler doingFragmentOAuthHandlerObj;
    /**
     * Latest non-blank search text; each Search compares its own query with it to drop late
     * responses.
     */
    private String searchQuery = null;
    private View mFooter;
    /**
     * Records whether mFooter is attached, so each change adds or removes the footer at most once.
     */
    private boolean mFooterAdded = false;
    /**
     * True only from a non-blank edit until the next pick, add or edit; Search ignores successful
     * results while it is false.
     */
    private boolean publish = false;

    public interface SendData {
        public void startSequenceDoing(ArrayList<String> positionList,
                                       String text, ArrayList<JSONObject> actList);
    }

    public DoingFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        doingFragmentOAuthHandlerObj = new OAuthHandler(activity);
        randomGen = new RandomMessageGen(activity);
        mFooter = activity.getLayoutInflater().inflate(
                R.layout.newpost_listview_footer, null, false);
        imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            sendData = (SendData) activity;
        } catch (ClassCastException e) {
            e.getMessage();
        }
        // Debounce: afterTextChanged posts message 20 with a 200 ms delay, so a Search starts only
        // once the text has stayed unchanged for 200 ms, and it uses searchQuery as it stands when
        // the message runs.
        handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                if (msg.what == 20) {
                    Search task = new Search(searchQuery);
                    task.execute(doingFragmentOAuthHandlerObj.tokenReturn(), "doing",
                            searchQuery);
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
        View rootView = inflater.inflate(R.layout.newpost_fragments_layout,
                container, false);
        newpost_container = (LinearLayout) rootView
                .findViewById(R.id.newpost_container);
        newpost_container.setBackgroundDrawable(getResources().getDrawable(
                R.drawable.roundborderorange));
        topTxt = (TextView) rootView.findViewById(R.id.toptext);
        topTxt.setText(getString(R.string.what_str));
        actListView = (ListView) rootView.findViewById(R.id.newpost_listview);
        searchET = (EditText) rootView
                .findViewById(R.id.newpost_listview_edittext);
        searchIcon = (ImageView) rootView.findViewById(R.id.newpost_searchicon);
        searchProgressBar = (ProgressBar) rootView
                .findViewById(R.id.newpost_progressbar);
        searchET.addTextChangedListener(this);
        try {
            // A String is Serializable, so getSerializable finds the array that
            // onSaveInstanceState stored as a string. Restored state wins over the "array"
            // argument, which keeps items the user added.
            if (savedInstanceState != null
                    && savedInstanceState.getSerializable("jsonArray") != null) {
                jsonActList = new JSONArray(savedInstanceState.getString("jsonArray"));
                positionList = (ArrayList<String>) savedInstanceState
                        .getSerializable("positionList");
            } else {
                jsonActList = new JSONArray(getArguments().getString("array"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }catch (ClassCastException e) {
            e.printStackTrace();
        }
         actList = convert(jsonActList);
        doingAdapter = new DoingAdapter(getActivity(), actList);
        // Adding the footer before setAdapter and removing it at once lets the ListView wrap the
        // adapter, since older Android versions allow addFooterView only before setAdapter;
        // afterTextChanged can then add the footer again later.
        actListView.addFooterView(mFooter);
        actListView.setAdapter(doingAdapter);
        actListView.removeFooterView(mFooter);
        actListView.setOnItemClickListener(this);
        return rootView;
    }

    /**
     * Clearing publish first makes any Search still running discard its results. A picked item
     * whose title is not yet in actList goes to the front, then its id is toggled as the selection
     * and the search box is cleared.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        publish = false;
        searchProgressBar.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        TextView SearchText = (TextView) view
                .findViewById(R.id.newpost_listview_text);
        String mMainString = SearchText.getText().toString();
        JSONObject j = (JSONObject) doingAdapter.getItem(position);
        boolean b = Check(j);
        if (b) {
            actList.add(0, j);
        }
        String tokenId = null;
        try {
            tokenId = j.getString("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SendArray(mMainString, tokenId);
        removeFocus();
        if (mFooterAdded) {
            actListView.removeFooterView(mFooter);
            mFooterAdded = false;
        }
    }

    /**
     * Toggles one selection: choosing id "7" when nothing is selected gives ["7"] and sends
     * doingText, and choosing "7" again empties the list and sends null as the text. A different
     * id replaces the old one. The adapter is updated before the host is told.
     */
    private void SendArray(String doingText, String id) {
        if (!positionList.contains(id)) {
            positionList.clear();
            positionList.add(id);
        } else {
            positionList.clear();
        }
        doingAdapter.UpdatePositionList(positionList, actList);
        if (positionList.size() > 0) {
            sendData.startSequenceDoing(positionList, doingText, actList);
        } else {
            sendData.startSequenceDoing(positionList, null, actList);
        }
    }

    /**
     * Text made only of spaces counts as empty: it restores the adapter's main list through
     * backToMain, hides the progress bar and removes the footer.
     */
    @Override
    public void afterTextChanged(Editable s) {
        try {
            if (s.length() > 0 && !s.toString().trim().equals("")) {
                searchIcon.setVisibility(View.GONE);
                searchProgressBar.setVisibility(View.VISIBLE);
                publish = true;
                if (!mFooterAdded) {
                    actListView.addFooterView(mFooter);
                    mFooterAdded = true;
                }
                searchQuery = s.toString();
                // Cancelling the pending message before posting restarts the 200 ms wait, so
                // typing "ab" quickly sends one search for "ab" and none for "a".
                handler.removeMessages(20);
                handler.sendEmptyMessageDelayed(20, 200);
            } else {
                publish = false;
                doingAdapter.backToMain();
                searchIcon.setVisibility(View.VISIBLE);
                searchProgressBar.setVisibility(View.GONE);
                if (mFooterAdded) {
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

    /**
     * Runs on each edit before afterTextChanged; it clears publish and shows the spinner, and
     * afterTextChanged sets publish again only for non-blank text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        publish = false;
        searchIcon.setVisibility(View.GONE);
        searchProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Keeps the query it was started for, so onPostExecute can tell whether that query is still
     * the latest searchQuery.
     */
    private class Search extends TokenSearchAsync {
        private final String query;

        Search(String query) {
            this.query = query;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            super.onPostExecute(result);
            try {
                if (result.getString("status").equals("success")) {

                    // Results apply only while publish is true, meaning the text is still
                    // non-empty and nothing was picked or added since, and only for the latest
                    // query. Late responses are dropped.
                    if (publish && query != null && query.equals(searchQuery)) {
                        doingAdapter.updateList(result);
                        searchProgressBar.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                    }
                } else if (result.getString("status").equals("error")) {
                    // Errors hide the spinner only for the latest query, whatever publish is; an
                    // authentication_required error makes the OAuthHandler run its token check.
                    if (query != null && query.equals(searchQuery)) {
                        searchProgressBar.setVisibility(View.GONE);
                        searchIcon.setVisibility(View.VISIBLE);
                    }
                    if (!result.isNull("error")) {
                        if (result.getString("error").equals(
                                "authentication_required")) {
                            doingFragmentOAuthHandlerObj.tokenChecker();
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // This method will simply remove focus from the search EditText
    private void removeFocus() {
        // Detaching the watcher while clearing keeps setText("") from firing onTextChanged and
        // afterTextChanged, so the spinner is not shown and backToMain is not called.
        searchET.removeTextChangedListener(this);
        searchET.setText("");
        searchET.clearFocus();
        searchET.addTextChangedListener(this);
        imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
    }

    // Check if new addition already exists
    public boolean Check(JSONObject j) {
        try {
            // Duplicates are matched by title, not by id: if actList already holds a title equal
            // to j's, the result is false. If j or an entry has no title, the exception is caught
            // and the result is true.
            String id = j.getString("title");
            String dataNames;
            for (JSONObject dataList : actList) {
                dataNames = dataList.getString("title");
                if (id.equals(dataNames)) {
                    return false;
                }

            }
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        } catch (JSONException e1) {
            e1.printStackTrace();
        } catch (Exception x) {
            x.printStackTrace();
        }
        return true;
    }

    // Add new item to list if it is at most 40 chars
    public void addNewItem() {
        // The text is read before removeFocus clears the box. Length counts UTF-16 chars, so 41
        // chars shows the toast and leaves the text in place.
        String newItem = searchET.getText().toString();
        if (newItem.length() > 40) {
            Toast.makeText(
                    getActivity(),
                    "\u202b\u062d\u062f\u0627\u06a9\u062b\u0631 \u06f4\u06f0 \u06a9\u0627\u0631\u0627\u06a9\u062a\u0631 \u0645\u062c\u0627\u0632 \u0627\u0633\u062a\u202c\u200e",
                    Toast.LENGTH_SHORT).show();

        } else {
            publish = false;
            // Drops any queued search, so adding a typed item is not followed by results for the
            // same text.
            handler.removeMessages(20);
            removeFocus();
            addToList(newItem);
            if (mFooterAdded) {
                actListView.removeFooterView(mFooter);
                mFooterAdded = false;
            }

        }
    }

    // A method to add the new item to the listview
    private void addToList(String newItem) {
        String item = newItem;

        // The new entry gets an id of "random" plus RandomMessageGen output and goes first in
        // actList; unlike onItemClick, no title check is made before inserting.
        JSONObject newJson = new JSONObject();
        try {
            newJson.put("type", "act");
            String id = "random";
            id += randomGen.GetRandomMessage();
            newJson.put("id", id);
            newJson.put("actType", "doing");
            newJson.put("title", newItem);
            actList.add(0, newJson);
            SendArray(item, id);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Copies the array's objects in order; at the first element that is not a JSONObject, the
     * exception ends the copy and the objects read so far are returned.
     */
    private ArrayList<JSONObject> convert(JSONArray list) {
        ArrayList<JSONObject> arrayList = new ArrayList<JSONObject>();
        try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject obj = list.getJSONObject(i);
                arrayList.add(obj);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return arrayList;
    }

    /**
     * Saves actList, including added and searched-in items, as JSON text, along with the selection
     * list; onCreateView reads both back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("jsonArray", new JSONArray(actList).toString());
        outState.putSerializable("positionList", positionList);
    }
}
