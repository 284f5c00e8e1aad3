// Stand-in for the phone's part in running the app: Robolectric records startService without
// running the service, so this runs each recorded MyService intent as the phone would, waits for
// the download thread it starts, then runs what that posted to the main looper. It also rings the
// phone: an incoming-call broadcast, as the phone sends it.
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.welnovio.callmate.MyService;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

public class Host {

	public static void ring(String number) {
		callState(TelephonyManager.EXTRA_STATE_RINGING, number);
	}

	/** A null number sends the broadcast without the number extra. */
	public static void callState(String state, String number) {
		Intent ring = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state);
		if (number != null)
			ring.putExtra("incoming_number", number);
		RuntimeEnvironment.getApplication().sendBroadcast(ring);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void runStartedServices() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
			ServiceController<MyService> service = Robolectric.buildService(MyService.class, intent).create();
			Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
			service.get().onHandleIntent(intent);
			for (Thread thread : Thread.getAllStackTraces().keySet()) {
				if (!before.contains(thread))
					thread.join(30000);
			}
			service.destroy();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
