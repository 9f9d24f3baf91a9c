/*
 * Lists the preset categories for the type passed in the intent and opens ScreenSlideActivity for
 * the one tapped. The image picked there is forwarded to this screen's own caller. A progress bar
 * sits as the list header until the categories load.
 */
package com.galvivik.keepcalm;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.fragment.app.FragmentActivity;

import com.galvivik.keepcalm.adapters.ListAdapterCategories;
import com.galvivik.keepcalm.listeners.PresetCategoriesListener;
import com.galvivik.keepcalm.model.Category;
import com.galvivik.keepcalm.utils.FirebaseController;
import com.galvivik.keepcalm.utils.Utils;

import java.util.List;

public class SelectCategoryActivity extends FragmentActivity {

	private ProgressBar progressBarHeaderLis;
	private ListView categoriesList;
	private ListAdapterCategories listAdapterCategories;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_category_list);

		categoriesList = (ListView) findViewById(R.id.list_categories); 
        
        progressBarHeaderLis  = new ProgressBar(this, null, android.R.attr.progressBarStyle); 
        // As a header view the spinner occupies position 0 until setCategories removes it; after
        // that, list positions match category indexes.
        categoriesList.addHeaderView(progressBarHeaderLis);
        listAdapterCategories = new ListAdapterCategories(this);
		categoriesList.setAdapter(listAdapterCategories);
		categoriesList.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				selectItem(position);				
			}
		});
		
		setCategories();
		
		getActionBar().hide();
	}

	public void onClickMenu(View view) {
		finish();
	}

	private void setCategories() {
		FirebaseController.getPresetCategories(this, getIntent().getStringExtra("type"), new PresetCategoriesListener(){

			@Override
			public void onCategoriesGot(List<Category> categories, Integer error) {
				if(error==null){
					listAdapterCategories.setItems(categories);
					// Removed only on success; on error the spinner stays in place behind the
					// error dialog.
					categoriesList.removeHeaderView(progressBarHeaderLis);
				} else {
					// Showing a dialog fragment after the activity's state is saved throws
					// IllegalStateException; that case is logged instead of crashing.
					try {
						Utils.showErrorDialog(SelectCategoryActivity.this, getSupportFragmentManager());
					} catch(IllegalStateException e) {
						Log.e("setCategories", "error showErrorDialog");
					}
				}
			}});
	}
	
	private void selectItem(int position) {
		String type = getIntent().getStringExtra("type");
		Intent intent = new Intent(this, ScreenSlideActivity.class);
		// ScreenSlideActivity and its pages use this position as the index into the same category
		// list.
		intent.putExtra("index", position);
		intent.putExtra("type", type);
		startActivityForResult(intent, 1253);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)  {
		super.onActivityResult(requestCode, resultCode, data);
		// On RESULT_OK the PRESET_IMAGE extra is passed on and this screen closes too. Any other
		// result marks this screen canceled but keeps it open for another pick.
		if(resultCode==RESULT_OK) {
			Intent intent = new Intent();
			intent.putExtra("PRESET_IMAGE", data.getExtras().getString("PRESET_IMAGE"));
			setResult(Activity.RESULT_OK, intent);
			finish();
		} else setResult(Activity.RESULT_CANCELED);
	}
}
