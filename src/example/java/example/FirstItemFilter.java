/*
 * Reduces a cache to its entry with the lowest id: the new ExampleCache holds only the first entry
 * of the source's sorted map, or nothing if the source is empty.
 */
package example;

import java.util.Map;

import net.taldatec.transaction.Cache;
import net.taldatec.transaction.ICacheFilter;
import net.taldatec.transaction.TransactException;

/**
 * Cache-Filter des Beispiels: die Kopie haelt nur die erste Zeile
 */
public class FirstItemFilter implements ICacheFilter {
	@Override
	public Cache copy(Cache cache) throws TransactException {
		ExampleCache copy = new ExampleCache();
		Map.Entry<Integer, String> first = ((ExampleCache) cache).getItems().firstEntry();
		if (first != null)
			copy.getItems().put(first.getKey(), first.getValue());
		return copy;
	}
}
