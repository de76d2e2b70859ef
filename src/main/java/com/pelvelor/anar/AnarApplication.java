/*
 * Starts ACRA crash reporting when the app process is created, using the class annotation's
 * settings: reports go out by HTTP POST and the user sees a toast.
 */
package com.pelvelor.anar;

import android.app.Application;

import org.acra.ReportingInteractionMode;
import org.acra.sender.HttpSender;

@org.acra.annotation.ReportsCrashes(resToastText = R.string.crash_report_toast, httpMethod = HttpSender.Method.POST, formKey = "", formUri = "http://crashreports.example/apps/appanar/log/save", mode = ReportingInteractionMode.TOAST)
public class AnarApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
		org.acra.ACRA.init(this);
	}
}
