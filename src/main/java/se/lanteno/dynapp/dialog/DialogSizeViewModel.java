/*
 * Holds an Integer array in LiveData; setSizes publishes the varargs array, which observers of
 * getSizes receive, and must run on the main thread.
 */
package se.lanteno.dynapp.dialog;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.ViewModel;

public class DialogSizeViewModel extends ViewModel {

    private final MutableLiveData<Integer[]> sizes = new MutableLiveData<>();

    public void setSizes(Integer... value) {
        sizes.setValue(value);
    }

    public LiveData<Integer[]> getSizes() {
        return sizes;
    }
}
