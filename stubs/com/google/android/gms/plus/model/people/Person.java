// Stand-in for Google Play services' Plus Person: id and name of the signed-in account.
package com.google.android.gms.plus.model.people;

/**
 * A concrete class in this stub, while Play services' Person is an interface.
 */
public class Person {
    private final String id;
    private final Name name;

    public Person(String id, String givenName, String familyName) {
        this.id = id;
        this.name = new Name(givenName, familyName);
    }

    public Name getName() {
        return name;
    }

    public String getId() {
        return id;
    }

    public static class Name {
        private final String givenName, familyName;

        Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        public String getGivenName() {
            return givenName;
        }

        public String getFamilyName() {
            return familyName;
        }
    }
}
