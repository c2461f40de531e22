/*
 * Abstract Transaction subtype adding no members beyond its serialVersionUID.
 */
package net.taldatec.transaction;

public abstract class TBulk extends Transaction {
	private static final long serialVersionUID = 1L;
}
