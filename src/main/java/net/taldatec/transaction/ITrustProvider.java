/*
 * Marker interface with no methods, handed to ITrustConsumer.setTrustProvider.
 */
package net.taldatec.transaction;

public interface ITrustProvider {
}
