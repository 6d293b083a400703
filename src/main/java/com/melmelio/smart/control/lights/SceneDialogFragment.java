/*
 * Tabbed dialog for choosing a light scene from stored favorites, a colour/temperature palette, or
 * a fixed list of animation sequences. instantiate stores its arguments in static fields, and
 * onCreateView reads them to decide which tabs and picker modes to show. Each choice is forwarded
 * to the parent fragment by casting it to the matching listener interface. Favorite and sequence
 * picks also dismiss the dialog.
 */
package com.melmelio.smart.control.lights;

import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.melmelio.core.SingletonApplication;
import com.melmelio.core.db.DatabaseHelper;
import com.melmelio.core.model.Sequence;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.adapters.FavoritesAdapter;
import com.melmelio.smart.control.adapters.SequencesAdapter;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import java.util.ArrayList;
import java.util.Collections;

/** Scene dialog */
public class SceneDialogFragment extends DialogFragment implements OnFavoriteClickListener, ColorTemperaturePicker.OnColorTemperatureChangeListener, OnSequenceClickListener, View.OnClickListener {

    /**
     * Inflated in onCreateView; it is not final, so it can be swapped before the view is created.
     */
    public static int LAYOUT_ID = R.layout.dialog_fragment_scene;

    /**
     * Temperature value the picker is set to when temperature is enabled without an incoming
     * temperature.
     */
    public static final int DEFAULT_TEMPERATURE = 80;

    /**
     * These statics are shared by every instance, and the last instantiate call wins. mLastPage of
     * -1 means no remembered tab. mLightMode 0 hides colour, 1 hides white, and other values show
     * both. mScene's type follows mMode: an Integer for 0, an HSV float[] for 1.
     */
    public static int mLastPage;
    public static int mLightMode;
    public static boolean mTemperature;
    public static int mMode;
    public static Object mScene;
    /**
     * Only the six-argument instantiate writes this, so the five-argument form keeps whatever the
     * previous call set.
     */
    public static boolean mDoDisplaySequenceTab = true;

    public ColorTemperaturePicker mColorTemperaturePicker;
    public SwitchCompat mSmooth;

    /**
     * The arguments Bundle stays empty; all settings travel through the static fields instead.
     */
    public static SceneDialogFragment instantiate(int lastPage, int lightMode, boolean temperature, int mode, Object scene) {
        mLastPage = lastPage;
        mLightMode = lightMode;
        mTemperature = temperature;
        mMode = mode;
        mScene = scene;

        Bundle args = new Bundle();

        SceneDialogFragment fragment = new SceneDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }


    public static SceneDialogFragment instantiate(int lastPage, int lightMode, boolean temperature, int mode, Object scene, boolean doDisplaySequenceTab) {
        mLastPage = lastPage;
        mLightMode = lightMode;
        mTemperature = temperature;
        mMode = mode;
        mScene = scene;
        mDoDisplaySequenceTab = doDisplaySequenceTab;

        Bundle args = new Bundle();

        SceneDialogFragment fragment = new SceneDialogFragment();
        fragment.setArguments(args);

        return fragment;
    }


    /** Build and display list of favorites for the given light mode */
    private void setupFavorites(View v) {
        final RecyclerView list = (RecyclerView) v.findViewById(R.id.list_favorites);
        final View empty = v.findViewById(android.R.id.empty);
        final FavoritesAdapter favoritesAdapter = new FavoritesAdapter(this);
        // Four columns: favorites take one cell each, and any other view type (the section
        // headers) takes a full row.
        final GridLayoutManager favoritesLayoutManager = new GridLayoutManager(getActivity(), 4);

        list.setLayoutManager(favoritesLayoutManager);
        favoritesLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return favoritesAdapter.getItemViewType(position) == R.id.view_type_favorite ? 1 : favoritesLayoutManager.getSpanCount();
            }
        });
        list.setHasFixedSize(true);
        list.setAdapter(favoritesAdapter);

        ArrayList<Favorite> colorFavorites = new ArrayList<>();
        ArrayList<Favorite> whiteFavorites = new ArrayList<>();

        DatabaseHelper helper = DatabaseHelper.getInstance(SingletonApplication.INSTANCE.getApplicationContext());
        // Rows come ordered by lightMode, then name ignoring case; the split lists are then
        // re-sorted with Favorite's own ordering.
        Cursor cursor = helper.query("favorites", new String[] {"_id", "uuid", "name", "lightMode", "whiteTemperature", "whiteBrightness", "color", "colorBrightness"}, null, null, "lightMode DESC, name COLLATE NOCASE ASC");

        while (cursor.moveToNext()) {
            Favorite favorite = new Favorite(
                    cursor.getLong(cursor.getColumnIndex("_id")),
                    cursor.getString(cursor.getColumnIndex("uuid")),
                    cursor.getString(cursor.getColumnIndex("name")),
                    cursor.getInt(cursor.getColumnIndex("lightMode")),
                    cursor.getInt(cursor.getColumnIndex("whiteTemperature")),
                    cursor.getInt(cursor.getColumnIndex("whiteBrightness")),
                    cursor.getInt(cursor.getColumnIndex("color")),
                    cursor.getInt(cursor.getColumnIndex("colorBrightness"))
            );

            // Favorites with any lightMode other than 0 or 1 are dropped.
            switch (favorite.lightMode) {
                case 1:
                    colorFavorites.add(favorite);
                    break;
                case 0:
                    whiteFavorites.add(favorite);
                    break;
            }
        }

        // Everything needed has already been copied into Favorite objects, so the cursor and
        // helper are closed before the adapter is filled.
        cursor.close();
        helper.close();

        Collections.sort(colorFavorites);
        Collections.sort(whiteFavorites);

        // Color favorites unless the light is white only
        if (mLightMode != 0) {
            favoritesAdapter.add(getString(R.string.color));

            for (Favorite favorite : colorFavorites) {
                favoritesAdapter.add(favorite);
            }
        }

        // White favorites unless the light is colour only; each section starts with a header
        // string item.
        if (mLightMode != 1) {
            favoritesAdapter.add(getString(R.string.white));

            for (Favorite favorite : whiteFavorites) {
                favoritesAdapter.add(favorite);
            }
        }

        empty.setVisibility(favoritesAdapter.getItemCount() > 0 ? View.GONE : View.VISIBLE);
    }


    /** Build and display list of animations */
    private void setupSequences(View v) {
        ListView list = (ListView) v.findViewById(R.id.list_sequences);
        ArrayAdapter<Sequence> adapter = new SequencesAdapter(getContext(), this);

        // A fixed set of seven sequences, shown in this order.
        adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_RED, 1));
        adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_YELLOW, 4));
        adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_GREEN, 2));
        adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_CYAN, 6));
        adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_BLUE, 3));
        adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_MAGENTA, 5));
        adapter.add(new Sequence(Sequence.COLOR_SEQUENCE_ALL, 12));

        list.setAdapter(adapter);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Material dialog theme from Lollipop on, Holo before; neither shows a title.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Material_Dialog_NoActionBar);
        } else {
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog_NoActionBar);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(LAYOUT_ID, container, false);

        TabHost host = (TabHost) v.findViewById(R.id.tabHost);
        mColorTemperaturePicker = (ColorTemperaturePicker) v.findViewById(R.id.color_temperature);
        mSmooth = (SwitchCompat) v.findViewById(R.id.smooth);

        // setup must run before addTab on a TabHost obtained via findViewById.
        host.setup();

        //Favorites
        TabHost.TabSpec spec = host.newTabSpec(getString(R.string.favorites));
        spec.setContent(R.id.favorites);
        spec.setIndicator(getString(R.string.favorites));
        setupFavorites(v);
        // Titles are resized by child index right after each addTab, so indexes 0, 1 and 2 follow
        // the order in which the tabs are added.
        host.addTab(spec);
        ((TextView) host.getTabWidget().getChildAt(0).findViewById(android.R.id.title)).setTextSize(11);

        //Palette
        spec = host.newTabSpec(getString(R.string.palette));
        spec.setContent(R.id.palette);
        spec.setIndicator(getString(R.string.palette));
        mColorTemperaturePicker.setOnColorTemperatureChangeListener(this);
        // White-only lights lose colour, and colour-only lights lose temperature (set to 0).
        if (mLightMode == 0) {
            mColorTemperaturePicker.setColorEnabled(false);
        } else if (mLightMode == 1) {
            mColorTemperaturePicker.setTemperatureEnabled(false, 0);
        }
        // Runs after the light-mode check and skips light mode 1, so temperature stays disabled
        // there.
        if (!mTemperature && mLightMode != 1) {
            mColorTemperaturePicker.setTemperatureEnabled(true, DEFAULT_TEMPERATURE);
        }

        // Mode 0 with a scene unboxes the Integer temperature, and mode 1 casts the scene to an
        // HSV array; any other mode starts on white.
        if (mMode == 0 && mScene != null) {
            mColorTemperaturePicker.setTemperature((Integer) mScene);
        } else if (mMode == 1) {
            mColorTemperaturePicker.setColor(Color.HSVToColor((float[]) mScene));
        } else {
            mColorTemperaturePicker.setColor(Color.WHITE);
        }

        host.addTab(spec);
        ((TextView) host.getTabWidget().getChildAt(1).findViewById(android.R.id.title)).setTextSize(11);

        //Sequences
        if (!mDoDisplaySequenceTab || mLightMode == 0) {
            v.findViewById(R.id.sequences).setVisibility(View.GONE);
        } else {
            spec = host.newTabSpec(getString(R.string.animation_title));
            spec.setContent(R.id.sequences);
            spec.setIndicator(getString(R.string.animation_title));
            v.findViewById(R.id.text).setVisibility(View.GONE);
            if (mScene instanceof Sequence) {
                // The smooth switch starts on only when the current sequence fades over 2000 ms.
                mSmooth.setChecked(((Sequence) mScene).fadeDuration == 2000);
            }
            setupSequences(v);
            host.addTab(spec);
            ((TextView) host.getTabWidget().getChildAt(2).findViewById(android.R.id.title)).setTextSize(11);
        }

        // No last page: open the sequences tab for a sequence scene, else the favorites
        int page = mLastPage;
        if (page == -1) {
            // Mode 2 opens tab index 2, the sequences tab; everything else opens favorites.
            page = mMode == 2 ? 2 : 0;
        }
        host.setCurrentTab(page);

        return v;
    }


    @Override
    public void onClick(View v) {

    }

    /**
     * The parent fragment must implement OnFavoriteClickListener; the dialog closes after
     * forwarding.
     */
    @Override
    public void onFavoriteClick(Favorite favorite) {
        ((OnFavoriteClickListener) getParentFragment()).onFavoriteClick(favorite);
        dismiss();
    }


    @Override
    public void onSequenceClick(Sequence sequence) {
        OnSequenceClickListener listener = (OnSequenceClickListener) getParentFragment();

        // The switch sets the sequence's fade to 2000 ms or 0 before it is passed on.
        sequence.fadeDuration = mSmooth.isChecked() ? 2000 : 0;

        listener.onSequenceClick(sequence);
        dismiss();
    }


    /**
     * Live changes are ignored; the choice is sent only in onStopTrackingTouch.
     */
    @Override
    public void onColorChanged(ColorTemperaturePicker pickerView, int color, boolean fromUser) {

    }


    @Override
    public void onTemperatureChanged(ColorTemperaturePicker pickerView, int temperature, boolean fromUser) {

    }


    @Override
    public void onStartTrackingTouch(ColorTemperaturePicker pickerView) {
    }


    /**
     * A non-zero colour is sent as mode 1 with that colour; otherwise a temperature other than -1
     * is sent as mode 0, so colour 0 with temperature 80 gives onColorTemperatureClick(0, 80), and
     * the dialog stays open.
     */
    @Override
    public void onStopTrackingTouch(ColorTemperaturePicker pickerView) {
        int color = mColorTemperaturePicker.getColor();
        int temperature = mColorTemperaturePicker.getTemperature();
        if (color != 0) {
            ((OnColorTemperatureClickListener) getParentFragment()).onColorTemperatureClick(1, color);
        } else if (temperature != -1) {
            ((OnColorTemperatureClickListener) getParentFragment()).onColorTemperatureClick(0, temperature);
        }
    }
}
