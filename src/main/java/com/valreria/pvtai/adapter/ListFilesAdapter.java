/*
 * Swipe-to-reveal adapter over a list of Files. The owner fills it with clearAll and addAll;
 * neither method calls notifyDataSetChanged, so the list refreshes only when the caller notifies
 * it. BaseSwipeAdapter calls generateView to build a row's swipe behaviour and fillValues to bind
 * a file to that row. Each row's share, save, delete and item taps pass the File and its position
 * to OnItemFileClickListener and then close the row's swipe.
 */
package com.valreria.pvtai.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.anhhoa.speakerfrommic.R;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.valreria.pvtai.utility.ILog;
import com.valreria.pvtai.utility.LocaleUtilities;
import com.valreria.pvtai.utility.Utility;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ListFilesAdapter extends BaseSwipeAdapter {
    private final String TAG = getClass().getName();

    /**
     * Created in the constructor and never reassigned, so it is never null despite the check in
     * getCount.
     */
    private List<File> files;
    private Context mContext;
    /**
     * Called without null checks in every row click handler, so it must be non-null whenever rows
     * can be tapped.
     */
    private OnItemFileClickListener onItemFileClickListener;

    public ListFilesAdapter(Context context, OnItemFileClickListener onItemFileClickListener) {
        this.files = new ArrayList<>();
        this.mContext = context;
        this.onItemFileClickListener = onItemFileClickListener;
    }

    /**
     * Each callback receives the bound File together with its adapter position at bind time.
     */
    public interface OnItemFileClickListener {
        void onItemFileClick(File file, int position);

        void onDeleteFileClick(File file, int position);

        void onSaveFileClick(File file, int position);

        void onShareFileClick(File file, int position);
    }

    @Override
    public int getCount() {
        return files != null ? files.size() : 0;
    }

    public void addAll(List<File> files) {
        ILog.d(TAG, "addAll");
        // A null list is ignored; otherwise the files are appended after the current ones and
        // duplicates are kept.
        if (files != null) this.files.addAll(files);
    }

    public void clearAll() {
        ILog.d(TAG, "clearAll");
        this.files.clear();
    }

    @Override
    public Object getItem(int position) {
        return files.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids change whenever items are inserted or removed.
        return position;
    }

    @Override
    public View generateView(final int position, ViewGroup viewGroup) {
        // Inflated without a parent; the swipe layout is then looked up by the same id that
        // getSwipeLayoutResourceId returns.
        View v = LayoutInflater.from(mContext).inflate(R.layout.item_file, null);
        SwipeLayout swipeLayout = v.findViewById(getSwipeLayoutResourceId(position));

        // LayDown keeps the revealed delete panel fixed underneath while the surface slides over
        // it.
        swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);

        // In right-to-left locales the delete panel is attached to the left edge with only left
        // swipes allowed; otherwise it sits on the right with only right swipes.
        if (LocaleUtilities.isRTL(mContext)) {
            swipeLayout.addDrag(SwipeLayout.DragEdge.Left, v.findViewById(R.id.layoutDelete));
            swipeLayout.setLeftSwipeEnabled(true);
            swipeLayout.setRightSwipeEnabled(false);
        } else {
            swipeLayout.addDrag(SwipeLayout.DragEdge.Right, v.findViewById(R.id.layoutDelete));
            swipeLayout.setLeftSwipeEnabled(false);
            swipeLayout.setRightSwipeEnabled(true);
        }

        swipeLayout.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout swipeLayout) {
                // Each time a row opens, the delete panel plays a 500 ms Tada animation after a
                // 100 ms delay.
                YoYo.with(Techniques.Tada).duration(500).delay(100).playOn(swipeLayout.findViewById(R.id.layoutDelete));
            }
        });

        return v;
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // Every position uses the same id, matching the lookups in generateView and in the click
        // handlers.
        return R.id.swipe;
    }

    @Override
    public void fillValues(final int position, final View convertView) {
        TextView textDate = convertView.findViewById(R.id.textDate);
        TextView textName = convertView.findViewById(R.id.textName);
        TextView textSize = convertView.findViewById(R.id.textSize);
        TextView textDuration = convertView.findViewById(R.id.textDuration);

        final File file = files.get(position);

        textName.setText(file.getName());
        // Date, size and duration are all derived from the File through Utility at bind time, not
        // cached.
        textDate.setText(Utility.parseTime(file.lastModified()));
        textSize.setText(Utility.readableFileSize(file.length()));
        textDuration.setText(Utility.getTimeLength(mContext, file.getAbsolutePath()));
        // Forwards the share first and then closes the row, skipping the close if the swipe layout
        // cannot be found.
        convertView.findViewById(R.id.btn_share_file).setOnClickListener(v -> {
            onItemFileClickListener.onShareFileClick(file, position);
            SwipeLayout swipeLayout = convertView.findViewById(getSwipeLayoutResourceId(position));
            if (swipeLayout != null) {
                swipeLayout.close();
            }
        });

        convertView.findViewById(R.id.btn_save_file).setOnClickListener(v -> {
            onItemFileClickListener.onSaveFileClick(file, position);
            SwipeLayout swipeLayout = convertView.findViewById(getSwipeLayoutResourceId(position));
            if (swipeLayout != null) {
                swipeLayout.close();
            }
        });

        convertView.findViewById(R.id.btn_remove_file).setOnClickListener(v -> {
            onItemFileClickListener.onDeleteFileClick(file, position);
            SwipeLayout swipeLayout = convertView.findViewById(getSwipeLayoutResourceId(position));
            if (swipeLayout != null) {
                swipeLayout.close();
            }
        });

        // A tap on the row body opens the file through the listener and also closes any open
        // swipe.
        convertView.findViewById(R.id.layoutItem).setOnClickListener(v -> {
            onItemFileClickListener.onItemFileClick(file, position);
            SwipeLayout swipeLayout = convertView.findViewById(getSwipeLayoutResourceId(position));
            if (swipeLayout != null) {
                swipeLayout.close();
            }
        });
    }
}
