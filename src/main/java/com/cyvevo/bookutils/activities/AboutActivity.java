/*
 * Shows an About screen inside the sliding-menu activity. The screen holds a first fragment with
 * the app version and a license link, and a license fragment that shows a raw text resource as
 * HTML. A click on the link calls back into the hosting activity's clickLicense. That method swaps
 * in the license fragment on the back stack, so Back returns to the first page.
 */
package com.cyvevo.bookutils.activities;

import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.cyvevo.bookstall.R;
import com.cyvevo.slidingmenu.BaseSlidingActivity;
import com.cyvevo.slidingmenu.SlidingMenuItem;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class AboutActivity extends BaseSlidingActivity {
    
    /**
     * Fetched in onCreate, and clickLicense needs it, so clickLicense must only run after
     * onCreate.
     */
    private FragmentManager mFragmentManager;
    private FirstFragment mFirstFragment;
    private LicenseFragment mLicenseFragment;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        
        // Marks ABOUT as the current sliding-menu entry before super.onCreate runs.
        setSlidingMenuItem(SlidingMenuItem.ABOUT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_frame);
        mFragmentManager = getSupportFragmentManager();
        if (mLicenseFragment == null)
            mLicenseFragment = new LicenseFragment();

        // Only on first creation. After recreation the fragment manager restores the shown
        // fragment, and mFirstFragment stays null.
        if (savedInstanceState == null) {
            mFirstFragment = new FirstFragment();
            mFragmentManager.beginTransaction()
                .replace(R.id.content_frame, mFirstFragment)
                .commit();
        }        
        setActionbarTitle(R.string.slide_item_about);
        getActionbarTitle().setTextColor(Color.WHITE);
        setActionbarBackground(this, R.drawable.sa_actionbar_bg_brown);
    }

    void clickLicense() {
        
        // Adding the transaction to the back stack lets Back undo the replace and show the first
        // fragment again.
        mFragmentManager.beginTransaction()
            .replace(android.R.id.content, mLicenseFragment)
            .addToBackStack("about_reader_stack")
            .commit();
    }
    
    public static class FirstFragment extends SherlockFragment implements View.OnClickListener {
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            View v = inflater.inflate(R.layout.about_book_utils, null);
            v.findViewById(R.id.about_lic_id).setOnClickListener(this);
            TextView verName = (TextView) v.findViewById(R.id.about_version_name_id);
            verName.setText(getVersionName());
            return v;
        }
        
        private String getVersionName() {
            
            // Returned unchanged if the package lookup throws NameNotFoundException.
            String versionName = "unknown";
            try {
                versionName = getActivity().getPackageManager()
                    .getPackageInfo(getActivity().getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            return versionName;
        }
        
        @Override
        public void onClick(View v) {
            
            ((AboutActivity)getActivity()).clickLicense();
        }
    }
    
    public static class LicenseFragment extends SherlockFragment {
        
        private static final String HTML_TAG_BR = "<br>";
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            
            View v = inflater.inflate(R.layout.about_license, null);
            TextView licTV = (TextView) v.findViewById(R.id.about_lic_tv_id);
            try {
                StringBuilder sb = readLicense();
                // If reading fails, the exception is caught and the text view keeps its inflated
                // content.
                licTV.setText(sb != null ? Html.fromHtml(sb.toString()) : null);
            } catch (Exception e) {
            }
            return v;
        }
        
        /**
         * Returns the whole raw license resource as one string, with each line ended by a break
         * tag.
         */
        private StringBuilder readLicense() throws IOException {
            
            StringBuilder sb = new StringBuilder();
            InputStream is = getResources().openRawResource(R.raw.license);
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                // HTML rendering collapses plain newlines, so each line gets an explicit break
                // tag. For example, the lines "a" and "b" become "a<br>b<br>".
                sb.append(HTML_TAG_BR);
            }
            
            reader.close();
            return sb;
        }
    }
}
