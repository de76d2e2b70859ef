/*
 * Shows the user's discussions (inbox) in a list, loads them from the server or the local
 * database, and lets the user open a discussion or delete or leave it. onAttach builds the helper
 * objects and, when a login token exists, registers a receiver for "inbox changes" broadcasts.
 * onCreateView binds the views and calls getDiscs. getDiscs either starts a full fetch (type 0)
 * whose result builds the list, or builds the list at once from local data and may start a
 * follow-up fetch (type 1) that calls firstSetup on that same adapter. Long-clicks lead through
 * two dialogs to a DeleteMessage request, and the receiver updates the adapter when broadcasts
 * arrive.
 */
package com.pelvelor.anar.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvelor.anar.DatabaseHelper;
import com.pelvelor.anar.Discussion;
import com.pelvelor.anar.NetworkHandler;
import com.pelvelor.anar.OAuthHandler;
import com.pelvelor.anar.R;
import com.pelvelor.anar.asyncAbstracts.DeleteConvoAsync;
import com.pelvelor.anar.asyncAbstracts.DeleteDiscussionDBAsync;
import com.pelvelor.anar.asyncAbstracts.FetchDiscsAsync;
import com.pelvelor.anar.dataUtils.VerificationHandler;
import com.pelvelor.anar.mainAdapters.MessageAdapter;
import com.pelvelor.anar.services.MQTTMainService;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageFragment extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    /*
    Discussion Lists and Adapters
     */
    private ListView messageListView;
    /**
     * Created only in getDiscs or in a type 0 fetch result, in the same step that attaches the
     * item click listener, so it is null until one of those runs.
     */
    private MessageAdapter messageAdapter;

    /*
    Receiver objects
     */
    private IntentFilter filter;
    private NotifReceiver notifReceiver;
    /**
     * Set only by register(), so that onDestroy unregisters the receiver only when it was really
     * registered.
     */
    private Boolean registered = false;

    /*
    Handlers, Controllers, etc.
     */
    private DatabaseHelper dbHelper;

    /*
    Verification, warning and limitied features objects
     */
    private VerificationHandler verificationHandler;

    /*
    Callbacks
     */
    public interface RefreshTexts {
        void getUnreads();
    }
    /**
     * Holds the host activity only if it implements RefreshTexts; if the cast fails, the exception
     * is swallowed and this stays null.
     */
    private RefreshTexts mtextCallBack;

    /*
    Others
     */
    private View loading;
    private ProgressBar progressBar;
    private OAuthHandler messageFragmentOAuthObj;   /* Object of the authentication handler*/
    private TextView emptyView;
    private NetworkHandler messageFragmentNetworkObj;




    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //register the callback
        try {
            mtextCallBack = (RefreshTexts) activity;
        } catch (ClassCastException e) {
            e.getMessage();
        }

        verificationHandler = new VerificationHandler(activity);

        notifReceiver = new NotifReceiver();
        filter = new IntentFilter();

        // Inflated once here and reused as the temporary footer added before setAdapter and
        // removed right after it.
        loading = activity.getLayoutInflater().inflate(R.layout.loading_footer, null);
        dbHelper = new DatabaseHelper(activity);

        messageFragmentOAuthObj = new OAuthHandler(activity);

        messageFragmentNetworkObj = new NetworkHandler(activity);

        // Only logged-in users (non-null token) get the receiver; register() uses getActivity(),
        // which already returns the host once super.onAttach has run.
        if(messageFragmentOAuthObj.tokenReturn() != null) {
            register();
        }
    }

    /**
     * Decides where the inbox comes from. With an empty database, or a last fetch older than the
     * limit, a type 0 fetch runs and its result builds the list. Otherwise the list is built here
     * from local data. The database is opened only for hasData and is closed at the end.
     */
    private void getDiscs() {
        dbHelper.open();
        if (!dbHelper.hasData()) {
            GetDiscs getDiscs = new GetDiscs(getActivity(), 0);
            getDiscs.execute(messageFragmentOAuthObj.tokenReturn(), null);
        } else {
            SharedPreferences fetchFlag = getActivity().getSharedPreferences("fetch flag prefs", Context.MODE_PRIVATE);
            // The stored value is read as epoch seconds, and 604800 is 7 × 24 × 3600. With a
            // stored 1000 and a current time of 605801 the difference is 604801, so a refetch
            // starts. An absent key defaults to 0, which gives the whole current epoch time and
            // always refetches.
            long fetchDiff = (System.currentTimeMillis() / 1000) - fetchFlag.getInt("fetch flag", 0);
            // refetch when the last fetch is older than a week
            if (fetchDiff > 604800) {
               GetDiscs getDiscs = new GetDiscs(getActivity(), 0);
                getDiscs.execute(messageFragmentOAuthObj.tokenReturn(), null);
            } else {
                // No fetch runs on this path to hide the progress bar, so it is hidden here.
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                messageListView.setOnItemClickListener(this);
                messageListView.setEmptyView(emptyView);
                messageAdapter = new MessageAdapter(getActivity());
                // On older Android versions ListView accepts header and footer views only before
                // setAdapter, so both are added first and the footer is removed afterwards.
                messageListView.addFooterView(loading);
                View view = getActivity().getLayoutInflater().inflate(R.layout.empty_layout, null);
                // The header takes list position 0, shifting every adapter row by one; this is why
                // the click handlers use position - 1.
                messageListView.addHeaderView(view);
                messageListView.setAdapter(messageAdapter);
                messageListView.setEmptyView(emptyView);
                messageListView.removeFooterView(loading);
                // While this flag is false, a type 1 fetch runs to complete the inbox; its result
                // calls firstSetup on the adapter created just above.
                SharedPreferences fetchAllDiscs = getActivity().getSharedPreferences("fetch all inbox flag prefs", Context.MODE_PRIVATE);
                Boolean result = fetchAllDiscs.getBoolean("fetch all inbox flag prefs", false);
                if(!result) {
                    GetDiscs getAllDiscs = new GetDiscs(getActivity(), 1);
                    getAllDiscs.execute(messageFragmentOAuthObj.tokenReturn(), null);
                }
            }
        }
        dbHelper.close();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.message_fragment, container, false);
        messageListView = (ListView)view.findViewById(R.id.message_listview);
        progressBar = (ProgressBar) view.findViewById(R.id.notification_progress);
        emptyView = (TextView) view.findViewById(R.id.notifdrawer_empty_text);
        messageListView.setOnItemLongClickListener(this);
        // Must run after the views above are bound, since getDiscs may use the progress bar and
        // list at once.
        getDiscs();

        return view;
    }

    /*
    onItemClick method initiates when the view is clicked or tapped
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
        // Checks run in order: logged in first, then verified; each failure shows its own dialog
        // instead of opening the discussion.
        if(messageFragmentOAuthObj.tokenReturn() != null){
            if(verificationHandler.isVerified()){
                // Converts the list position to an adapter index past the header: tapping the
                // first discussion gives position 1, which is index 0.
                messageAdapter.setInboxFlag(position - 1);
                // The host is asked to refresh its unread count right after this row's flag is
                // changed.
                mtextCallBack.getUnreads();
                String discId = messageAdapter.returnId(position - 1);
                Intent intent = new Intent(getActivity(), Discussion.class);
                intent.putExtra("convoId", discId);
                intent.putExtra("canReply", messageAdapter.canReply(position - 1));

                // Groups pass their membership status and single chats pass their ignored state;
                // both pass the name from getGroupName.
                if(messageAdapter.isGroup(position - 1)){
                    intent.putExtra("isGroup", true);
                    intent.putExtra("membership_status", messageAdapter.getMembershipStatus(position - 1));
                    intent.putExtra("name", messageAdapter.getGroupName(position - 1));
                } else {
                    intent.putExtra("isIgnored", messageAdapter.isIgnored(position - 1));
                    intent.putExtra("isGroup", false);
                    intent.putExtra("name", messageAdapter.getGroupName(position - 1));
                }
                startActivity(intent);
            } else {
                verificationHandler.notVerifiedDialogue();
            }
        } else {
            messageFragmentOAuthObj.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
                    getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
        }


    }


    //Class GetDiscs is for getting all messages/conversations
    private class GetDiscs extends FetchDiscsAsync {
        /**
         * 0 means a full fetch whose result builds the list; 1 means a follow-up fetch whose
         * result calls firstSetup on the adapter built in getDiscs.
         */
        private int type;

        public GetDiscs(Context context,int type) {
            super(context);
            this.type = type;
        }

        /*
        * This method handles the server's reply to the fetch request.
        * @param jSon takes a single JSON parameter, that shows the outcome of the request
         */
        @Override
        protected void onPostExecute(JSONObject jSon) {

            super.onPostExecute(jSon);
            // Runs on every result, including errors and null, so the spinner never stays visible
            // after a fetch.
            if (progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
            }
            if (jSon != null) {
                try {
                    if (jSon.getString("status").equals("success")) {
                        if(type == 0) {
                            // A "new inbox" broadcast is sent before the list is built from the
                            // freshly fetched data.
                            Intent intent = new Intent("new inbox");
                            getActivity().sendBroadcast(intent);
                            messageListView.setOnItemClickListener(MessageFragment.this);
                            messageListView.setEmptyView(emptyView);
                            messageAdapter = new MessageAdapter(getActivity());
                            messageListView.addFooterView(loading);
                            View view = getActivity().getLayoutInflater().inflate(R.layout.empty_layout, null);
                            messageListView.addHeaderView(view);
                            messageListView.setAdapter(messageAdapter);
                            messageListView.setEmptyView(emptyView);
                            messageListView.removeFooterView(loading);
                        } else if(type == 1){
                            // Type 1 is started only from getDiscs after it has created
                            // messageAdapter, so the adapter exists here.
                            messageAdapter.firstSetup();
                        }
                    } else if(jSon.getString("status").equals("error")) {
                        // The isNull check skips a missing or null "error" value instead of
                        // letting getString throw.
                        if(!jSon.isNull("error")) {
                            if (jSon.getString("error").equals("authentication_required")) {
                                messageFragmentOAuthObj.tokenChecker();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            } else if (isAdded()) {
                Toast.makeText(getActivity(), getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
            }
        }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
        // Checks run in order: network, login, verification; each failure shows its own dialog,
        // and the method still returns true.
        if(messageFragmentNetworkObj.isOnline()) {
            if (messageFragmentOAuthObj.tokenReturn() != null) {
                if (verificationHandler.isVerified()) {
                    // Rows already marked as deleting ignore long-clicks, so a second request for
                    // the same discussion cannot start.
                    if (!messageAdapter.returnIsDeleting(position - 1)) {
                        final Dialog postDotsDialog = new Dialog(getActivity());
                        postDotsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        postDotsDialog.setContentView(R.layout.local_inbox_options);
                        // Copies the dialog window's attributes and widens them to full width;
                        // they are applied only after show(), at the end of this block.
                        final WindowManager.LayoutParams dialogParamsLand = new WindowManager.LayoutParams();
                        dialogParamsLand.copyFrom(postDotsDialog.getWindow().getAttributes());
                        dialogParamsLand.width = WindowManager.LayoutParams.MATCH_PARENT;
                        dialogParamsLand.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        TextView deleteOption = (TextView) postDotsDialog.findViewById(R.id.delete_post_option);
                        final String discId = messageAdapter.returnId(position - 1);
                        final String groupName = messageAdapter.returnTitle(position - 1);
                        String dialogMessage;
                        if(messageAdapter.isGroup(position -1)) {
                            // Groups get a leave confirmation and single chats a delete
                            // confirmation, each with its own label on the option view.
                            dialogMessage = " آیا مطمئن هستید که میخواهید گروه  " + groupName + " را ترک کنید؟ ";
                            deleteOption.setText(getString(R.string.conversation_leave_label));
                        } else {
                            dialogMessage = " آیا مطمئن هستید که میخواهید چت  " + groupName + " را حذف کنید؟ ";
                            deleteOption.setText(getString(R.string.conversation_single_leave_label));
                        }
                        final String finalDialogMessage = dialogMessage;

                        deleteOption.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                new AlertDialog.Builder(getActivity())
                                        .setMessage(finalDialogMessage)
                                        .setPositiveButton(R.string.delete_dialoge_confirm, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                // The row is marked as deleting before the request
                                                // starts; DeleteMessage later removes the row or
                                                // clears this mark.
                                                messageAdapter.updateDeletingMessageMode(discId, true);
                                                DeleteMessage deleteMessage = new DeleteMessage(discId);
                                                deleteMessage.execute(messageFragmentOAuthObj.tokenReturn(), discId);
                                            }
                                        })
                                        .setNegativeButton(R.string.delete_dialoge_cancel, null).show();
                                // The options dialog closes as soon as the confirmation alert
                                // appears, whichever button is then pressed.
                                postDotsDialog.dismiss();
                            }
                        });

                        postDotsDialog.show();
                        postDotsDialog.getWindow().setAttributes(dialogParamsLand);
                    }
                } else {
                    verificationHandler.notVerifiedDialogue();
                }
            } else {
                messageFragmentOAuthObj.loginPrompt(getString(R.string.login_prompt_title_text), getString(R.string.login_prompt_body_text),
                        getString(R.string.login_prompt_login_button), getString(R.string.login_prompt_cancel_button));
            }
        } else {
            messageFragmentNetworkObj.noInternetDialog(getString(R.string.no_internet_dialog_title), getString(R.string.no_internet_dialog_msg),
                    getString(R.string.setting_string_for_dialogbox), getString(R.string.cancel_string_for_dialogbox));
        }
        // Returning true consumes the long-click, so no item click fires for the same press.
        return true;
    }


    //Class DeleteMessage is for sending delete or leave requests to the server
    private class DeleteMessage extends DeleteConvoAsync {
        /**
         * The id is kept so that the result handler updates the same row no matter what the
         * response contains.
         */
        private String messageId;

        public DeleteMessage(String messageId) {
            this.messageId = messageId;
        }

        /*
        * This method handles the server's reply to the leave or delete request.
        * @param jSon takes a single JSON parameter, that shows the outcome of the request
         */
        @Override
        protected void onPostExecute(JSONObject jSon) {
            super.onPostExecute(jSon);
            if (jSon != null) {
                try {
                    if (jSon.getString("status").equals("success")) {
                        // The local database copy is removed using the id from the response, while
                        // the adapter row is removed using the stored messageId.
                        DeleteDiscussionDBAsync deleteConverAsync = new DeleteDiscussionDBAsync(getActivity());
                        deleteConverAsync.execute(jSon.getString("id"));
                        messageAdapter.deleteMessageById(messageId);

                    } else if(jSon.getString("status").equals("error")) {
                        // Clearing the deleting mark lets the user retry the delete.
                        messageAdapter.updateDeletingMessageMode(messageId, false);

                        // If "error" is absent, getString throws; the catch below absorbs it after
                        // the mark has already been cleared.
                        if(jSon.getString("error").equals("authentication_required")) {
                            messageFragmentOAuthObj.tokenChecker();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (Exception x) {
                    x.printStackTrace();
                }
            } else if (jSon == null) {
                // With no server reply, the mark is cleared so the row can be deleted again.
                messageAdapter.updateDeletingMessageMode(messageId, false);
                if (isAdded())
                    Toast.makeText(getActivity(), getString(R.string.error_in_server_connection), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * This is a broadcast receiver for receiving notification in Background
     */
    public class NotifReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(intent.getStringExtra("inbox delete") != null){
                    messageAdapter.delete(intent.getStringExtra("discussionId"));
                } else if (intent.getStringExtra("inbox change ignored value") != null) {
                    messageAdapter.changeIgnoredValue(intent.getStringExtra("discussionId"), intent.getIntExtra("isIgnored", 0));
                } else if(messageAdapter != null) {
                    // The database is opened before sortInboxAfterChange runs.
                    dbHelper.open();
                    messageAdapter.sortInboxAfterChange();
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }

    /*
    * Resets the discussion id tracked by the MQTT service
     */
    @Override
    public void onResume() {
        super.onResume();
        // The MQTT service's shared static discussion id is set to -1 each time the inbox becomes
        // visible again.
        MQTTMainService.discussionID = -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregisterReceiver throws for a receiver that was never registered, hence the flag
        // check.
        if(registered)
            getActivity().unregisterReceiver(notifReceiver);
    }

    /**
     * Adds the "inbox changes" action to the shared filter and registers the receiver with the
     * host activity; onDestroy undoes this.
     */
    public void register() {
        registered = true;
        filter.addAction("inbox changes");
        getActivity().registerReceiver(notifReceiver, filter);
    }
}
