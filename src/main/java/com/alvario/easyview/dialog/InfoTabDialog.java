/*
 * Shows a tabbed info dialog whose TabLayout and ViewPager2 are kept in step. Four pages, an
 * update list and three assets, back the pager. Selecting a tab moves the pager, and a pager
 * selection or a settled scroll selects the tab again. Page ordinals serve directly as tab and
 * page positions, so the constructor's initialPage becomes selectedTab and is applied once the
 * dialog shows. selectTab and showPage mark the adapter's selected position and load that page's
 * content, while selectPage drives the tab and skips the call when tab and pager already agree.
 * Feedback, rate and close buttons are wired, and a light-dialog setting swaps backgrounds.
 */
package com.alvario.easyview.dialog;

import app.filelist.BasePage;
import app.filelist.IniListPage;
import app.filelist.PageAdapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager2.widget.ViewPager2;

import com.alvario.easyview.MyApp;
import com.alvario.easyview.R;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.theme.ThemeStyle;
import app.remote.ViewUtils;
import app.viewer.AppUtils;

public class InfoTabDialog extends BaseDialog2 {
	//
	public static enum Page {
		/**
		 * Ordinals 0 to 3 are used as positions, so this order must match the order in which pages
		 * are added to the pager.
		 */
		UPDATE, ABOUT, TERM, LIC;
	}
	
	private final static ThemeStyle THEME = ThemeStyle.DARK_FULL;

	private TabLayout tabLayout = null;
	private ViewPager2 pager = null;
	private PageAdapter pagerAdapter = null;
	private int selectedTab = -1;

	public InfoTabDialog(AppCompatActivity activity) {
		// Defaults to UPDATE, ordinal 0, so the onShow callback makes no page jump.
		this(activity, Page.UPDATE);
	}
	
	
	public InfoTabDialog(AppCompatActivity activity, Page initialPage) {
		super(activity, R.layout.dialog_frag_view_pager, 0, THEME, true, true);
		//
		try {
			selectedTab = initialPage.ordinal();
	        //=====================================
	        tabLayout = getContentView().findViewById(R.id.infoTabLayout); 
	        if (tabLayout != null) {
	        	try {
	        		// If the layout has more than three tabs, the fourth one is removed, and the
	        		// second tab is relabelled; selectPage's range check then skips any pager
	        		// position that has no tab.
	        		if (tabLayout.getTabCount() > 3) tabLayout.removeTabAt(3);
	        		if (tabLayout.getTabCount() > 1) tabLayout.getTabAt(1).setText(MyApp.settings.getLocalizedString(activity, R.string.about));
	        	} catch (Exception ex) {
	        	}
	        	tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
			        @Override
			        public void onTabReselected(TabLayout.Tab tab) {
			            // Reselecting a tab re-runs selectTab, which marks the position again and
			            // reloads that page's content.
			            if (pagerAdapter != null) pagerAdapter.setSelectedPosition(tab.getPosition());
		        		//
		        		selectTab(activity, tab.getPosition(), true);
			        }
			        @Override
			        public void onTabSelected(TabLayout.Tab tab) {
			        	if (pagerAdapter != null) pagerAdapter.setSelectedPosition(tab.getPosition());
			            //
			        	if (pager != null && pager.getAdapter() != null) {
			        		// The pager moves only when it is elsewhere, and that move reaches
			        		// selectTab through onPageSelected; when the pager is already there or
			        		// missing, selectTab is called directly, so each path reaches it once.
			        		if (pager.getCurrentItem() != tab.getPosition()) {
			            		pager.setCurrentItem(tab.getPosition(), false);
			        		} else {
			        			selectTab(activity, tab.getPosition(), false);
			        		}
			        	} else {
		        			selectTab(activity, tab.getPosition(), false);
			        	}
			        }
			        @Override
			        public void onTabUnselected(TabLayout.Tab tab) {
						//
			        }
		        });
	        }
	        //=====================================
	        pager = getContentView().findViewById(R.id.view_pager);
	        if (pager != null) {
		        ArrayList<BasePage> fragments = new ArrayList<>();
		        // Positions 0 to 3 here line up with the Page ordinals UPDATE, ABOUT, TERM and
		        // LIC.
		        fragments.add(new IniListPage(activity, "app/update"));
		        fragments.add(new BasePage(activity, "app/app"));
		        fragments.add(new BasePage(activity, "app/privacy"));
		        fragments.add(new BasePage(activity, "app/license"));
		        for (int i = 0; i < fragments.size(); i++) {fragments.get(i).setPosition(i);}
		        //
		        pagerAdapter = new PageAdapter(activity, fragments, null);
		        pagerAdapter.setPager(pager);
		        pager.setAdapter(pagerAdapter);
		        pager.setOrientation(ViewPager2.ORIENTATION_HORIZONTAL);
		        // With four pages the limit is 9, above the page count, so every page stays
		        // attached while swiping.
		        pager.setOffscreenPageLimit(fragments.size() + 5);
		        pager.setUserInputEnabled(true);
		        AppUtils.applyDefaultFlingScale(pager);
		        pager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
		            @Override
		            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		                super.onPageScrolled(position, positionOffset, positionOffsetPixels);
		                // Acts only when scrolling has settled exactly on a page, with both
		                // offsets at zero, and not on intermediate frames.
		                if(positionOffset == 0 && positionOffsetPixels == 0) {
		                    try {
				            	if (pagerAdapter != null) pagerAdapter.setSelectedPosition(position);
		        				selectPage(activity, position, false);
		                	} catch (Exception ex) {
		                	}
		                }
		            }
		
		            @Override
		            public void onPageSelected(int position) {
		                super.onPageSelected(position);
						selectTab(activity, position, false);
		            }
		        });
	        }
	        //=====================================
	        View close =         (ImageView) getContentView().findViewById(R.id.dialog_close_button);  if (close != null) {close.setOnClickListener(v -> onCloseClicked(v));}
	        View feedbackButton = (TextView) getContentView().findViewById(R.id.feedbackButton); if (feedbackButton != null) {feedbackButton.setOnClickListener(v -> onFeedbackClicked(v));}
	        View rateButton =     (TextView) getContentView().findViewById(R.id.rateButton); if (rateButton != null) {rateButton.setOnClickListener(v -> onRateClicked(activity, v));}
		} catch (Exception ex) {
		}
		// The light variant gives the tab group a light grey background and sets colour int -1
		// (opaque white) on the pager.
		if (MyApp.settings.isLightDialog(activity)) {
			ViewUtils.setBackgroundColor((ViewGroup) getContentView().findViewById(R.id.infoTabGroup), Color.parseColor("#EFEFEF"));
			ViewUtils.setBackgroundColor(pager, -1);
        }
		// Shows and rebuilds the dialog before the onShow callback moves to the requested page.
		show();
		rebuild();
		addLifecycle(new EasyDialog.DialogCallback() {
			@Override
			public void onShow() {
				super.onShow();
				// Position 0 is already current after the adapter is set, so only other pages need
				// an explicit jump.
				if (selectedTab != 0) selectPage(activity, selectedTab, false);
			}
		});
	}
	
	/**
	 * The mail address comes from a string resource read with the content view's context.
	 */
	private void onFeedbackClicked(View v) {
    	try {
    		Context context = getContentView().getContext();
    		//
    		openMail(context);
		} catch (Exception ex) {
			return ;
		}
	}

	private static void onRateClicked(AppCompatActivity activity, View v) {
		try {
			MyApp.settings.openRating(activity);
		} catch (Exception ex) {
			return;
		}
	}

	private void onCloseClicked(View v) {
    	try {
    		handleClose();
		} catch (Exception ex) {
			return ;
		}
	}

    /**
     * Updates the adapter only when its selected position differs, then loads the page; the two
     * steps sit in separate try blocks, so an adapter failure does not block loading.
     */
    public void selectTab(AppCompatActivity activity, int position, boolean smooth) {
		try {if (pagerAdapter != null) if (pagerAdapter.getSelectedPosition() != position) {pagerAdapter.setSelectedPosition(position);}} catch (Exception e) {}
		try {showPage(activity, position);}        				catch (Exception e) {}
	}

	public void openMail(Context context) {
		String email = ViewUtils.getResString(context, R.string.email_account);
		ViewUtils.sendEmail(context, email);
	}

	/**
	 * Any exception, including one raised by a null pagerAdapter, ends the call quietly without
	 * loading the page.
	 */
	public void showPage(AppCompatActivity activity, int position) {
    	try {
    		showIn(activity, getContentView());
			pagerAdapter.getPage(position).ensureLoaded(activity);
		} catch (Exception ex) {
			return ;
		}
	}

	/**
	 * Selecting the tab fires onTabSelected, which moves the pager if needed; for example, with
	 * position 2 while the selected tab and the current item are both already 2 and fromScroll is
	 * false, the method returns without selecting.
	 */
	public void selectPage(AppCompatActivity activity, int position, boolean fromScroll) {
    	try {
        	if (pagerAdapter != null) pagerAdapter.setSelectedPosition(position);
        	if (tabLayout != null && position >= 0 && position < tabLayout.getTabCount()) {
	        	if (!fromScroll && tabLayout.getSelectedTabPosition() == position && tabLayout.getSelectedTabPosition() == pager.getCurrentItem()) return;
	        	// A missing tab makes requireNonNull throw, and the catch below ends the call.
	        	TabLayout.Tab tab = tabLayout.getTabAt(position); Objects.requireNonNull(tab);
        		tab.select();
        	}
		} catch (Exception ex) {
			return ;
		}
	}

}
