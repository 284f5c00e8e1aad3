// Stand-in for the phone's telephony service: TelephonyManager's hidden getITelephony hands out a
// phone that counts the calls it is asked to end. Needs PhoneRunner.
package stubs;

import android.telephony.TelephonyManager;

import com.android.internal.telephony.ITelephony;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelephonyManager;

@Implements(TelephonyManager.class)
public class ShadowPhone extends ShadowTelephonyManager {

	public static int endedCalls;

	@Implementation
	protected static ITelephony getITelephony() {
		return new ITelephony() {
			@Override
			public boolean endCall() {
				endedCalls++;
				return true;
			}
		};
	}
}
