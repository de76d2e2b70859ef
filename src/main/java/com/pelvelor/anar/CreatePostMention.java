/*
 * Lets the user pick mentions by searching as they type, then returns the chosen ids to the
 * caller. Text edits reach afterTextChanged, which posts a delayed handler message. The handler
 * starts a Search task with the latest query, and its result fills the MentionAdapter only while
 * the publish flag is still set. Picking a row clears the search box, and the done menu item sends
 * the adapter's selected ids back as the activity result.
 */
package com.pelvelor.anar;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.pelvelor.anar.asyncAbstracts.TokenSearchAsync;
import com.pelvelor.anar.mainAdapters.MentionAdapter;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class CreatePostMention extends ActionBarActivity implements OnItemClickListener, TextWatcher{

    private EditText searchET;
    private ImageView searchIcon;
    private ProgressBar searchProgressBar;
    private OAuthHandler mentionOAuthHandlerObj;
    private MentionAdapter mentionAdapter;
    private Handler handler;
    private InputMethodManager imm;
    /**
     * Read when the delayed message fires, not when it is posted, so the search always uses the
     * most recent text.
     */
    private String searchQuery = null;
    /**
     * Decides whether a finished search may update the list. Every text change and every row click
     * clears it, so stale results are dropped.
     */
    private boolean publish = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.createpostmention);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("تگ دوستان");

        mentionOAuthHandlerObj = new OAuthHandler(this);
        searchET = (EditText) findViewById(R.id.search_edittext);
        searchIcon = (ImageView) findViewById(R.id.searchicon);
        searchProgressBar = (ProgressBar) findViewById(R.id.search_progressbar);
        ListView mentionListView = (ListView) findViewById(R.id.mention_listview);

        searchET.addTextChangedListener(this);
        imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        // The starting selections come from the caller's SelectedMentions extra and seed the
        // adapter.
        @SuppressWarnings("unchecked")
        ArrayList<String[]> selectedMentions = (ArrayList<String[]>) getIntent().getSerializableExtra("SelectedMentions");

        mentionAdapter = new MentionAdapter(this, selectedMentions);
        mentionListView.setAdapter(mentionAdapter);
        mentionListView.setOnItemClickListener(this);

        // Debounced search: runs once typing pauses
        this.handler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
                // Only message 20 starts a search. afterTextChanged posts that same code, and item
                // clicks remove it.
                if(msg.what == 20) {
                    Search task = new Search();
                    task.execute(new String[]{mentionOAuthHandlerObj.tokenReturn(), "with", searchQuery});
                }
                return true;
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.create_post_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home :
                finish();
                break;
            // Unlike the home button, the done item sets a result before finishing.
            case R.id.create_post_done :
                this.finishUp();
                break;
            default :
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void afterTextChanged(Editable s) {
        try {
            // Whitespace-only text such as "   " counts as empty. It restores the adapter's main
            // list instead of searching.
            if(s.length()>0 && !s.toString().trim().equals("")) {
                searchIcon.setVisibility(View.GONE);
                searchProgressBar.setVisibility(View.VISIBLE);
                publish = true;
                searchQuery = s.toString();

                // Removing the pending message before posting it again restarts the 200 ms delay.
                // Typing a, ab, abc in quick succession therefore runs one search, for abc.
                this.handler.removeMessages(20);
                this.handler.sendEmptyMessageDelayed(20, 200);
            }
            else {
                publish = false;
                mentionAdapter.backToMain();
                searchIcon.setVisibility(View.VISIBLE);
                searchProgressBar.setVisibility(View.GONE);
            }
        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Runs before afterTextChanged for each edit, so publish stays false until
        // afterTextChanged decides the new text is searchable.
        this.publish = false;
        searchIcon.setVisibility(View.GONE);
        searchProgressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        this.publish = false;
        // Drops any pending search, so a result for the old query cannot arrive after the
        // selection.
        this.handler.removeMessages(20);
        searchProgressBar.setVisibility(View.GONE);
        searchIcon.setVisibility(View.VISIBLE);
        mentionAdapter.refreshListAfterSelected(position);
        this.removeFocus();
    }

    private class Search extends TokenSearchAsync {

        @Override
        protected void onPostExecute(JSONObject jSon) {
            super.onPostExecute(jSon);
            if(jSon!=null) {

                try {
                    if(jSon.getString("status").equals("success")) {
                        // A response that arrives after publish was cleared is ignored and leaves
                        // the list as it is.
                        if(publish) {
                            mentionAdapter.updateList(jSon);
                            searchProgressBar.setVisibility(View.GONE);
                            searchIcon.setVisibility(View.VISIBLE);
                        }
                    }
                    else if(jSon.getString("status").equals("error") && !jSon.isNull("error")) {
                        if(jSon.getString("error").equals("authentication_required")) {
                            mentionOAuthHandlerObj.tokenChecker();
                        }
                    }
                }
                catch (JSONException jsonE) {
                    jsonE.printStackTrace();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

            }
            else {
                Toast.makeText(CreatePostMention.this, getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
            }
        }

    }

    private void removeFocus() {
        // The listener is detached while the text is cleared, so setText("") does not fire the
        // text callbacks or their empty-text branch.
        this.searchET.removeTextChangedListener(this);
        this.searchET.setText("");
        this.searchET.clearFocus();
        this.searchET.addTextChangedListener(this);
        imm.hideSoftInputFromWindow(searchET.getWindowToken(), 0);
    }

    private void finishUp() {
        Intent data = new Intent();
        // The result carries only the adapter's selected ids, under MentionIds, with RESULT_OK.
        data.putExtra("MentionIds", mentionAdapter.getSelectedMentionIds());
        data.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        setResult(RESULT_OK, data);
        finish();
    }

}
