/*
 * Checks and requests runtime permissions for an activity, optionally behind a rationale dialog.
 * filterDeniedPermissions refills the instance's deniedPermissions list on each call, and
 * onRequestPermissionsResult on the same instance later removes those granted under request code
 * 119. In showRationaleAndRequest, the userAccepted flag links the dialog buttons to its dismiss
 * listener so the callback hears onConfirm or onCancel. Most steps swallow exceptions, so failures
 * surface as default results.
 */
package app.remote;

import android.Manifest;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.R;
import app.viewer.ThemeHelper;

public class PermissionHelper {

  /**
   * Tags every request made here; onRequestPermissionsResult ignores results carrying any other
   * code.
   */
  private static final int REQUEST_CODE_PERMISSION_GRANT = 119;

  private final List<String> deniedPermissions = new ArrayList<>();
  private boolean userAccepted = false;

  public static boolean checkPermission(AppCompatActivity activity, String permission, boolean requestIfDenied) {
    boolean result = true;
    try {
      if (permission != null && !permission.isEmpty())
        if ((PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, permission)) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
          if (requestIfDenied)
            ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE_PERMISSION_GRANT);
          result = false;
        }
    } catch (Exception ex) { }
    return result;
  }

  private boolean isPending(String permission) {
    boolean result = false;
    if (permission != null && !permission.isEmpty()) {
      for (int i = 0; i < deniedPermissions.size(); i++) {
        if (deniedPermissions.get(i).equals(permission)) {
          result = true;
          break;
        }
      }
    }
    return result;
  }

  private void onRationaleConfirmed(AppCompatActivity activity, String[] missingPermissions, PermissionCallback callback, DialogInterface dialog, int which) {
    // Set first so the dismiss listener, which runs as the dialog closes after this click, does
    // not also report onCancel.
    userAccepted = true;
    try { ActivityCompat.requestPermissions(activity, missingPermissions, REQUEST_CODE_PERMISSION_GRANT); } catch (Exception ignored) {}
    try { callback.onConfirm(); } catch (Exception ignored) {}
  }

  private void onRationaleDeclined(DialogInterface dialog, int which) {
    // Leaves the flag false so the dismiss that follows reports onCancel.
    userAccepted = false;
  }

  /**
   * On dismiss, onCancel is reported unless the allow button already reported onConfirm. Closing
   * without a button reports onCancel, because userAccepted was reset when the dialog was shown.
   */
  private void onRationaleDismissed(PermissionCallback callback, DialogInterface dialog) {
    try {
      if (!userAccepted) callback.onCancel();
    } catch (Exception ignored) {}
  }

  public static class PermissionCallback {
    public void onConfirm() { }
    public void onCancel() { }
  }

  public String[] filterDeniedPermissions(AppCompatActivity activity, List<String> permissions) {
    // Cleared first, so the list reflects only this call, even when the method returns early.
    deniedPermissions.clear();

    // Runtime permissions start at API 23, so on 22 or lower nothing counts as denied and null is
    // returned.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) return null;

    for (int i = 0; i < permissions.size(); ++i) {
      try {
        if (permissions.get(i) == null || permissions.get(i).isEmpty()) continue;
        // Only permissions not granted with no rationale due are collected; null or empty names
        // are skipped.
        if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(activity, permissions.get(i)) &&
            !activity.shouldShowRequestPermissionRationale(permissions.get(i))) {
          deniedPermissions.add(permissions.get(i));
        }
      } catch (Exception ex) { }
    }

    // Null, not an empty array, means nothing is missing, and callers test for null.
    if (deniedPermissions.isEmpty())
      return null;
    else {
      String[] result = new String[deniedPermissions.size()];
      for (int i = 0; i < deniedPermissions.size(); i++) {
        try {
          result[i] = deniedPermissions.get(i);
        } catch (Exception ex) { }
      }
      return result;
    }
  }

  public int requestMissing(AppCompatActivity activity, boolean immediate, List<String> permissions) {
    String[] missingPermissions = filterDeniedPermissions(activity, permissions);

    // Returns how many permissions are missing, 0 when none; with immediate false nothing is
    // requested and only the count is given.
    if (missingPermissions == null) return 0;

    if (immediate) {
      try { ActivityCompat.requestPermissions(activity, missingPermissions, REQUEST_CODE_PERMISSION_GRANT); } catch (Exception ignored) {}
    }

    return missingPermissions.length;
  }

  public int requestMissingVarargs(AppCompatActivity activity, boolean immediate, String... permissions) {
    return requestMissing(activity, immediate, new ArrayList<>(Arrays.asList(permissions)));
  }

  public void showRationaleAndRequest(AppCompatActivity activity, int title, PermissionCallback callback, List<String> permissions) {
    // Reset on every call so an earlier confirm cannot suppress this dialog's onCancel.
    userAccepted = false;
    try {

      String[] missingPermissions = filterDeniedPermissions(activity, permissions);

      // Nothing is missing, so the callback is confirmed at once and no dialog appears.
      if (missingPermissions == null) {
        callback.onConfirm();
        return;
      }

      AlertDialog.Builder builder = ThemeHelper.createDialogBuilder(activity);
      PermissionHelper helper = this;

      // The title resource is used as the dialog's message, and the missing permissions captured
      // here are what the allow button requests.
      builder
        .setMessage(title)
        .setPositiveButton(R.string.txt_allow, (dialog, which) -> helper.onRationaleConfirmed(activity, missingPermissions, callback, dialog, which))
        .setNegativeButton(R.string.txt_deny,  (dialog, which) -> helper.onRationaleDeclined(dialog, which))
        .setOnDismissListener((dialog) -> helper.onRationaleDismissed(callback, dialog));
      ThemeHelper.showBuilderDialog(activity, builder);
    } catch (Exception ignored) {}
  }
  public void showRationaleAndRequestVarargs(AppCompatActivity activity, int title, PermissionCallback callback, String... permissions) {
    showRationaleAndRequest(activity, title, callback, new ArrayList<>(Arrays.asList(permissions)));
  }

  public void onRequestPermissionsResult(AppCompatActivity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (requestCode == REQUEST_CODE_PERMISSION_GRANT) {
      int p = 0;
      // Permissions and grant results are matched by index; an entry without a matching result
      // throws and is skipped by the catch.
      for (int i = 0, length = permissions.length; i < length; i++) {
        try {
          if (permissions[i] == null || permissions[i].isEmpty()) continue;
          int grantResult = grantResults[i];
          boolean isPending  = isPending(permissions[i]);
          if (isPending) {
            if (grantResult == PackageManager.PERMISSION_GRANTED) {

              // A granted permission that was pending leaves deniedPermissions, so later isPending
              // calls no longer match it.
              if ((p = deniedPermissions.indexOf(permissions[i])) >= 0)
                  deniedPermissions.remove(p);

            }
            else if (permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

            }
            else if (permissions[i].equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {

            }
          }
        } catch (Exception e) { }
      }
    }
  }

  /** The number of the permissions not granted; asks for them when immediate is set. */
  public int checkMissingVarargs(AppCompatActivity activity, boolean immediate, String... permissions) {
    return requestMissingVarargs(activity, immediate, permissions);
  }
}
