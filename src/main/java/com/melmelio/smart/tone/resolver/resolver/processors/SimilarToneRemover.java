/*
 * Thins a list of pixel-to-count entries so that no two kept tones lie within mJnd of each other.
 * Entries are read in input order, and each one is checked only against those already kept, so an
 * earlier entry always wins over a later similar one. If the input is sorted by count, the most
 * frequent tone of each similar group is the one that survives.
 */
package com.melmelio.smart.tone.resolver.resolver.processors;

import com.melmelio.smart.tone.resolver.resolver.Pixel;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SimilarToneRemover implements ToneProcessor {

    public int mJnd;
    public static final int DEFAULT_JND = 150;

    public SimilarToneRemover() {
        mJnd = DEFAULT_JND;
    }

    public SimilarToneRemover(int jnd) {
        mJnd = jnd;
    }

    private boolean similarToneExists(List<Map.Entry<Pixel, Integer>> pixels, Pixel currentPixel) {
        boolean exist = false;

        for (Map.Entry<Pixel, Integer> entry : pixels) {
            Pixel pixel = entry.getKey();
            int distance = (int) pixel.distanceFrom(currentPixel);

            // This is a strict less-than, so with mJnd 150 a distance of exactly 150 counts as
            // different and the entry is kept.
            if (distance < mJnd) {
                exist = true;
                break;
            }
        }

        return exist;
    }

    @Override
    public List<Map.Entry<Pixel, Integer>> process(List<Map.Entry<Pixel, Integer>> pixels) {

        // A new list is built and returned, leaving the input list unchanged; the kept entries are
        // the same entry objects as in the input.
        List<Map.Entry<Pixel, Integer>> pixelList = new LinkedList<>();

        for (Map.Entry<Pixel, Integer> entry : pixels) {
            Pixel pixel = entry.getKey();
            if (!similarToneExists(pixelList, pixel)) {
                pixelList.add(entry);
            }
        }

        return pixelList;
    }
}
