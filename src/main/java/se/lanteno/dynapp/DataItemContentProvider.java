package se.lanteno.dynapp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;

// TODO Support notifiyChange

/**
 * Exposes the {@link DynappDataStore} data set to native apps via a ContentProvider.
 */
public class DataItemContentProvider extends ContentProvider {
	
	private final static String TAG = DataItemContentProvider.class.getSimpleName();

	/**
	 * No setup is done here. Each query or openFile call builds its own DynappDataStore.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * Returns a cursor to a single row defined by the provided uri, or an empty cursor if the referenced file does not exist in the local data item cache. The selection, selection arguments and sort order are ignored.
	 * 
	 * @return a cursor containing the requested row.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor result = null;
		DynappDataStore store = new DynappDataStore(getContext());
		String uriString = uri.getPath();
		// Only the last path segment is used. For "/a/b/photo.jpg" the filename is "photo.jpg",
		// and any directories are ignored.
		String filename = uriString.substring(uriString.lastIndexOf("/") + 1);

		if (store.existsLocally(filename)) {
			Object cols[] = null;
			// A null projection falls back to a fixed set of six columns.
			if (projection == null) {
				// TODO Move implicit default projection to declared constant so that it can be documented in javadoc
				projection = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.TITLE, MediaStore.Images.Media.SIZE,
						MediaStore.Images.Media._ID };
			}
			// Each requested column gets one value. Columns getColumnValue does not recognise are
			// filled with null.
			cols = new Object[projection.length];
			for (int i = 0; i < projection.length; i++) {
				String col = projection[i];
				Object o = getColumnValue(uri, store, filename, col);
				cols[i] = o;
			}
			result = new MatrixCursor(projection);
			result.addRow(cols);
		} else {
			// A missing file yields a cursor with no columns and no rows, not null.
			result = new MatrixCursor(new String[] {});
		}
		return result;
	}

	/**
	 * DATE_TAKEN is the time of the query, not of the file. _ID and ORIENTATION are always 0, so
	 * every row reports the same id.
	 */
	private Object getColumnValue(Uri uri, DynappDataStore store, String filename, String col) {
		Object result = null;
		if (MediaStore.Images.Media.DISPLAY_NAME.equals(col) || MediaStore.Images.Media.TITLE.equals(col)) {
			result = filename;
		} else if (MediaStore.Images.Media.SIZE.equals(col)) {
			result = getFileSize(store, filename);
		} else if (MediaStore.MediaColumns.DATA.equals(col)) {
			result = uri.toString();
		} else if (MediaStore.Images.ImageColumns.DATE_TAKEN.equals(col)) {
			result = System.currentTimeMillis();
		} else if (MediaStore.MediaColumns._ID.equals(col)) {
			result = 0;
		} else if (MediaStore.Images.ImageColumns.ORIENTATION.equals(col)) {
			result = 0;
		} else if (MediaStore.Images.Media.MIME_TYPE.equals(col)) {
			// The MIME type comes only from the extension in the uri path. An unknown extension
			// gives null.
			String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
			result = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		}
		return result;
	}

	@Override
	public String getType(Uri uri) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(uri.getPath());
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
	}

	/**
	 * Opens a file (with "r" read only mode) referenced by the uri if it exists in the local data item cache.
	 * @return the file descriptor for the locally cached file referenced by the uri
	 */
	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// The mode argument is ignored. The file is always opened read-only.
		DynappDataStore store = new DynappDataStore(getContext());
		try {
			String uriString = uri.getPath();
			String filename = uriString.substring(uriString.lastIndexOf("/") + 1);
			// URLEncoder turns spaces into '+', so those are rewritten to "%20". For example, "my
			// file.pdf" becomes "my%20file.pdf". query() looks up the name without this encoding.
			filename = URLEncoder.encode(filename, "UTF-8").replace("+", "%20");
			File file = new File(store.getUri(filename).getPath()); // Support encoded names
			if (!file.exists()) {
				throw new FileNotFoundException("Could not open " + filename);
			} else {
				ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
				return pfd;
			}
		} catch (IOException e) {
			// openFile may only declare FileNotFoundException, so IOException is wrapped in one.
			throw new FileNotFoundException("IOException " + e);
		}
	}

	/**
	 * @return <code>null</code>.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	/**
	 * @return zero.
	 */
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * @return zero.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	/**
	 * Returns 0 when the file is not stored locally or its uri cannot be resolved.
	 */
	private long getFileSize(DynappDataStore store, String filename) {
		long result = 0;
		if (store.existsLocally(filename)) {
			try {
				Uri uri = store.getUri(filename);
				result = new File(uri.getPath()).length();
			} catch (IOException e) {
				Log.e(TAG, "Failed to determine file size of " + filename, e);
			}
		}
		return result;
	}
}
