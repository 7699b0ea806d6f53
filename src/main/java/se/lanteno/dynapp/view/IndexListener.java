/*
 * A single-method callback that receives an integer index from the component that notifies it.
 */
package se.lanteno.dynapp.view;

public interface IndexListener {
    public void onIndexChanged(int index);
}
