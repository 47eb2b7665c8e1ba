package app.remote;

// The colours of the current theme, filled by ThemeHelper's palette methods: resource ids for
// backgrounds and icons, "#AARRGGBB" strings for the colours views are painted with.
public class ItemAdapter {
  public int backgroundRes;
  public int textIconColorRes;
  public int borderAccentColorRes;
  public int windowBackgroundRes;

  public String backgroundColor = "#FFFFFFFF";
  public String textColor = "#FF000000";
  public String accent;
  public String listBackground;
  public String surfaceColor;
  public String surfaceAltColor;
  public String drawableTintColor;
  public String stateWhiteStart;
  public String stateWhiteEnd;
  public String stateWhiteSoftStart;
  public String stateWhiteSoftEnd;
  public String stateAccentStart;
  public String stateAccentEnd;

  /** Whether backgroundColor is light, so dark text and icons go on it. */
  public boolean lightBackground = true;
}
