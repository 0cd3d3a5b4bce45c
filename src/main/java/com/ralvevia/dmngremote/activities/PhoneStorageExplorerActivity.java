/*
 * Shows phone storage in three action-bar tabs (videos, photos and files), each backed by a new
 * AllFilesInPhoneFragment placed in phone_storage_container. Selecting a tab sets the static
 * fragmentType before the fragment is created, so the value names the tab being shown.
 */
package com.ralvevia.dmngremote.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.ralvevia.dmngremote.R;
import com.ralvevia.dmngremote.fragments.AllFilesInPhoneFragment;

public class PhoneStorageExplorerActivity extends Activity implements ActionBar.TabListener {

    /**
     * Public and static so it can be read outside this activity; it defaults to videos, which is
     * also the first tab.
     */
    public static String fragmentType = "videos";

    private final String VIDEOS = "videos";
    private final String PHOTOS = "photos";
    private final String FILES = "files";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phone_storage_explorer);

        ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Tabs are added in the order videos, photos, files, which is the position order
        // onTabSelected maps; adding the first tab also selects it, so videos shows at start.
        ActionBar.Tab videos_tab = actionBar.newTab();
        videos_tab.setText(R.string.title_fragment_videos);
        videos_tab.setTabListener(this);
        actionBar.addTab(videos_tab);

        ActionBar.Tab photos_tab = actionBar.newTab();
        photos_tab.setText(R.string.title_fragment_photos);
        photos_tab.setTabListener(this);
        actionBar.addTab(photos_tab);

        ActionBar.Tab files_tab = actionBar.newTab();
        files_tab.setText(R.string.title_fragment_files);
        files_tab.setTabListener(this);
        actionBar.addTab(files_tab);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.storage_explorer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Up leaves the screen the same way as the Back key.
        if(item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        }
        else result = super.onOptionsItemSelected(item);
        return result;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // A new fragment is built on every selection, so a tab's earlier state is not kept.
        Fragment fragment = null;

        if (tab.getPosition() == 0) {
            fragmentType = VIDEOS;
            fragment = new AllFilesInPhoneFragment();
        } else if (tab.getPosition() == 1) {
            fragmentType = PHOTOS;
            fragment = new AllFilesInPhoneFragment();
        } else if (tab.getPosition() == 2) {
            fragmentType = FILES;
            fragment = new AllFilesInPhoneFragment();
        }
        // The framework commits this transaction after the listener returns, which is why commit
        // is not called here.
        if (fragment != null) fragmentTransaction.replace(R.id.phone_storage_container, fragment);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

    }
}
