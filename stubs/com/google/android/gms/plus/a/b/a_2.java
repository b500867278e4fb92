// Stand-in for Google Play services' Plus Person (shrunk name a_2): id and name of the signed-in account.
package com.google.android.gms.plus.a.b;

public class a_2 {
    private final String id;
    private final Name name;

    public a_2(String id, String givenName, String familyName) {
        this.id = id;
        this.name = new Name(givenName, familyName);
    }

    /** getName */
    public Name G() {
        return name;
    }

    /** getId */
    public String y() {
        return id;
    }

    public static class Name {
        private final String givenName, familyName;

        Name(String givenName, String familyName) {
            this.givenName = givenName;
            this.familyName = familyName;
        }

        /** getGivenName */
        public String k() {
            return givenName;
        }

        /** getFamilyName */
        public String g() {
            return familyName;
        }
    }
}
