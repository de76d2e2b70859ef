/*
 * Turns a past timestamp into display text relative to the device clock. The same calendar day
 * gets a relative label, one and two days back get fixed labels, and older times get a date string
 * from FaCalendar; getRealTime gives a clock time instead of a relative label. The mili flag is
 * fixed at construction and decides whether calCurrent stores the present in milliseconds
 * (messCurrentTime) or in seconds (currentTime). getDaysBetween(Long) reads whichever value that
 * flag selects, so calCurrent must run before it. The long overload of getTime and returnTime work
 * in seconds, while the double overloads take seconds, convert them to milliseconds and compare
 * against messCurrentTime, writing each result into the shared time field before returning it.
 */
package com.pelvelor.anar.dataUtils;

import android.content.Context;
import android.os.Handler;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class TimeCalculator {
    /**
     * Present time in whole seconds; calCurrent updates it only when mili is false, otherwise it
     * keeps its last value, which is zero before any update.
     */
    private long currentTime;
    Handler handler = new Handler();
    /**
     * Present time in milliseconds; calCurrent updates it only when mili is true.
     */
    private long messCurrentTime;
    /**
     * Input of the double overloads converted to milliseconds; it is kept between calls.
     */
    private long messPostTime;
    private long messDifference;
    /**
     * Last text produced. When no branch of a formatter matches, this previous value is what gets
     * returned, or null on a new instance.
     */
    private String time;
    boolean mili = false;
    private FaCalendar faCal;

    /**
     * mili must match the overload the caller uses: getTime(long) needs false and the double
     * overloads need true, because getDaysBetween(Long) reads both its argument and the present in
     * the unit the flag selects.
     */
    public TimeCalculator(boolean mili,Context mContext)
    {
        this.mili = mili;
        faCal = new FaCalendar(mContext);
    }

    public void calCurrent()
    {
        if (mili)
        messCurrentTime = System.currentTimeMillis();
        else
        currentTime = System.currentTimeMillis()/1000;


    }

    /**
     * Truncates the seconds count to int; in milliseconds mode it returns the old currentTime,
     * because calCurrent does not touch that field then.
     */
    public int returnTime()
    {
        calCurrent();
        return (int) currentTime;
    }

    /**
     * oldtime is in epoch seconds. The calendar-day distance picks the branch, and only on the
     * same day does the difference in seconds choose a label.
     */
    public String getTime(long oldtime)
    {
        calCurrent();
        long difference = currentTime - oldtime;
        // getDaysBetween is evaluated again in each else-if, and each call formats and parses both
        // dates anew.
        if (getDaysBetween((Long) oldtime) == 1){

            time = "دیروز";
        }
        else if (getDaysBetween((Long) oldtime) ==  2){
            time = "پریروز";
        }
        else if (getDaysBetween((Long) oldtime) ==  3){
            // Older times become a date string; FaCalendar is given milliseconds, hence the factor
            // 1000.
            time = faCal.getCurrentShamsidate(1000 * oldtime);
        }
        else if (getDaysBetween((Long) oldtime) == 0){

            // Anything under 300 s gets the first label, including a negative difference for a
            // timestamp later than now.
            if (difference < 300 ){
                time = "همین الان" ;
            }
            else if (difference >= 300 && difference < 600 ) {
                time = "۵ دقیقه پیش";
            }
            else if (difference >= 600 && difference < 900 ){
                time = "۱۰ دقیقه پیش";
            }

            else if (difference >= 900 && difference < 1200 ){
                time = "یک ربع پیش";
            }

            else if (difference >= 1200 && difference < 1500 ){
                time = "۲۰ دقیقه پیش";
            }
            else if (difference >= 1500 && difference < 1800 ){
                time = "۲۵ دقیقه پیش";
            }
            else if (difference >= 1800 && difference < 2100 ){
                time = "نیم ساعت پیش";
            }
            else if (difference >= 2100 && difference < 2400 ){
                time = "۳۵ دقیقه پیش";
            }
            else if (difference >= 2400 && difference < 2700 ){
                time = "۴۰ دقیقه پیش";
            }
            else if (difference >= 2700 && difference < 3000 ){
                time = "۴۵ دقیقه پیش";
            }
            else if (difference >= 3000 && difference < 3300 ){
                time = "۵۰ دقیقه پیش";
            }
            else if (3300 <= difference && difference < 3600 ){
                time = "۵۵ دقیقه پیش";
            }


            else if (3600 <= difference && difference < 7200 ){
                time = "۱ ساعت پیش";
            }
            else if (7200 <= difference && difference < 10800 ){
                time = "۲ ساعت پیش";
            }
            else if (10800 <= difference && difference < 14400 ){
                time = "۳ ساعت پیش";
            }
            else if (14400 <= difference && difference < 18000 ){
                time = "۴ ساعت پیش";
            }
            else if (18000 <= difference && difference < 21600 ){
                time = "۵ ساعت پیش";
            }
            else if (21600 <= difference && difference < 25200 ){
                time = "۶ ساعت پیش";
            }
            else if (25200 <= difference && difference < 28800 ){
                time = "۷ ساعت پیش";
            }
            else if (28800 <= difference && difference < 32400 ){
                time = "۸ ساعت پیش";
            }
            else if (32400 <= difference && difference < 36000 ){
                time = "۹ ساعت پیش";
            }
            else if (36000 <= difference && difference < 39600 ){
                time = "۱۰ ساعت پیش";
            }
            else if (39600 <= difference && difference < 43200 ){
                time = "۱۱ ساعت پیش";
            }
            else if (43200 <= difference && difference < 46800 ){
                time = "۱۲ ساعت پیش";
            }
            else if (46800 <= difference && difference < 50400 ){
                time = "۱۳ ساعت پیش";
            }
            else if (50400 <= difference && difference < 54000 ){
                time = "۱۴ ساعت پیش";
            }
            else if (54000 <= difference && difference < 57600 ){
                time = "۱۵ ساعت پیش";
            }
            else if (57600 <= difference && difference < 61200 ){
                time = "۱۶ ساعت پیش";
            }
            else if (61200 <= difference && difference < 64800 ){
                time = "۱۷ ساعت پیش";
            }
            else if (64800 <= difference && difference < 68400 ){
                time = "۱۸ ساعت پیش";
            }
            else if (68400 <= difference && difference < 72000 ){
                time = "۱۹ ساعت پیش";
            }
            else if (72000 <= difference && difference < 75600 ){
                time = "۲۰ ساعت پیش";
            }
            else if (75600 <= difference && difference < 79200 ){
                time = "۲۱ ساعت پیش";
            }
            else if (79200 <= difference && difference < 82800 ){
                time = "۲۲ ساعت پیش";
            }
            else if (82800 <= difference && difference < 86400 ){
                time = "۲۳ ساعت پیش";
            }

        }

        return time;
    }

    /**
     * oldtime is epoch seconds with a fractional part. The same label table applies as in the long
     * overload, but the difference is taken against messCurrentTime in milliseconds.
     */
    public String getTime(double oldtime)
    {
        // Stored in milliseconds because getDaysBetween reads its argument as milliseconds when
        // mili is true.
        messPostTime = (long) (oldtime * 1000);
        calCurrent();

        if (getDaysBetween((Long) messPostTime) == 1){

           time = "دیروز";
        }
        else if (getDaysBetween((Long) messPostTime) ==  2){
            time = "پریروز";
        }
        else if (getDaysBetween((Long) messPostTime) ==  3){

            time = faCal.getCurrentShamsidate(messPostTime);
        }
        else if (getDaysBetween((Long) messPostTime) == 0){

                // Integer division to whole seconds: (long) 1000.0 is 1000, so 1999 ms becomes 1
                // s.
                messDifference = (messCurrentTime - messPostTime) / (long) 1000.0;

                if (messDifference < 300){
                     time = "همین الان"   ;}
                else if (messDifference >= 300 && messDifference < 600 ) {
                    time = "۵ دقیقه پیش";
                }
                else if (messDifference >= 600 && messDifference < 900 ){
                    time = "۱۰ دقیقه پیش";
                }

                else if (messDifference >= 900 && messDifference < 1200 ){
                    time = "یک ربع پیش";
                }

                else if (messDifference >= 1200 && messDifference < 1500 ){
                    time = "۲۰ دقیقه پیش";
                }
                else if (messDifference >= 1500 && messDifference < 1800 ){
                    time = "۲۵ دقیقه پیش";
                }
                else if (messDifference >= 1800 && messDifference < 2100 ){
                    time = "نیم ساعت پیش";
                }
                else if (messDifference >= 2100 && messDifference < 2400 ){
                    time = "۳۵ دقیقه پیش";
                }
                else if (messDifference >= 2400 && messDifference < 2700 ){
                    time = "۴۰ دقیقه پیش";
                }
                else if (messDifference >= 2700 && messDifference < 3000 ){
                    time = "۴۵ دقیقه پیش";
                }
                else if (messDifference >= 3000 && messDifference < 3300 ){
                    time = "۵۰ دقیقه پیش";
                }
                else if (3300 <= messDifference && messDifference < 3600 ){
                    time = "۵۵ دقیقه پیش";
                }


                else if (3600 <= messDifference && messDifference < 7200 ){
                    time = "۱ ساعت پیش";
                }
                else if (7200 <= messDifference && messDifference < 10800 ){
                    time = "۲ ساعت پیش";
                }
                else if (10800 <= messDifference && messDifference < 14400 ){
                    time = "۳ ساعت پیش";
                }
                else if (14400 <= messDifference && messDifference < 18000 ){
                    time = "۴ ساعت پیش";
                }
                else if (18000 <= messDifference && messDifference < 21600 ){
                    time = "۵ ساعت پیش";
                }
                else if (21600 <= messDifference && messDifference < 25200 ){
                    time = "۶ ساعت پیش";
                }
                else if (25200 <= messDifference && messDifference < 28800 ){
                    time = "۷ ساعت پیش";
                }
                else if (28800 <= messDifference && messDifference < 32400 ){
                    time = "۸ ساعت پیش";
                }
                else if (32400 <= messDifference && messDifference < 36000 ){
                    time = "۹ ساعت پیش";
                }
                else if (36000 <= messDifference && messDifference < 39600 ){
                    time = "۱۰ ساعت پیش";
                }
                else if (39600 <= messDifference && messDifference < 43200 ){
                    time = "۱۱ ساعت پیش";
                }
                else if (43200 <= messDifference && messDifference < 46800 ){
                    time = "۱۲ ساعت پیش";
                }
                else if (46800 <= messDifference && messDifference < 50400 ){
                    time = "۱۳ ساعت پیش";
                }
                else if (50400 <= messDifference && messDifference < 54000 ){
                    time = "۱۴ ساعت پیش";
                }
                else if (54000 <= messDifference && messDifference < 57600 ){
                    time = "۱۵ ساعت پیش";
                }
                else if (57600 <= messDifference && messDifference < 61200 ){
                    time = "۱۶ ساعت پیش";
                }
                else if (61200 <= messDifference && messDifference < 64800 ){
                    time = "۱۷ ساعت پیش";
                }
                else if (64800 <= messDifference && messDifference < 68400 ){
                    time = "۱۸ ساعت پیش";
                }
                else if (68400 <= messDifference && messDifference < 72000 ){
                    time = "۱۹ ساعت پیش";
                }
                else if (72000 <= messDifference && messDifference < 75600 ){
                    time = "۲۰ ساعت پیش";
                }
                else if (75600 <= messDifference && messDifference < 79200 ){
                    time = "۲۱ ساعت پیش";
                }
                else if (79200 <= messDifference && messDifference < 82800 ){
                    time = "۲۲ ساعت پیش";
                }
                else if (82800 <= messDifference && messDifference < 86400 ){
                    time = "۲۳ ساعت پیش";
                }
            }

        return time;

    }


    /**
     * Takes the same input as getTime(double). It returns a date string for any earlier day and a
     * clock time for the same day instead of a relative label.
     */
    public String getRealTime(double oldTime)
    {
        messPostTime = (long) (oldTime * 1000);
        calCurrent();


        // Any positive result (1, 2 or 3) means an earlier calendar day.
        if (getDaysBetween((Long) messPostTime) > 0){
            time = faCal.getCurrentShamsidate(messPostTime);
        }

        else if (getDaysBetween((Long) messPostTime) == 0){

            messDifference = (messCurrentTime - messPostTime) / 1000;
            Calendar now = Calendar.getInstance();
            Calendar tmp = (Calendar) now.clone();

            // The difference is split into whole hours and leftover minutes. For example, 5430 s
            // gives hourCount 1, temp 1830 and minCount 30, and the last 30 seconds are dropped.
            int hourCount = (int) (messDifference / 3600);
            int temp = ((int) messDifference) - ((int) (messDifference / 3600)) * 3600;
            int minCount = temp / 60;


            // Subtracting from a copy of now rebuilds the post's clock time: at 14:45, the 5430 s
            // example gives 13:15. Calendar.add rolls back across midnight when needed.
            tmp.add(Calendar.HOUR_OF_DAY, -hourCount);
            tmp.add(Calendar.MINUTE, -minCount);

            int hr = tmp.get(Calendar.HOUR_OF_DAY);
            int min = tmp.get(Calendar.MINUTE);

            // Hour and minute are joined without zero padding, so 9:05 becomes "9:5" before it
            // goes to translateNumber.
            time = faCal.translateNumber(hr + ":" + min);
        }

        return time;

    }


    /**
     * Classifies how many calendar days lie between timestamp and the value last stored by
     * calCurrent. It returns 0 for the same day or a later timestamp, 1 or 2 for that many days
     * back, and 3 for three or more. timestamp is read as seconds when mili is false and as
     * milliseconds when it is true.
     */
    public int getDaysBetween (Long timestamp) {
       Date cDate = null;
       Date oDate = null;
       Date date;
       Date oldDate;
       if (!mili) {
        date = new Date(currentTime*1000);
        oldDate = new Date(timestamp*1000);
       }
       else {
           date = new Date(messCurrentTime);
           oldDate = new Date(timestamp);
       }
        SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMdd");
        // Both instants are cut to a date in the device zone, so day boundaries follow that zone.
        sdf.setTimeZone(TimeZone.getDefault());
        String oldFormattedDate = sdf.format(oldDate);
        String formattedDate = sdf.format(date);

        // Parsing the date strings back gives midnight instants, so their difference divided by
        // 86400000 ms and rounded is a whole day count.
        DateFormat fromFormat = new SimpleDateFormat("yyyyMMdd");

        try {

            cDate = fromFormat.parse(formattedDate);
            oDate = fromFormat.parse(oldFormattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Only a current date strictly after the old one counts; equal dates and future timestamps
        // fall to 0.
        if (cDate.compareTo(oDate) > 0)
        {
            // Rounding also absorbs a 23- or 25-hour day across a daylight-saving change; for
            // example, 90000000 ms / 86400000 = 1.04 rounds to 1.
            if (Math.round((cDate.getTime() - oDate.getTime()) / (double) (1000 * 60 * 60 * 24)) == 1){
                return 1;         //day
            }
            else if (Math.round((cDate.getTime() - oDate.getTime()) / (double) (1000 * 60 * 60 * 24)) == 2){
                return 2;         //day2
            }
            else {
                return 3;         //day2+
            }
        }
        else
          return 0;    //time
    }

    /**
     * This variant depends on neither mili nor calCurrent, and both arguments are milliseconds. It
     * returns 0 when timestamp's date is not after oldTimeStamp's, 1 for the previous day and 2
     * for anything earlier.
     */
    public int getDaysBetween (Long timestamp,Long oldTimeStamp) {
        Date cDate = null;
        Date oDate = null;
        Date date = new Date(timestamp);
        Date oldDate = new Date(oldTimeStamp);

        SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMdd");
        sdf.setTimeZone(TimeZone.getDefault());
        String oldFormattedDate = sdf.format(oldDate);
        String formattedDate = sdf.format(date);

        DateFormat fromFormat = new SimpleDateFormat("yyyyMMdd");

        try {

            cDate = fromFormat.parse(formattedDate);
            oDate = fromFormat.parse(oldFormattedDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (cDate.compareTo(oDate) > 0)
        {
            if (Math.round((cDate.getTime() - oDate.getTime()) / (double) (1000 * 60 * 60 * 24)) == 1){
                return 1;         //day
            }
            else {
                return 2;         //day2+
            }
        }
        else
            return 0;    //time
    }



    /**
     * Returns true unless oldTime lies at least ten hours after time, and a time of -1 always
     * returns true. Both arguments are seconds and are converted to milliseconds.
     */
    public boolean getDifference (double time,double oldTime) {

        Long messageTime;
        Long oTime;
        boolean result = true;

        if (time != -1) {

        messageTime = (long) (time * 1000);
        oTime = (long) (oldTime * 1000);


        // Dividing the millisecond gap by 10000 and comparing it with 3600 puts the threshold at
        // 36000000 ms, which is ten hours; a negative gap never reaches it.
        if ((oTime - messageTime) / 10000 >= 3600)
            result = false;
        }
        return result;
    }

}
