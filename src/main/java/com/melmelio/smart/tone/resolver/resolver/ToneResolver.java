/*
 * Contract for pulling dominant colors from a bitmap. Setters return the resolver so calls can be
 * chained, and results are color-to-count entries returned directly or delivered through OnSuccess
 * and OnFailure.
 */
package com.melmelio.smart.tone.resolver.resolver;

import android.graphics.Bitmap;

import com.melmelio.smart.tone.resolver.resolver.interceptors.PixelInterceptor;
import com.melmelio.smart.tone.resolver.resolver.processors.ToneProcessor;

import java.util.List;
import java.util.Map;

public interface ToneResolver {

	ToneResolver setPostProcessor(ToneProcessor processor);
	ToneResolver addInterceptor(PixelInterceptor interceptor);
	ToneResolver setColorNumber(int colorNumber);
	ToneResolver setOnSuccessListener(OnSuccess listener);
	ToneResolver setOnFailureListener(OnFailure listener);
	
	/**
	 * Returns the entries directly, or null on failure.
	 */
	List<Map.Entry<Pixel, Integer>> resolveSync(Bitmap bitmap);
	void resolveAsync(Bitmap bitmap);
	void cancel();
	
	static public interface OnSuccess { 
		/**
		 * source is the bitmap passed to resolveAsync; colors hold each color with its pixel
		 * count.
		 */
		void onColorsAvailable(Bitmap source, List<Map.Entry<Pixel, Integer>> colors);
	}
	
	static public interface OnFailure {
		/**
		 * Receives the same bitmap that failed to resolve.
		 */
		void onFailure(Bitmap bitmap);
	}
}
