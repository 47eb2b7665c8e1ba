/*
 * Edits a saved list of words, such as file extensions, shown in a list with an input box above
 * it. The list is loaded from settings when the dialog is built and held in words, which
 * WordAdapter reads directly. Typed input, via Enter or the add button, is lowercased, trimmed and
 * stripped of leading dots. It is added once, kept sorted and then saved. The delete icon on a row
 * removes that word and saves at once, and the clear button empties the list after a confirmation.
 * Every edit sets changed. On dismiss, a changed list is passed to AppPaths.addCustomExtensions,
 * and then the callback learns whether anything changed.
 */
package com.alvario.easyview.dialog;

import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.catalog.AppPaths;
import app.theme.ThemeStyle;
import app.remote.ViewUtils;
import app.viewer.ThemeHelper;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.alvario.easyview.recyclerview.Wrapper_LinearLayoutManager;

import java.util.List;

public class ColorDialog extends BaseDialog2 {
   
   private static final ThemeStyle theme = ThemeStyle.DARK_FULL;
   /**
    * Shared with WordAdapter, which reads its size and items directly, so each change here must be
    * followed by the matching adapter notification.
    */
   private final List words;
   /**
    * Set by add, remove and clear. The dismiss handler reads it to decide whether to push the list
    * to AppPaths and to report it to the callback.
    */
   private boolean changed = false;
   private final EditText inputBox;
   private RecyclerView recyclerView = null;
   private WordAdapter adapter = null;
   /**
    * Taken from the RecyclerView, or created by applyOrientation when the layout supplies none.
    */
   protected LinearLayoutManager layoutManager;
   private final int itemLayout = R.layout.item_extension;
   /**
    * The orientation last applied. applyOrientation calls setOrientation only when the requested
    * value differs from this one.
    */
   private int orientation = RecyclerView.VERTICAL;
   private final ColorDialogCallback callback;
   private final int initialSelection = -1;
   /**
    * Handler for the Keep button of the clear confirmation, and it leaves the list untouched.
    */
   private static void keep (DialogInterface d, int w) {}
   
   
   /**
    * Called once on dismiss with the changed flag.
    */
   public static abstract class ColorDialogCallback {
      public boolean onConfirm (ColorDialog dialog, boolean changed) {return false;}
   }
   
   /**
    * Adapter over the outer dialog's words list. It has no copy of its own, so positions always
    * refer to the current list.
    */
   public class WordAdapter extends RecyclerView.Adapter {
      
      private final int layoutRes;
      
      /**
       * Caches the row container, title and delete icon. Any of them is null if the item layout
       * lacks that id, which bindHolder checks for.
       */
      public class WordHolder extends RecyclerView.ViewHolder {
         
         private final ViewGroup container;
         private final TextView titleView;
         private final ImageView iconView;
         
         public WordHolder (View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.rl_toplevel);
            titleView = itemView.findViewById(R.id.text_title);
            iconView = itemView.findViewById(R.id.image_delete);
         }

         public ViewGroup getContainer () { return container; }
         public TextView getTitleView () { return titleView; }
         public ImageView getIconView () { return iconView; }
      }
      
      
      public WordAdapter (int layoutRes) {
         this.layoutRes = layoutRes;
      }
      
      /**
       * Adds one word, unsaved. Saving is left to the caller, as submitInput does. For example,
       * "..epub" loses both dots and becomes "epub", while "..." becomes empty and is dropped. The
       * duplicate check is exact, so an existing "epub" blocks a second "epub".
       */
      public void addWord (String word, boolean updateUI) {
         if (word == null || word.isEmpty()) {
            return;
         }
         try {
            // strip leading dots
            while (word.startsWith(".")) {
               word = word.substring(1);
            }
         } catch (Exception ex) {}
         try {
            if (word.isEmpty()) {
               return;
            }
            if (words.contains(word)) {
               return;
            }
            changed = true;
            words.add(word);
            // Sorting comes before indexOf so that the notified position is the word's final
            // sorted place, not the end of the list.
            ViewUtils.sortStrings(words, true);
            if (updateUI) {
               int position = words.indexOf(word);
               getAdapter(ColorDialog.this).notifyItemInserted(position);
            }
         } catch (Exception ex) {
         }
      }

      /**
       * Returns null for any out-of-range position, including NO_POSITION (-1), and bindHolder
       * relies on this to skip stale rows.
       */
      public String getWord (int position) {
         try {
            if (position >= 0 && position < words.size()) {
               String word = (String) words.get(position);
               return word;
            }
         } catch (Exception ex) {}
         return null;
      }

      /**
       * Uses the position the row holds when its delete icon is tapped. The removal is saved before
       * the adapter is notified.
       */
      private void removeAt (int index, View view) {
         try {
            // The flag is raised before removal so that dismiss still pushes the list to AppPaths
            // even if a later step fails.
            ColorDialog.setChanged(ColorDialog.this, true);
            ColorDialog.getWords(ColorDialog.this).remove(index);
            // Unlike addWord, removal saves the whole list here, so a delete is kept even if the
            // dialog is never confirmed.
            MyApp.settings.saveExtensions(ColorDialog.this.getActivity(), ColorDialog.getWords(ColorDialog.this));
            ColorDialog.getAdapter(ColorDialog.this).notifyItemRemoved(index);
         } catch (Exception ex) {}
      }

      /**
       * Only copies the word into the input box. Submitting it unchanged adds nothing, because
       * addWord rejects the duplicate.
       */
      private void fillInput (String word, android.view.View view) {
         try {
            EditText input = ColorDialog.getInputBox(ColorDialog.this);
            input.setText(word);
         } catch (Exception ex) {}
      }
      
      @Override
      public WordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
         View view = LayoutInflater.from(parent.getContext()).inflate(this.layoutRes, parent, false);
         return (new WordHolder(view));
      }
      
      @Override
      public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
         WordAdapter.WordHolder wordHolder = (WordAdapter.WordHolder) holder;
         bindHolder(wordHolder, position);
      }

      public void bindHolder (WordAdapter.WordHolder holder, int position) {
         try {
            View titleView = holder.getTitleView();
            View iconView = holder.getIconView();
            if (titleView == null || iconView == null) {
               return;
            }
            
            // The holder's adapter position is used instead of the position argument, and a holder
            // not yet placed gives -1, which getWord turns into null.
            final int index = holder.getAdapterPosition();
            final String word = getWord(index);
            if (word == null) { return; }
            
            ColorDialog.this.getBuilder().applyBackgroundFor(ColorDialog.this.getActivity(), holder.getContainer());
                        
            holder.getContainer().setSelected(index == -1);
            ViewUtils.setText(titleView, String.valueOf(word));
            
            final android.view.View.OnClickListener listener = new android.view.View.OnClickListener() {
               public void onClick (android.view.View view) {
                  // The position is read again at click time because earlier deletions shift rows.
                  // After row 0 is removed, the row bound at 2 sits at 1, and removing index 2
                  // would delete the wrong word.
                  int current = holder.getAdapterPosition();
                  if (current != RecyclerView.NO_POSITION) {
                     removeAt(current, view);
                  }
               }
            };
            iconView.setOnClickListener(listener);

            // Captures the word as it was at bind time, and rebinding after list changes replaces
            // this listener.
            final android.view.View.OnClickListener viewListener = new android.view.View.OnClickListener() {
               public void onClick (android.view.View view) { 
                  fillInput(word, view); 
               }
            };
            titleView.setOnClickListener(viewListener);
         } catch (Exception ex) {}
      }
      
      @Override
      public int getItemCount() {
         return ColorDialog.getWords(ColorDialog.this).size();
      }

   }
   
   public ColorDialog (final AppCompatActivity activity, ColorDialogCallback callback) {
      // This overload passes two true flags, where CheckboxDialog and InputDialog2 pass one.
      super(activity, R.layout.popup_colors3, 2131297337, theme, true, true);
      
      this.callback = callback;
      
      this.inputBox = (EditText) this.getContentView().findViewById(R.id.txt_filter);
      // Loaded before setupRecyclerView runs, since the adapter's item count reads this list.
      this.words = MyApp.settings.loadExtensions(activity);
      
      android.view.View closeButton = this.getContentView().findViewById(R.id.btn_close);
      if (closeButton != null) {
         closeButton.setOnClickListener((android.view.View v) -> { this.onCloseClicked(v); });
      }
      if (this.inputBox != null) {
         // Enter from the input box submits the text.
         this.inputBox.setOnKeyListener((android.view.View v, int k, KeyEvent e) -> { return this.onInputKey(activity, v, k, e); });
      }
      Button addButton = (Button) this.getContentView().findViewById(R.id.btn_add);
      if (addButton != null) {
         addButton.setOnClickListener((android.view.View v) -> { this.onAddClick(activity, v); });
      }
      try {
         ImageButton clearButton = (ImageButton) this.getContentView().findViewById(R.id.btn_clear);
         if (clearButton != null) {
            clearButton.setOnClickListener((android.view.View v) -> { this.onClearClick(activity, v); });
         }
      } catch (Exception ex) {}
      
      this.setupRecyclerView(activity);
      // Dismiss work runs in order: hide the keyboard, push the list only if changed, then tell
      // the callback. super.onDismiss sits outside the try, so it runs even if one of these
      // throws.
      this.addLifecycle(new EasyDialog.DialogCallback() {
         @Override
         public void onDismiss() {
            try {
               ViewUtils.hideKeyboardFrom(getInputBox(ColorDialog.this));
               if (isChanged(ColorDialog.this)) {
                  AppPaths.addCustomExtensions(getWords(ColorDialog.this));
               }
               if (getCallback(ColorDialog.this) != null) {
                  getCallback(ColorDialog.this).onConfirm(ColorDialog.this, isChanged(ColorDialog.this));
               }
            } catch (Exception ex) {}
            super.onDismiss();
         }

         @Override
         public void onShow() {
            try {
               Window window = ColorDialog.this.getDialogInstance().getWindow();
               if (window != null) {
                  Rect visibleArea = new Rect();
                  window.getDecorView().getWindowVisibleDisplayFrame(visibleArea);
                  getContentView().setMinimumHeight((int)((float)visibleArea.height() * 0.5F));
                  getContentView().getLayoutParams().height = visibleArea.height();
               }
            } catch (Exception ex) {}
            ViewUtils.updateRecyclerView(getRecyclerView(ColorDialog.this));
         }
      });
      this.show();
      this.rebuild();
   }
   
   /**
    * Static accessors are used by the adapter and the anonymous lifecycle callback to reach the
    * dialog's private fields.
    */
   static EditText getInputBox (ColorDialog dialog) { return dialog.inputBox; }
   static WordAdapter getAdapter (ColorDialog dialog) { return dialog.adapter; }
   static List getWords (ColorDialog dialog) { return dialog.words; }
   static boolean isChanged (ColorDialog dialog) { return dialog.changed; }
   static RecyclerView getRecyclerView (ColorDialog dialog) { return dialog.recyclerView; }
   static ColorDialogCallback getCallback (ColorDialog dialog) { return dialog.callback; }
   static void setChanged (ColorDialog dialog, boolean changed) { dialog.changed = changed; }
   
   /**
    * Normalises the text before adding. For example, " .PDF " becomes ".pdf" here, and addWord
    * then strips the dot to store "pdf". The save runs whenever changed is set, which includes
    * earlier edits, so a duplicate entry can still trigger a save.
    */
   private void submitInput (AppCompatActivity activity) {
      try {
         if (this.inputBox.getText() == null) {
            return;
         }
         String text = this.inputBox.getText().toString().toLowerCase().trim();
         adapter.addWord(text, true);
         
         if (changed) {
            MyApp.settings.saveExtensions(activity, this.words);
         }
         
      } catch (Exception ex) {}
   }
   
   /**
    * Any failure here is swallowed, and it leaves recyclerView or adapter null. submitInput's try
    * block then absorbs the resulting exception.
    */
   private void setupRecyclerView (AppCompatActivity activity) {
      try {
         this.recyclerView = (RecyclerView) this.getContentView().findViewById(R.id.recyclerview);
         this.layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
         this.adapter = new WordAdapter(this.itemLayout);
         this.recyclerView.setClipToPadding(false);
         this.recyclerView.setAdapter(this.adapter);
         this.applyOrientation(this.orientation);
      }
      catch (Exception ex) {}
   }
   
   /**
    * The key listener does not check the key action, so one Enter press can submit twice. The
    * second pass finds a duplicate and adds nothing.
    */
   private boolean onInputKey (AppCompatActivity activity, android.view.View v, int keyCode, KeyEvent event) {
      if (keyCode == KeyEvent.KEYCODE_ENTER) {
         this.submitInput(activity);
         return true;
      }
      return false;
   }
   
   private void onAddClick (AppCompatActivity activity, android.view.View v) {
      this.submitInput(activity);
   }

   private void onClearClick (AppCompatActivity activity, android.view.View view) {
      this.confirmClearAll(activity);
   }

   /**
    * All rows go at once, so the whole data set is reported as changed rather than single
    * removals. The empty list is saved straight away.
    */
   private void clearAllWords (AppCompatActivity activity, DialogInterface dialog, int which) {
      this.changed = true;
      this.words.clear();
      MyApp.settings.saveExtensions(activity, this.words);
      this.adapter.notifyDataSetChanged();
   }

   /**
    * Only the confirm button clears, and Keep and dismissing the prompt leave the list as it was.
    */
   private void confirmClearAll (AppCompatActivity activity) {
      try {
         ThemeHelper.showBuilderDialog(activity, ThemeHelper.createDialogBuilder(activity)
               .setIcon(android.R.drawable.ic_dialog_alert)
               .setMessage(R.string.popup_clearlist_desc)
               .setNegativeButton(R.string.btn_keep, (d, w) -> {
                 keep(d, w);
               })
               .setPositiveButton(R.string.btn_clear, (dialog, which) -> {
                  this.clearAllWords(activity, dialog, which);
               }));
      } catch (Exception ex) {}
   }

   private void onCloseClicked (android.view.View view) {
      handleClose();
   }
   
   
   /**
    * Saves the first visible position before any manager swap and scrolls back to it afterwards.
    * With no prior manager, first stays 0. A newly created manager already has the requested
    * orientation.
    */
   public void applyOrientation (int orientation) {
      if (this.recyclerView == null) {
         return;
      }
      int first = 0;
      if (this.recyclerView.getLayoutManager() != null) {
         first = ((LinearLayoutManager) this.recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
      }
      this.layoutManager = (LinearLayoutManager) this.recyclerView.getLayoutManager();
      if (this.layoutManager == null) {
         this.layoutManager = new Wrapper_LinearLayoutManager(this.recyclerView.getContext(), orientation, false);
         this.recyclerView.setLayoutManager(this.layoutManager);
      }
      if (this.orientation != orientation) {
         this.orientation = orientation;
         this.layoutManager.setOrientation(orientation);
      }
      this.recyclerView.scrollToPosition(first);
   }
   
}
