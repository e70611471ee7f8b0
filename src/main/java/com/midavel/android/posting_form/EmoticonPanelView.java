/*
 * Wraps the RecyclerView that shows emoticons, finding it once inflation has finished, and lets
 * callers attach or detach its adapter. setAdapter returns false and does nothing if inflation has
 * not yet finished or if the adapter is null.
 */
package com.midavel.android.posting_form;

import android.annotation.TargetApi;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.midavel.android.R;

public class EmoticonPanelView extends LinearLayout
{
    private RecyclerView recyclerView;

    public EmoticonPanelView(Context context) {
        super(context);
    }

    public EmoticonPanelView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public EmoticonPanelView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public EmoticonPanelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes){
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // recyclerView stays null until this runs, which is why setAdapter checks for it.
        recyclerView = findViewById(R.id.recycler_view);
    }

    protected void clear(){
        // Detaching the adapter empties the grid while the adapter itself stays in use elsewhere.
        recyclerView.setAdapter(null);
    }

    public boolean setAdapter(RecyclerView.Adapter adapter){
        if(recyclerView == null || adapter == null) return false;

        recyclerView.setAdapter(adapter);
        return true;
    }

}
