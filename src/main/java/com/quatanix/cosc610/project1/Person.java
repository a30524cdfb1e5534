/*
 * Holds one person's record as a serializable bean: an id, first and last name, birth date, a sex
 * flag and a zip string. The id is set only through the constructor, and every other field has
 * both a getter and a setter.
 */
package com.quatanix.cosc610.project1;

import java.io.Serializable;
import java.util.Date;

class Person implements Serializable {
	private int		 _id;
	private String 	 _firstName;
	private String	 _lastName;
	private Date	 _birthDate;
	/**
	 * True means male. isFemale() is its negation, so every person reads as exactly one of the
	 * two.
	 */
	private boolean	 _sex;
	private String	 _zip;

	/**
	 * Leaves every field at its default: id 0, the references null and _sex false, so isFemale()
	 * returns true.
	 */
	public Person()
	{
	}

	public Person(int id, String firstName, String lastName, Date birthDate, boolean male, String zip)
	{
		_id = id;
		_firstName = firstName;
		_lastName = lastName;
		_birthDate = birthDate;
		_sex = male;
		_zip = zip;
	}

	public int id() { return _id; }

	public String firstName() { return _firstName; }

	public String lastName() { return _lastName; }

	public Date birthDate() { return _birthDate; }

	public boolean isMale() { return _sex; }

	public boolean isFemale() { return ! _sex; }

	public String zip() { return _zip; }

	public void setFirstName(String firstName) { _firstName = firstName; }

	public void setLastName(String lastName) { _lastName = lastName; }

	public void setBirthDate(Date birthDate) { _birthDate = birthDate; }

	public void setSex(boolean male) { _sex = male; }

	public void setZip(String zip) { _zip = zip; }

}
