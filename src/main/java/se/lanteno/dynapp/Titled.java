package se.lanteno.dynapp;

/**
 * Something that has a title.
 */
public interface Titled {
	/**
	 * Returns the title of this object.
	 */
	String getTitle();
}
