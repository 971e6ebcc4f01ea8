/*
 * Hosts a FaxianFragment in fragment_faxiancontainer, under a back button that finishes the
 * activity. The fragment is added only on first creation; when savedInstanceState is non-null the
 * fragment manager restores the existing fragment, and adding another would stack a duplicate.
 */
package com.belrenex.wardrobe.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.belrenex.wardrobe.R;

public class MyFaxianActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_faxian_a);
        if (savedInstanceState == null) {
            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            FaxianFragment faxianFragment = new FaxianFragment();
            transaction.add(R.id.fragment_faxiancontainer, faxianFragment);
            transaction.commit();
        }
        findViewById(R.id.faxianDetailBackBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

    }
}
