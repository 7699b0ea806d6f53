package se.lanteno.dynapp.content.local;

import android.content.Context;
import android.util.Log;

import com.couchbase.lite.SavedRevision;
import com.couchbase.lite.UnsavedRevision;
import com.couchbase.lite.View;
import com.couchbase.lite.CouchbaseLiteException;
import com.couchbase.lite.Database;
import com.couchbase.lite.DatabaseOptions;
import com.couchbase.lite.Document;
import com.couchbase.lite.Emitter;
import com.couchbase.lite.Manager;
import com.couchbase.lite.Mapper;
import com.couchbase.lite.Query;
import com.couchbase.lite.QueryEnumerator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import se.lanteno.dynapp.IoUtils;
import se.lanteno.dynapp.content.ListContentArray;
import se.lanteno.dynapp.content.MapContent;
import se.lanteno.dynapp.sync.GroupChangeRegistry;

public class LocalContentStore {
	private static final String TAG= LocalContentStore.class.getSimpleName();
	private static LocalContentStore instance;
    /**
     * Shared by all instances and keyed by query id; an entry stays until resetDatabase clears it.
     */
    private static HashMap<String, Query> queryCache = new HashMap<String, Query>();
	private Database database;
	private final Context appContext; 
	private final SimpleDateFormat dateFormat;
	
	private LocalContentStore(Context ctx, String password) {
		this.appContext = ctx.getApplicationContext();
		this.database = openDatabase(password);
		this.database.setMaxRevTreeDepth(1);
		// Formats lastmodified as local date and time followed by a numeric zone offset such as
		// +0100.
		dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
	}
	
	/**
	 * Opens the database, creating it if needed and encrypting it with the password when one is
	 * given. Any IO or database error is logged and turned into a RuntimeException, so a store is
	 * never left without a database.
	 */
	private Database openDatabase(String password) {
		try {
			Manager manager = new Manager(new com.couchbase.lite.android.AndroidContext(appContext), Manager.DEFAULT_OPTIONS);
		    DatabaseOptions options = new DatabaseOptions();
		    options.setCreate(true);
		    if (password != null) {
		    	options.setEncryptionKey(password);
		    }
		    return manager.openDatabase("local-content", options);
		} catch (IOException e) {
			Log.e(TAG, "Failed to create a manager to open the local content database.");
		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Failed to open local content database.");
		}
		throw new RuntimeException("Failed to open database for local content.");
	}
	
	/**
	 * The first call creates the instance without an encryption key; later calls return that
	 * instance and ignore ctx.
	 */
	public static synchronized LocalContentStore getInstance(Context ctx) {
		if (instance == null) {
			instance = new LocalContentStore(ctx, null);
		}
		return instance;
	}
	
	public boolean save(ContentDocument content) {
	    boolean saved = storeDocument(content);
	    if (saved) {
            GroupChangeRegistry.broadcastChanges(appContext, new String[] {content.getType()}, null);
	    }
		return saved;
	}
	
	/**
	 * Stores each document on its own, so one failure does not stop the rest, and broadcasts the
	 * distinct types of the stored documents once. Returns true when at least one document was
	 * stored, and false for an empty list or when every store failed.
	 */
	public boolean saveAll(List<ContentDocument> contentList) {
	    Set<String> updateTypes = new HashSet<String>();
		for (ContentDocument content : contentList) {
			if (storeDocument(content)) {
				updateTypes.add(content.getType());
			}
		}
		if (updateTypes.size() > 0) {
            GroupChangeRegistry.broadcastChanges(appContext, updateTypes.toArray(new String[updateTypes.size()]), null);
            return true;
		}
        return false;
	}
	
	/**
	 * A document with an id is looked up by that id; otherwise a new document with a generated id
	 * is created. When the document has no saved properties, identifier is set to its id. Existing
	 * properties are kept, the new ones overwrite any keys they share, and lastmodified is then
	 * stamped with the current time. Attachments are written as a further revision after the
	 * properties are saved; a missing attachment file is logged, but the save still counts as
	 * successful.
	 */
	private boolean storeDocument(ContentDocument content) {
        boolean success;
        Document doc;
        if (content.getId() != null) {
            doc = database.getDocument(content.getId());
        } else {
            doc = database.createDocument();
        }

        Map<String, Object> properties = new HashMap<String, Object>();
        Map<String, Object> existingProperties = doc.getProperties();
        if (existingProperties != null) {
            properties.putAll(existingProperties);
        } else {
            properties.put("identifier", doc.getId());
        }

        properties.putAll(content.getProperties());
        properties.put("lastmodified", dateFormat.format(new Date()));
        try {
            doc.putProperties(properties);
            try {
                addAttachments(content, doc);
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Failed to add attachments, could not find file.");
            }
            success = true;
        } catch (CouchbaseLiteException e) {
            Log.e(TAG, "Failed to save document with properties: " + content.getProperties()
                + "\nand attachments: " + content.getAttachments());
            success = false;
        }
        return success;
	}
	
	private void addAttachments(ContentDocument content, Document doc) throws CouchbaseLiteException, FileNotFoundException {
		if (content.getAttachments().size() > 0) {
			SavedRevision oldRevision = doc.getCurrentRevision();
			UnsavedRevision attachmentUpdater = oldRevision.createRevision();
			for (Attachment attachment : content.getAttachments()) {
				Object data = attachment.getContent();
				if (data instanceof String && ((String)data).startsWith("file://")) {
				    String filePath = ((String)data).substring("file://".length());
					File dataFile = new File(filePath);
					FileInputStream fis = new FileInputStream(dataFile);
					attachmentUpdater.setAttachment(attachment.getName(), attachment.getContentType(), fis);
				}
			}
			attachmentUpdater.save();
		}
	}
	
	/**
	 * Collects every matching document before deleting any, then deletes them in order. The first
	 * failed deletion returns false, and the earlier deletions stay done. Once any document is
	 * deleted, the query's type is broadcast in the removed-types position. A query with no
	 * matches counts as success.
	 */
	public boolean deleteMatching(final ContentQuery query) {
		final List<Document> deleteDocs = new ArrayList<Document>();
		try {
			Query q = createLiveQuery(query);
			QueryEnumerator result = q.run();
			while (result.hasNext()) {
				Document doc = result.next().getDocument();
				deleteDocs.add(doc);
			}
		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Could not perform createQuery: " + query);
			return false;
		}

		if (!deleteDocs.isEmpty()) {
			boolean deleted = false;
			for (Document doc : deleteDocs) {
				try {
					doc.delete();
					deleted = true;
				} catch (CouchbaseLiteException e) {
					Log.e(TAG, "Could not perform document deletion.");
					return false;
				}
			}
			if (deleted) {
			    GroupChangeRegistry.broadcastChanges(appContext, null, new String[] { query.getType() });
			}
			return true;
		} else {
			Log.d(TAG, "No documents to delete.");
			return true;
		}
	}
	
	public boolean hasResults(final ContentQuery query) {
		try {
			Query q = createLiveQuery(query);
			QueryEnumerator result = q.run();
			return result.getCount() > 0;
		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Could not perform createQuery: " + query);
			return false;
		}
	}
	
	public Object query(final ContentQuery query) {
		try {
			Query q = createLiveQuery(query);
			QueryEnumerator result = q.run();
			List<LocalContent> queryResult;
			// An identifier query, or one whose prepared limit is 1, returns its first row as a
			// single LocalContent. When such a query matches nothing, it falls through and returns
			// an empty items list instead.
			if ((query.getIdentifier() != null || q.getLimit() == 1) && result.hasNext()) {
				Document fetchedDocument = result.getRow(0).getDocument();
				Map<String, Object> fetchedProperties = fetchedDocument.getProperties();
				SavedRevision rev = fetchedDocument.getCurrentRevision();
				List attachments = rev != null ? rev.getAttachments() : null;
				LocalContent queryItem = new LocalContent(fetchedProperties, attachments);
				return queryItem;
			} else {
				queryResult = new ArrayList<LocalContent>();
				while (result.hasNext()) {
					Document fetchedDocument = result.next().getDocument();
                    Map<String, Object> fetchedProperties = fetchedDocument.getProperties();
					SavedRevision rev = fetchedDocument.getCurrentRevision();
					List attachments = rev != null ? rev.getAttachments() : null;
					queryResult.add(new LocalContent(fetchedProperties, attachments));
				}
				// Multiple rows are wrapped in a map with the single key items, which holds the
				// list in view order.
				Map<String, Object> aggregateMap = new HashMap<String, Object>();
				aggregateMap.put("items", new ListContentArray(queryResult));
				return new MapContent(aggregateMap);
			}
		} catch (CouchbaseLiteException e) {
			Log.e(TAG, "Could not perform createQuery: " + query);
		}
		return null;
	}
	
	/**
	 * Returns the cached Query when the query id already has one. Otherwise it defines the named
	 * view, restricted to the query's type, with a mapper that applies the filters and sort key,
	 * then configures and caches the Query. The mapper closes over this first ContentQuery, so its
	 * filters and sort field hold for every later call with the same id.
	 */
	private Query createLiveQuery(final ContentQuery query) {
	    Query q = queryCache.get(query.getQueryId());
	    if (q == null) {
    		View viewBuilder = database.getView(query.getViewName());
    		viewBuilder.setDocumentType(query.getType());
    		viewBuilder.setMap(new Mapper() {
    
    			@Override
    			public void map(Map<String, Object> doc, Emitter emitter) {
    				// Every filter must equal the document's value for that field. Because filter
    				// values are strings, a field stored as the number 5 does not match the filter
    				// value "5".
    				if (query.getFilters() != null && query.getFilters().size() > 0) {
    					for (String field : query.getFilters().keySet()) {
    						if (!query.getFilters().get(field).equals(doc.get(field))) {
    							return;
    						}
    					}
    				}
    				Object sortValue = doc.get(query.getSortField());
    				// A document without the sort field is keyed by lastmodified instead; a
    				// document without both is not emitted.
    				if (sortValue == null) {
    					sortValue = doc.get("lastmodified");
    					if (sortValue == null) {
    						Log.e(TAG, "Document has no lastmodified");
    						return;
    					}
    				}
    				// Emit string sort values as numbers when they parse as one
    				if (sortValue instanceof String) {
    					// Long is tried before Double, so "42" emits 42, "4.5" emits 4.5 and "abc"
    					// emits the string itself.
    					try {
    						sortValue = Long.parseLong((String) sortValue);
    						emitter.emit(sortValue, doc);
    					} catch (NumberFormatException e) {
    						try {
    							sortValue = Double.parseDouble((String) sortValue);
    							emitter.emit(sortValue, doc);
    						} catch (NumberFormatException f) {
    							emitter.emit(sortValue, doc);
    						}
    					}
    				} else {
    					emitter.emit(sortValue, doc);
    				}
    			}
    		}, "12");
    		q = viewBuilder.createQuery();
    		configureQuery(q, query);

    		queryCache.put(query.getQueryId(), q);
	    }
		return q;
	}
	
	private void configureQuery(Query q, ContentQuery query) {
		// An identifier query fetches at most one row, whatever limit was given.
		if (query.getIdentifier() != null) {
			q.setLimit(1);
		} else if (query.getLimit() != null) {
			q.setLimit(query.getLimit().intValue());
		}
		q.setDescending(query.isDescending());
	}
	
	public void reset() {
	    resetDatabase(null);
	}
	
	/**
	 * Deletes the attachment cache and the database, reopens the database with id as the
	 * encryption key and empties the query cache. If the delete fails, it is logged and the
	 * current database and cached queries stay in use.
	 */
	public void resetDatabase(String id) {
		try {
		    clearCache();
			this.database.delete();
			this.database = openDatabase(id);
			queryCache.clear();
		} catch (final CouchbaseLiteException e) {
			Log.e(TAG, "Could not delete database.", e);
		}
	}

    /**
     * Does nothing before an instance exists, because the cache directory is taken from the
     * instance's context.
     */
    public static void clearCache() {
        if (instance != null) {
            IoUtils.deleteRecursively(getCacheDirectory());
        }
    }

    static String cacheAttachment(String attachmentName, InputStream attachmentInput) throws IOException {
        if (instance == null) {
            throw new IOException("No storage enabled, will not cache.");
        }
        File file = getCacheFile(attachmentName);
        if (!file.exists()) {
            FileOutputStream fo = null;
            boolean copied = false;
            try {
                fo = new FileOutputStream(file);
                IoUtils.copy(attachmentInput, fo);
                copied = true;
            } finally {
                IoUtils.closeQuietly(fo);
                if (!copied) {
                    file.delete();
                }
            }
        }
        return "file://" + file.getAbsolutePath();
    }

    private static File getCacheFile(String attachmentName) {
        return new File(getCacheDirectory(), attachmentName);
    }

    private static File getCacheDirectory() {
        // Creates the directory inside the app's cache directory on each call if it is missing.
        File cacheDir = new File(instance.appContext.getCacheDir().getPath() + File.separator + "local-content-cache");
        cacheDir.mkdirs();
        return cacheDir;
    }
}
