/*
 * Shows a list of photos as a three-column grid with 3 dp gaps inside FineGalleryActivity.
 * newInstance stores the photos in the arguments, onCreate reads them back, and onCreateView
 * passes them to an ImageAdapter. Each image tap reaches onImageClick, which passes the file to
 * the activity's setSelectedFile so the confirm button can appear.
 */
package com.solronix.finecaddie.gallery;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finecaddie.R;
import com.solronix.finecaddie.ImageAdapter;
import com.solronix.finecaddie.model.Photo;
import com.solronix.finecaddie.packet.AppUtils;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class ImageGridFragment extends Fragment implements ImageAdapter.OnImageClickListener {
    private List<Photo> images;
    private RecyclerView recyclerView;
    private ImageAdapter adapter;

    public ImageGridFragment() {

    }

    public static ImageGridFragment newInstance(List<Photo> images) {
        ImageGridFragment fragment = new ImageGridFragment();
        Bundle args = new Bundle();
        // The list must be Serializable or the cast throws; it is stored under the same key that
        // onCreate reads back.
        args.putSerializable("param1", (Serializable) images);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery_image, container, false);
        recyclerView = v.findViewById(R.id.recycler_gallery_image);
        GridLayoutManager manager = new GridLayoutManager(getContext(), 3);
        // dpToPx converts the 3 dp gap to pixels for the current screen density before the
        // decoration uses it.
        GridSpacingDecoration d = new GridSpacingDecoration(AppUtils.dpToPx(getContext(), 3));
        recyclerView.setLayoutManager(manager);
        recyclerView.addItemDecoration(d);
        adapter = new ImageAdapter(getContext(), images, this);
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) images = (List<Photo>) getArguments().getSerializable("param1");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onImageClick(File file) {
        // The cast assumes the host is FineGalleryActivity; the null check covers a tap that
        // arrives after detach.
        FineGalleryActivity a = ((FineGalleryActivity) getActivity());
        if (a != null) {
            a.setSelectedFile(file);
        }
    }
}
