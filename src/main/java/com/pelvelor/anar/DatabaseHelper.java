/*
 * Keeps the app's local SQLite store: phone-book contacts with their email and phone lookup
 * tables, the discussion inbox, messages, participants, cached users, sponsor ads and sticker
 * packs. open() must be called before any query or update method, because they all use the
 * connection it stores in ourDB. Server data arrives as org.json objects and is parsed into rows,
 * mostly through compiled statements run one row per transaction. Own messages are first written
 * under a local dummy id and later rewritten from the server reply by the updateOwn methods.
 * Changes visible in the inbox end with broadcast intents ("inbox changes", "new inbox", or an
 * action equal to a discussion id) so other components can reload. Group discussion ids are also
 * added to a comma-separated topic list in SharedPreferences.
 */
package com.pelvelor.anar;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.pelvelor.anar.asyncAbstracts.WriteUsersToDBAsync;
import com.pelvelor.anar.dataUtils.ContactObject;
import com.pelvelor.anar.dataUtils.UserDetails;

import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * Refers to this same helper; open() calls getWritableDatabase through it, so the connection
     * always comes from this instance.
     */
    private DatabaseHelper ourHelper = this;

    /**
     * Connection used by every query and update method; it is null until open() runs, so calling
     * any of them first throws NullPointerException.
     */
    private SQLiteDatabase ourDB;
    /**
     * Used to read string resources, open SharedPreferences and send the broadcast intents that
     * tell other components that the inbox or a discussion changed.
     */
    private Context context;

    public DatabaseHelper (Context context){
        // Opens the database file named "anar" at schema version 13 with the default cursor
        // factory; a higher version than the stored one makes the framework run onUpgrade, which
        // drops every table.
        super(context,"anar",null,13);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file has no schema yet. contacts holds one row per
        // phone-book entry; is_anar, anar_id, anar_fullname, is_follow and uri are filled once the
        // entry is matched to an app user, and contact_id links it to the email and phonenum rows
        // below.
        db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "phonenumber TEXT  NULL , " +
                "email TEXT  NULL , " +
                "is_anar INTEGER NULL ," +
                "anar_id TEXT," +
                "anar_fullname TEXT  NULL , " +
                "contact_id INTEGER NOT NULL , " +
                "fullname TEXT NULL,is_follow INTEGER NULL ,uri TEXT NULL);");

        // Each row maps one email address to a contact_id; a contact may have several, and
        // newJoinedContact and sync_contacts search here to find which contacts to mark.
        db.execSQL("CREATE TABLE email (email_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "email TEXT  NULL , " +
                "contact_id INTEGER NOT NULL  );");

        // Same mapping for phone numbers, searched by exact string equality in the matching
        // methods.
        db.execSQL("CREATE TABLE phonenum (num_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "phone TEXT  NULL , " +
                "contact_id INTEGER NOT NULL  );");

        // One row per discussion, keyed by conversation_id. Times are stored as a seconds part and
        // the server's usec part; discussionType 1 is treated as a one-to-one chat and 2 as a
        // group by the methods below.
        db.execSQL("CREATE TABLE inbox (conversation_id TEXT PRIMARY KEY NOT NULL, " +
                "title TEXT, " +
                "lastm_body TEXT, " +
                "last_message_url TEXT, " +
                "userId TEXT, " +
                "date_created_sec INT NOT NULL, " +
                "date_created_milli INT NOT NULL, " +
                "lastm_date_sec INT NOT NULL, " +
                "lastm_date_milli INT NOT NULL, " +
                "discussionType INTEGER NOT NULL, " +
                "membershipStatus INTEGER NOT NULL, " +
                "isRead INTEGER NOT NULL, " +
                "isReply INTEGER NOT NULL," +
                "canReply INTEGER NOT NULL," +
                "is_ignored INTEGER  );");

        // One row per message keyed by message_id, so inserting an id already present fails with a
        // constraint error. sequenceNumber orders messages within a discussion; delivery_status is
        // 0 for own messages not yet confirmed by the server and 1 otherwise.
        db.execSQL("CREATE TABLE messages (conversation_id TEXT NOT NULL, " +
                "message_id TEXT PRIMARY KEY NOT NULL, " +
                "userId TEXT, " +
                "sequenceNumber INTEGER NOT NULL, " +
                "lastm_date_sec INT NOT NULL, " +
                "lastm_date_milli INT NOT NULL, " +
                "lastm_body TEXT NOT NULL, " +
                "delivery_status INT NOT NULL, " +
                "isCurrentUser INT NOT NULL, " +
                "message_type TEXT NOT NULL," +
                "imageMessageUrl TEXT ," +
                "sickerid TEXT, model TEXT, stickerbundleid TEXT);");

        // These two indexes serve the filters on conversation_id and the ORDER BY sequenceNumber
        // used by every message query.
        db.execSQL("CREATE INDEX index_sequence ON messages(sequenceNumber);");

        db.execSQL("CREATE INDEX convo_id_sequence ON messages(conversation_id);");

        // Links participants to discussions; there is no uniqueness constraint, so the same
        // discussion and user pair can be stored more than once.
        db.execSQL("CREATE TABLE user_message (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "conversation_id TEXT NOT NULL, " +
                "userId TEXT NOT NULL);");

        // Cached profile data per user id; model separates 'User' rows from other kinds, which
        // hasUsers and getUsers filter on.
        db.execSQL("CREATE TABLE users (userId TEXT PRIMARY KEY NOT NULL, " +
                "fullName TEXT NOT NULL, " +
                "userUrl TEXT NOT NULL, " +
                "model TEXT ," +
                "updatedDate INTEGER);");

        // Sponsor ads keyed by the server's id. recieve_date and expired_date hold epoch seconds
        // written as text, expired_date_nums holds the server's expiry length in days, and
        // sponser_page is the position that readSponserPic and hasSponsorPic select on.
        db.execSQL("CREATE TABLE sponser (_id INTEGER PRIMARY KEY NOT NULL, " +
                "name TEXT NOT NULL, " +
                "recieve_date TEXT NOT NULL, " +
                "expired_date TEXT NOT NULL, " +
                "expired_date_nums INTEGER NOT NULL," +
                "pic_url TEXT NOT NULL," +
                "url_destination TEXT NOT NULL, sponser_page INTEGER);");

        // Records which sticker packs each user has, with a comma-separated string of 20 random
        // digits from 0 to 2; there is no key, so one row per pack and user relies on
        // checkBundleExistance being asked before insert.
        db.execSQL("CREATE TABLE sticker_packege (package_id TEXT NOT NULL" +
                " ,userId TEXT NOT NULL" +
                " ,random_template TEXT NOT NULL " +
                " );");

        // Sticker names by sticker id within a pack; getSticker reads a name here after finding
        // the pack in sticker_packege.
        db.execSQL("CREATE TABLE stickers (sticker_id TEXT PRIMARY KEY NOT NULL, " +
                "sticker_name TEXT NOT NULL, " +
                "package_id TEXT  NOT NULL);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Every version change discards all local data: each table is dropped and onCreate
        // rebuilds an empty schema, so contacts, inbox, messages, users and sponsors must be
        // fetched again.
        try {
            db.execSQL("DROP TABLE IF EXISTS contacts");
            db.execSQL("DROP TABLE IF EXISTS email");
            db.execSQL("DROP TABLE IF EXISTS phonenum");
            db.execSQL("DROP TABLE IF EXISTS inbox");
            db.execSQL("DROP TABLE IF EXISTS messages");
            db.execSQL("DROP TABLE IF EXISTS user_message");
            db.execSQL("DROP TABLE IF EXISTS users");
            db.execSQL("DROP TABLE IF EXISTS sponser");
            db.execSQL("DROP TABLE IF EXISTS sticker_packege");
            db.execSQL("DROP TABLE IF EXISTS stickers");
            onCreate(db);
        } catch (SQLException e) {
            // A SQLException stops the remaining drops and the rebuild; it is only printed and not
            // rethrown.
            e.printStackTrace();
        }
    }

    public void open() throws SQLException {
        // Opens or creates the file, running onCreate or onUpgrade first when needed; the returned
        // connection is shared by all later calls until close().
        ourDB = ourHelper.getWritableDatabase();
    }

    public void close() {
        if ( ourHelper != null){
            // Closes the connection from open(); ourDB is used without a null check, so open()
            // must have run first.
            ourDB.close();
        }
    }

    public int dbIsFull() {
        int count = 0;
        // Counts the contact rows; an empty table gives 0.
        Cursor c = ourDB.rawQuery("SELECT COUNT(*) AS c FROM contacts;",null);
        if (c.getCount() != 0) {
            c.moveToFirst();
            count = c.getInt(0); //0 is the number of count
        }

        return count;
    }

    /**
     * Marks every phone-book contact whose stored email or phone equals the given value as an app
     * user, storing userId and userName. Matching is exact string equality, so a number saved in
     * another format does not match. The email and phone passes run independently, so a contact
     * found by both is updated twice with the same values.
     */
    public void newJoinedContact(String email, String phone,String userId,String userName,String userUrl) {

        // A null or empty email skips the email pass entirely; the phone pass below follows the
        // same rule.
        if ( email != null && !email.equals("") ) {
            Cursor c = null;
            try {
                c = ourDB.rawQuery("SELECT contact_id FROM email WHERE email = " + DatabaseUtils.sqlEscapeString(email) + ";", null);
            } catch(SQLiteException ex) {
            }

            // Compiled once and rebound for each matched contact; clearBindings resets the
            // parameters between rows.
            SQLiteStatement update = ourDB.compileStatement("UPDATE contacts SET is_anar= 1,anar_id=?,anar_fullname=? WHERE contact_id = ?;");
            while (c.moveToNext()) {
                // Each matched contact gets its own transaction, so a failure on one row is logged
                // and rolled back while the following rows still update.
                ourDB.beginTransaction();
                try {

                    update.bindString(1, userId);
                    update.bindString(2, userName);
                    // contact_id is read as text and parsed; a non-numeric value throws
                    // NumberFormatException, which the catch below logs.
                    update.bindLong(3, Integer.parseInt(c.getString(c.getColumnIndex("contact_id"))));
                    update.execute();
                    update.clearBindings();
                    ourDB.setTransactionSuccessful();

                } catch (Exception e) {
                    // Some exceptions carry no message, so a fixed text is logged instead of null.
                    String errMsg = (e.getMessage() == null) ? " newJoinedContact failed" : e.getMessage();
                    Log.e("bulkUpdate:", errMsg);
                } finally {

                    // endTransaction commits only when setTransactionSuccessful was reached,
                    // otherwise it rolls back this one row.
                    ourDB.endTransaction();
                }
            }
        }

        // Same procedure keyed on the phonenum table, with its own cursor and compiled statement.
        if ( phone != null && !phone.equals("") ) {
            Cursor c = null;
            try {
                c = ourDB.rawQuery("SELECT contact_id FROM phonenum WHERE phone = " + DatabaseUtils.sqlEscapeString(phone) + ";", null);
            } catch(SQLiteException ex) {
            }

            SQLiteStatement update = ourDB.compileStatement("UPDATE contacts SET is_anar= 1,anar_id=?,anar_fullname=? WHERE contact_id = ?;");
            while (c.moveToNext()) {
                ourDB.beginTransaction();
                try {

                    update.bindString(1, userId);
                    update.bindString(2, userName);
                    update.bindLong(3, Integer.parseInt(c.getString(c.getColumnIndex("contact_id"))));
                    update.execute();
                    update.clearBindings();
                    ourDB.setTransactionSuccessful();

                } catch (Exception e) {
                    String errMsg = (e.getMessage() == null) ? " newJoinedContact failed" : e.getMessage();
                    Log.e("bulkUpdate by phone:", errMsg);
                } finally {

                    ourDB.endTransaction();
                }
            }
        }
    }
    /**
     * Sets is_follow on every contact row linked to this app user id; isFollow is written into the
     * SQL as the given number.
     */
    public void followContact(String userId,int isFollow){
        ourDB.execSQL("UPDATE contacts SET is_follow= " + isFollow +
                    " " + "WHERE anar_id=" + DatabaseUtils.sqlEscapeString(userId)+ ";");
    }
    /**
     * Returns all email-to-contact rows, or null when the query throws SQLiteException, so callers
     * must check for null before use.
     */
    public Cursor getContactsEmail(){
        Cursor c = null;
        try {
            c = ourDB.rawQuery("SELECT email,contact_id FROM email ;",null);
            int count = c.getCount();
        } catch(SQLiteException se) {
            Log.d("SQLiteException", se.toString());
        }
        return c;
    }
    /**
     * Same as getContactsEmail for phone rows: every number with its contact_id, or null after a
     * SQLiteException.
     */
    public Cursor getContactsNumbers(){

        Cursor c = null;
        try {
            c = ourDB.rawQuery("SELECT phone,contact_id FROM phonenum ;",null);
            int count = c.getCount();
        } catch(SQLiteException se) {
            Log.d("SQLiteException", se.toString());
        }
        return c;
    }
    /**
     * Phone numbers of one contact; contact_id is an int, so it goes straight into the SQL text
     * without quoting.
     */
    public Cursor getContactsNumbers(int contact_id){
        Cursor c = null;
        try {
            c = ourDB.rawQuery("SELECT phone FROM phonenum WHERE contact_id="+contact_id+" ;",null);
            int count = c.getCount();
        } catch(SQLiteException se) {
            Log.d("SQLiteException", se.toString());
        }
        return c;
    }
    /**
     * Email addresses of one contact, with the same null return on SQLiteException as the other
     * contact lookups.
     */
    public Cursor getContactsEmail(int contact_id){
        Cursor c = null;
        try {
            c = ourDB.rawQuery("SELECT email FROM email WHERE contact_id="+contact_id+" ;",null);
            int count = c.getCount();
        } catch(SQLiteException se) {
            Log.d("SQLiteException", se.toString());
        }
        return c;
    }
    /**
     * Applies the server's match list for one app user: each element names a stored phone number
     * or email, and every contact holding that value is marked as this user with name, picture
     * uri, id and follow flag. follow equal to "false" gives 0 and any other string gives 1; a
     * null follow throws NullPointerException before any update.
     */
    public void sync_contacts(JSONArray contact, String id, String fullname, String url,String follow) throws JSONException {
        int isfollowed;
        if(follow.equals("false")){
            isfollowed=0;
        }
        else{
            isfollowed=1;
        }

        for(int j=0 ;j<contact.length();j++) {
            // A JSONException from a malformed element leaves the method through its throws
            // clause; contacts updated for earlier elements stay committed.
            JSONObject innerElem = contact.getJSONObject(j);
            // type "Number" searches phonenum and every other type searches email; for example
            // {"type":"Number","value":"555"} updates each contact whose stored phone is exactly
            // "555".
            String type=innerElem.getString("type");
            String value=innerElem.getString("value");
            if(type.equals("Number")){
                try {
                    Cursor c = ourDB.rawQuery("SELECT contact_id FROM phonenum WHERE phone="+DatabaseUtils.sqlEscapeString(value)+";",null);
                    SQLiteStatement update = ourDB.compileStatement("UPDATE contacts SET is_anar = 1,anar_fullname=?,uri=?,anar_id=?,is_follow=? WHERE contact_id = ?;");
                    while (c.moveToNext()) {
                        // One transaction per matched contact, so a failing row does not undo the
                        // others.
                        ourDB.beginTransaction();
                        try {

                            update.bindString(1, fullname);
                            update.bindString(2, url);
                            update.bindString(3, id);
                            update.bindLong(4, (long) isfollowed);
                            // contact_id is taken as an int from column 0 of the lookup cursor.
                            update.bindLong(5, c.getInt(0));
                            update.execute();
                            update.clearBindings();
                            ourDB.setTransactionSuccessful();

                        } catch (Exception e) {
                            String errMsg = (e.getMessage() == null) ? "bulkInsert failed" : e.getMessage();
                            Log.e("bulkInsert sync_contacts:", errMsg);
                        } finally {

                            ourDB.endTransaction();
                        }
                    }
                    // The cursor is closed per element; the next element opens its own lookup.
                    c.close();
                } catch(SQLiteException se) {
                    // A failed lookup or compile only skips this element; the loop carries on with
                    // the next one.
                    Log.d("SQLiteException", se.toString());
                }
            }// if the value is number condition ends here
            else{
                try {
                    Cursor c = ourDB.rawQuery("SELECT contact_id FROM email WHERE email="+DatabaseUtils.sqlEscapeString(value)+";",null);
                    SQLiteStatement update = ourDB.compileStatement("UPDATE contacts SET is_anar = 1,anar_fullname=?,uri=?,anar_id=? ,is_follow=?  WHERE contact_id = ?;");
                    while (c.moveToNext()) {
                        ourDB.beginTransaction();
                        try {

                            update.bindString(1, fullname);
                            update.bindString(2, url);
                            update.bindString(3, id);
                            update.bindLong(4, (long) isfollowed);
                            update.bindLong(5, c.getInt(0));
                            update.execute();
                            update.clearBindings();
                            ourDB.setTransactionSuccessful();

                        } catch (Exception e) {
                            String errMsg = (e.getMessage() == null) ? "bulkInsert failed" : e.getMessage();
                            Log.e("bulkInsert1:", errMsg);

                        } finally {

                            ourDB.endTransaction();
                        }
                    }
                    c.close();
                } catch(SQLiteException se) {
                    Log.d("SQLiteException", se.toString());
                }
            }// else of the value is number condition ends here
        }
    }
    public Cursor getData() {
        // Lists every discussion newest first: ordered by the seconds part, with ties broken by
        // the usec part.
        return ourDB.rawQuery("SELECT * FROM inbox ORDER BY lastm_date_sec DESC , lastm_date_milli DESC;", null);
    }
    public Cursor getInboxToSendMessage() {
        // Same order, limited to discussions whose canReply is not 0.
        return ourDB.rawQuery("SELECT * FROM inbox where canReply<>0 ORDER BY lastm_date_sec DESC , lastm_date_milli DESC;", null);
    }

    public Cursor getGroupDiscs() {
        // Group discussions only (discussionType 2), newest first.
        return ourDB.rawQuery("SELECT * FROM inbox WHERE discussionType=2  ORDER BY lastm_date_sec DESC , lastm_date_milli DESC;", null);
    }

    public boolean hasData(){
        // True when the inbox table has at least one row; the cursor is closed on both paths.
        Cursor c= ourDB.rawQuery("SELECT * FROM inbox;", null);
        if (c.getCount() > 0) {
            c.close();
            return true;
        } else {
            c.close();
            return false;
        }

    }

    public void changeMembership(String disscId,int status){
        // Writes the new membership status and broadcasts "inbox changes" with the discussion id
        // so listeners can reload that row.
        ourDB.execSQL("UPDATE inbox SET membershipStatus = " + status +
                " " + "WHERE conversation_id = "+ DatabaseUtils.sqlEscapeString(disscId) + ";");

        Intent newInboxIntent = new Intent("inbox changes");
        newInboxIntent.putExtra("discussionId", disscId);
        context.sendBroadcast(newInboxIntent);
    }

    public String getParticipantUser(String convo_id,String userId1){
        // Returns the first participant of the discussion other than userId1, or null if none; in
        // a two-person chat that is the other person, in a group it is whichever link row comes
        // first, as there is no ORDER BY.
        Cursor c=ourDB.rawQuery("SELECT userId FROM user_message WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(convo_id) + " AND userId<>"+DatabaseUtils.sqlEscapeString(userId1)+" ;", null);
        if(c.moveToFirst()){
            return c.getString(0);
        }
        return null;
    }
    public void setInboxFlag(String convo_id) {
        // Marks the discussion read, then broadcasts "new inbox", the same action sent after inbox
        // fetches and deletions.
        ourDB.execSQL("UPDATE inbox SET isRead = 1" +
                " " + "WHERE conversation_id = "+ DatabaseUtils.sqlEscapeString(convo_id) + ";");

        Intent setNewNotificationFlag = new Intent("new inbox");
        context.sendBroadcast(setNewNotificationFlag);
    }

    public int getUnreadCount() {
        int count = 0;
        // Counts discussions with isRead 0; COUNT always returns one row, so moveToFirst succeeds
        // and an empty inbox gives 0.
        Cursor c=ourDB.rawQuery("SELECT COUNT(*) FROM inbox WHERE isRead = 0;",null);
        c.moveToFirst();
        count = c.getInt(0);
        return count;
    }

    public boolean hasMessages(String discussone_id) {
        // True when at least one message is stored for the discussion.
        Cursor c=ourDB.rawQuery("SELECT conversation_id FROM messages WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(discussone_id) + ";", null);
        c.moveToFirst();
        Log.d("c.getcount", ""+c.getCount());
        return c.getCount() > 0;
    }

    /**
     * Stores one message received from the server for discussionId. Stickers get the localized
     * sticker_body text as their body, images keep their url, and every other type needs a body
     * field. A missing JSON field makes the outer catch print the error with nothing inserted; an
     * already stored messageId fails the primary key and is logged.
     */
    public void InsertMessages(JSONObject json, String discussionId) {
        try {
            String lastm_body = "";
            String imageMessageUrl = null;
            String stickerId = null;
            String stickerBundleId = null;
            // Messages without a sender keep model "User" and get a NULL userId.
            String model="User";
            if(json.getString("type").equals("Image")) {
                JSONObject imgObj = json.getJSONObject("image");
                imageMessageUrl = imgObj.getString("url");
            }
            if(json.getString("type").equals("Sticker")) {
                JSONObject stickerObj = json.getJSONObject("sticker");
                stickerId = stickerObj.getString("id");
                 stickerBundleId= stickerObj.getString("packId");
                lastm_body = context.getString(R.string.sticker_body);
            }



            String message_id = json.getString("messageId");

            //If a message was sticker there isn't no body for that it is normal if body is empty
            if(lastm_body.equals(""))
                lastm_body = json.getString("body");

            int isCurrentUser;
            // isCurrentUser becomes 1 only for true; an absent or JSON null field, and false, give
            // 0, since org.json isNull is also true for a missing key.
            if(json.isNull("isCurrentUser"))
                isCurrentUser = 0;
            else if(json.getBoolean("isCurrentUser"))
                isCurrentUser = 1;
            else
                isCurrentUser = 0;

            int sequenceNumber = json.getInt("sequenceNumber");
            String message_type = json.getString("type");
            JSONObject datetime = json.getJSONObject("datetime");
            // The sec and usec parts of the send time go to lastm_date_sec and lastm_date_milli,
            // the same pair used to order the inbox.
            int lastm_sent_sec = datetime.getInt("sec");
            int lastm_sent_milli = datetime.getInt("usec");

            String userId = null;
            if(!json.isNull("sender")) {
                JSONObject sender = json.getJSONObject("sender");
                userId = sender.getString("id");
                model=sender.getString("model");
            }

            // The statement is compiled inside the transaction and used once for this message.
            ourDB.beginTransaction();
            try {
                // delivery_status is a literal 1 in VALUES, so 13 placeholders fill the other
                // columns: isCurrentUser sits at index 8 and every later column is shifted down by
                // one.
                SQLiteStatement insert = ourDB.compileStatement("INSERT INTO messages (conversation_id, message_id, userId, sequenceNumber, lastm_date_sec, lastm_date_milli, lastm_body, delivery_status, isCurrentUser, message_type , imageMessageUrl,sickerid,model,stickerbundleid) VALUES (?,?,?,?,?,?,?,1,?,?,?,?,?,?);");
                insert.bindString(1, discussionId);
                insert.bindString(2, message_id);
                // bindString rejects null, so optional values go through bindNull instead; the
                // same pattern applies at indexes 10, 11 and 13.
                if(userId != null)
                    insert.bindString(3, userId);
                else
                    insert.bindNull(3);
                insert.bindLong(4, sequenceNumber);
                insert.bindLong(5, lastm_sent_sec);
                insert.bindLong(6, lastm_sent_milli);
                insert.bindString(7, lastm_body);
                insert.bindLong(8, isCurrentUser);
                insert.bindString(9, message_type);
                if(imageMessageUrl==null){
                    insert.bindNull(10);
                }
                else{
                    insert.bindString(10, imageMessageUrl);
                }

                if(stickerId==null){
                    insert.bindNull(11);
                }
                else{
                    insert.bindString(11, stickerId);
                }
                insert.bindString(12, model);
                if(stickerBundleId==null){
                    insert.bindNull(13);
                }
                else{
                    insert.bindString(13, stickerBundleId);
                }

                insert.execute();
                insert.clearBindings();
                ourDB.setTransactionSuccessful();

            } catch (Exception e) {
                Log.e("bulkInsertnewmessage:", "" + e.getMessage().toString());
            } finally {
                ourDB.endTransaction();
            }
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a batch of messages fetched for one discussion, from json.messages in array order.
     * Unless firstStart is set, each stored message is broadcast on an action equal to the
     * discussion id, with its messageId under NewMessage. For the last element only,
     * "updateInbox1" always refreshes the inbox row, "updateInbox3" refreshes it only when that
     * message is newer than anything stored before, and any other value leaves the inbox alone.
     */
    public void InsertMissingMessages(JSONObject json, boolean firstStart, String disscId, String title,String discType,String updateInbox) {
        try {
            JSONArray jArray = json.getJSONArray("messages");
            String model="User";
            //GET MAX SEQUENCEID
            Cursor c = ourDB.rawQuery("SELECT MAX(sequenceNumber) as max FROM messages WHERE conversation_id = "
                    + DatabaseUtils.sqlEscapeString(disscId) + ";", null);
            // The maximum is read before any insert, so it reflects the stored state prior to this
            // batch: a stored max of 40 and a last fetched sequence of 42 lets "updateInbox3"
            // refresh the inbox, a last sequence of 40 does not.
            c.moveToFirst();
            int max_sq = c.getInt(c.getColumnIndex("max"));

            // Compiled once and rebound for each array element.
            SQLiteStatement insert = ourDB.compileStatement("INSERT INTO messages (conversation_id, message_id, userId, sequenceNumber, lastm_date_sec, lastm_date_milli, lastm_body, delivery_status, isCurrentUser, message_type , imageMessageUrl,sickerid,model,stickerbundleid) VALUES (?,?,?,?,?,?,?,1,?,?,?,?,?,?);");
            for (int i = 0; i < jArray.length(); i++) {
                JSONObject json_data = jArray.getJSONObject(i);
                String lastm_body = "";
                String imageMessageUrl = null;
                String stickerId = null;
                String stickerBundleId = null;
                if(json_data.getString("type").equals("Image")) {
                    JSONObject imgObj = json_data.getJSONObject("image");
                    imageMessageUrl = imgObj.getString("url");
                }
                if(json_data.getString("type").equals("Sticker")) {
                    JSONObject stickerObj = json_data.getJSONObject("sticker");
                    stickerId = stickerObj.getString("id");
                    stickerBundleId = stickerObj.getString("packId");
                    lastm_body = context.getString(R.string.sticker_body);
                }

                String message_id = json_data.getString("messageId");
                    //If a message was sticker there isn't no body for that it is normal if body is empty
                if(lastm_body.equals(""))
                    lastm_body = json_data.getString("body");

                int isCurrentUser;
                if(json_data.isNull("isCurrentUser"))
                    isCurrentUser = 0;
                else if(json_data.getBoolean("isCurrentUser"))
                    isCurrentUser = 1;
                else
                    isCurrentUser = 0;

                int sequenceNumber = json_data.getInt("sequenceNumber");

                String message_type = json_data.getString("type");
                JSONObject datetime = json_data.getJSONObject("datetime");
                int lastm_sent_sec = datetime.getInt("sec");
                int lastm_sent_milli = datetime.getInt("usec");

                String userId = null;
                // Reset per element so a message without a sender does not inherit the previous
                // sender's model.
                model="User";
                if(!json_data.isNull("sender")) {
                    JSONObject sender = json_data.getJSONObject("sender");
                    userId = sender.getString("id");
                    model=sender.getString("model");
                }

                // One transaction per message: a duplicate messageId throws at execute, so that
                // message's broadcast and inbox update are skipped and the loop goes on.
                ourDB.beginTransaction();
                try {

                    insert.bindString(1, disscId);
                    insert.bindString(2, message_id);
                    if(userId != null){
                        insert.bindString(3, userId);
                    }
                    else{
                        insert.bindNull(3);
                    }
                    insert.bindLong(4, sequenceNumber);
                    insert.bindLong(5, lastm_sent_sec);
                    insert.bindLong(6, lastm_sent_milli);
                    insert.bindString(7, lastm_body);
                    insert.bindLong(8, isCurrentUser);
                    insert.bindString(9, message_type);
                    if(imageMessageUrl==null){
                        insert.bindNull(10);
                    }
                    else{
                        insert.bindString(10, imageMessageUrl);
                    }
                    if(stickerId==null){
                        insert.bindNull(11);
                    }
                    else{
                        insert.bindString(11, stickerId);
                    }
                    insert.bindString(12, model);

                    if(stickerBundleId==null){
                        insert.bindNull(13);
                    }
                    else{
                        insert.bindString(13, stickerBundleId);
                    }
                    insert.execute();
                    insert.clearBindings();
                    ourDB.setTransactionSuccessful();

                    // The broadcast comes after a successful execute, so listeners are told only
                    // about messages that are now in the table.
                    if (!firstStart) {
                        Intent newMSG = new Intent(disscId);
                        newMSG.putExtra("NewMessage", json_data.getString("messageId"));
                        context.sendBroadcast(newMSG);
                    }
                    // The inbox is refreshed from the last array element, so the newest message is
                    // expected last in the array.
                    if(i==jArray.length()-1 && updateInbox.startsWith("updateInbox")) {
                        if(updateInbox.equals("updateInbox1")) {
                            // isRead 1 is passed, so the refreshed discussion counts as read.
                            updateInboxTable(json_data, disscId, title,discType,1);
                        }
                        else{
                            //IF COMES FROM TIMER CHECK IF WE HAVE NEW MESSAGE
                            if(updateInbox.equals("updateInbox3")) {
                                // Compared against the pre-batch maximum, so only messages the
                                // device did not already have trigger the refresh.
                                if(max_sq < json_data.getInt("sequenceNumber")) {
                                    updateInboxTable(json_data, disscId, title, discType, 1);
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    String errMsg = (e.getMessage() == null) ? "bulkInsert failed" : e.getMessage();
                    Log.e("bulkInsert InsertMissingMessages:", errMsg);
                } finally {
                    ourDB.endTransaction();
                }
            }//for
        } catch (JSONException je) {
            je.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts the server's discussion list into inbox. A null lastMsqDate means a full fetch:
     * every discussion is marked read, one-to-one participants are handed to WriteUsersToDBAsync,
     * and a SharedPreferences flag records the full fetch. Newly seen group discussions are added
     * to the stored topic list and broadcast on "subscribe disc topics"; every path, including a
     * null input, ends with "new inbox" and "inbox changes" broadcasts.
     */
    public void InsertInboxTable(JSONObject j,String lastMsqDate){
        // Ends as the id of the last discussion processed, which "inbox changes" carries; it stays
        // null for a null or empty list.
        String updateConvoID=null;
        // -1 stands for no value and is stored as SQL NULL in is_ignored; only one-to-one
        // discussions set 0 or 1.
        int ignored=-1;
        // Comma-separated ids of group discussions inserted in this call; groups already in the
        // inbox are not collected.
        String discussionTopics="";
        if(j != null) {
            try {
                JSONArray jArray = j.getJSONArray("discussions");
                // The update leaves discussionType and the created date as stored, and forces
                // membershipStatus 2 and isReply 0 whatever the server sent.
                SQLiteStatement update = ourDB.compileStatement("UPDATE inbox SET title = ?, lastm_body = ?, last_message_url = ?, userId = ?, lastm_date_sec =?, lastm_date_milli = ?, membershipStatus = 2, isRead = ?, isReply = 0, canReply = ? , is_ignored =?  WHERE conversation_id = ?;");
                SQLiteStatement insert = ourDB.compileStatement("INSERT INTO inbox (conversation_id, title, lastm_body, last_message_url, userId, date_created_sec, date_created_milli, lastm_date_sec, lastm_date_milli, discussionType, membershipStatus, isRead, isReply, canReply,is_ignored) VALUES (?, ?,?, ?, ?, ?, ?, ?, ?, ?,?, ?, ?,?,?);");

                for(int i = 0; i < jArray.length(); i++) {
                    JSONObject jdt = jArray.getJSONObject(i);
                    // Reset for each discussion so one chat's ignored flag does not carry over to
                    // the next.
                    ignored=-1;

                    JSONObject updatedDate = jdt.getJSONObject("updatedDate");

                    String disscId = jdt.getString("id");
                    updateConvoID=disscId;
                    String title = jdt.getString("title");
                    int lastm_date_sec = updatedDate.getInt("sec");
                    int lastm_date_milli = updatedDate.getInt("usec");
                    int isRead;
                    // A null lastMsqDate means a full inbox fetch: every discussion is marked
                    // read, and type 1 participants are written out. Otherwise a discussion counts
                    // as read if its sec, and then usec, are at or before those in lastMsqDate,
                    // compared as numbers. lastMsqDate must use the "sec-usec" form.
                    if(lastMsqDate==null) isRead=1;
                    else {
                        // Example: lastMsqDate "1500-200" with a discussion at sec 1500 and usec
                        // 150 gives isRead 1; usec 250, or any sec above 1500, gives 0. A missing
                        // dash or a non-numeric part throws an unchecked exception that leaves
                        // this method, as only JSONException is caught.
                        String[] lastParts = lastMsqDate.split("-");
                        long lastSec = Long.parseLong(lastParts[0]);
                        long lastUsec = Long.parseLong(lastParts[1]);
                        isRead = (lastm_date_sec < lastSec || (lastm_date_sec == lastSec && lastm_date_milli <= lastUsec)) ? 1 : 0;
                    }

                    // An absent or null isReply or canReply counts as 0.
                    int isReply = 0;
                    if(!jdt.isNull("isReply")) {
                        if (jdt.getBoolean("isReply")) {
                            isReply = 1;
                        }
                    }
                    int canReply = 0;
                    if(!jdt.isNull("canReply")) {
                        if (jdt.getBoolean("canReply")) {
                            canReply = 1;
                        }
                    }

                    int dType = jdt.getInt("discussionType");
                    int membershipStatus = jdt.getInt("membershipStatus");


                    //IF DISCUSSION TYPE WAS 1(SHEKHI-SHEKH) THEN MAKE TITLE THE SHEKHI NAME FROM OTHERPARTICIPANT
                    if(dType == 1) {
                        // isIgnored 1 maps to 1 and any other number to 0, and the stored title
                        // becomes the participant's fullName instead of the server title.
                        if(jdt.getJSONObject("otherParticipant").getInt("isIgnored")==1)ignored=1;
                        else ignored=0;
                        title = jdt.getJSONObject("otherParticipant").getString("fullName");

                        //WRITE THE OTHER PARTICIPANT TO DATABASE
                        if(lastMsqDate==null) {

                            // Done only on a full fetch; the participant JSON is passed as text
                            // together with the discussion id and the mode "SINGLE".
                            WriteUsersToDBAsync task = new WriteUsersToDBAsync("SINGLE", context);
                            task.execute(disscId, jdt.getJSONObject("otherParticipant").toString());

                        }
                    }// per shekhi-shekh if condition ends here

                    String lastm_body = null;
                    String last_m_url = null;
                    String last_m_sender = null;
                    if(!jdt.isNull("lastMessage")){
                        JSONObject lastMessage = jdt.getJSONObject("lastMessage");
                        // A sticker last message shows the localized sticker_body text instead of
                        // a body.
                        if(lastMessage.getString("type").equals("Sticker")){
                            lastm_body=context.getString(R.string.sticker_body);
                        }
                        else {
                            lastm_body = lastMessage.getString("body");
                        }
                        if(!lastMessage.isNull("sender")) {
                            JSONObject sender = lastMessage.getJSONObject("sender");
                            last_m_sender = sender.getString("id");
                            // A sender without profilePicture throws JSONException, which ends the
                            // loop at this discussion; discussions before it are already committed
                            // and the final broadcasts still go out.
                            JSONObject profilePicture = sender.getJSONObject("profilePicture");
                            last_m_url = profilePicture.getString("url");
                        }
                    }

                    // For one-to-one chats the stored picture is always the other participant's,
                    // replacing the last sender's.
                    if(dType == 1)last_m_url = (jdt.getJSONObject("otherParticipant").getJSONObject("profilePicture")).getString("url");

                    //CHECK IF IT IS ON INBOX TABLE
                    Cursor c=ourDB.rawQuery("SELECT conversation_id FROM inbox WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscId) + ";", null);

                    // The existence check picks insert or update; the cursor is closed right away
                    // either way.
                    boolean exists = c != null && c.moveToFirst();
                    if (c != null) c.close();
                    if (!exists){
                        //INSERT INTO INBOX TABLE

                        ourDB.beginTransaction();
                        try {

                            // Group ids are collected only when a new row is inserted, so a
                            // discussion already in the inbox is not subscribed again here.
                            if(dType == 2) {
                                if (discussionTopics.equals(""))
                                    discussionTopics = disscId;
                                else
                                    discussionTopics = discussionTopics + "," + disscId;
                            }

                            insert.bindString(1, disscId);
                            insert.bindString(2, title);
                            if(lastm_body != null)
                                insert.bindString(3, lastm_body);
                            else
                                insert.bindNull(3);

                            if(last_m_url != null)
                                insert.bindString(4, last_m_url);
                            else
                                insert.bindNull(4);

                            if(last_m_sender != null)
                                insert.bindString(5, last_m_sender);
                            else
                                insert.bindNull(5);

                            // A new row uses the server update time for both its created date and
                            // its last message date.
                            insert.bindLong(6, lastm_date_sec);
                            insert.bindLong(7, lastm_date_milli);
                            insert.bindLong(8, lastm_date_sec);
                            insert.bindLong(9, lastm_date_milli);
                            insert.bindLong(10, dType);
                            insert.bindLong(11, membershipStatus);
                            insert.bindLong(12, isRead);
                            insert.bindLong(13, isReply);
                            insert.bindLong(14, canReply);

                            if(ignored==-1){insert.bindNull(15);}
                            else{
                                insert.bindLong(15, ignored);}
                            insert.execute();
                            insert.clearBindings();
                            ourDB.setTransactionSuccessful();

                        } catch (Exception e) {
                            String errMsg = (e.getMessage() == null) ? "bulkInsert failed" : e.getMessage();
                            Log.e("bulkInsert2:", errMsg);
                        } finally {

                            // Each discussion has its own transaction, so one failing insert is
                            // logged and the loop goes on with the next.
                            ourDB.endTransaction();
                        }
                    }
                    else{
                        //UPDATE THE INBOX TABLE

                        ourDB.beginTransaction();
                        try {
                            update.bindString(1, title);
                            if(lastm_body != null)
                                update.bindString(2, lastm_body);
                            else
                                update.bindNull(2);

                            if(last_m_url != null)
                                update.bindString(3, last_m_url);
                            else
                                update.bindNull(3);

                            if(last_m_sender != null)
                                update.bindString(4, last_m_sender);
                            else
                                update.bindNull(4);

                            update.bindLong(5, lastm_date_sec);
                            update.bindLong(6, lastm_date_milli);
                            update.bindLong(7, isRead);
                            update.bindLong(8, canReply);

                            if(ignored==-1){update.bindNull(9);}else{
                                update.bindLong(9, ignored);}

                            update.bindString(10, disscId);

                            update.execute();
                            update.clearBindings();
                            ourDB.setTransactionSuccessful();

                        } catch (Exception e) {
                            String errMsg = (e.getMessage() == null) ? "bulkInsert failed" : e.getMessage();
                            Log.e("bulkInsert2:", errMsg);
                        } finally {
                            // Update failures are handled the same way: logged, rolled back for
                            // this discussion only.
                            ourDB.endTransaction();
                        }
                    }
                }
            }catch(JSONException e){
                e.printStackTrace();
            }
        }// If json isnt null
        // Only a full fetch sets this flag; incremental fetches leave it as it was.
        if(lastMsqDate==null) {
            //ALL INBOX IS FETCHED
            SharedPreferences prefs = context.getSharedPreferences("fetch all inbox flag prefs", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            prefsEditor.putBoolean("fetch all inbox flag prefs", true);
            prefsEditor.commit();
        }
        Intent setNewNotificationFlag = new Intent("new inbox");
        context.sendBroadcast(setNewNotificationFlag);

        Intent newInboxIntent = new Intent("inbox changes");
        newInboxIntent.putExtra("discussionId", updateConvoID);
        context.sendBroadcast(newInboxIntent);
        if(!discussionTopics.equals("")) {
            // The count is taken from the collected list, e.g. "g1,g2" gives 2.
            saveGroupChatTopics(discussionTopics,discussionTopics.split(",").length);
            Intent mqttSubscribeDiscTopics = new Intent("subscribe disc topics");
            mqttSubscribeDiscTopics.putExtra("discussionTopics", discussionTopics);
            context.sendBroadcast(mqttSubscribeDiscTopics);
        }

    }// InsertInboxTable ends here

    /**
     * Appends topicList to the "topics" preference and adds numOfTopics to "topic_size". A comma
     * goes in front only when topic_size is above 0, so both values must stay in step: stored
     * "a,b" with size 2 plus "c,d" gives "a,b,c,d" and size 4, while size 0 gives "c,d" appended
     * to whatever "topics" held.
     */
    private void saveGroupChatTopics(String topicList,int numOfTopics){
        SharedPreferences groupTopicsPref = context.getSharedPreferences("anar_topics", Context.MODE_PRIVATE);
        SharedPreferences.Editor topicsEdit = groupTopicsPref.edit();
        int topicSize=groupTopicsPref.getInt("topic_size", 0);

        if(topicSize>0)topicList="," + topicList;
        topicList=groupTopicsPref.getString("topics", "") + topicList;

        topicsEdit.putInt("topic_size",topicSize+numOfTopics);
        topicsEdit.putString("topics", topicList);
        topicsEdit.commit();
    }

    /**
     * Inserts one discussion from explicit values only when its id is not yet in the inbox; an
     * existing row is left untouched and no broadcast is sent. is_ignored is not listed, so it
     * stays NULL, and the created date copies the last message date.
     */
    public void InsertInboxTable(String disscId,String title,String lastm_body,String last_m_url
            ,String last_m_sender,int lastm_date_sec,int lastm_date_milli,int dType,int membershipStatus
            ,int isRead,int isReply,int canReply){

        Cursor c=ourDB.rawQuery("SELECT conversation_id FROM inbox WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscId) + ";", null);
        int count = c.getCount();
        c.close();
        if(count < 1) {
            SQLiteStatement insert = ourDB.compileStatement("INSERT INTO inbox (conversation_id, title, lastm_body, last_message_url, userId, date_created_sec, date_created_milli, lastm_date_sec, lastm_date_milli, discussionType, membershipStatus, isRead, isReply,canReply) VALUES (?, ?,?, ?, ?,?, ?, ?,?, ?, ?, ?,?,?);");
            //INSERT INTO INBOX TABLE
            ourDB.beginTransaction();
            try {
                    insert.bindString(1, disscId);
                    insert.bindString(2, title);
                    if (lastm_body != null)
                        insert.bindString(3, lastm_body);
                    else
                        insert.bindNull(3);

                    if (last_m_url != null)
                        insert.bindString(4, last_m_url);
                    else
                        insert.bindNull(4);

                    if (last_m_sender != null)
                        insert.bindString(5, last_m_sender);
                    else
                        insert.bindNull(5);

                    insert.bindLong(6, lastm_date_sec);
                    insert.bindLong(7, lastm_date_milli);
                    insert.bindLong(8, lastm_date_sec);
                    insert.bindLong(9, lastm_date_milli);
                    insert.bindLong(10, dType);
                    insert.bindLong(11, membershipStatus);
                    insert.bindLong(12, isRead);
                    insert.bindLong(13, isReply);
                    insert.bindLong(14, canReply);
                    insert.execute();
                    insert.clearBindings();
                    ourDB.setTransactionSuccessful();

                } catch(Exception e){
                    String errMsg = (e.getMessage() == null) ? "InsertInboxTable failed" : e.getMessage();
                    Log.e("bulkInsert2:", errMsg);
                } finally{

                    ourDB.endTransaction();
                }

        }

    }

    /**
     * Writes one new message's details into its discussion's inbox row, or creates the row. Text
     * values are turned into quoted SQL literals first because they are concatenated into execSQL;
     * a null Java value concatenates as the word null, which SQL reads as NULL. Which columns
     * change depends on whether the row exists, whether it is a group, whether a title is given
     * and whether the message has a sender.
     */
    public void updateInboxTable(JSONObject latestNewMSG,String disscId, String tile,String disType,int isRead) {
        // IF IT IS NEW MESSAGE UPDATE ONLY THE LAST MESSAGE DATA IN INBOX TABLE

        try {
            String lastMSG="";
            if(latestNewMSG.getString("type").equals("Sticker")){
                lastMSG=DatabaseUtils.sqlEscapeString(context.getString(R.string.sticker_body));
            }
            else {
                lastMSG = DatabaseUtils.sqlEscapeString(latestNewMSG.getString("body"));
            }

            JSONObject datetime = latestNewMSG.getJSONObject("datetime");
            int lastm_date_sec = datetime.getInt("sec");
            int lastm_date_milli = datetime.getInt("usec");
            String sender=null;
            String imgUrl=null;
            // canReply is 1 unless the sender's model is something other than "User"; it is
            // written only when a new row is inserted below.
            int canReply=1;
            if(!latestNewMSG.isNull("sender")) {
                JSONObject senderObj = latestNewMSG.getJSONObject("sender");
                sender = DatabaseUtils.sqlEscapeString(senderObj.getString("id"));

                JSONObject profilePicture = senderObj.getJSONObject("profilePicture");
                imgUrl = DatabaseUtils.sqlEscapeString(profilePicture.getString("url"));
                if(senderObj.getString("model").equals("User"))
                    canReply=1;
                else
                    canReply=0;
            }

            if(tile != null){
                tile=DatabaseUtils.sqlEscapeString(tile);
            }
            Cursor c=ourDB.rawQuery("SELECT conversation_id FROM inbox WHERE conversation_id = "
                    + DatabaseUtils.sqlEscapeString(disscId) + ";", null);
            // The existing row's id is read back and used in the WHERE clause; it equals disscId,
            // since the lookup matched on it.
            if (c != null && c.moveToFirst()) {
                int  irow = c.getColumnIndex("conversation_id");
                String result = c.getString(irow);

                //If it is inbox disscussion will be updated
                //membershipStatus IS SET TO 2 (JOINED)
                if(isGroup(disscId)) {
                    // Groups with a title overwrite it; with a sender they also store the sender's
                    // picture and id as the last author.
                    if(tile!=null){
                        if(!latestNewMSG.isNull("sender")) {
                            ourDB.execSQL("UPDATE inbox SET title = " + tile + ", "
                                    + "lastm_body = " + lastMSG + ", "
                                    + "last_message_url = " + imgUrl + ", "
                                    + "userId = " + sender + ", "
                                    + "lastm_date_sec = " + lastm_date_sec + ", "
                                    + "lastm_date_milli = " + lastm_date_milli + ", "
                                    + "membershipStatus = " + 2 + ", "
                                    + "isRead = " + isRead + ", "
                                    + "isReply = " + 0
                                    + " WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(result) + ";");
                        }
                        else{
                            ourDB.execSQL("UPDATE inbox SET title = " + tile + ", "
                                    + "lastm_body = " + lastMSG + ", "
                                    + "lastm_date_sec = " + lastm_date_sec + ", "
                                    + "lastm_date_milli = " + lastm_date_milli + ", "
                                    + "membershipStatus = " + 2 + ", "
                                    + "isRead = " + isRead + ", "
                                    + "isReply = " + 0
                                    + " WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(result) + ";");
                        }

                    }//title IS NOT NULL
                    else{
                        // Group without a title: the picture and sender columns are written
                        // anyway, becoming NULL when the message has no sender.
                        ourDB.execSQL("UPDATE inbox SET "
                                + "lastm_body = " + lastMSG + ", "
                                + "last_message_url = " + imgUrl + ", "
                                + "userId = " + sender + ", "
                                + "lastm_date_sec = " + lastm_date_sec + ", "
                                + "lastm_date_milli = " + lastm_date_milli + ", "
                                + "membershipStatus = " + 2 + ", "
                                + "isRead = " + isRead + ", "
                                + "isReply = " + 0
                                + " WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(result) + ";");
                    }
                }//it is group discussion
                else{// private discussion
                    // One-to-one chats keep their title, picture and userId, which
                    // InsertInboxTable takes from the other participant.
                    ourDB.execSQL("UPDATE inbox SET "
                            + "lastm_body = " + lastMSG + ", "
                            + "lastm_date_sec = " + lastm_date_sec + ", "
                            + "lastm_date_milli = " + lastm_date_milli + ", "
                            + "membershipStatus = " + 2 + ", "
                            + "isRead = " + isRead + ", "
                            + "isReply = " + 0
                            + " WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(result) + ";");
                }

                // The cursor is closed only on this branch, after the row id has been used.
                c.close();

            } else {

                // New row: membershipStatus 1 rather than the 2 used on update, and disType goes
                // into the SQL unquoted, so it must be a number in text form such as "2". A null
                // title becomes NULL.
                ourDB.execSQL("INSERT INTO inbox (conversation_id, title, lastm_body, last_message_url, userId, date_created_sec, date_created_milli, lastm_date_sec, lastm_date_milli, discussionType, membershipStatus, isRead, isReply,canReply) VALUES (" +
                        DatabaseUtils.sqlEscapeString(disscId) + ", " +
                        tile + "," +
                        lastMSG + ", " +
                        imgUrl + ", " +
                        sender + ", " +
                        lastm_date_sec + ", " +
                        lastm_date_milli + ", " +
                        lastm_date_sec + ", " +
                        lastm_date_milli + ", " +
                        disType + ", " +
                        1 + ", " +
                        isRead + ", " +
                        0 +","+
                        canReply + ");");
            }

        } catch(JSONException je) {
            je.printStackTrace();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
    public Cursor getMessage(String disscId){
        // Newest 30 messages of the discussion, in descending sequence order.
        return ourDB.rawQuery("SELECT * FROM messages WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscId) + " ORDER BY sequenceNumber DESC LIMIT 30;", null);
    }
    public Cursor getMessage(String disscId,String endNumber){
        // Page of up to 30 messages older than endNumber, returned oldest first: with messages 1
        // to 100 and endNumber "71", the inner query takes 70 down to 41 and the outer one returns
        // 41 to 70. endNumber is quoted, but SQLite gives it the column's integer affinity, so
        // numeric text compares as a number.
        return ourDB.rawQuery("SELECT * FROM(SELECT * FROM messages WHERE conversation_id = "
                + DatabaseUtils.sqlEscapeString(disscId) + " AND sequenceNumber < "
                + DatabaseUtils.sqlEscapeString(endNumber) + " ORDER BY sequenceNumber DESC LIMIT 30 )ORDER BY sequenceNumber ASC LIMIT 30;", null);
    }

    public Cursor getNewMessage(String disscId,String startNumber){
        Cursor c;
        // A null startNumber returns the whole discussion ascending; otherwise only messages after
        // it, compared as in the paged getMessage.
        if(startNumber!=null) {
            c = ourDB.rawQuery("SELECT * FROM messages WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscId) + "AND sequenceNumber>" + DatabaseUtils.sqlEscapeString(startNumber) + " ORDER BY sequenceNumber ASC ;", null);
        }
        else{
            c = ourDB.rawQuery("SELECT * FROM messages WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscId) + " ORDER BY sequenceNumber ASC ;", null);
        }

        return c;
    }
    public Cursor getSingleMessage(String disscId,String messageId){
        Cursor c;
        // A cursor over the one message with this id in the discussion, empty when it is not
        // stored.
        c = ourDB.rawQuery("SELECT * FROM messages WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscId) + "AND message_id = " + DatabaseUtils.sqlEscapeString(messageId) + " ORDER BY sequenceNumber ASC ;", null);

        return c;
    }

    /**
     * Writes the user's own text message at once under a local dummyID, with delivery_status 0 and
     * sequenceNumber 1000000000 so it orders above lower sequence numbers until updateOwnMessage
     * writes the server's id and sequence. The inbox row, if present, then shows this message as
     * newest, read and replied; a missing inbox row is not created.
     */
    public void ownTextMessageInsert(String disscID, String dummyID, String userId, String userUrl,String msqBody) {
        ourDB.execSQL("INSERT INTO messages (conversation_id, message_id, userId, sequenceNumber, lastm_date_sec, lastm_date_milli, lastm_body, delivery_status, isCurrentUser, message_type,model) VALUES ("
                + DatabaseUtils.sqlEscapeString(disscID) + ", "
                + DatabaseUtils.sqlEscapeString(dummyID) + ","
                + DatabaseUtils.sqlEscapeString(userId) + ", 1000000000, "
                + System.currentTimeMillis()/1000 + ", 0, "
                + DatabaseUtils.sqlEscapeString(msqBody) + ", 0, 1, "
                + DatabaseUtils.sqlEscapeString("Text")
                + "," + DatabaseUtils.sqlEscapeString("User") + ");");

        //WHEN THE MESSAGE INSERT TO DATABASE INSTANTLY THE INBOX TABLE MUST BE UPDATED
        Cursor c = ourDB.rawQuery("SELECT conversation_id FROM inbox WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscID) + ";", null);

        // Groups also record the current user's picture and id as last author; one-to-one rows
        // keep the other participant's picture.
        if (c != null && c.moveToFirst()) {
            // inbox discussion will be updated
            if(isGroup(disscID)) {
                ourDB.execSQL("UPDATE inbox SET lastm_body = "
                        + DatabaseUtils.sqlEscapeString(msqBody) + ", last_message_url = "
                        + DatabaseUtils.sqlEscapeString(userUrl) + ", userId = "
                        + DatabaseUtils.sqlEscapeString(userId) + ", lastm_date_sec = "
                        + System.currentTimeMillis() / 1000
                        + ", lastm_date_milli = 0, isRead = 1, isReply = 1 WHERE conversation_id = "
                        + DatabaseUtils.sqlEscapeString(disscID) + ";");
            }
            else{
                ourDB.execSQL("UPDATE inbox SET lastm_body = "
                        + DatabaseUtils.sqlEscapeString(msqBody) + ", lastm_date_sec = "
                        + System.currentTimeMillis() / 1000
                        + ", lastm_date_milli = 0, isRead = 1, isReply = 1 WHERE conversation_id = "
                        + DatabaseUtils.sqlEscapeString(disscID) + ";");
            }
        }


    }

    /**
     * Same flow as the text insert, storing type Image with the locally generated url, which
     * updateOwnImageMessage later replaces with the server url.
     */
    public void ownImageMessageInsert(String disscID, String dummyID, String userId, String userUrl,String msqBody,String GeneratedUrl) {
        ourDB.execSQL("INSERT INTO messages (conversation_id, message_id, userId, sequenceNumber, lastm_date_sec, lastm_date_milli, lastm_body, delivery_status, isCurrentUser, message_type, imageMessageUrl,model) VALUES ("
                + DatabaseUtils.sqlEscapeString(disscID) + ", "
                + DatabaseUtils.sqlEscapeString(dummyID) + ","
                + DatabaseUtils.sqlEscapeString(userId) + ", 1000000000, "
                + System.currentTimeMillis()/1000 + ", 0, "
                + DatabaseUtils.sqlEscapeString(msqBody) + ", 0, 1, "
                + DatabaseUtils.sqlEscapeString("Image")
                + "," + DatabaseUtils.sqlEscapeString(GeneratedUrl)
                + "," + DatabaseUtils.sqlEscapeString("User") + ");");

        //WHEN THE MESSAGE INSERT TO DATABASE INSTANTLY THE INBOX TABLE MUST BE UPDATED
        Cursor c = ourDB.rawQuery("SELECT conversation_id FROM inbox WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscID) + ";", null);

        if (c != null && c.moveToFirst()) {
            // inbox discussion will be updated
            if(isGroup(disscID)) {
                ourDB.execSQL("UPDATE inbox SET lastm_body = "
                        + DatabaseUtils.sqlEscapeString(msqBody) + ", last_message_url = "
                        + DatabaseUtils.sqlEscapeString(userUrl) + ", userId = "
                        + DatabaseUtils.sqlEscapeString(userId) + ", lastm_date_sec = "
                        + System.currentTimeMillis() / 1000
                        + ", lastm_date_milli = 0, isRead = 1, isReply = 1 WHERE conversation_id = "
                        + DatabaseUtils.sqlEscapeString(disscID) + ";");
            }else{
                ourDB.execSQL("UPDATE inbox SET lastm_body = "
                        + DatabaseUtils.sqlEscapeString(msqBody) + ", lastm_date_sec = "
                        + System.currentTimeMillis() / 1000
                        + ", lastm_date_milli = 0, isRead = 1, isReply = 1 WHERE conversation_id = "
                        + DatabaseUtils.sqlEscapeString(disscID) + ";");
            }
        }


    }

    /**
     * Sticker variant: the body is the localized sticker_body text, and the sticker and pack ids
     * are stored so the sticker can be drawn before the server replies.
     */
    public void ownStickerMessageInsert(String disscID, String dummyID, String userId, String userUrl,String stickerId,String stickerBundleId) {
        ourDB.execSQL("INSERT INTO messages (conversation_id, message_id, userId, sequenceNumber, lastm_date_sec, lastm_date_milli, lastm_body, delivery_status, isCurrentUser, message_type, sickerid,stickerbundleid,model) VALUES ("
                + DatabaseUtils.sqlEscapeString(disscID) + ", "
                + DatabaseUtils.sqlEscapeString(dummyID) + ","
                + DatabaseUtils.sqlEscapeString(userId) + ", 1000000000, "
                + System.currentTimeMillis()/1000 + ", 0, "
                + DatabaseUtils.sqlEscapeString(context.getString(R.string.sticker_body)) + ", 0, 1, "
                + DatabaseUtils.sqlEscapeString("Sticker")
                + "," + DatabaseUtils.sqlEscapeString(stickerId)
                + "," + DatabaseUtils.sqlEscapeString(stickerBundleId)
                + "," + DatabaseUtils.sqlEscapeString("User") + ");");

        //WHEN THE MESSAGE INSERT TO DATABASE INSTANTLY THE INBOX TABLE MUST BE UPDATED
        Cursor c = ourDB.rawQuery("SELECT conversation_id FROM inbox WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscID) + ";", null);

        if (c != null && c.moveToFirst()) {
            // inbox discussion will be updated
            if(isGroup(disscID)) {
                ourDB.execSQL("UPDATE inbox SET lastm_body = "
                        + DatabaseUtils.sqlEscapeString(context.getString(R.string.sticker_body)) + ", last_message_url = "
                        + DatabaseUtils.sqlEscapeString(userUrl) + ", userId = "
                        + DatabaseUtils.sqlEscapeString(userId) + ", lastm_date_sec = "
                        + System.currentTimeMillis() / 1000
                        + ", lastm_date_milli = 0, isRead = 1, isReply = 1 WHERE conversation_id = "
                        + DatabaseUtils.sqlEscapeString(disscID) + ";");
            }else {
                ourDB.execSQL("UPDATE inbox SET lastm_body = "
                        + DatabaseUtils.sqlEscapeString(context.getString(R.string.sticker_body)) + ", lastm_date_sec = "
                        + System.currentTimeMillis() / 1000
                        + ", lastm_date_milli = 0, isRead = 1, isReply = 1 WHERE conversation_id = "
                        + DatabaseUtils.sqlEscapeString(disscID) + ";");
            }
        }


    }

    /**
     * Reads discussionId, dummyId and message with id, sequenceNumber and sentDate sec and usec.
     * The row found by dummyId takes the server id, sequence and time and is marked delivered; the
     * inbox row only gets the new time, then listeners are told through "inbox changes". If no row
     * has that dummyId the message update changes nothing, but the inbox time and broadcast still
     * happen.
     */
    public void updateOwnMessage(JSONObject json){
        // After own message sending, we recieve a json from the server that we parse it here and update the row using new recieved data
        if(json != null) {
            try {
                JSONObject message = json.getJSONObject("message");
                JSONObject sentDate = message.getJSONObject("sentDate");

                String disscID = json.getString("discussionId");
                String dummyID = json.getString("dummyId");

                String messageId = message.getString("id");
                int sequenceNumber = message.getInt("sequenceNumber");
                int lastm_date_sec = sentDate.getInt("sec");
                int lastm_date_milli = sentDate.getInt("usec");

                // Matches on the dummy id, so after this runs the row is found only by its server
                // id and a second call for the same reply changes no message.
                ourDB.execSQL("UPDATE messages SET message_id = " + DatabaseUtils.sqlEscapeString(messageId) +
                        ", sequenceNumber = " + sequenceNumber +
                        ", lastm_date_sec = " + lastm_date_sec +
                        ", lastm_date_milli = " + lastm_date_milli +
                        ", delivery_status = 1" +
                        " WHERE message_id = " + DatabaseUtils.sqlEscapeString(dummyID) + ";");

                // Only the time is refreshed; the body and author were already set when the
                // message was inserted locally.
                ourDB.execSQL("UPDATE inbox SET lastm_date_sec = " + lastm_date_sec +
                        ", lastm_date_milli = " + lastm_date_milli +
                        " WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscID) + ";");

                Intent newInboxIntent = new Intent("inbox changes");
                newInboxIntent.putExtra("discussionId", disscID);
                context.sendBroadcast(newInboxIntent);

            } catch(JSONException je) {
                je.printStackTrace();
            }
        }
    }

    /**
     * Same as updateOwnMessage, and also replaces the local image url with message.image.url from
     * the server.
     */
    public void updateOwnImageMessage(JSONObject json) {
        // After own message sending, we recieve a json from the server that we parse it here and update the row using new recieved data
        if (json != null) {
            try {
                JSONObject message = json.getJSONObject("message");
                JSONObject sentDate = message.getJSONObject("sentDate");
                JSONObject image=message.getJSONObject("image");

                String disscID = json.getString("discussionId");
                String dummyID = json.getString("dummyId");
                String messageId = message.getString("id");
                String imgUrl = image.getString("url");

                int sequenceNumber = message.getInt("sequenceNumber");
                int lastm_date_sec = sentDate.getInt("sec");
                int lastm_date_milli = sentDate.getInt("usec");

                ourDB.execSQL("UPDATE messages SET message_id = " + DatabaseUtils.sqlEscapeString(messageId) +
                        ", sequenceNumber = " + sequenceNumber +
                        ", lastm_date_sec = " + lastm_date_sec +
                        ", lastm_date_milli = " + lastm_date_milli +
                        ", delivery_status = 1," +
                        "imageMessageUrl="+ DatabaseUtils.sqlEscapeString(imgUrl)+
                        " WHERE message_id = " + DatabaseUtils.sqlEscapeString(dummyID) + ";");

                ourDB.execSQL("UPDATE inbox SET lastm_date_sec = " + lastm_date_sec +
                        ", lastm_date_milli = " + lastm_date_milli +
                        " WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscID) + ";");

                Intent newInboxIntent = new Intent("inbox changes");
                newInboxIntent.putExtra("discussionId", disscID);
                context.sendBroadcast(newInboxIntent);

            } catch(JSONException je) {
                Log.d("JSONException",  je.toString());
            }
        }
    }

    /**
     * Same as updateOwnMessage, and also rewrites the sticker id and pack id from message.sticker.
     */
    public void updateOwnStickerMessage(JSONObject json) {
        // After own message sending, we recieve a json from the server that we parse it here and update the row using new recieved data
        if (json != null) {
            try {
                JSONObject message = json.getJSONObject("message");
                JSONObject sentDate = message.getJSONObject("sentDate");
                JSONObject sticker=message.getJSONObject("sticker");

                String disscID = json.getString("discussionId");
                String dummyID = json.getString("dummyId");
                String messageId = message.getString("id");

                int sequenceNumber = message.getInt("sequenceNumber");
                int lastm_date_sec = sentDate.getInt("sec");
                int lastm_date_milli = sentDate.getInt("usec");

                String stickerpackId= sticker.getString("packId");
                String stickerId=sticker.getString("id");

                ourDB.execSQL("UPDATE messages SET message_id = " + DatabaseUtils.sqlEscapeString(messageId) +
                        ", sequenceNumber = " + sequenceNumber +
                        ", lastm_date_sec = " + lastm_date_sec +
                        ", lastm_date_milli = " + lastm_date_milli +
                        ", delivery_status = 1," +
                        "sickerid="+ DatabaseUtils.sqlEscapeString(stickerId)+","+
                        "stickerbundleid="+DatabaseUtils.sqlEscapeString(stickerpackId)+
                        " WHERE message_id = " + DatabaseUtils.sqlEscapeString(dummyID) + ";");

                ourDB.execSQL("UPDATE inbox SET lastm_date_sec = " + lastm_date_sec +
                        ", lastm_date_milli = " + lastm_date_milli +
                        " WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscID) + ";");

                Intent newInboxIntent = new Intent("inbox changes");
                newInboxIntent.putExtra("discussionId", disscID);
                context.sendBroadcast(newInboxIntent);

            } catch(JSONException je) {
                Log.d("JSONException",  je.toString());
            }
        }
    }

    public void updateMessageUrl(String messageId, String url) {

        // Replaces the image url of the message with this id, in whichever discussion it is
        // stored.
        ourDB.execSQL("UPDATE messages SET imageMessageUrl="+ DatabaseUtils.sqlEscapeString(url)+
                " WHERE message_id = " + DatabaseUtils.sqlEscapeString(messageId) + ";");

    }

    /**
     * Returns a pair of package id and sticker name. Both are null when no user has the pack, and
     * only the name is null when the pack exists but the sticker does not. The pack lookup ignores
     * userId, and the first value is the passed id itself once a row matches.
     */
    public String[] getSticker(String stickerBundleId, String stickerId) {
        Cursor c;
        String packageName=null;
        String stickerName=null;
        String[] result = new String[2];
        c = ourDB.rawQuery("SELECT package_id FROM sticker_packege WHERE package_id = "
                + DatabaseUtils.sqlEscapeString(stickerBundleId)+";", null);
        if(c.getCount()>0 && c.moveToFirst()){
            packageName=c.getString(0);
            c.close();
            c = ourDB.rawQuery("SELECT sticker_name FROM stickers WHERE package_id = "
                    + DatabaseUtils.sqlEscapeString(stickerBundleId)+" "+
                    "AND sticker_id="+DatabaseUtils.sqlEscapeString(stickerId)+" ;", null);
            // For pack "p" with sticker "s" stored under the name "smile", the result is {"p",
            // "smile"}.
            if(c.getCount()>0 && c.moveToFirst()){
                stickerName=c.getString(0);
            }
        }
        // Closes whichever cursor is current: the pack cursor when no pack was found, else the
        // sticker cursor.
        c.close();
        result[0]=packageName;
        result[1]=stickerName;
        return result;
    }

    public Cursor getInboxRow(String disscId){
        // Full inbox row for one discussion; an empty cursor when it is absent.
        return ourDB.rawQuery("SELECT * FROM inbox WHERE conversation_id = "
                + DatabaseUtils.sqlEscapeString(disscId) + ";", null);
    }

    /**
     * Deletes one message, then rebuilds the discussion's inbox summary from the newest remaining
     * message, or handles the now empty discussion. Listeners get "inbox changes" in every case,
     * including after the discussion itself was deleted.
     */
    public void deleteMessage(String message_id, String disc_id) {
        ourDB.execSQL("DELETE FROM messages WHERE message_id = " +
                DatabaseUtils.sqlEscapeString(message_id) + ";");

        // Newest first, so the first row supplies the new last-message body, author and time.
        Cursor c = ourDB.rawQuery("SELECT * FROM messages WHERE conversation_id = " +
                DatabaseUtils.sqlEscapeString(disc_id) + " ORDER BY sequenceNumber  DESC;", null);
        String lastm_body = null;
        String last_message_url = null;
        String userId = null;
        long lastm_date_milli = System.currentTimeMillis()/1000;
        long lastm_date_sec = 0;

        if(c.getCount() > 0) {
            c.moveToFirst();
            lastm_body = c.getString(c.getColumnIndex("lastm_body"));
            userId = c.getString(c.getColumnIndex("userId"));
            lastm_date_milli = c.getLong(c.getColumnIndex("lastm_date_milli"));
            lastm_date_sec = c.getLong(c.getColumnIndex("lastm_date_sec"));
            int isCurrentUser = c.getInt(c.getColumnIndex("isCurrentUser"));
            String message_type = c.getString(c.getColumnIndex("message_type"));
            // Info messages get no author picture, leaving last_message_url NULL.
            if(!message_type.equals("Info")) {
                if(isCurrentUser == 1) {
                    // For an own message the picture comes from UserDetails.returnUserUrl; other
                    // authors are looked up in users, and a missing users row leaves the url NULL.
                    UserDetails userObj=new UserDetails(context);
                    last_message_url=DatabaseUtils.sqlEscapeString(userObj.returnUserUrl());
                }
                else if(userId != null){
                    Cursor usersCurs = ourDB.rawQuery("SELECT userUrl FROM users WHERE userId = " +
                            DatabaseUtils.sqlEscapeString(userId) + ";", null);
                    if(usersCurs.moveToFirst()) {
                        last_message_url = usersCurs.getString(0);
                    }
                    if(last_message_url != null) {
                        // Escaped here because the value is concatenated below; a null stays null
                        // and becomes SQL NULL.
                        last_message_url = DatabaseUtils.sqlEscapeString(last_message_url);
                    }
                }
            }
            if(userId != null) {
                userId = DatabaseUtils.sqlEscapeString(userId);
            }
            //UPDATE ALL THE BELOW DATA
            if(isGroup(disc_id)) {
                ourDB.execSQL("UPDATE inbox SET lastm_body = "
                        + DatabaseUtils.sqlEscapeString(lastm_body) + ", "
                        + "last_message_url = " + last_message_url + ", "
                        + "userId = " + userId + ", "
                        + "lastm_date_sec = " + lastm_date_sec + ", "
                        + "lastm_date_milli = " + lastm_date_milli
                        + " WHERE conversation_id = "
                        + DatabaseUtils.sqlEscapeString(disc_id) + ";");
            }else{
                ourDB.execSQL("UPDATE inbox SET lastm_body = "
                        + DatabaseUtils.sqlEscapeString(lastm_body) + ", "
                        + "lastm_date_sec = " + lastm_date_sec + ", "
                        + "lastm_date_milli = " + lastm_date_milli
                        + " WHERE conversation_id = "
                        + DatabaseUtils.sqlEscapeString(disc_id) + ";");
            }
        } else {//NO MESSAGES ANY MORE
            //IF IT WAS NOT GROUP DISCUSSIONS DELETE THAT
            if(!isGroup(disc_id)){
                // deleteDiscussion also sends its own broadcasts, so receivers see "inbox changes"
                // twice for this discussion, the first time with the "inbox delete" extra.
                deleteDiscussion(disc_id);
            }else {
                ourDB.execSQL("UPDATE inbox SET lastm_body = "
                        + DatabaseUtils.sqlEscapeString(context.getString(R.string.no_messages_str))
                        + " WHERE conversation_id = "  + DatabaseUtils.sqlEscapeString(disc_id) + ";");
            }
        }

        Intent newInboxIntent = new Intent("inbox changes");
        newInboxIntent.putExtra("discussionId", disc_id);
        context.sendBroadcast(newInboxIntent);
    }


    /**
     * Batch variant: deletes each listed id, then refreshes the summary from the newest remaining
     * message like deleteMessage, but never changes the last-message time and never deletes the
     * discussion; an empty result gives every kind of discussion the no_messages_str body. Each
     * DELETE runs on its own, outside a transaction.
     */
    public void deleteMessages(ArrayList<String> discussionMessageIDsArray, String disc_id){
        for(int dmaIndex = 0; dmaIndex < discussionMessageIDsArray.size(); dmaIndex++) {
            ourDB.execSQL("DELETE FROM messages WHERE message_id = " +
                    DatabaseUtils.sqlEscapeString(discussionMessageIDsArray.get(dmaIndex)) + ";");
        }

        // Same newest-first read as in deleteMessage; only the first row is used.
        Cursor c = ourDB.rawQuery("SELECT * FROM messages WHERE conversation_id = " +
                DatabaseUtils.sqlEscapeString(disc_id) + " ORDER BY sequenceNumber  DESC;", null);
        String lastm_body = null;
        String last_message_url = null;
        String userId = null;
        long lastm_date_milli = System.currentTimeMillis()/1000;
        long lastm_date_sec = 0;

        if(c.getCount() > 0) {
            c.moveToFirst();
            lastm_body = c.getString(c.getColumnIndex("lastm_body"));
            userId = c.getString(c.getColumnIndex("userId"));
            lastm_date_milli = c.getLong(c.getColumnIndex("lastm_date_milli"));
            lastm_date_sec = c.getLong(c.getColumnIndex("lastm_date_sec"));
            int isCurrentUser = c.getInt(c.getColumnIndex("isCurrentUser"));
            String message_type = c.getString(c.getColumnIndex("message_type"));
            if(!message_type.equals("Info")) {
                if(isCurrentUser == 1) {
                    UserDetails userObj=new UserDetails(context);
                    last_message_url=DatabaseUtils.sqlEscapeString(userObj.returnUserUrl());
                }
                else if(userId != null){
                    Cursor usersCurs = ourDB.rawQuery("SELECT userUrl FROM users WHERE userId = " +
                            DatabaseUtils.sqlEscapeString(userId) + ";", null);
                    if(usersCurs.moveToFirst()) {
                        last_message_url = usersCurs.getString(0);
                    }
                    if(last_message_url != null) {
                        last_message_url = DatabaseUtils.sqlEscapeString(last_message_url);
                    }
                }
            }
            if(userId != null) {
                userId = DatabaseUtils.sqlEscapeString(userId);
            }
            //UPDATE ALL THE BELOW DATA
            if(isGroup(disc_id)) {
                // Group summary update without the time columns, so the inbox keeps its previous
                // ordering position.
                ourDB.execSQL("UPDATE inbox SET lastm_body = "
                        + DatabaseUtils.sqlEscapeString(lastm_body) + ", "
                        + "last_message_url = " + last_message_url + ", "
                        + "userId = " + userId
                        + " WHERE conversation_id = "
                        + DatabaseUtils.sqlEscapeString(disc_id) + ";");
            }else{
                ourDB.execSQL("UPDATE inbox SET lastm_body = "
                        + DatabaseUtils.sqlEscapeString(lastm_body)
                        + " WHERE conversation_id = "
                        + DatabaseUtils.sqlEscapeString(disc_id) + ";");
            }
        } else {//NO MESSAGES ANY MORE
                // Applied to one-to-one chats as well, which deleteMessage would have removed
                // instead.
                ourDB.execSQL("UPDATE inbox SET lastm_body = "
                        + DatabaseUtils.sqlEscapeString(context.getString(R.string.no_messages_str))
                        + " WHERE conversation_id = "  + DatabaseUtils.sqlEscapeString(disc_id) + ";");
        }

        // Sent once after the whole batch, not per deleted id.
        Intent newInboxIntent = new Intent("inbox changes");
        newInboxIntent.putExtra("discussionId", disc_id);
        context.sendBroadcast(newInboxIntent);

    }



    // New Messages functions
    public Cursor getConvoUsers(String convoId) {
        // Builds a quoted IN list from the discussion's participant links, e.g. ('u1','u2'), and
        // returns their users rows. Repeated links make no repeated rows, as IN matches each users
        // row once; with no links the list is (), which SQLite accepts and which matches nothing.
        // Participants without a users row are absent from the result.
        StringBuilder ids = new StringBuilder();

        Cursor c = ourDB.rawQuery("SELECT * FROM user_message WHERE conversation_id = "
                + DatabaseUtils.sqlEscapeString(convoId) + ";", null);
        ids.append("(");
        c.moveToFirst();
        while (!c.isAfterLast()) {
            ids.append(DatabaseUtils.sqlEscapeString(c.getString(c.getColumnIndex("userId"))));
            // isLast decides the comma, so none trails after the final id.
            if (!c.isLast()) {
                ids.append(",");
            }
            c.moveToNext();
        }

        ids.append(")");
        return ourDB.rawQuery("SELECT * FROM users WHERE userId IN " + ids.toString() + ";", null);
    }

    public Cursor getUserDetails(String userId){

        // Cursor over one user's cached row, empty when the id is unknown.
        Cursor c = ourDB.rawQuery("SELECT * FROM users WHERE userId = " +
                DatabaseUtils.sqlEscapeString(userId) + ";", null);

        return c;
    }

    /**
     * Links the user to the discussion, then creates the users row only if none exists; an
     * existing row is kept as it is, so a changed name or picture needs updateUser. Every call
     * adds a link, since user_message allows repeats.
     */
    public void insertUsers(String convo_id, String userId, String fullName, String userUrl,String model) {
        try{
            ourDB.execSQL("INSERT INTO user_message (conversation_id, userId) VALUES ("
                    + DatabaseUtils.sqlEscapeString(convo_id) + ", "
                    + DatabaseUtils.sqlEscapeString(userId) + ");");

            Cursor c=ourDB.rawQuery("SELECT userId FROM users WHERE userId = "
                    + DatabaseUtils.sqlEscapeString(userId) + ";", null);
            // updatedDate on a new row is the current time in epoch seconds.
            if (c == null || !c.moveToFirst()) {
                ourDB.execSQL("INSERT INTO users (userId, fullName, userUrl, updatedDate,model) VALUES ("
                        + DatabaseUtils.sqlEscapeString(userId) + ","
                        + DatabaseUtils.sqlEscapeString(fullName) + ", "
                        + DatabaseUtils.sqlEscapeString(userUrl) + ", "
                        + System.currentTimeMillis()/1000 + ","
                        + DatabaseUtils.sqlEscapeString(model)+ ");");
            }
        }catch (android.database.SQLException e){
            // SQL and other failures are printed and not rethrown; a link inserted before a later
            // failure stays stored.
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void updateUser(String UserId, String userName,String userUrl) {

        // Overwrites name and picture and stamps updatedDate with the current epoch seconds; an
        // unknown user id changes nothing.
        ourDB.execSQL("UPDATE users SET fullName = "
                + DatabaseUtils.sqlEscapeString(userName)+", "
                + "userUrl = "+DatabaseUtils.sqlEscapeString(userUrl)+", "
                + "updatedDate = "+ System.currentTimeMillis()/1000
                + " WHERE userId = " + DatabaseUtils.sqlEscapeString(UserId) + ";");
    }

    /**
     * Creates an inbox row for a discussion started on this device, with no last message body and
     * the current time as created and last dates. A group's id is also appended to the stored
     * topic list, using the same comma rule as saveGroupChatTopics. An existing row is left
     * untouched, but "inbox changes" is still broadcast.
     */
    public void insertNewConversation(String convo_id, String title, int discType, String imgurl, String senderID) {
        try {
            Cursor c = ourDB.rawQuery("SELECT conversation_id FROM inbox WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(convo_id) + ";", null);
            c.moveToFirst();
            if (c.getCount() < 1) {
                ourDB.execSQL("INSERT INTO inbox " +
                        "(conversation_id, title, lastm_body, last_message_url, userId, date_created_sec, date_created_milli, lastm_date_sec, lastm_date_milli, discussionType, " +
                        "membershipStatus, isRead, isReply,canReply) VALUES ("
                        + DatabaseUtils.sqlEscapeString(convo_id) + ", "
                        + DatabaseUtils.sqlEscapeString(title) + ","
                        + null + ", "
                        + DatabaseUtils.sqlEscapeString(imgurl) + ", "
                        + DatabaseUtils.sqlEscapeString(senderID) + ", "
                        + System.currentTimeMillis()/1000 + ", 0, "
                        + System.currentTimeMillis()/1000 + ", 0, "
                        + discType + ", 2, 1, 0,1);"); // membershipStatus=2, isRead=1, isReply=0, canReply=1
                //IF IT WAS GROUP ALSO SAVE ITS TOPIC
                if(discType==2){
                    SharedPreferences groupTopicsPref = context.getSharedPreferences("anar_topics", Context.MODE_PRIVATE);
                    SharedPreferences.Editor topicsEdit = groupTopicsPref.edit();
                    int topicSize=groupTopicsPref.getInt("topic_size", 0);

                    String topics = convo_id;
                    // A leading comma only when topics are already counted: stored "a" with size 1
                    // plus new "b" gives "a,b" and size 2.
                    if(topicSize>0)topics="," + topics;
                    topics=groupTopicsPref.getString("topics", "") + topics;
                    topicsEdit.putInt("topic_size",topicSize+1);
                    topicsEdit.putString("topics", topics);
                    topicsEdit.commit();
                }
            }
            Intent newInboxIntent = new Intent("inbox changes");
            newInboxIntent.putExtra("discussionId", convo_id);
            // Any failure, including in the insert, is printed and suppresses the broadcast
            // because it sits inside the same try.
            context.sendBroadcast(newInboxIntent); } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * True when the discussion's inbox row has discussionType 2. The row must exist: on an empty
     * cursor the column read throws CursorIndexOutOfBoundsException.
     */
    public boolean isGroup(String convo_id) {
        boolean result = false;
        Cursor c = ourDB.rawQuery("SELECT * FROM inbox WHERE conversation_id = "
                + DatabaseUtils.sqlEscapeString(convo_id) + ";", null);
        if(c != null) {
            c.moveToFirst();
            int discType = c.getInt(c.getColumnIndex("discussionType"));
            if(discType == 2)result = true;
            c.close();
        }
        return result;
    }
    /**
     * Renames the discussion and sends two broadcasts: "inbox changes" for inbox listeners, and
     * one whose action is the discussion id, carrying the new title under "title changes", the
     * same action InsertMissingMessages uses for new messages.
     */
    public void changeGroupName(String disscId, String newTitle) {
        ourDB.execSQL("UPDATE inbox SET title = "
                + DatabaseUtils.sqlEscapeString(newTitle)
                + " WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscId) + ";");

        Intent newInboxIntent = new Intent("inbox changes");
        newInboxIntent.putExtra("discussionId", disscId);
        context.sendBroadcast(newInboxIntent);
        Intent newTitleIntent = new Intent(disscId);
        newTitleIntent.putExtra("title changes", newTitle); context.sendBroadcast(newTitleIntent); }

    /**
     * Removes the inbox row and all its messages; participant links in user_message are left in
     * place. The "inbox delete" extra tells receivers the row is gone rather than changed.
     */
    public void deleteDiscussion(String disscId) {

        ourDB.execSQL("DELETE FROM inbox WHERE conversation_id = " +
                DatabaseUtils.sqlEscapeString(disscId) + ";");
        ourDB.execSQL("DELETE FROM messages WHERE conversation_id = " +
                DatabaseUtils.sqlEscapeString(disscId) + ";");

        Intent setNewNotificationFlag = new Intent("new inbox");
        context.sendBroadcast(setNewNotificationFlag);

        Intent newInboxIntent = new Intent("inbox changes");
        newInboxIntent.putExtra("discussionId", disscId);
        newInboxIntent.putExtra("inbox delete", "inbox delete");
        context.sendBroadcast(newInboxIntent);
    }

    /**
     * When userId equals UserDetails.returnUserId, every participant link of the discussion is
     * dropped; for anyone else only that user's links go.
     */
    public void deleteUser(String disscId, String userId) {
        UserDetails userDetails = new UserDetails(context);
        if(userDetails.returnUserId().equals(userId)) {
            ourDB.execSQL("DELETE FROM user_message WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscId) + ";");
        } else {
            ourDB.execSQL("DELETE FROM user_message WHERE conversation_id = " + DatabaseUtils.sqlEscapeString(disscId) +
                    " AND userId = " + DatabaseUtils.sqlEscapeString(userId) + ";");
        }
    }

    /**
     * Highest stored sequence for the discussion, or -1 when it has no messages; stored 3, 7 and 5
     * give 7.
     */
    public int getLastSequence(String disscId) {
        int result=-1;
        Cursor c=ourDB.rawQuery("SELECT sequenceNumber FROM messages WHERE conversation_id = "
                + DatabaseUtils.sqlEscapeString(disscId) + " ORDER BY sequenceNumber DESC LIMIT 1;", null);
        if(c.getCount() > 0) {
            c.moveToFirst();
            result=c.getInt(c.getColumnIndex("sequenceNumber"));
        }

        return result;
    }

    //Sponser Advertisement Query Functions
    public void addSponsers(JSONArray sponserObject){
        // Whether the table is empty is checked once, before the loop: if so every element is
        // inserted, otherwise each id is updated when stored and inserted when not. The whole
        // batch is one transaction, so one bad element, such as a missing field or an id repeated
        // within the batch while inserting, rolls back all of them and is only logged.
        boolean noSponser = noSponsers();
        try {
            ourDB.beginTransaction();
            try {
                // Receive time in epoch seconds, shared by every row of this batch.
                Long rcvDateInteger = System.currentTimeMillis() / 1000;
                SQLiteStatement insert = ourDB.compileStatement("INSERT INTO sponser (name, recieve_date, expired_date, pic_url, url_destination, sponser_page,_id,expired_date_nums) VALUES (?,?,?,?,?,?,?,?);");
                SQLiteStatement update = ourDB.compileStatement("UPDATE sponser SET name=?, expired_date=?, pic_url=?, url_destination=?, sponser_page=?,expired_date_nums=? WHERE _id=?;");

                for(int i = 0;i < sponserObject.length(); i++) {
                    JSONObject sponser_obj=sponserObject.getJSONObject(i);

                    int sponser_id=sponser_obj.getInt("id");
                    String name=sponser_obj.getString("name");
                    int expire=sponser_obj.getInt("expireDate");
                    int position=sponser_obj.getInt("position");
                    String pictureUrl=sponser_obj.getJSONObject("picture").getString("url");
                    String destUrl=sponser_obj.getJSONObject("destination").getString("url");

                    if (noSponser) {

                        insert.bindString(1, name);
                        insert.bindString(2, String.valueOf(rcvDateInteger));
                        // expireDate is a length in days: expire 3 with receive time 1000 gives 3
                        // × 86400 + 1000 = 260200 as the expiry second.
                        Long expiredInteger=expire * 24 *3600 + rcvDateInteger;
                        insert.bindString(3, String.valueOf(expiredInteger));
                        insert.bindString(4, pictureUrl);
                        insert.bindString(5, destUrl);
                        insert.bindLong(6, position);
                        insert.bindLong(7, sponser_id);
                        insert.bindLong(8, expire);

                        insert.execute();
                        insert.clearBindings();
                    }
                    else{
                        // Gives "insert" for an unknown id, otherwise "id,expireDays,expiredDate"
                        // read from the stored row.
                        String isInsert=getSponserIdData(sponser_id);
                        if(!isInsert.equals("insert")) {
                            //Means user only has update its exist sponsor
                            String[] parts = isInsert.split(",");
                            update.bindString(1, name);
                            // Shifts the stored expiry by the change in day count, so the original
                            // receive time stays the base: a row stored with 5 days ending at
                            // 1432000 and now sent with 7 days gets (7 − 5) × 86400 + 1432000 =
                            // 1604800.
                            int expiredInteger=(expire-Integer.parseInt(parts[1])) * 24 *3600 + Integer.parseInt(parts[2]);
                            update.bindString(2, String.valueOf(expiredInteger));
                            update.bindString(3, pictureUrl);
                            update.bindString(4, destUrl);
                            update.bindLong(5, position);
                            update.bindLong(6,  expire);
                            update.bindLong(7, sponser_id);

                            update.execute();
                            update.clearBindings();
                        }
                        else {
                            insert.bindString(1, name);
                            insert.bindString(2, String.valueOf(rcvDateInteger));
                            String expiredDate=String.valueOf(expire * 24 * 3600 + rcvDateInteger);
                            insert.bindString(3, expiredDate);
                            insert.bindString(4, pictureUrl);
                            insert.bindString(5, destUrl);
                            insert.bindLong(6, position);
                            insert.bindLong(7,  sponser_id);
                            insert.bindLong(8,  expire);
                            insert.execute();
                            insert.clearBindings();
                        }//else end here
                    }//else of no sponsor row end here

                }//end for
                // Reached only when every element was written; otherwise endTransaction rolls back
                // the whole batch.
                ourDB.setTransactionSuccessful();
            }catch (Exception e){
                String errMsg = (e.getMessage() == null) ? "bulkInsert failed" : e.getMessage();
                Log.e("bulkInsert sponser:", errMsg);
            }finally{ ourDB.endTransaction(); }
        }catch (Exception x){
            x.printStackTrace();
        }

    }

    private String getSponserIdData(int id){
        // expired_date is a text column but read with getInt, which SQLite converts; the three
        // values are joined into the string addSponsers splits.
        Cursor Sponsers = ourDB.rawQuery("SELECT _id,expired_date_nums,expired_date FROM sponser WHERE _id=" + id + ";", null);
        String result = "insert";
        if(Sponsers.getCount()>0){
            Sponsers.moveToFirst();
            result = Sponsers.getInt(0)+","+Sponsers.getInt(1)+","+Sponsers.getInt(2);
        }
        Sponsers.close();
        return result;
    }
    public void deleteSponser(int id){
        try {
            // Removes one sponsor by id; a SQLiteException is logged and not rethrown.
            ourDB.execSQL("DELETE FROM sponser WHERE _id = " + id + ";");
        } catch(SQLiteException se) {
            Log.d("SQLiteException", se.toString());
        }
    }
    /**
     * Returns name, receive date, expiry date, picture url and destination url of the first
     * sponsor on that page, or null when the page has none; expiry is not checked here, which
     * hasSponsorPic does.
     */
    public String[] readSponserPic(int page_num){
        String[] sponserPic=new String[5];
        Cursor c=ourDB.rawQuery("SELECT name, recieve_date, expired_date, pic_url, url_destination FROM sponser WHERE sponser_page = " + page_num + ";", null);
        if(c.getCount()>0) {
            c.moveToFirst();
            sponserPic[0]=c.getString(0);
            sponserPic[1]=c.getString(1);
            sponserPic[2]=c.getString(2);
            sponserPic[3]=c.getString(3);
            sponserPic[4]=c.getString(4);
        }
        else{ sponserPic=null; }
        return sponserPic;
    }
    public boolean hasSponsorPic(int page_num){
        // True when the page has at least one sponsor whose expired_date is not before now; the
        // current epoch seconds are written as a quoted string, so SQLite compares the two values
        // as text.
        Cursor c=ourDB.rawQuery("SELECT count(*)  FROM sponser "+
                "WHERE sponser_page = " + page_num + " AND expired_date>='"+System.currentTimeMillis()/1000 + "';", null);
                c.moveToFirst();
        int has=c.getInt(0);
        if(has==0)return false;
        else return true;

    }
    public boolean noSponsers(){
        boolean empty;
        Cursor c;
        c = ourDB.rawQuery("SELECT *  FROM sponser;", null);
        // True when the sponsor table has no rows; addSponsers uses this to choose insert-only
        // mode.
        if (c.getCount() == 0) {
            empty = true;
        } else {
            empty = false;
        }
        return empty;
    }
    public Cursor expiredSponsers(){
        // Ids of sponsors whose expired_date, compared as text, is before the current epoch
        // seconds, ready to be passed to deleteSponser.
        Cursor c=ourDB.rawQuery("SELECT _id FROM sponser WHERE expired_date<'"+System.currentTimeMillis()/1000+ "';", null);
        return c;
    }

    public boolean hasUsers(){
        // True if any cached user has model 'User'.
        Cursor c=ourDB.rawQuery("SELECT COUNT(*) FROM users WHERE model='User';",null);
        c.moveToFirst();
        int count=c.getInt(0);
        return (count > 0);
    }

    public Cursor getUsers() {
        // Up to 20 cached users with model 'User', in no declared order.
        Cursor c=ourDB.rawQuery("SELECT * FROM users WHERE model='User' LIMIT 20;",null);
        return c;
    }
    public Cursor getGroups(){
        // Ids of all group discussions in the inbox.
        Cursor c=ourDB.rawQuery("SELECT conversation_id FROM inbox WHERE discussionType = 2;",null);
        return c;

    }
    /**
     * Plain insert: a sticker id already stored fails the primary key, and execSQL throws
     * SQLException to the caller.
     */
    public void insertStickers(String stickerId,String stickerName,String stickerPackId) {
        stickerId=DatabaseUtils.sqlEscapeString(stickerId);
        stickerName=DatabaseUtils.sqlEscapeString(stickerName);
        stickerPackId=DatabaseUtils.sqlEscapeString(stickerPackId);
        ourDB.execSQL("INSERT INTO stickers (sticker_id, sticker_name, package_id) VALUES ("
                +stickerId+","+stickerName+","+stickerPackId+");");

    }
    /**
     * Adds the pack for this user with a fresh random template only when checkBundleExistance
     * reports it missing, so the fixed bundle id checked there is never inserted.
     */
    public void insertStickerPackages(String packageId,String userId) {
        if(!checkBundleExistance(packageId,userId)){
            //It seems the packekge is not downloadid yet,save it to database now
            String random_template="";
            Random rand = new Random();

            // Builds 20 digits, each 0, 1 or 2, joined by commas with none after the last, e.g.
            // "2,0,1" continuing to 20 values.
            for(int i=0;i<20;i++){
                // nextInt is normally exclusive of the top value,
                // so add 1 to make it inclusive
                int randomNum = rand.nextInt((2 - 0) + 1) + 0;
                random_template+=String.valueOf(randomNum);
                if(i<19){
                    random_template+=",";
                }
            }
            packageId=DatabaseUtils.sqlEscapeString(packageId);

            ourDB.execSQL("INSERT INTO sticker_packege (package_id,userId,random_template) VALUES ("
                    +packageId+","+DatabaseUtils.sqlEscapeString(userId)+","+DatabaseUtils.sqlEscapeString(random_template)+");");
        }
    }
    /**
     * Returns the stored template for this user's pack. Without one, a fresh template is generated
     * and returned, and the UPDATE below writes it only where a row for this pack and user exists.
     */
    public String getPackageRandomTemplate(String userId,String package_id){
        Cursor c=ourDB.rawQuery("SELECT random_template FROM sticker_packege WHERE userId="+DatabaseUtils.sqlEscapeString(userId)+" AND package_id="+DatabaseUtils.sqlEscapeString(package_id)+";",null);
        String templates="";
        if(c.moveToFirst()){
            templates= c.getString(c.getColumnIndex("random_template"));
        }
        else{
            Random rand = new Random();
            for(int i=0;i<20;i++){
                // nextInt is normally exclusive of the top value,
                // so add 1 to make it inclusive
                int randomNum = rand.nextInt((2 - 0) + 1) + 0;
                templates+=String.valueOf(randomNum);
                if(i<19){
                    templates+=",";
                }
            }
            ourDB.execSQL("UPDATE sticker_packege" +
                    " SET random_template= '"+ templates +"'" +
                    " WHERE package_id="+DatabaseUtils.sqlEscapeString(package_id) +
                    " AND userId="+DatabaseUtils.sqlEscapeString(userId)+";");
        }
        return templates;
    }

    public Cursor getStickerPackages(String userId) {
        // Pack ids stored for this user.
        Cursor c=ourDB.rawQuery("SELECT package_id FROM sticker_packege WHERE userId="+DatabaseUtils.sqlEscapeString(userId)+";",null);
        if(c != null) {
            int count = c.getCount();
        }
        return c;
    }
    // This functions check the existance of the bundle specified passed as a parameter
    // The bundle with the fixed id below is always treated as existing
    public boolean checkBundleExistance(String packageId,String userId){
        if(!packageId.equals("556597165fa320717589dfd9")) {
            // Any other id is looked up per user and counts as existing when at least one row
            // matches.
            Cursor c = ourDB.rawQuery("SELECT COUNT(package_id) AS c FROM sticker_packege WHERE package_id=" + DatabaseUtils.sqlEscapeString(
                    packageId) + " AND userId=" + DatabaseUtils.sqlEscapeString(userId) + ";", null);
            c.moveToFirst();
            return (c.getInt(0) > 0);
        }
        return true;
    }

    public void deleteBundle(String bundleId){
        // Removes the pack for every user, not only one.
        ourDB.execSQL("DELETE FROM sticker_packege WHERE package_id="+DatabaseUtils.sqlEscapeString(String.valueOf(bundleId)));
    }

    public Cursor getAllStickerPackages() {
        // Every stored pack with the user it belongs to.
        Cursor c=ourDB.rawQuery("SELECT package_id,userId FROM sticker_packege;",null);
        if(c != null) {
            int count = c.getCount();
        }
        return c;
    }

    /**
     * Replaces the phone-book copy with finalContacts while keeping the app-user data already
     * matched: matched rows are queried first, the contacts table is emptied and refilled, then
     * is_follow, name, id and uri are written back onto rows with the same contact_id. The email
     * and phone tables are then replaced from lists of contact id and value pairs. The four phases
     * run in separate transactions, so a failure rolls back only its own phase.
     */
    public void addContactsToSqlite1(ArrayList<ContactObject> finalContacts, ArrayList<String[]> contactEmailSql, ArrayList<String[]> contactNumberSql){
        //KEEP THE ANAR DATA OF THE CONTACTS SO IT CAN BE RESTORED AFTER THE CONTACTS TABLE IS REFILLED
        Cursor anar_contacts = ourDB.rawQuery("SELECT contact_id,is_follow,anar_fullname,anar_id,uri FROM contacts WHERE is_anar = 1;",null);
        int count2 = anar_contacts.getCount();
        //DELETE THE TABLE ENTRIES AND RESET THE AUTOINCREMENT IN SQLITE_SEQUENCE
        ourDB.execSQL("DELETE FROM sqlite_sequence WHERE name='contacts'");
        ourDB.execSQL("DELETE FROM contacts");
        ourDB.beginTransaction();
        try {
            SQLiteStatement insert = ourDB.compileStatement("INSERT INTO contacts (fullname, phonenumber, email, contact_id,uri) VALUES (?,?,?,? ,?);");
            // Each contact needs a non-null name, number, email, numeric id and uri, as bindString
            // rejects null; one bad contact aborts the whole insert phase.
            for (int i = 0; i < finalContacts.size(); i++) {
                String id =finalContacts.get(i).getId();
                // Apostrophes are removed from display names, and below from stored app-user names
                // as well.
                String display =finalContacts.get(i).getName().replaceAll("'", "");
                String uri=finalContacts.get(i).getUri();
                String email =finalContacts.get(i).getEmail();
                String phonnum =finalContacts.get(i).getNumber();
                insert.bindString(1, display);
                insert.bindString(2, phonnum);
                insert.bindString(3, email);
                insert.bindLong(4, Integer.parseInt(id));
                insert.bindString(5,uri);
                insert.execute();
                insert.clearBindings();
            }
            ourDB.setTransactionSuccessful();
        } catch (Exception e) {
            String errMsg = (e.getMessage() == null) ? "bulkInsert failed" : e.getMessage();
            Log.e("bulkInsert addContactsToSqlite1:", errMsg);
        } finally{
            ourDB.endTransaction();
        }

        ourDB.beginTransaction();
        try {
            SQLiteStatement insert = ourDB.compileStatement("UPDATE contacts SET is_anar= 1 ,is_follow=?,anar_fullname=?,anar_id=?,uri=? WHERE contact_id = ?;");
            // Restored by contact_id, so app-user data survives only for contacts whose device id
            // appears again in finalContacts; the rest is dropped with the old rows.
            while (anar_contacts.moveToNext()) {
                int contacts_id=anar_contacts.getInt(0);
                int isFollow=anar_contacts.getInt(1);
                String anarName=anar_contacts.getString(2).replaceAll("'", "");
                String anar_id=anar_contacts.getString(3);
                String anar_url=anar_contacts.getString(4);
                insert.bindLong(1, isFollow);
                insert.bindString(2, anarName);
                insert.bindString(3, anar_id);
                insert.bindString(4, anar_url);
                insert.bindLong(5, contacts_id);
                insert.execute();
                insert.clearBindings();
            }
            ourDB.setTransactionSuccessful();
        } catch (Exception e) {
            String errMsg = (e.getMessage() == null) ? "bulkInsert failed" : e.getMessage();
            Log.e("bulkInsert2:", errMsg);
        } finally{
            ourDB.endTransaction();
        }

        // Closed only after the restore loop has read every row.
        anar_contacts.close();
        //NOW IS TIME TO DELETE EMAIL AND PHONEUM TABLES
        ourDB.execSQL("DELETE FROM email");
        ourDB.execSQL("DELETE FROM phonenum");



        ourDB.beginTransaction();
        try {
            SQLiteStatement insert = ourDB.compileStatement("INSERT INTO email (contact_id, email) VALUES (?,?);");
            for (int i = 0; i < contactEmailSql.size(); i++) {
                String id =contactEmailSql.get(i)[0];
                String email =contactEmailSql.get(i)[1];
                // Ids arrive as text and are parsed; a non-numeric id aborts this phase, leaving
                // the email table empty.
                insert.bindLong(1, Integer.parseInt(id));
                insert.bindString(2, email);
                insert.execute();
                insert.clearBindings();
            }
            ourDB.setTransactionSuccessful();
        } catch (Exception e) {
            String errMsg = (e.getMessage() == null) ? "bulkInsert failed" : e.getMessage();
            Log.e("bulkInsert3:", errMsg);
        } finally{
            ourDB.endTransaction();
        }


        ourDB.beginTransaction();
        try {
            SQLiteStatement insert1 = ourDB.compileStatement("INSERT INTO phonenum (contact_id, phone) VALUES (?,?);");
            for (int i = 0; i < contactNumberSql.size(); i++) {
                String id1 =contactNumberSql.get(i)[0];
                String phone =contactNumberSql.get(i)[1];
                // Same rule for the phone phase: a non-numeric id leaves phonenum empty.
                insert1.bindLong(1, Integer.parseInt(id1));
                insert1.bindString(2, phone);
                insert1.execute();
                insert1.clearBindings();
            }
            ourDB.setTransactionSuccessful();
        } catch (Exception e) {
            String errMsg = (e.getMessage() == null) ? "bulkInsert failed" : e.getMessage();
            Log.e("bulkInsert3:", errMsg);
        } finally{
            ourDB.endTransaction();
        }
    }

    /**
     * An empty searchTerm returns every contact; otherwise only names containing the term, matched
     * with LIKE, where % and _ inside the term act as wildcards. null is returned if the query
     * throws SQLiteException.
     */
    public Cursor getContactsCursor(String searchTerm){
        Cursor c = null;
        if(searchTerm.equals("")) {
            try {
                c = ourDB.rawQuery("SELECT _id, fullname, phonenumber, email, contact_id , is_anar , anar_id,is_follow,uri FROM contacts ;", null);
            } catch (SQLiteException se) {
                Log.d("SQLiteException", se.toString());
            }
        }
        else{
            try {
                c = ourDB.rawQuery("SELECT _id, fullname, phonenumber, email, contact_id , is_anar , anar_id,is_follow,uri FROM contacts WHERE fullname like "+DatabaseUtils.sqlEscapeString("%"+searchTerm+"%")+" ;", null);
            } catch (SQLiteException se) {
                Log.d("SQLiteException", se.toString());
            }
        }
        return c;
    }

    /**
     * Finds the first one-to-one discussion in which userId is a participant, stores the ignored
     * flag in its is_ignored column and broadcasts "inbox changes" with the new value and the
     * discussion id. Nothing is written or sent when no such discussion exists.
     */
    public void updateDiscussionIgnored(int ignored,String userId){
        Cursor c = ourDB.rawQuery("SELECT inbox.conversation_id as convoId FROM user_message users, inbox inbox where inbox.conversation_id = users.conversation_id and users.userId="+ DatabaseUtils.sqlEscapeString(String.valueOf(userId)) +" and inbox.discussionType=1",null);
        if(c.moveToFirst()){
            String discussionId = c.getString(c.getColumnIndex("convoId"));
            try {
                String strFilter = "conversation_id="+DatabaseUtils.sqlEscapeString(String.valueOf(discussionId));
                ContentValues values = new ContentValues();
                values.put("is_ignored",ignored);
                // ContentValues binds the flag as a parameter; the WHERE text is built with the
                // escaped discussion id.
                ourDB.update("inbox", values, strFilter, null);
            } catch (SQLiteException se) {
                Log.d("SQLiteException", se.toString());
            }
            Intent changeIgnoredIntent = new Intent("inbox changes");
            changeIgnoredIntent.putExtra("isIgnored",ignored);
            changeIgnoredIntent.putExtra("discussionId", discussionId);
            changeIgnoredIntent.putExtra("inbox change ignored value", "inbox change ignored value");
            context.sendBroadcast(changeIgnoredIntent);
        }
    }

}
