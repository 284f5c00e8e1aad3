/*
 * Silences all logging, while keeping the real standard output for the screen text. A ListServer
 * runs on a free port, and its address is stored before MainActivity launches. Each number passed
 * in -Dcall is then rung after the start download has run. A second activity launched afterwards
 * reads the updated database, and its header texts and history rows are printed.
 */
package com.welnovio.callmate;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.Host;
import stubs.ListServer;
import stubs.PhoneRunner;
import stubs.ShadowPhone;

/**
 * Starts the app on Robolectric, doing the phone's part: the list server replacement, the launcher,
 * the services the app starts and the incoming calls given as -Dcall=NUMBER,NUMBER. Then it prints
 * what the screen shows. Run it with README's command; the test run leaves it out.
 */
@RunWith(PhoneRunner.class)
@Config(shadows = ShadowPhone.class)
public class Start {

	@Test
	public void start() throws Exception {
		// Keeps the real stdout before both streams are sent to a sink that discards everything.
		PrintStream screen = System.out;
		PrintStream log = new PrintStream(OutputStream.nullOutputStream());
		System.setOut(log);
		System.setErr(log);
		ListServer server = new ListServer(Paths.get("stubs/test/data"), 0);
		Application app = RuntimeEnvironment.getApplication();
		// commit() writes synchronously, so the URL is stored before the activity and service read
		// it.
		app.getSharedPreferences("dbver", Context.MODE_PRIVATE).edit().putString("url", server.url("HKG.XML")).commit();

		Robolectric.buildActivity(MainActivity.class).setup();
		// Runs the start download that the launch triggered, so the list is in the database before
		// any call rings.
		Host.runStartedServices();
		for (String number : System.getProperty("call", "").split(",")) {
			// An unset property splits into one empty string, and "a,,b" gives an empty one in the
			// middle; both are skipped.
			if (number.isEmpty())
				continue;
			Host.ring(number);
			screen.println("Incoming call " + number + ": " + (ShadowPhone.endedCalls > 0 ? "ended" : "let through"));
			// Reset so that each number's verdict reflects only its own ring.
			ShadowPhone.endedCalls = 0;
		}

		Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The second launch sends the start broadcast again, so its service is run here while the
		// server is still up.
		Host.runStartedServices();
		server.stop();
		for (int id : new int[] { R.id.hkjtxt, R.id.infovertxt, R.id.lastupdatetxt, R.id.dbcounttxt, R.id.updatebtn })
			screen.println(((TextView) activity.findViewById(id)).getText());
		ListView list = activity.findViewById(R.id.historylist);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			ViewGroup row = (ViewGroup) list.getAdapter().getView(i, null, list);
			StringBuilder text = new StringBuilder("  ");
			// Every child is cast to TextView and joined with " | ", with none after the last. For
			// example, three children print as "  a | b | c".
			for (int j = 0; j < row.getChildCount(); j++)
				text.append(((TextView) row.getChildAt(j)).getText()).append(j < row.getChildCount() - 1 ? " | " : "");
			screen.println(text);
		}
	}
}
