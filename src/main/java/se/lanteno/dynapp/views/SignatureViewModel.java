/*
 * Holds one signature file Uri, which SignatureView sets for each signature name within its
 * activity.
 */
package se.lanteno.dynapp.views;

import android.arch.lifecycle.ViewModel;
import android.net.Uri;

public class SignatureViewModel extends ViewModel {
	private Uri uri;

	public Uri getUri() {
		return uri;
	}

	public void setUri(Uri uri) {
		this.uri = uri;
	}
}
