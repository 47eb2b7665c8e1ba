/*
 * Shows details for one file path: its location, metadata rows and a thumbnail. The constructor
 * parses the path into a BookEntry for the location texts. It opens the path with a BookController
 * to get a name and an owner node, parses metadata from that name, and shows only the rows that
 * have values. The thumbnail comes from the controller's title path, or failing that from the
 * first image entry of the owner node, extracted to a display path; Glide loads it only when
 * SafFileUtils.isRecent accepts the path. All of this sits in one try block, so a failure keeps
 * whatever was filled so far and the dialog is still created.
 */
package com.alvario.easyview.dialog;

import app.browse.list.ItemViewHelper;

import app.catalog.SafFileUtils;
import app.catalog.FileType;
import app.catalog.BookEntry;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.book.BookItem;
import app.book.BookController;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import com.alvario.easyview.R;

import app.metadata.parser.FavorType;
import app.metadata.parser.MetadataReader;

import java.util.List;

import app.remote.StoragePaths;
import app.remote.ViewUtils;
import app.remote.ErrorLogger;

import app.theme.ThemeStyle;

public class FileDetailDialog extends BaseDialog2 {
    private static final ThemeStyle defaultTheme = ThemeStyle.DARK_FULL;

    /**
     * Notified through onCloseRequested when the dialog is cancelled.
     */
    private final CloseListener closeListener;

    public FileDetailDialog(AppCompatActivity activity, String path, final CloseListener listener) {
        // Tap-to-dismiss is off, and so is the last flag, which goes to setTrackInStack; the
        // shorter constructors default both to true.
        super(activity, R.layout.dialog_file_details, R.id.contents_dialog_button, defaultTheme, true,
                false,
                false);
        this.closeListener = listener;

        // 경로를 정리한다
        try {
            ErrorLogger.init();
            // 파일네임을 파싱한다
            BookEntry f_name = BookEntry.parse(path);
            // Falls back to an empty BookEntry so the path texts below can still be built.
            if (f_name == null)
                f_name = new BookEntry();

            // 부모경로
            View tv_physical_path = getContentView().findViewById(R.id.tv_physical_path);
            // 경로명
            View tv_path = getContentView().findViewById(R.id.tv_path);
            boolean available = false;
            // The parent text joins the entry's segments with a newline, an indent and a branch
            // mark, then passes through getRootSegment, trimText and toDisplayPath. The path text
            // is the first segment, formatted and turned into a cache key.
            ViewUtils.setTextSafe(tv_physical_path, ItemViewHelper.toDisplayPath(ViewUtils.trimText(StoragePaths.getRootSegment(activity, f_name.joinSegments("\n  └ ", false, true)))));
            ViewUtils.setTextSafe(tv_path, StoragePaths.toCacheKey(activity, ViewUtils.formatName(f_name.getFirstSegment())));

            View vTitle = getContentView().findViewById(R.id.tr_title);
            View vAuthor = getContentView().findViewById(R.id.tr_author);
            View vPublisher = getContentView().findViewById(R.id.tr_publisher);
            View vSeries = getContentView().findViewById(R.id.tr_series);
            // All four rows start hidden; each is shown below only when its metadata field is
            // non-empty.
            ViewUtils.hide(vTitle);
            ViewUtils.hide(vAuthor);
            ViewUtils.hide(vPublisher);
            ViewUtils.hide(vSeries);

            BookController comic = new BookController(false);
            comic.openPath(activity, path, -1);
            String owner = comic.getCurrentName(activity);
            String chapterName = owner;
            BookItem chapterNode = comic.getOwnerNode();
            // Metadata is parsed from the owner node's name when there is one, otherwise from the
            // current name.
            if (chapterNode != null)
                chapterName = comic.getNameOf(activity, chapterNode);

            MetadataReader mbs = new MetadataReader();
            FavorType metaInfo = mbs.parse(activity, chapterName);
            if (metaInfo != null) {
                if (!metaInfo.title.isEmpty()) {
                    ViewUtils.show(vTitle);
                    ViewUtils.setTextSafe(getContentView().findViewById(R.id.tv_book_title), metaInfo.title);
                    available = true;
                }
                if (!metaInfo.creator.isEmpty()) {
                    ViewUtils.show(vAuthor);
                    ViewUtils.setTextSafe(getContentView().findViewById(R.id.tv_author), metaInfo.creator);
                    available = true;
                }
                if (!metaInfo.publisher.isEmpty()) {
                    ViewUtils.show(vPublisher);
                    ViewUtils.setTextSafe(getContentView().findViewById(R.id.tv_publisher), metaInfo.publisher);
                    available = true;
                }
                if (!metaInfo.category.isEmpty()) {
                    ViewUtils.show(vSeries);
                    ViewUtils.setTextSafe(getContentView().findViewById(R.id.tv_series), metaInfo.category);
                    available = true;
                }
            }

            // Any shown row sets available. If no row was shown, or parse returned null, the whole
            // metadata block is hidden. Example: with only title and creator non-empty, two rows
            // show and the block stays.
            if (!available) {
                ViewUtils.hide(getContentView().findViewById(R.id.ll_metadata));
            }

            ImageView ivThumb = getContentView().findViewById(R.id.detail_thumbnail);
            if (ivThumb != null) {
                String thumb = comic.resolveTitlePath(activity);

                // thumbnail 파일이 없으면 첫번째 그림을 찾는다
                if (thumb.isEmpty() && chapterNode != null) {
                    try {
                        List<String> itemNames = chapterNode.getRenderer().getItems();
                        for (String name : itemNames) {
                            // Takes the first name, in the renderer's list order, whose FileType
                            // is IMAGE.
                            if (FileType.typeOfViewable(name) == FileType.IMAGE) {
                                thumb = name;
                                break;
                            }
                        }

                        // 그림이 있으면 선정된 그림을 임시 정보로 저장한다
                        if (!thumb.isEmpty()) {
                            // thumb becomes the extracted display path only when extractFile
                            // reports success. A failed extraction or a missing child sets it to
                            // "", and an exception during extraction leaves the entry name in
                            // thumb.
                            BookItem chapterFile = chapterNode.getChildByName(thumb);
                            String saved = "";
                            if (chapterFile != null) {
                                try {
                                    String displayPath = BookItem.getDisplayPath(activity, chapterFile);
                                    if (chapterNode.getRenderer().extractFile(activity, displayPath, thumb))
                                        saved = displayPath;
                                    thumb = saved;
                                } catch (Exception ignored) {
                                }
                            } else {
                                thumb = saved;
                            }
                        }
                    } catch (Exception ignored) {
                    }
                }

                try {
                    // 설정한다
                    if (SafFileUtils.isRecent(activity, thumb)) {
                        Glide.with(ivThumb)
                                .asBitmap()
                                .load(thumb)
                                .error(R.drawable.ic_launcher)
                                .into(new CustomTarget<Bitmap>() {
                                    @Override
                                    public void onLoadCleared(Drawable placeholder) {
                                    }

                                    @Override
                                    public void onResourceReady(Bitmap bitmap, Transition<? super Bitmap> transition) {
                                        ViewUtils.setImageBitmap(ivThumb, bitmap, "");
                                    }

                                });
                    }
                } catch (Exception ignored) {
                }
            }
        } catch (Exception ignored) {
        }

        // Made focusable before the alert dialog is created and the content attached.
        getContentView().setFocusable(true);

        // Cancelling reaches closeListener through onCloseRequested, where a null listener is
        // caught.
        setCancelAction(this::onCloseRequested)
                .createAlertDialog();
        rebuild();

        ImageButton btnBack = getContentView().findViewById(R.id.btn_back);
        // The back button is wired after rebuild() and closes through handleClose.
        if (btnBack != null) {
            btnBack.setOnClickListener(this::onBackClicked);
        }
    }

    private void onCloseRequested(DialogInterface dialog) {
        try {
            closeListener.onClose();
        } catch (Exception ignored) {
        }
    }

    private void onBackClicked(View v) {
        try {
            handleClose();
        } catch (Exception ignored) {
        }
    }

    /**
     * Concrete with an empty onClose, so callers override it only when they need the notification.
     */
    public static class CloseListener {
        public void onClose() {
        }

    }

}
