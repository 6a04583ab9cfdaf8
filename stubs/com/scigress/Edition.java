// Stand-in for the host application's product editions (see README, "Stand-ins").
package com.scigress;

/** STANDARD is the default; JP changes a few label and sphere defaults. */
public enum Edition {
	JP, STANDARD
}
