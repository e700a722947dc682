/*
 * Contract for a status that pairs a machine code with a readable label.
 */
package rs.garvilio.kdp.lpa.epia.legacy;

public interface OperationStatus {
	
	String getCode();
	
	String getLabel();
}
