/*
 * Shows the scanned albums as a vertical list with dividers inside FineGalleryActivity. The album
 * list travels through the fragment arguments: newInstance stores it, onCreate reads it back, and
 * onCreateView hands it to a FolderAdapter. A folder tap comes back through onFolderClick and is
 * forwarded to the activity's showFolder, which swaps in an image grid for that folder.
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
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finecaddie.R;
import com.solronix.finecaddie.FolderAdapter;
import com.solronix.finecaddie.model.Album;
import com.solronix.finecaddie.model.Photo;

import java.io.Serializable;
import java.util.List;

public class FolderListFragment extends Fragment implements FolderAdapter.OnFolderClickListener {
    private List<Album> folders;
    private RecyclerView recyclerView;
    private FolderAdapter adapter;

    public FolderListFragment() {

    }

    public static FolderListFragment newInstance(List<Album> folders) {
        FolderListFragment fragment = new FolderListFragment();
        Bundle args = new Bundle();
        // The cast requires a Serializable list such as ArrayList; any other List implementation
        // makes it throw ClassCastException.
        args.putSerializable("param1", (Serializable) folders);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_gallery_folder, container, false);
        recyclerView = v.findViewById(R.id.recycler_gallery_folder);
        DividerItemDecoration d = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        d.setDrawable(getResources().getDrawable(R.drawable.recyclerview_divider));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.addItemDecoration(d);
        // folders was read in onCreate, which runs before onCreateView; it stays null if no
        // arguments were set.
        adapter = new FolderAdapter(getContext(), folders);
        adapter.setOnFolderClickListener(this);
        recyclerView.setAdapter(adapter);
        return v;
    }

    @Override
    public void onFolderClick(String path, List<Photo> folders) {
        // A null or empty photo list is ignored, so tapping an empty folder leaves the list on
        // screen. The host must be FineGalleryActivity or the cast throws, and getActivity returns
        // null once the fragment is detached.
        if (folders != null && folders.size() > 0) {
            FineGalleryActivity a = ((FineGalleryActivity) getActivity());
            if (a != null) {
                a.showFolder(path, folders);
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) folders = (List<Album>) getArguments().getSerializable("param1");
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
}
