/*
 * Stores form values as strings in a private SharedPreferences file named "persistForm", one entry
 * per key. Each write uses commit, so it reaches storage before the call returns.
 */
package se.lanteno.dynapp.view.form;

import android.content.Context;

public class FormPreferences 
{

	public static void saveValue(Context context, String key, String value)
	{
		context.getSharedPreferences("persistForm", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
	
	public static String loadValue(Context context, String key)
	{
		// Returns null when the key was never saved or has been removed.
		return context.getSharedPreferences("persistForm", Context.MODE_PRIVATE).getString(key, null);
	}
	
	public static void clearAll(Context context)
	{
		context.getSharedPreferences("persistForm", Context.MODE_PRIVATE).edit().clear().commit();
	}

	public static void removeValue(Context context, String name) 
	{
		context.getSharedPreferences("persistForm", Context.MODE_PRIVATE).edit().remove(name).commit();
	}
}
