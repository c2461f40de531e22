/*
 * Answers a JSON request that needs a session with all item rows: TViewItems runs through the
 * responder, its listener collects each row, and the list is sent once executeAgentAsync has
 * returned.
 */
package example.json;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import example.TViewItems;
import net.rl.obj.json.transaction.IJsonTransaction;
import net.rl.obj.json.transaction.IResponder;
import net.rl.obj.json.transaction.Session;
import net.taldatec.transaction.IAsyncResultListener;

/**
 * JSON Transaktion: die Zeilen der Tabelle item, gelesen mit TViewItems
 */
public class ReadItems implements IJsonTransaction {
	private String sessionHash;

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
		final List<Serializable> rows = new ArrayList<Serializable>();
		responder.executeAgentAsync(new TViewItems(), new IAsyncResultListener() {
			@Override
			public boolean processResult(Serializable row) {
				rows.add(row);
				// false is returned for every row, and TViewItems does not look at this value.
				return false;
			}
		});
		responder.respond(rows);
	}
}
