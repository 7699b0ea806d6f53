/*
 * Base for lifecycle components that keep a fixed position index given at construction.
 */
package se.lanteno.dynapp.adapter;

public abstract class IndexedComponent implements Lifecycle {

  private int index;

  public IndexedComponent(int index) {
    this.index = index;
  }

  public int getIndex() {
    return index;
  }
}
