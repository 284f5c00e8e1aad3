/*
 * Drives the list download from start to finish. Each test serves the data folder from a fresh
 * ListServer and stores its address under "url" in the "dbver" preferences. The download is
 * started by the update button, a broadcast, a Wi-Fi state change or the daily alarm.
 * Host.runStartedServices then runs MyService and waits for its download thread. Outcomes are
 * checked through table row counts, the notification texts that RecordedNotifications collects,
 * screen texts and toasts.
 */
package com.welnovio.callmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.Host;
import stubs.ListServer;
import stubs.PhoneRunner;

@RunWith(PhoneRunner.class)
@Config(shadows = UpdateTest.RecordedNotifications.class)
public class UpdateTest {

	/** Keeps the text of every notification posted, where the manager keeps only the last of an id. */
	@Implements(NotificationManager.class)
	public static class RecordedNotifications extends ShadowNotificationManager {
		static final List<String> texts = new ArrayList<>();

		@Implementation
		@Override
		protected void notify(String tag, int id, Notification notification) {
			// String.valueOf records "null" for a notification with no text instead of throwing.
			texts.add(String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
			// Calling super keeps the shadow's normal record, so getAllNotifications still works.
			super.notify(tag, id, notification);
		}
	}

	ListServer server;
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void pointDownloadAtListServer() throws Exception {
		// Port 0 picks a free port; @After stops the server so each test gets its own.
		server = new ListServer(Paths.get("stubs/test/data"), 0);
		setUrl(server.url("HKG.XML"));
		RecordedNotifications.texts.clear();
	}

	@After
	public void stopListServer() {
		server.stop();
	}

	void setUrl(String url) {
		app.getSharedPreferences("dbver", Context.MODE_PRIVATE).edit().putString("url", url).commit();
	}

	long rows(String table) {
		// Opens the database through a new DBController on each call and counts the rows in the
		// named table.
		return DatabaseUtils.queryNumEntries(new DBController(app).getReadableDatabase(), table);
	}

	void broadcast(Intent intent) throws InterruptedException {
		app.sendBroadcast(intent);
		// runStartedServices idles the main looper first, so the receiver runs and its service
		// intent is recorded before being executed.
		Host.runStartedServices();
	}

	Activity startWithoutInitDownload() {
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Launching sends the start broadcast, and idling delivers it. The init service it starts
		// is then discarded, so only the test's own action runs.
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app).clearStartedServices();
		return activity;
	}

	@Test
	public void updateNowDownloadsImportsAndShowsTheList() throws Exception {
		Activity activity = startWithoutInitDownload();
		activity.findViewById(R.id.updatebtn).performClick();
		Host.runStartedServices();

		assertEquals(3, rows("rclist"));
		// The two texts appear in posting order, which the shadow's own record would not keep for
		// a reused id.
		assertEquals(List.of("Updating database...", "Update completed."), RecordedNotifications.texts);
		assertEquals("Database version: 2026-12-01 ver. 42", StartTest.text(activity, R.id.infovertxt));
		// Only the format is checked, as in "2024-05-06 07:08", since the time depends on when the
		// test runs.
		assertTrue(StartTest.text(activity, R.id.lastupdatetxt).matches("Last update: \\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
		assertEquals("3 junk call will be blocked.", StartTest.text(activity, R.id.dbcounttxt));
		assertEquals("Update now", StartTest.text(activity, R.id.updatebtn));
		assertTrue(activity.findViewById(R.id.updatebtn).isEnabled());
		assertEquals(View.GONE, activity.findViewById(R.id.progressBar1).getVisibility());
	}

	@Test
	public void sameListAgainSkipsImportButBackgroundUpdateImportsIt() throws Exception {
		broadcast(new Intent("com.welnovio.updatedb"));
		// A second update of the same list leaves transword at 1 row, so the import was skipped. A
		// Wi-Fi connect then imports anyway and gives 2 rows.
		broadcast(new Intent("com.welnovio.updatedb"));
		assertEquals(1, rows("transword"));
		broadcast(wifi(NetworkInfo.State.CONNECTED));
		assertEquals(2, rows("transword"));
	}

	@Test
	public void initDownloadsOnlyIntoAnEmptyList() throws Exception {
		broadcast(new Intent("com.welnovio.init"));
		assertEquals(3, rows("rclist"));
		RecordedNotifications.texts.clear();
		// The list is no longer empty, so the second init posts nothing.
		broadcast(new Intent("com.welnovio.init"));
		assertEquals(List.of(), RecordedNotifications.texts);
	}

	Intent wifi(NetworkInfo.State state) {
		// Builds Wi-Fi network info that is available and in the given state, and puts it under
		// the extra key the system uses for network state changes.
		NetworkInfo info = ShadowNetworkInfo.newInstance(null, ConnectivityManager.TYPE_WIFI, 0, true, state);
		return new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra("networkInfo", info);
	}

	@Test
	public void wifiConnectedImportsQuietlyOtherStatesDoNothing() throws Exception {
		app.sendBroadcast(wifi(NetworkInfo.State.DISCONNECTED));
		shadowOf(Looper.getMainLooper()).idle();
		// A disconnected state must not start any service.
		assertNull(shadowOf(app).getNextStartedService());

		broadcast(wifi(NetworkInfo.State.CONNECTED));
		assertEquals(3, rows("rclist"));
		// The connect-triggered import fills the list but posts no notification.
		assertEquals(List.of(), RecordedNotifications.texts);
	}

	@Test
	public void dailyAlarmRunsTheDownload() throws Exception {
		app.sendBroadcast(new Intent("com.welnovio.init"));
		shadowOf(Looper.getMainLooper()).idle();
		// The init broadcast schedules the alarm; its started service is discarded so that only
		// the alarm's run counts.
		shadowOf(app).clearStartedServices();
		shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
		Host.runStartedServices();
		assertEquals(3, rows("rclist"));
	}

	@Test
	public void failedImportIsUndoneAndTheNextUpdateImportsTheList() throws Exception {
		Path folder = Files.createTempDirectory("list");
		Files.writeString(folder.resolve("HKG.XML"),
				Files.readString(Paths.get("stubs/test/data/HKG.XML")).replace("<cn>Prize Centre</cn>", ""));
		ListServer malformed = new ListServer(folder, 0);
		setUrl(malformed.url("HKG.XML"));
		broadcast(new Intent("com.welnovio.updatedb"));
		broadcast(wifi(NetworkInfo.State.CONNECTED));
		malformed.stop();
		// After both the update and the Wi-Fi import fail, catmaster2 is still empty, so partial
		// rows from the failed import were undone.
		assertEquals(0, rows("catmaster2"));

		setUrl(server.url("HKG.XML"));
		broadcast(new Intent("com.welnovio.updatedb"));
		// Switching back to the good file, the next update imports all three numbers.
		assertEquals(3, rows("rclist"));
	}

	@Test
	public void unknownHostAsksForInternetAndFreesTheButton() throws Exception {
		// The host name cannot resolve, so the download fails before any data arrives.
		setUrl("http://list.invalid/dl.asp?rf=HKG.XML&key=YOUR_API_KEY");
		Activity activity = startWithoutInitDownload();
		activity.findViewById(R.id.updatebtn).performClick();
		Host.runStartedServices();
		assertEquals("Callmate update error. Please connect to internet.", ShadowToast.getTextOfLatestToast());
		// After the failure the button is enabled again, so the user can retry.
		assertTrue(activity.findViewById(R.id.updatebtn).isEnabled());
		assertEquals(0, rows("rclist"));
	}
}
