/*
 * Exercises the recording service end to end under Robolectric. It covers the call-state
 * broadcasts that start and stop the service, the file written under ter/callrecorder on external
 * storage, and the notification. It also covers how preferences and the ignore and
 * default_contacts tables decide whether and how a call is recorded. Tests seed state through
 * shared preferences and MySQLDataSource, start the service with run(), and inspect the
 * MediaRecorder held by the service via reflection.
 */
package ter.and.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Service;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.widget.CheckBox;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import ter.and.callrecorder.dbbroker.MySQLDataSource;
import ter.and.callrecorder.services.RecordService;
import ter.and.callrecorder.utils.Contact;

@RunWith(RobolectricTestRunner.class)
public class RecordingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("voice_recorder_preference", 0);

    /**
     * Contacts provider used by fileNamedByContactOrNumber. A query whose last path segment is
     * 5550001 gets one row holding 42 and Ann in the requested projection's two columns; any other
     * query gets an empty cursor.
     */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(p);
            if ("5550001".equals(u.getLastPathSegment())) c.addRow(new Object[]{"42", "Ann"});
            return c;
        }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * File.list returns null when the directory does not exist yet; that becomes an empty array,
     * so tests can assert a count of zero.
     */
    private static String[] files() {
        String[] f = new File(Environment.getExternalStorageDirectory(), "ter/callrecorder").list();
        return f == null ? new String[0] : f;
    }

    /**
     * Accepts a name containing today's yyyy_MM_dd date or the date one minute ago, so a recording
     * made just before midnight still matches when checked just after.
     */
    private static boolean dated(String name) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy_MM_dd");
        long now = System.currentTimeMillis();
        return name.contains(f.format(new Date(now))) || name.contains(f.format(new Date(now - 60000)));
    }

    /**
     * Starts RecordService as a call would, with the number (possibly empty or null) in the phone
     * extra, running onCreate and then one onStartCommand with flags 0 and start id 1.
     */
    private ServiceController<RecordService> run(String number) {
        Intent i = new Intent(app, RecordService.class).putExtra("phone", number);
        return Robolectric.buildService(RecordService.class, i).create().startCommand(0, 1);
    }

    private void add(String table, String phone) {
        MySQLDataSource ds = new MySQLDataSource(app);
        ds.open();
        Contact c = new Contact();
        c.setName("X");
        c.setPhone(phone);
        c.setIdx("1");
        c.setImage("");
        ds.createContact(c, table);
        ds.close();
    }

    /**
     * Reads the service's private recorder field, so tests can check the source, format and state
     * it was given.
     */
    private static ShadowMediaRecorder recorder(ServiceController<RecordService> sc) {
        return shadowOf((MediaRecorder) ReflectionHelpers.getField(sc.get(), "recorder"));
    }

    private int notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    @Test
    public void recordsOutgoingAndIncomingCalls() {
        ShadowApplication sa = shadowOf(app);
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // An outgoing-call broadcast carries the number, and the service starts only once the line
        // goes off-hook, with that number in the phone extra.
        app.sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5551234"));
        idle();
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        Intent started = sa.getNextStartedService();
        assertEquals("5551234", started.getStringExtra("phone"));
        // A further off-hook broadcast without a number must not start another service.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
        idle();
        assertNull("no start without a number", sa.getNextStartedService());
        // Replays the started intent into a real service. It must create exactly one dated file
        // named after the number, post one notification and record from VOICE_CALL.
        ServiceController<RecordService> sc = Robolectric.buildService(RecordService.class, started).create().startCommand(0, 1);
        String[] f = files();
        assertEquals(1, f.length);
        assertTrue(f[0], f[0].startsWith("5551234-") && dated(f[0]));
        assertEquals(1, notifications());
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, recorder(sc).getAudioSource());
        // Drains earlier stop requests, so the next check sees only the stop caused by the call
        // going idle.
        while (sa.getNextStoppedService() != null) { }
        tm.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        assertEquals(RecordService.class.getName(), sa.getNextStoppedService().getComponent().getClassName());
        sc.destroy();
        assertEquals(0, notifications());

        // An incoming call's number comes from the ringing broadcast; going off-hook afterwards
        // must start the service exactly once with that number.
        tm.setCallState(TelephonyManager.CALL_STATE_RINGING, "5559876");
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, "5559876"));
        idle();
        tm.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertEquals("5559876", sa.getNextStartedService().getStringExtra("phone"));
        assertNull("one start per call", sa.getNextStartedService());
    }

    @Test
    public void shakesStartSkippedRecording() {
        // Shake-to-record is on with a count of 3, and the number is in the ignore table, so the
        // call is first skipped and no file exists.
        prefs.edit().putBoolean("PREF_SHAKE_TO_RECORD", true).putInt("PREF_SHAKE_COUNT", 3).commit();
        add("ignore", "5551234");
        ShadowSensorManager sm = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        Sensor acc = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sm.addSensor(acc);
        ServiceController<RecordService> sc = run("5551234");
        assertEquals(0, files().length);
        // Timestamps are in milliseconds, scaled to the nanoseconds that sensor events use. Only
        // the strong readings at 1000 and 2000 ms count: the weak one does not, and the one at
        // 2100 ms follows too closely. Two shakes leave recording off.
        float[] strong = {30f, 0f, 0f}, weak = {9.8f, 0f, 0f};
        Object[][] events = {{strong, 1000L}, {weak, 1500L}, {strong, 2000L}, {strong, 2100L}};
        for (Object[] e : events) {
            sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                    .setValues((float[]) e[0]).setTimestamp((Long) e[1] * 1000000L).build());
        }
        assertEquals("weak or close movements are no shakes", 0, files().length);
        // A third strong reading at 3000 ms reaches the count of 3 and starts recording the
        // skipped call under its number.
        sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(acc)
                .setValues(strong).setTimestamp(3000000000L).build());
        assertEquals(1, files().length);
        assertTrue(files()[0].startsWith("5551234-"));
        sc.destroy();
    }

    @Test
    public void settingsChooseSourceFormatAndToggles() {
        MainContentFragment a = Robolectric.buildActivity(MainContentFragment.class).setup().get();
        idle();
        a.findViewById(R.id.relativeLayoutSettings).performClick();
        idle();
        // Audio source list position 4 stores 5 in PREF_AUDIO_SOURCE and later sets the recorder
        // to VOICE_RECOGNITION; file format position 0 stores THREE_GPP.
        assertEquals(4, pick(a, R.id.relativeLayoutAudioSource, "audio_source", 4));
        assertEquals(0, pick(a, R.id.relativeLayoutFileFormat, "file_format", 0));
        assertEquals(5, prefs.getInt("PREF_AUDIO_SOURCE", -1));
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, prefs.getInt("PREF_AUDIO_FORMAT", -1));
        // One click on each row must leave both flags false and the record-calls checkbox
        // unchecked.
        a.findViewById(R.id.relativeLayoutNotification).performClick();
        a.findViewById(R.id.relativeLayoutRecordCalls).performClick();
        assertEquals(false, prefs.getBoolean("PREF_NOTIFICATION", true));
        assertEquals(false, prefs.getBoolean("PREF_RECORD_CALLS", true));
        assertEquals(false, ((CheckBox) a.findViewById(R.id.checkBoxRecordCalls)).isChecked());

        // With record calls off, the number goes into default_contacts, so a recording still
        // happens and shows the chosen source, the 3GPP format with a .3gpp name, and no
        // notification.
        add("default_contacts", "5551234");
        ServiceController<RecordService> sc = run("5551234");
        assertEquals(MediaRecorder.AudioSource.VOICE_RECOGNITION, recorder(sc).getAudioSource());
        assertEquals(MediaRecorder.OutputFormat.THREE_GPP, recorder(sc).getOutputFormat());
        assertTrue(files()[0].endsWith(".3gpp"));
        assertEquals("notification off", 0, notifications());
        sc.destroy();
    }

    /**
     * Opens the row's list dialog, clicks item, reopens the dialog and returns its checked
     * position, which shows the choice was saved and restored. The dialog is dismissed so the next
     * pick finds a fresh one under its tag.
     */
    private int pick(MainContentFragment a, int row, String tag, int item) {
        a.findViewById(row).performClick();
        idle();
        dialog(a, tag).getListView().performItemClick(null, item, item);
        idle();
        a.findViewById(row).performClick();
        idle();
        int checked = dialog(a, tag).getListView().getCheckedItemPosition();
        ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).dismiss();
        idle();
        return checked;
    }

    private static AlertDialog dialog(MainContentFragment a, String tag) {
        return (AlertDialog) ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void filtersDecideWhatIsRecorded() {
        add("ignore", "111");
        add("default_contacts", "222");
        // With record calls on, empty and null numbers and numbers in ignore are skipped, so of
        // these four runs only 333 leaves a file.
        for (String n : new String[]{"", null, "111", "333"}) run(n).destroy();
        assertEquals("on: ignore and empty skip, others record", 1, files().length);
        assertTrue(files()[0].startsWith("333-"));
        // With record calls off, only default_contacts numbers are recorded. So only 222 adds a
        // file, with .amr from AMR_NB, and the earlier 333 file remains, making two.
        prefs.edit().putBoolean("PREF_RECORD_CALLS", false)
                .putInt("PREF_AUDIO_FORMAT", MediaRecorder.OutputFormat.AMR_NB).commit();
        for (String n : new String[]{"", null, "333", "222"}) run(n).destroy();
        assertEquals("off: only default_contacts record", 2, files().length);
        String[] f = files();
        String amr = f[0].startsWith("222-") ? f[0] : f[1];
        assertTrue(amr, amr.startsWith("222-") && amr.endsWith(".amr"));
    }

    /**
     * Shadow that makes starting a recorder with VOICE_CALL throw and keeps that recorder in
     * failed, while other sources start normally.
     */
    @Implements(MediaRecorder.class)
    public static class NoVoiceCall extends ShadowMediaRecorder {
        static ShadowMediaRecorder failed;

        @Override
        @Implementation
        protected void start() {
            if (getAudioSource() != MediaRecorder.AudioSource.VOICE_CALL) super.start();
            else {
                failed = this;
                throw new RuntimeException("source unavailable");
            }
        }
    }

    @Test
    @Config(shadows = NoVoiceCall.class)
    public void restartWithoutIntentThenFailedStartRetries() {
        // A restart with a null intent and START_FLAG_RETRY must be tolerated. On the real start,
        // VOICE_CALL fails; the failed recorder must then be released and a new one must record
        // from VOICE_COMMUNICATION.
        ServiceController<RecordService> sc = Robolectric.buildService(RecordService.class).create();
        sc.get().onStartCommand(null, Service.START_FLAG_RETRY, 1);
        sc.get().onStartCommand(new Intent(app, RecordService.class).putExtra("phone", "5551234"), 0, 2);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, NoVoiceCall.failed.getState());
        assertEquals(MediaRecorder.AudioSource.VOICE_COMMUNICATION, recorder(sc).getAudioSource());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder(sc).getState());
        sc.destroy();
    }

    @Test
    public void fileNamedByContactOrNumber() {
        // Registers Contacts under the contacts authority, so the service's lookup finds Ann for
        // 5550001 and nothing for 5550002.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        run("5550001").destroy();
        run("5550002").destroy();
        // After a hyphen come year, month, day and two two-digit fields, then three or more
        // digits, all underscore-separated, then .mpg. A known contact gives Ann-42 before this
        // part, and an unknown caller gives the bare number.
        String date = "-\\d{4}_\\d\\d_\\d\\d_\\d\\d_\\d\\d_\\d\\d\\d+\\.mpg";
        int matched = 0;
        for (String n : files()) {
            assertTrue(n, dated(n));
            if (n.matches("Ann-42" + date) || n.matches("5550002-" + date)) matched++;
        }
        assertEquals(2, matched);
    }
}
