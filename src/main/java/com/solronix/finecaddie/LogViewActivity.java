/*
 * Shows the device log in a list. onCreate runs logcat once in dump mode, which prints the
 * buffered entries and exits, and feeds each line through appendLog into an ArrayAdapter. The tag
 * filters silence a set of framework tags, while *:V keeps every other tag at verbose level.
 * Tapping any row flips autoScroll, which decides whether each new row moves the list to the
 * bottom.
 */
package com.solronix.finecaddie;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogViewActivity extends AppCompatActivity {
    private static final String logTag = LogViewActivity.class.getSimpleName();
    private ListView logListView;
    private ArrayAdapter<String> logAdapter;
    private boolean autoScroll = true;

    public void appendLog(String log) {
        logAdapter.add(log);

        if (this.logListView!=null) {
            // Posted so the selection runs after the list has taken in the new row; getCount then
            // includes it, so count minus one is the newest line.
            this.logListView.post(new Runnable() {
                @Override
                public void run() {
                    if (autoScroll) {
                        logListView.setSelection(logListView.getCount() - 1);
                    }
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logview);

        this.logListView = findViewById(R.id.List);
        this.logListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                autoScroll = !autoScroll;
            }
        });

        logAdapter = new ArrayAdapter<>(this, R.layout.item_logcat);
        logListView.setAdapter(logAdapter);

        try {
            // -d makes logcat exit after dumping, so the read loop ends when the stream closes;
            // all of this runs inside onCreate, before the screen first draws.
            Process process = Runtime.getRuntime().exec(
                    "logcat -d " +
                            "AbsListView:S " +
                            "DecorView:S " +
                            "ActivityThread:S " +
                            "InputMethodManager:S " +
                            "InputTransport:S " +
                            "FA:S " +
                            "OpenGLRenderer:S " +
                            "libEGL:S " +
                            "BufferQueueProducer:S " +
                            "DynamiteModule:S " +
                            "NetworkManagementSocketTagger:S " +
                            "*:V"
            );
            BufferedReader bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            String line;
            while ((line = bufferedReader.readLine()) != null){
                // Lines containing ViewRoot are dropped on top of the tag filters passed to
                // logcat.
                if (line.contains("ViewRoot")) continue;
                appendLog(line);
            }
            bufferedReader.close();
            process.destroy();
            Log.d(logTag, "exit loop 1");
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
