/*
 * Turns an HTML string resource into text in which caller-chosen custom tags become clickable
 * spans. getClickableText parses with Html.fromHtml and a tag handler that records where each user
 * tag opens and, when it closes, attaches that tag's ClickableSpan to the text in between.
 * setUserHandledClickableText also installs LinkMovementMethod so the spans receive taps.
 */
package com.evvalor.utilities;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.xml.sax.XMLReader;

public class LinkHandlerHelper {

	public static void setUserHandledClickableText(TextView textView, int stringResId, Map<String, ? extends ClickableSpan> userHandlers) {
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setText(getClickableText(textView.getContext(), stringResId, userHandlers));
	}

	public static CharSequence getClickableText(Context context, int stringResId, Map<String, ? extends ClickableSpan> userHandlers) {
		CharSequence sequence = Html.fromHtml(context.getString(stringResId), null, new ClickableTagHandler(userHandlers));
		return sequence;
	}

	private static class ClickableTagHandler implements Html.TagHandler {

		private Map<String, Integer> mUserTagStarts = new HashMap<String, Integer>();
		private Map<String, ? extends ClickableSpan> mUserHandlers;

		protected ClickableTagHandler(Map<String, ? extends ClickableSpan> userHandlers) {
			mUserHandlers = userHandlers;
		}

		@Override
		public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
			
			ClickableSpan handler = mUserHandlers.get(tag);
			// Removing on every call drops a stale start: an opening tag repeated before its close
			// is replaced, and a close consumes its start.
			Integer start = mUserTagStarts.remove(tag);
		
			// Tags with no user handler are ignored here.
			if (handler != null) { // User is handling this tag
				if (opening) {
					mUserTagStarts.put(tag, output.length());
				} else {
					if (start != null) {
						// If the tag opened at length 4 and closes at length 9, the span covers
						// characters 4 to 8.
						int stop = output.length(); // compute stop set the handler for that range in our output
						output.setSpan(handler, start, stop, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
			
		}
	}

}
