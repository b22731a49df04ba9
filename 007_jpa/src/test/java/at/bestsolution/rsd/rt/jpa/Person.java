/*
 * Entity read and written by the JPA tests; the public no-argument constructor lets the provider
 * create instances when loading rows.
 */
package at.bestsolution.rsd.rt.jpa;

import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class Person {
	@Id
	public long id;
	public String name;
	public int age;
	public String city;

	public Person() {
	}

	Person(long id, String name, int age, String city) {
		this.id = id;
		this.name = name;
		this.age = age;
		this.city = city;
	}
}
