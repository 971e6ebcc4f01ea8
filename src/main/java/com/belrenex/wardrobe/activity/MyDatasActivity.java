/*
 * Hosts MyDatasFragment in the fragment_tjcontainer view of its layout and closes when its back
 * button is tapped.
 */
package com.belrenex.wardrobe.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.belrenex.wardrobe.R;

public class MyDatasActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_datas_a);
        // On recreation the fragment manager restores the fragment it already holds, so adding
        // again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_tjcontainer,new MyDatasFragment()).commit();
        }
        findViewById(R.id.tjDetailBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
