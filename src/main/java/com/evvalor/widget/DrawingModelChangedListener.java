package com.evvalor.widget;

/**
 * DrawingView marks its cache stale on every event except NONE and IN_PROGRESS.
 */
public interface DrawingModelChangedListener {
	
	/**
	 * Fires when DrawingModel changes.
	 * @param event
	 */
	void onModelChanged(DrawingView.AnnotationEvent event);
}
