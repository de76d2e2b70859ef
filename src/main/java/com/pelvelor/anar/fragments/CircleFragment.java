/*
 * Shows three fixed visibility choices in a ListView and reports the one the user taps to the host
 * activity. onAttach casts the activity to SendData. onCreateView fills circleAList and marks the
 * first row through CircleAdapter.UpdatePositionList. onItemClick moves that mark and calls
 * startSequenceCircle with a numeric code string. positionList carries the selected label text to
 * the adapter, not an index.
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
import com.pelvelor.anar.mainAdapters.CircleAdapter;

import java.util.ArrayList;

public class CircleFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Row labels in display order; onCreateView clears them before adding, so a recreated view
     * does not repeat them.
     */
    public ArrayList<String> circleAList = new ArrayList<String>();
    private ListView circleList;
    private CircleAdapter circleAdapter;
    private ArrayList<String> positionList = new ArrayList<String>();
    /**
     * Set in onAttach only when the host activity implements SendData; otherwise it stays null, so
     * the host must implement it before any row is tapped.
     */
    private SendData sendData;

    public interface SendData {
        void startSequenceCircle(String cricleStr);
    }

    public CircleFragment() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            sendData = (SendData) activity;
        } catch (ClassCastException e) {
            e.getMessage();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.circle, container, false);
        circleList = (ListView) rootView.findViewById(R.id.cicleList);
        positionList.add("0");
        positionList.add("1");
        positionList.add("2");
        circleAList.clear();
        circleAList.add("\u0642\u0627\u0628\u0644 \u0646\u0645\u0627\u06cc\u0634 \u0628\u0631\u0627\u06cc \u0647\u0645\u0647");
        circleAList.add("\u0642\u0627\u0628\u0644 \u0646\u0645\u0627\u06cc\u0634 \u0628\u0631\u0627\u06cc \u062f\u0646\u0628\u0627\u0644 \u06a9\u0646\u0646\u062f\u06af\u0627\u0646");
        circleAList.add("\u0641\u0642\u0637 \u062e\u0648\u062f\u0645");
        circleAdapter = new CircleAdapter(getActivity(), circleAList);
        circleList.setAdapter(circleAdapter);
        // Starts with the first label selected, so a fresh view shows row 0 as chosen without
        // sending anything to the activity.
        positionList.clear();
        positionList.add(circleAList.get((0)));
        circleAdapter.UpdatePositionList(positionList, circleAList);
        circleList.setOnItemClickListener(this);
        return rootView;
    }

    /**
     * Maps the tapped row to the code sent to the activity: row 0 sends "1", row 1 sends "2", and
     * row 2 sends "4" because that case adds 2 rather than 1. Any other position matches no case
     * and does nothing.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        switch (position) {
            case 0:
                positionList.clear();
                positionList.add(circleAList.get((position)));
                circleAdapter.UpdatePositionList(positionList, circleAList);
                sendData.startSequenceCircle((position + 1) + "");
                break;
            case 1:
                positionList.clear();
                positionList.add(circleAList.get((position)));
                circleAdapter.UpdatePositionList(positionList, circleAList);
                sendData.startSequenceCircle((position + 1) + "");
                break;
            case 2:
                positionList.clear();
                positionList.add(circleAList.get((position)));
                circleAdapter.UpdatePositionList(positionList, circleAList);
                sendData.startSequenceCircle((position + 2) + "");
        }
    }

}
