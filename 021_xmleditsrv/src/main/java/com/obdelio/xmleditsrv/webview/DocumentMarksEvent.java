package com.obdelio.xmleditsrv.webview;

import com.grack.nanojson.JsonStringWriter;

/**
 * DocumentMarksEvent represents a list of changes
 * affecting node marks and text locations.
 * <p>
 * Implementation note: the Change objects are allocated once and reused.
 */
public final class DocumentMarksEvent
  implements JsonWriteable
{
  /**
   * Type of change.
   */
  public static enum ChangeType {
    /**
     * writeTo sends the ordinal, so these constants are numbered 0 to 5 on the wire. Reordering or
     * inserting a constant changes those numbers.
     */
    NODE_MARK_ADDED,

    NODE_MARK_MOVED,

    NODE_MARK_REMOVED,

    TEXT_LOCATION_ADDED,

    TEXT_LOCATION_MOVED,

    TEXT_LOCATION_REMOVED;
  }

  /**
   * A change.
   */
  public static final class Change {
    /**
     * Change type.
     */
    public ChangeType changeType;

    /**
     * Array of key/value pairs about the change. Its length is always a
     * multiple of two. The keys are Strings. The values are Objects.
     */
    public Object[] keyValuePairs;
  }

  /**
   * Only the first changeCount entries are live; the rest are kept for reuse.
   */
  private Change[] changeList;
  private int changeCount;

  public DocumentMarksEvent() {
    this.changeList = new Change[10];
    for (int i = 0; i < this.changeList.length; i++) {
      this.changeList[i] = new Change();
    }

    this.changeCount = 0;
  }

  /**
   * Returns <code>true</code> if this object contains no change.
   *
   * @return see above.
   */
  public boolean isEmpty() {
    return (this.changeCount == 0);
  }

  /**
   * Returns the number of changes.
   *
   * @return number of changes.
   */
  public int getChangeCount() {
    return this.changeCount;
  }

  /**
   * Removes all changes. This object becomes empty.
   */
  public void clear() {
    // Nulling the fields stops reused entries from keeping key/value arrays reachable. The
    // capacity is kept.
    if (this.changeCount > 0) {
      // Release the references held by the reused Change objects.

      for (int i = 0; i < this.changeCount; i++) {
        Change change = this.changeList[i];
        change.changeType = null;
        change.keyValuePairs = null;
      }

      this.changeCount = 0;
    }
  }

  /**
   * Adds a change.
   *
   * @param changeType change type.
   * @param keyValuePairs key/value pairs about the change;
   * a key is a String, a value is an Object.
   */
  public void add(ChangeType changeType, Object... keyValuePairs) {
    // Growth happens when adding would fill the last slot, so one slot always stays unused. With
    // 10 slots, the tenth add doubles the array to 20.
    if (this.changeCount + 1 >= this.changeList.length) {
      int n = Math.max(2 * this.changeList.length, this.changeCount+1);
      Change[] newChangeList = new Change[n];
      System.arraycopy(this.changeList, 0, newChangeList, 0, this.changeList.length);

      for (int i = this.changeList.length; i < newChangeList.length; i++) {
        newChangeList[i] = new Change();
      }

      this.changeList = newChangeList;
    }

    Change change = this.changeList[this.changeCount++];
    change.changeType = changeType;
    // The array is stored as is. Its length must be even and its even slots Strings, or writeTo
    // fails.
    change.keyValuePairs = keyValuePairs;
  }

  /**
   * Writes this object as a JSON array.
   *
   * @param writer JSON writer.
   * @param name if null then the write value is a JSON array
   * instead of being one of the member values of a JSON object.
   */
  @Override
  public void writeTo(JsonStringWriter writer, String name) {
    // A null name writes a bare array; otherwise the array is written as member `name` of the
    // enclosing object.
    if (name == null) {
      writer.array();
    }
    else {
      writer.array(name);
    }

    for (int i = 0; i < this.changeCount; i++) {
      Change change = this.changeList[i];

      writer.object();
      // The ordinal, not the constant name, identifies the change type in the JSON.
      writer.value("changeType", change.changeType.ordinal());

      Object[] pairs = change.keyValuePairs;
      for (int j = 0, n = pairs.length; j < n; j += 2) {
        String key = (String) pairs[j];
        Object value = pairs[j+1];

        JsonUtil.writeObject(key, value, writer);
      }

      writer.end();
    }

    writer.end();
  }
}
