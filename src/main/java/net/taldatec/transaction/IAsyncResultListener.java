/*
 * Callback receiving one serializable result per call, answering a boolean.
 */
package net.taldatec.transaction;

import java.io.IOException;
import java.io.Serializable;

public interface IAsyncResultListener {
	public boolean processResult(Serializable result) throws IOException;
}
