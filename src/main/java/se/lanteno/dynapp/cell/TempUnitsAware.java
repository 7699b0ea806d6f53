/*
 * Contract for views that are handed a temperature unit string.
 */
package se.lanteno.dynapp.cell;

public interface TempUnitsAware {
	
	void setTempUnits(String units);
	
	
}
