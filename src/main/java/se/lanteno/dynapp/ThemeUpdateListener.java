/*
 * Notified with a theme id on theme updates; ThemeResources implements it.
 */
package se.lanteno.dynapp;

public interface ThemeUpdateListener {

	void onThemeUpdated(String themeId);

}
