package com.solronix.finecaddie.camera;

import androidx.fragment.app.Fragment;

public class CameraFragment extends Fragment {
    public static CameraFragment newInstance() {
        return new CameraFragment();
    }
}
