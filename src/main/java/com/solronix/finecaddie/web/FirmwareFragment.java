/*
 * Shows firmware information as a bundled HTML page in a WebView, and chooses a Japanese page when
 * the device language is Japanese. The host activity must implement the empty FirmwareListener
 * interface, and onAttach checks this before the view is built.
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

import com.solronix.finecaddie.MainActivity;
import com.solronix.finecaddie.R;

import java.util.Locale;

public class FirmwareFragment extends Fragment {
    private FirmwareListener listener;

    public FirmwareFragment() {
    }

    public static FirmwareFragment newInstance(String param1, String param2) {
        FirmwareFragment fragment = new FirmwareFragment();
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

    private WebView webView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_firmware, container, false);
        webView = view.findViewById(R.id.wv_firmware);

        WebSettings webSettings = webView.getSettings();
        // JavaScript is enabled for the local page. A plain WebViewClient keeps link navigation
        // inside this WebView instead of handing it to a browser.
        webSettings.setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());

        // The page loads only when MainActivity.instance is set; otherwise the WebView stays
        // blank. getLanguage returns the ISO code, so a ja_JP locale gives "ja" and loads
        // firmware-ja.html, while every other language gets firmware.html.
        if (MainActivity.instance != null) {
            String languageId = Locale.getDefault().getLanguage();

            if (languageId.equals("ja")) {
                webView.loadUrl("file:///android_asset/" + "firmware-ja.html");
            } else {
                webView.loadUrl("file:///android_asset/firmware.html");
            }
        }

        return view;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Attaching to a host that lacks FirmwareListener fails at once with a RuntimeException.
        if (context instanceof FirmwareListener) {
            listener = (FirmwareListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public interface FirmwareListener {
    }
}
