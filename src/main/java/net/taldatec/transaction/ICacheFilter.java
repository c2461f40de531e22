/*
 * Derives a Cache from a given one, possibly failing with TransactException.
 */
package net.taldatec.transaction;

public interface ICacheFilter {
	public Cache copy(Cache cache) throws TransactException;
}
