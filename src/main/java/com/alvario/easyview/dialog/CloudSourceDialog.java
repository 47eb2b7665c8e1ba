/*
 * Builds the cloud-source settings dialog with an SD-card switch, a cloud-type picker and an
 * account picker, each writing straight into MyApp.settings and saving. loadAccounts shows the
 * stored profile and prepares three parallel lists (profiles, labels, icon ids) whose index 0 is a
 * "none" entry. Tapping the account row hands these lists to showAccountPicker, which fills in the
 * icons and opens a TallListDialog. Its AccountSelectListener saves the choice and calls back
 * showSelected. Cancelling the dialog notifies the ResultListener.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.remote.RemoteProfile;
import app.remote.StorageType;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import app.theme.ThemeStyle;

import app.viewer.FileOps;
import app.viewer.SyncManager;

public class CloudSourceDialog extends BaseDialog2 {

    /**
     * Hook that onDismissed calls with this dialog; the default body is empty.
     */
    public static abstract class ResultListener {
        public void onResult(CloudSourceDialog dialog) {
        }
    }

    private static final ThemeStyle theme = ThemeStyle.DARK;
    private final CloudSourceDialog self = this;
    /**
     * May be null; onDismissed checks it before calling.
     */
    private final ResultListener listener;

    public CloudSourceDialog(final AppCompatActivity activity, Handler h, ResultListener listener) {
        super(activity, R.layout.dialog3, R.id.cloud_title, theme, true, true);
        this.listener = listener;
        FileOps.obtainTaskRunner(activity);

        try {
            // The switch shows on only when the setting is on and an external SD root is present;
            // without that root it is also disabled.
            boolean isSdEnabled = StoragePaths.hasExtSdRoot(activity);
            SwitchCompat swSD = getContentView().findViewById(R.id.swSD);
            if (swSD != null) {
                swSD.setChecked(MyApp.settings.isSdCardEnabled() && isSdEnabled);
                ViewUtils.setEnabled(swSD, isSdEnabled);
                // Each click stores the switch's new state and saves settings at once.
                swSD.setOnClickListener(v -> applyToggle(swSD, activity, v));
            }
        } catch (Exception ignored) {
        }

        try {
            View btn = getContentView().findViewById(R.id.btn_close);
            if (btn != null) {
                btn.setOnClickListener(v -> onImageButtonClick(v));
            }
        } catch (Exception ignored) {
        }
        try {
            TextView textview = getContentView().findViewById(R.id.cloud_type_label);
            TextView datview = getContentView().findViewById(R.id.cloud_type_value);
            // Shows the cloud_types entry at the code of the stored cloud source.
            ViewUtils.setArrayText(activity, datview, R.array.cloud_types, MyApp.settings.getCloudSource().getCode());
            // Label and value share one listener, so tapping either opens the type menu.
            View.OnClickListener typelistener = v -> showTypePicker(activity, datview, v);
            if (textview != null) {
                textview.setOnClickListener(typelistener);
            }
            if (datview != null) {
                datview.setOnClickListener(typelistener);
            }
        } catch (Exception ignored) {
        }

        loadAccounts();

        // OK button
        setPositiveButton(R.string.str_ok, (di, w) -> dismissDialog(di, w))
                .setOnCancelListener(d -> onDismissed(d))
                .createAlertDialog();

        rebuild();
    }

    private static void applyToggle(SwitchCompat swSD, AppCompatActivity activity, View v) {
        MyApp.settings.setSdCardEnabled(swSD.isChecked());
        MyApp.settings.saveSettings(activity);
    }

    private void onImageButtonClick(View v) {
        try {
            handleClose();
        } catch (Exception ignored) {
        }
    }

    private void showTypePicker(final AppCompatActivity activity, final TextView datview, View v) {
        try {
            ViewUtils.showArrayMenu(v, R.array.cloud_types, new CloudTypeSelectListener(this, activity, datview));
        } catch (Exception ignored) {
        }
    }

    private static void dismissDialog(DialogInterface di, int i) {
        try {
            di.dismiss();
        } catch (Exception ignored) {
        }
    }

    /**
     * Wired as the cancel listener only; the OK button just calls dismissDialog.
     */
    private void onDismissed(DialogInterface d) {
        try {
            if (self.listener != null) {
                self.listener.onResult(self);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Sets an icon for each row from its profile's protocol, then opens the list. The three lists
     * are parallel and come from loadAccounts. Icon ids are overwritten in place, so each opening
     * recomputes the same values. An empty label list opens nothing.
     */
    private void showAccountPicker(List labels, List profiles, List iconIDs, View v) {
        try {
            if (labels == null || labels.isEmpty()) {
                return;
            }
            // A failure on one row leaves that row's icon as it was and moves on to the next row.
            for (int i = 0; i < labels.size(); i++) {
                try {
                    RemoteProfile prof = (RemoteProfile) profiles.get(i);
                    if (prof != null) {
                        int resid = R.drawable.ic_storage;
                        StorageType protocol = prof.getProtocol();
                        // Example: a GDRIVE profile gets cloud_gdrive, while DROPBOX gets the same
                        // ic_storage as any unmatched protocol.
                        if (protocol == StorageType.GDRIVE) {
                            resid = R.drawable.cloud_gdrive;
                        } else if (protocol == StorageType.DROPBOX) {
                            resid = R.drawable.ic_storage;
                        } else if (protocol == StorageType.ONEDRIVE) {
                            resid = R.drawable.cloud_onedrive;
                        } else if (protocol == StorageType.FTP || protocol == StorageType.SFTP) {
                            resid = R.drawable.servers;
                        } else if (protocol == StorageType.WEBDAV) {
                            resid = R.drawable.webdav;
                        }
                        iconIDs.set(i, resid);
                    } else {
                        // The null at index 0 is the "none" row, shown with add_circle.
                        iconIDs.set(i, R.drawable.add_circle);
                    }
                } catch (Exception e) {
                }
            }
            // AccountSelectListener receives the same profiles list, so a chosen row index maps
            // back to its profile.
            TallListDialog picker = new TallListDialog(getActivity(), true
                    , labels, iconIDs, new AccountSelectListener(this, profiles));
            picker.showDialog();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows the given profile, or for null the none label with the add image. The folder row is
     * visible only for a non-null profile whose protocol SyncManager reports as non-cloud, and
     * only when the image view exists; the row is then filled with the stored cloud folder. Every
     * other case hides it.
     */
    public void showSelected(RemoteProfile selectedProfile) {
        try {
            TextView textview = getContentView().findViewById(R.id.sel_profile_label);
            ImageView imageView = getContentView().findViewById(R.id.seltype);
            String text = ViewUtils.getString(getActivity(), R.string.label_none);
            if (selectedProfile != null) {
                text = selectedProfile.getLabel();
                if (imageView != null) {
                    StorageType protocol = selectedProfile.getProtocol();
                    imageView.setImageResource(MyApp.settings.getStorageIcon(protocol));
                    if (SyncManager.isNonCloudProvider(protocol)) {
                        ViewUtils.showView(getContentView().findViewById(R.id.wd_cloud_folder_row));
                        EditText ed = getContentView().findViewById(R.id.wd_cloud_folder_label);
                        ViewUtils.setEditText(ed, MyApp.settings.getCloudFolder());
                    } else {
                        ViewUtils.hideView(getContentView().findViewById(R.id.wd_cloud_folder_row));
                    }
                } else {
                    ViewUtils.hideView(getContentView().findViewById(R.id.wd_cloud_folder_row));
                }
                ViewUtils.showView(imageView);
            } else {
                if (imageView != null) {
                    imageView.setImageResource(R.drawable.add);
                }
                ViewUtils.showView(imageView);
                ViewUtils.hideView(getContentView().findViewById(R.id.wd_cloud_folder_row));
            }
            ViewUtils.setText(textview, text);
        } catch (Exception ignored) {
        }
    }

    /**
     * Looks up the profile named in settings, shows it, then builds the picker lists and binds
     * them to both profile views.
     */
    public void loadAccounts() {
        try {
            RemoteProfile selectedProfile = MyApp.settings.findProfile(MyApp.settings.getCloudProfileName());
            showSelected(selectedProfile);
            List profiles = new ArrayList<>();
            List labels = new ArrayList();
            List iconID = new ArrayList();
            // Index 0 is always the none entry: a null profile, the none label and a placeholder
            // icon. AccountSelectListener treats index 0 as clearing the choice.
            profiles.add(null);
            labels.add(ViewUtils.getString(getActivity(), R.string.label_none));
            iconID.add(0);
            // Sorting works on this copy, so the order of the list held by settings is not
            // changed.
            List<RemoteProfile> profs = new ArrayList<>(MyApp.settings.getProfiles());
            ViewUtils.sortProfiles(profs);
            // add cloud and server profiles
            for (RemoteProfile prof : profs) {
                StorageType protocol = prof.getProtocol();
                // Only these six protocols are listed; profiles of any other type are left out.
                if (protocol == StorageType.DROPBOX
                        || protocol == StorageType.GDRIVE
                        || protocol == StorageType.ONEDRIVE
                        || protocol == StorageType.FTP
                        || protocol == StorageType.SFTP
                        || protocol == StorageType.WEBDAV) {
                    profiles.add(prof);
                    String s = prof.getLabel();
                    // Below Android 10 each label is prefixed with its protocol in brackets.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        s = "[" + prof.getProtocol() + "] " + s;
                    }
                    labels.add(s);
                    // Placeholder that showAccountPicker replaces with the real icon.
                    iconID.add(0);
                }
            }

            TextView tv1 = getContentView().findViewById(R.id.sel_profile_label);
            TextView tv2 = getContentView().findViewById(R.id.sel_profile_value);
            // The lambda captures these lists, so every tap reopens the picker with the lists
            // built by this call.
            View.OnClickListener clicklistener = v -> showAccountPicker(labels, profiles, iconID, v);
            if (tv1 != null) {
                tv1.setOnClickListener(clicklistener);
            }
            if (tv2 != null) {
                tv2.setOnClickListener(clicklistener);
            }
        } catch (Exception ignored) {
        }
    }
}
