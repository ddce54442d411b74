package com.ixnoria.deliveryapp.core;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.List;

/**
 * Reads the top task once, when the object is built. Later calls read that snapshot, not whatever
 * is in front at the time of the call.
 */
public class CheckActivityAvailable
{
    private  ActivityManager mActivityManager;
    private List<ActivityManager.RunningTaskInfo> mTaskInfos;
    private Context mContext;

    public CheckActivityAvailable(){

        mActivityManager = (ActivityManager) Manager.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost task is requested, which is why every lookup reads element 0, if any.
        mTaskInfos = mActivityManager.getRunningTasks(1);
    }

    public String getCurrentRunningApplication(){

        PackageManager pm = Manager.getAppContext().getPackageManager();
        ApplicationInfo ai;
        try {
            ai = mTaskInfos.isEmpty() ? null : pm.getApplicationInfo(mTaskInfos.get(0).topActivity.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            ai = null;
        }
        // "(unknown)" is returned when there is no top task or its package has no installed
        // application info.
        return (String) (ai != null ? pm.getApplicationLabel(ai) : "(unknown)");
    }

    public String getCurrentForegroundPackageName() {
       return mTaskInfos.isEmpty() ? null : mTaskInfos.get(0).topActivity.getPackageName();
    }

    public Boolean isActivityRunning(Class<?> activityClass){

        getCurrentRunningApplication();
        // Case is ignored when the canonical name is matched against the top activity's class
        // name.
        if(!mTaskInfos.isEmpty() && activityClass.getCanonicalName().equalsIgnoreCase(mTaskInfos.get(0).topActivity.getClassName()))
            return true;
        else return false;

    }
}
