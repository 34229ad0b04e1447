/*
 * Shows a non-cancelable dialog that pages through tutorial cards described by a subclass's
 * resource table. onCreateDialog copies getCardResources() into a static table, builds one
 * TutorialCard per row for the deck, and each card reads that table when the deck asks for its
 * view. onStart puts a portrait ScreenLock on non-tablets and sizes the window. The button and the
 * back key both end in dismissAndSavePreference, which subclasses override to save a setting
 * before this version dismisses and releases the lock.
 */
package com.evvalor.apps.fuse.onboarding;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.evvalor.apps.fuse.R;
import com.evvalor.utilities.Device;
import com.evvalor.utilities.PixelCalculator;
import com.evvalor.utilities.ScreenLock;
import com.evvalor.widget.ScrollingCardDeck;

public abstract class OnboardingDialogFragment extends DialogFragment implements View.OnClickListener, DialogInterface.OnKeyListener {

	public static final String ONBOARDING_TAG = "onboarding";
	/**
	 * Static, so it holds whichever table the latest onCreateDialog loaded. Each row holds a title
	 * string, a body string and an image drawable, plus a page-indicator drawable when the deck
	 * has more than one card.
	 */
	private static int[][] CARD_RESOURCES;
	private ScreenLock mScreenLock;

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {


        CARD_RESOURCES = getCardResources();
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_OnboardingDialog);
		dialog.setContentView(R.layout.onboarding_dialog);

		final ScrollingCardDeck scrollingCardDeck = (ScrollingCardDeck)dialog.findViewById(R.id.deck);
		final TutorialCard[] cards = new TutorialCard[CARD_RESOURCES.length];
		for (int i = 0; i < cards.length; ++i) {
			cards[i] = new TutorialCard();
		}
		scrollingCardDeck.setCards(cards);
		scrollingCardDeck.getCloseButton().setVisibility(View.GONE);

		Button dismissButton = (Button)dialog.findViewById(android.R.id.button1);
		dismissButton.setOnClickListener(this);

		// Cancel and outside touches are off, so the dialog can only close through the button or
		// the back key, and both save the preference.
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(this);

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		if (!Device.isTablet(getActivity())) {
			setScreenLock(new ScreenLock(getActivity(), ScreenLock.FLAG_LOCK_PORTRAIT));
		}

		fitDialogToWindow();
	}

	private void fitDialogToWindow() {
		final Rect windowRect = Device.getWindowRect(getActivity());
		// Keeps a 20dp margin in each dimension. For example, a window 340dp wide gives min(360,
		// 320) = 320dp, and a window 800dp tall gets the full 520dp.
		int widthPadding = PixelCalculator.convertDipToPixels(getActivity(), 20);
		int width = Math.min(PixelCalculator.convertDipToPixels(getActivity(), 360), windowRect.width() - widthPadding);
		int height = Math.min(PixelCalculator.convertDipToPixels(getActivity(), 520), windowRect.height() - widthPadding);
		getDialog().getWindow().setLayout(width, height);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			dismissAndSavePreference();
			// Consuming the back key stops the default handling, so the dialog closes only through
			// the saving path.
			return true;
		}
		return false;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == android.R.id.button1) {
			dismissAndSavePreference();
		}
	}

	private class TutorialCard implements ScrollingCardDeck.OrderedCard {

		@Override
		public View getView(int positionInDeck, int totalCards) {
			View v = View.inflate(getActivity(), R.layout.tutorial_card, null);

			positionInDeck--; // Deck positions start at 1; shift to a zero-based index.

			TextView tv = (TextView)v.findViewById(android.R.id.title);
			tv.setText(CARD_RESOURCES[positionInDeck][0]);

			tv = (TextView)v.findViewById(android.R.id.text1);
			tv.setText(CARD_RESOURCES[positionInDeck][1]);

			ImageView iv = (ImageView)v.findViewById(android.R.id.content);
			iv.setImageResource(CARD_RESOURCES[positionInDeck][2]);

			// A one-card deck shows no page indicator, so its rows may have only three entries.
			if (CARD_RESOURCES.length > 1) {
				iv = (ImageView)v.findViewById(R.id.page_circles);
				iv.setImageResource(CARD_RESOURCES[positionInDeck][3]);
			}

			return v;
		}
	}

	public void dismissAndSavePreference() {
		dismiss();
		if (getScreenLock() != null) {
			getScreenLock().release();
		}
	}

    protected abstract int[][] getCardResources();

	public ScreenLock getScreenLock() {
		return mScreenLock;
	}

	public void setScreenLock(ScreenLock mScreenLock) {
		this.mScreenLock = mScreenLock;
	}
}
