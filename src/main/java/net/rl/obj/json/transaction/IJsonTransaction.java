/*
 * A JSON request: whether it needs a session, its session hash, and how it runs.
 */
package net.rl.obj.json.transaction;

public interface IJsonTransaction {
	public boolean requiresSession();

	public String getSessionHash();

	public void execute(Session session, IResponder responder) throws Exception;
}
