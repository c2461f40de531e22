/*
 * Async transaction that names its row class as a string.
 */
package net.taldatec.transaction;

public abstract class TView extends AsyncTransaction {
	private static final long serialVersionUID = 1L;

	public abstract String getRowClassName();
}
