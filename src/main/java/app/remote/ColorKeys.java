package app.remote;

// Theme attributes whose colours fill the top and bottom bars.
public class ColorKeys {
  public int topColor = android.R.attr.statusBarColor;
  public int bottomColor = android.R.attr.navigationBarColor;
}
