package com.galvivik.keepcalm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.galvivik.keepcalm.listeners.PresetCategoriesListener;
import com.galvivik.keepcalm.model.Category;
import com.galvivik.keepcalm.utils.FirebaseController;
import com.galvivik.keepcalm.utils.Utils;

import java.util.List;

/**
 * Demonstrates a "screen-slide" animation using a {@link ViewPager}. Because
 * {@link ViewPager} automatically plays such an animation when calling {@link
 * ViewPager#setCurrentItem(int)}, there isn't any animation-specific code in
 * this class.
 * <p>
 * <p>A "next" button advances the user to the next page,
 * animating the current screen out (to the left) and the next screen in (from the
 * right). The reverse animation is played when the user presses the "previous" button.</p>
 *
 * @see ScreenSlidePageFragment
 */
public class ScreenSlideActivity extends AppCompatActivity {
	/**
	 * The pager widget, which handles animation and allows swiping horizontally to access previous
	 * and next pages.
	 */
	private ViewPager mPager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter mPagerAdapter;
	/**
	 * Pages of 32 images each for the chosen category. For example, a count of 70 gives ceil(70 /
	 * 32) = 3 pages.
	 */
	private int numPages;
	/**
	 * Position of the category in the preset list for this type. It is handed unchanged to every
	 * page fragment.
	 */
	private int index;
	private String type;
	private LinearLayout ly_dots_cotainer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_screen_slide);

		if(getSupportActionBar()!=null) getSupportActionBar().hide();

		// Requires the "type" and "index" extras. getExtras() returns null when the intent carries
		// no extras at all.
		type = getIntent().getExtras().getString("type");
		index = getIntent().getExtras().getInt("index");
		ly_dots_cotainer = (LinearLayout) findViewById(R.id.ly_dots_cotainer);

		// The pager and dots are built only after the categories arrive. Until then mPager is null
		// and numPages is 0.
		FirebaseController.getPresetCategories(this, type, new PresetCategoriesListener() {
			@Override
			public void onCategoriesGot(List<Category> categories, Integer error) {
				// Expects a non-null list with index in range when there is no error.
				if (error != null) {
					Utils.showErrorDialog(ScreenSlideActivity.this, getSupportFragmentManager());
					return;
				}
				Category categ = categories.get(index);
				numPages = (int) Math.ceil(categ.count / (double) 32);

				for(int i=0; i<numPages; i++){
					ImageView imgDot = new ImageView(ScreenSlideActivity.this);
					imgDot.setImageResource(R.drawable.ic_dot);
					imgDot.setId(i);
					ly_dots_cotainer.addView(imgDot);
				}
				// Highlights the first dot to match the pager's starting page.
				selectDot(0);

				mPager = (ViewPager) findViewById(R.id.pager);
				mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
				mPager.setAdapter(mPagerAdapter);

				mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

					@Override
					public void onPageSelected(int position) {
						// When changing pages, reset the action bar actions since they are dependent
						// on which page is currently active.
						selectDot(position);
						invalidateOptionsMenu();
					}
				});
			}
		});
	}

	/**
	 * Highlights only the dot at idx. An idx outside the dot count leaves every dot plain.
	 */
	public void selectDot(int idx) {
		for (int i = 0; i < ly_dots_cotainer.getChildCount(); i++) {
			ImageView img = (ImageView) ly_dots_cotainer.getChildAt(i);
			if (i == idx) {
				img.setImageResource(R.drawable.ic_dot_selected);
			} else {
				img.setImageResource(R.drawable.ic_dot);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		// No menu until the categories have built the pager.
		if (mPager == null) return false;
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_screen_slide, menu);

		menu.findItem(R.id.action_previous).setEnabled(mPager.getCurrentItem() > 0);

		// Add either a "next" or "finish" button to the action bar, depending on which page
		// is currently selected.
		MenuItem item = menu.add(Menu.NONE, R.id.action_next, Menu.NONE,
                (mPager.getCurrentItem() == mPagerAdapter.getCount() - 1)
                        ? R.string.action_finish
                        : R.string.action_next);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Navigate "up" to the poster activity.
				NavUtils.navigateUpTo(this, new Intent(this, PosterActivity.class));
				return true;
			case R.id.action_previous:
				// Go to the previous page. If there is no previous page,
				// setCurrentItem will do nothing.
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				return true;

			case R.id.action_next:
				// Advance to the next page. If there is no next page, setCurrentItem
				// will do nothing.
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A simple pager adapter that represents numPages {@link ScreenSlidePageFragment} objects, in
	 * sequence.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Every page refetches the categories itself using the same index and type.
			return ScreenSlidePageFragment.create(position, index, type);
		}

		@Override
		public int getCount() {
			// Stays 0 until the categories have loaded.
			return numPages;
		}
	}
}
