/*
 * Robolectric tests of the storage explorer against folders built under Host.device().root.
 * "mmcblk1p1" plays the SD card and "sda1" the USB key. openExplorer goes through the options
 * screen and waits until the file list has rows. rows reads every adapter item by name, and check
 * toggles row checkboxes by name. Rename, delete and forward are then driven through the menu,
 * buttons and dialogs. Results are checked both in the list and in the files left on disk.
 */
package com.ralvevia.dmngremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvevia.dmngremote.activities.DmngStorageExplorerActivity;
import com.ralvevia.dmngremote.activities.OptionsActivity;
import com.ralvevia.dmngremote.adapters.DmngFilesListAdapter;
import com.ralvevia.dmngremote.model.objects.DmngFiles;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The storage explorer: listing, folders, rename, delete, forward and open, on the stand-in's files. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFilesTest {

    @Rule
    public Host host = new Host();

    /**
     * Each file is written with 4000 bytes if it ends in ".mp4" and 100 bytes otherwise, creating
     * parent folders as needed. The final mkdirs creates the storage folder even when no file is
     * given.
     */
    private static File storage(String name, String... files) throws Exception {
        File folder = new File(Host.device().root, name);
        for (String file : files) {
            File path = new File(folder, file);
            path.getParentFile().mkdirs();
            Files.write(path.toPath(), new byte[file.endsWith(".mp4") ? 4000 : 100]);
        }
        folder.mkdirs();
        return folder;
    }

    /**
     * Waits for the explorer to be on top with an adapter and at least one row, since the listing
     * loads in the background.
     */
    private DmngStorageExplorerActivity openExplorer() {
        OptionsActivity options = OptionsTest.openOptions(host);
        options.findViewById(R.id.dmng_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof DmngStorageExplorerActivity && list().getAdapter() != null && list().getChildCount() > 0));
        return (DmngStorageExplorerActivity) host.top();
    }

    private ListView list() {
        return host.top().findViewById(R.id.dmng_file_list);
    }

    /**
     * Reads every item through the adapter rather than child views, so rows that are not laid out
     * are counted too.
     */
    private List<String> rows() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list().getCount(); i++) names.add(((DmngFiles) list().getItemAtPosition(i)).getName());
        return names;
    }

    /**
     * A click toggles the checkbox, so naming a checked row again unchecks it. A name that is not
     * listed gives indexOf -1 and getChildAt returns null.
     */
    private void check(String... names) {
        for (String name : names) list().getChildAt(rows().indexOf(name)).findViewById(R.id.checkbox).performClick();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * No storage folder is created, so the device reports nothing mounted. The explorer shows
     * no_mass_storage and closes back to the options.
     */
    @Test
    public void noStorageClosesTheExplorer() {
        OptionsTest.openOptions(host).findViewById(R.id.dmng_button).performClick();
        assertTrue(host.runUntil(() -> string(R.string.no_mass_storage).equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(host.runUntil(() -> host.top() instanceof OptionsActivity));
    }

    @Test
    public void oneStorageListsItsFilesAndFoldersOpen() throws Exception {
        // The hidden file, "$RECYCLE" and "update.bin" are left out of the listing, while the
        // folder "sub" is listed after the two files.
        storage("mmcblk1p1", "clip.mp4", "photo.jpg", ".hidden", "$RECYCLE", "update.bin", "sub/inner.mp4");
        openExplorer();
        assertEquals(List.of("clip.mp4", "photo.jpg", "sub"), rows());
        assertEquals(0, host.top().getActionBar().getTabCount());
        TextView size = list().getChildAt(0).findViewById(R.id.dmngFileSize);
        // clip.mp4 has 4000 bytes, and 4000 / 1024 = 3.906, shown with one decimal as "3.9K".
        assertEquals("3.9K", size.getText().toString());
        String date = ((TextView) list().getChildAt(0).findViewById(R.id.dmngFileDateModified)).getText().toString();
        // The modification date is shown as year-month-day hours:minutes, for example 2024-01-31
        // 09:05.
        assertTrue(date, date.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d"));
        assertEquals(R.drawable.ic_action_play_over_video, ((DmngFiles) list().getItemAtPosition(0)).getImgIcon());
        assertEquals(R.drawable.ic_action_picture, ((DmngFiles) list().getItemAtPosition(1)).getImgIcon());
        assertEquals(R.drawable.ic_action_collection, ((DmngFiles) list().getItemAtPosition(2)).getImgIcon());

        // Opening "sub" sets the static path to "/sub". Inside the folder, row 0 leads back up,
        // and clicking it restores the root listing.
        list().performItemClick(list().getChildAt(2), 2, 2);
        assertTrue(host.runUntil(() -> rows().contains("inner.mp4")));
        assertEquals("/sub", DmngStorageExplorerActivity.sDirectoryName);
        list().performItemClick(list().getChildAt(0), 0, 0);
        assertTrue(host.runUntil(() -> rows().contains("clip.mp4")));
        assertEquals(List.of("clip.mp4", "photo.jpg", "sub"), rows());
    }

    @Test
    public void twoStoragesGetATabEach() throws Exception {
        storage("mmcblk1p1", "clip.mp4");
        storage("sda1", "key.mp4");
        DmngStorageExplorerActivity explorer = openExplorer();
        // Both storages are mounted, so there are two tabs. The first, the SD card, is loaded
        // without a tap.
        assertEquals(2, explorer.getActionBar().getTabCount());
        assertEquals(List.of("clip.mp4"), rows());
        explorer.getActionBar().selectTab(explorer.getActionBar().getTabAt(1));
        assertTrue(host.runUntil(() -> rows().equals(List.of("key.mp4"))));
        assertEquals("usb", DmngStorageExplorerActivity.sFilesToDisplay);
    }

    /** Types a name in the edit menu's dialog and confirms it; gives the name the dialog offered. */
    private String rename(DmngStorageExplorerActivity explorer, String name) {
        shadowOf(explorer).clickMenuItem(R.id.edit_file);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = (EditText) shadowOf(dialog).getView();
        String offered = field.getText().toString();
        field.setText(name);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(20);
        return offered;
    }

    @Test
    public void renameRenamesTheDevicesFile() throws Exception {
        File sd = storage("mmcblk1p1", "clip.mp4", "take.mp4");
        DmngStorageExplorerActivity explorer = openExplorer();
        check("take.mp4");
        assertEquals("take", rename(explorer, ""));
        assertEquals(string(R.string.name_not_correct), ShadowToast.getTextOfLatestToast());

        // "clip" clashes with clip.mp4, so the already-exists dialog appears. Its negative button
        // leaves both files as they are.
        rename(explorer, "clip");
        assertEquals(string(R.string.file_name_already_exists_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.run(20);

        // The extension is kept, so "final" turns take.mp4 into final.mp4 on the device.
        rename(explorer, "final");
        assertTrue(host.runUntil(() -> new File(sd, "final.mp4").exists()));
        assertFalse(new File(sd, "take.mp4").exists());
        assertEquals(List.of("clip.mp4", "final.mp4"), rows());

        // This time the overwrite is confirmed. final.mp4 is gone, and the one row left, clip.mp4
        // at position 0, stays checked.
        rename(explorer, "clip");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> !new File(sd, "final.mp4").exists()));
        assertEquals(List.of("clip.mp4"), rows());
        DmngFilesListAdapter adapter = (DmngFilesListAdapter) list().getAdapter();
        assertEquals(1, adapter.getCheckedItemsCount());
        assertTrue(adapter.getCheckedPositions().get(0));
    }

    @Test
    public void deleteRemovesTheDevicesFilesButNotALoneFolder() throws Exception {
        File sd = storage("mmcblk1p1", "clip.mp4", "photo.jpg", "take.mp4", "sub/inner.mp4");
        openExplorer();
        // A folder checked alone gives cannot_delete_directory and no dialog.
        check("sub");
        host.top().findViewById(R.id.delete_file_button).performClick();
        assertEquals(string(R.string.cannot_delete_directory), ShadowToast.getTextOfLatestToast());
        // check toggles, so "sub" is unchecked here while clip.mp4 and take.mp4 are checked. Only
        // those two are deleted.
        check("sub", "clip.mp4", "take.mp4");
        host.top().findViewById(R.id.delete_file_layout).performClick();
        host.run(50);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.delete_files_dialog_title), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> !new File(sd, "clip.mp4").exists() && !new File(sd, "take.mp4").exists()));
        assertTrue(new File(sd, "photo.jpg").exists());
        // The list refreshes some time after the files are deleted, so the test runs 600 ms before
        // reading the rows.
        host.run(600);
        assertEquals(List.of("photo.jpg", "sub"), rows());
    }

    @Test
    public void namesWithSpacesAreListedWholeAndTheirFilesDeleted() throws Exception {
        // A folder and a file with spaces in their names must be listed whole and opened. Deleting
        // one file inside the folder must leave its neighbour in place.
        File sd = storage("mmcblk1p1", "my clips/a take.mp4", "my clips/b.mp4");
        openExplorer();
        assertEquals(List.of("my clips"), rows());
        list().performItemClick(list().getChildAt(0), 0, 0);
        assertTrue(host.runUntil(() -> rows().contains("a take.mp4")));
        assertEquals("video/mp4", ((DmngFiles) list().getItemAtPosition(rows().indexOf("a take.mp4"))).getType());
        check("a take.mp4");
        host.top().findViewById(R.id.delete_file_button).performClick();
        host.run(50);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(host.runUntil(() -> !new File(sd, "my clips/a take.mp4").exists()));
        assertTrue(new File(sd, "my clips/b.mp4").exists());
    }

    @Test
    public void leavingWhileAFolderLoadsGoesBackToTheOptions() throws Exception {
        storage("mmcblk1p1", "sub/inner.mp4");
        openExplorer();
        host.run(300);
        list().performItemClick(list().getChildAt(0), 0, 0);
        // The top controller is taken off the host's stack and driven through pause, stop and
        // destroy, as when the user leaves.
        host.stack.remove(host.stack.size() - 1).pause().stop().destroy();
        host.run(500);
        assertTrue(host.top() instanceof OptionsActivity);
    }

    @Test
    public void forwardShowsProgressThenSuccessOnEachRow() throws Exception {
        storage("mmcblk1p1", "clip.mp4", "photo.jpg", "sub/inner.mp4");
        openExplorer();
        // As with delete, a folder checked alone is refused with cannot_forward_directory. The
        // next check unchecks it and checks the two files.
        check("sub");
        host.top().findViewById(R.id.forward_file_button).performClick();
        assertEquals(string(R.string.cannot_forward_directory), ShadowToast.getTextOfLatestToast());
        check("sub", "clip.mp4", "photo.jpg");
        host.top().findViewById(R.id.forward_file_button).performClick();
        DmngFiles clip = (DmngFiles) list().getItemAtPosition(0), photo = (DmngFiles) list().getItemAtPosition(1);
        assertTrue(host.runUntil(() -> photo.getForwardStatus() == DmngFiles.FORWARD_STATUS_FORWARDING && photo.getForwardProgress() > 0));
        // Each file's status may pass success between polls, so each flag is kept once seen. The
        // single & updates both flags on every poll.
        boolean[] success = new boolean[2];
        assertTrue(host.runUntil(() -> (success[0] |= clip.getForwardStatus() == DmngFiles.FORWARD_STATUS_SUCCESS)
                & (success[1] |= photo.getForwardStatus() == DmngFiles.FORWARD_STATUS_SUCCESS)));
        File forwarded = new File(Host.device().root, "forwarded");
        // Both forwarded files end up in the device's "forwarded" folder.
        assertTrue(host.runUntil(() -> forwarded.list().length == 2));
    }

    @Test
    public void forwardCanBeStoppedAndAnErrorShowsTheDialog() throws Exception {
        File sd = storage("mmcblk1p1", "a.mp4", "b.mp4", "c.mp4", "gone.mp4");
        openExplorer();
        check("a.mp4", "b.mp4", "c.mp4");
        host.top().findViewById(R.id.forward_file_button).performClick();
        DmngFiles c = (DmngFiles) list().getItemAtPosition(2);
        assertTrue(host.runUntil(() -> c.getForwardStatus() == DmngFiles.FORWARD_STATUS_FORWARDING));
        // Pressing forward while a transfer runs asks whether to stop it. After confirming, fewer
        // than all three files arrive.
        host.top().findViewById(R.id.forward_file_button).performClick();
        AlertDialog stop = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.stop_forward_title), shadowOf(stop).getTitle());
        stop.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(1000);
        assertTrue(new File(Host.device().root, "forwarded").list().length < 3);

        // Clicking the first three checkboxes unchecks a, b and c.
        list().getChildAt(0).findViewById(R.id.checkbox).performClick();
        list().getChildAt(1).findViewById(R.id.checkbox).performClick();
        list().getChildAt(2).findViewById(R.id.checkbox).performClick();
        check("gone.mp4");
        // gone.mp4 is still listed but deleted on the device, so forwarding it fails with the
        // connection error dialog.
        new File(sd, "gone.mp4").delete();
        host.top().findViewById(R.id.forward_file_button).performClick();
        assertTrue(host.runUntil(() -> string(R.string.connection_error_dialog_title).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
    }

    @Test
    public void aVideoOrPictureIconOpensItsUrl() throws Exception {
        storage("mmcblk1p1", "clip.mp4", "photo.jpg");
        openExplorer();
        list().getChildAt(0).findViewById(R.id.dmngImgIcon).performClick();
        list().getChildAt(1).findViewById(R.id.dmngImgIcon).performClick();
        host.run(50);
        Intent video = host.outsideIntents.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
        Intent picture = host.outsideIntents.get(1).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", video.getType());
        assertEquals("image/*", picture.getType());
        // The video's URL serves the file's bytes, the 4000 written by storage() for an .mp4.
        try (InputStream in = new URL(video.getData().toString()).openStream()) {
            assertEquals(4000, in.readAllBytes().length);
        }
    }
}
