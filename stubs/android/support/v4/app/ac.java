// Stand-in for the support library's FragmentManager and FragmentTransaction (obfuscated ac): hands on to android.app.FragmentManager.
package android.support.v4.app;

import android.app.FragmentManager;
import android.app.FragmentTransaction;

public class ac {
    private final FragmentManager manager;

    public ac(FragmentManager manager) {
        this.manager = manager;
    }

    /** beginTransaction */
    public Transaction a() {
        return new Transaction(manager.beginTransaction());
    }

    /** findFragmentById */
    public android.app.Fragment a(int id) {
        return manager.findFragmentById(id);
    }

    public static class Transaction {
        private final FragmentTransaction transaction;

        Transaction(FragmentTransaction transaction) {
            this.transaction = transaction;
        }

        /** add */
        public Transaction a(int containerViewId, android.app.Fragment fragment) {
            transaction.add(containerViewId, fragment);
            return this;
        }

        /** replace */
        public Transaction b(int containerViewId, android.app.Fragment fragment) {
            transaction.replace(containerViewId, fragment);
            return this;
        }

        /** addToBackStack */
        public Transaction a(String name) {
            transaction.addToBackStack(name);
            return this;
        }

        /** commit */
        public int h() {
            return transaction.commit();
        }
    }
}
