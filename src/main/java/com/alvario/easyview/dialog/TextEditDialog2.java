/*
 * Lets the user edit a text for a given file path, showing the file name and its display folder
 * above a TextInputEditText. OK saves the text in ArchiveCache under BookController.lastPath and
 * passes it to TextEditListener.onConfirm. Cancel and back-cancel remove that cache entry and call
 * onCancel. A static currentDialog reference lets a new instance close the previous one, both at
 * construction and again when shown, and it is cleared on dismiss. On show the input gets focus
 * and the soft keyboard. On dismiss it hides the keyboard and sets two static flags on the viewer
 * activities.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

import app.archive.ArchiveCache;
import app.book.BookController;
import app.catalog.BookEntry;
import app.catalog.FileType;
import app.remote.StoragePaths;
import app.remote.ViewUtils;

import com.alvario.easyview.R;
import com.alvario.easyview.actViewImage;
import com.alvario.easyview.actViewText;
import com.google.android.material.textfield.TextInputEditText;

/**
 * 텍스트 편집 다이얼로그 클래스입니다.
 * - TextInputEditText 입력 지원
 * - 확인/취소 콜백 제공
 */
public class TextEditDialog2 extends BaseDialog2 {
    private static final app.theme.ThemeStyle theme = app.theme.ThemeStyle.DARK;
    private final TextEditListener listener;
    /**
     * Shared by all instances; it points at the dialog registered in the most recent onShow, or
     * null after a dismiss.
     */
    private static TextEditDialog2 currentDialog = null;

    /**
     * 텍스트 편집 callback 입니다.
     */
    public static abstract class TextEditListener {
        public abstract void onConfirm(String text);
        public void onCancel() {}
    }

    // 멤버 변수
    private TextInputEditText textInput = null;
    /**
     * A final self-reference read through getSelf by the lifecycle callback.
     */
    private final TextEditDialog2 self = this;

    /**
     * 생성자
     */
    public TextEditDialog2(AppCompatActivity activity, String filePath, String text, TextEditListener listener) {
        super(activity, R.layout.dialog_text_edit, 0, theme, true, true, false);
        this.listener = listener;
        
        try {
            // 기존 다이얼로그 정리
            if (currentDialog != null) { currentDialog.handleClose(); }
            currentDialog = null;
        } catch (Exception ignored) { }
        
        String folderName = StoragePaths.toDisplayPath(activity, ViewUtils.getFolderOf(filePath));
        String fileName = ViewUtils.getFileNameOf(filePath);
        // The path handed to onOk defaults to the full path. When it parses as a BookEntry, only
        // the entry's first segment is passed on.
        String returnFilePath = filePath;
        BookEntry pathEntry = BookEntry.parse(filePath);
        if (pathEntry != null) {
            returnFilePath = pathEntry.getFirstSegment();
        }

        BookEntry bookEntry = BookEntry.parse(fileName);
        if (bookEntry != null) {
            fileName = bookEntry.joinSegmentsWith("/", true, false, true);
            // If the joined name is not a zip or epub name, the entry is re-parsed from the full
            // path. The shown folder and file name then come from that nested path instead.
            if (!FileType.isZipOrEpubName(fileName)) {
                // 압축 파일 내부 경로 기준으로 다시 표시
                bookEntry.reparse(filePath);
                String nestedPath = bookEntry.joinSegmentsWith("/", false, true, true);
                folderName = StoragePaths.toDisplayPath(activity, ViewUtils.getFolderOf(nestedPath));
                fileName = ViewUtils.getFileNameOf(nestedPath);
            }
        }

        ViewUtils.setText(this.getContentView().findViewById(R.id.txtFileName), fileName);
        ViewUtils.setText(this.getContentView().findViewById(R.id.txtCached), folderName);

        // TextInputEditText 초기화
        textInput = this.getContentView().findViewById(R.id.edtTextEdit);

        final TextEditDialog2 fthis = this;
        final String sReturnFilePath = returnFilePath;
        // OK receives the path fixed above, not whatever BookController.lastPath holds at click
        // time.
        setPositiveButton(android.R.string.ok, (dlg, id) -> fthis.onOk(sReturnFilePath, dlg, id))
                .setNegativeButton(android.R.string.cancel, (dlg, id) -> fthis.onCancel(dlg, id))
                .setOnCancelListener(d -> fthis.onDismiss(d))
                .createAlertDialog();

        // 다이얼로그 재구성
        rebuild();

        addLifecycle(new EasyDialog.DialogCallback() {
            @Override
            public void onShow() {
                try {
                    // A dialog registered after this one was constructed is closed here too, so
                    // only the newly shown instance stays registered.
                    if (TextEditDialog2.getCurrent() != null) {
                        TextEditDialog2.getCurrent().handleClose();
                    }
                    TextEditDialog2.setCurrent(null);
                } catch (Exception ignored) { }
                try {
                    // 현재 다이얼로그로 등록
                    TextEditDialog2.setCurrent(TextEditDialog2.getSelf(TextEditDialog2.this));
                    if (TextEditDialog2.getTextInput(TextEditDialog2.this) != null) { TextEditDialog2.getTextInput(TextEditDialog2.this).setSelected(true); }
                    if (TextEditDialog2.getTextInput(TextEditDialog2.this) != null) { TextEditDialog2.getTextInput(TextEditDialog2.this).requestFocus(); }
                    if (TextEditDialog2.getTextInput(TextEditDialog2.this) != null) {
                        // The keyboard is shown only if the focus request succeeds.
                        if (TextEditDialog2.getTextInput(TextEditDialog2.this).requestFocus()) {
                            ViewUtils.showKeyboard(TextEditDialog2.getTextInput(TextEditDialog2.this).getContext(), TextEditDialog2.getTextInput(TextEditDialog2.this));
                        }
                    }
                } catch (Exception ignored) { }
            }
            @Override
            public void onDismiss() {
                try {
                    // These static flags are set on every dismiss, whichever button closed the
                    // dialog.
                    actViewText.ttsAutoResume = true;
                    actViewImage.sAutoHideOnStop = true;
                    if (TextEditDialog2.getTextInput(TextEditDialog2.this) != null) {
                        TextEditDialog2.getTextInput(TextEditDialog2.this).clearFocus(); 
                        ViewUtils.hideKeyboard(TextEditDialog2.getTextInput(TextEditDialog2.this)); 
                    }
                    TextEditDialog2.setCurrent(null);
                } catch (Exception ignored) { }
            }
        });
    }

    /**
     * A null getText() is saved as an empty string. The cache key is lastPath. It falls back to
     * filePath only when lastPath is empty, e.g. lastPath "" with filePath "/a/b.zip" stores under
     * "/a/b.zip" and leaves lastPath set to it. The dialog closes even when the listener or input
     * is null.
     */
    private void onOk(String filePath, DialogInterface dlg, int id) {
        try {
            if (this.textInput != null && this.listener != null) {
                String text = "";
                if (this.textInput.getText() != null) {
                    text = this.textInput.getText().toString();
                }

                if (BookController.lastPath.isEmpty()) {
                    BookController.lastPath = filePath;
                }
                ArchiveCache.save(BookController.lastPath, text);
                this.listener.onConfirm(text);
            }

            handleClose();
        } catch (Exception ignored) { }
    }

    /**
     * The cache entry is removed only when a listener exists; the dialog closes either way.
     */
    private void onCancel(DialogInterface dlg, int id) {
        try {
            if (this.listener != null) {
                ArchiveCache.remove(BookController.lastPath);
                this.listener.onCancel();
            }
            handleClose();
        } catch (Exception ignored) { }
    }

    static TextInputEditText getTextInput(TextEditDialog2 data) { return data.textInput; }
    static TextEditDialog2 getSelf(TextEditDialog2 data) { return data.self; }
    /**
     * Static get/set pair for the single registered dialog, used by the lifecycle callback.
     */
    static TextEditDialog2 getCurrent() { return currentDialog; }
    static void setCurrent(TextEditDialog2 data) { currentDialog = data; }


    /**
     * Wired to the cancel listener, for example the back button, and behaves exactly like the
     * Cancel button.
     */
    private void onDismiss(DialogInterface dialog) {
        try {
            if (this.listener != null) {
                ArchiveCache.remove(BookController.lastPath);
                this.listener.onCancel();
            }
            handleClose();
        } catch (Exception ignored) { }
    }
}
