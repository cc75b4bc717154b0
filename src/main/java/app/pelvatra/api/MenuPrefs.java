/*
 * Reads display preferences from default SharedPreferences, and keeps the left-menu favourites as
 * one comma-joined id string in a private preference file.
 */
package app.pelvatra.api;

import com.pelvatra.android.R;

import app.model.MenuItem2;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class MenuPrefs {
    public static boolean isPcMode(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_pcmode", context.getResources().getBoolean(R.bool.pcmode_desc));
    }

    /**
     * True only when pref_theme equals "dark" exactly; an absent key falls back to the
     * theme_default resource string.
     */
    public static boolean isDarkTheme(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pref_theme", context.getResources().getString(R.string.theme_default)).equals("dark");
    }

    /**
     * Items must be non-null, since the loop walks them directly. Ids ["a","b"] are stored as
     * "a,b", and commit() writes synchronously before returning.
     */
    public static void saveLeftFavoriteMenu(Context context,List<MenuItem2> items){
        if(items != null) { items.size(); }

        List<String> favoritItems = new ArrayList<>();
        for(MenuItem2 item:items){
            favoritItems.add(item.getId());
        }

        String fav = TextUtils.join(",", favoritItems);

        SharedPreferences prefs = context.getSharedPreferences("PELVATRASheredKey", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("leftFavoriteMenu", fav);

        editor.commit();
    }

    /**
     * Returns the stored string unsplit, or the built-in default list when nothing has been saved.
     */
    public static String getLeftFavoriteMenu(Context context){
        SharedPreferences prefs = context.getSharedPreferences("PELVATRASheredKey", Context.MODE_PRIVATE);

        return prefs.getString("leftFavoriteMenu", "pelvatra,pelvatra2,freeboard,free_picture,mobile_gallery,phone,baseball,soccer,bike,car");
    }

}
