/*
 * Abstract Transaction subtype adding nothing but a fixed serialVersionUID.
 */
package net.taldatec.transaction;

public abstract class ReplicationTransaction extends Transaction {
	private static final long serialVersionUID = 1L;
}
