/*
 * A list of views in which clicking one makes it the single active item. Each added view gets a
 * shared click listener that calls select. select passes every member to the subclass's
 * toggleItem, true only for the clicked view.
 */
package com.evvalor.utilities;

import android.view.View;

import java.util.ArrayList;

public abstract class MultipleExclusionGroup extends ArrayList<View>
{
    private static final long serialVersionUID = -3922919297677911046L;

    View.OnClickListener mOnClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            MultipleExclusionGroup.this.select(v);
        }
    };

    public MultipleExclusionGroup(View... buttons)
    {
        for(View button : buttons)
            add(button);
    }

    @Override
    public boolean add(View view)
    {
        // Replaces any click listener already set on the view, and always returns true.
        super.add(view);
        view.setOnClickListener(mOnClickListener);
        return true;
    }

    public void select(View o)
    {
        // Views outside the group are logged and ignored. Inside the loop, matching is by
        // identity, so only the clicked instance is activated.
        if(contains(o))
        {
            for(int i = 0; i < size(); i++)
            {
                View thatView = get(i);
                toggleItem(thatView, o == thatView);
            }
        }
        else
            XLog.x(this, "MultipleExclusionGroup does not contain object %s", o);
    }

    public abstract void toggleItem(View view, boolean activated);
}
