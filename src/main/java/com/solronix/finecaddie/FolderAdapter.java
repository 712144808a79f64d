/*
 * Shows a list of Album entries as cards, each with a cover image loaded by Glide, the album name
 * and its photo count. The adapter keeps the caller's list by reference and reads it on each bind,
 * so the caller notifies it after changing that list. Tapping a card passes the album's name and
 * photos to the listener set through setOnFolderClickListener; until one is set, taps do nothing.
 */
package com.solronix.finecaddie;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.request.RequestOptions;

import com.solronix.finecaddie.model.Album;
import com.solronix.finecaddie.model.Photo;

import java.util.List;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder>{

    private OnFolderClickListener listener;
    private List<Album> folders;
    private Context context;

    public FolderAdapter(Context context, List<Album> folders) {
        this.context = context;
        this.folders = folders;
    }

    public void setOnFolderClickListener(OnFolderClickListener listener) {
        this.listener = listener;
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_folder, parent, false);
        return new FolderViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FolderViewHolder holder, int position) {
        // Declared final so the click handler below captures the album of this bind. A recycled
        // holder gets a new handler on its next bind, which replaces this one.
        final Album album = folders.get(position);

        // The cover is the album's own file, shown center-cropped, with a flat color placeholder
        // until the image loads.
        RequestBuilder<android.graphics.drawable.Drawable> requestBuilder = Glide.with(context).load(album.getFile());
        requestBuilder.thumbnail(0.1f);
        requestBuilder.placeholder(R.color.color_d9d9d9)
                .apply(new RequestOptions().centerCrop())
                .into(holder.cover);

        holder.nameView.setText(album.getName());
        // Concatenating with an empty string turns the count into text. An int passed straight to
        // setText would be read as a string resource id.
        holder.countView.setText("" + album.getPhotos().size());

        holder.container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onFolderClick(album.getName(), album.getPhotos());
            }
        });
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public class FolderViewHolder extends RecyclerView.ViewHolder {

        protected LinearLayout container;
        protected ImageView cover;
        protected TextView nameView;
        protected TextView countView;


        public FolderViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.item_folder);
            cover = view.findViewById(R.id.iv_folder_cover);
            nameView = view.findViewById(R.id.tv_folder_name);
            countView = view.findViewById(R.id.tv_child_count);
        }
    }

    public interface OnFolderClickListener {
        void onFolderClick(String folderName, List<Photo> photos);
    }
}
