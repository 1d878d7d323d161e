/*
 * Subtype of IrcException that adds nothing beyond passing its message upward.
 */
package org.dratatro.protocol;

public class NickAlreadyInUseException extends IrcException
{
	private static final long serialVersionUID = -4724325464519465479L;

    public NickAlreadyInUseException(String msg)
	{
		super(msg);
	}
}
