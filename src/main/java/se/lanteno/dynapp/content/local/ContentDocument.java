/*
 * Holds one document to be written to the local store: an optional id, a type, a property map and
 * a list of attachments, all collected through DocumentBuilder and passed to the private
 * constructor by build(). The builder converts each property value as it is put, so org.json
 * objects and arrays become nested Maps and Lists. The document keeps the builder's own map and
 * list rather than copies, so changes made through the builder after build() also show in
 * documents already built from it.
 */
package se.lanteno.dynapp.content.local;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentDocument {
	public static final String TAG = ContentDocument.class.getSimpleName();
	private final String id;
    /**
     * Values here have already been through putProperty's conversion, and the key "type" mirrors
     * the type field whenever setType got a non-null value.
     */
    private final Map<String, Object> properties;
    private final List<Attachment> attachments;
    private String type;
	
    private ContentDocument(DocumentBuilder builder) {
    	this.type = builder.type;
    	this.id = builder.id;
    	this.properties = builder.properties;
    	this.attachments = builder.attachments;
    }

	public String getId() {
		return id;
	}

	public Map<String, Object> getProperties() {
		return properties;
	}

	public List<Attachment> getAttachments() {
		return attachments;
	}
	
	public static DocumentBuilder builder() {
		return new DocumentBuilder();
	}
	
    public static final class DocumentBuilder {
    	private String type;
    	private String id;
        private Map<String, Object> properties;
        private List<Attachment> attachments;

        private DocumentBuilder() {
        	properties = new HashMap<String, Object>();
        	attachments = new ArrayList<Attachment>();
        }
        
        /**
         * Sets both the field and the "type" property; a null type leaves the property unset,
         * because putProperty skips null values, while the field still becomes null.
         */
        public DocumentBuilder setType(String type) {
        	this.type = type;
        	return putProperty("type", type);
        }
        
        public DocumentBuilder setId(String id) {
            this.id = id;
			return this;
		}
        
        /**
         * Recursively turns a value into one the store accepts. String, Integer, Float, Boolean
         * and Double pass through unchanged, a JSONObject becomes a HashMap of its converted
         * entries, and a JSONArray becomes an ArrayList of its converted elements. Any other type,
         * for example a Long, is logged and returned as null. For {"a":[1,"x"]} the result is a
         * map whose key a holds the list [1, "x"].
         */
        private Object convertValue(Object value) {
            Object output = value;
            if (!(value instanceof String || 
                    value instanceof Integer ||
                    value instanceof Float || 
                    value instanceof Boolean ||
                    value instanceof Double)) {
                if (value instanceof JSONObject) {
                    Iterator<String> it = ((JSONObject) value).keys();
                    Map<String, Object> map = new HashMap<String, Object>();
                    while (it.hasNext()) {
                        String key = it.next();
                        try {
                            map.put(key, convertValue(((JSONObject) value).get(key)));
                        } catch (JSONException e) {
                            Log.w(TAG, "Could not read value in JSONObject");
                        }
                    }
                    output = map;
                } else if (value instanceof JSONArray) {
                    List<Object> list = new ArrayList<Object>();
                    for (int i = 0; i < ((JSONArray) value).length(); i++) {
                        try {
                            list.add(convertValue(((JSONArray) value).get(i)));
                        } catch (JSONException e) {
                            Log.w(TAG, "Could not read value in JSONArray");
                        }
                    }
                    output = list;
                } else {
                    Log.e(TAG, "Local store cant handle value of " + value.getClass().getSimpleName());
                    output = null;
                }
                    
            }
            return output;
        }
        
        /**
         * A null field or value is ignored. Otherwise the converted value replaces any earlier
         * value for the field, and that value is null when conversion failed.
         */
        public DocumentBuilder putProperty(String field, Object value) {
        	if (field != null && value != null) {
        	    Object output = convertValue(value);
        	    properties.put(field, output);
        	}
			return this;
		}
        
		public DocumentBuilder addAttachment(Attachment attachment) {
        	attachments.add(attachment);
			return this;
		}
        
        public ContentDocument build() {
        	return new ContentDocument(this);
        }
    }

    public String getType() {
        return type;
    }

}
