// Stand-in for the support library's FragmentManager: hands on to android.app.FragmentManager; its transactions are FragmentTransaction stand-ins.
package android.support.v4.app;

public class FragmentManager {
    public static final int POP_BACK_STACK_INCLUSIVE = android.app.FragmentManager.POP_BACK_STACK_INCLUSIVE;

    private final android.app.FragmentManager manager;

    public FragmentManager(android.app.FragmentManager manager) {
        this.manager = manager;
    }

    public FragmentTransaction beginTransaction() {
        return new FragmentTransaction(manager.beginTransaction());
    }

    public boolean popBackStackImmediate(String name, int flags) {
        return manager.popBackStackImmediate(name, flags);
    }

    /**
     * Returns a framework Fragment; the support library's method returns its own Fragment class.
     */
    public android.app.Fragment findFragmentById(int id) {
        return manager.findFragmentById(id);
    }
}
