/*
 * Drives PhoneStorageExplorerActivity over files written into Robolectric's external storage
 * folder and a media store provider set up through Host.mediaStore. Videos and photos come from
 * that provider's rows and documents from the files on disk, each in its own action bar tab. Tests
 * use the list adapter, checkboxes, menu items and dialogs. They read the results back from disk,
 * from the list rows and from the media scanner broadcasts the app sends.
 */
package com.ralvevia.dmngremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvevia.dmngremote.activities.PhoneStorageExplorerActivity;
import com.ralvevia.dmngremote.adapters.PhoneFilesListAdapter;
import com.ralvevia.dmngremote.cache.VideoDurationsCache;
import com.ralvevia.dmngremote.model.objects.PhoneFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The phone's files: videos, photos and documents, renamed, deleted, selected. */
@RunWith(RobolectricTestRunner.class)
public class PhoneFilesTest {

    @Rule
    public Host host = new Host();

    /**
     * Writes size zero bytes under the external storage directory, creating any missing folders
     * first, and returns the file.
     */
    private static File file(String path, int size) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private ListView list() {
        return host.top().findViewById(R.id.phone_list);
    }

    /**
     * Names in adapter order, including rows that are not laid out.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) names.add(((PhoneFiles) list().getItemAtPosition(i)).getName());
        return names;
    }

    /** The files the app asked the media scanner to scan. */
    private static List<Uri> scanned() {
        List<Uri> files = new ArrayList<>();
        // Looks at every broadcast sent since the test began, so a scan asked for in an earlier
        // step is still found.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(intent.getAction())) files.add(intent.getData());
        }
        return files;
    }

    private ActionBar openTab(int position) {
        // Selects the tab at position, then runs 50 ms so the reloaded list is laid out before the
        // caller reads it.
        ActionBar bar = host.top().getActionBar();
        bar.selectTab(bar.getTabAt(position));
        host.run(50);
        return bar;
    }

    @Test
    public void videosPhotosAndFilesTabsListTheirItems() throws Exception {
        File clip = file("DCIM/clip.mp4", 2048), raw = file("DCIM/raw.mp4", 1024);
        // raw.mp4 has no duration in the store. clip.mp4's 65000 ms shows as 1mn05s and its 2048
        // bytes as 2 KB.
        host.mediaStore(new File[]{clip, raw}, new Long[]{65000L, null}, new File[]{file("DCIM/pic.jpg", 1024)});
        file("Documents/report.pdf", 3000);
        // notes.txt is written but the third tab lists only report.pdf, so not every file on disk
        // is shown.
        file("Documents/notes.txt", 10);
        host.launch(PhoneStorageExplorerActivity.class, null);
        host.run(50);
        assertEquals(List.of("clip.mp4", "raw.mp4"), rows());
        View row = list().getChildAt(0);
        assertEquals("1mn05s", ((TextView) row.findViewById(R.id.fileDuration)).getText().toString());
        assertEquals("2 KB", ((TextView) row.findViewById(R.id.fileSize)).getText().toString());
        openTab(1);
        assertEquals(List.of("pic.jpg"), rows());
        openTab(2);
        assertEquals(List.of("report.pdf"), rows());

        // Recreating the activity returns to the videos tab.
        host.stack.get(0).recreate();
        host.run(50);
        assertEquals(List.of("clip.mp4", "raw.mp4"), rows());
    }

    @Test
    public void aDurationLoadCancelledByScrollingIsReadLater() throws Exception {
        File first = file("DCIM/first.mp4", 2048), second = file("DCIM/second.mp4", 2048);
        // The store is given no rows here, so durations come only from the metadata retriever.
        ShadowMediaMetadataRetriever.addMetadata(first.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "65000");
        ShadowMediaMetadataRetriever.addMetadata(second.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        host.mediaStore(new File[0], new Long[0], new File[0]);
        PhoneStorageExplorerActivity activity = host.launch(PhoneStorageExplorerActivity.class, null);
        VideoDurationsCache cache = VideoDurationsCache.getInstance(activity, activity.getFragmentManager(), 0.1f);
        TextView row = new TextView(activity), other = new TextView(activity);
        // Pausing holds loads back, so the row can be rebound before the first load runs.
        cache.setPauseWork(true);
        cache.loadDuration(row, first.getPath());
        host.run(50);
        // The row is bound to another video before the first one's duration was read.
        cache.loadDuration(row, second.getPath());
        cache.setPauseWork(false);
        assertTrue(host.runUntil(() -> row.getText().length() > 0));
        // Asking again for first.mp4 on another view must still give 1mn05s, so the dropped load
        // left no wrong value for that path.
        cache.loadDuration(other, first.getPath());
        assertTrue(host.runUntil(() -> "1mn05s".equals(other.getText().toString())));
    }

    @Test
    public void renameDeleteAndSelectionWorkOnRealFiles() throws Exception {
        File clip = file("DCIM/clip.mp4", 2048), take = file("DCIM/take.mp4", 2048), old = file("DCIM/old.mp4", 2048);
        host.mediaStore(new File[]{clip, take, old}, new Long[]{1000L, 2000L, 3000L}, new File[0]);
        PhoneStorageExplorerActivity activity = host.launch(PhoneStorageExplorerActivity.class, null);
        host.run(50);
        PhoneFilesListAdapter adapter = (PhoneFilesListAdapter) list().getAdapter();
        // Select-all and deselect-all cover all three rows, one through a button and one through a
        // layout.
        activity.findViewById(R.id.select_all_items_button).performClick();
        assertEquals(3, adapter.getCheckedItemsCount());
        activity.findViewById(R.id.deselect_all_items_layout).performClick();
        assertEquals(0, adapter.getCheckedItemsCount());

        // Row 1 is take.mp4. Renaming it to "final" keeps the .mp4 extension, moves the file on
        // disk and asks the media scanner to scan the new path.
        list().getChildAt(1).findViewById(R.id.checkbox).performClick();
        shadowOf(activity).clickMenuItem(R.id.edit_file);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("final");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(20);
        assertTrue(new File(take.getParentFile(), "final.mp4").exists());
        assertFalse(take.exists());
        assertEquals(List.of("clip.mp4", "final.mp4", "old.mp4"), rows());
        assertTrue(scanned().contains(Uri.fromFile(new File(take.getParentFile(), "final.mp4"))));

        adapter.uncheckAll();
        // After the rename, row 2 is old.mp4. Delete waits for the dialog's positive button, then
        // removes the file and asks for a scan of its path.
        list().getChildAt(2).findViewById(R.id.checkbox).performClick();
        activity.findViewById(R.id.delete_item_button).performClick();
        host.run(20);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(20);
        assertFalse(old.exists());
        assertTrue(clip.exists());
        assertEquals(List.of("clip.mp4", "final.mp4"), rows());
        assertTrue(scanned().contains(Uri.fromFile(old)));

        // Removing a row takes its own check away only, and the checks below it move up with their rows.
        list().getChildAt(1).findViewById(R.id.checkbox).performClick();
        // With row 1 (final.mp4) checked, removing row 0 keeps the count at 1 and moves the check
        // to position 0.
        adapter.remove(adapter.getItem(0));
        assertEquals(1, adapter.getCheckedItemsCount());
        assertTrue(adapter.getCheckedPositions().get(0));
    }
}
