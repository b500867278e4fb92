// Stand-in for Google Play services' Plus: its API, scope, people and account entry points.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class Plus {
    /**
     * A plain string here; Play services' Plus.API is an Api object given to addApi.
     */
    public static final String API = "plus";
    public static final String SCOPE_PLUS_LOGIN = "https://www.googleapis.com/auth/plus.login";
    public static final People PeopleApi = new People();
    public static final Account AccountApi = new Account();

    public static class People {
        public Person getCurrentPerson(GoogleApiClient client) {
            return client.isConnected() ? client.currentPerson() : null;
        }
    }

    public static class Account {
        public void clearDefaultAccount(GoogleApiClient client) {
            client.clearAccount();
        }

        public String getAccountName(GoogleApiClient client) {
            return client.isConnected() ? client.accountName() : null;
        }
    }
}
