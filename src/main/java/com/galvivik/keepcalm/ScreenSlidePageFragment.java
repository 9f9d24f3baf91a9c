/*
 * Builds one page of a category's preset image grid and returns the picked image to the hosting
 * activity. create stores the page number, category index and type as arguments. onCreateView then
 * loads the categories for that type, picks one by index, loads its images and shows this page's
 * slice of up to 32 in four columns. Tapping an image fetches its details and finishes the
 * activity, with the image URL as the result when one arrives.
 */
package com.galvivik.keepcalm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.galvivik.keepcalm.adapters.ListAdapterPresetImages;
import com.galvivik.keepcalm.listeners.CategoryImagesListener;
import com.galvivik.keepcalm.listeners.PresetCategoriesListener;
import com.galvivik.keepcalm.model.Category;
import com.galvivik.keepcalm.model.Images;
import com.galvivik.keepcalm.utils.FirebaseController;
import com.galvivik.keepcalm.utils.Utils;

import java.util.List;

/**
 * A fragment representing a single page of a category's preset images, shown in a grid.
 * <p>
 * <p>This class is used by the {@link ScreenSlideActivity}.</p>
 */
public class ScreenSlidePageFragment extends Fragment {
	/**
	 * The argument key for the page number this fragment represents.
	 */
	public static final String ARG_PAGE = "page";

	/**
	 * The fragment's page number, which is set to the argument value for {@link #ARG_PAGE}.
	 */
	private int mPageNumber;


	/**
	 * Factory method for this fragment class. Constructs a new fragment for the given page number.
	 */
	public static ScreenSlidePageFragment create(int pageNumber, int categIdx, String type) {
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		Bundle args = new Bundle();
		// Values go into the arguments rather than into fields, so they survive when the system
		// recreates the fragment through the empty constructor.
		args.putInt(ARG_PAGE, pageNumber);
		args.putInt("index", categIdx);
		args.putString("type", type);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * Constructor ScreenSlidePageFragment
	 */
	public ScreenSlidePageFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept in a field because the images callback reads it later to pick its slice.
		mPageNumber = getArguments().getInt(ARG_PAGE);


	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_grid, container, false);

		final GridView grid = (GridView) rootView.findViewById(R.id.gridView);
		final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressGrid);

		final Bundle args = getArguments();

		// Without a type argument nothing is requested and the grid stays empty; a missing index
		// falls back to category 0.
		if (args != null && args.containsKey("type")) {
			final int index = args.getInt("index", 0);
			final String type = args.getString("type", "foreground");

			FirebaseController.getPresetCategories(getActivity(), type, new PresetCategoriesListener() {

				@Override
				public void onCategoriesGot(List<Category> categories, Integer error) {
					// The error code is not passed on; continueCreating only checks that the list
					// is non-null.
					continueCreating(grid, categories, index, type, progressBar);
				}
			});


		}

		return rootView;
	}

	private void continueCreating(final GridView grid, List<Category> categories, final int index, final String type, final ProgressBar progressBar) {
		if(categories!=null){
			final Category category = categories.get(index);
			if(category!=null){
				FirebaseController.getCategoryImages(getActivity(), type, category, new CategoryImagesListener() {

					@Override
					public void onImagesGot(final List<Images> imagesList, Integer error) {
						if (error == null) {
							// Each page holds up to 32 images. With a count of 70, page 2 takes
							// subList(64, 70). The end is capped by category.count, so the list
							// must hold at least that many entries or subList throws.
							final List<Images> finalList = imagesList.subList(mPageNumber * 32, Math.min(category.count, (mPageNumber + 1) * 32));
							// The last argument joins the category name and page number with an
							// underscore, giving name_2 for page 2.
							ListAdapterPresetImages la = new ListAdapterPresetImages(getActivity(), progressBar, finalList, category.name + "_" + mPageNumber);
							grid.setAdapter(la);
							grid.setNumColumns(4);
							grid.setBackgroundResource(R.color.white);
							grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
									FirebaseController.getImage(getActivity(), finalList.get(position), new CategoryImagesListener(){

										@Override
										public void onImagesGot(List<Images> images, Integer error) {
											// The first image in the response is taken as the
											// tapped one; without it no result is set.
											if(images!=null && images.get(0)!=null){
												Intent intent = new Intent();
												intent.putExtra("PRESET_IMAGE", images.get(0).urlImage);
												getActivity().setResult(Activity.RESULT_OK, intent);
											}
											// Finishes even when no image came back; since no
											// result was set in that case, the caller receives
											// RESULT_CANCELED.
											getActivity().finish();
										}
									});
								}
							});
						} else Utils.showErrorDialog(getActivity(), getActivity().getSupportFragmentManager());
					}
				});
			}
		}
	}

	/**
	 * Returns the page number represented by this fragment object.
	 */
	public int getPageNumber() {
		return mPageNumber;
	}
}
