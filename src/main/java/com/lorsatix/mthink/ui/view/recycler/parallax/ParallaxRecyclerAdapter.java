/*
 * Lays out adapter positions as an optional header, then the delegate's rows, then an optional
 * footer, and headerCount maps between adapter and delegate indexes. Header and footer each sit in
 * a plain FrameLayout holder, and the caller's view is moved into it on bind. The scroll listener
 * added by the constructor uses that holder to shift the header and to trigger loading. The
 * delegate supplies row counts and binding. addItem and removeItem edit the list given here and
 * send notices offset by the header, so those notices match only when the delegate counts that
 * same list.
 */
package com.lorsatix.mthink.ui.view.recycler.parallax;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * A recycler adapter over a list, whose item rows come from a delegate, with an optional header
 * that scrolls away at half speed and an optional load-more footer that asks for the next page
 * when it comes into view.
 */
public class ParallaxRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public interface AdapterDelegate {
        RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType);

        void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position);

        int getItemCount();
    }

    public interface OnItemClickListener {
        void onItemClick(RecyclerView.ViewHolder viewHolder);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(RecyclerView.ViewHolder viewHolder);
    }

    public interface OnLoadMoreListener {
        /** Returns true when it started loading; the footer then waits for finishLoadMore. */
        boolean onLoadMore(RecyclerView recyclerView);
    }

    /**
     * Reserved type values kept apart from the 0 that getItemViewType returns for every delegate
     * row, so the delegate is always asked to create viewType 0.
     */
    private static final int VIEW_TYPE_HEADER = Integer.MIN_VALUE;
    private static final int VIEW_TYPE_FOOTER = Integer.MIN_VALUE + 1;

    private final RecyclerView recyclerView;
    private final List<T> items;
    private AdapterDelegate delegate;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private View headerView;
    private boolean headerEnabled = true;
    private boolean clipView = true;
    private View loadMoreView;
    private OnLoadMoreListener loadMoreListener;
    /**
     * Set true by setLoadMoreView; together with a non-null view it decides whether the footer
     * position exists.
     */
    private boolean loadMoreEnabled;
    /**
     * True from a request the listener accepted until finishLoadMore; no further request is made
     * while it is set.
     */
    private boolean loadingMore;

    public ParallaxRecyclerAdapter(RecyclerView recyclerView, List<T> items) {
        this.recyclerView = recyclerView;
        this.items = items;
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                // Runs on every scroll event, whether or not a footer exists.
                translateHeader();
                // the footer scrolled into the list asks for the next page
                if (hasFooter() && loadMoreView.getParent() != null && ((View) loadMoreView.getParent()).getParent() == rv) {
                    // Reached only when the footer's parent frame is a direct child of this
                    // RecyclerView, that is, attached and not just kept in a recycled holder.
                    updateLoadMoreState();
                }
            }
        });
    }

    public void setAdapterDelegate(AdapterDelegate delegate) {
        this.delegate = delegate;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.addOnScrollListener(listener);
    }

    public void setHeaderView(View view) {
        headerView = view;
        // Notifies the whole set because the header count, and with it every row's adapter
        // position, may change.
        notifyDataSetChanged();
    }

    public void setHeaderEnabled(boolean enabled) {
        headerEnabled = enabled;
        notifyDataSetChanged();
    }

    /** Whether the header is cut off where the rows scroll over it. */
    public void setClipView(boolean clip) {
        // Read only in translateHeader, so it takes effect at the next scroll.
        clipView = clip;
    }

    public void setLoadMoreView(View view, OnLoadMoreListener listener) {
        loadMoreView = view;
        loadMoreListener = listener;
        // Turns the footer on; with a null listener the footer shows but never asks for more.
        loadMoreEnabled = true;
        notifyDataSetChanged();
    }

    public void setLoadMoreEnabled(boolean enabled) {
        loadMoreEnabled = enabled;
        notifyDataSetChanged();
    }

    public void finishLoadMore() {
        // Does not ask again by itself; the next scroll with the footer attached, or a call to
        // updateLoadMoreState, does.
        loadingMore = false;
    }

    /**
     * Asks for more when the footer is in view and no load is running. Returns true while a load
     * is running.
     */
    public boolean updateLoadMoreState() {
        if (!loadingMore && hasFooter() && loadMoreView.getParent() != null && loadMoreListener != null) {
            // A false return leaves loading off, so the next scroll event with the footer in view
            // asks again.
            loadingMore = loadMoreListener.onLoadMore(recyclerView);
        }
        return loadingMore;
    }

    public void addItem(T item, int position) {
        items.add(position, item);
        // Adds the header offset: with a header shown, list index 0 is adapter position 1.
        notifyItemInserted(position + headerCount());
    }

    public void removeItem(T item) {
        // indexOf compares with equals, so only the first equal element is removed.
        int position = items.indexOf(item);
        if (position >= 0) {
            items.remove(position);
            notifyItemRemoved(position + headerCount());
        }
    }

    private int headerCount() {
        return headerView != null && headerEnabled ? 1 : 0;
    }

    private boolean hasFooter() {
        return loadMoreView != null && loadMoreEnabled;
    }

    private void translateHeader() {
        if (headerCount() == 0 || headerView.getParent() == null) {
            return;
        }
        View holderView = (View) headerView.getParent();
        // The holder's top moves with the scroll and the header shifts back by half of it. At a
        // top of -200 it moves down 100, so it rises only 100 pixels on screen.
        float offset = -holderView.getTop() / 2f;
        headerView.setTranslationY(offset);
        if (clipView) {
            // Cuts the header's bottom by the same offset so it ends at its holder's bottom.
            // Height 400 and offset 100 clip it to 0..300, which after the 100 shift ends at 400.
            headerView.setClipBounds(new Rect(0, 0, headerView.getWidth(), (int) (headerView.getHeight() - offset)));
        }
    }

    @Override
    public int getItemCount() {
        // With the header on, 10 delegate rows and the footer on, this is 12; a delegate must be
        // set before the RecyclerView asks.
        return headerCount() + delegate.getItemCount() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount()) {
            return VIEW_TYPE_HEADER;
        }
        // Positions past the header and the delegate's rows are the footer: with a header and 10
        // rows, position 11.
        if (position >= headerCount() + delegate.getItemCount()) {
            return VIEW_TYPE_FOOTER;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Header and footer share one holder kind, an empty full-width frame that is filled on
        // bind.
        if (viewType == VIEW_TYPE_HEADER || viewType == VIEW_TYPE_FOOTER) {
            FrameLayout holder = new FrameLayout(parent.getContext());
            holder.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            // ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(holder) {
            };
        }
        final RecyclerView.ViewHolder holder = delegate.onCreateViewHolder(parent, viewType);
        // Listeners are attached once per holder and read the current fields on each tap, so a
        // listener set later still applies.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickListener == null) {
                    // Returning false leaves the long press unhandled when no listener is set.
                    return false;
                }
                itemLongClickListener.onItemLongClick(holder);
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == VIEW_TYPE_HEADER || type == VIEW_TYPE_FOOTER) {
            View child = type == VIEW_TYPE_HEADER ? headerView : loadMoreView;
            FrameLayout frame = (FrameLayout) holder.itemView;
            // A view can have only one parent, so the header or footer is taken out of its old
            // frame, possibly a recycled holder, before it moves here.
            if (child.getParent() != frame) {
                if (child.getParent() != null) {
                    ((ViewGroup) child.getParent()).removeView(child);
                }
                frame.removeAllViews();
                frame.addView(child);
            }
            return;
        }
        // Removes the header offset so the delegate gets its own index.
        delegate.onBindViewHolder(holder, position - headerCount());
    }
}
