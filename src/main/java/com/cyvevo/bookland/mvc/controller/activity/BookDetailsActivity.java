/*
 * Shows details of one catalog item. The static start methods put the item id, the title and,
 * optionally, a content language into the intent. onCreate reads them back, sets a custom action
 * bar title and adds a BookDetailsFragment to the fl_book_details container. The custom icon, the
 * home menu item and the system back key all end in onBackPressed.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ChooseFormatDialog;
import com.cyvevo.bookland.mvc.controller.fragment.BookDetailsFragment;

/**
 * Activity for displaying information about book.
 */
public class BookDetailsActivity extends OptionsMenuActivity
{
    private static final String ITEM_TITLE_KEY = BookDetailsActivity.class.getSimpleName() + ".item_title";
    private static final String ITEM_ID_KEY = "com.fentaria.reader.bookland.item_id";
    public static final String  LANGUAGE_KEY = BookDetailsActivity.class.getSimpleName() + ".contentLanguage";

    public static void start(Activity activity, String title, String id)
    {
        activity.startActivity(getstartIntent(activity, title, id));
    }

    /**
     * Adds the language extra on top of the shared intent. Without it, onCreate reads null and
     * builds the fragment from the id alone.
     */
    public static void start(Activity activity, String title, String id, String contentLanguage)
    {
        Intent startIntent = getstartIntent(activity, title, id);
        startIntent.putExtra(LANGUAGE_KEY, contentLanguage);
        
        activity.startActivity(startIntent);
    }
    
    private static Intent getstartIntent(Activity activity, String title, String id)
    {
        Intent startIntent = new Intent(activity, BookDetailsActivity.class);
        startIntent.putExtra(ITEM_ID_KEY, id);
        // The title is written here and read in onCreate under the same literal key, so both lines
        // must change together.
        startIntent.putExtra("com.fentaria.reader.bookland.item_title", title);
        return startIntent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_book_details);
        
        Bundle extras = getIntent().getExtras();
        String title = extras.getString("com.fentaria.reader.bookland.item_title");
        String id = extras.getString(ITEM_ID_KEY);
        // This is null when the activity was started through the three-argument start.
        String contentLanguage = getIntent().getExtras().getString(LANGUAGE_KEY);

        ActionBar actionBar = getSupportActionBar();

        // The stock icon and title are hidden so only the custom view shows. setDisplayOptions
        // with DISPLAY_SHOW_CUSTOM alone also clears every other display flag.
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);

        actionBar.setCustomView(R.layout.actionbar_app_icon_with_arrow);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        findViewById(R.id.actionbar_app_icon).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBackPressed();
            }
        });

        ((TextView) findViewById(R.id.actionbar_title)).setText(title);
        
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment existingFragment = fragmentManager.findFragmentById(R.id.fl_book_details);

        // After a configuration change the fragment manager restores the earlier fragment into the
        // container. Adding another here would stack two fragments there.
        if (existingFragment == null)
        {
            BookDetailsFragment bdf;
            
            if (contentLanguage == null)
                bdf = BookDetailsFragment.newInstance(id);
            else
                bdf = BookDetailsFragment.newInstance(id, contentLanguage);
            
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.fl_book_details, bdf);
            ft.commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The superclass gets the item first, and only items it leaves unhandled reach the home
        // case.
        boolean itemHandled = super.onOptionsItemSelected(item);

        if (!itemHandled)
        {
            switch (item.getItemId())
            {
                case android.R.id.home:
                    onBackPressed();
                    itemHandled = true;
                    break;

                default:
                    break;
            }
        }

        return itemHandled;
    }

    public void showChooseFormatDialog(ChooseFormatDialog chooseFormatDialog)
    {
        // Goes through showDialogSafely, so any earlier dialog with this tag is removed before
        // this one is shown.
        showDialogSafely(chooseFormatDialog, "chooseFormatDialog_tag");
    }

}
