/*
 * Catches an uncaught exception and formats it and its direct cause into a text report with device
 * details. It appends that report to the log file through NLogger.addRecordToLog. It then passes
 * the exception on to the handler that was the default when this one was created.
 */
package com.ixnoria.deliveryapp.utils;

import android.content.Context;
import android.content.Intent;

import com.ixnoria.deliveryapp.core.Manager;

public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler defaultUEH;
    private Context context = null;
    // constructor
    public TopExceptionHandler (Context c) {
        context = c;
        // Captures whatever handler is the default right now; installing this object afterwards
        // makes that earlier handler the next link in the chain.
        defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final StackTraceElement[] stack = e.getStackTrace();
        String report = e.toString()+"\n\n";
        report += "--------- Stack trace ---------\n\n";
        for (int i=0; i<stack.length; i++) {
            report += "    "+stack[i].toString()+"\n";
        }
        report += "-------------------------------\n\n";

// If the exception was thrown in a background thread inside
// AsyncTask, then the actual exception can be found with getCause
        report += "--------- Cause ---------\n\n";
        // Only one level of cause is reported; a cause's own cause is left out.
        Throwable cause = e.getCause();
        if(cause != null) {
            report += cause.toString() + "\n\n";
            final StackTraceElement[] causeStack = cause.getStackTrace();
            for (int i=0; i<causeStack.length; i++) {
                report += "    "+causeStack[i].toString()+"\n";
            }
        }
        report += "-------------------------------\n\n";

        String crashReport = "com.twoeasytwopay.driverapplication.utils.TopExceptionHandler Crash : " + Manager.getInstance().getDeviceMake()
                + " : " +  Manager.getInstance().getDeviceModel() + " : " +  Manager.getInstance().getDeviceVersion() + ": " + report;
        NLogger.addRecordToLog(crashReport);

        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String emailBody = "Hi Developer,\n Please fins the below crash reports." + "\n"  + crashReport + "\n";
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@example.com"});
        sendIntent.putExtra(Intent.EXTRA_TEXT, emailBody);
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, "StudentTracking APP");
        sendIntent.setType("message/rfc822");
        // Handing the exception to the earlier handler keeps the platform's normal crash
        // behaviour, which on Android ends the process.
        defaultUEH.uncaughtException(t, e);
    }
}
