// Stand-in for the phone's hidden com.android.internal.telephony.ITelephony: only the endCall()
// that MyReceiver calls. Not an IInterface, so Robolectric's binder stand-in does not fail to cast.
package com.android.internal.telephony;

public interface ITelephony {
	boolean endCall();
}
