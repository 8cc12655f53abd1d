/*
 * Plain bean passed between MySQLDataSource and the contact lists; the setters do no checks, so
 * null or empty values are kept as given.
 */
package ter.and.callrecorder.utils;

/**
 * A row of the "ignore" or "default_contacts" table. phone holds every number of the contact,
 * joined with "&"; idx is the contact's id in the system contacts.
 */
public class Contact {

	private long id;
	private String name;
	private String phone;
	private String image;
	private String idx;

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

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public String getIdx() {
		return idx;
	}

	public void setIdx(String idx) {
		this.idx = idx;
	}
}
