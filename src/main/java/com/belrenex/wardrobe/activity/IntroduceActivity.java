/*
 * Shows a two-page introduction the first time a given app version starts, and otherwise goes
 * straight to WelcomeIndexActivity. The version label last saved under version in the wardrobe
 * preferences decides which. The label is saved, and WelcomeIndexActivity opened, when the start
 * button on the last page is tapped or the user drags past the pager's right end. Two dot buttons
 * under the pager follow the selected page. The right edge effect, read from the ViewPager by
 * reflection, is what detects the drag past the end.
 */
package com.belrenex.wardrobe.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EdgeEffect;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belrenex.wardrobe.R;
import com.belrenex.wardrobe.adapter.IndexViewPagerAdapter;
import com.belrenex.wardrobe.utils.AppUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public class IntroduceActivity extends Activity{
    private List<View> pageViews;
    private ViewPager viewPager;
    private LinearLayout dotsLayout;
    /**
     * The dot of the page shown; its background is switched back when another page is selected.
     */
    private Button currentDot;
    /**
     * These stay null if reflection fails, and then only the start button leaves the introduction.
     */
    private EdgeEffect leftEdge,rightEdge;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferences = getSharedPreferences("wardrobe", Context.MODE_PRIVATE);
        String version = AppUtils.getVersionLabel(this);
        String oldversion = preferences.getString("version","");
        Log.i("version compare....",version+"----old version:"+oldversion);
        // A saved label equal to the current one means the introduction was already seen for this
        // version.
        if(version.equals(oldversion)){
            Intent intent = new Intent();
            intent.setClass(this, WelcomeIndexActivity.class);
            startActivity(intent);
            finish();
        }
        setContentView(R.layout.activity_introduce);
        pageViews = new ArrayList<View>();
        viewPager = findViewById(R.id.welcome_viewpager);
        dotsLayout = findViewById(R.id.welcome_pageNumLiner);

        View view1 = getLayoutInflater().inflate(R.layout.welocme_page1,null);
        ((TextView)view1.findViewById(R.id.welcomeVerson)).setText(AppUtils.getVersionLabel(this));
        View view3 = getLayoutInflater().inflate(R.layout.welocme_page3,null);
        view3.findViewById(R.id.startMainButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // commit() writes synchronously, so the label is stored before the next activity
                // starts.
                preferences.edit().putString("version", AppUtils.getVersionLabel(IntroduceActivity.this)).commit();//=======进首页保存版本号
                Intent intent = new Intent();
                intent.setClass(IntroduceActivity.this, WelcomeIndexActivity.class);
                startActivity(intent);
                finish();
            }
        });

        pageViews.add(view1);
        pageViews.add(view3);
        IndexViewPagerAdapter pagerAdapter = new IndexViewPagerAdapter(pageViews);
        viewPager.setAdapter(pagerAdapter);

        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nav_dot_02);
        // Makes one dot per page, in page order. Each dot is two thirds of nav_dot_02's pixel size
        // in integer math; for example, a 31x31 bitmap gives 62/3=20, so 20x20.
        for(int i=0;i<2;i++){//=========初始化小圆点
            Button button = new Button(IntroduceActivity.this);
            button.setLayoutParams(new ViewGroup.LayoutParams(bitmap.getWidth()*2/3, bitmap.getHeight()*2/3));
            if(i==0){//==============第一个
                button.setBackgroundResource(R.drawable.nav_dot_01);
                currentDot = button;
            }else {
                button.setBackgroundResource(R.drawable.nav_dot_02);
            }
            dotsLayout.addView(button);
        }

        try {
            // Reads ViewPager's private edge-effect fields (android.widget.EdgeEffect in support 28.0.0).
            Field leftEdgeField = viewPager.getClass().getDeclaredField("mLeftEdge");
            Field rightEdgeField = viewPager.getClass().getDeclaredField("mRightEdge");
            Log.i("leftEdgeField",leftEdgeField+"----rightEdgeField:"+rightEdgeField);
            if(leftEdgeField!=null && rightEdgeField!=null){
                leftEdgeField.setAccessible(true);
                rightEdgeField.setAccessible(true);
                leftEdge = (EdgeEffect) leftEdgeField.get(viewPager);
                rightEdge = (EdgeEffect) rightEdgeField.get(viewPager);
            }
        }catch (Exception e){
            e.printStackTrace();
            Log.i("leftEdgeField", e.getMessage());
        }

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if(currentDot!=null)
                    currentDot.setBackgroundResource(R.drawable.nav_dot_02);
                // Dots were added in page order, so the child at position is the dot of the
                // selected page.
                Button button = (Button)dotsLayout.getChildAt(position);
                button.setBackgroundResource(R.drawable.nav_dot_01);
                currentDot = button;
            }

            @Override
            public void onPageScrollStateChanged(int state) {//===========空闲、正在拖拽、拖拽后的下落状态
                // An unfinished right edge effect means an overscroll is running past the last
                // page. Any scroll-state change at that moment counts as leaving the introduction.
                if(rightEdge!=null && !rightEdge.isFinished()){
                    preferences.edit().putString("version", AppUtils.getVersionLabel(IntroduceActivity.this)).commit();//=======进首页保存版本号
                    Intent intent = new Intent();
                    intent.setClass(IntroduceActivity.this, WelcomeIndexActivity.class);
                    startActivity(intent);
                    finish();
                }

            }

        });


    }
}
