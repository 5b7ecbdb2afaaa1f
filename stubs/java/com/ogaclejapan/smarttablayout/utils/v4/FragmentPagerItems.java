// Stand-in for SmartTabLayout's utils-v4 FragmentPagerItems: the list of pages (a title and a
// fragment class each) that a FragmentPagerItemAdapter shows.
package com.ogaclejapan.smarttablayout.utils.v4;

import android.content.Context;
import android.support.v4.app.Fragment;

import java.util.ArrayList;

public class FragmentPagerItems extends ArrayList<FragmentPagerItems.Item> {
    final Context context;

    private FragmentPagerItems(Context context) {
        this.context = context;
    }

    public static Creator with(Context context) {
        return new Creator(context);
    }

    /** One page: its title and the name of its fragment class. */
    static class Item {
        final CharSequence title;
        final String className;

        Item(CharSequence title, String className) {
            this.title = title;
            this.className = className;
        }
    }

    public static class Creator {
        private final FragmentPagerItems items;

        private Creator(Context context) {
            items = new FragmentPagerItems(context);
        }

        public Creator add(int titleResId, Class<? extends Fragment> clazz) {
            items.add(new Item(items.context.getString(titleResId), clazz.getName()));
            return this;
        }

        public FragmentPagerItems create() {
            return items;
        }
    }
}
