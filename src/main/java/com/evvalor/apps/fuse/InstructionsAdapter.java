/*
 * Shows string resource ids as medium-text TextView rows, one row per id, reusing a recycled row
 * when one is given. The layout id 0 passed to super goes unused because getView builds its own
 * views.
 */
package com.evvalor.apps.fuse;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class InstructionsAdapter extends ArrayAdapter<Integer> {
   public InstructionsAdapter(Context context, Integer... resourceIds) {
      super(context, 0, resourceIds);
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      if (convertView == null) {
         TextView tv = new TextView(getContext());
         tv.setTextAppearance(getContext(), android.R.style.TextAppearance_Medium);
         convertView = tv;
      }
      ((TextView) convertView).setText(getItem(position));
      return convertView;
   }

}
