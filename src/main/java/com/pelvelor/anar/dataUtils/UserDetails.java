/*
 * Reads the user's id, url and name from the private "userPref" preferences once, in the
 * constructor, and hands them out through getters. Later preference changes are not seen, and a
 * missing key yields null.
 */
package com.pelvelor.anar.dataUtils;

import android.content.Context;
import android.content.SharedPreferences;

public class UserDetails {

    String userId,userUrl,name;
    SharedPreferences userPrefs;

    public UserDetails(Context context){
        userPrefs = context.getSharedPreferences("userPref", Context.MODE_PRIVATE);
        userUrl = userPrefs.getString("userUrl",null);
        userId = userPrefs.getString("userId",null);
        name = userPrefs.getString("userName",null);
    }

    public String returnUserId(){
        return userId;
    }

    public String returnUserUrl(){
        return userUrl;
    }

    public String returnUserName(){return name;}
}
