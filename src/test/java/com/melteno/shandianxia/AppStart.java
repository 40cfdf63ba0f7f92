package com.melteno.shandianxia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.melteno.shandianxia.main.LaunchActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * README's start command (not part of the test run): starts the stand-in server, launches
 * LaunchActivity in its host (Robolectric), lets the splash delay pass and prints the screen the
 * app reaches and the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// freshServer also resets the app's singletons and sets the server property. It has to run
		// before LaunchActivity is built.
		System.out.println("stand-in server: " + AppTestSupport.freshServer().url());
		Activity launch = Robolectric.buildActivity(LaunchActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		System.out.println("screen: " + launch.getClass().getSimpleName());
		// Main-looper time only, not real time: five seconds is enough to run LaunchActivity's
		// delayed start of the next screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// If LaunchActivity started nothing, next is null and the line below throws.
		Intent next = shadowOf(launch).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("screen: " + screen.getClass().getSimpleName());
		for (String text : OrderScreens.texts(screen.getWindow().getDecorView())) {
			System.out.println("  " + text);
		}
	}
}
