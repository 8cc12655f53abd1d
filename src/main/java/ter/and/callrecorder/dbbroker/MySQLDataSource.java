/*
 * Wraps the SQLite database built by MySQLiteHelper with the queries used on the contact tables
 * and on favorite_calls. open must run before any other method, because database stays null until
 * then, and close releases it through the helper. Contact methods take the table name, so one set
 * of code serves both tables with the id, name, phone, image, idX layout. Each create method
 * checks for an identical row first, and rows read back are mapped to objects by column index.
 */
package ter.and.callrecorder.dbbroker;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import ter.and.callrecorder.utils.Contact;
import ter.and.callrecorder.utils.RecordingCall;

public class MySQLDataSource {
	
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * Order matters: cursorToContact reads id, name, phone, image and idX as indexes 0 to 4.
	 */
	private String[] allColumns = {"id", "name", "phone", "image", "idX"};
	private String[] allColumnsFavoriteCall = {"id", "name", "recording_name", "image", "date"};
	
	public MySQLDataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}
	
	/**
	 * If the contact already exists will not create a new one, will return -2
	 * else will create the contact and return the position in the db;
	 */
	public long createContact(Contact con, String table) {
		long status;
		if(checkIfExists(con, table)){
			status = -2;
		}else{
			ContentValues values = new ContentValues();
			values.put("name", con.getName());
			values.put("phone", con.getPhone());
			values.put("image", con.getImage());
			values.put("idX", con.getIdx());
			// insert returns the new row id, or -1 when the insert fails, for instance when a
			// not-null column gets null.
			status = database.insert(table, null, values);
		}
		return status;
	}
	
	/**
	 * Function that checks in the table if the contact exists
	 */
	public boolean checkIfExists(Contact contact, String table) {
		// All four fields must match exactly; String.valueOf turns a null field into the text
		// "null", so it never matches an SQL NULL.
		Cursor cursor;
		boolean check;
		// name, phone and image is not enough but idx is unique and it will be
		// enough for the uniqueness of the phone
		cursor = database.query(table,
				allColumns,
				"name = ? AND phone = ? AND image = ? AND idX = ?",
				new String[] {
						String.valueOf(contact.getName()),
						String.valueOf(contact.getPhone()),
						String.valueOf(contact.getImage()),
						String.valueOf(contact.getIdx())},
				null, null, null);
		// moveToFirst is false on an empty result, so it serves as the existence test; the cursor
		// is closed before returning.
		check = cursor.moveToFirst();
		cursor.close();
		return check;
	}
	
	/**
	 * Matches on phone alone by exact text, so the same number written with other spacing or a
	 * prefix counts as a different entry.
	 */
	public boolean checkIfExists(String table, String number) {
		Cursor cursor;
		boolean check;
	    cursor = database.query(table, allColumns, "phone = ?",
	    	new String[] {String.valueOf(number)}, null, null, null);
	    check = cursor.moveToFirst();
	    cursor.close();
	    return check;
	}

	/**
	 * Delete the contact from the given table.
	 */
	public void deleteContact(Contact con, String table) {
		long id = con.getId();
		System.out.println("Contact deleted with id: " + id);
		// Deletes by primary key only, so con must carry the id that cursorToContact read from the
		// table.
		database.delete(table, "id = " + id, null);
	}

	/**
	 * Get all contacts from the given table.
	 */
	public ArrayList<Contact> getAllContacts(String table) {
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Cursor cursor = database.query(table, allColumns, null, null, null, null, null);
		// On an empty table moveToFirst fails and isAfterLast is already true, so the loop is
		// skipped and an empty list returned.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Contact contact = cursorToContact(cursor);
			contacts.add(contact);
			cursor.moveToNext();
		}
		// Make sure to close the cursor
		cursor.close();
		return contacts;
	}

	private Contact cursorToContact(Cursor cursor) {
		Contact con = new Contact();
		con.setId(cursor.getLong(0));
		con.setName(cursor.getString(1));
		con.setPhone(cursor.getString(2));
		con.setImage(cursor.getString(3));
		con.setIdx(cursor.getString(4));
		return con;
	}
	
	public long createFavoriteRecording(RecordingCall call) {
		long status;
		// Returns -2 for a favorite with the same name, recording name, image and date, otherwise
		// insert's row id or -1.
		if(checkIfExistsFavoriteRecording(call)){
			status = -2;
		}else{
			ContentValues values = new ContentValues();
			values.put("name", call.getName());
			values.put("recording_name", call.getRecordingFullName());
			values.put("image", call.getImage());
			values.put("date", call.getDate());
			status = database.insert("favorite_calls", null, values);
		}
		return status;
	}
	
	public boolean checkIfExistsFavoriteRecording(RecordingCall call) {
		Cursor cursor;
		boolean check;
		cursor = database.query("favorite_calls",
				allColumnsFavoriteCall,
				"name = ? AND recording_name = ? AND image = ? AND date = ?",
				new String[] {
						String.valueOf(call.getName()),
						String.valueOf(call.getRecordingFullName()),
						String.valueOf(call.getImage()),
						String.valueOf(call.getDate())},
				null, null, null);
		check = cursor.moveToFirst();
		cursor.close();
		return check;
	}
	
	public void checkIfExistsInFavoriteAndRemove(RecordingCall call) {
		Cursor cursor;
		boolean status;
		cursor = database.query("favorite_calls",
			allColumnsFavoriteCall,
			"name = ? AND recording_name = ? AND image = ? AND date = ?",
			new String[] {
					String.valueOf(call.getName()),
					String.valueOf(call.getRecordingFullName()),
					String.valueOf(call.getImage()),
					String.valueOf(call.getDate())},
			null, null, null);
		// Only the first matching row is removed, using the id read from the cursor rather than
		// any id on the passed call.
		status = cursor.moveToFirst();
		if(status){
			RecordingCall record = cursorToFavoriteCall(cursor);
			deleteFavoriteCall(record);
		}
		cursor.close();
	}
	
	public void deleteAllFavorite(){
		// A null where clause deletes every row of favorite_calls.
		database.delete("favorite_calls", null, null);
	}

	public void deleteFavoriteCall(RecordingCall call) {
		long id = call.getId();
		int number = database.delete("favorite_calls", "id = " + id, null);
		System.out.println("Contact deleted with id: " + id + " and number of contact deleted:" + number);
	}
	
	public ArrayList<RecordingCall> getAllFavoriteCalls() {
		ArrayList<RecordingCall> calls = new ArrayList<RecordingCall>();
		Cursor cursor = database.query("favorite_calls",
				allColumnsFavoriteCall, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			RecordingCall call = cursorToFavoriteCall(cursor);
			calls.add(call);
			cursor.moveToNext();
		}
	    // Make sure to close the cursor
	    cursor.close();
	    return calls;
	}
	
	/**
	 * Column indexes follow allColumnsFavoriteCall: id, name, recording_name, image, date.
	 */
	private RecordingCall cursorToFavoriteCall(Cursor cursor) {
		RecordingCall call = new RecordingCall();
		call.setId(cursor.getLong(0));
		call.setName(cursor.getString(1));
		call.setRecordingFullName(cursor.getString(2));
		call.setImage(cursor.getString(3));
		call.setDate(cursor.getString(4));
		return call;
	}
}
