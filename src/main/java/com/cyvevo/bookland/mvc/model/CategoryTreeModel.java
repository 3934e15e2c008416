/*
 * Loads the category tree in the background and tracks its progress in one shared
 * CategoryTreeState, which moves from NOT_LOADED to LOADING to LOADED. loadCategoryTree runs a
 * LoadCategoryTreeTask on the shared pool. The task's onPreExecute and onPostExecute write that
 * state and send every listener a copy of it. A new content language or a new device language
 * restarts the load, cancelling any load still in progress.
 */
package com.cyvevo.bookland.mvc.model;

import android.content.res.Configuration;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.util.AsyncTask;
import com.cyvevo.bookland.util.OSTLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

public class CategoryTreeModel implements ContentSettingsModel.ContentSettingsListener {

  private static final String         LOG_TAG               = CategoryTreeModel.class.getSimpleName();
  private ExecutorService             worker                = ModelsFactory.getExecutor();
  private LoadCategoryTreeTask        currentLoadTask;
  /**
   * Live state written by the task callbacks; getState and the listeners only ever receive copies
   * of it.
   */
  private final CategoryTreeState     state                 = new CategoryTreeState();

  /**
   * Copy-on-write, so a listener may add or remove listeners while notifyListeners is iterating.
   */
  private List<CategoryTreeStateListener> listeners         = new CopyOnWriteArrayList<CategoryTreeModel.CategoryTreeStateListener>();

  /*package*/ CategoryTreeModel() {
  }

  public void addListener(CategoryTreeStateListener listener) {
    listeners.add(listener);
  }

  public void removeListener(CategoryTreeStateListener listener) {
    listeners.remove(listener);
  }

  /**
   * Refuses only while LOADING. From NOT_LOADED or LOADED it starts a fresh task, so an already
   * loaded tree is fetched again.
   */
  public boolean loadCategoryTree() {
    boolean started = true;
    if (state.state != CategoryTreeState.LOADING) {
      OSTLogger.e("load start page");
      currentLoadTask = new LoadCategoryTreeTask();
      currentLoadTask.executeOnExecutor(worker);
    } else {
      started = false;
    }
    return started;
  }

  public CategoryTreeState getState() {
    return state.copy();
  }

  @Override
  public void onContentLanguageChanged(String iso639_3) {
    reloadCategoryTree();
  }

  @Override
  public void onSortDirectionChanged(CommunicationManager.SortDirection sortDirection) {
  }

  @Override
  public void onDisplayModeChanged(ContentSettingsModel.DisplayMode displayMode) {
  }

  public void onConfigurationChanged(Configuration newConfig) {
    String uiLang = newConfig.locale.getISO3Language();
    // Reloads only once a load has been asked for and the device language differs from the one
    // recorded by the last finished load. For example, a tree loaded under "eng" reloads when the
    // locale turns to "tur", but not when it stays "eng". While the first load is still running,
    // uiLang is null, so any language triggers a reload.
    if (state.getState() != CategoryTreeState.NOT_LOADED && !uiLang.equals(state.uiLang)) {
      OSTLogger.e("new device lang, was: " + state.uiLang + ", now " + uiLang);
      reloadCategoryTree();
    }
  }

  private void reloadCategoryTree() {
    // The state is reset to NOT_LOADED because loadCategoryTree refuses to start while the state
    // is LOADING.
    if (state.state == CategoryTreeState.LOADING) {
      currentLoadTask.cancel(true);
      state.state = CategoryTreeState.NOT_LOADED;
    }
    loadCategoryTree();
  }

  private void notifyListeners(CategoryTreeState state) {
    for (CategoryTreeStateListener listener : listeners) {
      listener.onStateChanged(state);
    }
  }

  public class CategoryTreeState {
    //the request not sended yet
    public static final int     NOT_LOADED         = 0;
    //request was sended, but no answer received
    public static final int     LOADING            = 1;
    //request was sended, answer received
    public static final int     LOADED             = 2;

    List<Category>          categoriesTree;
    Exception                    exception;
    int                          state              = NOT_LOADED;
    /**
     * Set only by a finished load and left out by copy(), so snapshots always carry null here.
     */
    private String               uiLang;

    public int getState() {
      return state;
    }

    public List<Category> getCategoriesTree() {
      return categoriesTree;
    }

    public Exception getException() {
      return exception;
    }

    public CategoryTreeState copy() {
      CategoryTreeState copy = new CategoryTreeState();
      copy.state = state;
      copy.exception = exception;
      // The list is shared with the live state, not duplicated.
      copy.categoriesTree = categoriesTree;
      return copy;
    }

    public boolean isLoadedSuccessfully() {
      return exception == null && state == LOADED;
    }

    /**
     * Copies the subcategories of the tree's first element into a new list, or returns an empty
     * list when no tree is held. Each returned category has its parent cleared in place, which
     * also changes the shared tree.
     */
    public List<Category> getSecondLevelCategoriesList() {
      List<Category> list;
      if (categoriesTree != null) {
        list = new ArrayList<Category>();
        for (Category subcategory : categoriesTree.get(0).getSubCategories()) {
          subcategory.setParent(null);
          list.add(subcategory);
        }
      } else {
        list = new ArrayList<Category>();
      }
      return list;
    }
  }

  public interface CategoryTreeStateListener {
    public void onStateChanged(CategoryTreeState state);
  }

  private class LoadCategoryTreeTask extends AsyncTask<Void, Void, Void> {

    private Exception         e;
    private List<Category> categoriesTree;
    private String            uiLanguage;

    @Override
    protected void onPreExecute() {
      // Clearing first keeps listeners from seeing an old tree or error together with the LOADING
      // state.
      state.exception = null;
      state.categoriesTree = null;
      state.state = CategoryTreeState.LOADING;
      notifyListeners(state.copy());
    }

    @Override
    protected Void doInBackground(Void... params) {
      OSTLogger.e("Do in bckg");
      try {
        uiLanguage = Locale.getDefault().getISO3Language();
        categoriesTree = ManagersFactory.getCommunicationManager().getCategories();
      } catch (Exception e) {
        OSTLogger.e(LOG_TAG, "could not retreive start page", e);
        this.e = e;
      }
      return null;
    }

    @Override
    protected void onCancelled() {
      super.onCancelled();
      OSTLogger.e(LOG_TAG, "load start page task canceled");
    }

    @Override
    protected void onPostExecute(Void result) {
      // LOADED is set on failure too; listeners tell the two cases apart with
      // isLoadedSuccessfully.
      state.state = CategoryTreeState.LOADED;
      state.exception = e;
      state.categoriesTree = categoriesTree;
      state.uiLang = uiLanguage;
      notifyListeners(state.copy());
      currentLoadTask = null;
    }
  }
}
