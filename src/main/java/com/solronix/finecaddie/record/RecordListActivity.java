/*
 * Lists stored records and lets the user load a score card from a connected device. The
 * repository's LiveData feeds recordsObserver, which refills the shared records list, refreshes
 * the round count and the rounded average, and redraws the adapter. Tapping a record opens
 * RecordDetailsActivity with that record and its position. The load button hands a progress dialog
 * to MainActivity.requestScoreCard. The activity registers as MainActivity's connection listener
 * so the bottom bar shows only while connected.
 */
package com.solronix.finecaddie.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solronix.finecaddie.MainActivity;
import com.solronix.finecaddie.OutlineTextView;
import com.solronix.finecaddie.R;
import com.solronix.finecaddie.RecordAdapter;
import com.solronix.finecaddie.db.RecordRepository;
import com.solronix.finecaddie.model.Record;
import com.solronix.finecaddie.packet.AppUtils;
import com.google.android.material.appbar.AppBarLayout;

import java.util.ArrayList;
import java.util.List;

public class RecordListActivity extends AppCompatActivity implements View.OnClickListener, RecordAdapter.OnRecordClickListener, MainActivity.ConnectionListener {

	private Context appContext;

	private TextView avgScoreView, roundCountView, loadProgressText;
	private OutlineTextView titleView;

	private ProgressBar loadProgressBar;

	private RecyclerView recordList;
	private RecordAdapter recordAdapter;
	private List<Record> records;

	private RelativeLayout bottomLayout;

	private RecordRepository recordRepository;
	private Button backButton;
	private Toolbar toolbar;

	private AlertDialog loadDialog;
	private ImageButton loadFileButton;

	private MainActivity mainActivity;

	@SuppressLint("SourceLockedOrientationActivity")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_list);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		appContext = this;
		mainActivity = MainActivity.getInstance();

		recordRepository = RecordRepository.getInstance(appContext);

		// The same list object is given to the adapter and later refilled in place by the
		// observer.
		records = new ArrayList<>();

		toolbar = findViewById(R.id.toolbar_fine_record);
		Drawable connectBtnDrawable = getResources().getDrawable(R.drawable.main_btn_connect_n, getTheme());
		AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
		toolbarLayoutParams.height = connectBtnDrawable.getIntrinsicHeight() + connectBtnDrawable.getIntrinsicHeight() / 10;
		setSupportActionBar(toolbar);

		DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(appContext, DividerItemDecoration.VERTICAL);
		dividerItemDecoration.setDrawable(getResources().getDrawable(R.drawable.recyclerview_divider));

		recordList = findViewById(R.id.recycler_record);
		recordList.setLayoutManager(new LinearLayoutManager(this));
		recordList.addItemDecoration(dividerItemDecoration);

		avgScoreView = findViewById(R.id.tv_avg_score);
		roundCountView = findViewById(R.id.tv_total_round);
		backButton = findViewById(R.id.btn_toolbar_back);
		titleView = findViewById(R.id.tv_toolbar_title);

		recordAdapter = new RecordAdapter(appContext, records);
		recordList.setAdapter(recordAdapter);

		backButton.setOnClickListener(this);
		recordAdapter.setOnRecordClickListener(this);

		bottomLayout = findViewById(R.id.layout_bottom);
		loadFileButton = findViewById(R.id.btn_load_file);
		loadFileButton.setOnClickListener(this);

		titleView.setText(getString(R.string.title_toolbar_record_list));
		// Until the first LiveData update arrives, both counts show 0 for the empty list.
		roundCountView.setText(records.size() + "");
		avgScoreView.setText(averageScore() + "");

		// Observing with this activity as owner ties the updates to its lifecycle.
		recordRepository.getAllRecords().observe(this, recordsObserver);

		// When getBleState returns 21, the load bar starts hidden; onConnectionChanged can show it
		// again later.
		if(MainActivity.getBleState() == 21) {
			bottomLayout.setVisibility(View.GONE);
		}

		// Registered here and cleared in onDestroy, so MainActivity does not keep calling back a
		// destroyed activity.
		mainActivity.setConnectionListener(this);
	}

	/**
	 * Averages each record's summed scores and rounds the result. Totals of 85 and 90 give 87.5,
	 * which rounds to 88. An empty or null list gives 0.
	 */
	private int averageScore() {
		int returnValue = 0;
		float average = 0;

		if(records != null && records.size() > 0) {
			float count = records.size();
			int sum = 0;

			for (Record record : records) {
				sum += AppUtils.sumScores(record.getClubDetailsMap());
			}

			average = (float) sum / count;
		}

		returnValue = Math.round(average);

		return returnValue;
	}

	private final Observer<List<Record>> recordsObserver = new Observer<List<Record>>() {
		@Override
		public void onChanged(List<Record> recordList) {
			// A null list is ignored; an empty one clears the records and counts on screen.
			if(recordList != null) {
				records.clear();
				records.addAll(recordList);
				roundCountView.setText(records.size() + "");
				avgScoreView.setText(averageScore() + "");

				recordAdapter.setRecords(records);
				recordAdapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Builds a non-cancelable dialog with progress at 0 of 100, wires its cancel button to this
	 * activity's onClick, and passes the dialog, the text and the bar to
	 * MainActivity.requestScoreCard. It does not call show itself.
	 */
	private void showLoadDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View loadView = inflater.inflate(R.layout.record_load_dialog, null);
		builder.setView(loadView);
		builder.setCancelable(false);

		loadProgressText = loadView.findViewById(R.id.tv_load_progress);
		loadProgressText.setText("0");
		loadProgressBar = loadView.findViewById(R.id.load_progress);
		loadProgressBar.setMax(100);
		loadProgressBar.setProgress(0);

		loadView.findViewById(R.id.btn_cancel).setOnClickListener(this);

		loadDialog = builder.create();
		MainActivity.getInstance().requestScoreCard(loadDialog, loadProgressText, loadProgressBar);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mainActivity.setConnectionListener(null);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onConnectionChanged(boolean isConnected) {
		int visibility = isConnected ? View.VISIBLE : View.GONE;
		bottomLayout.setVisibility(visibility);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_toolbar_back:
				finish();
				break;
			case R.id.btn_load_file:
				// The same state 21 check as in onCreate: instead of loading, it shows a timeout
				// message and hides the bar.
				if(MainActivity.getBleState() == 21) {
					Toast.makeText(appContext, R.string.error_timeout_device_response, Toast.LENGTH_SHORT).show();
					bottomLayout.setVisibility(View.GONE);
				} else {
					showLoadDialog();
				}
				break;
			case R.id.btn_cancel:
				// The dialog's cancel button ends the load by asking MainActivity to disconnect.
				MainActivity.getInstance().disconnect(true);
				break;
			default:
				break;
		}
	}

	@Override
	public void onRecordClick(int position, Record record) {
		Intent resultDetails = new Intent(RecordListActivity.this, RecordDetailsActivity.class);
		resultDetails.putExtra("position", position);
		resultDetails.putExtra("record_details", record);
		startActivity(resultDetails);
	}
}
