/*
 * Makes ids of the form "messageId" followed by a random number below the absolute value of
 * TimeCalculator.returnTime(). Ids can repeat between calls.
 */
package com.pelvelor.anar.dataUtils;

import android.content.Context;

import java.util.Random;

public class RandomMessageGen {
    private TimeCalculator timeCal;
    private int time;
    private Random random;
    private String messageId;
    private Context context;

    public RandomMessageGen(Context context){
        this.context = context;
        timeCal = new TimeCalculator(false,this.context);
        random = new Random();
    }

    public String GetRandomMessage(){
        time = Math.abs(timeCal.returnTime());
        // nextInt throws IllegalArgumentException when time is 0, so a returnTime of 0 ends the
        // call with that exception.
        int randomNum = random.nextInt(time);
        messageId = "messageId".concat(""+randomNum);
        return messageId;
    }

}
