/*
 * Dialog listing saved light favorites in a four-column grid, filtered by the light mode passed to
 * instantiate. onCreateDialog reads the favorites table, splits rows into white and color lists,
 * sorts each, and adds a section title followed by its favorites. A tap reaches onFavoriteClick,
 * which hands the favorite and the stored position to the parent fragment and closes the dialog.
 * The parent fragment must implement OnFavoriteSelectedListener.
 */
package com.melmelio.smart.control.switches;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.FavoritesAdapter;
import com.melmelio.smart.control.lights.Favorite;
import com.melmelio.smart.control.lights.OnFavoriteClickListener;

import java.util.ArrayList;
import java.util.Collections;

public class FavoriteDialogFragment extends DialogFragment implements OnFavoriteClickListener {

    public static final String KEY_LIGHT_MODE = "light_mode";
    public static final String KEY_FAV_POSITION = "fav_position";

    /**
     * Mode and position go into the arguments bundle so they survive the fragment being recreated.
     */
    public static FavoriteDialogFragment instantiate(int lightMode, int favoritePosition) {
        Bundle args = new Bundle();
        args.putInt(KEY_LIGHT_MODE, lightMode);
        args.putInt(KEY_FAV_POSITION, favoritePosition);

        FavoriteDialogFragment fragment = new FavoriteDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int lightMode = getArguments().getInt(KEY_LIGHT_MODE);

        View view = View.inflate(getActivity(), R.layout.dialog_fragment_favorite, null);

        RecyclerView recyclerView = (RecyclerView) view.findViewById(android.R.id.list);
        final View emptyView = view.findViewById(android.R.id.empty);

        final FavoritesAdapter adapter = new FavoritesAdapter(this);

        final GridLayoutManager manager = new GridLayoutManager(getActivity(), 4);
        recyclerView.setLayoutManager(manager);
        manager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {

            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                if (viewType == R.id.view_type_favorite) {
                    return 1;
                } else {
                    return manager.getSpanCount();
                }
            }
        });

        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(adapter);

        ArrayList<Favorite> mWhiteFavorites = new ArrayList<>();
        ArrayList<Favorite> mColorFavorites = new ArrayList<>();

        DatabaseHelper db = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        // The query orders by mode then name, but each list is sorted again below, so the final
        // order is Favorite's own.
        Cursor cursor = db.query("favorites",
                new String[]{"_id", "uuid", "name",
                        "lightMode", "whiteTemperature", "whiteBrightness",
                        "color", "colorBrightness"},
                null, null,
                "lightMode DESC, name COLLATE NOCASE ASC");
        while (cursor.moveToNext()) {
            Favorite item = new Favorite(cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("lightMode")),
                    cursor.getInt(cursor.getColumnIndex("whiteTemperature")),
                    cursor.getInt(cursor.getColumnIndex("whiteBrightness")),
                    cursor.getInt(cursor.getColumnIndex("color")),
                    cursor.getInt(cursor.getColumnIndex("colorBrightness")));

            // Light modes: 0 is white, 1 is color, 2 is both
            switch (item.lightMode) {
                // Only modes 0 and 1 have a case; a favorite stored with any other mode goes into
                // neither list and is not shown.
                case 0:
                    mWhiteFavorites.add(item);
                    break;

                case 1:
                    mColorFavorites.add(item);
                    break;
            }
        }

        cursor.close();
        db.close();

        // Collections.sort uses Favorite's natural ordering, which need not match the SQL order
        // above.
        Collections.sort(mColorFavorites);
        Collections.sort(mWhiteFavorites);

        // Mode 2 shows both sections, color first; mode 1 shows only color and mode 0 only white.
        // With mode 2, three color and two white favorites give seven items: title, three, title,
        // two.
        if (lightMode == 2 || lightMode == 1) {
            adapter.add(getString(R.string.color));
            for (Favorite item : mColorFavorites) {
                adapter.add(item);
            }
        }

        if (lightMode == 2 || lightMode == 0) {
            adapter.add(getString(R.string.white));
            for (Favorite item : mWhiteFavorites) {
                adapter.add(item);
            }
        }

        emptyView.setVisibility(adapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);

        return new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.select_preset))
                .setView(view)
                .create();
    }

    @Override
    public void onFavoriteClick(final Favorite favorite) {
        // The cast throws ClassCastException unless the parent fragment implements
        // OnFavoriteSelectedListener.
        FavoriteDialogFragment.OnFavoriteSelectedListener listener = (OnFavoriteSelectedListener) getParentFragment();
        // The position from the arguments is passed back so the parent knows which slot the chosen
        // favorite fills.
        listener.onFavoriteSelected(favorite, getArguments().getInt(KEY_FAV_POSITION));

        dismiss();
    }

    interface OnFavoriteSelectedListener {

        void onFavoriteSelected(Favorite favorite, int position);
    }
}
