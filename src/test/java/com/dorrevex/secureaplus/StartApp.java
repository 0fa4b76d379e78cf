package com.dorrevex.secureaplus;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorrevex.secureaplus.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as the launcher would (README: the start command) and prints
 * each screen it reaches with its visible text. The stand-in vendor server is started first.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	static void print(Activity activity) {
		StringBuilder text = new StringBuilder();
		collect(activity.getWindow().getDecorView(), text);
		System.out.println("== " + activity.getClass().getSimpleName() + " ==" + text);
	}

	private static void collect(View view, StringBuilder text) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			text.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), text);
			}
		}
	}

	/** Starts the activity that the given one started, prints it and returns it. */
	static Activity follow(Activity from) {
		Intent next = shadowOf(from).getNextStartedActivity();
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) shadowOf(next).getIntentClass();
		Activity activity = Robolectric.buildActivity(type, next).setup().get();
		TestSupport.waitFor(() -> true, 1);
		print(activity);
		return activity;
	}

	@Test
	public void start() throws Exception {
		TestSupport.startServer();
		Activity splash = Robolectric.buildActivity(SplashActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		TestSupport.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null, 30);

		Activity agreement = follow(splash);
		agreement.findViewById(R.id.start_button).performClick();
		Activity tour = follow(agreement);
		for (int page = 0; page < 5; page++) {
			tour.findViewById(R.id.btn_next).performClick();
			TestSupport.waitFor(() -> true, 1);
		}
		follow(tour);
	}
}
