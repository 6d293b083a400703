/*
 * Shows the stored presets of a switch as a list and lets the user replace one with a saved
 * favorite. onCreate builds the rows from the "model_name" argument, and onViewCreated finds the
 * list view. onActivityCreated then adds a header, binds the adapter and asks the device
 * controller for the preset properties. onRead copies each result into the matching row. A row
 * click opens the favorite dialog, and onFavoriteSelected turns the chosen favorite into a preset,
 * writes it to that row's property and refreshes the list.
 */
package com.melmelio.smart.control.switches;

import app.feature.CommonHelper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.model.Preset;
import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.Favorite;
import com.melmelio.smart.control.widget.CardImageView;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import java.util.ArrayList;

public class PresetsFragment extends SwitchSettingsFragment implements AdapterView.OnItemClickListener, FavoriteDialogFragment.OnFavoriteSelectedListener {
	/**
	 * Holds the rows, which are created in onCreate and then changed in place by onRead and
	 * onFavoriteSelected.
	 */
	public Adapter mAdapter;
	/**
	 * Property names indexed by row position, so row 0 maps to "switch_preset_1" and row 1 to
	 * "switch_preset_2".
	 */
	public final String[] presetFields = {
		"switch_preset_1",
		"switch_preset_2"
	};

	public String mModelName;
	public ListView mListView;

	/**
	 * One row: the light mode passed to the favorite dialog, the title, and the presets last read
	 * or written.
	 */
	private static class Item {
		public int lightMode;
		public String name;
		public final ArrayList<Preset> presets = new ArrayList<Preset>();

		public Item(int lightMode, String name) {
			this.lightMode = lightMode;
			this.name = name;
		}
	}

	private static class Adapter extends ArrayAdapter<Item> {
		public LayoutInflater mInflater;

		public Adapter(Context context) {
			super(context, 0);
			mInflater = LayoutInflater.from(context);
		}

		@Override
		@NonNull
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_preset, parent, false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Item item = getItem(position);
			if (item != null) {
				holder.title.setText(item.name);

				// Every preset writes to the same three views, so with several presets only the
				// last one stays visible.
				for (Preset preset : item.presets) {
					int color;

					// A temperature in 0..100 is drawn through the temperature picker; favorite
					// color presets carry -1, so they fall through to preset.color.
					if (0 <= preset.temperature && preset.temperature <= 100) {
						color = ColorTemperaturePicker.getColor(preset.temperature);
					} else {
						color = preset.color;
					}

					holder.color.setImageDrawable(new ColorDrawable(color));
					holder.brightness.setProgress(preset.brightness);
					holder.brightness.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				}
			}

			return convertView;
		}

		private static class ViewHolder {
			public TextView title;
			public CardImageView color;
			public ProgressBar brightness;

			public ViewHolder(View view) {
				title = (TextView) view.findViewById(R.id.title);
				color = (CardImageView) view.findViewById(R.id.color);
				brightness = (ProgressBar) view.findViewById(R.id.brightness);
			}
		}
	}

	/**
	 * Only reads properties the controller reports; results arrive through onRead.
	 */
	private void readCharacteristics() {
		if (CommonHelper.controllerHasProperty(mDeviceController, "switch_preset_1")) {
			mDeviceController.read("switch_preset_1");
		}

		if (CommonHelper.controllerHasProperty(mDeviceController, "switch_preset_2")) {
			mDeviceController.read("switch_preset_2");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		TextView headerView = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.list_item_description, mListView, false);
		if ("SMS-M".equals(mModelName)) {
			headerView.setText(R.string.pebble_presets_description);
		} else if ("SCH-D".equals(mModelName)) {
			headerView.setText(R.string.schneider_dimer_presets_description);
		}
		// Not selectable, so taps on it are ignored, but it still shifts list positions by one.
		mListView.addHeaderView(headerView, null, false);

		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		readCharacteristics();
	}

	/**
	 * Fetches the presets again each time the device connects.
	 */
	@Override
	public void onConnected(DeviceController deviceController) {
		readCharacteristics();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mAdapter = new Adapter(getActivity());
		mModelName = getArguments().getString("model_name");
		if (mModelName != null) {
			// SMS-M gets a color row (mode 1) and then a white row (mode 0), while SCH-D gets one
			// user row (mode 2); any other or missing model leaves the list empty.
			if (mModelName.equals("SMS-M")) {
				mAdapter.add(new Item(1, getString(R.string.color_preset)));
				mAdapter.add(new Item(0, getString(R.string.white_preset)));
			} else if (mModelName.equals("SCH-D")) {
				mAdapter.add(new Item(2, getString(R.string.user_preset)));
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_presets, container, false);
	}

	@Override
	public void onFavoriteSelected(Favorite favorite, int clickedItemPosition) {
		Item item = mAdapter.getItem(clickedItemPosition);

		if (item != null) {
			item.presets.clear();
			// Mode 1 becomes (color, -1, colorBrightness) and mode 0 becomes (0, whiteTemperature,
			// whiteBrightness); any other mode writes an empty list.
			if (favorite.lightMode == 1) {
				item.presets.add(new Preset(favorite.color, -1, favorite.colorBrightness));
			} else if (favorite.lightMode == 0) {
				item.presets.add(new Preset(0, favorite.whiteTemperature, favorite.whiteBrightness));
			}

			// The row index picks the property, so row 0 writes "switch_preset_1".
			mDeviceController.write(presetFields[clickedItemPosition], item.presets);

			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// List positions include the header: with one header, tapping position 1 gives row 0, and
		// that row index is what onFavoriteSelected receives.
		Item item = mAdapter.getItem(position - mListView.getHeaderViewsCount());
		if (item != null) {
			FavoriteDialogFragment
					.instantiate(item.lightMode, position - mListView.getHeaderViewsCount())
					.show(getChildFragmentManager(), null);
		}
	}

	@Override
	public void onRead(DeviceController deviceController, String property, Object... values) {
		if ("switch_preset_1".equals(property)) {
			// values[0] is cast to the preset list; it is copied into the row's own list because
			// Item.presets is final.
			@SuppressWarnings("unchecked") ArrayList<Preset> presets = (ArrayList<Preset>) values[0];

			Item item = mAdapter.getItem(0);
			if (item != null) {
				item.presets.clear();
				item.presets.addAll(presets);
				mAdapter.notifyDataSetChanged();
			}
		} else if ("switch_preset_2".equals(property)) {
			@SuppressWarnings("unchecked") ArrayList<Preset> presets = (ArrayList<Preset>) values[0];

			Item item = mAdapter.getItem(1);
			if (item != null) {
				item.presets.clear();
				item.presets.addAll(presets);
				mAdapter.notifyDataSetChanged();
			}
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Must run before onActivityCreated, which uses mListView.
		mListView = (ListView) view.findViewById(android.R.id.list);
	}
}
