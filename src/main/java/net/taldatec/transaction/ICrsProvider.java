/*
 * Marker interface with no methods, passed to ICrsConsumer.setCrsProvider.
 */
package net.taldatec.transaction;

public interface ICrsProvider {
}
