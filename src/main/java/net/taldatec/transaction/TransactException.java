/*
 * Checked exception with only a message and no cause constructor.
 */
package net.taldatec.transaction;

public class TransactException extends Exception {
	private static final long serialVersionUID = 1L;

	public TransactException(String message) {
		super(message);
	}
}
