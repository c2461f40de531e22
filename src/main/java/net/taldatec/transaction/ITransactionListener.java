/*
 * Callback that is handed a serializable object to process, returning nothing.
 */
package net.taldatec.transaction;

import java.io.Serializable;

public interface ITransactionListener {
	public void processTransaction(Serializable o);
}
