// Stand-in for the host application's sample file types (see README, "Stand-ins").
package com.scigress;

/** CSF is the file type of a new empty sample. */
public enum CACheFileType {
	CSF
}
