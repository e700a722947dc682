/*
 * Generic operation: set untyped parameters first, then perform returns a typed OperationResult.
 */
package rs.garvilio.kdp.lpa.epia.legacy;

public interface Operation<R> {
	
	void setParams(final Object... params);
	
	OperationResult<R> perform();
}
