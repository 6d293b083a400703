/*
 * Counts how often each RGB color occurs in a bitmap and ranks the colors from most to least
 * frequent, either synchronously or on an AsyncTask. Every pixel passes through the interceptors
 * in the order they were added, and any one returning false drops it from the count. An optional
 * post-processor may rewrite the sorted list. The async path trims the result to mColorNumber
 * entries and reports to the success or failure listener; the sync path returns the full list.
 * Both paths first cancel the single tracked async task.
 */
package com.melmelio.smart.tone.resolver.resolver;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.melmelio.smart.tone.resolver.resolver.interceptors.PixelInterceptor;
import com.melmelio.smart.tone.resolver.resolver.processors.ToneProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class PixelizedImageResolver implements ToneResolver {

	public static final int DEFAULT_COLOR_NUMBER = 5;
	
	public List<PixelInterceptor> mInterceptors = new ArrayList<PixelInterceptor>();
	public ToneProcessor mPostProcessor;
	public int mColorNumber = DEFAULT_COLOR_NUMBER;
	public AsyncResolver mAsyncResolver;
	public OnSuccess mSuccessListener;
	public OnFailure mFailureListener;
	
	private List<Map.Entry<Pixel, Integer>> processBitmap(Bitmap bitmap) {
		
		try { 
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			// Holds one int per pixel, so a 1000x1000 bitmap allocates a million-entry array.
			int[] pixels = new int[width * height];
	
			Map<Pixel, Integer> pixelMap = new HashMap<Pixel, Integer>();
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
	
			for (int pixelColor : pixels) {
	
				final Pixel pixel = new Pixel(pixelColor);
	
				if (!isIntercepted(pixel)) {
					// A color seen for the first time starts at 0, so its first occurrence stores
					// 1.
					Integer currentPixelCount = (pixelMap.get(pixel) == null) ? 0 : pixelMap.get(pixel);
					currentPixelCount++;
					pixelMap.put(pixel, currentPixelCount);
				}
			}
	
			List<Map.Entry<Pixel, Integer>> resultList = sortByValues(pixelMap);
			// Any exception, including from an interceptor or the post-processor, is printed and
			// becomes a null result, which the async path reports as failure.
			return (mPostProcessor != null) ? mPostProcessor.process(resultList): resultList;
		}
		catch (Exception e) { 
			e.printStackTrace(); 
		}
		
		return null;
	}
	
	public boolean isIntercepted(Pixel pixel) {
		// Checks interceptors in order, and the first one returning false ends the loop.
		for(PixelInterceptor interceptor : mInterceptors) {
			if(!interceptor.onPixel(pixel)) {
				return true;
			}
		}
		return false;
	}
	
	public List<Map.Entry<Pixel, Integer>> sortByValues(Map<Pixel, Integer> map) { 
		List<Map.Entry<Pixel, Integer>> list = new LinkedList<Map.Entry<Pixel, Integer>>(map.entrySet());
		
        Collections.sort(list, new Comparator<Map.Entry<Pixel, Integer>>() {
			@Override
			public int compare(Map.Entry<Pixel, Integer> element1, Map.Entry<Pixel, Integer> element2) {

				int value1 = element1.getValue();
				int value2 = element2.getValue();

				// Subtracting counts sorts in descending order. Collections.sort is stable, so
				// equal counts keep the HashMap's iteration order, which is undefined.
				return value2 - value1;
			}
		});
		
        return list;
    }

	private class AsyncResolver extends AsyncTask<Void, Void, List<Map.Entry<Pixel, Integer>>> {
	
		public Bitmap mBitmap;
		
		public AsyncResolver(Bitmap bitmap) {
			mBitmap = bitmap;
		}
		
		@Override
		public List<Map.Entry<Pixel, Integer>> doInBackground(Void... params) {
			// Runs on a background thread, so interceptors and the post-processor run there too.
			return processBitmap(mBitmap);
		}
		
		@Override
		public void onPostExecute(List<Map.Entry<Pixel, Integer>> result) {
			// AsyncTask calls this on the main thread, and skips it if the task was cancelled.
			if(result == null) {
				if(mFailureListener != null) {
					mFailureListener.onFailure(mBitmap);
				}
			} else {
				if(mSuccessListener != null) {
					// subList is a view of the result: 12 colors with mColorNumber 5 gives the top
					// 5, and 3 colors give all 3.
					mSuccessListener.onColorsAvailable(mBitmap, result.subList(0, Math.min(mColorNumber, result.size())));
				}
			}
		}
	
	}
	
	@Override
	public ToneResolver setPostProcessor(ToneProcessor processor) {
		mPostProcessor = processor;
		return this;
	}

	@Override
	public ToneResolver addInterceptor(PixelInterceptor interceptor) {
		mInterceptors.add(interceptor);
		return this;
	}

	@Override
	public List<Map.Entry<Pixel, Integer>> resolveSync(Bitmap bitmap) {
		// Cancels any pending async run, so its listeners are not called for the older bitmap.
		cancel();
		List<Map.Entry<Pixel, Integer>> entries = processBitmap(bitmap);
		if(entries == null) {
			return null;
		}else {
			return entries;
		}
	}

	@Override
	public void resolveAsync(Bitmap bitmap) {
		// Replaces any earlier task, so only the latest bitmap reports to the listeners.
		cancel();
		mAsyncResolver = new AsyncResolver(bitmap);
		mAsyncResolver.execute();
	}

	@Override
	public void cancel() {
		
		if(mAsyncResolver != null) {
			// cancel(true) may interrupt the worker thread; either way onPostExecute will not run.
			mAsyncResolver.cancel(true);
			mAsyncResolver = null;
		}
		
	}

	@Override
	public ToneResolver setColorNumber(int number) {
		// Stored without validation and applied only when async results are trimmed.
		mColorNumber = number;
		return this;
	}

	@Override
	public ToneResolver setOnSuccessListener(OnSuccess listener) {
		mSuccessListener = listener;
		return this;
	}

	@Override
	public ToneResolver setOnFailureListener(OnFailure listener) {
		mFailureListener = listener;
		return this;
	}

}
