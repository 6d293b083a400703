package com.melmelio.smart.control.lights;

import com.melmelio.core.model.Sequence;

/**
 * Told when the user picks a colour sequence (SequencesAdapter, SceneDialogFragment).
 */
public interface OnSequenceClickListener {
    void onSequenceClick(Sequence sequence);
}
