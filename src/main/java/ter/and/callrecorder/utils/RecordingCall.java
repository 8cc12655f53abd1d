/*
 * Plain bean for one recording, filled from a parsed file name or a favorite row and handed to the
 * lists and MySQLDataSource.
 */
package ter.and.callrecorder.utils;

/**
 * One recording: a file of the recordings folder, or a row of the "favorite_calls" table.
 * recordingFullName is the file name, relative to the recordings folder.
 */
public class RecordingCall {

	private long id;
	private String name;
	private String recordingFullName;
	/**
	 * Contact photo URI, or empty when the file name yields no contact id.
	 */
	private String image;
	/**
	 * Display text such as "2026/12/16 10:20", which for files is derived from the timestamp in
	 * the file name.
	 */
	private String date;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getRecordingFullName() {
		return recordingFullName;
	}

	public void setRecordingFullName(String recordingFullName) {
		this.recordingFullName = recordingFullName;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
}
