/*
 * Builds a Comparator over Person objects from a sort key and a direction. Only the exact string
 * ASC selects the ascending branch; any other order, including lowercase asc, gets the descending
 * one. In each branch the key is matched exactly against ID, firstName, lastName, birth and sex,
 * and any other key sorts by zip.
 */
package com.quatanix.cosc610.project1;

import java.util.Comparator;

class PersonCompFactory {
	public static Comparator createComp(String key, String order) {
		// A compareTo result of zero means an exact, case-sensitive match. A null order or key
		// throws NullPointerException here.
		if (order.compareTo("ASC") == 0) {
			if (key.compareTo("ID") == 0) {
				return new Comparator() {
					public int compare(Object obj1, Object obj2) {
						Person p1 = (Person) obj1, p2 = (Person) obj2;
						// Compares ids directly instead of subtracting them, so extreme values
						// cannot overflow; ids 3 and 7 give -1.
						if (p1.id() == p2.id()) return 0;
						if (p1.id() < p2.id()) return -1;
						return 1;
					}
					// Returns false for every argument, even the comparator itself.
					public boolean equals(Object obj1) {return false;}
				};
			}
			if (key.compareTo("firstName") == 0) {
				return new Comparator() {
					public int compare(Object obj1, Object obj2) {
						Person p1 = (Person) obj1, p2 = (Person) obj2;
						// Uses String's natural order, so "Zed" sorts before "adam". A null name
						// throws.
						return p1.firstName().compareTo(p2.firstName());
					}
					public boolean equals(Object obj1) {return false;}
				};
			}
			if (key.compareTo("lastName") == 0) {
				return new Comparator() {
					public int compare(Object obj1, Object obj2) {
						Person p1 = (Person) obj1, p2 = (Person) obj2;
						return p1.lastName().compareTo(p2.lastName());
					}
					public boolean equals(Object obj1) {return false;}
				};
			}
			if (key.compareTo("birth") == 0) {
				return new Comparator() {
					public int compare(Object obj1, Object obj2) {
						Person p1 = (Person) obj1, p2 = (Person) obj2;
						// Earlier birth dates sort first; a null date throws.
						return p1.birthDate().compareTo(p2.birthDate());
					}
					public boolean equals(Object obj1) {return false;}
				};
			}
			if (key.compareTo("sex") == 0) {
				return new Comparator() {
					public int compare(Object obj1, Object obj2) {
						Person p1 = (Person) obj1, p2 = (Person) obj2;
						// Females come before males: male versus female returns 1.
						if (p1.isMale() == p2.isMale()) return 0;
						if (p1.isMale()) {
							return 1;
						} else {
							return -1;
						}
					}
					public boolean equals(Object obj1) {return false;}
				};
			}
			// Fallback for any key not matched above; it compares zip strings.
			return new Comparator() {
				public int compare(Object obj1, Object obj2) {
					Person p1 = (Person) obj1, p2 = (Person) obj2;
					return p1.zip().compareTo(p2.zip());
				}
				public boolean equals(Object obj1) {return false;}
			};
		}
		// Each descending comparator mirrors its ascending twin with the result reversed.
		if (key.compareTo("ID") == 0) {
			return new Comparator() {
				public int compare(Object obj1, Object obj2) {
					Person p1 = (Person) obj1, p2 = (Person) obj2;
					if (p1.id() == p2.id()) return 0;
					// Ids 3 and 7 return 1 here, so larger ids sort first.
					if (p1.id() < p2.id()) return 1;
					return -1;
				}
				public boolean equals(Object obj1) {return false;}
			};
		}
		if (key.compareTo("firstName") == 0) {
			return new Comparator() {
				public int compare(Object obj1, Object obj2) {
					Person p1 = (Person) obj1, p2 = (Person) obj2;
					// Negation reverses the order: "Ann" against "Bob" gives a positive result.
					return -p1.firstName().compareTo(p2.firstName());
				}
				public boolean equals(Object obj1) {return false;}
			};
		}
		if (key.compareTo("lastName") == 0) {
			return new Comparator() {
				public int compare(Object obj1, Object obj2) {
					Person p1 = (Person) obj1, p2 = (Person) obj2;
					return -p1.lastName().compareTo(p2.lastName());
				}
				public boolean equals(Object obj1) {return false;}
			};
		}
		if (key.compareTo("birth") == 0) {
			return new Comparator() {
				public int compare(Object obj1, Object obj2) {
					Person p1 = (Person) obj1, p2 = (Person) obj2;
					return -p1.birthDate().compareTo(p2.birthDate());
				}
				public boolean equals(Object obj1) {return false;}
			};
		}
		if (key.compareTo("sex") == 0) {
			return new Comparator() {
				public int compare(Object obj1, Object obj2) {
					Person p1 = (Person) obj1, p2 = (Person) obj2;
					// Males come before females in this order.
					if (p1.isMale() == p2.isMale()) return 0;
					if (p1.isMale()) {
						return -1;
					} else {
						return 1;
					}
				}
				public boolean equals(Object obj1) {return false;}
			};
		}
		// Descending fallback for any unmatched key, by zip.
		return new Comparator() {
			public int compare(Object obj1, Object obj2) {
				Person p1 = (Person) obj1, p2 = (Person) obj2;
				return -p1.zip().compareTo(p2.zip());
			}
			public boolean equals(Object obj1) {return false;}
		};
	}
}
