// Stand-in for the host application's geometry label kinds (see README, "Stand-ins").
package com.scigress.chemicalsample;

public enum LabelType {
	BUMP
}
