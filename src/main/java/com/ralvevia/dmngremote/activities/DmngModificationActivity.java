package com.ralvevia.dmngremote.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.fragments.AddFragment;
import com.ralvevia.dmngremote.fragments.EditFragment;
import com.ralvevia.dmngremote.model.objects.DMNG;

/**
 * Activity that displays add or edit fragments
 */
public class DmngModificationActivity extends Activity {
	private static final String ADD_FRAGMENT = "addFragment";
	private static final String EDIT_FRAGMENT = "editFragment";
	private static final String DIRECT_FRAGMENT = "directFragment";
	public static final String DMNG_TO_EDIT = "DMNG To Edit";
	private DMNG mDmngEdited;
	private Fragment mFragment = null;
	/**
	 * Flag indicating that something has been edited
	 */
	public static boolean sHasEdited = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dmng_modification);			
		ActionBar actionBar = getActionBar();		
		actionBar.setDisplayHomeAsUpEnabled(true);
		Bundle extra = getIntent().getExtras();
		// sFragmentToDisplay must be set before this activity starts, otherwise equals() is called
		// on null.
		if (DMNGListActivity.sFragmentToDisplay.equals(ADD_FRAGMENT)) {
			mFragment = new AddFragment();
			setTitle(R.string.title_fragment_add_dmng);
		}	
		else if (DMNGListActivity.sFragmentToDisplay.equals(EDIT_FRAGMENT)) {	
			// In edit mode the intent must carry DMNG_TO_EDIT, because extra is read without a
			// null check.
			mDmngEdited = extra.getParcelable(DMNG_TO_EDIT);
			// We set the title with a hint saying what we're editing
			setTitle(getResources().getString(R.string.title_fragment_edit_dmng) + " " + mDmngEdited.getName());		
			mFragment = new EditFragment();
			// We get the DMNG's object to be edited and push it to the fragment 
			extra.putParcelable("DMNG_TO EDIT", mDmngEdited);
			mFragment.setArguments(extra);
			sHasEdited = true;
		}	
		
		if (mFragment != null) {
			FragmentManager fragmentManager = getFragmentManager();
			fragmentManager.beginTransaction()
					.replace(R.id.modification_container, mFragment)
					.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		if (item.getItemId() == android.R.id.home){
			sHasEdited = false;
		    finish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	
	@Override
	public void onBackPressed(){
		// If we pressed back while having the direct mode
		// Then we don't want back to go back to the fragment
		// We want the main list 
		if(DMNGListActivity.sFragmentToDisplay.equals(DIRECT_FRAGMENT)){
			Intent intent = new Intent(this, DMNGListActivity.class);
			startActivity(intent);
		}
		
		else super.onBackPressed();
	}

}
