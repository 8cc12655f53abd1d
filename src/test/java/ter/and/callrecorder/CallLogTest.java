/*
 * Robolectric tests that drive MainContentFragment, built as an activity, through its menu rows,
 * and check both the screen and the stored state. Files are created in the recordings folder and
 * rows in MySQLDataSource, and a fake contacts provider answers phone queries for contact 7. The
 * helpers chain: open builds the activity and clicks a menu row, list fetches a page's ListView,
 * option taps a row and then a view inside the "call_log" dialog, and wait advances the main
 * looper clock so delayed deletes run. The last tests check the data source's duplicate rules and
 * how file names become names, photos and dates.
 */
package ter.and.callrecorder;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.*;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import ter.and.callrecorder.dbbroker.MySQLDataSource;
import ter.and.callrecorder.dbbroker.MySQLiteHelper;
import ter.and.callrecorder.utils.Contact;
import ter.and.callrecorder.utils.RecordingCall;

@RunWith(RobolectricTestRunner.class)
public class CallLogTest {
    /**
     * Parsed as name "555123" and date "2026/12/16 10:20", as the first test asserts.
     */
    private static final String F1 = "555123--2026_12_16_10_20_30123.mpg";
    /**
     * The folder the recorded-files list reads; rec creates its files here.
     */
    private final File dir = new File(Environment.getExternalStorageDirectory(), "ter/callrecorder");
    private MainContentFragment a;

    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers only the Phone URI with "7" as the first selection argument, giving two numbers
         * for Ann. Every other query gets an empty cursor with the same columns.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] args, String o) {
            MatrixCursor c = new MatrixCursor(new String[]{Phone.NUMBER, Phone.TYPE, Phone.DISPLAY_NAME});
            if (u.equals(Phone.CONTENT_URI) && "7".equals(args[0])) {
                c.addRow(new Object[]{"111", 2, "Ann"});
                c.addRow(new Object[]{"222", 1, "Ann"});
            }
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Registered under the contacts authority, so phone lookups on Phone.CONTENT_URI reach
     * Contacts.
     */
    @Before
    public void setUp() { Robolectric.setupContentProvider(Contacts.class, "com.android.contacts"); }

    @After
    public void tearDown() {
        // Unpaused here as well, in case a test failed before unpausing frames itself.
        ShadowChoreographer.setPaused(false);
        // LocalBroadcastManager keeps its instance in a static field across tests, while each test
        // gets a new application. Clearing it keeps one test's receivers out of the next test and
        // out of the receivers counts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    private void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /**
     * Advances the main looper clock by s seconds in 100 ms steps, running the delayed tasks due
     * at each step; for example, wait(4) makes 40 steps.
     */
    private void wait(int s) {
        for (int i = 0; i < s * 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * createNewFile returns false for an existing file, so a name used twice in one test fails the
     * assertion.
     */
    private File rec(String name) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        return f;
    }

    private File[] favs() throws Exception {
        // Two favorites, "A" and "B", each named after the first letter of its file, with an empty
        // photo and date "d".
        File[] f = {rec("A-1-2026_01_01_01_01_01.amr"), rec("B-2-2026_01_01_01_01_01.amr")};
        for (File x : f) db().createFavoriteRecording(call(x.getName().substring(0, 1), x.getName(), "", "d"));
        return f;
    }

    private ActivityController<MainContentFragment> open(int row) {
        // setup takes the activity through create, start and resume before the menu row is
        // clicked.
        ActivityController<MainContentFragment> c = Robolectric.buildActivity(MainContentFragment.class).setup();
        a = c.get();
        idle();
        click(a.findViewById(row));
        return c;
    }

    private void click(View v) { v.performClick(); idle(); }

    private ListView list(int page, int id) {
        ViewPager p = a.findViewById(R.id.pager);
        // Relies on getItem returning the fragment already shown; a freshly made one would have no
        // view.
        return ((FragmentStatePagerAdapter) p.getAdapter()).getItem(page).getView().findViewById(id);
    }

    /**
     * Builds a new row view from the adapter rather than reading laid-out children, so rows that
     * are off screen can be checked too.
     */
    private View row(ListView lv, int i) { return lv.getAdapter().getView(i, null, lv); }

    private String text(View row, int id) { return ((TextView) row.findViewById(id)).getText().toString(); }

    private boolean avatar(View row) {
        ImageView iv = row.findViewById(R.id.imageViewContactImage);
        // True when the row shows the btn_avatar placeholder rather than a contact photo.
        return shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.btn_avatar;
    }

    private void option(ListView lv, int i, int opt) {
        // The item click opens the options dialog tagged "call_log", and the chosen option view is
        // then clicked inside it.
        lv.performItemClick(row(lv, i), i, i);
        idle();
        click(((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("call_log")).getDialog().findViewById(opt));
    }

    private View delete(ListView lv) {
        // Frames are held while the delete runs and its undo bar shows; the caller or tearDown
        // unpauses them.
        ShadowChoreographer.setPaused(true);
        option(lv, 0, R.id.relativeLayoutDelete);
        return ((View) lv.getParent()).findViewById(R.id.undobar);
    }

    private void confirm() {
        click(((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE));
    }

    private File played() {
        // The next started activity must be a VIEW intent on a file URI; its path is returned for
        // comparison.
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("file", i.getData().getScheme());
        return new File(i.getData().getPath());
    }

    private void pick(View add) {
        click(add);
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, r.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, r.intent.getData());
        // Delivers the pick result for contact 7, the only id the fake provider answers.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://com.android.contacts/contacts/7")));
        idle();
    }

    private MySQLDataSource db() {
        // Each call opens a new data source, and the test reads through it what the screen wrote.
        MySQLDataSource d = new MySQLDataSource(RuntimeEnvironment.getApplication());
        d.open();
        return d;
    }

    private static RecordingCall call(String name, String file, String image, String date) {
        RecordingCall c = new RecordingCall();
        c.setName(name); c.setRecordingFullName(file); c.setImage(image); c.setDate(date);
        return c;
    }

    private static Contact contact(String name, String phone, String image, String idx) {
        Contact c = new Contact();
        c.setName(name); c.setPhone(phone); c.setImage(image); c.setIdx(idx);
        return c;
    }

    @Test
    public void recordedFilesPlayAddShareDelete() throws Exception {
        File f = rec(F1);
        open(R.id.relativeLayoutRecordedFile);
        ListView lv = list(0, R.id.listViewRecordedFiles);
        assertEquals(1, lv.getCount());
        View r = row(lv, 0);
        assertEquals("555123", text(r, R.id.textViewRecordingName));
        assertEquals("2026/12/16 10:20", text(r, R.id.textViewRecordingDate));
        assertTrue(avatar(r));
        option(lv, 0, R.id.relativeLayoutPlayFile);
        assertEquals(f, played());
        option(lv, 0, R.id.relativeLayoutFavorite);
        assertEquals(F1, db().getAllFavoriteCalls().get(0).getRecordingFullName());
        option(lv, 0, R.id.relativeLayoutShare);
        Intent i = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, i.getAction());
        Intent send = i.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(f, new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()));
        // The delete first only shows the undo bar. After 4 s the file still exists; after 6 s it
        // is gone, its row is removed and its favorite row is deleted with it.
        assertEquals(View.VISIBLE, delete(lv).getVisibility());
        wait(4);
        assertTrue(f.exists());
        wait(2);
        assertFalse(f.exists());
        assertEquals(0, lv.getCount());
        assertTrue(db().getAllFavoriteCalls().isEmpty());
    }

    @Test
    public void recordedFilesUndoDeleteAll() throws Exception {
        rec(F1);
        rec("Bob-42-2026_01_02_03_04_05.amr");
        open(R.id.relativeLayoutRecordedFile);
        ListView lv = list(0, R.id.listViewRecordedFiles);
        View bar = delete(lv);
        wait(4);
        // Undo is pressed inside the window, and the extra 3 s pass the point where the delete
        // would have happened, yet both files remain.
        click(bar.findViewById(R.id.undobar_button));
        wait(3);
        ShadowChoreographer.setPaused(false);
        assertEquals(2, dir.list().length);
        assertEquals(2, lv.getCount());
        // The All option asks for confirmation and then deletes every recording in the folder.
        option(lv, 0, R.id.relativeLayoutAll);
        confirm();
        assertEquals(0, dir.list().length);
        assertEquals(0, lv.getCount());
    }

    @Test
    public void favoritesRemoveAndDeleteAll() throws Exception {
        File[] f = favs();
        File other = rec(F1);
        open(R.id.relativeLayoutRecordedFile);
        ListView lv = list(1, R.id.listViewFavoriteCallLog);
        assertEquals(2, lv.getCount());
        assertEquals("B", text(row(lv, 1), R.id.textViewRecordingName));
        // On a favorites row the favorite option removes the favorite: B's row goes and only A is
        // left.
        option(lv, 1, R.id.relativeLayoutFavorite);
        List<RecordingCall> left = db().getAllFavoriteCalls();
        assertEquals(1, left.size());
        assertEquals("A", left.get(0).getName());
        assertEquals(1, lv.getCount());
        // Delete All on favorites deletes only the files still in favorites: A's file goes, while
        // B's and the unrelated F1 stay.
        option(lv, 0, R.id.relativeLayoutAll);
        confirm();
        assertFalse(f[0].exists());
        assertTrue(f[1].exists());
        assertTrue(other.exists());
        assertTrue(db().getAllFavoriteCalls().isEmpty());
        assertEquals(0, lv.getCount());
    }

    @Test
    public void tapAfterRemovalOpensShownRow() throws Exception {
        File[] f = favs();
        open(R.id.relativeLayoutRecordedFile);
        ListView fav = list(1, R.id.listViewFavoriteCallLog);
        // After the first favorite is removed, row 0 must play B, the row now shown there, not the
        // removed one.
        option(fav, 0, R.id.relativeLayoutFavorite);
        option(fav, 0, R.id.relativeLayoutPlayFile);
        assertEquals("favorites", f[1], played());
        ListView all = list(0, R.id.listViewRecordedFiles);
        option(all, 0, R.id.relativeLayoutDelete);
        // Once the undo window has passed, row 0 of the recorded files must open the file the
        // adapter now lists there.
        wait(6);
        String rest = ((RecordingCall) all.getAdapter().getItem(0)).getRecordingFullName();
        option(all, 0, R.id.relativeLayoutPlayFile);
        assertEquals("recorded files", new File(dir, rest), played());
    }

    /**
     * Starts a delete of row 0, then taps row 1 during the undo window and dismisses its dialog
     * before the window ends.
     */
    private void deleteThenTapAnother(ListView lv) {
        delete(lv);
        lv.performItemClick(row(lv, 1), 1, 1);
        idle();
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("call_log")).dismiss();
        wait(6);
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void undoWindowDeletesTheCallItWasShownFor() throws Exception {
        File[] f = favs();
        rec(F1);
        open(R.id.relativeLayoutRecordedFile);
        // The pending delete must hit row 0, the call the undo bar was shown for, not row 1 that
        // was tapped afterwards.
        deleteThenTapAnother(list(1, R.id.listViewFavoriteCallLog));
        assertFalse(f[0].exists());
        assertTrue(f[1].exists());
        // A second activity is built; its recorded-files list now holds the two remaining files,
        // B's and F1.
        open(R.id.relativeLayoutRecordedFile);
        ListView all = list(0, R.id.listViewRecordedFiles);
        File[] shown = new File[2];
        for (int i = 0; i < 2; i++)
            shown[i] = new File(dir, ((RecordingCall) all.getAdapter().getItem(i)).getRecordingFullName());
        deleteThenTapAnother(all);
        assertFalse(shown[0].exists());
        assertTrue(shown[1].exists());
    }

    private int receivers(String action) {
        // Reads LocalBroadcastManager's private action map to count the receivers registered for
        // each action.
        Map<String, List<?>> actions = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(a), "mActions");
        return actions.containsKey(action) ? actions.get(action).size() : 0;
    }

    @Test
    public void listsListenWhileResumedAndRecreatedOptionsClose() throws Exception {
        rec(F1);
        ActivityController<MainContentFragment> c = open(R.id.relativeLayoutRecordedFile);
        // Two pause and resume cycles must leave exactly one receiver per action, so registration
        // and removal pair up without piling up.
        c.pause().resume().pause().resume();
        assertEquals(1, receivers("refresh_call_adapter"));
        assertEquals(1, receivers("refresh_call_favorite_adapter"));
        c.pause();
        assertEquals(0, receivers("refresh_call_adapter") + receivers("refresh_call_favorite_adapter"));
        c.resume();
        ListView lv = list(0, R.id.listViewRecordedFiles);
        lv.performItemClick(row(lv, 0), 0, 0);
        idle();
        // The options dialog that was open before recreation must not come back in the new
        // activity.
        c.recreate();
        idle();
        assertNull(c.get().getSupportFragmentManager().findFragmentByTag("call_log"));
    }

    @Test
    public void filterAddOnceLongPressRemoves() {
        open(R.id.relativeLayoutSettings);
        ListView lv = list(1, R.id.listViewIgnoreListContacts);
        View add = ((View) lv.getParent()).findViewById(R.id.buttonAddToIgnoreList);
        // Picking contact 7 stores Ann with both numbers joined by "&" in provider order, the
        // contact's photo URI and id 7.
        pick(add);
        List<Contact> rows = db().getAllContacts("ignore");
        assertEquals(1, rows.size());
        Contact c = rows.get(0);
        assertEquals("Ann|111&222|content://com.android.contacts/contacts/7/photo|7",
                c.getName() + "|" + c.getPhone() + "|" + c.getImage() + "|" + c.getIdx());
        assertEquals(1, lv.getCount());
        View r = row(lv, 0);
        assertEquals("111&222", text(r, R.id.textViewContactPhone));
        // The row still shows the placeholder although a photo URI is stored.
        assertTrue(avatar(r));
        // Picking the same contact again adds no second row.
        pick(add);
        assertEquals(1, db().getAllContacts("ignore").size());
        assertEquals(1, lv.getCount());
        lv.getOnItemLongClickListener().onItemLongClick(lv, r, 0, 0);
        assertTrue(db().getAllContacts("ignore").isEmpty());
        assertEquals(0, lv.getCount());
    }

    @Test
    public void defaultContactsAddLongPressRemove() {
        open(R.id.relativeLayoutDefaulteRecording);
        ListView lv = a.findViewById(R.id.listViewDefaultListContacts);
        pick(a.findViewById(R.id.buttonAddToDefaultList));
        List<Contact> rows = db().getAllContacts("default_contacts");
        assertEquals(1, rows.size());
        assertEquals("111&222", rows.get(0).getPhone());
        assertEquals(1, lv.getCount());
        // A null view is passed, so the removal must not depend on the row view.
        lv.getOnItemLongClickListener().onItemLongClick(lv, null, 0, 0);
        assertTrue(db().getAllContacts("default_contacts").isEmpty());
        assertEquals(0, lv.getCount());
    }

    @Test
    public void contactRules() {
        MySQLDataSource d = db();
        Contact[] c = {contact("A", "1&2", "i", "7"), contact("B", "1&2", "i", "7"),
                contact("A", "3", "i", "7"), contact("A", "1&2", "j", "7"), contact("A", "1&2", "i", "8")};
        // Rows that differ from the first in any single field are all accepted with a positive id.
        for (Contact x : c) assertTrue(d.createContact(x, "ignore") > 0);
        // An exact duplicate returns -2 and is not stored, leaving 5 rows.
        assertEquals(-2, d.createContact(contact("A", "1&2", "i", "7"), "ignore"));
        assertEquals(5, d.getAllContacts("ignore").size());
        // checkIfExists compares the whole phone string: "1&2" matches, while "1" and "+3" do not,
        // even though one row holds "3".
        assertTrue(d.checkIfExists("ignore", "1&2"));
        assertFalse(d.checkIfExists("ignore", "1"));
        assertFalse(d.checkIfExists("ignore", "+3"));
    }

    @Test
    public void favoriteRules() {
        MySQLDataSource d = db();
        RecordingCall base = call("A", "a", "i", "d");
        RecordingCall[] c = {base, call("B", "a", "i", "d"), call("A", "b", "i", "d"),
                call("A", "a", "j", "d"), call("A", "a", "i", "e")};
        for (RecordingCall x : c) assertTrue(d.createFavoriteRecording(x) > 0);
        assertEquals(-2, d.createFavoriteRecording(call("A", "a", "i", "d")));
        // A raw insert bypasses the duplicate check, so two identical rows equal to base now
        // exist, 6 rows in all.
        new MySQLiteHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().execSQL(
                "insert into favorite_calls(name,recording_name,image,date) values(?,?,?,?)",
                new Object[]{"A", "a", "i", "d"});
        assertEquals(6, d.getAllFavoriteCalls().size());
        // A call with a file that no row has removes nothing.
        d.checkIfExistsInFavoriteAndRemove(call("A", "c", "i", "d"));
        assertEquals(6, d.getAllFavoriteCalls().size());
        // Each call removes one matching row: 6 to 5 with a twin left, then 4 with none.
        d.checkIfExistsInFavoriteAndRemove(base);
        assertEquals(5, d.getAllFavoriteCalls().size());
        assertTrue(d.checkIfExistsFavoriteRecording(base));
        d.checkIfExistsInFavoriteAndRemove(base);
        assertFalse(d.checkIfExistsFavoriteRecording(base));
        assertEquals(4, d.getAllFavoriteCalls().size());
    }

    @Test
    public void fileNameParsing() throws Exception {
        // Four files, of which "junk-" gives no row; the others check how the part before the date
        // becomes a name and a photo.
        for (String n : new String[]{"Bob-42-", "Eve-x1-", "junk-", "Mary-Ann-7-"}) rec(n + "2026_01_02_03_04_05.amr");
        open(R.id.relativeLayoutRecordedFile);
        ListView lv = list(0, R.id.listViewRecordedFiles);
        List<String> seen = new ArrayList<>();
        for (int i = 0; i < lv.getCount(); i++) {
            RecordingCall c = (RecordingCall) lv.getAdapter().getItem(i);
            seen.add(c.getName() + "|" + c.getImage() + "|" + c.getDate());
            assertTrue(avatar(row(lv, i)));
        }
        assertEquals(3, seen.size());
        // "Mary-Ann-7-" keeps the inner dash in the name, the last number becomes the photo's
        // contact id, and "x1" gives no photo.
        assertTrue(seen.contains("Mary-Ann|content://com.android.contacts/contacts/7/photo|2026/01/02 03:04"));
        assertTrue(seen.contains("Bob|content://com.android.contacts/contacts/42/photo|2026/01/02 03:04"));
        assertTrue(seen.contains("Eve||2026/01/02 03:04"));
    }
}
