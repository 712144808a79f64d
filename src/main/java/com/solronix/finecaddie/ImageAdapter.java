/*
 * Shows photos in a grid and keeps a single selection: tapping an unselected photo selects it and
 * clears the one chosen before, and tapping the selected photo clears it. The selection is held in
 * two places, each Photo's flag and selectedPosition, and the check mark shows only where both
 * agree. Each tap reports the selected file to the listener passed to the constructor, or null
 * when the tap cleared a selection, and then rebinds every row.
 */
package com.solronix.finecaddie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.solronix.finecaddie.model.Photo;

import java.io.File;
import java.util.List;

public class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

    private OnImageClickListener listener;
    private List<Photo> images;
    private Context context;
    /**
     * -1 means nothing is selected. Only the item at this position shows the mark.
     */
    private int selectedPosition = -1;

    public ImageAdapter(Context context, List<Photo> images, OnImageClickListener listener) {
        this.context = context;
        this.images = images;
        this.listener = listener;
    }

    @Override
    public ImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_image, parent, false);
        return new ImageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ImageViewHolder holder, final int position) {
        final Photo photo = images.get(position);

        // The assignment stores the photo's flag on the holder, and the click handler reads it to
        // choose between selecting and clearing. Example: with selectedPosition 5, a photo flagged
        // selected at position 2 shows no mark; only position 5 can show one.
        if (holder.selected = photo.isSelected()) {
            holder.selectedMark.setVisibility(position == selectedPosition ? View.VISIBLE  : View.GONE);
        } else {
            holder.selectedMark.setVisibility(View.GONE);
        }

        com.bumptech.glide.Glide.with(context)
                .load(photo.getFile())
                .placeholder(R.color.color_d9d9d9)
                .centerCrop()
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .into(holder.photo);

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                File img = null;

                // Clearing leaves selectedPosition as it is and leaves img null, so the listener
                // gets null. After the rebind the mark is gone because the flag is now false.
                if (holder.selected) {
                    images.get(position).setSelected(false);
                } else {
                    img = photo.getFile();
                    // The previously selected photo loses its flag, so only one stays selected.
                    if (selectedPosition >= 0) {
                        images.get(selectedPosition).setSelected(false);
                    }
                    // Example: after selecting 2 and then tapping 5, the flag on 2 is cleared, 5
                    // becomes selectedPosition with its flag set, and the listener gets the file
                    // of photo 5.
                    selectedPosition = position;
                    images.get(selectedPosition).setSelected(true);
                }

                if (listener != null) {
                    listener.onImageClick(img);
                }

                // 단일 선택인 경우, 이전에 선택된 위치를 해제하여야 한다.
                notifyDataSetChanged();
            }
        });
    }

    @Override
    public int getItemCount() {
        return images.size();
    }

    public class ImageViewHolder extends RecyclerView.ViewHolder {

        protected RelativeLayout container;
        protected ImageView photo;
        protected ImageView selectedMark;
        protected boolean selected;

        public ImageViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.item_image);
            photo = view.findViewById(R.id.iv_photo);
            selectedMark = view.findViewById(R.id.iv_photo_sel);
            selected = false;
        }
    }

    public interface OnImageClickListener {
        void onImageClick(File image);
    }
}
