/*
 * Builds the text of push notifications from server JSON and string resources, with one method for
 * each event: message, comment, like, new follower, new group message and new contact. Each method
 * joins resource strings, quoted names or bodies and spaces with concat. Every JSONException is
 * caught and printed, so a method returns null when a key it reads is missing or has the wrong
 * type. Callers must be ready for a null result.
 */
package com.pelvelor.anar.dataUtils;

import android.content.Context;
import android.database.Cursor;

import com.pelvelor.anar.R;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationTextMaker {


    private Context context;

    public NotificationTextMaker(Context context){
        this.context = context;
    }

    /**
     * Moves the caller's cursor to its first row and reads discussionType there. Type 2 builds
     * group text from the row's title column; any other type quotes json.message.sender.fullName.
     * An empty cursor returns null without reading json.
     */
    public String createMessageNotif(JSONObject json, Cursor c){
        String output = null;
        try {
            if(c.getCount() > 0) {
                c.moveToFirst();
                int discussionType = c.getInt(c.getColumnIndex("discussionType"));
                if (discussionType == 2) {
                    // With title T this gives: group first part, a space, "T" in quotes, a space,
                    // then the last part. Unlike the single branch, it has no closing period.
                    output = context.getString(R.string.notification_message_group_first_part).
                            concat(" ").concat("\"").concat(c.getString(c.getColumnIndex("title"))).
                            concat("\"").concat(" ")
                            .concat(context.getString(R.string.notification_message_last_part));
                } else {
                    output = context.getString(R.string.notification_message_single_first_part).
                            concat(" ").concat("\"").
                            concat(json.getJSONObject("message").getJSONObject("sender").getString("fullName")).
                            concat("\"").concat(" ").concat(context.getString(R.string.notification_message_last_part)).concat(".");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * recipientType 1 selects the yourpost resources; any other value selects the otherspost ones.
     * Within each, a post body that is missing, JSON null or empty picks the text that quotes only
     * the comment body. Otherwise the text quotes the post body first and then the comment body.
     */
    public String createCommentNotif(JSONObject json){
        String output = null;
        try {
            if(json.getInt("recipientType") == 1){
                // isNull is true both for a missing body and for a JSON null, so neither reaches
                // getString. A missing post object still throws and makes the result null.
                if(json.getJSONObject("post").isNull("body") ||
                        json.getJSONObject("post").getString("body").equals("")){
                    // The result is: sender fullName, a space, first part, a space, middle part,
                    // the quoted comment body, a space, the ending and a period.
                    output = json.getJSONObject("comment").getJSONObject("sender").
                            getString("fullName").concat(" ")
                            .concat(context.getString(R.string.notification_comment_yourpost_nobody_first_part)
                                    .concat(" ").concat(context.getString(R.string.notification_comment_otherspost_nobody_middle_part))
                                    .concat(" ").concat("\"").concat(json.getJSONObject("comment").getString("body"))
                                    .concat("\"").concat(" ").concat(context.getString(R.string.notification_comment_yourpost_ending_part))
                                    .concat("."));
                }else {
                    // For post body P and comment body C the result is: sender fullName, first
                    // part, "P", middle part, "C", ending and ".". The parts are separated by
                    // single spaces.
                    output = json.getJSONObject("comment").getJSONObject("sender").getString("fullName")
                            .concat(" ").concat(context.getString(R.string.notification_comment_yourpost_fist_part)
                                    .concat(" ").concat("\"").concat(json.getJSONObject("post").getString("body"))
                                    .concat("\"").concat(" ").concat(context.getString(R.string.notification_comment_yourpost_middle_part))
                                    .concat(" ").concat("\"").concat(json.getJSONObject("comment").getString("body"))
                                    .concat("\"").concat(" ").concat(context.getString(R.string.notification_comment_yourpost_ending_part))
                                    .concat("."));
                }
            }else {
                // Same checks as the recipientType 1 branch, applied to the otherspost wording.
                if(json.getJSONObject("post").isNull("body") ||
                        json.getJSONObject("post").getString("body").equals("")){
                    output = json.getJSONObject("comment").getJSONObject("sender").
                            getString("fullName").concat(" ")
                            .concat(context.getString(R.string.notification_comment_otherspost_nobody_first_part)
                                    .concat(" ").concat(context.getString(R.string.notification_comment_otherspost_nobody_middle_part))
                                    .concat(" ").concat("\"").concat(json.getJSONObject("comment").getString("body"))
                                    .concat("\"").concat(" ").concat(context.getString(R.string.notification_comment_yourpost_ending_part))
                                    .concat("."));
                }else{
                    // The otherspost_nobody_middle_part resource sits between the quoted post body
                    // and the quoted comment body here.
                    output = json.getJSONObject("comment").getJSONObject("sender").getString("fullName")
                            .concat(" ").concat(context.getString(R.string.notification_comment_otherspost_middle_part)
                                    .concat(" ").concat("\"").concat(json.getJSONObject("post").getString("body"))
                                    .concat("\"").concat(" ").concat(context.getString(R.string.notification_comment_otherspost_nobody_middle_part))
                                    .concat(" ").concat("\"").concat(json.getJSONObject("comment").getString("body"))
                                    .concat("\"").concat(" ").concat(context.getString(R.string.notification_comment_yourpost_ending_part))
                                    .concat("."));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * A post body that is missing, JSON null or empty gives the liker's fullName and the short
     * like text. Otherwise the post body is quoted between the middle and last parts. Both forms
     * end with a period.
     */
    public String createLikeNotif(JSONObject json){
        String output = null;
        try {
            if(json.getJSONObject("post").isNull("body") ||
                    json.getJSONObject("post").getString("body").equals("")){
                output = json.getJSONObject("liker").getString("fullName").concat(" ").
                        concat(context.getString(R.string.notification_like_last_part).concat("."));
            }else{
                output = json.getJSONObject("liker").getString("fullName").concat(" ").concat(context.getString(R.string.notification_like_withbody_middle_part)
                        .concat(" ").concat("\"").concat(json.getJSONObject("post").getString("body")).concat("\"").concat(" ")
                        .concat(context.getString(R.string.notification_like_withbody_last_part)).concat("."));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return output;
    }

    public String createFollowerNotif(JSONObject json){
        String output = null;
        try {
            // The quoted name is followed by the resource with no space between them, and the text
            // ends with a space and then a period.
            output = "\"".concat(json.getJSONObject("follower").getString("fullName")).concat("\"")
                    .concat(context.getString(R.string.notification_follower_last_part).concat(" ").concat("."));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Reads discussion.info.title from the payload. A missing level at any point makes the result
     * null.
     */
    public String createGroupNotif(JSONObject mqttJSON) {
        String output = null;
        try {
            output = context.getString(R.string.mqtt_new_message_group_first_part).
                    concat(" ").concat("\"").concat(mqttJSON.getJSONObject("discussion")
                    .getJSONObject("info").getString("title")).concat("\"").concat(" ")
                    .concat(context.getString(R.string.mqtt_new_message_group_last_part)).concat(".");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return output;
    }

    public String createNewContactNotif(JSONObject mqttJSON) {
        String output = null;
        try {
            // Quotes user.fullName, then adds a space, the new-contact resource and a period.
            output = "\"".concat(mqttJSON.getJSONObject("user").getString("fullName").concat("\"")
                    .concat(" ")
                    .concat(context.getString(R.string.notification_newcontact_last))
                    .concat("."));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return output;
    }
}
