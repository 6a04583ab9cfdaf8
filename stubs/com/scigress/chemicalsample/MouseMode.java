// Stand-in for the host application's mouse modes (see README, "Stand-ins").
package com.scigress.chemicalsample;

/** A mode other than ROTATE or TRANSLATE turns move-selected off; EDIT fits all atoms. */
public enum MouseMode {
	ROTATE, TRANSLATE, EDIT
}
