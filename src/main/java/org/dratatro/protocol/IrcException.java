/*
 * Checked exception that only carries a message; NickAlreadyInUseException extends it.
 */
package org.dratatro.protocol;

public class IrcException extends Exception {
	private static final long serialVersionUID = -3705541066912475928L;

    public IrcException(String msg) {
		super(msg);
	}
}
