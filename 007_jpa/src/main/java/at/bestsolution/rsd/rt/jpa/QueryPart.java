/*
 * Pairs a query text fragment with its named parameter values.
 */
package at.bestsolution.rsd.rt.jpa;

import java.util.Collections;
import java.util.Map;

@Deprecated
public class QueryPart {
	public final String queryPart;

	public final Map<String, Object> parameterValues;

	public QueryPart(String queryPart, Map<String, Object> parameterValues) {
		this.queryPart = queryPart;
		// The map is a read-only view, so it still reflects any later changes made to the caller's
		// map.
		this.parameterValues = Collections.unmodifiableMap(parameterValues);
	}
}
