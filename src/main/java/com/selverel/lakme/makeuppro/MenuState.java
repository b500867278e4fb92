/*
 * Keeps menu state in static arrays indexed by MenuItem ordinal (14 entries) and forwards
 * visibility and selection changes to a shared DropMenu. initFlags fills the arrays from the enum
 * and must run before the getters return meaningful values; setDropMenu must run before any item
 * visibility or selection call, or those throw on a null menu. The getters return the live arrays,
 * so a caller that writes into one changes the state every other caller sees.
 */
package com.selverel.lakme.makeuppro;

import android.view.View;

import com.selverel.lakme.makeuppro.widgets.DropMenu;

public class MenuState {

    public enum PageType {
        MAIN, FAQ, ABOUT_US
    }

    public enum MenuItem {
        /**
         * Each item pairs an English label with the string resource shown as its title;
         * declaration order fixes the index used by every array here.
         */
        HOME("Home",                R.string.main_top_drop_menu_home),
        PRODUCT_USED("Product Used",R.string.main_top_drop_menu_products_used),
        SAVED_LOOKS("Saved Looks",  R.string.main_top_drop_menu_saved_looks),
        LAKME_STUDIO("Lakme Studio", R.string.main_top_drop_menu_studio),
        PROFILE("Profile",          R.string.main_top_drop_menu_profile),

        TRENDS_INSPIRATIONS("Trends and Inspiration",   R.string.main_top_drop_menu_trends_inspiration),
        DO_IT_YOURSELF("Do It Yourself",                R.string.main_top_drop_menu_do_it_yourself),
        LAKME_MAKEUPPRO("Lakme Makeup Pro",             R.string.main_top_drop_menu_lakme_makeuppro),
        TUTORIAL("Tutorial",                            R.string.main_top_drop_menu_tutorial),
        ABOUT_US("About Us",                            R.string.main_top_drop_menu_about_us),
        FAQ("FAQ",                                      R.string.main_top_drop_menu_FAQ),
        PRIVACY_POLICY("Privacy Policy",                R.string.main_top_drop_menu_privacy),
        DISCLAIMER("Disclaimer",                        R.string.main_top_drop_menu_disclaimer),
        SIGN_OUT("Sign Out",                            R.string.main_top_drop_menu_sign_out);


        public final String label;
        public int titleResId;
        MenuItem(String label, int titleResId){
            this.label = label;
            this.titleResId = titleResId;
        }
    }

    /**
     * Parallel arrays: entry i describes MenuItem.values()[i]; for example, index 3 is
     * LAKME_STUDIO.
     */
    private static boolean[] enabledFlags = new boolean[MenuItem.values().length];
    private static int[] titleResIds      = new int[MenuItem.values().length];
    private static boolean[] productFlags = new boolean[MenuItem.values().length];
    private static boolean[] lakmeFlags   = new boolean[MenuItem.values().length];

    public static void initFlags(){
        // Every item starts enabled; setEnabled can then turn items off by index.
        for(int i=0; i<enabledFlags.length; i++) {
            enabledFlags[i] = true;
        }
        int i = 0;
        for(MenuItem menuItem: MenuItem.values()) {
            titleResIds[i] = menuItem.titleResId;
            // Example: PRODUCT_USED (index 1) and SAVED_LOOKS (2) get productFlags true;
            // LAKME_STUDIO (3) and LAKME_MAKEUPPRO (7) get lakmeFlags true; all others stay false.
            productFlags[i] = (menuItem == MenuItem.PRODUCT_USED || menuItem == MenuItem.SAVED_LOOKS );
            lakmeFlags[i] = (menuItem == MenuItem.LAKME_STUDIO || menuItem == MenuItem.LAKME_MAKEUPPRO);
            i++;
        }
    }

    /**
     * index is the enum ordinal; a value outside 0..13 throws ArrayIndexOutOfBoundsException.
     */
    public static void setEnabled(int index, boolean enabled){
        enabledFlags[index] = enabled;
    }

    public static boolean[] getEnabledFlags(){
        return enabledFlags;
    }

    public static int[] getTitleResIds() {
        return titleResIds;
    }

    public static boolean[] getProductFlags(){
        return productFlags;
    }

    public static boolean[] getLakmeFlags(){
        return lakmeFlags;
    }


    private static DropMenu dropMenu;
    public static void setDropMenu(DropMenu menu){
        dropMenu = menu;
    }

    // Selected and Visibility

    public static void setItemVisible(int position, boolean visible){
        // GONE removes the row from the layout as well as hiding it, so the remaining items close
        // up.
        if(visible) {
            dropMenu.setItemVisibility(View.VISIBLE, position, true);
        }else{
            dropMenu.setItemVisibility(View.GONE, position, true);
        }
    }

    public static void setItemSelected(int position, boolean selected){
        dropMenu.getItem(position).setSelected(selected);
    }

    public static boolean isItemSelected(int position){
        return dropMenu.getItem(position).isSelected();
    }
}
