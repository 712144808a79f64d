/*
 * Shows a bundled golf club list page in a WebView, and the page talks to the app through a
 * JavaScript bridge named finecaddie. On creation, if WebAppInterface reports a latitude of zero,
 * the fragment makes sure the location permission is granted. It asks through a dialog or the
 * system prompt, or, when the permission is already there, refreshes the last location through
 * FineCaddieApplication. onAttach requires the host to implement GolfDbListener.
 */
package com.solronix.finecaddie.web;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.solronix.finecaddie.AppLog;
import com.solronix.finecaddie.CaddieWebViewClient;
import com.solronix.finecaddie.FineCaddieActivity;
import com.solronix.finecaddie.FineCaddieApplication;
import com.solronix.finecaddie.R;
import com.solronix.finecaddie.WebAppInterface;

public class GolfDbFragment extends Fragment {
    public static final String TAG = GolfDbFragment.class.getSimpleName();

    private GolfDbListener listener;
    private WebView webView;

    public GolfDbFragment() {
        // Required empty public constructor
    }

    public static GolfDbFragment newInstance(String param1, String param2) {
        GolfDbFragment fragment = new GolfDbFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a latitude of exactly zero triggers the permission and location steps; with any
        // other value onCreate does nothing beyond the superclass call.
        if (WebAppInterface.getInstance(getContext()).getLatitude() == 0) {
            // Below Android M the first condition is false, so the code goes straight to
            // requestAroundClubs(false); on M and later the same happens once the permission is
            // granted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && // 마쉬멜로 버전이고
                    androidx.core.content.ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION ) != PackageManager.PERMISSION_GRANTED) { // 위치권한이 없으면
                AppLog.debug(TAG, "111");

                // shouldShowRequestPermissionRationale is true after the user has declined before,
                // so an explanation dialog comes first and its positive button repeats the
                // request; otherwise the system prompt appears directly. Both requests use code
                // 1001, and the result goes to the host activity, not to this fragment.
                if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION )) {
                    AppLog.debug(TAG, "222");

                    AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
                    dialog.setTitle("권한 필요");
                    dialog.setMessage("이 기능을 사용하려면 위치 권한 필요");
                    dialog.setPositiveButton("네", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // 요청
                            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
                        }
                    });
                    dialog.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showToast("취소했습니다");
                        }
                    });
                    dialog.create().show();
                } else {
                    AppLog.debug(TAG, "333");
                    // 바로 요청
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1001);
                }
            } else {
                requestAroundClubs(false);
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_golfdb, container, false);
        webView = view.findViewById(R.id.wv_golfdb);
        WebSettings webSettings = webView.getSettings();
        // The bridge is attached before loadUrl so that JavaScript on the first page load can
        // already reach WebAppInterface.
        webView.addJavascriptInterface(WebAppInterface.getInstance(getContext()), "finecaddie");
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                AppLog.debug(TAG, cm.message() + " -- From line "
                        + cm.lineNumber() + " of "
                        + cm.sourceId());
                return true;
            }
        });
        webView.setWebViewClient(new CaddieWebViewClient());
        webSettings.setJavaScriptEnabled(true);
        // File URLs may not read other files or cross origins, but general file access stays
        // enabled so the asset page loads. LOAD_CACHE_ELSE_NETWORK uses cached resources even when
        // they are stale and goes to the network only when nothing is cached.
        webSettings.setAllowUniversalAccessFromFileURLs(false);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowFileAccess(true);
        webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK); //캐쉬 참조

        String url = "file:///android_asset/golfclublist.html";
        webView.loadUrl(url);


        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                AppLog.debug(TAG, "url : " + url);
                AppLog.debug(TAG, "userAgent : " + userAgent);
                AppLog.debug(TAG, "contentDisposition : " + contentDisposition);
                AppLog.debug(TAG, "mimetype : " + mimetype);
                AppLog.debug(TAG, "contentLength : " + contentLength);
            }
        });

        return view;
    }

    /**
     * Always refreshes the last location. With true it also runs getAroundGolfClub() in the main
     * WebView of FineCaddieActivity.instance, which must be set, rather than in this fragment's
     * WebView.
     */
    public void requestAroundClubs(boolean aroundGolfClub) {
        FineCaddieApplication.getInstance().updateLastLocation();

        if (aroundGolfClub) {
            ((WebView) FineCaddieActivity.instance.findViewById(R.id.wv_fine_main)).loadUrl("javascript:getAroundGolfClub()");
        }
    }

    private void showToast(String msg) {
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host without GolfDbListener gets a RuntimeException during attach.
        if (context instanceof GolfDbListener) {
            listener = (GolfDbListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public interface GolfDbListener {
    }
}
