package net.taldatec.transaction;

/**
 * Lesende Transaktion: wird weder committed noch verteilt
 */
public abstract class TRead extends Transaction {
	private static final long serialVersionUID = 1L;

	/**
	 * Identifies the object this read transaction targets.
	 */
	public abstract Object getKey();
}
