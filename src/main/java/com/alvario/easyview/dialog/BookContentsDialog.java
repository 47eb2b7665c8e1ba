/*
 * Shows a dialog that lets the reader browse a book through three tabs: a table of contents list,
 * a spine list and a folder tree of an archive. It hands a chosen path back to a ContentsCallback.
 * The constructor builds all three adapters, decides which tabs are enabled from the file types,
 * and onShown opens the remembered tab. Each show method swaps the visible views and, while its
 * list is still null, loads it from the Book through taskRunner; the loader posts a
 * ContentsCommand to a main-looper Handler, whose handleMessage fills the adapter, selects the
 * open file and scrolls to it. A Timer and the scroll listeners share hideAt to show a progress
 * view while scrolling and hide it about four seconds later.
 */
package com.alvario.easyview.dialog;

import app.catalog.BookEntry;
import app.catalog.FileType;

import app.listitem.ListItemCallbacks;
import app.listitem.ListItemHolder;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.download.BackgroundTask;
import app.download.ThreadUtils;
import app.theme.ThemeStyle;
import app.remote.ViewUtils;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.ezview.ReaderView;
import com.alvario.easyview.recyclerview.FileListManager;
import com.alvario.easyview.recyclerview.FontListItemData;
import com.alvario.easyview.recyclerview.PathItem;
import com.alvario.easyview.recyclerview.PathItemDelegate;
import com.alvario.easyview.recyclerview.PathItemDelegate.PathViewHolder;
import com.alvario.easyview.recyclerview.ReaderListController;
import com.alvario.easyview.recyclerview.ThumbnailItemDelegate;
import com.alvario.easyview.recyclerview.ThumbnailItemDelegate.ThumbnailViewHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

// 책 목차를 보여주는 다이얼로그
public class BookContentsDialog extends BaseDialog {

	/**
	 * Theme passed to the base dialog by the constructor for every instance.
	 */
	private static final ThemeStyle theme3 = ThemeStyle.DARK;

	/**
	 * Static, so the last TOC-or-spine choice is shared by every instance in the process and a new
	 * dialog reopens on the same list tab unless ZIP mode takes over.
	 */
	private static boolean spineSelected = false;	//spine list 선택 여부

	/**
	 * Decides which adapter toggleList, the scroll buttons and onShown act on. The constructor
	 * sets it from its argument only when the ZIP tab is enabled, and forces it on when the book
	 * has no TOC.
	 */
	private boolean zipMode = false;	// ZIP mode 여부

	/**
	 * Source of the file name, file types and the three path lists; the dialog only reads it.
	 */
	private final Book book;	//e-book

	/**
	 * May be null; every use is guarded, so a null callback leaves the dialog display-only.
	 */
	private final ContentsCallback callback;

	/**
	 * Lets the anonymous listeners and the Handler lambda pass this dialog to callbacks, where a
	 * plain this would name the listener.
	 */
	private final BookContentsDialog self = this;

	/**
	 * Path of the open file, used to select and scroll to its row in each list.
	 */
	private final String fileName;

	/**
	 * Null means not loaded yet: the show methods start a load only while their list is null, and
	 * the loaders replace a null result with an empty list, so each list loads once after a
	 * successful call.
	 */
	private List tocList = null;
	private List spineList = null;
	/**
	 * Assigned in the constructor from the Book's folder list, so showZip loads again only if that
	 * conversion gave null.
	 */
	private List zipFolders = null;
	/**
	 * All three adapters are built in the constructor; TOC and spine start empty and are filled by
	 * handleMessage.
	 */
	private final ReaderListController tocAdapter;
	private final ReaderListController spineAdapter;
	private final FileListManager zipAdapter;

	/**
	 * Looked up after the adapters are built, so the scroll listeners and the timer reach it
	 * through this field at run time.
	 */
	private ViewGroup progressView = null;

	/**
	 * Time in milliseconds at which the progress view should hide; 0 means no hide is pending.
	 * Scroll listeners write it on the UI thread, and the timer thread reads and resets it.
	 */
	private long hideAt = 0;
	/**
	 * Fires every 200 ms from construction until onDismissed cancels it.
	 */
	private Timer hideTimer = null;

	private Handler handler = null;

	/**
	 * Runs the list loaders off the calling thread; cancelled on dismiss.
	 */
	private final BackgroundTask taskRunner = new BackgroundTask();

	/**
	 * True rotates the toggle button by 180 degrees and makes toggleList expand or refresh; false
	 * makes it only notify. Starts true.
	 */
	boolean arrowUp = true;

	/**
	 * Tab click handler; the view argument is not used.
	 */
	private void onSpineSelected(AppCompatActivity activity, View v) {

		showSpine(activity);
	}

	private void loadSpineList( ) {

		// Runs on taskRunner, so the list reaches the adapter through a message to the main-looper
		// handler rather than directly.
		try {
			if (callback != null) {
				callback.onLoadStart();
			}

			spineList = book.getSpineList_String( );

			// An empty list, not null, marks the spine as loaded so showSpine schedules no further
			// load.
			if( spineList == null ) {
				spineList = new ArrayList();
			}

			sendCommand(ContentsCommand.CMD_SHOW_LIST_SPINE);		//spine 목록을 화면에 설정하는 메시지

		} catch (Exception e) {
			;
		} finally {
			// In finally, so onLoadEnd runs whether the book call succeeded, threw, or the message
			// failed to post.
			if (callback != null) {
				callback.onLoadEnd();
			}
		}
	}

	/**
	 * Same flow as loadSpineList, for the TOC list and the CMD_SHOW_LIST_TOC command.
	 */
	private void loadTocList( ) {

		try {
			if (callback != null) {
				callback.onLoadStart();
			}

			tocList = book.getTocList_String( );

			if( tocList == null ) {
				tocList = new ArrayList();
			}

			sendCommand(ContentsCommand.CMD_SHOW_LIST_TOC);		//TOC 목록을 화면에 설정하는 메시지
		} catch (Exception e) {
			;
		} finally {
			if (callback != null) {
				callback.onLoadEnd();
			}
		}
	}

	/**
	 * Like the other loaders, but the folder strings go through ViewUtils.toPathList before they
	 * are stored in zipFolders.
	 */
	private void loadZipList( ) {

		try {
			if (callback != null) {
				callback.onLoadStart();
			}

			List<String> folders = book.getFolderListLast( );
			if (folders == null) folders = new ArrayList();

			zipFolders = ViewUtils.toPathList(folders);

			sendCommand(ContentsCommand.CMD_SHOW_LIST_ZIP);	//ZIP 목록을 화면에 설정하는 메시지
		} catch (Exception e) {
			;
		} finally {
			if (callback != null) {
				callback.onLoadEnd();
			}
		}
	}

	/**
	 * Shows only the spine view of the three; the static flag makes later dialogs open on this
	 * tab. If the list is already loaded, nothing is posted and the adapter keeps its rows.
	 */
	private void showSpine(AppCompatActivity activity) {

		zipMode = false;
		spineSelected = true;

		ViewUtils.hideView(getContentView().findViewById(R.id.recyclerView_zip_toc));
		ViewUtils.hideView(getContentView().findViewById(R.id.listView_toc));
		ViewUtils.showView(getContentView().findViewById(R.id.listView_spine));

		// A list that loaded empty counts as loaded, so an empty spine is not fetched again.
		if (spineList == null) {
			if( callback != null ) {
				callback.onLoadStart();
			}

			taskRunner.execute(this::loadSpineList);
		}
	}

	/**
	 * Mirror of showSpine for the TOC list; clearing spineSelected makes later dialogs open on the
	 * TOC tab.
	 */
	private void showToc(AppCompatActivity activity) {

		zipMode = false;
		spineSelected = false;

		ViewUtils.hideView(getContentView().findViewById(R.id.recyclerView_zip_toc));
		ViewUtils.showView(getContentView().findViewById(R.id.listView_toc));
		ViewUtils.hideView(getContentView().findViewById(R.id.listView_spine));

		if (tocList == null) {
			if (callback != null) {
				callback.onLoadStart();
			}

			taskRunner.execute(this::loadTocList);
		}
	}

	/**
	 * Leaves spineSelected as it was, so the remembered list tab survives a visit to the ZIP tab.
	 */
	private void showZip(AppCompatActivity activity) {

		zipMode = true;

		ViewUtils.showView(getContentView().findViewById(R.id.recyclerView_zip_toc));
		ViewUtils.hideView(getContentView().findViewById(R.id.listView_toc));
		ViewUtils.hideView(getContentView().findViewById(R.id.listView_spine));

		if (zipFolders == null) {
			if( callback != null ) {
				callback.onLoadStart();
			}

			taskRunner.execute(this::loadZipList);
		}
	}

	/**
	 * Finds the open file's row in the tree: first with indexOfPath, then with getIndexOfPath. If
	 * both give a negative index, it asks the adapter to select the path and reads back the
	 * selected position. That index becomes the selection and the tree scrolls there; any
	 * exception leaves the position unchanged.
	 */
	private void restorePosition( ) {

		try {
			int index = zipAdapter.indexOfPath(fileName);

			if (index < 0) {
				index = zipAdapter.getIndexOfPath(fileName);
			}

			if( index < 0 ) {
				zipAdapter.selectPath(fileName);
				index = zipAdapter.getSelectedPosition();
			}

			zipAdapter.setSelectedPosition(index);
			zipAdapter.scrollTo(zipAdapter.getSelectedPosition());
		} catch (Exception e) {
			;
		}
	}

	/**
	 * Posts a bare message whose what is the command's ordinal, and handleMessage decodes it.
	 * Loader threads can call this because the handler is bound to the main looper.
	 */
	private void sendCommand(ContentsCommand command) {

		Handler handler = ensureHandler();

		ViewUtils.sendMessage(handler, command.getCode());
	}

    private void setArrowUp(boolean value) {

        arrowUp = value;

        // A value of true gives 180 degrees and false gives 0; a missing button is ignored.
        float direction = (isArrowUp() ? 180 : 0);
        try {
            ImageButton button = contentView.findViewById(R.id.button_toggle);
            button.setRotation(direction);
        } catch( Exception e ) {
            ;
        }
    }

    /**
     * Applies the arrow state to the current view. In ZIP mode, up expands every tree node and
     * down only notifies the adapter. In list mode, up calls refreshAdapter and down calls
     * notifyData on the TOC or spine adapter picked by spineSelected.
     */
    private void toggleList(AppCompatActivity activity) {

        try {
            if (zipMode) {
                if (isArrowUp()) {
                    zipAdapter.expandAll();
                } else {
                    zipAdapter.notifyAdapter();
                }
            } else {
                if (isArrowUp()) {
                    getAdapter(spineSelected).refreshAdapter();
                } else {
                    getAdapter(spineSelected).notifyData();
                }
            }
        } catch (Exception e) {
            ;
        }
    }

    // spine 목록 또는 목차(TOC) 목록의 adapter를 만듦
    private ReaderListController createListAdapter(AppCompatActivity activity, boolean bySpine, List paths) {

        // One method serves both lists; bySpine selects the RecyclerView and the item listener.
        int resId = (bySpine ? R.id.listView_spine : R.id.listView_toc);	// spine list or toc list
        ReaderListController adapter;

        ListItemCallbacks.SelectionListener callbacks = createItemListener(activity, bySpine);

        RecyclerView listView = contentView.findViewById(resId);

        adapter = new ReaderListController(
                paths,
                listView,
                R.layout.list_item_thumbnail,
                Collections.singletonList(new PathItemDelegate(R.layout.list_item_thumbnail)),
                callbacks
        );

        adapter.refresh( );
        adapter.refreshAdapter( );

        // The selection is reset to -1 before the row for fileName is selected.
        adapter.setSelectedIndex(-1);
        adapter.selectPath(fileName);

        adapter.getSelectedIndex();

        // Every scroll state change, including the change back to idle, moves hideAt 4000 ms ahead
        // and shows the progress view. For example, a change at t=10000 sets hideAt=14000, and the
        // first timer tick at or after 14000 hides it.
        adapter.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                hideAt = System.currentTimeMillis() + 4000;

                ViewUtils.showView(progressView);
            }
        });

        return adapter;
    }

    /**
     * Builds the ZIP folder tree adapter. Its listener renders captions, handles the expand icon
     * and long presses, and keeps icon angles in step when nodes expand or collapse.
     */
    private FileListManager createTreeAdapter(AppCompatActivity activity, List paths) {

        ListItemCallbacks.SelectionListener callbacks = new ListItemCallbacks.SelectionListener() {

            @Override
            public AppCompatActivity getActivity() {
                return activity;
            }

            @Override
            public void onBind(RecyclerView.ViewHolder holder, int position, ListItemHolder data) {

                // Binding with a null holder is skipped.
                if (holder == null) return;

                try {
                    ThumbnailViewHolder h = (ThumbnailViewHolder) holder;

                    try {
                        // Background colour errors are swallowed so the caption still binds.
                        boolean isDark = isLightStatusBar();
                        boolean isWhite = hasWhiteBackground();
                        EasyDialog.applyBackgroundColor(activity, h.getContainer(), isDark, isWhite);
                    } catch (Exception ignored) {
                    }

                    // A folder node's caption is the joined names of its children.
                    if (!data.getChildren().isEmpty()) {

                        String text = ViewUtils.joinPaths(data.getChildren().stream().map(c -> ((FontListItemData) c.getData()).name).collect(java.util.stream.Collectors.toList()));

						ViewUtils.setTextSafe(h.getCaption(), text);

                        // tree node

                    } else {
                        // leaf node

                        ListItemHolder parent = data.getParent();

                        // Example: parent "Comics" gives the prefix "Comics\t" of length 7, so
                        // child "Comics\tVol1\tch2" becomes "Vol1\tch2" and then "Vol1/ch2". A
                        // name without the prefix leaves the caption untouched.
                        if (parent != null) {

                            FontListItemData parentData = (FontListItemData)parent.getData();
                            String prefix = parentData.name + "\t";

                            FontListItemData itemData = (FontListItemData)data.getData();

                            String name = itemData.name;

                            if( name.startsWith(prefix)) {
                                name = ViewUtils.substringFrom(name, prefix.length());
                                name = name.replace("\t", "/").trim();

								ViewUtils.setTextSafe(h.getCaption(), name);
                            }
                        }
                    }

                    if (h.getIconView() != null) {

                        // Tapping the icon of a folder node passes the node to
                        // zipAdapter.updateItem, then sets the icon to 180 if data.isExpanded()
                        // and to 0 otherwise. Taps on leaf nodes do nothing.
                        h.getIconView().setOnClickListener(view -> {
                            // toggle node
                            if (!data.isLeaf()) {
                                zipAdapter.updateItem(data);

                                View iconView = h.getIconView();

                                // rotate icon only
                                if (iconView != null) {
                                    float direction = (data.isExpanded() ? 180 : 0);
                                    iconView.setRotation(direction);
                                    iconView.animate().rotation(direction).start();
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    ;
                }
            }

            @Override
            public boolean onItemLongClick(View view, ListItemHolder data, RecyclerView.ViewHolder holder ) {

                // On a long press, a name that parses as a BookEntry gets page floor -6 and is
                // sent in its string form; otherwise the raw name is sent. The dialog closes only
                // when the callback returns true.
                try {
                    if (callback != null) {

                        FontListItemData f = (FontListItemData)data.getData();

                        BookEntry entry = BookEntry.parse(f.name);

                        String path = f.name;

                        if( entry != null ) {
                            entry.setPageFloor(-6);
                            path = entry.toString();
                        }

                        if (callback.onItemLongClick(self, path)) {
                            dismiss2();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    ;
                }

                return false;
            }

            // Keeps the icon angle in step when the adapter expands or collapses a node itself.
            @Override
            public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder holder) {
                try {
                    View view = ((ThumbnailViewHolder) holder).getIconView();
                    float direction = (expanded ? 180 : 0);
                    view.setRotation(direction);
                } catch (Exception ignore) {
                }
            }
        };

        // No initial data is passed to the adapter; rows come from addFiles below.
        RecyclerView listView = getContentView().findViewById(R.id.recyclerView_zip_toc);

        FileListManager adapter = new FileListManager(
                null,
                listView,
                Collections.singletonList(new ThumbnailItemDelegate(R.layout.list_item_thumbnail)),
                callbacks
        );
        // Sets tree mode with no animation and no filter. The paths are then added, every node is
        // expanded, and the open file's row is located before the first refresh.
        adapter.setTreeMode(true);
        adapter.setAnimateEnabled(false);
        adapter.setFilterActive(false);

        adapter.addFiles(paths, true);
        adapter.expandAll();
        restorePosition();
        adapter.requestRefresh();

        ViewUtils.hideView(progressView);

        adapter.getRecyclerView().addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

                hideAt = System.currentTimeMillis() + 4000;

                ViewUtils.showView(progressView);
            }
        });

        return adapter;
    }

    /**
     * Listener shared by the TOC and spine lists; bySpine picks which adapter an icon tap updates.
     */
    private ListItemCallbacks.SelectionListener createItemListener(AppCompatActivity activity, boolean bySpine) {

        return new ListItemCallbacks.SelectionListener() {

            @Override
            public AppCompatActivity getActivity() {
                return activity;
            }

            @Override
            public void onBind(RecyclerView.ViewHolder holder, int position, ListItemHolder data) {

                if (holder == null) return;

                try {
                    PathViewHolder h = (PathViewHolder) holder;

                    try {
                        applyStyle(getActivity(), h.getContainer());
                    } catch (Exception ignore) {
                    }

                    // Lets the callback write extra text for the row from its path; on failure the
                    // row is left without it.
                    try {
                        if (callback != null) {
                            PathItem item = (PathItem) data.getData();

                            callback.decorateItem(h.getExtraText(), item.path);
                        }
                    } catch (Exception ignore) {
                    }

                    // On a non-leaf row, tapping the icon marks that row as selected in its
                    // adapter and rotates the icon by its expanded state.
                    h.getIconView().setOnClickListener(view -> {
                        // toggle node
                        if (!data.isLeaf()) {
                            ReaderListController adapter = getAdapter(bySpine);
                            if (adapter != null) {
                                adapter.setSelectedItem(data);

								View iconView = ((PathViewHolder) holder).getIconView();

								// rotate icon only
								float direction = (data.isExpanded() ? 180 : 0);
								iconView.setRotation(direction);
								iconView.animate().rotation(direction).start();

                            }
                        }
                    });
                } catch (Exception e) {
                    ;
                }
            }

            @Override
            public void onExpandChanged(boolean expanded, RecyclerView.ViewHolder holder) {

				// Sets the angle at once, without animation: 180 when expanded, 0 when collapsed.
				View iconView = ((PathViewHolder) holder).getIconView();

				// rotate icon only
				float direction = (expanded ? 180 : 0);
				iconView.setRotation(direction);
            }

            // A long press on a TOC or spine row is reported through callback.onItemClick with the
            // row's path; a true result closes the dialog.
            @Override
            public boolean onItemLongClick(View view, ListItemHolder data, RecyclerView.ViewHolder holder) {

                try {
                    if (callback != null) {
                        PathItem item = (PathItem) data.getData();

                        if (callback.onItemClick(self, item.path)) {
                            dismiss2();
                            return true;
                        }
                    }
                } catch (Exception e) {
                    ;
                }

                return false;
            }
        };
    }

    /**
     * True gives the spine adapter, false the TOC adapter.
     */
    private ReaderListController getAdapter( boolean bySpine ) {

        return (bySpine ? spineAdapter : tocAdapter);
    }

    private boolean isArrowUp() {

        return arrowUp;
    }

    /**
     * Runs on the main thread through the handler from ensureHandler. Each message registers that
     * handler in the app settings again, then decodes what into a ContentsCommand. For TOC and
     * spine it replaces the adapter's paths, clears and reselects the open file, scrolls to it and
     * reapplies the arrow state. For ZIP it adds the folders to the tree, reapplies the arrow
     * state, restores the position and refreshes. Returns true when a case handled the message.
     */
    private boolean handleMessage(Message msg) {

        try {
            Message copy = new Message();
            copy.copyFrom(msg);

            MyApp.settings.setMessageHandler(ensureHandler());

            ReaderListController adapter;

            // fromCode never returns null; an unknown code is treated as TOC.
            ContentsCommand command = ContentsCommand.fromCode(copy.what);

            switch (command) {
                case CMD_SHOW_LIST_TOC:
                    adapter = tocAdapter;

                    adapter.setPaths(tocList, false);
                    adapter.updateAdapter( );

                    adapter.setSelectedIndex(-1);	//선택된 list item이 없는 상태로 설정
                    adapter.selectPath(fileName);	//현재 열려있는 파일에 해당하는 Item을 선택된 list item으로 설정

                    adapter.scrollTo(adapter.getSelectedIndex());	//선택된 list item의 위치로 스크롤

                    // Reapplies the current arrow rotation and list state to the freshly loaded
                    // rows.
                    setArrowUp(isArrowUp());

                    toggleList( getActivity() );

                    return true;
                case CMD_SHOW_LIST_SPINE:
                    adapter = spineAdapter;
                    adapter.setPaths(spineList,false);

                    adapter.updateAdapter( );

                    adapter.setSelectedIndex(-1);

                    adapter.selectPath(fileName);

                    adapter.scrollTo(adapter.getSelectedIndex());

                    setArrowUp(isArrowUp());

                    toggleList(getActivity());

                    return true;
                case CMD_SHOW_LIST_ZIP:
                    zipAdapter.addFiles(zipFolders, true);

                    setArrowUp(isArrowUp());

                    toggleList(getActivity());

                    // The position is restored after the rows are added and before the refresh, in
                    // the same order as createTreeAdapter.
                    restorePosition();

                    zipAdapter.requestRefresh();

                    return true;
                default:
                    ;
            }
        } catch (Exception e) {
            ;
        }

        return false;
    }

    /**
     * Creates the handler once, on the main looper, so messages posted from any thread are handled
     * on the UI thread; later calls return the same instance.
     */
    private Handler ensureHandler() {

		if( handler == null ) {
			handler = new Handler(Looper.getMainLooper(), msg -> {
				return self.handleMessage(msg);
			});
		}

		return handler;
	}

    public BookContentsDialog(
            AppCompatActivity activity,
            boolean zipMode_,
            Book book_,
            ContentsCallback callback_) {

        // The base constructor supplies contentView, which every findViewById below relies on.
        super(activity, R.layout.dialog_book_contents, 2131297337, BookContentsDialog.theme3, true);

        book = book_;
        fileName = book_.getFileName();
        callback = callback_;

        FileType nameType = FileType.typeOfName(fileName);
        FileType rootType = ReaderView.getFileType();

        // hasToc holds when either the running reader's file type or the file name's type is EPUB
        // or PDF. For example, name type PDF with root type ZIP gives hasToc true and zipEnabled
        // true, while name type EPUB with root type EPUB gives hasToc true and zipEnabled false. A
        // book without a TOC always has the ZIP tab enabled.
        boolean hasToc = ((rootType == FileType.EPUB || rootType == FileType.PDF ) ||
                (nameType== FileType.EPUB|| nameType== FileType.PDF ));

        boolean zipEnabled = (hasToc == false ) || book_.getRootFileType()== FileType.ZIP;

        // A requested ZIP mode is honoured only when the ZIP tab is enabled.
        if( zipMode_ && zipEnabled ) {
            zipMode = true;
        }

        ImageButton button = contentView.findViewById(R.id.button_close);
        if( button != null ) {
            button.setOnClickListener(
                    view -> onCloseClick(view)
            );
        }

        // Fills the tree before the dialog is shown, and a null folder list becomes an empty tree.
        // Setting zipFolders in the same expression lets showZip skip reloading.
        List<String> zipList = book_.getFolderListLast();
        List<String> children = (zipList == null ? new ArrayList() : zipList);
        zipAdapter = createTreeAdapter(activity, zipFolders = ViewUtils.toPathList(children));

        // Both start empty and are filled by handleMessage after loading.
        tocAdapter = createListAdapter(activity, false, new ArrayList());
        spineAdapter = createListAdapter(activity, true, new ArrayList());

        // Created before any loader can post to it.
        ensureHandler();

        try {
            button = contentView.findViewById(R.id.button_toggle);
            if (button != null) {
                setArrowUp(isArrowUp());

                button.setOnClickListener(
                        view -> onToggleClick(activity, view)
                );
            }
		} catch ( Exception ignore ) {}

        button = contentView.findViewById(R.id.button_expand_all);
        if( button != null ) {
            button.setOnClickListener(
                    view -> onExpandAllClick(view)
            );

            ViewUtils.setTooltip(button, R.string.tooltip_expand_all_toc);
        }

        button = contentView.findViewById(R.id.button_collapse_all);
        if( button != null ) {
            button.setOnClickListener(
                    view -> onCollapseAllClick(view)
            );

            ViewUtils.setTooltip(button, R.string.tooltip_collapse_all_toc);
        }

        // The ZIP tab is enabled here and again below; its click listener is set only if the view
        // exists.
        RadioButton tab = contentView.findViewById(R.id.radiobutton_zip_contents);
        if( tab != null ) {
            ViewUtils.setEnabledState(tab, zipEnabled);

            tab.setOnClickListener(
                    view -> onZipSelected(activity, view)
            );
        }

        tab = contentView.findViewById(R.id.radiobutton_toc);
        if( tab != null ) {
            tab.setOnClickListener(
                    view -> onTocSelected(activity, view)
            );
        }

        tab = contentView.findViewById(R.id.radiobutton_spine);
        if( tab != null ) {
            tab.setOnClickListener(
                    view -> onSpineSelected(activity, view)
            );
        }

        // Final enablement: the ZIP tab follows zipEnabled, and the TOC and spine tabs follow
        // hasToc.
        tab = contentView.findViewById(R.id.radiobutton_zip_contents);
        ViewUtils.setEnabledState(tab,zipEnabled);
        tab = contentView.findViewById(R.id.radiobutton_toc);
        ViewUtils.setEnabledState(tab, hasToc);
        tab = contentView.findViewById(R.id.radiobutton_spine);
        ViewUtils.setEnabledState(tab, hasToc);

        // Without a TOC the list tabs are disabled, so ZIP mode is forced even if the caller asked
        // otherwise.
        if( hasToc == false ) {
            zipMode = true;
        }

        // Checks the radio button matching the tab that onShown will open.
        if( zipMode ) {
            ViewUtils.setChecked(tab=contentView.findViewById(R.id.radiobutton_zip_contents), true);
        } else {
            if( spineSelected ) {
                ViewUtils.setChecked(tab = contentView.findViewById(R.id.radiobutton_spine), true);
            } else {
                ViewUtils.setChecked(tab = contentView.findViewById(R.id.radiobutton_toc), true);
            }
        }

        // Starts after 200 ms and repeats every 200 ms on the Timer's own thread. Work happens
        // only while hideAt is positive; once that time has passed, it resets hideAt to 0 and
        // hides the progress view on the UI thread.
        hideTimer = new Timer();
        hideTimer.schedule(new TimerTask() {

            private void hideProgress( ) {

                ViewUtils.hideView(progressView);
            }

            @Override
            public void run() {

                try {
                    if (hideAt > 0) {
                        if (System.currentTimeMillis() >= hideAt) {
                            hideAt = 0;

                            ThreadUtils.runOnUi(activity, this::hideProgress);
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        }, 200, 200);

        // Hidden at start; only a scroll shows it.
        progressView = contentView.findViewById(R.id.container_progress);
        ViewUtils.hideView(progressView);

        // On dismiss, clears hideAt, cancels queued loads and the timer, and never quits the main
        // looper. On show, opens the tab chosen in the constructor.
        listener = new DialogCallback() {
            @Override
            public void onDismissed() {

                hideAt = 0;

                try {
                    taskRunner.cancelNow();
                } catch (Exception ignore) {
                }

                try {
                    if (hideTimer != null) {
                        hideTimer.cancel();
                    }
                } catch (Exception ignore) {
                }

                try {
                    if (handler != null) {
                        if (handler.getLooper() != Looper.getMainLooper())
                        handler.getLooper().quit();
                    }
                } catch (Exception ignore) {
                }
            }

            @Override
            public void onShown() {
                try {
                    if (zipMode) {

                        showZip(activity);
                        // restorePosition runs again after showZip so the tree scrolls to the open
                        // file each time the dialog is shown.
                        restorePosition();
                    } else {
                        if( spineSelected ) {
                            showSpine(activity);
                        } else {
                            showToc(activity);
                        }
                    }
                } catch (Exception ignore) {
                }
            }
        };
    }

    private void onCloseClick(View view) {

        try {
            dismiss2();
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Flips the arrow first so toggleList reads the new state.
     */
    private void onToggleClick(AppCompatActivity activity, View view) {

        try {
            setArrowUp(!isArrowUp());

            toggleList(activity);
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Scrolls the current list or tree to its first row, through both the adapter and the
     * RecyclerView.
     */
    private void onExpandAllClick(View view) {

        try {
            if (zipMode) {
                zipAdapter.scrollTo(0);
                zipAdapter.getRecyclerView().scrollToPosition(0);
            } else {
                getAdapter(spineSelected)
						.scrollTo(0);
				getAdapter(spineSelected)
						.getRecyclerView()
						.scrollToPosition(0);
            }
        } catch (Exception e) {
            ;
        }
    }

    /**
     * Scrolls the current list or tree to the index equal to its item count.
     */
    private void onCollapseAllClick(View view) {

        try {
            if (zipMode) {
                zipAdapter.scrollTo(zipAdapter.getCount());
            } else {
                getAdapter(spineSelected).scrollTo(getAdapter(spineSelected).getAdapterCount());
            }
        } catch (Exception e) {
            ;
        }
    }

    private void onZipSelected(AppCompatActivity activity, View view) {

        showZip(activity);
    }

    private void onTocSelected(AppCompatActivity activity, View view) {

        showToc(activity);
    }

    /** The book whose contents are listed: the image viewer's page view or the text view. */
    public interface Book {
        String getFileName();
        FileType getRootFileType();
        /**
         * May return null; the dialog treats null as an empty folder list.
         */
        List<String> getFolderListLast();
        /**
         * Read when the TOC tab is first shown; null is treated as empty.
         */
        List<String> getTocList_String();
        /**
         * Read when the spine tab is first shown; null is treated as empty.
         */
        List<String> getSpineList_String();
    }

    /**
     * A true result from onItemClick or onItemLongClick closes the dialog. onLoadStart and
     * onLoadEnd are called both from the show methods on the UI thread and from the loaders on
     * taskRunner's thread.
     */
    public static abstract class ContentsCallback {

        /**
         * Optional hook; the default does nothing.
         */
        public void decorateItem( TextView extra, String path ) {
        }

        //목차 또는 spine 목록의 아이템 선택 시 동작.
        public abstract boolean onItemClick( BookContentsDialog dialog, String data );

        //ZIP 목록의 아이템 선택 시 동작.
        public abstract boolean onItemLongClick( BookContentsDialog dialog, String data );
        /**
         * Called by a show method before it queues a load and again inside the loader, while
         * onLoadEnd is called once from the loader's finally.
         */
        public abstract void onLoadStart( );
        public abstract void onLoadEnd( );
    }

    /**
     * Messages carry the ordinal as their code: ZIP 0, TOC 1, SPINE 2. Both sending and decoding
     * go through getCode and fromCode, so reordering the constants changes the codes on both ends
     * together.
     */
    private enum ContentsCommand {
        CMD_SHOW_LIST_ZIP,
        CMD_SHOW_LIST_TOC,
        CMD_SHOW_LIST_SPINE;

        /**
         * Searches values in order; for example, code 2 gives CMD_SHOW_LIST_SPINE and code 7 falls
         * through to CMD_SHOW_LIST_TOC.
         */
        public static ContentsCommand fromCode(int code) {
            for (ContentsCommand command : values()) {
                if (code == command.getCode()) {
                    return command;
                }
            }

            return CMD_SHOW_LIST_TOC;
        }

        public int getCode() {

            return ordinal();
        }
    }
}
