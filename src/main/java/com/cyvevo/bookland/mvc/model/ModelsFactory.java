/*
 * Creates and caches the models. It keeps one shared instance each of the start page, category
 * tree, account, DRM, content settings, books loader, purchase, rent and search models, plus
 * per-key CategoryModel, BookModel and StartPageBooksModel instances in concurrent maps. Single
 * instances use double-checked locking on volatile fields with the class as the lock, so
 * concurrent first calls build only one object. Keyed models are registered as listeners of other
 * models when created. Category and book models are unregistered again when removed or cleared.
 * The class also owns the thread pool that models such as CategoryTreeModel run their tasks on.
 */
package com.cyvevo.bookland.mvc.model;

import android.annotation.SuppressLint;
import android.os.Build;

import com.cyvevo.bookland.models.ItemShort;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ModelsFactory {

  // -------------------------------------------------------------------------
  // CONSTS
  // -------------------------------------------------------------------------

  private static final int                                         CORE_POOLS_SIZE             = 5;

  // -------------------------------------------------------------------------
  // FIELDS
  // -------------------------------------------------------------------------

  private static final ExecutorService                             executor                    = createExecutor();
  /**
   * Keyed by list position; no method here removes entries.
   */
  private static volatile ConcurrentHashMap<Integer, StartPageBooksModel> startPageBooksModels = new ConcurrentHashMap<Integer, StartPageBooksModel>();
  private volatile static ConcurrentHashMap<String, BookModel>     itemModelsMap               = new ConcurrentHashMap<String, BookModel>();
  private volatile static ConcurrentHashMap<String, CategoryModel> categoryModelsMap           = new ConcurrentHashMap<String, CategoryModel>();

  private volatile static StartPageModel                                   startPageModel;
  private volatile static CategoryTreeModel                                categoryTreeModel;
  private volatile static AccountModel                             accountModel;
  private volatile static DrmModel                                 drmModel;
  private volatile static ContentSettingsModel                     contentSettingsModel;
  private volatile static BooksLoaderModel                         booksLoaderModel;
  private volatile static PurchaseModel                            purchaseModel;
  private volatile static SearchModel                              searchmodel;
  private volatile static RentModel                                rentModel;

  // -------------------------------------------------------------------------
  // IMPLEMENTATION
  // -------------------------------------------------------------------------

  // ---------------------------------------------
  // Getters and settings
  // ---------------------------------------------

  static ExecutorService getExecutor() {
    // Package-private, so only classes in this package reach the shared pool.
    return executor;
  }

  public static StartPageModel getStartPageModel() {
    // The unsynchronized check skips the lock once the instance exists. The second check inside
    // the lock stops two threads that both saw null from each creating a model. Because the field
    // is volatile, threads that skip the lock see the finished object.
    if (startPageModel == null) {
      synchronized (ModelsFactory.class) {
        if (startPageModel == null) {
          startPageModel = new StartPageModel();
        }
      }
    }
    return startPageModel;
  }

  // ---------------------------------------------
  // Some models
  // ---------------------------------------------

  public static CategoryTreeModel getCategoryTreeModel() {
    if (categoryTreeModel == null) {
      synchronized (ModelsFactory.class) {
        if (categoryTreeModel == null) {
          categoryTreeModel = new CategoryTreeModel();
        }
      }
    }
    return categoryTreeModel;
  }

  public static AccountModel getAccountModel() {
    if (accountModel == null) {
      synchronized (ModelsFactory.class) {
        if (accountModel == null) {
          accountModel = new AccountModel();
        }
      }
    }
    return accountModel;
  }

  public static DrmModel getDrmModel() {
    if (drmModel == null) {
      synchronized (ModelsFactory.class) {
        if (drmModel == null) {
          drmModel = new DrmModel();
        }
      }
    }
    return drmModel;
  }

  public static ContentSettingsModel getContentSettingsModel() {
    if (contentSettingsModel == null) {
      synchronized (ModelsFactory.class) {
        if (contentSettingsModel == null) {
          contentSettingsModel = new ContentSettingsModel();
        }
      }
    }
    return contentSettingsModel;
  }

  public static BooksLoaderModel getBooksLoaderModel() {
    if (booksLoaderModel == null) {
      synchronized (ModelsFactory.class) {
        if (booksLoaderModel == null) {
          booksLoaderModel = new BooksLoaderModel();
        }
      }
    }
    return booksLoaderModel;
  }

  // ---------------------------------------------
  // CategoryModel controlled by hashmap
  // ---------------------------------------------

  public static CategoryModel getCategoryModel(String categoryPath) {
    // The model is put in the map and then registered with the settings and account models, both
    // under the class lock. Another caller creating the same path waits for the lock and then
    // finds the entry. The final get returns whichever instance is in the map. A null path throws,
    // since ConcurrentHashMap rejects null keys.
    if (categoryModelsMap.get(categoryPath) == null) {
      synchronized (ModelsFactory.class) {
        if (categoryModelsMap.get(categoryPath) == null) {
          CategoryModel categoryModel = new CategoryModel();
          categoryModelsMap.put(categoryPath, categoryModel);
          ModelsFactory.getContentSettingsModel().addListener(categoryModel);
          ModelsFactory.getAccountModel().addAccountModelListener(categoryModel);

        }
      }
    }
    return categoryModelsMap.get(categoryPath);
  }

  public static void removeCategoryModel(String categoryPath) {
    // The unlocked check skips locking for unknown paths. The helper checks again under the lock
    // before it cancels the model's load task, detaches it from both listener lists and removes
    // it.
    if (categoryModelsMap.get(categoryPath) != null) {
      synchronized (ModelsFactory.class) {
        removeCategoryModelNotSynchronized(categoryPath);
      }
    }
  }

  private static void removeCategoryModelNotSynchronized(String categoryPath) {
    if (categoryModelsMap.get(categoryPath) != null) {
      CategoryModel categoryModel = categoryModelsMap.get(categoryPath);
      categoryModel.cancelLoadTask();
      ModelsFactory.getContentSettingsModel().removeListener(categoryModel);
      ModelsFactory.getAccountModel().removeAccountModelListener(categoryModel);
      categoryModelsMap.remove(categoryPath);
    }
  }

  public static void clearCategoryModelsMap() {
    synchronized (ModelsFactory.class) {
      // Removing through the iterator deletes each entry during the loop; each model is first
      // detached from the content settings and account listeners.
      Iterator<Map.Entry<String, CategoryModel>> it = categoryModelsMap.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, CategoryModel> item = it.next();
        ModelsFactory.getContentSettingsModel().removeListener(item.getValue());
        ModelsFactory.getAccountModel().removeAccountModelListener(item.getValue());
        it.remove();
      }
    }
  }

  // ---------------------------------------------
  // ItemModel controlled by hashmap
  // ---------------------------------------------

  public static BookModel getItemModel(String itemId) {
    if (itemModelsMap.get(itemId) == null) {
      synchronized (ModelsFactory.class) {
        if (itemModelsMap.get(itemId) == null) {
          // A BookModel is built with its id and, besides the settings and account models, also
          // listens to the books loader.
          BookModel itemModel = new BookModel(itemId);
          itemModelsMap.put(itemId, itemModel);
          ModelsFactory.getContentSettingsModel().addListener(itemModel);
          ModelsFactory.getAccountModel().addAccountModelListener(itemModel);
          ModelsFactory.getBooksLoaderModel().addSettingsListener(itemModel);
        }
      }
    }
    return itemModelsMap.get(itemId);
  }

  public static void clearItemModelsMap() {
    synchronized (ModelsFactory.class) {
      // Under the class lock, each book model is detached from all three models it was registered
      // with and its load task is cancelled before its entry is removed.
      Iterator<Map.Entry<String, BookModel>> it = itemModelsMap.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry<String, BookModel> item = it.next();
        BookModel itemModel = item.getValue();
        ModelsFactory.getContentSettingsModel().removeListener(itemModel);
        ModelsFactory.getAccountModel().removeAccountModelListener(itemModel);
        ModelsFactory.getBooksLoaderModel().removeSettingsListener(itemModel);
        itemModel.cancelLoadTask();
        it.remove();
      }
    }
  }

  // ---------------------------------------------
  // Related to buy
  // ---------------------------------------------

  public static PurchaseModel getPurchaseModel() {
    if (purchaseModel == null) {
      synchronized (ModelsFactory.class) {
        if (purchaseModel == null) {
          purchaseModel = new PurchaseModel();
        }
      }
    }
    return purchaseModel;
  }
  public static RentModel getRentModel() {
    if (rentModel == null) {
      synchronized (ModelsFactory.class) {
        if (rentModel == null) {
          rentModel = new RentModel();
        }
      }
    }
    return rentModel;
  }

  // ---------------------------------------------
  // Related to search
  // ---------------------------------------------

  public static SearchModel getSearchModel() {
    if (searchmodel == null) {
      synchronized (ModelsFactory.class) {
        if (searchmodel == null) {
          searchmodel = new SearchModel();
        }
      }
    }
    return searchmodel;
  }

  // ---------------------------------------------
  // Related to start page books list
  // ---------------------------------------------

  public static StartPageBooksModel getStartPageBooksModel(int position) {
    if (startPageBooksModels.get(position) == null) {
      synchronized (ModelsFactory.class) {
        if (startPageBooksModels.get(position) == null) {
          StartPageBooksModel model = new StartPageBooksModel(position);
          // Registered with the start page model before it is published in the map.
          ModelsFactory.getStartPageModel().addListener(model);
          startPageBooksModels.put(position, model);
        }
      }
    }
    return startPageBooksModels.get(position);
  }

  public static void updateItemInStartPageBooksModels(ItemShort item) {
    // Holding the class lock stops new start-page models from being created while every existing
    // one receives the updated item.
    synchronized(ModelsFactory.class) {
      for(StartPageBooksModel model : startPageBooksModels.values()) {
        model.updateItem(item);
      }
    }
  }

  // -------------------------------------------------------------------------
  // UTILS
  // -------------------------------------------------------------------------

  @SuppressLint("NewApi")
  private static ThreadPoolExecutor createExecutor() {
    // With an unbounded queue, the pool never grows past its 5 core threads; extra tasks wait in
    // the queue.
    ThreadPoolExecutor executor = new ThreadPoolExecutor(CORE_POOLS_SIZE, CORE_POOLS_SIZE,
        60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
    // allowCoreThreadTimeOut exists only from API level 9, so older releases keep all 5 threads
    // alive. On newer releases, an idle thread ends after the 60-second keep-alive.
    if (Build.VERSION.SDK_INT > 8) {
      executor.allowCoreThreadTimeOut(true);
    }
    return executor;
  }
}
