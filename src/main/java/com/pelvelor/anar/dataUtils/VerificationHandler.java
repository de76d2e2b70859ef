/*
 * Checks a stored phone-verification flag in the "userPref" preferences. On request it shows a
 * non-cancelable dialog whose positive button opens ConfirmPhoneNumber and whose negative button
 * closes the dialog.
 */
package com.pelvelor.anar.dataUtils;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelvelor.anar.ConfirmPhoneNumber;
import com.pelvelor.anar.R;

public class VerificationHandler {

    private Context context;
    private SharedPreferences verificationPrefs;
    public VerificationHandler(Context cntxt){
        verificationPrefs = cntxt.getSharedPreferences("userPref", Context.MODE_PRIVATE);
        context = cntxt;
    }

    /**
     * Counts as verified when the "isVerifiedNumber" string exists and is not exactly "false"; any
     * other stored value counts as verified.
     */
    public boolean isVerified(){
        boolean verify = false;
        if(!(verificationPrefs.getString("isVerifiedNumber",null) == null)){
            if(!verificationPrefs.getString("isVerifiedNumber",null).equals("false")){
                verify = true;
            }
        }
        return verify;
    }

    /**
     * The context must be able to host a dialog window, such as an Activity. Buttons and texts are
     * looked up on the shown dialog d, which holds the inflated layout.
     */
    public void notVerifiedDialogue(){
        final AlertDialog.Builder showPrompt = new AlertDialog.Builder(context);
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View convertView = li.inflate(R.layout.abstract_dialog_prompt, null);
        showPrompt.setView(convertView);
        // Back presses and outside taps do not dismiss the dialog; only the negative button closes
        // it.
        showPrompt.setCancelable(false);
        final Dialog d = showPrompt.show();

        Button b1 = (Button)d.findViewById(R.id.positive_btn);
        b1.setText(context.getString(R.string.verify_btn));
        b1.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The dialog is not dismissed here and stays behind the started activity. The
                // "count" extra carries "not_count" to ConfirmPhoneNumber.
                Intent pIntent = new Intent(context, ConfirmPhoneNumber.class);
                pIntent.putExtra("count","not_count");
                context.startActivity(pIntent);
            }
        });

        Button b2 = (Button)d.findViewById(R.id.negative_btn);
        b2.setText(context.getString(R.string.cancel_string_for_dialogbox));
        b2.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                d.cancel();
            }
        });

        //customizing  dialogue
        TextView textViewTitle = (TextView) d.findViewById(R.id.dialog_title);
        textViewTitle.setText(R.string.verify_btn);
        TextView textViewMsg = (TextView) d.findViewById(R.id.dialog_message);
        textViewMsg.setText(R.string.not_verified_text);
        // The title divider is looked up by name, and getIdentifier returns 0 when no such
        // resource exists. The null check below skips recoloring when the view is not found.
        int dividerId = d.getContext().getResources().getIdentifier("android:id/titleDivider", null, null);
        View divider = d.findViewById(dividerId);
        if (divider != null) {
            divider.setBackgroundColor(Color.WHITE);
        }
    }

}
