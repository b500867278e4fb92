/*
 * Mutable data holder for one makeup look: its text, catalog flags, product lists, category tags
 * and counters, all as public fields. Kind numbers the filter tags, setLevel clamps a parsed level
 * and setCount stores a count.
 */
package com.selverel.lakme.makeuppro.common;

import com.selverel.makeup.base.data.MakeupController;
import com.selverel.makeup.base.data.ProductsData;

import java.util.List;

/**
 * Look Settings
 */
public class LookSettings {

    public static final int DEFAULT_ID = MakeupController.ProductIds.BLUSH_1;

    public String name;
    public String description;
    public String category;
    public boolean isLocked, isFavorite, isNew;
    public int id;
    public List<ProductsData> products, extraProducts;
    public int level;
    public String imageUrl;
    public int count;
    public boolean isHidden;
    public int version;
    public int flags;
    public int sortIndex;
    public int maxCount;
    public boolean isDefault;
    public String tagUrl, courtesy;
    public boolean bridal, work, daytime, nightOut, proStylist;
    public int sequence, articleId, lipstickCount, eyelinerStyle, eyelinerThickness, state;

    public LookSettings() {
        flags = 0;
    }

    /**
     * Values come from a static counter in declaration order: ITEM_ONE is 0 through ITEM_SIX as 5,
     * so BRIDAL is 1, WORK 2, DAYTIME 3 and NIGHT_OUT 4. Inserting a field above shifts every
     * later value.
     */
    public static class Kind {
        static int nextValue = 0;
        public static final int ITEM_ONE     = nextValue++;
        public static final int ITEM_TWO     = nextValue++;
        public static final int ITEM_THREE   = nextValue++;
        public static final int ITEM_FOUR    = nextValue++;
        public static final int ITEM_FIVE    = nextValue++;
        public static final int ITEM_SIX     = nextValue++;
        /** The tags of the looks' filter tabs 1 to 4 (tab 0 shows all looks). */
        public static final int BRIDAL = ITEM_TWO, WORK = ITEM_THREE, DAYTIME = ITEM_FOUR, NIGHT_OUT = ITEM_FIVE;
    }

    /**
     * Spaces are stripped before parsing, so "1 5" gives 15. 0 and 1 become 1, values 2 to 119 are
     * kept, and anything else, such as -3 or 150, falls back to 1. Text that is not an integer, or
     * null, throws.
     */
    public void setLevel(String levelString) {

        final int levelValue = Integer.parseInt(levelString.replace(" ", ""));
        if (levelValue == 0 || levelValue == 1) {
            level = 1;
        } else {

            final boolean withinStart = levelValue>1;
            final boolean withinEnd = levelValue<120;

            if (withinStart & withinEnd) {
                level = levelValue;
            } else {
                level = 1;
            }

        }
    }

    /**
     * Auto-unboxing means a null value throws NullPointerException.
     */
    public void setCount(Integer value) {
        count = value;
    }
}
