// Stand-in for the support library's FragmentManager: hands on to android.app.FragmentManager; its transactions are FragmentTransaction stand-ins.
package android.support.v4.app;

public class FragmentManager {
    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public android.app.Fragment findFragmentById(int id) {
        return manager.findFragmentById(id);
    }
}
