package com.melmelio.smart.control;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The news shipped with the app (res/raw/news.json: an "id" and one text per language code).
 */
public class NewsHandler {

    public Context mContext;
    public JSONObject mNews;

    public NewsHandler(Context context) {
        mContext = context;
        try (InputStream in = context.getResources().openRawResource(R.raw.news)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            mNews = new JSONObject(out.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            mNews = new JSONObject();
        }
    }

    /**
     * The news in this language, or null when there is none.
     */
    public NewsLocalized getNews(String language) {
        String text = mNews.optString(language, null);
        return text == null ? null : new NewsLocalized(mContext, mNews.optString("id"), text);
    }
}
