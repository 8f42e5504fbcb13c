/*
 * Stacks a PieChart above a generated legend list in a vertical LinearLayout. Each addView
 * overload that receives a PieChart ends in the three-argument addView. That method clears the
 * layout, adds the chart and calls initChart, which appends a ListView backed by ZoneAdapter. The
 * adapter reads slices from the chart and refreshes when the chart reports a change. ListViews are
 * added as they are, null clears everything, and any other view is logged and dropped.
 */
package com.lanmelin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanmelin.R;

public class ExpandedPieChart extends LinearLayout{
    private static class ZoneAdapter extends BaseAdapter{
        private final PieChart chart;
        
        public ZoneAdapter( PieChart chart ) {
            this.chart = chart;
            chart.setOnChangedListener(new Runnable() {
                
                public void run() {
                    // Both notifications go out on each chart change, so the list rebinds its rows
                    // from the chart's current slices.
                    notifyDataSetChanged();
                    notifyDataSetInvalidated();
                }
            });
        }

        public int getCount() {
            return chart.getValueCount();
        }

        public Object getItem( int pos ) {
            return chart.getSliceAt(pos);
        }

        public long getItemId( int pos ) {
            return pos;
        }

        public View getView( int pos, View view, ViewGroup viewgroup ) {
            // Reuses a recycled row when one is given, otherwise inflates one from
            // chart_legend_item.
            if( view==null ) view = View.inflate(chart.getContext(), R.layout.chart_legend_item, null);
            
            PieChart.Slice currentSlice = chart.getSliceAt(pos);
            
            // The swatch takes the slice colour; a pct of 12.345 shows as "12.3 %", using the
            // default locale's decimal separator.
            view.findViewById(R.id.cubelet).setBackgroundColor(currentSlice.color);
            
            ((TextView)view.findViewById(R.id.pct)).setText(String.format("%.1f ",currentSlice.pct)+"%");
            ((TextView)view.findViewById(R.id.label)).setText(currentSlice.label);
            
            return view;
        }
    }
    
    private static final String TAG = "ExpandedPieChart";
    
    /**
     * A null chart throws NullPointerException from chart.getContext() before anything is built.
     */
    public ExpandedPieChart( PieChart chart ) throws NullPointerException {
        super(chart.getContext());
        init();
        addView(chart);
    }

    public ExpandedPieChart( Context context, AttributeSet attrs ) {
        super(context, attrs);
        init();
        PieChart chart = null;
        // Walks the current children from last to first, rejects any that is not a PieChart as
        // well as a second PieChart, and builds a legend for the one found.
        for( int i = getChildCount()-1; i>=0; i-- ){
            if( !(getChildAt(i) instanceof PieChart) )
                throw new IllegalStateException("ExpandedPieChart should only ever host one PieChart");
            if( chart!=null )
                throw new IllegalStateException("ExpandedPieChart should only ever host one PieChart");
            
            chart = (PieChart) getChildAt(i);
            initChart(chart);
        }
    }
    
    private void init(){
        setOrientation(VERTICAL);
    }

    private void initChart( PieChart chart ) {
        ZoneAdapter adapter = new ZoneAdapter(chart);
        
        ListView list = new ListView(getContext());
        list.setAdapter(adapter);
        list.setDrawingCacheEnabled(false);
        list.setAlwaysDrawnWithCacheEnabled(false);
        list.setDividerHeight(0);
        // Disabled so that the legend rows don't react to input; a divider height of zero packs
        // the rows together.
        list.setEnabled(false);
        
        // Goes through this class's addView, whose ListView branch appends the list after the
        // chart.
        super.addView( list );
    }

    /**
     * Pass in null to reset this view. A PieChart replaces the current content and
     * gets a legend below it; a ListView is added; any other view is ignored.
     */
    @Override
    public void addView( View view ) throws IllegalArgumentException {
        if( view==null ) removeAllViews();
        else if( view instanceof PieChart ) {
            // A new PieChart replaces the old chart and its legend; ViewGroup.addView(View) ends
            // in the three-argument addView, which adds the legend.
            removeAllViews();
            super.addView(view);
        }else if( view instanceof ListView )
              super.addView(view);
        else{
            Log.w(TAG, "Inserted unexpected view: "+view.getClass().getName());
        }
    }
    
    @Override
    public void addView( View view, int index, ViewGroup.LayoutParams params ) {
        if( view==null ) removeAllViews();
        else if( view instanceof PieChart ) {
            removeAllViews();
            super.addView(view, index, params);
            // The legend is built only after the chart is in place, so it lands below the chart in
            // the vertical stack.
            initChart((PieChart)view);
        }else if( view instanceof ListView )
              super.addView(view, index, params);
        else{
            // Anything else is not added; only a warning with its class name is logged.
            Log.w(TAG, "Inserted unexpected view: "+view.getClass().getName());
        }
    }
}
