/*
 * Sets up app-wide state once per process: applies the stored language and tells the group data
 * about it, creates the shared thread pool, and installs itself as the default uncaught exception
 * handler. It also records an app directory on external storage the first time storage is mounted
 * and no directory has been saved.
 */
package com.renlator.videodetector.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.renlator.videodetector.back.action.impl.ThreadPoolImpl;
import com.renlator.videodetector.database.GroupDao;
import com.renlator.videodetector.database.LanguageDao;

/**
 * 项目app基本类，
 */
public class BaseApplication extends Application implements Thread.UncaughtExceptionHandler{
    private Thread.UncaughtExceptionHandler defaultHandler;
    @Override
    public void onCreate() {
        LanguageDao.toDefinationLanguage(this);
        GroupDao dao = new GroupDao(this);
        dao.notifyLanguageChanged();

        // Creates the pool singleton with its default cap of 8 worker threads, so later
        // getThreadPoolInstance() calls return this same object.
        ThreadPoolImpl.getThreadPoolInstance();
        super.onCreate();
        // Saved before replacing it so uncaughtException can forward to it; if it is null, nothing
        // is forwarded.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);

        SharedPreferences sp = getSharedPreferences("main_constant", Context.MODE_PRIVATE);
        String appDir = sp.getString("app_dir", null);
        String sdcard = Environment.getExternalStorageState();
        // The path is saved only once. If storage is not mounted, nothing is saved and the check
        // runs again on the next start.
        if (appDir == null && Environment.MEDIA_MOUNTED.equals(sdcard)) {
            SharedPreferences.Editor editor = sp.edit();
            appDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/EyeInSky";
            editor.putString("app_dir", appDir);
            editor.commit();
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        try {
            // Printed, then handed to the handler set before (Android's, which ends the process).
            ex.printStackTrace();

        } catch (Exception e) {
        }
        if (defaultHandler != null) {
            defaultHandler.uncaughtException(thread, ex);
        }
    }
}
