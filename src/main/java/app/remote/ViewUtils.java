package app.remote;

// View, string, path, message and preference helpers shared by the whole app.
public abstract class ViewUtils {

  /**
   * A pick from a list, menu or popup: index is the picked row. Returning true accepts the pick.
   */
  public static abstract class SelectionCallback {
    public boolean onSelected(int index) {
      return false;
    }
  }
}
