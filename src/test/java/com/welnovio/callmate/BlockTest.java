/*
 * Exercises call blocking with one listed number that @Before seeds through DBController, together
 * with its category, company category and level. Each test rings the phone through Host and then
 * checks three things: ShadowPhone.endedCalls, the history rows that gethis reads, and the
 * notifications posted. The history test builds its expected row text from the timestamp stored in
 * hislist, and it renders the row through MainActivity's history list. The last test checks
 * DBController's lookup and count methods against rows inserted directly.
 */
package com.welnovio.callmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.Host;
import stubs.PhoneRunner;
import stubs.ShadowPhone;

@RunWith(PhoneRunner.class)
@Config(shadows = ShadowPhone.class)
public class BlockTest {

	/**
	 * Both fields are instance fields, so they are built again for each test method that JUnit
	 * runs.
	 */
	Application app = RuntimeEnvironment.getApplication();
	DBController controller = new DBController(app);

	@Before
	public void listOneNumber() {
		// endedCalls is a static counter in ShadowPhone, so it carries over between tests unless
		// it is zeroed here.
		ShadowPhone.endedCalls = 0;
		controller.insertcatmaster("1", "Telemarketing", "Sales calls");
		controller.insertCompanyCat("2", "Finance", "Loans and credit");
		controller.insertclevel("3", "High", "Many reports");
		// The fourth, sixth and seventh arguments link the number to category 1, level 3 and
		// company category 2. The detail map asserted later shows that these join to
		// Telemarketing, High and Finance.
		controller.insertmd("101", "Quick Loans Ltd", "21234567", "1", "2025-03-01", "3", "2", "Loan offers");
	}

	/**
	 * Reads Robolectric's record of every notification that has been posted, not only the ones
	 * still showing.
	 */
	List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	@Test
	public void listedNumberIsEndedRecordedAndNotified() {
		Host.ring("21234567");
		// the phone sends the number again when the call has ended
		Host.callState(TelephonyManager.EXTRA_STATE_IDLE, "21234567");
		assertEquals(1, ShadowPhone.endedCalls);
		assertEquals(1, controller.gethis().size());
		Notification notification = notifications().get(0);
		// The title carries the caller's number and the text carries the listed name stored by
		// insertmd.
		assertEquals("21234567", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Quick Loans Ltd", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
	}

	@Test
	public void unlistedOrMissingNumberIsLeftAlone() {
		Host.ring("29999999");
		// A null number makes Host send the broadcast with no number extra at all. Neither case
		// may end a call, record history or post a notification.
		Host.ring(null);
		assertEquals(0, ShadowPhone.endedCalls);
		assertEquals(0, controller.gethis().size());
		assertEquals(0, notifications().size());
	}

	@Test
	public void historyListShowsTheBlockedCall() {
		Host.ring("21234567");
		// Reads the stored creation time, converted to local time by SQLite, so that the expected
		// "Blocked at:" text matches whatever moment the ring was recorded.
		String blockedAt = controller.getReadableDatabase()
				.compileStatement("select datetime(created_at, 'localtime') from hislist").simpleQueryForString();
		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.historylist);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// Each pair maps a view id name in the row layout to its exact text, including prefixes
		// such as "Type: " or ", " that the row adds.
		String[][] expected = { { "pn", "(21234567)" }, { "cn", "Quick Loans Ltd" }, { "catmastername", "Type: Telemarketing" },
				{ "catmasterdesc", "Sales calls" }, { "clevelname", "High" }, { "cleveldesc", ", Many reports" },
				{ "companycatname", " - Finance" }, { "companycatdesc", "Loans and credit" },
				{ "createdat", "Blocked at: " + blockedAt }, { "ud", "Spam since: 2025-03-01" } };
		for (String[] field : expected) {
			// The id is resolved from its name at run time, so the table can hold plain strings.
			int id = activity.getResources().getIdentifier(field[0], "id", activity.getPackageName());
			assertEquals(field[1], ((TextView) row.findViewById(id)).getText().toString());
		}
	}

	@Test
	public void queriesForOtherCallersReturnWhatWasInserted() {
		// Category, level and company category ids of 9 match none of the seeded rows.
		controller.insertmd("102", "Prize Centre", "39876543", "9", "2026-01-15", "9", "9", "Fake prizes");
		controller.insertlang("1", "English");
		controller.insertbil("1", "Chinese");
		controller.insertcountry("HK", "Hong Kong");
		controller.inserttrans("loan", "2", "5");
		ContentValues pet = new ContentValues();
		pet.put("petid", 7);
		pet.put("petname", "Rex");
		pet.put("captainskilldesc", "Leads");
		// The pet row is written straight to the database, and getpet then finds it by its id
		// passed as the string "7".
		controller.getWritableDatabase().insert("pet", null, pet);

		// The count comes back as a string: one seeded number plus the one inserted above.
		assertEquals("2", controller.getdbcount());
		assertEquals("Prize Centre", controller.getblknum("39876543").get("cn"));
		// An unknown number gives an empty map, not null.
		assertTrue(controller.getblknum("20000000").isEmpty());
		// the detail joins the number's level, company category and category
		assertEquals(Map.of("cn", "Quick Loans Ltd", "pn", "21234567", "clevelname", "High", "cleveldesc", "Many reports",
				"companycatname", "Finance", "companycatdesc", "Loans and credit", "catmastername", "Telemarketing",
				"catmasterdesc", "Sales calls"), controller.getblkdetail("21234567"));
		// Because this number's ids of 9 have no matching rows, its detail comes back empty, even
		// though getblknum finds the same number.
		assertTrue(controller.getblkdetail("39876543").isEmpty());
		// Returns two entries after the two insertmd calls.
		assertEquals(2, controller.getalltest().size());
		List<HashMap<String, String>> pets = controller.getpet("7");
		assertEquals("Rex", pets.get(0).get("petname"));
		assertEquals("Leads", pets.get(0).get("captainskilldesc"));
	}
}
