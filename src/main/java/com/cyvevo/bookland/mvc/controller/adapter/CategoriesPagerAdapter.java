/*
 * Supplies two pages for a category: a start page at position 0 and the category's book list,
 * built from its path, at position 1. Page titles come from string resources, and
 * FragmentStatePagerAdapter creates the fragments when they are needed.
 */
package com.cyvevo.bookland.mvc.controller.adapter;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.mvc.controller.fragment.CategoriesStartPageFragment;
import com.cyvevo.bookland.mvc.controller.fragment.CategoryBooksFragment;
import com.cyvevo.bookland.util.ApplicationContainer;

public class CategoriesPagerAdapter extends FragmentStatePagerAdapter {
	private Category category;
	public CategoriesPagerAdapter(FragmentManager fm, Category category) {
		super(fm);
		this.category = category;
	}

	@Override
	public Fragment getItem(int position) {
		// Any position other than 0 yields the book list; the category path is read each time that
		// fragment is created.
		return position == 0 ? CategoriesStartPageFragment.newInstance() :
			CategoryBooksFragment.newInstance(category.getPath());
	}

	@Override
	public int getCount() {
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles use the application-wide context from ApplicationContainer, since this adapter
		// keeps no context of its own.
		Resources res = ApplicationContainer.getContext().getResources();
		return position == 0 ? res.getString(R.string.categories_title_name) :
			res.getString(R.string.all_books_title_name);
	}
}
