/*
 * Feeds a grid of saved light favorites mixed with section headers: each Favorite becomes a tile,
 * and any other object becomes a header showing its toString text. Items are only appended,
 * through add, which refreshes the whole list, and adapter positions map straight onto mItems
 * indexes with no offset. Tapping a tile hands its Favorite to the fragment, which must implement
 * OnFavoriteClickListener because it is cast on every click.
 */
package com.melmelio.smart.control.adapters;

import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melmelio.smart.control.R;
import com.melmelio.smart.control.lights.Favorite;
import com.melmelio.smart.control.lights.OnFavoriteClickListener;
import com.melmelio.smart.control.widget.ColorTemperaturePicker;

import java.util.ArrayList;

public class FavoritesAdapter extends RecyclerView.Adapter {
  public Fragment mFragment;

  public ArrayList<Object> mItems = new ArrayList<>();

  private class ViewHolder extends RecyclerView.ViewHolder {
    public ImageView color;
    public ProgressBar brightness;
    public TextView name;
    public ViewHolder(View v) {
      super(v);
      color = (ImageView) v.findViewById(R.id.color);
      brightness = (ProgressBar) v.findViewById(R.id.brightness);
      name = (TextView) v.findViewById(R.id.name);
    }
  }

  private class HeaderViewHolder extends RecyclerView.ViewHolder {
    public TextView title;
    public HeaderViewHolder(View v) {
      super(v);
      title = (TextView) v.findViewById(R.id.title);
    }
  }

  public FavoritesAdapter(Fragment fragment) {
    mFragment = fragment;
    mItems = new ArrayList<>();
  }

  public void add(Object object) {
    mItems.add(object);
    notifyDataSetChanged();
  }

  @Override
  public int getItemCount() {
    return mItems.size();
  }

  /**
   * Anything other than a Favorite is treated as a header, so header items need only a meaningful
   * toString.
   */
  @Override
  public int getItemViewType(int position) {
    return (mItems.get(position) instanceof Favorite ?
            R.id.view_type_favorite : R.id.view_type_header);
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    Object object = mItems.get(position);
    if (object instanceof Favorite) {
      ViewHolder viewHolder = (ViewHolder) holder;
      final Favorite favorite = (Favorite) object;
      // light mode 0: white (color temperature) mode
      if (favorite.lightMode == 0) {
        // The swatch color comes from the stored temperature, and the same color tints the
        // brightness bar with SRC_ATOP, which paints it only where the bar's drawable already
        // draws.
        int color = ColorTemperaturePicker.getColor(favorite.whiteTemperature);
        viewHolder.color.setImageDrawable(new ColorDrawable(color));
        viewHolder.brightness.setProgress(favorite.whiteBrightness);
        viewHolder.brightness.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      } else {
        // Any other light mode uses the stored color and colorBrightness.
        int color = favorite.color;
        viewHolder.color.setImageDrawable(new ColorDrawable(color));
        viewHolder.brightness.setProgress(favorite.colorBrightness);
        viewHolder.brightness.getProgressDrawable().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
      }
      viewHolder.name.setText(favorite.name);
      // A new listener is set on every bind, so a recycled tile always reports the favorite it
      // currently shows.
      viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          ((OnFavoriteClickListener) mFragment).onFavoriteClick(favorite);
        }
      });
    } else {
      HeaderViewHolder viewHolder = (HeaderViewHolder) holder;
      viewHolder.title.setText(object.toString());
    }
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder viewHolder = null;
    LayoutInflater inflater = LayoutInflater.from(parent.getContext());
    View view;
    if (viewType == R.id.view_type_favorite) {
      view = inflater.inflate(R.layout.grid_item_favorite, parent, false);
      viewHolder = new ViewHolder(view);
    } else {
      view = inflater.inflate(R.layout.grid_item_header, parent, false);
      viewHolder = new HeaderViewHolder(view);
    }
    return viewHolder;
  }
}
