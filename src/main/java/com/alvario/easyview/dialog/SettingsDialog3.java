/*
 * Shows the settings dialog, loading the shared MyApp.settings into switches, choice labels and an
 * account row and saving each change as it is made. bindViews wires the controls: switches call
 * the switch handlers, choice labels open popups whose listener classes store the pick, and the
 * account row opens a list dialog over three parallel lists. A main-looper Handler routes
 * messages, including those from connecting an account, through dispatchMessage and then
 * handleCommand. The static active flag, true while a dialog is shown, gates handleActivityResult,
 * and dismissal stores the typed save path.
 */
package com.alvario.easyview.dialog;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;

import java.util.ArrayList;
import java.util.List;

import app.remote.ErrorLogger;
import app.remote.RemoteProfile;
import app.remote.StorageType;
import app.remote.ViewUtils;

import app.settings3.AppMessage;
import app.settings3.LogLevel;

import app.theme.ThemeStyle;

import app.viewer.FeatureAccessChecker;
import app.viewer.FileOps;
import app.viewer.MessageDispatcher;
import app.viewer.SyncManager;

public class SettingsDialog3 extends BaseDialog {
    /**
     * Static, so shared by all instances: true from onShown until onDismissed, and read by
     * handleActivityResult to decide whether to forward results.
     */
    public static boolean active = false;
    /**
     * Created in the constructor before bindViews and passed by AccountChooserListener to
     * connectAccount; its messages are handled on the main looper.
     */
    public Handler handler = null;
    private static final ThemeStyle theme4 = ThemeStyle.DARK;
    private final SettingsHost host;

    public abstract static class SettingsHost { }

    public SettingsDialog3(AppCompatActivity activity, SettingsHost host) {
        super(activity, R.layout.settings2, 0, theme4, true, true);
        this.host = host;
        final ImageButton btn = (ImageButton) contentView.findViewById(R.id.bt_close);
        if (btn != null) btn.setOnClickListener(v -> onCloseClicked(v));
        final TextView btnCancel = (TextView) getContentView().findViewById(R.id.bt_cancel);
        if (btnCancel != null) btnCancel.setOnClickListener(v -> onCancelClick(v));

        createHandler();
        bindViews();
        attachContent();

        // Dismissal clears active and stores the path field through onDialogDismissed; showing
        // sets active, which enables handleActivityResult.
        setDialogListener(new DialogCallback() {
            @Override
            public void onDismissed() {
                active = false;
                onDialogDismissed();
                super.onDismissed();
            }
            @Override
            public void onShown() {
                active = true;
                super.onShown();
            }
        });
    }

    /**
     * Fallback for messages MessageDispatcher did not consume: codes whose text does not start
     * with MSG_ return false, a few known MSG_ codes get a fixed action, and any other MSG_ code
     * goes to handleMessageWithStats followed by enterPlayMode. Any exception yields false.
     */
    private boolean handleCommand(AppMessage msgCode) {
        try {
            String lowmsg = msgCode.getText();
            if(lowmsg.startsWith("MSG_") == false) return false;
            switch (msgCode) {
                case MSG_CONNECT_OK:
                    return true;
                case MSG_HIDE:
                    ErrorLogger.hide();
                    return true;
                case MSG_WAIT_CONNECT:
                    MessageDispatcher.showLevelResource(getActivity(), LogLevel.SYSTEM, R.string.txt_logs_waitconnect);
                    return true;
                case MSG_WAIT_WORK:
                    MessageDispatcher.showLevelResourceFlagged(getActivity(), LogLevel.SYSTEM, R.string.txt_logs_waitwork, true);
                    return true;
                // Every remaining MSG_ code lands here, so it is reported as handled even without
                // a dedicated case.
                default:
                    MyApp.settings.handleMessageWithStats(getActivity(), msgCode);
                    MyApp.settings.enterPlayMode(getActivity());
                    return true;
            }
        }catch (Exception ex) {}
        return false;
    }

    private void createHandler() {
        handler = new Handler(Looper.getMainLooper(), msg -> dispatchMessage(msg));
    }

    /**
     * Handler callback that returns true when a message was consumed: ACTIVITY_RESULT_OK and
     * WM_PASS_CHECK_OK are consumed with no action, MSG_DEVICE_LOGIN_REQ refreshes the drive
     * login, and the rest go first to MessageDispatcher, then to handleCommand.
     */
    private boolean dispatchMessage(Message pmessage) {
        try{
            // Works on a copy made with copyFrom, so later steps read a separate Message object
            // rather than the one the Looper delivered.
            Message xmessage = new Message();
            xmessage.copyFrom(pmessage);

            AppMessage msgcode = AppMessage.fromValue(xmessage.what);
            // If fromValue yields null, switching on it throws and the catch returns false.
            switch (msgcode) {
                case ACTIVITY_RESULT_OK:
                case WM_PASS_CHECK_OK:
                    return true;
                case MSG_DEVICE_LOGIN_REQ:
                    FileOps.getCacheManager().refreshGdrive(getActivity());
                    return true;
                default:
                    if(MessageDispatcher.handleMessage(getActivity(), xmessage, msgcode)) return true;
                    else return handleCommand(msgcode);           //other commands
            }
        }catch (Exception ex) {}
        return false;
    }

    private void onCloseClicked(View v) {
        try{
            dismiss2();
        }catch (Exception ex) {}
    }

    /**
     * Only the autosave switch is access-gated; on denial it is forced back off and nothing is
     * stored.
     */
    private void onFirstSwitchClicked(SwitchCompat sb1, View v) {
        if (!FeatureAccessChecker.requireEcAccess(getActivity())) {
            sb1.setChecked(false);
            return;
        }
        if (sb1.isChecked()) MyApp.settings.setAutoSave(true);
        else MyApp.settings.setAutoSave(false);
        MyApp.settings.save(getActivity());
    }

    /**
     * Not access-gated; the stored flag follows the switch state after each click.
     */
    private void onSecondSwitchClicked(SwitchCompat sb2, View v) {
        if (sb2.isChecked()) MyApp.settings.setTwoButton(true);
        else MyApp.settings.setTwoButton(false);
        MyApp.settings.save(getActivity());
    }

    private void onThirdSwitchClicked(SwitchCompat SB3, View v) {
        if (SB3.isChecked()) MyApp.settings.setWatermark(true);
        else MyApp.settings.setWatermark(false);
        MyApp.settings.save(getActivity());
    }

    private void showModeChooser(TextView txtModeValue, View v) {
        try{
            ViewUtils.showChoicePopup(txtModeValue, R.array.settings_saveoption, new ModeChooserListener(this, txtModeValue));
        }catch(Exception ex) {}
    }


    /**
     * Fills icons in place by index before each showing, so labels, connections and icons must
     * keep the same length and order bindViews gave them; row 0 has a null connection and gets the
     * grey cloud. Returns without a dialog when labels is null or empty.
     */
    private void showAccountChooser(List labels, List connections, List icons, View view) {
        try{
            if(labels==null) return;
            if(labels.isEmpty()) return;
            for(int i=0; i<labels.size(); i++){
                // A per-row try lets one failing row keep its old icon without stopping the
                // others.
                try{
                    RemoteProfile con = (RemoteProfile) connections.get(i);
                    if(con == null) { icons.set(i, R.drawable.ic_cloud_grey); continue; }
                    StorageType prv = con.getProtocol();
                    // FTP and SFTP share one icon, and any protocol not listed falls back to the
                    // Dropbox icon.
                    if       (prv == StorageType.GDRIVE) icons.set(i, R.drawable.ic_google_drive);
                    else if (prv == StorageType.DROPBOX) icons.set(i, R.drawable.ic_dropbox);
                    else if (prv == StorageType.ONEDRIVE) icons.set(i, R.drawable.ic_onedrive);
                    else if (prv == StorageType.FTP || prv == StorageType.SFTP) icons.set(i, R.drawable.ic_ftp);
                    else if (prv == StorageType.WEBDAV) icons.set(i, R.drawable.ic_webdav);
                    else icons.set(i, R.drawable.ic_dropbox);
                }catch(Exception ex) {}
            }
            (new TallListDialog(getActivity(), true, labels, icons, new AccountChooserListener(this, connections))).showDialog();
        }catch(Exception ex) {}
    }

    private void showSortChooser(TextView txtSortValue, View v) {
        try{
            ViewUtils.showChoicePopup(txtSortValue, R.array.settings_sortoption, new SortChooserListener(this, txtSortValue));
        }catch(Exception ex) {}
    }

    private void showFormatChooser(TextView txtFormatValue, View v) {
        try{
            ViewUtils.showChoicePopup(txtFormatValue, R.array.settings_formatoption, new FormatChooserListener(this, txtFormatValue));
        }catch(Exception ex) {}
    }


    /**
     * Static entry for activity results: forwards to the cache manager only while a settings
     * dialog is shown; otherwise, or on an exception, it returns false.
     */
    public static boolean handleActivityResult(AppCompatActivity acti, int requestCode, int resultCode, Intent data) {
        if(SettingsDialog3.active == false) return false;
        try {
            return FileOps.getCacheManager().onActivityResult(acti, requestCode, resultCode, data);
        }catch (Exception ex) {}
        return false;
    }

    /**
     * Only shows a message; the dialog stays open.
     */
    private void onCancelClick(View view) {
        ViewUtils.showMessage(getActivity(), R.string.txt_settings_cancel_msg);
    }

    public void onDialogDismissed() {
        try{
            saveDirectory();
        }catch(Exception ex) {}
    }

    /**
     * Uses the account id stored at call time, which is why AccountChooserListener sets the new id
     * first. The typed path is kept only for a non-cloud account; a cloud account or a missing
     * profile stores an empty path, and settings are saved in every branch that does not throw.
     */
    public void saveDirectory() {
        try{
            RemoteProfile con = MyApp.settings.loadProfile(getActivity(), MyApp.settings.getAccountId());
            if(con!=null) {
                if(SyncManager.isNonCloudAccount(con)){
                    EditText txtDir = (EditText) getContentView().findViewById(R.id.txt_path);
                    String path = ViewUtils.getText(txtDir);
                    MyApp.settings.setSavePath(path);
                }else MyApp.settings.setSavePath("");
            }else MyApp.settings.setSavePath("");
            MyApp.settings.save(getActivity());
        }catch(Exception ex) {}
    }

    /**
     * Shows the account row for rp: null means local memory, with the cloudplus icon and the path
     * panel hidden. Otherwise the label is rp's directory, the icon comes from getProtocolIcon,
     * and the path panel with the stored save path is shown only for a non-cloud provider; when
     * the icon view is missing the panel is hidden for any provider.
     */
    public void updateAccountView(RemoteProfile rp) {
        try{
            final TextView txtAccValue = (TextView) getContentView().findViewById(R.id.txt_account_value);
            final ImageView icAccPic = (ImageView) getContentView().findViewById(R.id.ic_account_pic);
            String value = ViewUtils.getString(getActivity(), R.string.txt_settings_local_memory);
            if(rp!=null){
                value = rp.getDirectory();
                if(icAccPic!=null){
                    final StorageType provider = rp.getProtocol();
                    int icResId = MyApp.settings.getProtocolIcon(provider);
                    icAccPic.setImageResource(icResId);
                    if(SyncManager.isNonCloudProvider(provider)){
                        ViewUtils.showView(getContentView().findViewById(R.id.panel_path_sep));
                        EditText txtCurPath = (EditText) getContentView().findViewById(R.id.txt_path);
                        String curDirectory = MyApp.settings.getSavePath();
                        ViewUtils.setEditText(txtCurPath, curDirectory);
                    }else {
                        ViewUtils.hideView(getContentView().findViewById(R.id.panel_path_sep));
                    }
                }else ViewUtils.hideView(getContentView().findViewById(R.id.panel_path_sep));
                ViewUtils.showView(icAccPic);
            }else{
                if(icAccPic!=null) icAccPic.setImageResource(R.drawable.ic_cloudplus);
                ViewUtils.showView(icAccPic);
                ViewUtils.hideView(getContentView().findViewById(R.id.panel_path_sep));
            }
            ViewUtils.setText(txtAccValue, value);
        }catch(Exception ex) {}
    }

    /**
     * Sets every control from current settings and attaches its click handler; the caption and the
     * value label of each choice open the same chooser. A missing view only skips its own setup,
     * but an exception ends binding for all later controls.
     */
    public void bindViews() {
        try {
            SwitchCompat sb1 = (SwitchCompat) getContentView().findViewById(R.id.bt_setting_autosave);
            if (sb1 != null) {
                sb1.setChecked(MyApp.settings.isAutoSave());
                sb1.setOnClickListener(v -> onFirstSwitchClicked(sb1, v));
            }

            SwitchCompat sb2 = (SwitchCompat) getContentView().findViewById(R.id.bt_setting_twobtn);
            if (sb2 != null) {
                sb2.setChecked(MyApp.settings.isTwoButton());
                sb2.setOnClickListener(v -> onSecondSwitchClicked(sb2, v));
            }

            SwitchCompat SB3 = (SwitchCompat) getContentView().findViewById(R.id.bt_setting_watermark);
            if (SB3 != null) {
                SB3.setChecked(MyApp.settings.isWatermark());
                SB3.setOnClickListener(v -> onThirdSwitchClicked(SB3, v));
            }

            final TextView txt_save_mode = (TextView) getContentView().findViewById(R.id.txt_save_mode);
            final TextView txtModeValue = (TextView) getContentView().findViewById(R.id.txt_mode_value);
            View.OnClickListener chooserModeListener = o -> showModeChooser(txtModeValue, o);
            if(txt_save_mode!=null) txt_save_mode.setOnClickListener(chooserModeListener);
            if(txtModeValue!=null) txtModeValue.setOnClickListener(chooserModeListener);
            ViewUtils.setChoiceText(getActivity(), txtModeValue, R.array.settings_saveoption, MyApp.settings.getSaveMode().getCode());

            updateAccountView(MyApp.settings.getProfile(MyApp.settings.getAccountId()));
            // Three parallel lists, built once here and captured by the click lambda: index 0 is
            // local memory with a null connection and placeholder icon, later indices are
            // profiles. Profiles added after binding do not appear until bindViews runs again.
            final List<RemoteProfile> connections = new ArrayList<RemoteProfile>();
            final List<String> labels = new ArrayList<String>();
            final List<Integer> icons = new ArrayList<Integer>();
            connections.add(null);
            labels.add(ViewUtils.getString(getActivity(), R.string.txt_settings_local_memory));
            icons.add(0);
            List<RemoteProfile> allaccounts = new ArrayList<RemoteProfile>(MyApp.settings.getProfiles());
            for(RemoteProfile con : allaccounts){
                // Only profiles with remembered login and one of the six listed protocols become
                // rows; e.g. with one remembered FTP profile and one unremembered Dropbox profile,
                // the lists hold two entries: local memory at 0 and the FTP profile at 1.
                if(con.isRememberLogin()==false) continue;
                StorageType prv = con.getProtocol();
                if(prv!=StorageType.DROPBOX && prv!=StorageType.GDRIVE && prv!=StorageType.ONEDRIVE && prv!=StorageType.FTP && prv!=StorageType.SFTP && prv!=StorageType.WEBDAV) continue;
                connections.add(con);
                String label = con.getDirectory();
                // older versions show the protocol in front of the label
                if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) label = "[" + con.getProtocol() + "] " + label;
                labels.add(label);
                // Placeholder, replaced by showAccountChooser each time the list opens.
                icons.add(0);
            }
            final TextView txtAccValue = (TextView) getContentView().findViewById(R.id.txt_account_value);
            final TextView txt_account = (TextView) getContentView().findViewById(R.id.txt_account);
            View.OnClickListener chooserAccountListener = v -> showAccountChooser(labels, connections, icons, v);
            if(txtAccValue!=null) txtAccValue.setOnClickListener(chooserAccountListener);
            if(txt_account!=null) txt_account.setOnClickListener(chooserAccountListener);

            final TextView txt_sort_order = (TextView) getContentView().findViewById(R.id.txt_sort_order);
            final TextView txtSortValue = (TextView) getContentView().findViewById(R.id.txt_sort_value);
            View.OnClickListener chooserSortListener = v -> showSortChooser(txtSortValue, v);
            if(txt_sort_order!=null) txt_sort_order.setOnClickListener(chooserSortListener);
            if(txtSortValue!=null) txtSortValue.setOnClickListener(chooserSortListener);
            // The sort label shows the AutoSaveMode code, the same value SortChooserListener
            // stores.
            ViewUtils.setChoiceText(getActivity(), txtSortValue, R.array.settings_sortoption, MyApp.settings.getAutoSaveMode().getCode());

            final TextView txt_save_format = (TextView) getContentView().findViewById(R.id.txt_save_format);
            final TextView txtFormatValue = (TextView) getContentView().findViewById(R.id.txt_format_value);
            View.OnClickListener chooserFormatListener = v -> showFormatChooser(txtFormatValue, v);
            if(txt_save_format!=null) txt_save_format.setOnClickListener(chooserFormatListener);
            if(txtFormatValue!=null) txtFormatValue.setOnClickListener(chooserFormatListener);
            ViewUtils.setChoiceText(getActivity(), txtFormatValue, R.array.settings_formatoption, MyApp.settings.getAutoSaveAfter().getCode());
        }catch(Exception ex) {}
    }
}
