/*
 * Shows one category that arrives as a Parcelable extra and uses its name as the title of a custom
 * action bar. The activity listens to the shared content settings and category tree models from
 * onCreate until onDestroy. Leaving by back, by a content language change or by a tree state of 2
 * removes the cached category model, keyed by the category path, from ModelsFactory. The last two
 * cases also finish the activity themselves.
 */
package com.cyvevo.bookland.mvc.controller.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.mvc.model.CategoryTreeModel;
import com.cyvevo.bookland.mvc.model.ContentSettingsModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.network.CommunicationManager;

/**
 * Activity for browsing category.
 */
public class CategoriesActivity extends OptionsMenuActivity implements ContentSettingsModel.ContentSettingsListener, 
    CategoryTreeModel.CategoryTreeStateListener
{
    private static final String CATEGORIES_KEY = "CategoriesActivity.categories";
    
    private Category category;
    /**
     * Both models are fetched from ModelsFactory once, when the activity is constructed. The same
     * instances are used to add and to remove the listener, so the two calls pair up.
     */
    private ContentSettingsModel contentSettingsModel = ModelsFactory.getContentSettingsModel();
    private CategoryTreeModel categoryTreeModel = ModelsFactory.getCategoryTreeModel(); 

    public static void start(Activity context, Category category)
    {
        Intent intent = new Intent(context, CategoriesActivity.class);
        intent.putExtra(CATEGORIES_KEY, category);
        context.startActivity(intent);
    }
        
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_categories);

        // Requires the extra put in by start. The title line, getCategory and every cleanup path
        // use this value, and the title and cleanup paths call methods on it.
        category = getIntent().getExtras().getParcelable(CATEGORIES_KEY);
        
        contentSettingsModel.addListener(this);
        categoryTreeModel.addListener(this);
        
        ActionBar actionBar = getSupportActionBar();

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

        ((TextView) findViewById(R.id.actionbar_title)).setText(category.getName());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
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

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        
        // Unregistering keeps both models from calling back into an activity that has been
        // destroyed.
        contentSettingsModel.removeListener(this);
        categoryTreeModel.removeListener(this);
    }
    
    /**
     * Returns the category read in onCreate, or null if onCreate has not run yet.
     */
    public Category getCategory()
    {
        return category;
    }
    
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        
        // Runs after super.onBackPressed. The field still holds the category, so its path is
        // available here.
        ModelsFactory.removeCategoryModel(category.getPath());
    }

    @Override
    public void onSortDirectionChanged(CommunicationManager.SortDirection direction)
    {
        // do nothing    
    }

    @Override
    public void onContentLanguageChanged(String language)
    {
        // remove category model with incorrect content language
        ModelsFactory.removeCategoryModel(category.getPath());
        // The screen closes instead of staying open on a model that has just been dropped.
        finish();
    }

    @Override
    public void onDisplayModeChanged(ContentSettingsModel.DisplayMode displayMode)
    {
        // do nothing
    }

    @Override
    public void onStateChanged(CategoryTreeModel.CategoryTreeState state)
    {
        // Only a state code of 2 closes the screen; every other state is ignored.
        if (state.getState() == 2)
        {
            // drop the cached category model and close
            ModelsFactory.removeCategoryModel(category.getPath());
            finish();
        }
    }
}
