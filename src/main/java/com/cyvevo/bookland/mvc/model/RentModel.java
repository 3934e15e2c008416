/*
 * Rents one file of an item through the communication manager and broadcasts the result. rentItem
 * makes the request in the caller's thread and finds the rented file inside the returned item. It
 * then pushes the updated item into the start-page book models and queues a notification on the
 * main looper, so each registered RentListener hears onItemOwned there.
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

public class RentModel {

    public interface RentListener {
        void onItemOwned(Item item, FileModel file);
    }

    /**
     * Bound to the main looper, so callbacks posted through it run on the main thread whatever
     * thread called rentItem.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    private List<RentListener> listeners = new ArrayList<RentModel.RentListener>();

    RentModel() {
    }

    public Item rentItem(String itemId, long fileId) throws IOException,
            JSONException,
            AccountModel.AccountChangedException, InterruptedException {
        CommunicationManager communicationManager = ManagersFactory.getCommunicationManager();
        Item item = communicationManager.rent(itemId, fileId);
        if (item != null) {
            // Stays null when no file of the returned item has the requested id; listeners then
            // receive a null file.
            FileModel rentedFile = null;
            for (FileModel file : item.getFiles()) {
                if (file.getId() == fileId) {
                    rentedFile = file;
                    break;
                }
            }
            ModelsFactory.updateItemInStartPageBooksModels(item);
            notifyItemOwned(item, rentedFile);
        }
        return item;
    }

    public void addListener(RentListener listener) {
        listeners.add(listener);
    }

    public void removeListener(RentListener listener) {
        listeners.remove(listener);
    }

    private void notifyItemOwned(final Item item, final FileModel file) {
        handler.post(new Runnable() {

            @Override
            public void run() {
                for (RentListener listener : listeners) {
                    listener.onItemOwned(item, file);
                }
            }
        });

    }

}
