package com.pelvelor.anar.dataUtils;

/**
 * A phone-book contact. The short constructor leaves number and email empty (filled later by
 * setNumber/setEmail) and a missing photo uri empty, since DatabaseHelper binds all of them.
 * isAnar, isFollow and anarId are not read from this object by any caller.
 */
public class ContactObject {

	private String id, name, uri, number, email;

	public ContactObject(String id, String name, String uri) {
		this(id, name, uri == null ? "" : uri, false, false, null, "", "");
	}

	public ContactObject(String id, String name, String uri, boolean isAnar, boolean isFollow, String anarId, String number, String email) {
		this.id = id;
		this.name = name;
		this.uri = uri;
		this.number = number;
		this.email = email;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUri() {
		return uri;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
