/*
 * Builds a create-or-edit form for one remote connection profile and turns the form back into a
 * RemoteProfile. The constructor fills fields from the given profile, or a new one with a protocol
 * default port, shows or hides rows for FTP, SFTP, SMB, WebDAV or OneDrive, and wires the buttons.
 * readConnection rebuilds a fresh profile from the fields, which onSave hands to the callback's
 * validate before closing; host lookup via HostScanner and FolderListCallback and certificate
 * choice via FileDialog and FileSelectListener both feed fields back here. updateCertButtons keeps
 * the certificate controls in step with the secure box and protocol.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import picker.PickerType;
import app.theme.ThemeStyle;
import app.dropbox.CertificateUtil;
import app.dropbox.HostScanner;
import app.remote.StorageType;
import app.remote.RemoteProfile;
import app.remote.ViewUtils;
import app.settings3.LogLevel;
import app.viewer.MessageDispatcher;

// About: Dialog to manage a Remote Server.
public class RemoteServerDialog extends BaseDialog2 {

    /**
     * Supplied by the caller: validate decides whether a profile read from the form is accepted,
     * and returning false keeps the dialog open; onSaved is an optional hook run by the OK button
     * and by the cancel action.
     */
    public abstract static class  ConnectionCallback {
        public abstract boolean validate(RemoteServerDialog dialog, RemoteProfile profile);
        public void onSaved(RemoteServerDialog dialog) {}
    }
    private static final ThemeStyle theme = ThemeStyle.DARK;
    private final ConnectionCallback callback;
    /**
     * Fixed at construction and used for the layout branch, for profiles built by readConnection,
     * for host scanning and for the certificate rule.
     */
    private StorageType protocol;
    /**
     * Profile being edited; onSave replaces it with the result of readConnection, and its remark
     * seeds the certificate picker. If a read fails it becomes null, after which onSelectCertFile
     * does nothing.
     */
    private RemoteProfile connection = null;

    /**
     * Dialog for creating or editing a remote connection profile.
     */
    public RemoteServerDialog(AppCompatActivity activity, RemoteProfile connection, StorageType protocol, ConnectionCallback callback) {
        // Steps run in a fixed order: pick the title and defaults, fill every field from the
        // profile, adjust the layout per protocol, wire listeners, then show and rebuild.
        super(activity, R.layout.dialog_remote, 0, theme, true, false);
        this.callback = callback;
        this.connection = connection;
        this.protocol = protocol;
        // Temporary profile used only to get the protocol label for the title, so the label is
        // available even when connection is null.
        RemoteProfile r = new RemoteProfile();
        r.setProtocol(protocol);

        String title = r.getProtocolLabel() + " " + ViewUtils.getString(activity, R.string.add);
        String nameString = "";

        // Edit mode needs a profile with a non-empty name; otherwise the passed profile, or a new
        // one, is treated as new and gets the protocol and a default port.
        if ((connection != null) && (!connection.getName().isEmpty())) {
            title = r.getProtocolLabel() + " " + ViewUtils.getString(activity, R.string.edit_connection);
            title = title + ": " + connection.getDirectory();
            nameString = connection.getName();
        } else
        {
            if (connection == null)
            {
                connection = new RemoteProfile();
                this.connection = connection;
            }
            connection.setProtocol(protocol);
            // Default ports: SFTP 22, SMB 0, WebDAV 80; FTP and OneDrive keep the port the profile
            // already holds.
            if (protocol == StorageType.SFTP) {
                connection.setPort(22);
            } else if (protocol == StorageType.SMB) {
                connection.setPort(0);
            } else if (protocol == StorageType.WEBDAV) {
                connection.setPort(80);
            }
        }

        // hidden until the protocol needs them
        ViewUtils.hideView(getContentView().findViewById(R.id.settingShowCert));
        // These rows start hidden: the port row is shown again by the FTP/SFTP, SMB and WebDAV
        // branches below and the certificate row only by WebDAV, so OneDrive shows neither.
        ViewUtils.hideView(getContentView().findViewById(R.id.settingShowPort));
        ViewUtils.setText(getContentView().findViewById(R.id.txtConnectionName), nameString);
        ViewUtils.setText(getContentView().findViewById(R.id.txtDirectory), connection.getDirectory());
        // The host field gets getHostWithPort while the port also has its own field;
        // readConnection reads the two back separately.
        ViewUtils.setText(getContentView().findViewById(R.id.txtHost), connection.getHostWithPort());
        ViewUtils.setText(getContentView().findViewById(R.id.txtPort), String.valueOf(connection.getPort()));
        ViewUtils.setText(getContentView().findViewById(R.id.txtAccount), connection.getAccount());
        ViewUtils.setText(getContentView().findViewById(R.id.txtToken), connection.getToken());
        ViewUtils.setText(getContentView().findViewById(R.id.txtPath), connection.getPath());
        ViewUtils.setChecked(getContentView().findViewById(R.id.chkAutoConnect), connection.isAutoConnect());
        ViewUtils.setSpinnerSelection(getContentView().findViewById(R.id.spnCharacter), connection.getEncodingCode());
        ViewUtils.setChecked(getContentView().findViewById(R.id.chkShowHiddenFiles), connection.isShowHidden());
        ViewUtils.setChecked(getContentView().findViewById(R.id.chkPinned), connection.isPinned());
        ViewUtils.setChecked(getContentView().findViewById(R.id.chkSecure), connection.isSecure());

        // cert remark
        ViewUtils.setText(getContentView().findViewById(R.id.txtCertRemark), connection.getRemark());

        // layout ===========
        if ((protocol == StorageType.FTP) || (protocol == StorageType.SFTP)) {
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowSize));
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowTime));
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowPath));
            ViewUtils.showView(getContentView().findViewById(R.id.chkAutoConnect));
            ViewUtils.showView(getContentView().findViewById(R.id.chkPinned));
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowPort));
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowCharacterCode));

            // label to "Host" and "Account"
            ViewUtils.setTextRes(getContentView().findViewById(R.id.lblHost), R.string.host);
            ViewUtils.setTextRes(getContentView().findViewById(R.id.lblAccount), R.string.account);

            // show hidden files...
            ViewUtils.showView(getContentView().findViewById(R.id.chkShowHiddenFiles));
            // Only this branch enables the encoding spinner; the SMB, WebDAV and OneDrive branches
            // hide its row.
            ViewUtils.setEnabledState(getContentView().findViewById(R.id.spnCharacter), true);

        } else if (protocol == StorageType.SMB) {
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowSize));
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowTime));
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowPath));
            ViewUtils.showView(getContentView().findViewById(R.id.chkAutoConnect));
            // SMB has no pinned option and no character code row, and its host and account labels
            // read as network name and domain.
            ViewUtils.hideView(getContentView().findViewById(R.id.chkPinned));
            // port...
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowPort));
            // character code...
            ViewUtils.hideView(getContentView().findViewById(R.id.settingShowCharacterCode));

            // label to "Network name" and "Domain"
            ViewUtils.setTextRes(getContentView().findViewById(R.id.lblHost), R.string.network_name);
            ViewUtils.setTextRes(getContentView().findViewById(R.id.lblAccount), R.string.domain);

        } else if (protocol == StorageType.WEBDAV) {
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowSize));
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowTime));
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowPath));
            // certificate
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowCert));
            ViewUtils.showView(getContentView().findViewById(R.id.chkAutoConnect));
            ViewUtils.showView(getContentView().findViewById(R.id.chkPinned));
            // port...
            ViewUtils.showView(getContentView().findViewById(R.id.settingShowPort));
            // character code...
            ViewUtils.hideView(getContentView().findViewById(R.id.settingShowCharacterCode));
            // label to "Host" and "Account"
            ViewUtils.setTextRes(getContentView().findViewById(R.id.lblHost), R.string.host);
            ViewUtils.setTextRes(getContentView().findViewById(R.id.lblAccount), R.string.account);

            // Only WebDAV sets the certificate buttons here; later changes come from the secure
            // box, the clear button and FileSelectListener.
            updateCertButtons();
        } else if (protocol == StorageType.ONEDRIVE) {
            ViewUtils.hideView(getContentView().findViewById(R.id.settingShowSize));
            ViewUtils.hideView(getContentView().findViewById(R.id.settingShowTime));
            ViewUtils.hideView(getContentView().findViewById(R.id.settingShowPath));
            ViewUtils.hideView(getContentView().findViewById(R.id.chkAutoConnect));
            ViewUtils.hideView(getContentView().findViewById(R.id.chkPinned));
            // character code...
            ViewUtils.hideView(getContentView().findViewById(R.id.settingShowCharacterCode));

            // label to "Host" and "Account"
            ViewUtils.setTextRes(getContentView().findViewById(R.id.lblHost), R.string.host);
            ViewUtils.setTextRes(getContentView().findViewById(R.id.lblAccount), R.string.account);

            // OneDrive uses a fixed host value, written to both the profile and the host field so
            // readConnection finds a non-empty host.
            connection.setHost("onedrive");
            ViewUtils.setText(getContentView().findViewById(R.id.txtHost), connection.getHost());
        }

        // set button events
        Button b1 = getContentView().findViewById(R.id.btnOK);
        if (b1 != null) {
            // The OK button runs onCloseClicked, which calls onSaved and closes without reading or
            // validating the form.
            b1.setOnClickListener(this::onCloseClicked);
        }
        Button b2 = getContentView().findViewById(R.id.btnCancel);
        if (b2 != null) {
            // The btnCancel view runs onSave, which reads and validates the form before closing.
            b2.setOnClickListener(v -> onSave(activity, v));
        }
        TextView l = getContentView().findViewById(R.id.btnHelp);
        if (l != null) {
            l.setOnClickListener(RemoteServerDialog::showHelp);
        }

        View btnPick = getContentView().findViewById(R.id.btnPickFile);
        if (btnPick != null) {
            // The host-scan button is visible only for SMB.
            ViewUtils.setVisibleFlag(btnPick, protocol == StorageType.SMB);
            btnPick.setOnClickListener(v -> onPickFile(activity, btnPick, v));
        }
        View chkSecure = getContentView().findViewById(R.id.chkSecure);
        if (chkSecure != null) {
            // Toggling secure refreshes the certificate controls; for protocols other than WebDAV
            // that also empties the certificate remark.
            chkSecure.setOnClickListener(this::onSecureChanged);
        }

        // buttons for certificate
        // select cert
        View btnSelect = getContentView().findViewById(R.id.btnSelectCert);
        if (btnSelect != null) {
            btnSelect.setOnClickListener(v -> onSelectCertFile(activity, v));
        }
        // clear cert
        View btnClear = getContentView().findViewById(R.id.btnClearCert);
        if (btnClear != null) {
            btnClear.setOnClickListener(v -> onClearCert(v));
        }

        ViewUtils.setText((TextView) getContentView().findViewById(R.id.txtTitle), title);

        // dark button shapes
        if (MyApp.settings.isAdEnabled(activity)) {
            // change view
            ViewGroup z = getContentView().findViewById(R.id.layRoot);
            // When isAdEnabled is true the root layout and both buttons get the dark button shape.
            ViewUtils.setBackgroundRes(z, R.drawable.buttonshape_dark);

            ViewUtils.setBackgroundRes(b1, R.drawable.buttonshape_dark);
            ViewUtils.setBackgroundRes(b2, R.drawable.buttonshape_dark);
        }

        // finish creating dialog
        setCancelAction(dialog -> notifyConfirmed(dialog)).show();

        // show() happens before rebuild(); the cancel action registered with it is
        // notifyConfirmed, so that path also calls the callback's onSaved.
        rebuild();

        ImageButton closeBtn = getContentView().findViewById(R.id.imgClose);
        // The top close icon closes without calling the callback.
        if(closeBtn != null) closeBtn.setOnClickListener(this::onCancel);
    }

    /**
     * Static entry point for FileSelectListener, which calls it after writing a new certificate
     * remark.
     */
    static void refreshCertView(RemoteServerDialog p)
    {
        p.updateCertButtons();
    }

    /**
     * Builds a new profile from the form rather than editing connection, so values not read here
     * are not carried over. Any missing view, a rejected directory, an empty host, or an empty
     * account or token on an unpinned profile returns null, and exceptions also give null.
     */
    private RemoteProfile readConnection(AppCompatActivity activity) {
        try
        {
            RemoteProfile r = new RemoteProfile();
            r.setProtocol(protocol);

            TextView txt = getContentView().findViewById(R.id.txtConnectionName);
            if (txt == null) return null;
            r.setName(txt.getText().toString());
            // An empty name or the literal "0" is replaced by RemoteProfile.timestamp().
            if (r.getName().isEmpty()) {
                r.setName(RemoteProfile.timestamp());
            } else if (r.getName().equals("0"))
            {
                r.setName(RemoteProfile.timestamp());
            }

            EditText t = getContentView().findViewById(R.id.txtDirectory);
            if ((t == null) || (t.getText().toString().isEmpty())) return null;
            r.setDirectory(t.getText().toString());
            // check if directory is OK...
            String xDir = t.getText().toString();
            // The directory must be a single name: text starting with "/" or "#" or containing "/"
            // is rejected with an error message, as is a name that normalizePath turns into "/" or
            // "#". For example "docs" passes and "a/b" is rejected.
            if (!(xDir.startsWith("/")) && !(xDir.startsWith("#")) && !(xDir.contains("/")))
            {
                String xPath = ViewUtils.normalizePath(xDir);
                if (!xPath.isEmpty()) {
                    if ((xPath.equals("/")) || (xPath.equals("#"))) {
                        MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.ERROR, R.string.directory_not_exists);
                        return null;
                    }
                }
            } else
            {
                MessageDispatcher.showLevelResource(activity.getApplicationContext(), LogLevel.ERROR, R.string.directory_not_exists);
                return null;
            }

            t = getContentView().findViewById(R.id.txtPort);
            if (t == null) return null;
            // The port is stored from its raw text; turning it into a number is left to
            // setPortText.
            r.setPortText(t.getText().toString());

            t = getContentView().findViewById(R.id.txtPath);
            if (t == null) return null;
            r.setPath(t.getText().toString());

            CheckBox chk = getContentView().findViewById(R.id.chkAutoConnect);
            if (chk == null) return null;
            r.setAutoConnect(chk.isChecked());

            chk = getContentView().findViewById(R.id.chkPinned);
            if (chk == null) return null;
            r.setPinned(chk.isChecked());

            chk = getContentView().findViewById(R.id.chkSecure);
            if (chk == null) return null;
            r.setSecure(chk.isChecked());

            // certificate
            txt = getContentView().findViewById(R.id.txtCertRemark);
            if (txt == null) return null;
            r.setRemark(txt.getText().toString());

            // save user and password
            t = getContentView().findViewById(R.id.txtAccount);
            if (t == null) return null;

            // account may be empty only when pinned
            if (r.isPinned()) {

            } else {
                if ((t.getText().toString().isEmpty())) {
                    return null;
                }
            }
            r.setAccount(t.getText().toString());

            t = getContentView().findViewById(R.id.txtToken);
            if (t == null) return null;
            // token may be empty only when pinned
            if (r.isPinned()) {

            } else {
                if ((t.getText().toString().isEmpty())) {
                    return null;
                }
            }
            r.setToken(t.getText().toString());
            // spinner
            AppCompatSpinner s2 = getContentView().findViewById(R.id.spnCharacter);
            if (s2 == null) return null;
            // The encoding is saved as the spinner position, matching
            // setSpinnerSelection(getEncodingCode()) in the constructor.
            r.setEncodingCode(s2.getSelectedItemPosition());

            // checkbox: show hidden files
            chk = getContentView().findViewById(R.id.chkShowHiddenFiles);
            if (chk == null) return null;
            r.setShowHidden(chk.isChecked());

            // Host is read last; an empty host makes the whole read fail even after every other
            // field succeeded.
            t = getContentView().findViewById(R.id.txtHost);

            if ((t == null) || (t.getText().toString().isEmpty())) {
                return null;
            } else {
                r.setHost(t.getText().toString());
            }

            return r;

        } catch (Exception ignored)
        {
        }
        return null;
    }

    /**
     * Without a callback it just closes. With one, a null read or a false validate returns early
     * and the dialog stays open; connection is overwritten with the read result first, so a failed
     * read leaves it null. An exception in either step is swallowed and the dialog closes.
     */
    private void onSave(AppCompatActivity activity, View v) {
        try
        {
            if (callback != null)
            {
                connection = readConnection(activity);
                if (connection == null) return ;
                if (!(callback.validate(this, connection))) return;
            }
        } catch (Exception ignored)
        {
        }
        handleClose();
    }

    /**
     * Shows the SMB help string as a toast; the protocol is not checked.
     */
    private static void showHelp(View v) {
        try
        {
            String s = ViewUtils.getString(v.getContext(), R.string.user_help_smb);
            ViewUtils.showToast(v.getContext(), s);
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Starts a host scan for the protocol; results come back through FolderListCallback, anchored
     * at the pick button.
     */
    private void onPickFile(AppCompatActivity activity, View anchorView, View v) {
        try
        {
            HostScanner.scanByProtocol(activity, protocol, new FolderListCallback(this, activity, anchorView));
        } catch (Exception ignored)
        {
        }
    }

    private void onSecureChanged(View v) {
        updateCertButtons();
    }

    /**
     * Opens a certificate file picker starting from the saved remark of connection, not the
     * current field text; FileSelectListener writes the choice back.
     */
    private void onSelectCertFile(AppCompatActivity activity, View v) {
        if (connection == null) return;
        FileDialog fd = new FileDialog(activity, PickerType.ffCertFile, connection.getRemark(), false, new FileSelectListener(this));
        fd.showDialog();
    }

    /**
     * Clearing the remark and refreshing brings the select button back when secure WebDAV applies.
     */
    private void onClearCert(View v) {
        ViewUtils.setText(getContentView().findViewById(R.id.txtCertRemark), "");
        updateCertButtons();
    }

    /**
     * Registered as the dialog's cancel action; callback errors are ignored.
     */
    private void notifyConfirmed(DialogInterface dialog) {
        try
        {
            if (callback != null) callback.onSaved(this);
        } catch (Exception ignored)
        {}
    }

    private void onCancel(View v) {
        try
        {
            handleClose();
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Three states: secure WebDAV with a remark shows the clear button and the certificate panel
     * with CertificateUtil's description; secure WebDAV without a remark shows only the select
     * button; anything else hides all three and empties the remark, so insecure or non-WebDAV
     * profiles save an empty remark.
     */
    private void updateCertButtons() {
        try
        {
            TextView txtCert = getContentView().findViewById(R.id.txtCertRemark);
            // A missing view throws here and the whole update is skipped.
            String cert = txtCert.getText().toString();
            //chkSecure
            CheckBox chk = getContentView().findViewById(R.id.chkSecure);
            boolean isSecure = chk.isChecked();
            if (isSecure && (protocol == StorageType.WEBDAV)) {
                if ((cert != null) && (!cert.isEmpty())) {
                    ViewUtils.setVisibleFlag(getContentView().findViewById(R.id.btnSelectCert), false);
                    ViewUtils.setVisibleFlag(getContentView().findViewById(R.id.btnClearCert), true);
                    ViewUtils.setVisibleFlag(getContentView().findViewById(R.id.layCert), true);
                    String s = CertificateUtil.describeCertificate(cert);
                    ViewUtils.setText(getContentView().findViewById(R.id.txtCertMsg), s);
                } else {
                    ViewUtils.setVisibleFlag(getContentView().findViewById(R.id.btnSelectCert), true);
                    ViewUtils.setVisibleFlag(getContentView().findViewById(R.id.btnClearCert), false);
                    ViewUtils.setVisibleFlag(getContentView().findViewById(R.id.layCert), false);
                }
            } else {
                ViewUtils.setVisibleFlag(getContentView().findViewById(R.id.btnSelectCert), false);
                ViewUtils.setVisibleFlag(getContentView().findViewById(R.id.btnClearCert), false);
                ViewUtils.setVisibleFlag(getContentView().findViewById(R.id.layCert), false);
                ViewUtils.setText(txtCert, "");
            }
        } catch (Exception ignored)
        {
        }
    }

    /**
     * Reports onSaved and closes without reading the form, so connection is not updated by this
     * path.
     */
    private void onCloseClicked(View v) {
        try
        {
            if (callback != null) {
                callback.onSaved(this);
            }

        } catch (Exception ignored)
        {
        }
        handleClose();
    }
}
