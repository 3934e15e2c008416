/*
 * Buys one file of an item through the communication manager, pushes the returned item into the
 * start page book lists, and tells every PurchaseListener about it on the main thread.
 */
package com.cyvevo.bookland.mvc.model;

import android.os.Handler;
import android.os.Looper;

import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.network.CommunicationManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class PurchaseModel {

  /**
   * Bound to the main looper, so listener callbacks run on the main thread whichever thread called
   * purchaseItem.
   */
  private Handler               handler     = new Handler(Looper.getMainLooper());

  private List<PurchaseListener> listeners   = new ArrayList<PurchaseListener>();

  /*package*/ PurchaseModel() {
  }

  /**
   * Runs the network purchase on the caller's thread and returns the server's item. The purchased
   * file is looked up among the item's files by id and is null if none matches. A null item skips
   * the updates and notifications and is returned as is.
   */
  public Item purchaseItem(String id, long purchasedFileId)
      throws IOException, JSONException, AccountModel.AccountChangedException, InterruptedException {
    CommunicationManager communicationManager = ManagersFactory.getCommunicationManager();
    Item item = communicationManager.purchase(id, purchasedFileId);
    if (item != null) {
      FileModel purchasedFileModel = null;
      for (FileModel file : item.getFiles()) {
        if (file.getId() == purchasedFileId) {
          purchasedFileModel = file;
          break;
        }
      }
      ModelsFactory.updateItemInStartPageBooksModels(item);
      notifyItemOwned(item, purchasedFileModel);
    }
    return item;
  }

  public void addListener(PurchaseListener listener) {
    listeners.add(listener);
  }

  public void removeListener(PurchaseListener listener) {
    listeners.remove(listener);
  }

  private void notifyItemOwned(final Item result, final FileModel file) {
    // Listeners are iterated when the posted runnable runs on the main thread, not at the time of
    // the call.
    handler.post(new Runnable() {
      @Override
      public void run() {
        for (PurchaseListener listener : listeners) {
          listener.onItemOwned(result, file);
        }
      }
    });
  }

  public interface PurchaseListener {
    public void onItemOwned(Item item, FileModel purchasedFile);
  }

}
