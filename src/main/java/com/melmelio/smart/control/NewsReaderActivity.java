/*
 * Looks up the application's shared NewsHandler for the device language code, for example "fr" on
 * a French device. When a text exists for that code, it shows the text in news_text and stores it
 * as read under the news id.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.widget.TextView;

import java.util.Locale;

/**
 * Shows the news in the device language and marks it read.
 */
public class NewsReaderActivity extends ToolbarActivity {

    @Override
    public void setContentView() {
        setContentView(R.layout.activity_news_reader);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NewsLocalized news = ((SmartControlApplication) getApplicationContext()).getNewsHandler()
                .getNews(Locale.getDefault().getLanguage());
        if (news != null) {
            ((TextView) findViewById(R.id.news_text)).setText(news.getText());
            news.markRead();
        }
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }
}
