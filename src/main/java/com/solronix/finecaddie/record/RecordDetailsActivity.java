/*
 * Shows one stored round record: club name and visit date, a score table per course key, a strip
 * of nine-hole subtotals joined by plus signs, a grand total, and an optional circular photo.
 * onCreate reads the Record and its position from the launching intent and takes the record's
 * course-to-entries map as holeScores. It converts cell sizes to pixels and then calls
 * drawScoreTable, which rebuilds the summary strip and the table from that map each time it runs.
 * A photo goes through a choice dialog, the gallery or camera screen and a crop step, and the
 * cropped uri is saved through RecordRepository; deleting clears it there as well. Expanding or
 * editing opens RecordExtensionActivity, and on success the returned record replaces the current
 * one and the board is redrawn.
 */
package com.solronix.finecaddie.record;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import com.solronix.finecaddie.AppLog;
import com.solronix.finecaddie.OutlineTextView;
import com.solronix.finecaddie.R;
import com.solronix.finecaddie.camera.FineCameraActivity;
import com.solronix.finecaddie.db.RecordRepository;
import com.solronix.finecaddie.gallery.FineGalleryActivity;
import com.solronix.finecaddie.model.Record;
import com.solronix.finecaddie.model.RecordDetails;
import com.solronix.finecaddie.packet.AppUtils;
import com.google.android.material.appbar.AppBarLayout;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RecordDetailsActivity extends AppCompatActivity implements View.OnClickListener {
    private final String tag = getClass().getSimpleName();
    private Context appContext;
    private Toolbar toolbar;
    private OutlineTextView toolbarTitle;
    private TextView clubText, visitDateText;
    private TextView tableTitleText, totalScoreText;
    private TableLayout scoreTable;
    private LinearLayout totalScoreLayout;
    private LinearLayout imageLayout;
    private ImageView profileImage;
    private Button insertImageButton, deleteImageButton;
    private Button scoreModifyButton;
    private Button expandButton;
    private Record recordDetails;
    /**
     * Course key to hole entries, shared with the record's own map. The map's iteration order
     * decides the order of table rows and of subtotals.
     */
    private Map<String, List<RecordDetails>> holeScores;
    /**
     * Defaults to -1 when the intent has none. It is passed unchanged to the extension screen and
     * replaced by what that screen returns.
     */
    private int position;
    private Uri imageUri;
    private File photoFile = null;
    private RecordRepository recordDatabase;

    // 테이블 셀 크기 (dp, onCreate에서 px로 변환)
    private int maxHoleWidth = 30;
    private int rowHeight = 29;

    /**
     * Confirm undoes what showProfileImage set up: it hides the image area and the delete button
     * and gives the add button weight 2 so it fills the row alone. Touches outside the dialog are
     * ignored, so only the two buttons close it.
     */
    private void showDeleteDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.delete_dialog);
        dialog.setCanceledOnTouchOutside(false);

        dialog.findViewById(R.id.btn_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                imageLayout.setVisibility(View.GONE);
                deleteImageButton.setVisibility(View.GONE);
                insertImageButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2f));
                insertImageButton.setText(getString(R.string.details_btn_add_photo));

                // The uri is cleared in the database and in memory, so a record later passed to
                // the extension screen no longer carries the image.
                recordDatabase.updateImgUri(recordDetails.getId(), null);
                recordDetails.setImgUri(null);

                profileImage.setImageURI(null);
                imageUri = null;
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // 타이틀 영역과 SCORE 등록영역 그리기
    private void drawScoreTable() {
        // 초기화
        scoreTable.removeAllViews();
        // Both containers are emptied because drawScoreTable runs again when an edit returns;
        // without this, rows and subtotals would be appended a second time.
        totalScoreLayout.removeAllViews();

        // 항목별로 점수 등록 영역 그리기
        try {
            // Counts course keys, so addSummaryScores puts a plus sign before every subtotal
            // except the very first.
            int idx = 0;
            Iterator<String> iterator = holeScores.keySet().iterator();

            while (iterator.hasNext()) {
                String key = iterator.next();

                addSummaryScores(idx++, key);           // Main Summary Scores
                addScoreRows(key);                      // Table View
            }

        } catch (Exception e) {
            // A failure here, such as Integer.parseInt meeting a non-numeric par or score, is only
            // logged, so the table may be left partly drawn while the image and total steps below
            // still run.
            AppLog.error(tag, "DrawScoreTable Exception: " + e.getMessage());
            e.printStackTrace();
        }

        // 3. 이미지 로딩
        if (recordDetails.getImgUri() != null) {
            // false means the stored uri is only displayed, not written back to the database.
            showProfileImage(Uri.parse(recordDetails.getImgUri()), false);
        }

        //=== [2] 전체 스코어 합
        int totalScore = AppUtils.sumScores(holeScores);
        totalScoreText.setText(String.valueOf(totalScore));
    }

    /**
     * Value Cell
     *
     * @param hole: Hole
     * @param par: Par
     * @param score: Score
     */
    private View createScoreCell(String hole, String par, String score) {
        // Uses the same row layout as the header and Total cells, but without truncation or bold
        // text.
        View view = View.inflate(this, R.layout.item_table_row, null);

        TextView holeText = view.findViewById(R.id.tv_tab_hole);
        TextView parText = view.findViewById(R.id.tv_tab_par);
        TextView scoreText = view.findViewById(R.id.tv_tab_score);

        holeText.setText(hole);
        holeText.setHeight(rowHeight);
        parText.setText(par);
        parText.setHeight(rowHeight);
        scoreText.setText(score);
        scoreText.setHeight(rowHeight);

        return view;
    }

    /**
     * Tableview 스코어 등록영역 그리기
     *
     * 한 줄에 타이틀 셀, 9개의 홀 셀, Total 셀로 구성되는 테이블 Row
     */
    private void addScoreRows(String key) {
        int dataSize;
        List<RecordDetails> itemList = holeScores.get(key);

        if (null == itemList || itemList.size() < 1)
            return;

        // 1 row에 9개씩
        dataSize = itemList.size() / 9;
        // Rows are whole multiples of nine entries with at least one row, e.g. 18 entries give 2
        // rows and 5 entries give 1 row.
        if (dataSize == 0) dataSize = 1;

        // Row 개수 만큼 TableRow 생성
        for (int i = 0; i < dataSize; i++) {
            TableRow tableRow = new TableRow(this);
            TableLayout.LayoutParams rowParams =
                    new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.MATCH_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT);
            // 9 dp bottom margin separates successive nine-hole rows.
            rowParams.setMargins(0, 0, 0, AppUtils.dpToPx(appContext, 9));

            // The weights add up to 12: a title cell of 1.5, nine value cells of 1 each and a
            // Total cell of 1.5.
            tableRow.setWeightSum(12);
            tableRow.setLayoutParams(rowParams);

            // 홀 타이틀 코스 ( Name )
            View cellView = createTableRowView(itemList.get(i * 9).getCourseName(), getString(R.string.default_score_table_par), getString(R.string.default_score_table_score));
            cellView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.5f));
            tableRow.addView(cellView);

            // Value 셀
            int startNum = i * 9;
            int endNum = (i + 1) * 9;

            String hole, score, par;
            int scoreSum = 0, parSum = 0;

            for (int j = startNum; j < endNum; j++) {
                // 9개씩 넣고 9개가 넘으면 다음줄로 넘어감
                // 9개가 되지 않을 경우 빈 기록으로 채움
                if ((itemList.size() - 1) < j) {
                    // Set Null Record ( 홀 번호만 있는 빈 기록 )
                    RecordDetails nullScore = new RecordDetails();
                    // With 5 entries, j runs to 8, so placeholders for holes 6 to 9 are created
                    // here.
                    nullScore.setHoleNumber(String.valueOf(j + 1));
                    // The placeholder is inserted into the list held by holeScores, so the padding
                    // stays in the map and a later redraw finds the list already nine long.
                    itemList.add(j, nullScore);
                }

                hole = itemList.get(j).getHoleNumber() + "H";
                par = itemList.get(j).getPar();
                score = itemList.get(j).getScore();

                int parInt = 0, scoreInt = 0;

                // A "-" par counts as 0 in the row sum, while the text itself is shown unchanged.
                if (!par.equals("-"))
                    parInt = Integer.parseInt(par);

                if (!score.equals("-")) {
                    scoreInt = Integer.parseInt(score);
                    // A zero score still adds 0 to the sum but is shown as "-" in the cell.
                    if (scoreInt == 0) {
                        score = "-";
                    }
                }

                // 토탈 스코어
                parSum = parSum + parInt;
                scoreSum = scoreSum + scoreInt;

                // Table Value Cell
                View valueCellView = createScoreCell(hole, par, score);
                valueCellView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1f));
                tableRow.addView(valueCellView);
            }

            // #3. 스코어 총합 - 한 줄마다
            cellView = createTableRowView("Total",
                    String.valueOf(parSum),
                    String.valueOf(scoreSum));
            cellView.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT, 1.5f));

            tableRow.addView(cellView);

            // Add Table Row
            scoreTable.addView(tableRow);
        }
    }

    // Table Row
    private View createTableRowView(String txtHole, String txtPar, String txtScore) {
        View childView = View.inflate(this, R.layout.item_table_row, null);

        TextView holeText = childView.findViewById(R.id.tv_tab_hole);
        TextView parText = childView.findViewById(R.id.tv_tab_par);
        TextView scoreText = childView.findViewById(R.id.tv_tab_score);

        holeText.setText(txtHole);
        holeText.setSingleLine(true);
        holeText.setEllipsize(TextUtils.TruncateAt.END);
        // maxHoleWidth is in px by now, so longer course names are cut with an ellipsis to stay on
        // one line.
        holeText.setMaxWidth(maxHoleWidth);
        holeText.setHeight(rowHeight);

        parText.setText(txtPar);
        parText.setHeight(rowHeight);

        scoreText.setText(txtScore);
        scoreText.setHeight(rowHeight);

        // bold style
        if (txtHole.equals("Total")) {
            holeText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            parText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
            scoreText.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }

        return childView;
    }

    /**
     * The gallery and camera are started with different request codes so that onActivityResult can
     * tell them apart. Cancel just closes the dialog.
     */
    private void showImageSelectDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.select_image_dialog);
        dialog.setCanceledOnTouchOutside(false);
        dialog.findViewById(R.id.layout_icon_img).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent galleryIntent = new Intent(RecordDetailsActivity.this, FineGalleryActivity.class);
                startActivityForResult(galleryIntent, 1101);
            }
        });
        dialog.findViewById(R.id.layout_icon_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                Intent cameraIntent = new Intent(RecordDetailsActivity.this, FineCameraActivity.class);
                startActivityForResult(cameraIntent, 1100);
            }
        });
        dialog.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    // Main Summary Scores
    private void addSummaryScores(int idx, String key) {
        // One TextView subtotal per nine-entry row. For a first key with 18 entries and a second
        // with 9, the strip reads sum of 1 to 9, plus, sum of 10 to 18, plus, sum of the second
        // key.
        int dataSize;
        int scoreSum = 0;
        int score;
        List<RecordDetails> itemList = holeScores.get(key);
        if (null == itemList || itemList.size() < 1)
            return;

        // 1 row에 x개씩
        dataSize = itemList.size() / 9;
        if (dataSize == 0)
            dataSize = 1;

        // Row 개수 만큼 View 생성
        for (int i = 0; i < dataSize; i++) {
            //====== [1] 더하기 표시기 이미지
            if (idx > 0) {
                ImageView imgPlus = new ImageView(this);
                imgPlus.setBackgroundResource(R.drawable.img_score_plus);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, // 가로
                        LinearLayout.LayoutParams.WRAP_CONTENT);// 세로

                layoutParams.setMargins(AppUtils.dpToPx(appContext, 2), 0, AppUtils.dpToPx(appContext, 2), 0);
                imgPlus.setLayoutParams(layoutParams);

                totalScoreLayout.addView(imgPlus);
            }

            //=== [2] 텍스트뷰 ScoreText
            int startNum = i * 9;
            int endNum = (i + 1) * 9;
            for (int j = startNum; j < endNum; j++) {
                // Short lists end early here. Nothing is padded in this method, and since it runs
                // before addScoreRows for each key, the first draw sums the unpadded list.
                if (j > itemList.size() - 1)
                    break; // key item 총합 보다 크면 break

                String scoreString = itemList.get(j).getScore();
                // "-" entries are skipped, so they add nothing to the subtotal.
                if (!scoreString.equals("-")) {
                    score = Integer.parseInt(scoreString);
                    scoreSum = scoreSum + score;
                }
            }

            TextView textView = new TextView(this);
            textView.setText(String.valueOf(scoreSum));
            int minWidth = AppUtils.dpToPx(appContext, 32);
            textView.setWidth(minWidth); // 32
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppUtils.spToPx(appContext, 15)); // 15
            textView.setTextColor(getResources().getColor(R.color.color_343434));
            textView.setGravity(Gravity.CENTER);

            totalScoreLayout.addView(textView);

            // The reset keeps each subtotal to its own nine entries. idx is a local copy, so the
            // increment only makes later rows of the same key get a plus sign.
            scoreSum = 0;
            idx++;
        }
    }

    /**
     * isUpdated is true only for a freshly cropped image, which is then saved to the record and
     * the database. Weight 1 lets the insert button share its row with the now visible delete
     * button.
     */
    private void showProfileImage(Uri uri, boolean isUpdated) {
        imageLayout.setVisibility(View.VISIBLE);
        deleteImageButton.setVisibility(View.VISIBLE);
        insertImageButton.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        insertImageButton.setText(getString(R.string.details_btn_modify_photo));

        String uriString = uri.toString();
        if (isUpdated) {
            recordDetails.setImgUri(uriString);
            recordDatabase.updateImgUri(recordDetails.getId(), recordDetails.getImgUri());
        }

        Glide.with(appContext).load(uri)
                .apply((new RequestOptions()).circleCrop())
                .into(profileImage);

        // Cleared once an image is shown, so the cancel path in onActivityResult has no file to
        // delete afterwards.
        photoFile = null;
    }

    private void openProfile() {
        Intent profileIntent = new Intent(this, ProfileActivity.class);
        // Passes the stored uri string, which is null when the record has no image.
        profileIntent.putExtra("image_profile", recordDetails.getImgUri());
        startActivity(profileIntent);
    }

    /**
     * 기록 상세 Full View
     * @param modifyMode: 수정버튼을 클릭을 하면 true
     */
    private void openRecordExtension(boolean modifyMode) {
        // ScoreMofify 버튼 클릭시 ( type_edit : true )
        // Expand 버튼 클릭시 ( type_edit : false )
        Intent intent = new Intent(this, RecordExtensionActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("record_details", recordDetails);
        intent.putExtra("type_edit", modifyMode);

        // The edited record comes back through onActivityResult under this request code.
        startActivityForResult(intent, 1001);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLog.debug(tag, "onActivityResult: " + requestCode + ", resultCode: " + resultCode);

        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // A camera result with no data stops here; otherwise it falls through and is
                // cropped the same way as a gallery pick.
                case 1100:
                    // 카메라에서 전달 받은 경우
                    if (data.getData() == null)
                        return;
                case 1101:
                    // 갤러리/카메라 이미지는 바로 Crop 수행
                    imageUri = data.getData();
                    // The cropped uri comes back through the branch below that reads
                    // CropImage.getActivityResult.
                    com.theartofdev.edmodo.cropper.CropImage.activity(imageUri)
                            .start(this, requestCode);
                    break;
                case 1001:
                    // Defaults to 0 if the result lacks a position.
                    position = data.getIntExtra("position", 0);
                    recordDetails = (Record) data.getSerializableExtra("record_details");

                    // The map's contents are replaced in place, so holeScores and the new record's
                    // entries match before the redraw.
                    holeScores.clear();
                    holeScores.putAll(recordDetails.getClubDetailsMap());

                    drawScoreTable();
                    break;
                case 203:
                    // Crop 결과
                    try {
                        // A missing crop result surfaces as a NullPointerException, which is
                        // logged and leaves the current image unchanged.
                        imageUri = com.theartofdev.edmodo.cropper.CropImage.getActivityResult(data).getUri();
                        if(null != imageUri)
                            showProfileImage(imageUri, true);
                    } catch (NullPointerException e) {
                        AppLog.error(tag, "GET Crop Image exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                    break;
            }

        } else {
            // 이미지 등록/수정시 취소
            if (requestCode != 1001) {        // 스코어 수정시 ( 이때는 예외처리 안함 )
                // When an image pick or crop is cancelled, a leftover photo file, if one is held,
                // is removed. A cancelled score edit leaves files alone.
                if (photoFile != null && photoFile.exists()) {
                    // 이미지 파일 삭제
                    photoFile.delete();
                }
            }
            // The superclass is called only on this non-OK path.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v) {
        // The same listener serves the toolbar buttons, the photo buttons and the image. Expand
        // opens the extension screen read-only, while score modify opens it for editing.
        switch(v.getId()) {
            case R.id.btn_toolbar_expand:   // expand 버튼 클릭시 ( Score Modify (X) )
                openRecordExtension(false);
                break;
            case R.id.btn_score_modify:     // ★ ScoreMofify 버튼 클릭시
                openRecordExtension(true);
                break;
            case R.id.btn_toolbar_back:
                finish();
                break;
            case R.id.btn_insert_image:
                showImageSelectDialog();
                break;
            case R.id.image_profile:
                openProfile();
                break;
            case R.id.btn_delete_image:
                showDeleteDialog();
                break;
        }
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_details);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	// 화면 고정 (세로)

        appContext = getApplicationContext();
        recordDatabase = RecordRepository.getInstance(appContext);

        // Intent values
        Intent intent = getIntent();
        // -1 marks a launch without a position.
        position = intent.getIntExtra("position", -1);
        recordDetails = (Record) intent.getSerializableExtra("record_details");
        // holeScores is the record's own map, so the padding added by addScoreRows changes the
        // record's lists.
        holeScores = recordDetails.getClubDetailsMap();

        // 1. 초기화
        toolbar = findViewById(R.id.toolbar_fine_record);
        Drawable btnImage = getResources().getDrawable(R.drawable.main_btn_connect_n, getTheme());
        // The toolbar is made one tenth taller than the button image using integer division, e.g.
        // 60 px becomes 66 px.
        int toolbarHeight = btnImage.getIntrinsicHeight() + (btnImage.getIntrinsicHeight() / 10);

        // toolbar layoutParams
        AppBarLayout.LayoutParams toolbarParams = (AppBarLayout.LayoutParams) toolbar.getLayoutParams();
        toolbarParams.height = toolbarHeight;
        setSupportActionBar(toolbar);

        // Both sizes are converted exactly once and before drawScoreTable; drawing earlier would
        // use the dp numbers as pixels.
        maxHoleWidth = AppUtils.dpToPx(appContext, maxHoleWidth);
        rowHeight = AppUtils.dpToPx(appContext, rowHeight);

        insertImageButton = findViewById(R.id.btn_insert_image);
        deleteImageButton = findViewById(R.id.btn_delete_image);
        scoreModifyButton = findViewById(R.id.btn_score_modify);
        insertImageButton.setOnClickListener(this);
        deleteImageButton.setOnClickListener(this);
        scoreModifyButton.setOnClickListener(this);

        // 등록한 record 값이 몇개인지에 따라 Table이 그려진다
        scoreTable = findViewById(R.id.layout_table);
        clubText = findViewById(R.id.tv_details_club);
        visitDateText = findViewById(R.id.tv_details_club_visit_date);
        tableTitleText = findViewById(R.id.tv_table_title);
        totalScoreText = findViewById(R.id.tv_total_score);
        totalScoreLayout = findViewById(R.id.layout_details_total_score);
        imageLayout = findViewById(R.id.layout_image);
        profileImage = findViewById(R.id.image_profile);
        profileImage.setOnClickListener(this);

        expandButton = findViewById(R.id.btn_toolbar_expand);
        // The expand button is shown on this screen and opens the full record view read-only.
        expandButton.setVisibility(View.VISIBLE);
        expandButton.setOnClickListener(this);
        findViewById(R.id.btn_toolbar_back).setOnClickListener(this);

        toolbarTitle = findViewById(R.id.tv_toolbar_title);
        toolbarTitle.setText(getString(R.string.title_toolbar_record_details));

        // #. 기록 데이터 그리기 - [1] 클럽명 / 방문날짜
        clubText.setText(recordDetails.getClubNameKr());
        // The club name appears both in the header and as the table title.
        tableTitleText.setText(recordDetails.getClubNameKr());
        visitDateText.setText(recordDetails.getClubVisitDate());

        // #. 기록 데이터 그리기 - [2] 스코어보드 ( 스코어 토탈 + 테이블 )
        drawScoreTable();
    }

    @Override
    protected void onPause() {
        // Both lifecycle overrides only call the superclass; the board is redrawn from onCreate
        // and onActivityResult, not on resume.
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
