/*
 * Blocking screen that shows a cover image and checks for a network connection once a second after
 * a one-second delay, finishing as soon as one is found. Back presses are ignored, and onDestroy
 * cancels the timer.
 */
package com.melmelio.smart.control;

import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import com.melmelio.core.util.AccountUtils;

import java.util.Timer;
import java.util.TimerTask;

public class InternetAccessActivity extends NotifierActivity {
    public static Timer mTimer;
    public static Handler mHandler;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_internet_access);

        ImageView imageView = (ImageView) findViewById(R.id.cover);
        imageView.setImageResource(R.drawable.cover_living_room);

        mTimer = new Timer();
        mHandler = new Handler();
        mTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				// TimerTask runs on the timer's own thread, so the check is posted to the handler
				// created on the main thread.
				mHandler.post(checkInternetAccess);
				
			}
		}, 1000, 1000);
    }
    
    public Runnable checkInternetAccess = new Runnable() {
		
		@Override
		public void run() {
			if (AccountUtils.hasNetworkConnection(InternetAccessActivity.this)) {
				InternetAccessActivity.this.finish();
			}
		}
	};
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		mTimer.cancel();
	}

    @Override
    public void onBackPressed() {
        // NO-OP
    }

    @Override
    public String[] onRegisterScanner() {
        return null;
    }
}
