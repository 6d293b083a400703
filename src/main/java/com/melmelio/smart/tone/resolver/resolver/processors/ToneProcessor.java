/*
 * Contract for a step that takes a list of pixel-to-count entries and returns a new list of such
 * entries.
 */
package com.melmelio.smart.tone.resolver.resolver.processors;

import com.melmelio.smart.tone.resolver.resolver.Pixel;

import java.util.List;
import java.util.Map;

public interface ToneProcessor {

    public List<Map.Entry<Pixel, Integer>> process(List<Map.Entry<Pixel, Integer>> pixels);
}
