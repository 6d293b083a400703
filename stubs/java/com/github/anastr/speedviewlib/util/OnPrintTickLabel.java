package com.github.anastr.speedviewlib.util;

/**
 * Stand-in for speedviewlib's tick label callback (com.github.anastr:speedviewlib 1.1.x, not
 * served): the text drawn at a tick, given its position and the speed value at that tick.
 */
public interface OnPrintTickLabel {

    String getTickLabel(int tickPosition, int tick);
}
