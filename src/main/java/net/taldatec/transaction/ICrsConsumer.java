/*
 * Lets an object be handed an ICrsProvider through a setter.
 */
package net.taldatec.transaction;

public interface ICrsConsumer {
	public void setCrsProvider(ICrsProvider crsProvider);
}
