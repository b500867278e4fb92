// Stand-in for Google Play services' Plus (shrunk name d_2): its API, scope, people and account entry points.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.g;
import com.google.android.gms.plus.a.b.a_2;

public class d_2 {
    /** API */
    public static final String c = "plus";
    /** SCOPE_PLUS_LOGIN */
    public static final String d = "https://www.googleapis.com/auth/plus.login";
    /** PeopleApi */
    public static final People g = new People();
    /** AccountApi */
    public static final Account h = new Account();

    public static class People {
        /** getCurrentPerson */
        public a_2 a(g client) {
            return client.j() ? client.currentPerson() : null;
        }
    }

    public static class Account {
        /** clearDefaultAccount */
        public void b(g client) {
            client.clearAccount();
        }

        /** getAccountName */
        public String c(g client) {
            return client.j() ? client.accountName() : null;
        }
    }
}
