// Stand-in for the host application's user-interface utilities (see README, "Stand-ins").
package com.scigress;

import java.awt.Component;
import java.awt.Cursor;

public class Util {
	/** Sets the wait cursor, or the default cursor, on c; does nothing for null. */
	public static void setWaitCursor(Component c, boolean wait) {
		if (c == null)
			return;
		c.setCursor(wait ? Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR) : Cursor.getDefaultCursor());
	}
}
