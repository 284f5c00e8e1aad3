/*
 * Groups TextView references for a list row in one object; it has no methods or logic.
 */
package com.welnovio.callmate;

import android.widget.TextView;

public class ViewHolder {
	TextView catmastername;
	TextView catmasterdesc;
	TextView companycatname;
	TextView companycatdesc;
	TextView clevelname;
	TextView cleveldesc;

	TextView cn, pn, ud, createdat;
}
