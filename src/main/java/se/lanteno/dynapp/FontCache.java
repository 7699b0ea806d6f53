/*
 * Loads every file in the "fonts" asset folder as a Typeface once, at construction, and serves
 * them by file name.
 */
package se.lanteno.dynapp;

import android.content.Context;
import android.graphics.Typeface;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class FontCache {

    /**
     * Keys are bare file names without the "fonts/" prefix, so lookups for any other name return
     * null.
     */
    private Map<String, Typeface> typefaces = new HashMap<String, Typeface>();

    public FontCache(Context context) throws IOException {
        String[] files = context.getResources().getAssets().list("fonts");
        for (String filename : Arrays.asList(files)) {
            Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + filename);
            if (typeface != null) {
                typefaces.put(filename, typeface);
            }
        }
    }

    public Typeface getTypeface(String filename) {
        return typefaces.get(filename);
    }
}
