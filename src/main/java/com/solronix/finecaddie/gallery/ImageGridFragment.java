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
import com.solronix.finecaddie.m.ImageAdapter;
import com.solronix.finecaddie.gallery.c.GridSpacingDecoration;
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
        args.putSerializable("param1", (Serializable) images);
        fragment.m1(args);
        return fragment;
    }

    @Override
    public View k0(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery_image, container, false);
        recyclerView = (RecyclerView) v.findViewById(R.id.recycler_gallery_image);
        GridLayoutManager manager = new GridLayoutManager(u(), 3);
        GridSpacingDecoration d = new GridSpacingDecoration(AppUtils.dpToPx(u(), 3));
        recyclerView.setLayoutManager(manager);
        recyclerView.i(d);
        adapter = new ImageAdapter(u(), images, this);
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void g0(@Nullable Bundle savedInstanceState) {
        super.g0(savedInstanceState);
        if (s() != null) images = (List<Photo>) s().getSerializable("param1");
    }

    @Override
    public void d0(Context context) {
        super.d0(context);
    }

    @Override
    public void o0() {
        super.o0();
    }

    @Override
    public void B0() {
        super.B0();
    }

    @Override
    public void onImageClick(File file) {
        FineGalleryActivity a = ((FineGalleryActivity) m());
        if (a != null) {
            a.setSelectedFile(file);
        }
    }
}
