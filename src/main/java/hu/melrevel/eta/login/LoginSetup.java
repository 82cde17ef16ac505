package hu.melrevel.eta.login;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import hu.melrevel.eta.about.AboutActivity;

/**
 * Locks the app on every start and sends any screen opened while locked back to the login screen.
 * Runs before Eta.getInstance() is set, so it only uses the application it is given.
 */
public class LoginSetup implements Application.ActivityLifecycleCallbacks {

	private final Application application;

	public LoginSetup(Application application) {
		this.application = application;
	}

	public void start() {
		new AppLock(application).lock();
		application.registerActivityLifecycleCallbacks(this);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (!(activity instanceof LoginActivity) && !(activity instanceof AboutActivity) && new AppLock(activity).isLocked()) {
			activity.startActivity(new Intent(activity, LoginActivity.class));
			activity.finish();
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
