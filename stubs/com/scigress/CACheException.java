// Stand-in for the host application's unchecked error exception (see README, "Stand-ins").
package com.scigress;

/** Unchecked, because it is thrown from methods without a throws clause. */
public class CACheException extends RuntimeException {
	public CACheException(String message) {
		super(message);
	}
}
