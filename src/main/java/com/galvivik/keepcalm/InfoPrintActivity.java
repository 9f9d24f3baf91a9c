/*
 * Steps through a short printing guide inside one frame. Each press of the next button swaps in
 * the next layout, the third page relabels the button OK, and the press after that closes the
 * activity.
 */
package com.galvivik.keepcalm;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;

public class InfoPrintActivity extends FragmentActivity {

    /**
     * Counts presses: 0 to 2 load ly_info_print1 to ly_info_print3, and 3 finishes the activity.
     */
    int slide = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_print);
        final Button btnXtraNext = (Button) findViewById(R.id.btnXtraNext);
        final FrameLayout frame_xtras = (FrameLayout) findViewById(R.id.frame_xtras);

        btnXtraNext.setOnClickListener(new View.OnClickListener() {
            View child;

            @Override
            public void onClick(View v) {
                switch (slide) {
                    case 0:

                        child = getLayoutInflater().inflate(R.layout.ly_info_print1, null);
                        // Removing the previous child first leaves only the current page in the
                        // frame.
                        frame_xtras.removeAllViews();
                        frame_xtras.addView(child);
                        slide++;
                        break;
                    case 1:
                        child = getLayoutInflater().inflate(R.layout.ly_info_print2, null);
                        frame_xtras.removeAllViews();
                        frame_xtras.addView(child);
                        slide++;
                        break;
                    case 2:
                        child = getLayoutInflater().inflate(R.layout.ly_info_print3, null);
                        frame_xtras.removeAllViews();
                        frame_xtras.addView(child);
                        // The button is relabelled here because the next press, with slide at 3,
                        // finishes instead of advancing.
                        btnXtraNext.setText(getString(R.string.ok));
                        slide++;
                        break;
                    case 3:
                        finish();
                        break;
                }
            }
        });
    }


}
