/*
 * Lists the items of a JSON array passed in the "array" argument and reports a single selected
 * item to the host through SendData. Tapping an item toggles its selection: a new name replaces
 * any earlier choice and sends that item's id, while tapping the chosen item clears the selection
 * and sends null. onSaveInstanceState stores the item list and the selection, and onCreateView
 * restores them instead of rereading the arguments.
 */
package com.pelvelor.anar.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.pelvelor.anar.R;
import com.pelvelor.anar.mainAdapters.MoodAdapter;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MoodFragment extends Fragment implements AdapterView.OnItemClickListener{
    private MoodAdapter moodAdapter;
    /**
     * The parsed objects behind the adapter; onSaveInstanceState writes them back into a JSON
     * string.
     */
    public ArrayList<JSONObject> actList = new ArrayList<>();
    /**
     * Holds at most one name, the current selection, because SendArray clears the list before
     * adding.
     */
    private ArrayList<String> positionList = new ArrayList<>();
    private ListView actListView;
    private View view;
    private SendData sendData;
    JSONArray jsonActList;

    public interface SendData{
        void startSequenceMood(ArrayList<String> positionlist,
                               String actId);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        //register the callback
        try {
            sendData = (SendData) activity;
        } catch (ClassCastException e) {
            e.getMessage();
        }
    }

    /**
     * An empty public constructor lets the framework recreate the fragment.
     */
    public MoodFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        view = inflater.inflate(R.layout.create_post_mood_list_layout, container, false);
        actListView = (ListView) view.findViewById(R.id.newpost_listview);
        try {
            // The saved value is a String, which is Serializable, so this check passes whenever
            // onSaveInstanceState has stored it.
            if (savedInstanceState != null && savedInstanceState.getSerializable("jsonArray") != null) {
                jsonActList = new JSONArray(savedInstanceState.getString("jsonArray"));
                positionList = (ArrayList<String>) savedInstanceState.getSerializable("positionList");
            } else {
                jsonActList = new JSONArray(getArguments().getString("array"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

        actList = convert(jsonActList);
        moodAdapter = new MoodAdapter(getActivity(), actList);
        actListView.setAdapter(moodAdapter);
        actListView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        JSONObject actItemJson =(JSONObject) moodAdapter.getItem(i);
        try {
            SendArray(actItemJson.getString("name"), actItemJson.getString("id"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void SendArray(String inputText,String toOSA) {
        //Writing the naming for the text-based actions
        if(!positionList.contains(inputText)) {
            positionList.clear();
            positionList.add(inputText);
        } else {
            positionList.clear();
        }

        if(positionList.size() > 0 ) {
            sendData.startSequenceMood(positionList, toOSA);
        } else {
            sendData.startSequenceMood(positionList, null);
        }
    }

    /**
     * Copies the elements into a list; a JSONException stops the copy, keeping the objects read
     * before it.
     */
    private ArrayList<JSONObject> convert(JSONArray jsonArray) {
        ArrayList<JSONObject> jsonArrayList = new ArrayList<>();
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                jsonArrayList.add(jsonObject);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonArrayList;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The objects are wrapped in a new JSONArray and saved as text, which the restore path
        // parses back.
        outState.putString("jsonArray", new JSONArray(actList).toString());
        outState.putSerializable("positionList", positionList);
    }
}
