package com.melmelio.smart.control.lights;

/**
 * Told when the user picks a favourite (FavoritesAdapter, SceneDialogFragment).
 */
public interface OnFavoriteClickListener {
    void onFavoriteClick(Favorite favorite);
}
