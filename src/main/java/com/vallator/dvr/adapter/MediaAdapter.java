/*
 * Turns a flat list of ListItem into rows: each FileBrowser entry becomes a file cell, any other
 * entry a date row, and one footer row always follows the last entry. The caller's list is held
 * and refilled in place by setData. The footer's text comes from footerStatus, which
 * setFooterState changes while redrawing only the footer row. File cells load thumbnails through
 * one Glide RequestManager tied to the context; cancelLoading pauses it and bindFile resumes it.
 * Clicks and long clicks on a file cell reach the listeners with the row's current position and
 * its FileBrowser.
 */
package com.vallator.dvr.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.vallator.dvr.R;

import java.util.ArrayList;

import dvr.oneed.com.ait_wifi_lib.bean.DateHeader;
import dvr.oneed.com.ait_wifi_lib.bean.FileBrowser;
import dvr.oneed.com.ait_wifi_lib.bean.ListItem;

/**
 * The camera's photos or clips grouped by day: a date row (type 1) before the files of each day,
 * file cells (type 2) with their thumbnail, selection mark and download state, and a footer row
 * (type 3) that shows the paging state.
 */
public class MediaAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public static final int TYPE_DATE = 1;
    public static final int TYPE_FILE = 2;
    public static final int TYPE_FOOTER = 3;
    // footer states: nothing shown, loading the next page, no more files, the camera is busy
    public static final int FOOTER_NONE = 0;
    public static final int FOOTER_LOADING = 2;
    public static final int FOOTER_NO_MORE = 3;
    public static final int FOOTER_BUSY = 5;

    private final ArrayList<ListItem> data;
    private final Context context;
    private final RequestManager glide;
    private final OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;
    // 1: videos, 2: photos
    private int mediaViewMode = 1;
    private int footerStatus = FOOTER_NONE;

    /**
     * data is the caller's own list: setData refills it, so the caller always reads what is shown.
     */
    public MediaAdapter(ArrayList<ListItem> data, Context context, OnItemClickListener listener) {
        this.data = data;
        this.context = context;
        this.glide = Glide.with(context);
        this.onItemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.onItemLongClickListener = listener;
    }

    public void setMediaViewMode(int mode) {
        this.mediaViewMode = mode;
    }

    public int getMediaViewMode() {
        return mediaViewMode;
    }

    public void setData(ArrayList<ListItem> items) {
        data.clear();
        data.addAll(items);
        notifyDataSetChanged();
    }

    public void setFooterState(int status) {
        footerStatus = status;
        // The footer sits at index data.size(), one past the last entry; with 10 entries the
        // footer is position 10, and only that row is bound again.
        notifyItemChanged(data.size());
    }

    public int getFooterStatus() {
        return footerStatus;
    }

    /**
     * Draws every row again from the list.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Holds back the thumbnails still loading while the page is away; the next cell drawn lets
     * them go on.
     */
    public void cancelLoading() {
        glide.pauseRequests();
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer, so an empty list still has one row: the footer at position
        // 0.
        return data.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == data.size()) {
            return TYPE_FOOTER;
        }
        // Any entry that is not a FileBrowser counts as a date row, and onBindViewHolder then
        // casts it to DateHeader.
        return data.get(position) instanceof FileBrowser ? TYPE_FILE : TYPE_DATE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_FILE) {
            return new FileHolder(inflater.inflate(R.layout.item_media_file, parent, false));
        }
        // Date and footer rows need no holder fields; their layouts must inflate to a TextView,
        // because the bind step casts itemView to one.
        int layout = viewType == TYPE_DATE ? R.layout.item_media_date : R.layout.item_media_footer;
        // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
        return new RecyclerView.ViewHolder(inflater.inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int type = getItemViewType(position);
        if (type == TYPE_FOOTER) {
            bindFooter((TextView) holder.itemView);
        } else if (type == TYPE_DATE) {
            ((TextView) holder.itemView).setText(((DateHeader) data.get(position)).getDate());
        } else {
            bindFile((FileHolder) holder, (FileBrowser) data.get(position));
        }
    }

    private void bindFooter(TextView footer) {
        switch (footerStatus) {
            case FOOTER_LOADING:
                footer.setText(R.string.rem_loading);
                break;
            case FOOTER_NO_MORE:
                footer.setText(R.string.no_more_files);
                break;
            case FOOTER_BUSY:
                footer.setText(R.string.dvr_system_busy);
                break;
            // FOOTER_NONE, and any value not listed, keeps the footer row but shows no text.
            default:
                footer.setText("");
                break;
        }
    }

    private void bindFile(final FileHolder holder, final FileBrowser browser) {
        // Requests paused by cancelLoading are resumed before this thumbnail is queued, so
        // scrolling back to the page starts loading again.
        if (glide.isPaused()) {
            glide.resumeRequests();
        }
        glide.load(browser.getThumbPath()).into(holder.thumb);
        holder.name.setText(browser.fileName);
        holder.select.setVisibility(browser.showSelector ? View.VISIBLE : View.GONE);
        holder.select.setChecked(browser.selector);
        holder.progress.setVisibility(browser.isDownloading ? View.VISIBLE : View.GONE);
        holder.progress.setProgress(browser.progress);
        // A queued file that has not started shows "waiting"; otherwise downLoadStatus 1 shows
        // "downloaded"; a running download shows only its progress bar.
        if (browser.isWaitForDownload && !browser.isDownloading) {
            holder.state.setVisibility(View.VISIBLE);
            holder.state.setText(R.string.media_waiting);
        } else if (browser.downLoadStatus == 1) {
            holder.state.setVisibility(View.VISIBLE);
            holder.state.setText(R.string.media_downloaded);
        } else {
            holder.state.setVisibility(View.GONE);
        }
        // Listeners are set again at each bind so they hold this row's FileBrowser;
        // getAdapterPosition gives the row's position at click time, which can differ from the
        // position it was bound at, and is RecyclerView.NO_POSITION (-1) while the row is being
        // removed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onItemClickListener != null) {
                    onItemClickListener.onItemClick(v, holder.getAdapterPosition(), browser);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning false when no long-click listener is set leaves the touch to the
                // normal click handling; true consumes it.
                if (onItemLongClickListener == null) {
                    return false;
                }
                onItemLongClickListener.onItemLongClick(v, holder.getAdapterPosition(), browser);
                return true;
            }
        });
    }

    static class FileHolder extends RecyclerView.ViewHolder {
        final ImageView thumb;
        final TextView name;
        final TextView state;
        final CheckBox select;
        final ProgressBar progress;

        FileHolder(View itemView) {
            super(itemView);
            thumb = (ImageView) itemView.findViewById(R.id.iv_thumb);
            name = (TextView) itemView.findViewById(R.id.tv_file_name);
            state = (TextView) itemView.findViewById(R.id.tv_download_state);
            select = (CheckBox) itemView.findViewById(R.id.cb_select);
            progress = (ProgressBar) itemView.findViewById(R.id.pb_download);
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position, FileBrowser browser);
    }

    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position, FileBrowser browser);
    }
}
