/*
 * Picks one of two measure specs by size alone, ignoring their modes; on equal sizes spec2 wins,
 * e.g. sizes 100 and 100 return spec2.
 */
package se.lanteno.dynapp.view.measure;

import android.view.View;

public class MeasureSpecs {
 
	public static int chooseLarger(int spec, int spec2) {
		return chooseSpec(spec, spec2, true);
	}
 
	public static int chooseSpec(int spec, int spec2, boolean larger) {
		int size = View.MeasureSpec.getSize(spec);
		int size2 = View.MeasureSpec.getSize(spec2);
		if (larger) {
			if (size > size2) { 
				return spec;
			}
		} else {
			if (size < size2) { 
				return spec;
			}
		}
		
		return spec2;
	}
}
