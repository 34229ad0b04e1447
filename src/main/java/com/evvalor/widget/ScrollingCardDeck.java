package com.evvalor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

public class ScrollingCardDeck extends RelativeLayout {
  ViewPager mPager;
  ImageButton mCloseButton;
  CardDeckPageAdapter mPageAdapter;
  CardDeck.Listener mListener;

  public ScrollingCardDeck(Context context, AttributeSet attrs) {
    super(context, attrs);
    // The layout must be inflated into this view before its children can be found.
    inflate(context, R.layout.scrolling_card_deck, this);
    mPager = (ViewPager) findViewById(R.id.viewPager);
    mCloseButton = (ImageButton) findViewById(R.id.closeButton);
    mPageAdapter = new CardDeckPageAdapter(getContext());
    mPager.setAdapter(mPageAdapter);

    mCloseButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        close();
      }
    });
  }

  public int getNumberOfCards() {
    return mPageAdapter.getCount();
  }

  public ViewPager getViewPager() {
    return mPager;
  }

  public ImageButton getCloseButton() {
    return mCloseButton;
  }

  public void setCards(OrderedCard... views) {
    mPageAdapter.setCards(views);
  }

  public void setCardsCentered(OrderedCard... views) {
    mPageAdapter.setCardsCentered(views);
  }

  public void setListener(CardDeck.Listener listener) {
    mListener = listener;
  }

  /**
   * Close this widget and trigger the onCardDeckFinished event on the listener.
   */
  public void close() {
    // Hidden before the listener runs, so the callback sees the deck already gone.
    setVisibility(GONE);
    if (mListener != null) {
      mListener.onCardDeckFinished();
    }
  }

  public static class CardDeckPageAdapter extends PagerAdapter {
    Context mContext;

    ArrayList<View> mCards;

    CardDeckPageAdapter(Context context) {
      mContext = context;
      mCards = new ArrayList<View>();
    }

    /**
     * Sets cards so that each card fills the slide.
     *
     * @param views Cards to display, one per slide
     */
    public void setCards(OrderedCard... views) {
      // Replaces earlier cards rather than appending; an empty call leaves the deck with zero
      // pages.
      mCards.clear();
      for (int i = 0; i < views.length; i++) {
        View view = views[i].getView(i + 1, views.length);
        mCards.add(view);
      }
      // Tells the ViewPager that the page count and content have changed.
      notifyDataSetChanged();
    }

    /**
     * Sets cards so that cards are centered in the slide and take up the minimum amount of space
     * necessary to display them.
     *
     * @param views Cards to display, one per slide
     */
    public void setCardsCentered(OrderedCard... views) {
      mCards.clear();
      for (int i = 0; i < views.length; i++) {
        // Page numbers are 1-indexed: three cards get (1, 3), (2, 3) and (3, 3).
        View view = views[i].getView(i + 1, views.length);

        // The frame is filled to the page by instantiateItem, and the card inside it keeps its own
        // size and stays centered.
        RelativeLayout frame = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams params =
            new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                                            RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        frame.addView(view, params);
        mCards.add(frame);
      }
      notifyDataSetChanged();
    }

    @Override
    public int getCount() {
      return mCards.size();
    }

    @Override
    public int getItemPosition(Object object) {
      // setCards builds new views, so no earlier page is kept.
      return POSITION_NONE;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
      // Each key is the page view returned by instantiateItem, so a page matches only its own
      // view.
      return view.equals(o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      // The view itself is returned as the page key, so isViewFromObject can match it by equality.
      View view = mCards.get(position);
      container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                         ViewGroup.LayoutParams.MATCH_PARENT));
      return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      // Removes the page key, which is the same view instantiateItem added to the container.
      container.removeView((View) object);
    }
  }

  public interface OrderedCard {
    /**
     * Returns view to add to the card deck.
     *
     * @param pageNum 1-indexed number representing where this view appears in the deck (1st page
     *                page, 2nd page, ect)
     * @param numberPages total number of pages
     */
    View getView(int pageNum, int numberPages);
  }
}
