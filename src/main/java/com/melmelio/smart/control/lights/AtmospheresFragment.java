/*
 * Shows a grid of preset images loaded from resource arrays, and on a tap turns the chosen image
 * into a set of colors that are sent to the lights. The tapped image is scaled down and handed to
 * a tone resolver that works in the background. When it succeeds, each light controller gets one
 * of the returned colors at full brightness. mResolver holds the one resolution in flight; a new
 * tap or the view's destruction cancels it, and its callbacks clear it. onViewCreated must set
 * mGridView before onActivityCreated attaches the adapter.
 */
package com.melmelio.smart.control.lights;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.melmelio.core.DeviceController;
import com.melmelio.core.DeviceManager;
import com.melmelio.core.model.DeviceItem;
import com.melmelio.core.model.GroupItem;
import com.melmelio.core.util.DeviceUtils;
import com.melmelio.smart.control.DeviceControlFragment;
import com.melmelio.smart.control.R;
import com.melmelio.smart.tone.resolver.resolver.Pixel;
import com.melmelio.smart.tone.resolver.resolver.PixelizedImageResolver;
import com.melmelio.smart.tone.resolver.resolver.ToneResolver;
import com.melmelio.smart.tone.resolver.resolver.interceptors.ColorInterceptor;
import com.melmelio.smart.tone.resolver.resolver.processors.SimilarToneRemover;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AtmospheresFragment extends DeviceControlFragment implements
		AdapterView.OnItemClickListener {
	/**
	 * Longest side, in pixels, that a tapped image is scaled down to before its colors are
	 * resolved.
	 */
	public final static int DST_SIZE = 192;
	/**
	 * One threshold shared by both color interceptors and the similar-tone post-processor.
	 */
	public final static int JND = 0x96;
	public Adapter mAdapter;
	public GridView mGridView;
	/**
	 * Resolution currently running, or null when none is pending.
	 */
	public ToneResolver mResolver;

	/**
	 * Scales down so the longer side equals size and keeps the aspect ratio; smaller images come
	 * back unchanged and are never enlarged. Example: 800x600 with size 192 gives factor 0.24 and
	 * a 192x144 result.
	 */
	private Bitmap createScaledBitmap(Bitmap bitmap, int size) {
		int dstWidth;
		int dstHeight;
		float factor;
		int srcWidth = bitmap.getWidth();
		int srcHeight = bitmap.getHeight();
		int srcSize = Math.max(srcWidth, srcHeight);
		if (size < srcSize) {
			factor = (float) size / srcSize;
			dstWidth = Math.round(srcWidth * factor);
			dstHeight = Math.round(srcHeight * factor);
			// The false argument turns off bilinear filtering while scaling.
			bitmap = Bitmap.createScaledBitmap(bitmap, dstWidth, dstHeight,
					false);
		}
		return bitmap;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Bitmap bitmap;
		String name;
		Atmosphere atmosphere;
		super.onActivityCreated(savedInstanceState);
		mAdapter = new Adapter(getActivity());
		Resources resources = getResources();
		TypedArray images = resources
				.obtainTypedArray(R.array.atmospheres_images);
		String[] names = resources.getStringArray(R.array.atmospheres_names);
		// Each image index reads the name at the same index, so the names array needs at least as
		// many entries as the images array.
		for (int i = 0; i < images.length(); ++i) {
			try {
				int resourceId = images.getResourceId(i, 0);
				bitmap = BitmapFactory.decodeResource(resources, resourceId);
				name = names[i];
				atmosphere = new Atmosphere(bitmap, name);
				mAdapter.add(atmosphere);
			} catch (OutOfMemoryError exception) {
				continue;
			}
		}
		// The TypedArray is recycled only after every resource id has been read.
		images.recycle();
		mGridView.setAdapter(mAdapter);
		mGridView.setOnItemClickListener(this);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_atmospheres, container, false);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Cancelling here keeps a late result from writing colors after the view is gone.
		if (mResolver != null) {
			mResolver.cancel();
			mResolver = null;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Only the latest tap may write colors, so any earlier resolution is cancelled first.
		if (mResolver != null) {
			mResolver.cancel();
			mResolver = null;
		}
		Bitmap image = null;
		Atmosphere atmosphere = mAdapter.getItem(position);
		if (atmosphere != null) {
			image = createScaledBitmap(atmosphere.image, DST_SIZE);
		}
		// Builds the resolver with color interceptors for black and for white and a similar-tone
		// post-processor, all using JND, then sets both result listeners.
		mResolver = new PixelizedImageResolver().addInterceptor(
				new ColorInterceptor(new Pixel(Color.BLACK), JND)).addInterceptor(
				new ColorInterceptor(new Pixel(Color.WHITE), JND)).setPostProcessor(
				new SimilarToneRemover(JND)).setOnSuccessListener(
				new ToneResolver.OnSuccess() {
					@Override
					public void onColorsAvailable(Bitmap image,
							List<Map.Entry<Pixel, Integer>> colors) {
						// Cleared so a later tap or onDestroyView does not cancel a resolver that
						// has already finished.
						mResolver = null;
						ArrayList<DeviceController> controllers = new ArrayList<>();

						// In a mesh group, the connected controller is replaced
						// by a controller for each mesh device of the group.
						if (DeviceManager.getInstance().isMeshEnabled()
								&& getItem().isGroup()) {
							// Copying into the local list means the removal below changes only
							// this list.
							for (DeviceController controller : getControllers()) {
								controllers.add(controller);
							}
							for (DeviceItem item : ((GroupItem) getItem()).deviceItems) {
								if (DeviceUtils.isMeshDevice(item.device)) {
									// Only mesh devices are handled; a mesh device that is not the
									// connected one is simply added.
									if (DeviceManager.getInstance()
											.getConnectedController() != null
											&& DeviceManager.getInstance()
													.getConnectedController()
													.getDevice()
													.equals(item.device)) {
										controllers
												.remove(DeviceManager
														.getInstance()
														.getConnectedController());
									}
									controllers
											.add(DeviceManager.getInstance()
													.getController(item.device, false));
								}
							}
						} else {
							controllers = getControllers();
						}
						// Colors are dealt out in turn: controller i gets entry i % colors.size().
						// With 5 controllers and 3 colors the order is 0, 1, 2, 0, 1.
						for (int i = 0; i < controllers.size(); ++i) {
							Map.Entry<Pixel, Integer> entry = colors.get(i
									% colors.size());
							Pixel pixel = entry.getKey();
							int color = pixel.getColor();
							float[] hsv = new float[3];
							Color.colorToHSV(color, hsv);
							// Setting value to 1 keeps hue and saturation but gives full
							// brightness, so a dark red becomes a bright red.
							hsv[2] = 1.f;
							color = Color.HSVToColor(hsv);
							DeviceController controller = controllers.get(i);
							controller.write("color", color);
							// One event is logged for each controller written, not one per tap.
							Answers.getInstance().logCustom(
									(new CustomEvent("Theme")));
						}
					}
				}).setOnFailureListener(new ToneResolver.OnFailure() {
			@Override
			public void onFailure(Bitmap image) {
				// Cleared on failure too, so the next tap starts without a stale resolver.
				mResolver = null;
			}
		});
		// Returns at once; the outcome arrives through the success or failure listener above.
		mResolver.resolveAsync(image);
	}

	@Override
	public void onMtuChanged(int mtu, int status) {
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mGridView = (GridView) view.findViewById(android.R.id.list);
	}

	/**
	 * Pairs a decoded bitmap with the display name at the same index.
	 */
	private class Atmosphere {

		public Bitmap image;
		public String name;

		public Atmosphere(Bitmap image, String name) {
			this.image = image;
			this.name = name;
		}
	}

	/**
	 * Resource id 0 is passed because getView inflates its own item layout.
	 */
	private static class Adapter extends ArrayAdapter<Atmosphere> {

		public LayoutInflater mInflater;

		public Adapter(Context context) {
			super(context, 0);
			mInflater = LayoutInflater.from(context);
		}

		@NonNull
		@Override
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			View view = convertView;
			ViewHolder holder;
			// A new view stores a ViewHolder in its tag, so a recycled view reuses the cached
			// child lookups instead of searching again.
			if (view == null) {
				view = mInflater.inflate(R.layout.grid_item_atmosphere, parent,
						false);
				holder = new ViewHolder(view);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			Atmosphere atmosphere = getItem(position);
			if (atmosphere != null) {
				holder.image.setImageBitmap(atmosphere.image);
				holder.name.setText(atmosphere.name);
			}
			return view;
		}

		private static class ViewHolder {

			public ImageView image;
			public TextView name;

			public ViewHolder(View view) {
				image = (ImageView) view.findViewById(R.id.image);
				name = (TextView) view.findViewById(R.id.name);
			}
		}
	}
}
