/*
 * Receives an ITrustProvider, handles signing requests against a Connection and Cache, and clears
 * them.
 */
package net.taldatec.transaction;

import java.sql.Connection;

public interface ITrustConsumer {
	public void setTrustProvider(ITrustProvider trustProvider);

	public void handleTrustTseSigning(Connection c, Cache cache) throws Exception;

	public void clearTrustTseSigningRequests();
}
