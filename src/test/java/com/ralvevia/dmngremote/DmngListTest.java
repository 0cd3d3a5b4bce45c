/*
 * Drives the DMNG list screen through the Host rule under Robolectric. Each test stores DMNGs in
 * the database, sets the Wi-Fi state, launches DMNGListActivity and then clicks its views, menu
 * items and dialogs. A click that opens another screen shows up as host.top() only after Host.run
 * or Host.runUntil has stepped the app, because Host.step is what starts the requested activity.
 * Results are read back from the ListView adapter through rows and straight from
 * DmngDataBaseHelper through savedNames, so each check covers both the screen and the stored data.
 */
package com.ralvevia.dmngremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvevia.dmngremote.activities.AboutActivity;
import com.ralvevia.dmngremote.activities.DMNGListActivity;
import com.ralvevia.dmngremote.activities.DmngModificationActivity;
import com.ralvevia.dmngremote.model.objects.DMNG;
import com.ralvevia.dmngremote.model.objects.DmngDataBaseHelper;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/** The DMNG list and its add, edit, delete and about jobs. */
@RunWith(RobolectricTestRunner.class)
public class DmngListTest {

    /**
     * JUnit runs Host.before and Host.after around each test. Before each test, they reset the
     * app's static service helper and the device's storage and fields. After each test, they
     * destroy every activity that was opened.
     */
    @Rule
    public Host host = new Host();

    /**
     * Stores one DMNG per name, with ssid name + "-WIFI", password "secret" and address 127.0.0.1.
     * It then joins the Wi-Fi "HomeNet" and launches the list, which Host.launch brings up to
     * resumed. Rows are written before the launch, so the activity finds them when it is created.
     */
    private DMNGListActivity openList(String... names) {
        DmngDataBaseHelper db = new DmngDataBaseHelper(RuntimeEnvironment.getApplication());
        for (String name : names) db.addDMNG(new DMNG(name, name + "-WIFI", "secret", "127.0.0.1"));
        host.wifi("HomeNet");
        return host.launch(DMNGListActivity.class, null);
    }

    /**
     * Reads names in adapter order through getItemAtPosition, so it also covers rows that are
     * scrolled out of view, which getChildAt would miss.
     */
    static List<String> rows(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) names.add(((DMNG) list.getItemAtPosition(i)).getName());
        return names;
    }

    /**
     * Reads through a new DmngDataBaseHelper in the order getAllDMNG gives, so it checks what was
     * stored, whatever the list shows.
     */
    private static List<String> savedNames() {
        List<String> names = new ArrayList<>();
        for (DMNG dmng : new DmngDataBaseHelper(RuntimeEnvironment.getApplication()).getAllDMNG()) names.add(dmng.getName());
        return names;
    }

    /**
     * Child indexes count only laid-out rows, so runUntil waits for layout to produce more than
     * position children. Without the wait, getChildAt would return null. In a scrolled list the
     * index is relative to the first visible row, not the adapter position.
     */
    private void check(DMNGListActivity activity, int position) {
        ListView list = activity.findViewById(R.id.dmng_list);
        host.runUntil(() -> list.getChildCount() > position);
        list.getChildAt(position).findViewById(R.id.dmng_checkbox).performClick();
    }

    /**
     * Reads from whichever activity is on top of the Host stack, so it works only after the wanted
     * screen has become top.
     */
    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    @Test
    public void listsSavedDmngsByNameOrSaysThereIsNone() {
        // An empty database shows the no_dmng message and removes the list from the layout (GONE).
        DMNGListActivity empty = openList();
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_dmng).getVisibility());
        assertEquals(View.GONE, empty.findViewById(R.id.dmng_list).getVisibility());

        // The DMNGs are stored as Truck then Studio but shown as Studio, Truck, so the rows come
        // out sorted by name.
        DMNGListActivity activity = openList("Truck", "Studio");
        assertEquals(List.of("Studio", "Truck"), rows(activity.findViewById(R.id.dmng_list)));
        assertEquals(View.GONE, activity.findViewById(R.id.no_dmng).getVisibility());
    }

    @Test
    public void addPrefillsTheFormFromTheDeviceAndSavesIt() throws Exception {
        DMNGListActivity list = openList();
        // The Wi-Fi is switched after the list is open, yet the form's ssid must read DMNG-WIFI,
        // not HomeNet, so the form reads the network at the time it opens.
        host.wifi("DMNG-WIFI");
        list.findViewById(R.id.add_dmng_button).performClick();
        // The wait also requires a non-empty ssid field, so the checks below run only once the
        // form has been filled.
        assertTrue(host.runUntil(() -> host.top() instanceof DmngModificationActivity && text(R.id.dmng_ssid).length() > 0));
        assertEquals(Host.device().identifier, text(R.id.dmng_name));
        assertEquals("DMNG-WIFI", text(R.id.dmng_ssid));
        assertEquals("Password", text(R.id.dmng_password));
        assertEquals("127.0.0.1", text(R.id.dmng_ipAddress));

        EditText ip = host.top().findViewById(R.id.dmng_ipAddress);
        // A three-part address is refused on save with the invalid-IP toast, and the form stays
        // open.
        ip.setText("127.0.0");
        host.top().findViewById(R.id.save_button).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_ip_address), ShadowToast.getTextOfLatestToast());
        ip.setText("127.0.0.1");
        ((EditText) host.top().findViewById(R.id.dmng_name)).setText("");
        // An empty name saved through save_layout brings up the empty-field dialog rather than a
        // toast. Its positive button is clicked before the form is saved again.
        host.top().findViewById(R.id.save_layout).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.field_empty_dialog_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        ((EditText) host.top().findViewById(R.id.dmng_name)).setText("Truck");
        // A valid form saves and finishes, Host.step closes the finished activity, and the same
        // list instance is top again and already shows the new row.
        host.top().findViewById(R.id.save_button).performClick();
        assertTrue(host.runUntil(() -> host.top() == list));
        assertEquals(List.of("Truck"), rows(list.findViewById(R.id.dmng_list)));
    }

    /**
     * Appends one character at a time, as a keyboard would, so whatever the field does on each
     * change runs once per key. It returns the whole resulting text.
     */
    private static String type(EditText field, String keys) {
        for (char key : keys.toCharArray()) field.append(String.valueOf(key));
        return field.getText().toString();
    }

    @Test
    public void ipFieldTakesOnlyADottedQuadAndAddsEachDot() {
        openList().findViewById(R.id.add_dmng_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof DmngModificationActivity && text(R.id.dmng_ipAddress).length() > 0));
        EditText ip = host.top().findViewById(R.id.dmng_ipAddress);
        // The prefilled address is cleared so typing starts from an empty field.
        ip.setText("");
        // After the third digit of a part, a dot is added without being typed.
        assertEquals("192.", type(ip, "192"));
        // Typing "256" after "192." keeps 2 and 5, drops 6 because 256 is over 255, and adds no
        // dot after the two-digit part.
        assertEquals("192.25", type(ip, "256"));
        // Typing "x.0": x is dropped and the typed dot is kept. A part of 0 then gets its dot at
        // once.
        assertEquals("192.25.0.", type(ip, "x.0"));
        assertEquals("192.25.0.26", type(ip, "26"));
        // Typing "1." after the fourth part "26": 1 is dropped because 261 is over 255, and the
        // dot is dropped because four parts already exist.
        assertEquals("192.25.0.26", type(ip, "1."));
        // Deleting backwards is not re-dotted. Removing the two digits leaves the trailing dot,
        // and that dot can then be removed on its own.
        ip.getText().delete(9, 11);
        assertEquals("192.25.0.", ip.getText().toString());
        ip.getText().delete(8, 9);
        assertEquals("192.25.0", ip.getText().toString());
    }

    @Test
    public void editUpdatesTheCheckedDmngOnly() {
        // In sorted order, Studio is row 0 and Truck is row 1.
        DMNGListActivity list = openList("Studio", "Truck");
        // With nothing checked, edit only toasts. The edit button and the edit layout both trigger
        // the same check.
        list.findViewById(R.id.edit_dmng_button).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.nothing_selected), ShadowToast.getTextOfLatestToast());
        check(list, 0);
        check(list, 1);
        list.findViewById(R.id.edit_dmng_layout).performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.too_many_dmngs_to_edit), ShadowToast.getTextOfLatestToast());
        // Clicking row 0 a second time unchecks Studio, leaving Truck as the one checked DMNG.
        check(list, 0);

        list.findViewById(R.id.edit_dmng_button).performClick();
        assertTrue(host.runUntil(() -> host.top() instanceof DmngModificationActivity));
        // The form opens with the checked DMNG's stored name and ssid.
        assertEquals("Truck", text(R.id.dmng_name));
        assertEquals("Truck-WIFI", text(R.id.dmng_ssid));
        ((EditText) host.top().findViewById(R.id.dmng_name)).setText("Van");
        ((EditText) host.top().findViewById(R.id.dmng_ipAddress)).setText("10.0.0.9");
        host.top().findViewById(R.id.save_button).performClick();
        assertTrue(host.runUntil(() -> host.top() == list));

        // The edit replaces Truck's row under the new name and address rather than adding a row,
        // so two DMNGs remain.
        assertEquals(List.of("Studio", "Van"), savedNames());
        assertEquals("10.0.0.9", new DmngDataBaseHelper(list).getDmngByName("Van").getIpAddress());
        assertEquals(List.of("Studio", "Van"), rows(list.findViewById(R.id.dmng_list)));
        // No log message may contain "secret", the password openList stored for every DMNG.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("secret")));
    }

    @Test
    public void deleteRemovesTheCheckedDmngsAfterTheDialog() {
        // Rows 0 and 2 are Air and Truck, which leaves Studio.
        DMNGListActivity list = openList("Air", "Studio", "Truck");
        check(list, 0);
        check(list, 2);
        list.findViewById(R.id.delete_dmng_button).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(list.getString(R.string.delete_dmng_dialog_title), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // run(600) advances 60 steps of 10 ms, so work the app posts after the dialog, delayed or
        // not, has time to finish before the checks.
        host.run(600);
        assertEquals(List.of("Studio"), savedNames());
        assertEquals(List.of("Studio"), rows(list.findViewById(R.id.dmng_list)));
    }

    @Test
    public void deleteRemovesARowScrolledIntoView() {
        String[] names = new String[30];
        // The names are zero-padded, so sorted order matches the index and Unit 29 is the last
        // row.
        for (int i = 0; i < names.length; i++) names[i] = String.format("Unit %02d", i);
        DMNGListActivity list = openList(names);
        ListView view = list.findViewById(R.id.dmng_list);
        // Scrolling to the end makes child indexes differ from adapter positions. Checking the
        // last child must then delete Unit 29 itself, not the row at that child index.
        view.setSelection(names.length - 1);
        host.run(50);
        assertTrue(view.getFirstVisiblePosition() > 0);
        view.getChildAt(view.getChildCount() - 1).findViewById(R.id.dmng_checkbox).performClick();
        list.findViewById(R.id.delete_dmng_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run(600);
        assertEquals(names.length - 1, savedNames().size());
        assertFalse(savedNames().contains("Unit 29"));
    }

    @Test
    public void aboutShowsTheVersion() {
        DMNGListActivity list = openList();
        // The menu item fires an intent, and Host.step turns it into the AboutActivity that
        // runUntil waits for.
        shadowOf(list).clickMenuItem(R.id.menu_about);
        assertTrue(host.runUntil(() -> host.top() instanceof AboutActivity));
        assertEquals("Version 1.0", text(R.id.application_version));
    }
}
