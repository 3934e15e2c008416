/*
 * Shows the account's saved payment cards and acts on the user's choice according to the
 * DialogType given at creation. In MY_CARDS mode a tap asks for confirmation and then deletes the
 * card on the server; in the other modes a tap opens AddCardDialog or ExistingCardDialog and
 * closes this dialog. Cards are loaded by a LoadAccountCardsTask and deletions run in a
 * DeleteCardTask, both held in static fields so they outlive a recreated instance. Lifecycle
 * methods attach and detach the current instance, and saved state lets a new instance reuse the
 * list, reattach to a running task, or start a fresh fetch.
 */
package com.cyvevo.bookland.mvc.controller.dialogfragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.CurrenciesResponse;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.PayOnlineCardInfo;
import com.cyvevo.bookland.mvc.controller.activity.BaseActivity;
import com.cyvevo.bookland.mvc.controller.adapter.CardsAdapterMyCards;
import com.cyvevo.bookland.mvc.controller.adapter.CardsAdapterPmtOpt;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.util.FragmentUtils;
import com.cyvevo.bookland.util.OSTLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CardsDialog extends DialogFragment {
    /**
     * Class representing different cards behavior.
     */
    public enum DialogType {
        TOP_UP_BALANCE,
        PURCHASE,
        MY_CARDS,
        RENT
    }

    /**
     * The same tag is used to show the dialog and, in DeleteConfirmationListener, to find it
     * again, so the two lookups depend on this single value.
     */
    private static final String DIALOG_TAG = CardsDialog.class.getSimpleName() + ".tag";
    /**
     * Keys prefixed with the class name; the first four hold saved instance state, the last three
     * hold creation arguments.
     */
    private static final String CARDS_KEY = CardsDialog.class.getSimpleName() + ".cardsKey";
    private static final String PO_CURRENCIES_KEY = CardsDialog.class.getSimpleName() + ".poCurrencies";
    private static final String WAITING_CARDS_KEY = CardsDialog.class.getSimpleName() + ".waitingCards";
    private static final String WAITING_DELETE_CARD_KEY = CardsDialog.class.getSimpleName() + ".waitingDeletecard";
    private static final String ITEM_KEY = CardsDialog.class.getSimpleName() + ".itemKey";
    private static final String FILE_KEY = CardsDialog.class.getSimpleName() + ".fileKey";
    private static final String TYPE_KEY = CardsDialog.class.getSimpleName() + ".typeKey";

    private View errorLL;

    private ProgressBar progressBP;

    private ListView cardsListVL;

    private DialogType dialogType;
    /**
     * Stays null in MY_CARDS mode, because the load task skips the currencies request there; it is
     * passed unchanged to the add and existing card dialogs.
     */
    private CurrenciesResponse poCurrencies;

    private ItemShort item;
    private FileModel file;

    /**
     * True from the load task's onPreExecute until its onPostExecute reaches a dialog; it is saved
     * across recreation so onCreateView reattaches to an in-flight fetch instead of starting a
     * second one.
     */
    private boolean waitingCards;
    private boolean waitingDeletCard;

    /**
     * Static so a task started by one instance can be handed to the instance that replaces it
     * after recreation; only one load and one delete are tracked, and starting a new one
     * overwrites the reference.
     */
    private static LoadAccountCardsTask cardsTask;
    private static DeleteCardTask deleteCardTask;

    private List<PayOnlineCardInfo> cardsList;

    /**
     * Show cards dialog to the user when purchasing or renting book.
     *
     * @param context activity
     * @param item instance of item being paid for
     * @param file instance of file being paid for
     * @param areCardsForRenting whether card is being added/chosen for rent
     */
    public static void showDialogForPurchase(FragmentActivity context, ItemShort item, FileModel file, boolean areCardsForRenting) {
        CardsDialog cardsDialog = newInstance(item, file, areCardsForRenting);
        FragmentUtils.showDialogSafely(context, cardsDialog, DIALOG_TAG);
    }

    /**
     * Show cards dialog to the user when topping up balance.
     *
     * @param context activity
     */
    public static void showDialogForTopUp(FragmentActivity context) {
        FragmentUtils.showDialogSafely(context, newInstance(DialogType.TOP_UP_BALANCE),
                DIALOG_TAG);
    }

    /**
     * Show cards dialog to the user when deleting credit cards.
     *
     * @param context activity
     */
    public static void showDialogForDeleteCards(FragmentActivity context) {
        FragmentUtils.showDialogSafely(context, newInstance(DialogType.MY_CARDS),
                DIALOG_TAG);
    }

    /**
     * Constructor of cards dialog.
     *
     * @param item instance of item being paid for
     * @param file instance of file being paid for
     * @param isRent whether cards dialog is being shown for renting book or not
     */
    private static CardsDialog newInstance(ItemShort item, FileModel file,
            boolean isRent) {
        // Item and file are added to the bundle built by the type-only overload, so they come back
        // from the arguments after recreation just like the type.
        CardsDialog dialog = newInstance(isRent ? DialogType.RENT : DialogType.PURCHASE);
        dialog.getArguments().putParcelable(ITEM_KEY, item);
        dialog.getArguments().putParcelable(FILE_KEY, file);

        return dialog;
    }

    /**
     * Constructor of cards dialog.
     *
     * @param contentType specified cards content type
     */
    private static CardsDialog newInstance(DialogType contentType) {
        CardsDialog dialog = new CardsDialog();

        Bundle args = new Bundle();
        args.putSerializable(TYPE_KEY, contentType);
        dialog.setArguments(args);

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NORMAL, R.style.OST_Theme_Dialog_NoActionBar);

        Bundle data = getArguments();
        // Every factory method stores TYPE_KEY, so the type is set for each dialog shown through
        // them.
        dialogType = (DialogType) data.getSerializable(TYPE_KEY);

        // Item and file are only passed when buying or renting
        if (dialogType == DialogType.PURCHASE || dialogType == DialogType.RENT) {
            item = data.getParcelable(ITEM_KEY);
            file = data.getParcelable(FILE_KEY);
        }

        // A restored non-null cardsList makes onCreateView fill the list directly, with no new
        // request.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey(CARDS_KEY)) {
                cardsList = savedInstanceState.getParcelableArrayList(CARDS_KEY);
            }

            if (savedInstanceState.containsKey(PO_CURRENCIES_KEY)) {
                poCurrencies = savedInstanceState.getParcelable(PO_CURRENCIES_KEY);
            }

            waitingCards = savedInstanceState.getBoolean(WAITING_CARDS_KEY);
            waitingDeletCard = savedInstanceState.getBoolean(WAITING_DELETE_CARD_KEY);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The layout carries its own title TextView filled from getDialogTitleId, so the window
        // title bar is removed.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.dialogfragment_cards, container, false);

        progressBP = (ProgressBar) view.findViewById(R.id.bp_progress_indicator);
        errorLL = view.findViewById(R.id.v_error_description);
        cardsListVL = (ListView) view.findViewById(R.id.lv_cards_list);

        errorLL.setVisibility(View.GONE);
        cardsListVL.setOnItemClickListener(onItemClickListener);

        ((TextView) view.findViewById(R.id.tv_dialog_title)).setText(getDialogTitleId());

        // There are several scenarios for retrieving cards list
        // 1. Cards list is available (restored from saved state) - populate cards ListView
        // 2. Cards task is running in the background - try to attach listeners to the background task
        // (if task had finished the updating of the already finished task should be performed)
        // 3. Cards list is not available - get cards and show dialog as they are available (when populating)
        if (cardsList != null) {
            // Hides the progress bar and shows the list before filling it from the restored cards.
            setUIByCardsTaskState(false);
            populateCardsList();
        } else if (waitingCards) {
            if (cardsTask != null) {
                cardsTask.setDialog(this);
                if (cardsTask.getStatus() == AsyncTask.Status.FINISHED) {
                    // The task finished while no dialog was attached, so its onPostExecute skipped
                    // all UI work; calling it again hands the kept cards, currencies or error to
                    // this instance.
                    cardsTask.onPostExecute(null);
                } else {
                    setUIByCardsTaskState(true);
                }
            } else {
                // Otherwise start task
                cardsTask = new LoadAccountCardsTask(this);
                // The constructor stores this instance and its type; execute then runs
                // onPreExecute, which shows the progress bar and sets waitingCards.
                cardsTask.execute();
            }
        } else {
            // Otherwise start task
            cardsTask = new LoadAccountCardsTask(this);
            cardsTask.execute();
        }

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // try to attach listeners to the background task
        if (waitingDeletCard) {
            if (deleteCardTask != null) {
                deleteCardTask.setDialog(this);
                // Same replay as for loading: a deletion that completed while detached delivers
                // its toast and list update now.
                if (deleteCardTask.getStatus() == AsyncTask.Status.FINISHED) {
                    deleteCardTask.onPostExecute(null);
                }
            } else {
                // deletion task is gone, so hide progress and close the dialog
                ((BaseActivity) getActivity()).dismissProgressDialog();
                dismiss();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cardsList != null) {
            // The cast is valid only when cardsList is an ArrayList at runtime; otherwise it
            // throws ClassCastException.
            outState.putParcelableArrayList(CARDS_KEY, (ArrayList) cardsList);
        }

        if (poCurrencies != null) {
            outState.putParcelable(PO_CURRENCIES_KEY, poCurrencies);
        }

        outState.putBoolean(WAITING_CARDS_KEY, waitingCards);
        outState.putBoolean(WAITING_DELETE_CARD_KEY, waitingDeletCard);
    }

    @Override
    public void onStop() {
        super.onStop();

        // Detaching a running deletion makes its onPostExecute skip toasts and list changes for a
        // stopped dialog; onStart attaches again and replays the result if it finished in the
        // meantime.
        if (deleteCardTask != null && deleteCardTask.getStatus() == AsyncTask.Status.RUNNING) {
            deleteCardTask.setDialog(null);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Comparing with this stops the old instance's teardown from detaching a newer instance
        // that may already have attached in its own onCreateView.
        if (cardsTask != null && cardsTask.dialog == this) {
            cardsTask.setDialog(null);
        }
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        if (cardsTask != null && cardsTask.getStatus() == AsyncTask.Status.RUNNING) {
            // cancel(true) interrupts the worker thread, and a cancelled AsyncTask does not call
            // onPostExecute, so no result is applied after the user backs out.
            cardsTask.cancel(true);
        }
    }

    /**
     * Setup cards UI depends on whether cards task is running in the background.
     *
     * @param isInProgress whether cards task is running in the background or not
     */
    private void setUIByCardsTaskState(boolean isInProgress) {
        cardsListVL.setVisibility(isInProgress ? View.GONE : View.VISIBLE);
        progressBP.setVisibility(isInProgress ? View.VISIBLE : View.GONE);
    }

    /**
     * Populate cards list with retrieved cards.
     */
    private void populateCardsList() {
        // Adapters get a context wrapped in the dialog theme so their rows are styled like the
        // dialog rather than the activity.
        Context context = new ContextThemeWrapper(getActivity(),
                R.style.OST_Theme_Dialog_NoActionBar);

        BaseAdapter adapter = null;
        // In MY_CARDS rows map one-to-one to cardsList, while onItemClick treats row 0 of the
        // payment-options adapter as the add-card row.
        if (dialogType == DialogType.MY_CARDS) {
            adapter = new CardsAdapterMyCards(context, cardsList);
        } else {
            adapter = new CardsAdapterPmtOpt(context, cardsList);
        }

        cardsListVL.setAdapter(adapter);
    }

    /**
     * Delete from server and from UI credit card.
     *
     * @param poCardInfo information about credit card to be deleted
     */
    private void deleteCard(PayOnlineCardInfo poCardInfo) {
        // Keeping the task in the static field lets onStart reattach a later instance; setDialog
        // must precede execute because onPreExecute reads dialog to show the progress dialog.
        deleteCardTask = new DeleteCardTask(poCardInfo);
        deleteCardTask.setDialog(this);
        deleteCardTask.execute();
    }

    /**
     * Delete credit card from UI.
     *
     * @param poCardInfo information about credit card to be deleted
     */
    private void deleteCardFromList(PayOnlineCardInfo poCardInfo) {
        // Removes the first element equal to poCardInfo and redraws the list; deleting the only
        // card, for example, leaves the list empty, so the user gets the empty-list toast and the
        // dialog closes.
        cardsList.remove(poCardInfo);
        ((BaseAdapter) cardsListVL.getAdapter()).notifyDataSetChanged();
        if (cardsList.isEmpty()) {
            showEmptyListToast();
            dismiss();
        }
    }

    /**
     * Show toast message indicating that there are no more cards.
     */
    private void showEmptyListToast() {
        String msg = getString(R.string.dialog_my_cards_empty_list);
        Toast.makeText(getActivity(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns dialog title resource based on dialog type.
     *
     * @return title resource Id
     */
    private int getDialogTitleId() {
        // Defaults to the payment-options title; TOP_UP_BALANCE maps to the top-up title, MY_CARDS
        // to the my-cards title, and PURCHASE and RENT share the payment-options title.
        int titleResId = R.string.dialog_po_title_payment_options;
        switch (dialogType) {
            case TOP_UP_BALANCE:
                titleResId = R.string.dialog_po_title_top_up;
                break;
            case PURCHASE:
            case RENT:
                titleResId = R.string.dialog_po_title_payment_options;
                break;
            case MY_CARDS:
                titleResId = R.string.dialog_po_title_my_cards;
                break;
            default:
                break;
        }
        return titleResId;
    }

    /**
     * Responsible for loading account cards in background.
     */
    private static class LoadAccountCardsTask extends AsyncTask<Void, Void, Void> {
        /**
         * Copied at construction because doInBackground runs on a worker thread and must not read
         * through dialog, which can be swapped or set to null meanwhile.
         */
        private final DialogType dialogType;

        /**
         * Any failure in the background step is kept here and reported in onPostExecute instead of
         * being thrown.
         */
        private Exception e;
        private CardsDialog dialog;

        /**
         * Results stay on the task so a finished task can hand them to a later dialog through a
         * repeated onPostExecute.
         */
        private List<PayOnlineCardInfo> cards;
        private CurrenciesResponse currencies;

        /**
         * Constructor.
         *
         * @param dialog whose lifecycle will be attached to this task
         */
        private LoadAccountCardsTask(CardsDialog dialog) {
            this.dialog = dialog;
            this.dialogType = dialog.dialogType;
        }

        @Override
        protected void onPreExecute() {
            dialog.setUIByCardsTaskState(true);
            dialog.waitingCards = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Cards are always fetched; currencies only when the user may pay, so for MY_CARDS
                // currencies stays null.
                cards = ManagersFactory.getCommunicationManager().getAccountPayOnlineCards();

                if (dialogType != DialogType.MY_CARDS) {
                    currencies = ManagersFactory.getCommunicationManager()
                            .getPayOnlineCurrencies();
                }

                if (dialogType == DialogType.TOP_UP_BALANCE) {
                    // Refresh account info so it is up to date after a top up
                    ModelsFactory.getAccountModel().updateAccountInfo();
                }
            } catch (Exception e) {
                this.e = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With no dialog attached, the results are left on the task and a later onCreateView
            // replays them.
            if (dialog != null) {
                dialog.waitingCards = false;

                if (e != null) {
                    ((BaseActivity) dialog.getActivity()).showErrorDialog(e);
                    dialog.dismiss();
                } else if (cards.isEmpty()) {
                    switch (dialog.dialogType) {
                        case MY_CARDS:
                            dialog.showEmptyListToast();
                            break;
                        case PURCHASE:
                            AddCardDialog.showDialog(dialog.getActivity(), currencies, dialog.item,
                                    dialog.file, false);
                            break;
                        case RENT:
                            AddCardDialog.showDialog(dialog.getActivity(), currencies, dialog.item,
                                    dialog.file, true);
                            break;
                        case TOP_UP_BALANCE:
                            AddCardDialog.showDialog(dialog.getActivity(), currencies);
                            break;
                        default:
                            break;
                    }
                    dialog.dismiss();
                } else {
                    // Only a non-empty result is kept on the dialog, so saved state later holds
                    // real cards and currencies.
                    dialog.setUIByCardsTaskState(false);
                    dialog.poCurrencies = currencies;
                    dialog.cardsList = cards;

                    dialog.populateCardsList();
                }
            }
        }

        private void setDialog(CardsDialog cardsDialog) {
            this.dialog = cardsDialog;
        }
    }

    /**
     * Responsible for deleting credit card from server.
     */
    private static class DeleteCardTask extends AsyncTask<Void, Void, Void> {
        /**
         * Holds the server's answer; false with no exception shows only the failure toast and
         * leaves the list unchanged.
         */
        private boolean cardDeleted;

        private Exception e;

        private CardsDialog dialog;
        private PayOnlineCardInfo poCardInfo;

        /**
         * Constructor.
         *
         * @param poCardInfo credit card information
         */
        private DeleteCardTask(PayOnlineCardInfo poCardInfo) {
            this.poCardInfo = poCardInfo;
        }

        @Override
        protected void onPreExecute() {
            ((BaseActivity) dialog.getActivity())
                    .showProgressDialog(dialog.getString(R.string.progress_loading), false);
            // Set together with the progress dialog so that a recreated instance's onStart knows a
            // deletion is pending.
            dialog.waitingDeletCard = true;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                TimeUnit.SECONDS.sleep(3);
                cardDeleted = ManagersFactory.getCommunicationManager()
                        .deleteAccountPayOnlineCard(poCardInfo.getId());
            } catch (Exception e) {
                OSTLogger.e("Could not delete card", e);
                this.e = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (dialog != null) {
                ((BaseActivity) dialog.getActivity()).dismissProgressDialog();
                if (e != null) {
                    ((BaseActivity) dialog.getActivity()).showErrorDialog(e);
                } else {
                    int msgId = cardDeleted ? R.string.dialog_my_cards_card_deleted : R.string.dialog_my_cards_card_deletion_failed;
                    String msg = dialog.getString(msgId);
                    Toast.makeText(dialog.getActivity(), msg, Toast.LENGTH_SHORT).show();
                    if (cardDeleted) {
                        dialog.deleteCardFromList(poCardInfo);
                    }
                }
                // Clearing both the flag and the static reference after delivery means a later
                // onStart neither reattaches nor dismisses.
                dialog.waitingDeletCard = false;
                deleteCardTask = null;
            }
        }

        private void setDialog(CardsDialog dialog) {
            this.dialog = dialog;
        }
    }

    /**
     * Listener responsible for responding the user choice when deleting credit card.
     */
    private static class DeleteConfirmationListener implements ConfirmationDialogFragment.ConfirmationDialogListener {
        /**
         * The listener keeps only the card, not a dialog reference, and looks the dialog up by tag
         * on confirm, so it still reaches the current instance if the dialog was recreated while
         * the confirmation was open.
         */
        private static final long serialVersionUID = 2908689832884801726L;
        private PayOnlineCardInfo poCardInfo;

        /**
         * Constructor.
         *
         * @param poCardInfo credit card information
         */
        private DeleteConfirmationListener(PayOnlineCardInfo poCardInfo) {
            this.poCardInfo = poCardInfo;
        }

        @Override
        public void onConfirm(FragmentActivity context) {
            // Assumes a CardsDialog is registered under DIALOG_TAG in this activity when the user
            // confirms.
            CardsDialog dialog = (CardsDialog)
                    context.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
            dialog.deleteCard(poCardInfo);
        }

        @Override
        public void onCancel(FragmentActivity context) {
        }
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // A tap in MY_CARDS does not dismiss; the dialog stays open for the confirmation and
            // deletion.
            if (dialogType == DialogType.MY_CARDS) {
                PayOnlineCardInfo poCardInfo = (PayOnlineCardInfo) parent.getItemAtPosition(position);
                DeleteConfirmationListener listener = new DeleteConfirmationListener(poCardInfo);
                String msg = getString(R.string.dialog_my_cards_delete_conf_message);
                ConfirmationDialogFragment.showDialog(getActivity(), listener, null, msg);
            } else {
                // The first item is reserved for adding new card
                if (position == 0) {
                    if (dialogType == DialogType.PURCHASE || dialogType == DialogType.RENT) {
                        AddCardDialog.showDialog(getActivity(), poCurrencies, item, file,
                                dialogType == DialogType.RENT);
                    } else {
                        AddCardDialog.showDialog(getActivity(), poCurrencies);
                    }
                } else {
                    // Card rows sit one below their list index, so tapping row 2 selects cardsList
                    // index 1.
                    PayOnlineCardInfo card = cardsList.get(position - 1);
                    if (dialogType == DialogType.PURCHASE || dialogType == DialogType.RENT) {
                        ExistingCardDialog.showDialog(getActivity(), poCurrencies, card, item, file,
                                dialogType == DialogType.RENT);
                    } else {
                        ExistingCardDialog.showDialog(getActivity(), poCurrencies, card);
                    }
                }

                // Dismissed after any payment-mode tap, since the add or existing card dialog
                // takes over.
                dismiss();
            }
        }
    };
}
