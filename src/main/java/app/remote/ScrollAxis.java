/*
 * Axes a scroll may follow: none, vertical, horizontal or both.
 */
package app.remote;

  public enum ScrollAxis {
    NONE, VERT, HORZ, ALL
  }
