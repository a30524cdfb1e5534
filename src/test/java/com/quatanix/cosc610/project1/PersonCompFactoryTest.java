/*
 * Sorts two people with comparators from PersonCompFactory.createComp for each key and order word
 * and checks who comes first; LOW is below HIGH on every field.
 */
package com.quatanix.cosc610.project1;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Date;

import org.junit.Test;

/** Project1's list orders: every key, ascending and descending. */
public class PersonCompFactoryTest {

  static final Person LOW = new Person(1, "Ann", "Adams", new Date(0), false, "10001");
  static final Person HIGH = new Person(2, "Bob", "Brown", new Date(1000), true, "20002");

  @Test
  public void everyKeySortsBothWays() {
    for (String key : new String[] { "ID", "firstName", "lastName", "birth", "sex", "zip", "other" }) {
      // HIGH starts first, so an ascending sort that left the array alone would fail.
      Person[] people = { HIGH, LOW };
      Arrays.sort(people, PersonCompFactory.createComp(key, "ASC"));
      assertEquals(key, LOW, people[0]);
      Arrays.sort(people, PersonCompFactory.createComp(key, "DESC"));
      assertEquals(key, HIGH, people[0]);
      assertEquals(key, 0, PersonCompFactory.createComp(key, "ASC").compare(LOW, LOW));
    }
  }

  @Test
  public void onlyExactAscIsAscending() {
    // Lowercase asc ranks LOW above HIGH, giving the descending order.
    assertEquals(1, Integer.signum(PersonCompFactory.createComp("ID", "asc").compare(LOW, HIGH)));
  }
}
