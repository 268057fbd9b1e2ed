/*
 * Shows statistics cards in a RecyclerView. Each card has a name, a current count, and a type icon
 * and line color chosen from its item name. A badge built from fluctuate shows the size and
 * direction of change. Tapping a card opens the statistics list screen through Windows, passing
 * the card's statistics name. Views are looked up with ViewLoader on each bind, because
 * RecyclerViewHolder keeps only the root view.
 */
package com.calvilia.vehicle.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvilia.vehicle.R;
import com.calvilia.vehicle.Windows;
import com.calvilia.vehicle.bean.Statistics;
import com.calvilia.vehicle.utils.ViewLoader;

import java.util.List;

public class StatisticsAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {

    private Context mContext;
    private List<Statistics> mStatistics;

    public StatisticsAdapter(Context context, List<Statistics> statistics) {
        mContext = context;
        mStatistics = statistics;
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent with attachToRoot false applies the RecyclerView's layout
        // params but leaves attaching the view to RecyclerView.
        View view = LayoutInflater.from(mContext).inflate(R.layout.list_item_statistics, parent, false);
        return new RecyclerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int position) {
        final Statistics statistics = mStatistics.get(position);

        View view = holder.view;
        final ImageView typeImage = (ImageView) ViewLoader.get(view, R.id.img_type);
        TextView statusText = (TextView) ViewLoader.get(view, R.id.tv_status);
        TextView numText = (TextView) ViewLoader.get(view, R.id.tv_num);
        TextView amplitudeView = (TextView) ViewLoader.get(view, R.id.tv_amplitude);
        View lineView = ViewLoader.get(view, R.id.view_line);

        statusText.setText(statistics.getStatisticsName());
        // String.valueOf makes setText receive text; passing the int directly would be read as a
        // string resource id.
        numText.setText(String.valueOf(statistics.current));

        // A switch on a String calls equals, so a null item name throws NullPointerException.
        // Names other than these four leave the icon and line color as the view's previous bind
        // set them.
        switch (statistics.getItemName()) {
            case "offline":
                typeImage.setBackgroundResource(R.mipmap.statistics_offline);
                lineView.setBackgroundColor(mContext.getResources().getColor(R.color.statistics_item_yellow));
                break;
            case "connect_off":
                typeImage.setBackgroundResource(R.mipmap.statistics_disconnect);
                lineView.setBackgroundColor(mContext.getResources().getColor(R.color.statistics_item_green));
                break;
            case "low_power":
                typeImage.setBackgroundResource(R.mipmap.statistics_low_power);
                lineView.setBackgroundColor(mContext.getResources().getColor(R.color.statistics_item_purple));
                break;
            case "abnormal_mode":
                typeImage.setBackgroundResource(R.mipmap.statistics_urgent);
                lineView.setBackgroundColor(mContext.getResources().getColor(R.color.statistics_item_red));
                break;
        }

        // The badge shows only the magnitude, and the sign picks color and arrow. For example, -3
        // shows "3" on green with the decrease arrow, 5 shows "5" on red with the increase arrow,
        // and 0 shows "0" on gray with no arrow.
        amplitudeView.setText(String.valueOf(Math.abs(statistics.fluctuate)));
        if (statistics.fluctuate == 0) {
            amplitudeView.setBackgroundResource(R.drawable.bg_oval_gray);
            // The arrow is cleared because a recycled view may still carry one from an earlier
            // bind.
            amplitudeView.setCompoundDrawables(null, null, null, null);
        } else {
            int arrowRes = R.mipmap.statistics_increase;
            if (statistics.fluctuate < 0) {
                amplitudeView.setBackgroundResource(R.drawable.bg_oval_green);
                arrowRes = R.mipmap.statistics_decrease;
            } else {
                amplitudeView.setBackgroundResource(R.drawable.bg_oval_red);
            }
            Drawable drawable = mContext.getResources().getDrawable(arrowRes, null);
            // setCompoundDrawables draws a drawable at its existing bounds, so bounds are set to
            // its minimum size first; with empty bounds nothing appears.
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            amplitudeView.setCompoundDrawables(drawable, null, null, null);
        }

        // The listener is replaced on each bind and captures the final statistics item bound here.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Windows.getInstance().goMotorcadeStatisticsListApp(mContext, statistics.getStatisticsName());
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count follows the list given to the constructor, which is held by reference.
        return mStatistics.size();
    }
}
