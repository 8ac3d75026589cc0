/*
 * Registers itself for the application's activity lifecycle callbacks and tracks live activities,
 * a count of started ones, and the last resumed one. The count marks when the app goes to the
 * background. The resumed activity hosts the modal ConfirmDialogs, and dismissing one finishes
 * activities from the newest down. init must run before getInstance returns anything but null.
 */
package com.garvevel.callback;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.os.Bundle;

import dialog.ConfirmDialog;

import com.samoon.c004.cardvr.R;

import app.net.Logger2;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscription;
import rx.functions.Action1;

public class AppStatusTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Assigned only by init; getInstance never creates it.
     */
    private static AppStatusTracker instance; // 单例引用，方便在后面的代码中随时访问

    /**
     * Activities in creation order, so the last element is the newest one still alive; entries
     * leave on destroy or when the dialogs finish them.
     */
    private final static ArrayList<Activity> activities = new ArrayList<>();

    /**
     * Rises on each start and falls on each stop, so zero means no activity is visible.
     */
    private int activityCount; // 当前已开启的活动总数
    private boolean inForeground = false; // APP是否处于前台标志
    private boolean timeoutEnabled = false; // 是否允许计时，true-允许计时，false-禁止计时
    /**
     * Example: the first start at 1000 ms and the last stop at 5000 ms leave 4000 here.
     */
    private long startTime; // 进入前台时的时间，进入后台后改为前台停留时长
    private Subscription timeoutSubscription; // 用于计时的异步任务
    /**
     * Host for dialogs and their UI-thread work; cleared when that activity is destroyed, so the
     * show methods then do nothing.
     */
    private Activity resumedActivity = null;
    /**
     * At most one dialog is kept; each show method dismisses it before replacing it.
     */
    private ConfirmDialog dialog = null;

    private AppStatusTracker(Application application) {
        application.registerActivityLifecycleCallbacks(this);
    }

    /**
     * CCKit.init calls this when its context is an Application.
     */
    public static void init(Application application) {
        instance = new AppStatusTracker(application);
    }

    public static AppStatusTracker getInstance() {
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        // Appending keeps the list in creation order, which the finish loops rely on.
        activities.add(activity);
        Logger2.info("AppStatusTracker", "onActivityCreated activity:" + activity + ", size:" + activities.size());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger2.info("AppStatusTracker", "onActivityStarted activity:" + activity);
        // 如果有活动启动，则activityCount自增
        if (activityCount == 0) {
            // 开启计时
            startTime = System.currentTimeMillis();
        }
        // The time is taken only on the move from zero to one, so moving between activities keeps
        // the first start time.
        ++activityCount;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Logger2.info("AppStatusTracker", "onActivityResumed activity:" + activity);
        // The activity that runs last becomes the host for later dialogs.
        inForeground = true;
        resumedActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Logger2.info("AppStatusTracker", "onActivityPaused activity:" + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        Logger2.info("AppStatusTracker", "onActivityStopped activity:" + activity);
        --activityCount;
        // Only the last stop, with nothing else visible, counts as going to the background.
        if (activityCount == 0) {
            Logger2.info("AppStatusTracker", "Running in background");
            inForeground = false;
            startTime = System.currentTimeMillis() - startTime;
            // Nothing in this class sets timeoutEnabled to true.
            if (timeoutEnabled) {
                // 进入后台后启动超时计时
                scheduleTimeout();
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Logger2.info("AppStatusTracker", "onActivitySaveInstanceState activity:" + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger2.info("AppStatusTracker", "onActivityDestroyed activity:" + activity);
        activities.remove(activity);
        // Clearing it keeps the show methods from using a destroyed activity.
        if (resumedActivity == activity) {
            resumedActivity = null;
        }
    }

    /**
     * Finishes from the newest activity back and stops at the first whose local class name
     * contains "Main", which stays open with any older ones. Example: [MainActivity, ListActivity,
     * PlayerActivity] finishes Player, then List. With no match, every activity is finished.
     */
    public void finishActivitiesExceptMain() {
        while (activities.size() > 0) {
            Activity activity = activities.get(activities.size() - 1);
            if (activity.getLocalClassName().contains("Main")) {
                break;
            }
            // Removing before finish keeps the loop from reading the same activity again.
            activities.remove(activity);
            activity.finish();
        }
    }

    /**
     * Does nothing without a resumed activity. The dialog can't be cancelled, and dismissing it
     * finishes every tracked activity, newest first, the main one too.
     */
    public void showIllegalDeviceDialog() {
        if (resumedActivity != null) {

            resumedActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    dialog = new ConfirmDialog(resumedActivity, resumedActivity.getString(R.string.illegal_device));
                    dialog.setCancelable(false);
                    dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            while (activities.size() > 0) {
                                Activity activity = activities.get(activities.size() - 1);
                                activities.remove(activity);
                                activity.finish();
                            }
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Like showIllegalDeviceDialog, except that dismissing it keeps the main screen and older
     * activities.
     */
    public void showRestartDialog() {

        if (resumedActivity != null) {

            resumedActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    dialog = new ConfirmDialog(resumedActivity, resumedActivity.getString(R.string.restart_device));
                    dialog.setCancelable(false);
                    dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finishActivitiesExceptMain();
                        }
                    });
                    dialog.show();
                }
            });
        }
    }

    /**
     * Dismissing it goes back to the main screen and drops the stored dialog.
     */
    public void showLostConnectionDialog() {

        if (resumedActivity != null) {

            resumedActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                    dialog = new ConfirmDialog(resumedActivity, resumedActivity.getString(R.string.lost_connection));
                    dialog.setCancelable(false);
                    dialog.setDismissListener(new ConfirmDialog.DismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finishActivitiesExceptMain();
                            // The qualified name is needed because the onDismiss parameter named
                            // dialog hides the field.
                            AppStatusTracker.this.dialog = null;
                        }
                    });
                    dialog.show();
                }
            });
        }

    }

    /**
     * Dismisses only a dialog that is showing.
     */
    private void dismissDialog() {
        if (resumedActivity != null && dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Cancels any earlier timer, then starts a one-shot 120-second RxJava timer. With no scheduler
     * given, it fires off the main thread.
     */
    private void scheduleTimeout() {
        // 如果有定时任务正在运行，则取消该定时器
        cancelTimeout();
        Logger2.error("AppStatusTracker", "subscribe before");
        timeoutSubscription = Observable.timer(120, TimeUnit.SECONDS)
                .subscribe(new Action1<Long>() {
                    @Override
                    public void call(Long aLong) {
                        Logger2.error("AppStatusTracker", "subscribe on thread:" + Thread.currentThread().getName());
                        if (!inForeground) {
                            Activity activity = resumedActivity;
                        }
                    }
                });
    }

    /**
     * Unsubscribes but keeps the reference, so a later call unsubscribes the same subscription
     * again.
     */
    private void cancelTimeout() {
        if (timeoutSubscription != null) {
            timeoutSubscription.unsubscribe();
        }
    }
}
