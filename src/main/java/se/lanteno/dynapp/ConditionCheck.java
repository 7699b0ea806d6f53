/*
 * A single yes-or-no test that callers run through check.
 */
package se.lanteno.dynapp;

public interface ConditionCheck {
	boolean check();
}
