/*
 * Lets a JSON transaction send its answer and run transactions, either for one result or with
 * results delivered one by one to a listener.
 */
package net.rl.obj.json.transaction;

import java.io.IOException;
import java.io.Serializable;

import net.taldatec.transaction.AsyncTransaction;
import net.taldatec.transaction.IAsyncResultListener;
import net.taldatec.transaction.TransactException;
import net.taldatec.transaction.Transaction;

public interface IResponder {
	public void respond(Object src) throws IOException;

	public Serializable executeAgent(Transaction transaction) throws TransactException;

	public Serializable executeAgentAsync(AsyncTransaction transaction, IAsyncResultListener l) throws TransactException;
}
