/*
 * Keeps a JSON copy of a collection. When a view event for an item arrives, it writes the event's
 * value into that item under the view id. It then republishes the whole array as a sticky scene
 * event on the value topic of the collection's own view. The copy is taken once in the
 * constructor, so later changes to the ContentArray are not seen.
 */
package se.lanteno.dynapp.adapter;

import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.lanteno.dynapp.content.ContentArray;
import se.lanteno.dynapp.content.ContentNode;

public class ViewCollectionHandler implements CollectionHandler {
  private static final String TAG = ViewCollectionHandler.class.getSimpleName();
  protected final String topic;
  protected final Context context;
  protected JSONArray items;

  public ViewCollectionHandler(Context context, String viewId, ContentArray array) throws JSONException {
    if (array != null) {
      // A null array leaves items null, and handle then does nothing.
      items = new JSONArray(array.toJson().toString());
    }
    topic = buildTopic(viewId);
    this.context = context;
  }

  @Override
  public void handle(Event event, ContentNode content) {
    String viewId = parseViewId(event.getTopic());
    if (viewId != null && items != null) {
      try {
        // Throws JSONException when the index is out of range or the entry is not an object; the
        // catch below logs this and posts nothing.
        JSONObject updatedObject = items.getJSONObject(event.getIndex());
        updatedObject.put(viewId, event.getValue());
        Event newEvent = new Event(EventScope.SCENE, topic, items.toString(), true);
        if (context instanceof EventBusProvider) {
          ((EventBusProvider)context).getEventBus().post(newEvent);
        }
      } catch (JSONException e) {
        Log.e(TAG, "Could not read content list, collection event not sent", e);
      }
    }
  }

  /**
   * @return the value topic of the given view.
   */
  protected String buildTopic(String viewId) {
    return "event:view/" + viewId + "/value";
  }

  /**
   * Extracts the view id from a view event topic, or returns <code>null</code> if the topic is
   * not a view event topic.
   */
  protected String parseViewId(String eventTopic) {
    // For example, "event:view/name/value" splits on ':' and '/' into event, view, name and value,
    // which yields "name".
    String[] splitTopic = eventTopic.split("[:/]");
    String viewId = null;
    if (splitTopic.length > 2 && "event".equals(splitTopic[0]) && "view".equals(splitTopic[1])) {
      viewId = splitTopic[2];
    }
    return viewId;
  }
}
