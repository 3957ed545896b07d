package com.zenraro.radio;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.zenraro.radio.kurdish.R;

/**
 * One helper per RecyclerView that hands the clicks and long clicks on its items to listeners,
 * with the item's adapter position (-1 when it has none).
 */
public class RecyclerItemClicks {
    private final RecyclerView recyclerView;
    private ItemClickListener itemClickListener;
    private ItemLongClickListener itemLongClickListener;

    public interface ItemClickListener {
        void onItemClick(RecyclerView recyclerView, int position, View view);
    }

    public interface ItemLongClickListener {
        boolean onItemLongClick(RecyclerView recyclerView, int position, View view);
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (itemClickListener != null)
                itemClickListener.onItemClick(recyclerView, recyclerView.getChildAdapterPosition(view), view);
        }
    };

    private final View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            return itemLongClickListener != null
                    && itemLongClickListener.onItemLongClick(recyclerView, recyclerView.getChildAdapterPosition(view), view);
        }
    };

    private RecyclerItemClicks(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        recyclerView.setTag(R.id.item_click_support, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(clickListener);
                view.setOnLongClickListener(longClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static RecyclerItemClicks from(RecyclerView recyclerView) {
        RecyclerItemClicks clicks = (RecyclerItemClicks) recyclerView.getTag(R.id.item_click_support);
        return clicks != null ? clicks : new RecyclerItemClicks(recyclerView);
    }

    public RecyclerItemClicks setOnItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
        return this;
    }

    public RecyclerItemClicks setOnItemLongClickListener(ItemLongClickListener listener) {
        itemLongClickListener = listener;
        return this;
    }
}
