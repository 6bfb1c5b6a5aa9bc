/*
 * Row view holder for one report summary line. It shows a title, a subtitle and the value with a
 * currency prefix, and for comparison rows also a trend icon with the change amount and percent.
 * The currency is read from preferences once, when the holder is built, and falls back to "Rp."
 * when the stored value is empty. bind picks the icon and color from the item's trend code.
 */
package com.solnotra.mesinkasir;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public class SummaryRowHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private Context context;
    private SummaryItem item;
    private TextView topLabel;
    private TextView subLabel;
    private TextView valueLabel;
    private TextView trendLabel;
    private ImageView trendIcon;
    String currency;

    public SummaryRowHolder(View view, Context c) {
        super(view);
        this.context = c;
        this.topLabel = view.findViewById(R.id.textViewTop);
        this.subLabel = view.findViewById(R.id.textViewTop2);
        this.valueLabel = view.findViewById(R.id.textViewValue);
        this.trendLabel = view.findViewById(R.id.textViewTrend);
        this.trendIcon = view.findViewById(R.id.imageViewTrend);
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(c);
        currency = pref.getString("currency","");
        if(currency.equalsIgnoreCase("")){
            currency = "Rp.";
        }
        view.setOnClickListener(this);
    }

    void bind(SummaryItem summaryItem) {
        this.item = summaryItem;
        this.topLabel.setText(summaryItem.title);
        this.subLabel.setText(summaryItem.subtitle);

        String formatedVal = PrintUtils.formatNumber(summaryItem.value, 0);
        formatedVal = currency + " " + formatedVal;
        this.valueLabel.setText(formatedVal);
        // Both trend views are made visible first, because a recycled holder may still have them
        // hidden from an earlier row with trend -2.
        this.trendIcon.setVisibility(View.VISIBLE);
        this.trendLabel.setVisibility(View.VISIBLE);
        // Trend codes come from SummaryLoadTask: 1 means up, 0 equal and -1 down, while -2 marks
        // rows with no comparison, whose trend views are hidden.
        switch (summaryItem.trend) {
            case -2:
                this.trendIcon.setVisibility(View.GONE);
                this.trendLabel.setVisibility(View.GONE);
                break;
            case 1: {
                this.trendLabel.setTextColor(Color.parseColor("#388e3c"));
                this.trendIcon.setImageResource(R.drawable.ic_trending_up_green_24dp);
                break;
            }
            case 0: {
                this.trendIcon.setImageResource(R.drawable.ic_trending_flat_yellow_24dp);
                this.trendLabel.setTextColor(Color.parseColor("#ffd600"));
                break;
            }
            case -1: {

                this.trendIcon.setImageResource(R.drawable.ic_trending_down_red_24dp);
                this.trendLabel.setTextColor(Color.parseColor("#D50000"));
                break;
            }
        }
        // The text is set even when the views are hidden. For a change of 50 against a base of
        // 100, the label shows the currency, the formatted 50 and "(50%)".
        formatedVal = PrintUtils.formatNumber(summaryItem.change, 0);
        formatedVal = currency +" "+ formatedVal + " (" + summaryItem.percent + "%)";
        this.trendLabel.setText(formatedVal);
    }

    @Override
    public void onClick(View view) {

    }
}
