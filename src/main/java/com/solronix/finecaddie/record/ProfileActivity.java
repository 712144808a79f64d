/*
 * Activity that hands a Uri from its launching intent to Glide for display in the layout's image
 * view, and ends when that view is clicked.
 */
package com.solronix.finecaddie.record;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.solronix.finecaddie.R;

/** Shows a record's photo, whose Uri string is the extra "image_profile"; a tap closes it. */
public class ProfileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ImageView imageView = findViewById(R.id.iv_profile);
        // A missing extra gives a null string, and Uri.parse(null) throws NullPointerException, so
        // every launcher must set image_profile.
        Glide.with(this).load(Uri.parse(getIntent().getStringExtra("image_profile"))).into(imageView);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
