/*
 * Callback that receives one string key and one string value per call.
 */
package se.lanteno.dynapp.view;

public interface ValuePairListener {

	abstract void onValuePair(String extraKey, String extraValue);
}
