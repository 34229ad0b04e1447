package com.evvalor.utilities;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Reports the workflow active when any listed activity resumes. It reports inactive once none has
 * been resumed for ACTIVITY_TRANSITION_DELAY (two seconds) after a pause, so moving between
 * workflow screens does not toggle it.
 */
public class WorkflowWatcher implements android.app.Application.ActivityLifecycleCallbacks {
	
    /**
     * The number of milliseconds to wait in between activity transitions.
     */
    private final static long ACTIVITY_TRANSITION_DELAY = TimeUnit.SECONDS.toMillis(2);

    /** Watchers to notify when the workflow is beginning or ending */
    private final List<WorkflowObserver> mObservers = new ArrayList<>();
    /** The activities that are part of this workflow */
    private final HashSet<Class<? extends Activity>> mWorkflowSet;
    /** Activities that are currently ALIVE and part of the workflow */
    private final List<Activity> mLiveActivities = new ArrayList<>();
    /** Handler used for delaying actions */
    private final Handler mHandler = new Handler();
    /** Is the workflow considered active right now? */
    private boolean mIsActive;
    /** Application to register activity lifecycle callbacks to */
    private final android.app.Application mAppContext;

    /**
     * Callback used to determine if the workflow is at a 'rest' point:
     * once no workflow activity is live, observers are told the workflow ended.
     */
    private final Runnable mCheckWorkflowRunnable = new Runnable() {
        @Override
        public void run() {
            // Runs after the delay. If a workflow activity resumed in the meantime the list is
            // non-empty and nothing is reported.
            if (mLiveActivities.isEmpty() && mIsActive) {
                mIsActive = false;
                for (WorkflowObserver watcher : mObservers) {
                    watcher.onWorkflowStatusChange(false);
                }
            }
        }
    };

    /**
     * Constructs a new instance of this class that will watch an application
     * object for activity lifecycles.
     * */
    public WorkflowWatcher(android.app.Application application,
            Collection<Class<? extends Activity>> workflowActivities) {
        // Construct on a thread with a Looper, normally the main thread, because the handler field
        // binds to the creating thread.
        mAppContext = application;
        mWorkflowSet = new HashSet<>(workflowActivities);
    }

    /**
     * Constructs a new instance of this class that will use the given list
     * of activities to determine what an active flow looks like.
     */
    public WorkflowWatcher(android.app.Application application,
            Class<? extends Activity>... workflowActivities) {
        mAppContext = application;
        mWorkflowSet = new HashSet<>();
        Collections.addAll(mWorkflowSet, workflowActivities);
    }

    /**
     * Start a workflow watcher, which activates watching the application's activity lifecycle.
     * 
     * @param callbacks
     *            Observers to notify of workflow status changes
     */
    public void startMonitoring(WorkflowObserver... callbacks) {
        Collections.addAll(mObservers, callbacks);
        mAppContext.registerActivityLifecycleCallbacks(this);
    }

    public void stopMonitoring() {
        mAppContext.unregisterActivityLifecycleCallbacks(this);
        // Drop any posted check and tracked activities so a later start begins from an inactive state.
        mHandler.removeCallbacks(mCheckWorkflowRunnable);
        mLiveActivities.clear();
        mIsActive = false;
        mObservers.clear();
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // Exact class match: subclasses of a listed activity are not part of the workflow.
        if (mWorkflowSet.contains(activity.getClass())) {
            XLog.x(this, "Starting workflow activity '%s'", activity.getClass().getSimpleName());

            // Is this the first item being launched? Have watcher's take notice
            if (!mIsActive) {
                mIsActive = true;
                for (WorkflowObserver callback : mObservers) {
                    callback.onWorkflowStatusChange(true);
                }
            }
            // Always add activity to the list. We need multiple views opening and closing to signal an 'end' (based on ACTIVITY_TRANSITION_DELAY)
            mLiveActivities.add(activity);
        }

    }

    @Override
    public void onActivityPaused(Activity activity) {
        // remove returns false for activities that were never tracked, so pauses outside the
        // workflow are ignored.
        if (mLiveActivities.remove(activity)) {
            XLog.x(this, "Stopping workflow activity '%s'", activity.getClass().getSimpleName());
            // Interrupt any potential checks for 'no workflow'
            mHandler.removeCallbacks(mCheckWorkflowRunnable);
            // Check if the workflow has stopped. * Anything on the queue will prevent workflow from being considered 'stopped' *
            mHandler.postDelayed(mCheckWorkflowRunnable, ACTIVITY_TRANSITION_DELAY);
        }
    }

    public static interface WorkflowObserver {

        /**
         * Called when the workflow shape has been changed.
         * 
         * @param isActive
         *            If TRUE is means the workflow has become active, or FALSE
         *            means the workflow has become inactive.
         */
        public void onWorkflowStatusChange(boolean isActive);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }
}
