/*
 * Wraps one Firebase Analytics instance, created after the bean's context is injected, and builds
 * the parameter bundles for plain events and screen views.
 */
package hu.welvirel.onlineradioapplication.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.androidannotations.annotations.AfterInject;
import org.androidannotations.annotations.EBean;
import org.androidannotations.annotations.RootContext;

@EBean(scope = EBean.Scope.Singleton)
public class FirebaseManager {

    @RootContext
    Context context;

    private FirebaseAnalytics firebaseAnalytics;

    @AfterInject
    void init() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(context);
    }

    public void logEvent(String name, Bundle bundle) {
        firebaseAnalytics.logEvent(name, bundle);
    }

    public void logEvent(String name, String value) {
        Bundle bundle = new Bundle();
        // A single string goes under the parameter key value.
        bundle.putString("value", value);
        logEvent(name, bundle);
    }

    public void logPageView(Activity activity, String pageName) {
        Bundle bundle = new Bundle();
        // Uses Firebase's standard screen_view event, with the activity's simple class name as
        // screen_class.
        bundle.putString("screen_name", pageName);
        bundle.putString("screen_class", activity.getClass().getSimpleName());
        logEvent("screen_view", bundle);
    }
}
