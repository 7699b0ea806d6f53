/*
 * Immutable bus message that carries a scope, topic, string value, sticky flag and item index, and
 * can be written to and restored from an Android Parcel. The value may hold JSON. resolveValue
 * parses it into a JsonContent on first use and resolves a key path against it. The parsed tree is
 * cached in the only mutable field.
 */
package se.lanteno.dynapp.adapter;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONException;

import se.lanteno.dynapp.binder.KeyPathResolver;
import se.lanteno.dynapp.content.ContentNode;
import se.lanteno.dynapp.content.JsonContent;

public class Event implements Parcelable {
    private static final String TAG = Event.class.getSimpleName();
    private final EventScope scope;
    private final String topic;
    private final String value;
    private final boolean sticky;
    private final int index;
    /**
     * Parsed form of value, filled lazily by inflateValue. It stays null when value is null or is
     * not valid JSON.
     */
    private ContentNode inflatedValue;

    public static final Creator<Event> CREATOR = new Creator<Event>() {

      @Override
      public Event createFromParcel(Parcel source) {
        return new Event(source);
      }

      @Override
      public Event[] newArray(int size) {
        return new Event[size];
      }
    };

    public Event(EventScope scope, String topic, String value, boolean sticky, int index) {
      this.scope = scope;
      this.topic = topic;
      this.value = value;
      this.sticky = sticky;
      this.index = index;
    }

    public Event(EventScope scope, String topic, String value, boolean sticky) {
        this.scope = scope;
        this.topic = topic;
        this.value = value;
        this.sticky = sticky;
        this.index = 0;
    }

  /**
   * Reads the fields in the same order writeToParcel writes them: scope name, topic, value, sticky
   * byte, index. Changing one side requires changing the other.
   */
  protected Event(Parcel source) {
      this.scope = EventScope.valueOf(source.readString());
      this.topic = source.readString();
      this.value = source.readString();
      this.sticky = source.readByte() != 0;
      this.index = source.readInt();
    }

    public EventScope getScope() {
        return scope;
    }

    public String getTopic() {
        return topic;
    }

    public String getValue() {
        return value;
    }

    public boolean isSticky() {
        return sticky;
    }

  public int getIndex() {
    return index;
  }

  @Override
  public String toString() {
      String valueString = value;
      if (value != null && value.length() > 20) {
          // Values longer than 20 characters are cut to their first 19 plus "...". For example, a
          // 30-character value prints as 22 characters.
          valueString = value.substring(0, 19) + "...";
      }
      return "Scope: " + scope + " topic: " + topic + " value: " + valueString + " sticky: " + sticky;
  }

  public String resolveValue(Context context, String key) {
    String result = null;
    // If the value cannot be parsed, inflatedValue stays null, so each call retries parsing and
    // returns null.
    if (inflatedValue == null) {
      inflateValue();
    }
    if (inflatedValue != null) {
      result = KeyPathResolver.resolveKeyPathValue(context, inflatedValue, key);
    }
    return result;
   }

  /**
   * The null check is repeated under the lock so that two callers racing past the first check do
   * not both parse the value.
   */
  private synchronized void inflateValue() {
    if (inflatedValue == null && value != null) {
      try {
        inflatedValue = new JsonContent(value);
      } catch (JSONException e) {
        Log.e(TAG, "Could not inflate value", e);
      }
    }
  }

  @Override
  public int describeContents() {
    return 0;
  }

  @Override
  public void writeToParcel(Parcel dest, int flags) {
    dest.writeString(scope.name());
    dest.writeString(topic);
    dest.writeString(value);
    dest.writeByte((byte) (sticky ? 1 : 0));
    dest.writeInt(index);
  }
}
