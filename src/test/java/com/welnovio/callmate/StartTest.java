/*
 * Launches MainActivity on an empty database and checks the header texts, the update button and
 * the hidden progress bar. Idling the main looper then delivers the start broadcast, and the test
 * checks that it started MyService with the init action. It also checks that it scheduled a
 * repeating daily alarm at 12:00 that starts the update service.
 */
package com.welnovio.callmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import stubs.PhoneRunner;

@RunWith(PhoneRunner.class)
public class StartTest {

	/**
	 * Shared with UpdateTest for reading a TextView's text by id.
	 */
	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void launchShowsEmptyListAndStartsServiceAndDailyAlarm() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Only checks that the header contains the list site's address, not its full text.
		assertTrue(text(activity, R.id.hkjtxt).contains("http://hkjunkcall.com"));
		// With no list downloaded yet, the version and date parts are empty, which leaves only
		// their separators and spaces.
		assertEquals("Database version:  -  ", text(activity, R.id.infovertxt));
		assertEquals("Last update:  - ", text(activity, R.id.lastupdatetxt));
		assertEquals("0 junk call will be blocked.", text(activity, R.id.dbcounttxt));
		assertEquals("Update now", text(activity, R.id.updatebtn));
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());

		// the start broadcast reaches the manifest's MyReceiver
		shadowOf(Looper.getMainLooper()).idle();
		Application app = RuntimeEnvironment.getApplication();
		// Pops the earliest recorded startService intent; Robolectric records it without running
		// the service.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals("init", started.getAction());
		assertEquals(MyService.class.getName(), started.getComponent().getClassName());

		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
		Calendar at = Calendar.getInstance();
		// The trigger time is read in the default time zone, so the test checks wall-clock 12:00
		// rather than a fixed instant.
		at.setTimeInMillis(alarm.triggerAtTime);
		assertEquals(12, at.get(Calendar.HOUR_OF_DAY));
		assertEquals(0, at.get(Calendar.MINUTE));
		assertTrue(shadowOf(alarm.operation).isServiceIntent());
		// The alarm's PendingIntent must target a service, and that service must carry the update
		// action.
		assertEquals("com.welnovio.updatedb", shadowOf(alarm.operation).getSavedIntent().getAction());
	}
}
