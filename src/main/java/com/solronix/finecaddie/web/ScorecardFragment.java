/*
 * Shows the bundled scorecard page in a WebView. The host activity must implement the empty
 * ScorecardListener interface, and onAttach enforces this. The click handler has an empty body, so
 * any click routed to it does nothing.
 */
package com.solronix.finecaddie.web;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solronix.finecaddie.R;

public class ScorecardFragment extends Fragment implements View.OnClickListener {
    private ScorecardListener listener;
    private WebView webView;

    public ScorecardFragment() {
        // Required empty public constructor
    }

    public static ScorecardFragment newInstance(String param1, String param2) {
        ScorecardFragment fragment = new ScorecardFragment();
        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_scorecard_main, container, false);
        webView = v.findViewById(R.id.wv_scorecard_main);
        WebSettings webSettings = webView.getSettings();
        // JavaScript runs on the page, but pages loaded from file URLs may not read other files or
        // content from other origins.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(false);
        webSettings.setAllowUniversalAccessFromFileURLs(false);


        // A plain WebViewClient keeps navigation from the page inside this WebView rather than
        // opening a browser.
        webView.setWebViewClient(new WebViewClient());

        webView.loadUrl("file:///android_asset/scorecard-main.html");
        return v;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A host without ScorecardListener gets a RuntimeException during attach, before any view
        // is created.
        if (context instanceof ScorecardListener) {
            listener = (ScorecardListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onClick(View v) {

    }

    public interface ScorecardListener {
    }
}
