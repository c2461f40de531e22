/*
 * Answers a JSON request that needs a session by writing one item row from its id and name fields
 * through TWriteItem and sending back what executeAgent returns.
 */
package example.json;

import example.TWriteItem;
import net.rl.obj.json.transaction.IJsonTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;

/**
 * JSON Transaktion: schreibt eine Zeile der Tabelle item mit TWriteItem
 */
public class WriteItem implements IJsonTransaction {
	private String sessionHash;
	private Integer id;
	private String name;

	@Override
	public boolean requiresSession() {
		return true;
	}

	@Override
	public String getSessionHash() {
		return sessionHash;
	}

	@Override
	public void execute(Session session, IResponder responder) throws Exception {
		// If TWriteItem throws, for example on a duplicate id, respond is never reached.
		responder.respond(responder.executeAgent(new TWriteItem(id, name)));
	}
}
