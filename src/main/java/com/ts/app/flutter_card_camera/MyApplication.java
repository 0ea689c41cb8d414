/*
 * Application subclass that exposes itself through a static instance and counts started
 * activities, so other code can ask isInBackground. onCreate stores the instance before
 * registering the lifecycle callbacks, and getInstance called before that point reaches
 * throwUninitialized. It also offers helpers that launch MainActivity and send the user to the
 * home screen.
 */
package com.ts.app.flutter_card_camera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import unnamed.NullChecks;

public final class MyApplication extends Application {

    /**
     * Set in onCreate through Companion.setInstance.
     */
    public static MyApplication instance;
    /**
     * Goes up in onActivityStarted and down in onActivityStopped. With one activity it goes 0,
     * then 1 when the activity starts, then back to 0 when the user presses Home.
     */
    public int activityCount;

    public static final class Companion {
        public Companion() {
        }

        @NotNull
        public final MyApplication getInstance() {
            MyApplication app = instance;
            if (app == null) {
                NullChecks.throwUninitialized("instance");
                return null;
            }
            return app;
        }

        public final void setInstance(@NotNull MyApplication myApplication) {
            NullChecks.checkParameterNotNull(myApplication, "myApplication");
            MyApplication.instance = myApplication;
        }
    }

    @NotNull
    public static final Companion Companion = new Companion();

    public final void launchMainActivity(@NotNull Context context) {
        NullChecks.checkParameterNotNull(context, "context");

        Intent intent = new Intent(context,MainActivity.class);
        context.startActivity(intent);
    }

    public final void returnToHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // NEW_TASK is needed because this startActivity runs on the Application context, not an
        // Activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set before the callbacks are registered, so lifecycle events and getInstance callers see
        // the instance.
        Companion.setInstance(this);

        // counts started activities to tell whether the app is in the background
        registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(@NotNull Activity activity, @Nullable Bundle savedInstanceState) {
                NullChecks.checkParameterNotNull(activity, "activity");
            }

            public void onActivityDestroyed(@NotNull Activity activity) {
                NullChecks.checkParameterNotNull(activity, "activity");
            }

            public void onActivityPaused(@NotNull Activity activity) {
                NullChecks.checkParameterNotNull(activity, "activity");
            }

            public void onActivityResumed(@NotNull Activity activity) {
                NullChecks.checkParameterNotNull(activity, "activity");
            }

            public void onActivitySaveInstanceState(@NotNull Activity activity, @NotNull Bundle outState) {
                NullChecks.checkParameterNotNull(activity, "activity");
                NullChecks.checkParameterNotNull(outState, "outState");
            }

            public void onActivityStarted(@NotNull Activity activity) {
                NullChecks.checkParameterNotNull(activity, "activity");
                activityCount++;
            }

            public void onActivityStopped(@NotNull Activity activity) {
                NullChecks.checkParameterNotNull(activity, "activity");
                activityCount--;
            }
        });
    }

    /**
     * Also true before any activity has started, since the count begins at 0.
     */
    public final boolean isInBackground() {
        return activityCount == 0;
    }
}
