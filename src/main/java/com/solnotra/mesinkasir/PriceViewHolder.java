/*
 * Shows one ItemPrice's description and sell price in a list row and posts that ItemPrice on
 * EventBus when the row is tapped; bind must run first, since onClick posts the object it stored.
 */
package com.solnotra.mesinkasir;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.solnotra.mesinkasir.model.ItemPrice;

import de.greenrobot.event.EventBus;

public class PriceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView descriptionView;
    private TextView priceView;
    private ItemPrice priceItem;

    public PriceViewHolder(View itemView) {
        super(itemView);
        descriptionView = itemView.findViewById(R.id.textViewDescription);
        priceView = itemView.findViewById(R.id.textViewPrice);

        itemView.setOnClickListener(this);
    }

    public void bind(ItemPrice item){
        descriptionView.setText(item.getPriceDescription());
        // Type 0 formatting, so 12500 shows as "12,500" and 12.5 as "12.50" in an English locale.
        priceView.setText(PrintUtils.formatNumber(item.getItemSellPrice(),0));
        priceItem = item;
    }

    @Override
    public void onClick(View v) {
        EventBus.getDefault().post(priceItem);
    }
}
