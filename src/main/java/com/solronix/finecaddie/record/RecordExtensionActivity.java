/*
 * Shows one golf record's hole scores as a landscape table and lets the user edit them in place.
 * onCreate reads the record from the intent, draws one table row per nine holes of each map entry
 * through drawSection and the two cell builders, then enters or leaves edit mode through
 * setTopBarButtonVisible. In edit mode, tapping a hole cell selects it, and the score buttons
 * route through onClick to editScore. editScore rewrites the cell, the row total and the toolbar
 * total, and saves the map through RecordRepository. Back returns the edited record and its list
 * position as the activity result.
 */
package com.solronix.finecaddie.record;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solronix.finecaddie.AppLog;
import com.solronix.finecaddie.OutlineTextView;
import com.solronix.finecaddie.R;
import com.solronix.finecaddie.db.RecordRepository;
import com.solronix.finecaddie.model.Record;
import com.solronix.finecaddie.model.RecordDetails;
import com.solronix.finecaddie.packet.AppUtils;
import com.google.android.material.appbar.AppBarLayout;

import java.util.List;
import java.util.Map;

public class RecordExtensionActivity extends AppCompatActivity implements View.OnClickListener {

	private final String logTag = RecordExtensionActivity.class.getSimpleName();

	private Toolbar toolbar;
	private OutlineTextView titleView;
	private TextView totalScoreView;
	private ScrollView tableScrollView;
	private TableLayout scoreTable;
	private Context appContext;
	/**
	 * columnWidth, rowHeight and textSize start as dp/sp amounts and are turned into pixels in
	 * onCreate before any cell is built. selectedRow indexes a TableRow and selectedColumn a child
	 * inside it; column 1 is the first hole cell, because child 0 is the header cell.
	 */
	private int listPosition, columnWidth = 54, rowHeight = 39, textSize = 6, selectedRow = 0, selectedColumn = 1;

	private Record recordDetails;
	private Map<String, List<RecordDetails>> holeScores;
	private RadioGroup scoreRadioGroup;

	private Button editButton, backButton, completeButton;
	private LinearLayout editLayout;

	private RecordRepository recordRepository;

	@Override
	@SuppressLint({"SourceLockedOrientationActivity"})
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_record_extension);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		appContext = getApplicationContext();
		recordRepository = RecordRepository.getInstance(appContext);

		Intent intent = getIntent();
		listPosition = intent.getIntExtra("position", -1);
		recordDetails = (Record)intent.getSerializableExtra("record_details");

		boolean isEditMode = intent.getBooleanExtra("type_edit", false);

		// Every table row, total and edit below is read from or written to this map of list
		// entries keyed by name.
		holeScores = recordDetails.getClubDetailsMap();

		toolbar = findViewById(R.id.toolbar_fine_record);
		Drawable connectBtnDrawable = getResources().getDrawable(R.drawable.main_btn_connect_n, getTheme());
		AppBarLayout.LayoutParams toolbarLayoutParams = (AppBarLayout.LayoutParams)toolbar.getLayoutParams();
		// The toolbar is sized from the connect button image plus a tenth, so a 100 px drawable
		// gives a 110 px toolbar.
		toolbarLayoutParams.height = connectBtnDrawable.getIntrinsicHeight() + connectBtnDrawable.getIntrinsicHeight() / 10;
		setSupportActionBar(toolbar);

		columnWidth = AppUtils.dpToPx(appContext, columnWidth);
		rowHeight = AppUtils.dpToPx(appContext, rowHeight);
		textSize = AppUtils.spToPx(appContext, textSize);

		scoreTable = findViewById(R.id.layout_extension_table);

		titleView = findViewById(R.id.tv_toolbar_title);
		titleView.setText(recordDetails.getClubNameKr());

		totalScoreView = findViewById(R.id.tv_toolbar_score_total);
		totalScoreView.setVisibility(View.VISIBLE);

		scoreRadioGroup = findViewById(R.id.radio_group);

		editButton = findViewById(R.id.btn_toolbar_edit);
		editButton.setVisibility(View.VISIBLE);
		backButton = findViewById(R.id.btn_toolbar_back);
		completeButton = findViewById(R.id.btn_toolbar_complete);

		editLayout = findViewById(R.id.layout_edit_score);

		tableScrollView = findViewById(R.id.sv_table);

		int totalScore = AppUtils.sumScores(holeScores);
		totalScoreView.setText("TOTAL " + totalScore);

		completeButton.setOnClickListener(this);
		editButton.setOnClickListener(this);
		backButton.setOnClickListener(this);

		findViewById(R.id.btn_zero).setOnClickListener(this);
		findViewById(R.id.btn_one).setOnClickListener(this);
		findViewById(R.id.btn_two).setOnClickListener(this);
		findViewById(R.id.btn_three).setOnClickListener(this);
		findViewById(R.id.btn_four).setOnClickListener(this);
		findViewById(R.id.btn_plus).setOnClickListener(this);
		findViewById(R.id.btn_minus).setOnClickListener(this);
		findViewById(R.id.btn_minus_one).setOnClickListener(this);

		// The table has to exist before setTopBarButtonVisible runs, because that method reads the
		// selected cell out of scoreTable.
		drawScoreTable();
		setTopBarButtonVisible(isEditMode);
	}

	private void drawScoreTable() {
		// Clearing first lets a redraw start from an empty table instead of adding rows after the
		// old ones.
		scoreTable.removeAllViews();
		try {
			for(String key : holeScores.keySet()) {
				drawSection(key);
			}
		} catch(Exception e) {
			AppLog.error(logTag, "DrawScoreTable Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Reacts only while the complete button is visible, that is in edit mode. It restyles every
	 * hole cell in every row (children 1 up to the one before the total cell): the tapped cell
	 * gets the highlight border, colour and 2 dp score margins, and all others get the plain style
	 * and 1 dp. It also stores the tapped row and column, scrolls to the row and syncs the radio
	 * buttons to that hole's score against par.
	 */
	private View.OnClickListener recordItemClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(completeButton.getVisibility() == View.VISIBLE) {
				LinearLayout tempLayout;
				TableRow tableRow;
				TextView tempParText, tempScoreText;
				View tempBorder1, tempBorder2, tempBorder3;
				for(int i = 0; i < scoreTable.getChildCount(); i++) {
					tableRow = (TableRow)scoreTable.getChildAt(i);
					for(int j = 1; j < tableRow.getChildCount() - 1; j++) {
						tempLayout = (LinearLayout)tableRow.getChildAt(j);
						tempBorder1 = tempLayout.getChildAt(1);
						tempParText = (TextView)tempLayout.getChildAt(2);
						tempBorder2 = tempLayout.getChildAt(3);
						tempScoreText = (TextView)tempLayout.getChildAt(4);
						tempBorder3 = tempLayout.getChildAt(5);

						// A "-" score or par counts as 0, which also makes updateRadioButtons
						// clear every choice.
						int score = tempScoreText.getText().toString().equals("-") ? 0 : Integer.parseInt(tempScoreText.getText().toString());
						int par = tempParText.getText().toString().equals("-") ? 0 : Integer.parseInt(tempParText.getText().toString());
						boolean notClicked = false;

						if(tableRow.getChildAt(j) == v) {
							selectedRow = i;
							selectedColumn = j;
							scrollToRow(i, tableRow);
							updateRadioButtons(score, par);
						} else {
							notClicked = true;
						}

						int marginDp = notClicked ? 1 : 2;

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						params.setMargins(AppUtils.dpToPx(appContext, marginDp), 0, AppUtils.dpToPx(appContext, marginDp), 0);

						int backgroundId;

						if(notClicked) {
							backgroundId = R.drawable.table_column_border;
							tempBorder1.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
							tempBorder2.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
							tempBorder3.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
							tempScoreText.setTextColor(getResources().getColor(R.color.color_525252));
						} else {
							backgroundId = R.drawable.table_highlight_column_border;
							tempBorder1.setBackgroundColor(getResources().getColor(R.color.color_6bbb33));
							tempBorder2.setBackgroundColor(getResources().getColor(R.color.color_6bbb33));
							tempBorder3.setBackgroundColor(getResources().getColor(R.color.color_6bbb33));
							tempScoreText.setTextColor(getResources().getColor(R.color.color_6bbb33));
						}

						tempLayout.setBackgroundResource(backgroundId);
						tempScoreText.setLayoutParams(params);
					}
				}
			}
		}
	};

	/**
	 * Applies one score button to the selected cell. The layout tag holds the map key and the
	 * score text's tag holds the entry's index in that key's list; both are set in createScoreCell
	 * only for cells whose par is not "-". Header and total cells carry no layout tag, so a
	 * selection on one of them returns early.
	 */
	private void editScore(Button b) {
		scoreRadioGroup.clearCheck();

		try {
			TableRow tableRow = (TableRow)scoreTable.getChildAt(selectedRow);
			LinearLayout tempLayout = (LinearLayout)tableRow.getChildAt(selectedColumn);
			String clubName = (String)tempLayout.getTag();
			TextView parText = (TextView)tempLayout.getChildAt(2);
			TextView scoreText = (TextView)tempLayout.getChildAt(4);

			if(clubName == null || clubName.equals(""))
				return;

			int par = Integer.parseInt(parText.getText().toString());
			int score = scoreText.getText().toString().equals("-") ? 0 : Integer.parseInt(scoreText.getText().toString());

			String key = b.getText().toString();
			int scoreToInt;

			// "+" adds one but stops at three times par: with par 4, a score of 12 stays 12. "-"
			// subtracts one but stops at 1.
			if (key.equals("+")) {
				scoreToInt = score + 1;
				if(scoreToInt > par * 3)
					scoreToInt--;
			} else if (key.equals("-")) {
				scoreToInt = score - 1;
				if(scoreToInt < 1)
					scoreToInt++;
			} else if (key.equals("0")) {
				// Any other button's text is read as an offset from par, so text "2" on a par 4
				// hole gives 6. "0" sets the score to par.
				scoreToInt = par;
			} else {
				scoreToInt = par + Integer.parseInt(key);
			}

			String newScore = String.valueOf(scoreToInt);
			scoreText.setText(newScore);

			// The model and database are changed only when the cell carries an index tag. The
			// toolbar total is then summed again from the whole map.
			if(scoreText.getTag() != null) {
				int index = (int)scoreText.getTag();
				holeScores.get(clubName).get(index).setScore(newScore);

				recordRepository.updateClubDetails(recordDetails.getId(), holeScores);
			}

			String total = "TOTAL " + AppUtils.sumScores(holeScores);
			totalScoreView.setText(total);

			updateRadioButtons(scoreToInt, par);

			// Recomputes this row's score total. Children 1 up to the one before last are hole
			// cells whose scores are added, skipping "-". The last child is the total cell and
			// receives the sum. The par total is left as drawn.
			int sum = 0;
			TextView tempScoreText;
			for (int i = 1; i < tableRow.getChildCount(); i++) {
				tempLayout = (LinearLayout) tableRow.getChildAt(i);
				tempScoreText = (TextView)tempLayout.getChildAt(4);

				if (i == tableRow.getChildCount() - 1) {
					tempScoreText.setText(String.valueOf(sum));
				} else {
					if (!tempScoreText.getText().toString().equals("-")) {
						sum += Integer.parseInt(tempScoreText.getText().toString());
					}
				}
			}
		} catch (Exception e) {
			AppLog.error(logTag, "editScore Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Builds one hole cell. pos is the hole's index in the key's list and is kept as the score
	 * text tag. clubKey is kept as the layout tag and read back by editScore.
	 */
	private View createScoreCell(String club, String par, String score, int pos, String clubKey) {
		View itemView = View.inflate(this, R.layout.item_table_row, null);
		final TextView clubText = itemView.findViewById(R.id.tv_tab_hole);
		TextView parText = itemView.findViewById(R.id.tv_tab_par);
		TextView scoreText = itemView.findViewById(R.id.tv_tab_score);

		clubText.setText(club);
		clubText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		clubText.setHeight(rowHeight);

		parText.setText(par);
		parText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		parText.setHeight(rowHeight);

		scoreText.setTag(pos);
		scoreText.setText(score);
		scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		scoreText.setHeight(rowHeight);

		// Only holes with a par get a click listener, so "-" holes can never be selected by
		// tapping.
		if(!parText.getText().toString().equals("-")) {
			LinearLayout layout = itemView.findViewById(R.id.custom_layout);
			layout.setTag(clubKey);
			layout.setOnClickListener(recordItemClickListener);
		}

		return itemView;
	}

	/**
	 * Lays out one row per full nine entries: a 1.5-weight header, nine 1.0-weight hole cells and
	 * a 1.5-weight total cell, which fills the weight sum of 12. Integer division drops any
	 * leftover: 20 entries give 2 rows, and entries 18 and 19 are not drawn.
	 */
	private void drawSection(String clubName) {
		List<RecordDetails> clubDetails = holeScores.get(clubName);
		if(clubDetails != null && clubDetails.size() >= 1) {
			int count = clubDetails.size() / 9; // Number of 9-hole rows in the score table

			TableRow row;
			View view;
			String temp;
			int pos, sumPar, sumScore, par, score;
			for (int i = 0; i < count; i++) {
				row = new TableRow(this);

				TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, AppUtils.dpToPx(appContext, 9));
				row.setWeightSum(12);
				row.setLayoutParams(params);

				// The header of row i takes the course name from the row's first hole.
				view = createHeaderCell(clubDetails.get(i * 9).getCourseName(), getString(R.string.default_score_table_par), getString(R.string.default_score_table_score));
				view.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.5f));
				row.addView(view);

				// pos is the end index of this row's nine entries; for i = 1 the loop covers
				// entries 9 through 17.
				pos = (i + 1) * 9;
				sumPar = 0;
				sumScore = 0;

				for (int j = i * 9; j < pos; j++) {
					temp = (clubDetails.get(j).getHoleNumber()) + "H";
					String clubPar = clubDetails.get(j).getPar();
					String clubScore = clubDetails.get(j).getScore();

					// "-" values count as 0 in the row's par and score totals.
					par = clubPar.equals("-") ? 0 : Integer.parseInt(clubPar);
					score = clubScore.equals("-") ? 0 : Integer.parseInt(clubScore);

					sumPar += par;
					sumScore += score;

					view = createScoreCell(temp, clubPar, clubScore, j, clubName);
					view.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.0f));
					row.addView(view);
				}

				view = createHeaderCell("Total", String.valueOf(sumPar), String.valueOf(sumScore));
				view.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.5f));
				row.addView(view);

				scoreTable.addView(row);
			}
		}
	}

	/**
	 * Builds a header or total cell. The first text is limited to one line and to columnWidth with
	 * an ellipsis, so long course names are cut off.
	 */
	private View createHeaderCell(String club, String par, String score) {
		View itemView = View.inflate(this, R.layout.item_table_row, null);
		TextView clubText = itemView.findViewById(R.id.tv_tab_hole);
		TextView parText = itemView.findViewById(R.id.tv_tab_par);
		TextView scoreText = itemView.findViewById(R.id.tv_tab_score);

		clubText.setText(club);
		clubText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		clubText.setSingleLine(true);
		clubText.setEllipsize(TextUtils.TruncateAt.END);
		clubText.setMaxWidth(columnWidth);
		clubText.setHeight(rowHeight);

		parText.setText(par);
		parText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		parText.setHeight(rowHeight);

		scoreText.setText(score);
		scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		scoreText.setHeight(rowHeight);

		// Only the total cell, identified by the literal "Total" passed from drawSection, is drawn
		// in bold.
		if(club.equals("Total")) {
			clubText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			parText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
			scoreText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
		}

		return itemView;
	}

	/**
	 * The last row scrolls to its bottom edge and any other row to its top, so the last row can
	 * still come fully into view.
	 */
	private void scrollToRow(int row, View item) {
		int scrollTo;
		if(row == scoreTable.getChildCount() - 1) {
			scrollTo = item.getBottom();
		} else {
			scrollTo = item.getTop();
		}

		tableScrollView.smoothScrollTo(0, scrollTo);
	}

	/**
	 * Entering edit mode resets the selection to the first hole of the first row, shows the edit
	 * panel and highlights that cell. Leaving keeps the selection and restyles the cell plainly.
	 * The edit panel is made visible before updateRadioButtons, which acts only while that panel
	 * is shown.
	 */
	private void setTopBarButtonVisible(boolean showCompleteButton) {
		selectedRow = showCompleteButton ? 0 : selectedRow;
		selectedColumn = showCompleteButton ? 1 : selectedColumn;
		try {
			TableRow tableRow = (TableRow)scoreTable.getChildAt(selectedRow);
			LinearLayout tempLayout = (LinearLayout)tableRow.getChildAt(selectedColumn);
			View tempBorder1 = tempLayout.getChildAt(1);
			TextView tempParText = (TextView)tempLayout.getChildAt(2);
			View tempBorder2 = tempLayout.getChildAt(3);
			TextView tempScoreText = (TextView)tempLayout.getChildAt(4);
			View tempBorder3 = tempLayout.getChildAt(5);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

			int score = tempScoreText.getText().toString().equals("-") ? 0 : Integer.parseInt(tempScoreText.getText().toString());
			int par = tempParText.getText().toString().equals("-") ? 0 : Integer.parseInt(tempParText.getText().toString());
			int marginDp = 1;

			if(showCompleteButton) {
				editLayout.setVisibility(View.VISIBLE);
				completeButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.INVISIBLE);
				backButton.setVisibility(View.GONE);

				// marginDp also acts as the mode flag below, where 2 means highlighted.
				marginDp = 2;

				updateRadioButtons(score, par);
			} else {
				editLayout.setVisibility(View.GONE);
				completeButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
				backButton.setVisibility(View.VISIBLE);
			}

			int backgroundId = 0;
			if(marginDp == 2) {
				backgroundId = R.drawable.table_highlight_column_border;
				tempBorder1.setBackgroundColor(getResources().getColor(R.color.color_6bbb33));
				tempBorder2.setBackgroundColor(getResources().getColor(R.color.color_6bbb33));
				tempBorder3.setBackgroundColor(getResources().getColor(R.color.color_6bbb33));
				tempScoreText.setTextColor(getResources().getColor(R.color.color_6bbb33));
			} else {
				backgroundId = R.drawable.table_column_border;
				tempBorder1.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
				tempBorder2.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
				tempBorder3.setBackgroundColor(getResources().getColor(R.color.color_cccccc));
				tempScoreText.setTextColor(getResources().getColor(R.color.color_525252));
			}

			tempLayout.setBackgroundResource(backgroundId);
			params.setMargins(AppUtils.dpToPx(appContext, marginDp), 0, AppUtils.dpToPx(appContext, marginDp), 0);

			tempScoreText.setLayoutParams(params);
		} catch (Exception e) {
			AppLog.error(logTag, "setTopBarButtonVisible Exception: " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Checks the radio button whose text equals score minus compare and unchecks the rest. With
	 * score 5 and par 4 the key is 1, so the button with text "1" is checked. A score of 0 clears
	 * them all, and each child of the group is assumed to be a RadioButton whose text is a number.
	 */
	private void updateRadioButtons(int score, int compare) {
		if(editLayout.getVisibility() == View.VISIBLE) {
			int key = score - compare;
			RadioButton radioButton;
			for (int i = 0; i < scoreRadioGroup.getChildCount(); i++) {
				radioButton = (RadioButton) scoreRadioGroup.getChildAt(i);
				if(score == 0 || key != Integer.parseInt(radioButton.getText().toString()))
					radioButton.setChecked(false);
				else
					radioButton.setChecked(true);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Puts the edited map back on the record so the caller receives the changed scores with
		// the list position.
		recordDetails.setClubDetailsMap(holeScores);

		Intent resultIntent = new Intent(this, RecordDetailsActivity.class);
		resultIntent.putExtra("position", listPosition);
		resultIntent.putExtra("record_details", recordDetails);

		setResult(RESULT_OK, resultIntent);
		finish();
	}

	@Override
	public void onClick(View view) {
		// All eight score buttons share editScore, which reads the pressed button's text to decide
		// the change.
		switch(view.getId()) {
			case R.id.btn_toolbar_back:
				onBackPressed();
				break;
			case R.id.btn_toolbar_edit:
				setTopBarButtonVisible(true);
				break;
			case R.id.btn_toolbar_complete:
				setTopBarButtonVisible(false);
				break;
			case R.id.btn_zero:
			case R.id.btn_one:
			case R.id.btn_two:
			case R.id.btn_three:
			case R.id.btn_four:
			case R.id.btn_plus:
			case R.id.btn_minus:
			case R.id.btn_minus_one:
				editScore((Button)view);
				break;
			default:
				break;
		}
	}
}
