/*
 * Countdown timer that calls every added listener on finish, in the order they were added; ticks
 * do nothing.
 */
package com.evvalor.utilities;

import android.os.CountDownTimer;

import java.util.ArrayList;
import java.util.List;

public class ListenableCountDownTimer extends CountDownTimer {
	
	private List<CountDownTimerListener> mListeners = new ArrayList<ListenableCountDownTimer.CountDownTimerListener>();

	public interface CountDownTimerListener {
		public void onTimerFinished();
	}

	public ListenableCountDownTimer(long millisInFuture, long countDownInterval) {
		super(millisInFuture, countDownInterval);
	}

	@Override
	public void onFinish() {
		for(CountDownTimerListener listener : mListeners) {
			listener.onTimerFinished();
		}
	}
	
	/**
	 * Duplicates are kept, so adding one listener twice calls it twice.
	 */
	public void addListener(CountDownTimerListener listener) {
		mListeners.add(listener);
	}

	@Override
	public void onTick(long millisUntilFinished) {

	}

}
