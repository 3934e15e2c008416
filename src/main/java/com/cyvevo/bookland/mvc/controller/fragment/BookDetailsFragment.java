/*
 * Shows one store book and drives its actions: open the local file, preview a sample, download,
 * rent or purchase. The item comes from a BookModel keyed by the id in the fragment arguments, and
 * setUIByModelState switches between a spinner, an error panel with a reload button, and the
 * content. Once content is shown, populateUI fills the views and populateBottomPanel chooses
 * between a download progress strip and the action buttons. Callbacks from the loader, purchase
 * and rent models and a scan-completed broadcast all lead back to populateBottomPanel, so the
 * buttons follow ownership and download state. Model listeners live from onCreateView to
 * onDestroyView, and the broadcast receiver from onResume to onPause.
 */
package com.cyvevo.bookland.mvc.controller.fragment;

import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.NetworkImageView;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.auth.StoreAccount;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.models.Category;
import com.cyvevo.bookland.models.Contributor;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.models.Language;
import com.cyvevo.bookland.models.Money;
import com.cyvevo.bookland.models.Renting;
import com.cyvevo.bookland.mvc.controller.activity.BaseActivity;
import com.cyvevo.bookland.mvc.controller.activity.BookDetailsActivity;
import com.cyvevo.bookland.mvc.controller.dialogfragments.ChooseFormatDialog;
import com.cyvevo.bookland.mvc.controller.dialogfragments.PurchaseDialog;
import com.cyvevo.bookland.mvc.model.AccountModel;
import com.cyvevo.bookland.mvc.model.BookModel;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel;
import com.cyvevo.bookland.mvc.model.ModelsFactory;
import com.cyvevo.bookland.mvc.model.PurchaseModel;
import com.cyvevo.bookland.mvc.model.RentModel;
import com.cyvevo.bookland.network.NetworkManager;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.bookland.util.CurrencyUtils;
import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.ImageLoaderContainer;
import com.cyvevo.bookland.util.ItemCoverUtils;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.util.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Implements the BookModel listener so the item model can push loading, error and loaded states,
 * which onModelStateChanged passes to setUIByModelState.
 */
public class BookDetailsFragment extends Fragment implements BookModel.BookModelListener {
    public static final String BOOK_DETAILS_FRAGMENT = "book_details_fragment";

    /**
     * The simple class name is joined with no separator, so the key is
     * "BookDetailsFragmentitem_short_key".
     */
    private static final String ITEM_SHORT_KEY = BookDetailsFragment.class.getSimpleName() + "item_short_key";

    /**
     * Written by the two-argument factory alongside the item id.
     */
    public static final String CONTENT_LANGUAGE_KEY = "BookDetailsFragment.contentLanguage";
    /**
     * Keys used to save and restore the selected format index and the expanded flag across
     * recreation.
     */
    public static final String FORMAT_SELECTED_KEY = "format_selected_key";
    public static final String IS_INFO_EXPANDED_KEY = "is_info_expanded_key";

    /**
     * Create the fragment through these factories: onCreate and onCreateView read the id from
     * getArguments(), which throws on a fragment built with no arguments.
     */
    public static BookDetailsFragment newInstance(final String itemShortId) {
        final BookDetailsFragment bdf = new BookDetailsFragment();

        final Bundle arguments = new Bundle();
        arguments.putString(ITEM_SHORT_KEY, itemShortId);
        bdf.setArguments(arguments);

        return bdf;
    }

    /**
     * Same as the one-argument factory, but also stores a content language under
     * CONTENT_LANGUAGE_KEY.
     */
    public static BookDetailsFragment newInstance(final String itemShortId,
            final String lang) {
        final BookDetailsFragment bdf = new BookDetailsFragment();

        final Bundle arguments = new Bundle();
        arguments.putString(ITEM_SHORT_KEY, itemShortId);
        arguments.putString(CONTENT_LANGUAGE_KEY, lang);
        bdf.setArguments(arguments);

        return bdf;
    }

    /**
     * Starts true, so the extra-info panel is expanded on first display; tapping the info
     * container flips it, and it is saved and restored.
     */
    private boolean isInfoLayExpanded = true;

    /**
     * Index into item.getFiles() for the preview, rent and purchase actions; it defaults to 0, the
     * first file, and getFileModel returns null when it is past the end.
     */
    private int formatSelectedPosition;
    /**
     * Null until the model delivers a loaded state or saved state restores it; purchase and rent
     * callbacks replace it with the updated object.
     */
    private Item item;
    private AccountModel accountModel;
    private BookModel itemModel;
    private BooksLoaderModel booksLoaderModel;
    private PurchaseModel purchaseModel;
    private RentModel rentModel;
    /**
     * Obtained when the fragment is constructed and used for the connectivity checks before every
     * network action.
     */
    private NetworkManager networkManager = ManagersFactory.getNetworkManager();

    //top level LayViews
    private ProgressBar progressBP;
    private View reloadLayV;
    private Button reloadBtn;
    private TextView exceptionMessageVTv;
    private View mainDataContainerV;

    //buttons
    private Button openBtn;
    private Button prevBtn;
    private Button downloadBtn;
    private Button rentBtn;
    private Button purchaseBtn;

    //left side item info area
    private NetworkImageView coverImageVIv;

    //right side item info area
    private TextView bookTitleVTv;
    private TextView bookAuthorVTv;
    private TextView bookPublisherVTv;
    private TextView bookExpirationVTv;
    private TextView bookDescriptionVTv;

    private View infoBookContainerV;
    private ImageView infoExpandArrowsVIv;
    private FrameLayout infoExpandedFL;
    private TextView iEISBNVTv;
    private TextView iEYearVTv;
    private TextView iEPagesNumberVTv;
    private TextView iECategoriesVTv;
    private TextView iELanguagesVTv;

    private TextView formatsAvailableVTv;

    private View bottomPanelScroll;
    private View fileProgressLayLL;
    private ProgressBar fileLoadBP;
    private TextView loadLableVTv;

    /**
     * One listener is shared by all action buttons and the info container; it dispatches on the
     * view id, and each branch returns so that only one action runs per tap.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            final int viewID = v.getId();

            // Retries the load; the result comes back through onModelStateChanged and not from
            // this call.
            if (viewID == R.id.btn_reload) {
                itemModel.loadItem();
                return;
            }
            if (viewID == R.id.btn_book_details_open) {
                // When FileUtils finds no local file for the item, the tap does nothing.
                final File openFile = FileUtils.getItemFile(item);
                if (openFile != null)
                    ((BaseActivity) getActivity())
                        .openBookFile(openFile);
                return;
            }
            if (viewID == R.id.btn_book_details_download) {
                showChooseFormatDialog();
                return;
            }
            // The connectivity check comes before the login check, so a user with no connection
            // sees the no-internet dialog and not the add-account flow.
            if (viewID == R.id.btn_book_details_prev) {
                if (!networkManager.isInternetAvailable()) {
                    showNoInternetDialog();
                    return;
                }
                // Logged-in users get a sample download of the selected format; anyone else is
                // sent to add an account and must tap again after signing in.
                if (accountModel.isLogged())
                    loadBookFile(getFileModel(item), BooksLoadService.DL.DL_SAMPLE);
                else
                    StoreAccount.addNewAccount(
                        AccountManager.get(getActivity()),
                        getActivity(), null);
                return;
            }
            // Free items skip the dialog and are downloaded directly as a rent; paid items open
            // PurchaseDialog with its boolean argument set to true.
            if (viewID == R.id.btn_book_details_rent) {
                if (!networkManager.isInternetAvailable()) {
                    showNoInternetDialog();
                    return;
                }
                if (accountModel.isLogged()) {
                    final FileModel fileModel = getFileModel(item);
                    if (item.isFree())
                        loadBookFile(fileModel,
                            BooksLoadService.DL.DL_RENT);
                    else {
                        // This writes the large cover URL into the fragment's own item object, not
                        // a copy, before that object goes to the dialog.
                        item.setPictureUrl(item.getPictureBigUrl());
                        PurchaseDialog.showDialog(
                            getActivity(), item, fileModel, true);
                    }
                } else
                    StoreAccount.addNewAccount(
                        AccountManager.get(getActivity()),
                        getActivity(), null);
                return;
            }

            // Same flow as rent, but free items download as a purchase and paid items open
            // PurchaseDialog with the boolean set to false.
            if (viewID == R.id.btn_book_details_purchase) {
                if (!networkManager.isInternetAvailable()) {
                    showNoInternetDialog();
                    return;
                } else if (accountModel.isLogged()) {
                    final FileModel fileModel = getFileModel(item);
                    if (item.isFree())
                        loadBookFile(fileModel,
                            BooksLoadService.DL.DL_PURCHACE);
                    else {
                        item.setPictureUrl(item.getPictureBigUrl());
                        PurchaseDialog.showDialog(
                            getActivity(), item, fileModel, false);
                    }
                } else
                    StoreAccount.addNewAccount(
                        AccountManager.get(getActivity()),
                        getActivity(), null);
                return;
            }

            // Flips the flag and then re-applies it, which fills the rows when expanding and hides
            // the panel when collapsing.
            if (viewID == R.id.ll_info_book) {
                isInfoLayExpanded = !isInfoLayExpanded;
                adjustExpandableInfoLay(item);
                return;
            }
        }
    };

    /**
     * Stores the chosen position and recomputes button visibility, since getFileModel and the
     * download button both depend on the selected format.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                int position, long id) {
            if (position != formatSelectedPosition)
                formatSelectedPosition = position;
            adjustActionButtons(item);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Reacts only when the owned item has the same id as the displayed one; it adopts the new
     * object so the ownership flags change and the buttons are rebuilt.
     */
    private PurchaseModel.PurchaseListener purchaseListener = new PurchaseModel.PurchaseListener() {

        @Override
        public void onItemOwned(final Item item, final FileModel filePurchased) {
            final Item curItem = BookDetailsFragment.this.item;
            if (curItem != null && curItem.getId().equals(item.getId())) {
                BookDetailsFragment.this.item = item;
                populateBottomPanel();
            }
        }
    };
    /**
     * Mirrors the purchase listener: on a matching id, the updated item replaces the current one
     * and the bottom panel is rebuilt.
     */
    private RentModel.RentListener rentListener = new RentModel.RentListener() {

        @Override
        public void onItemOwned(Item item, FileModel fileAcquired) {
            final Item curItem = BookDetailsFragment.this.item;
            if (curItem != null && curItem.getId().equals(item.getId())) {
                BookDetailsFragment.this.item = item;
                populateBottomPanel();
            }
        }
    };

    /**
     * Keeps the bottom panel in step with the download queue: queued and started loads show the
     * progress strip, and finished or cancelled loads restore the buttons.
     */
    private BooksLoaderModel.LoadsListener loadListener = new BooksLoaderModel.LoadsListener() {

        @Override
        public void onItemQueued(final String itemID, final FileModel itemFileModel) {
            populateBottomPanel();
        }

        @Override
        public void onStartLoading(final String itemID, final FileModel itemFileModel) {
            populateBottomPanel();
            // Progress callbacks are subscribed per item id only once loading really starts, so a
            // merely queued item keeps an indeterminate bar.
            booksLoaderModel.addFileListener(fileListener, itemID);
        }

        @Override
        public void onLoadFinished(final BooksLoaderModel.LoadsListener.LoadResult result, final String itemID,
                                   final FileModel itemFileModel) {
            // The file listener is removed before the refresh, so no progress update reaches the
            // bar after the load has ended.
            booksLoaderModel
                    .removeFileListener(fileListener, itemID);
            populateBottomPanel();
            if (result.getStatus() == BooksLoaderModel.LoadsListener.LoadResult.LoadStatus.SUCCESS) {
                // A successful sample download opens the reader straight away; other successful
                // download types only refresh the buttons.
                if (result.dl == BooksLoadService.DL.DL_SAMPLE && result.bookFile != null)
                    Utils.launchReader(result.bookFile.getAbsolutePath(),
                        getActivity(), "store", null);
            }
            // Any non-empty status text is shown as a long toast, whatever the result status.
            if (result != null && !TextUtils.isEmpty(result.getStatusText()))
                Toast.makeText(getActivity(), result.getStatusText(),
                    Toast.LENGTH_LONG).show();
        }

        @Override
        public void onLoadsCancelled() {
            // We don't know for which file, just remove
            booksLoaderModel.removeFileListener(fileListener);
            // Refreshing after the cancel hides the progress strip and brings back the action
            // buttons.
            populateBottomPanel();
        }
    };
    /**
     * Max and progress are set together on each callback, so the bar shows progress/size; for
     * example, 512000 of 1024000 bytes fills half of it.
     */
    private BooksLoaderModel.FileListener fileListener = new BooksLoaderModel.FileListener() {

        @Override
        public void onProgress(final long progress, final long size,
                final String itemID, final FileModel fileModel) {
            fileLoadBP.setMax((int) size);
            fileLoadBP.setProgress((int) progress);
        }
    };

    /**
     * Any broadcast that matches the filter triggers a refresh, so the open button can appear once
     * a downloaded file has been scanned; the intent contents are not read.
     */
    private BroadcastReceiver mScanFileReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            populateBottomPanel();
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the selected format, the expanded flag and possibly the item; a fresh start
        // keeps the field defaults.
        if (savedInstanceState != null) {
            formatSelectedPosition = savedInstanceState.getInt(""
                    + FORMAT_SELECTED_KEY);
            isInfoLayExpanded = savedInstanceState
                    .getBoolean(IS_INFO_EXPANDED_KEY);
            // The item is saved as a Parcelable and is null when the fragment was saved before any
            // load finished.
            item = (Item) savedInstanceState.getParcelable("item_key");// may be null
        }

        accountModel = ModelsFactory.getAccountModel();
        booksLoaderModel = ModelsFactory.getBooksLoaderModel();
        purchaseModel = ModelsFactory.getPurchaseModel();
        rentModel = ModelsFactory.getRentModel();

        // The item model is looked up by the id from the arguments, so each book id maps to its
        // own model.
        itemModel = ModelsFactory.getItemModel(getArguments().getString(ITEM_SHORT_KEY));
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.fragment_book_details, container,
            false);

        progressBP = (ProgressBar) v
            .findViewById(R.id.bp_progress_indicator);
        reloadLayV = v.findViewById(R.id.v_error_description);
        reloadBtn = (Button) v
            .findViewById(R.id.btn_reload);
        exceptionMessageVTv = (TextView) v
            .findViewById(R.id.tv_load_error_description);
        openBtn = (Button) v.findViewById(R.id.btn_book_details_open);
        prevBtn = (Button) v
            .findViewById(R.id.btn_book_details_prev);
        downloadBtn = (Button) v
            .findViewById(R.id.btn_book_details_download);
        rentBtn = (Button) v.findViewById(R.id.btn_book_details_rent);
        purchaseBtn = (Button) v
            .findViewById(R.id.btn_book_details_purchase);

        mainDataContainerV = v
            .findViewById(R.id.fl_book_details_main_container);
        coverImageVIv = (NetworkImageView) v
            .findViewById(R.id.iv_book_details_cover_image);
        bookTitleVTv = (TextView) v
            .findViewById(R.id.tv_book_details_title);
        bookAuthorVTv = (TextView) v
            .findViewById(R.id.tv_book_details_author);
        bookPublisherVTv = (TextView) v
            .findViewById(R.id.tv_book_details_publisher);
        bookExpirationVTv = (TextView) v
            .findViewById(R.id.tv_book_details_expiration);
        bookDescriptionVTv = (TextView) v
            .findViewById(R.id.tv_book_details_description);
        infoBookContainerV = v.findViewById(R.id.ll_info_book);
        infoExpandArrowsVIv = (ImageView) v
            .findViewById(R.id.iv_info_book_arrow_expand);
        infoExpandedFL = (FrameLayout) v
            .findViewById(R.id.fl_book_details_info_book_expanded);
        iEISBNVTv = (TextView) infoExpandedFL
            .findViewById(R.id.tv_book_details_info_expanded_isbn);
        iEYearVTv = (TextView) infoExpandedFL
            .findViewById(R.id.tv_book_details_info_expanded_year);
        iEPagesNumberVTv = (TextView) infoExpandedFL
            .findViewById(R.id.tv_book_details_info_expanded_pages_number);
        iECategoriesVTv = (TextView) infoExpandedFL
            .findViewById(R.id.tv_book_details_info_expanded_categories);
        iELanguagesVTv = (TextView) infoExpandedFL
            .findViewById(R.id.tv_book_details_info_expanded_languages);
        formatsAvailableVTv = (TextView) v
            .findViewById(R.id.tv_book_details_available_formats);
        fileProgressLayLL = v.findViewById(R.id.ll_load_progress);
        bottomPanelScroll = v.findViewById(R.id.ll_bottom_panel);
        fileLoadBP = (ProgressBar) v
            .findViewById(R.id.pb_load_progress);
        loadLableVTv = (TextView) v
            .findViewById(R.id.tv_load_progress_label);

        // Every registration here has a matching removal in onDestroyView, so listeners follow the
        // view's lifetime and not the fragment's.
        itemModel.addListener(BookDetailsFragment.this);
        booksLoaderModel.addLoadsListener(loadListener);

        final String itemId = getArguments().getString(ITEM_SHORT_KEY);
        // When the view is recreated mid-download, onStartLoading has already fired, so progress
        // updates must be subscribed here directly.
        if (booksLoaderModel.isLoading(itemId))
            booksLoaderModel.addFileListener(fileListener, itemId);
        purchaseModel.addListener(purchaseListener);
        rentModel.addListener(rentListener);

        // A new load starts only when no item was restored.
        if (item == null) // try to load
            itemModel.loadItem();

        reloadBtn.setOnClickListener(onClickListener);
        openBtn.setOnClickListener(onClickListener);
        prevBtn.setOnClickListener(onClickListener);
        downloadBtn.setOnClickListener(onClickListener);
        rentBtn.setOnClickListener(onClickListener);
        purchaseBtn.setOnClickListener(onClickListener);

        infoBookContainerV.setOnClickListener(onClickListener);

        // Applies the model's current state at once, because a change event may never follow. In
        // the loaded state this replaces any restored item with the model's item.
        setUIByModelState(itemModel.getModelState());

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is paired with unregistering in onPause, so the receiver is registered at
        // most once and only while the fragment is resumed.
        registerScanFileReceiver();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterScanFileReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(FORMAT_SELECTED_KEY, formatSelectedPosition);
        outState.putBoolean(IS_INFO_EXPANDED_KEY,
            isInfoLayExpanded);
        // Stores null when no item has loaded yet, which onCreate accepts.
        outState.putParcelable("item_key", item);
    }

    @Override
    public void onDestroyView() {
        // Undoes the onCreateView registrations before the view goes away; removeFileListener with
        // no id drops the progress listener for every item.
        itemModel.removeListener(BookDetailsFragment.this);
        booksLoaderModel.removeFileListener(fileListener);
        booksLoaderModel.removeLoadsListener(loadListener);
        purchaseModel.removeListener(purchaseListener);
        rentModel.removeListener(rentListener);

        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Item model listener
     */
    @Override
    public void onModelStateChanged(final BookModel.ModelState state) {
        // Each model transition re-runs the full visibility switch and, in the loaded state,
        // repopulates every view.
        setUIByModelState(state);
    }

    /**
     * Checks connectivity again because download and the format dialog reach here without an
     * earlier check; the service gets the current item, the chosen file and the kind of load.
     */
    private void loadBookFile(final FileModel fm, final BooksLoadService.DL dl) {
        if (!networkManager.isInternetAvailable()) {
            showNoInternetDialog();
            return;
        }
        BooksLoadService.loadBookFile(getActivity(), item, fm, dl);
    }

    /**
     * With exactly one file the download starts at once; otherwise the dialog shows uppercased
     * format identifiers, for example "epub" and "pdf" as "EPUB" and "PDF", in file-list order.
     */
    private void showChooseFormatDialog() {
        List<FileModel> filesList = item.getFiles();
        if (filesList.size() == 1) {
            loadBookFile(filesList.get(0),
                BooksLoadService.DL.DL_DOWNLOAD);
        } else {
            final ArrayList<String> formatList = new ArrayList<>();
            for (final FileModel fm : item.getFiles())
                formatList.add(fm.getFileFormat().getIdentifier().toUpperCase());

            // A detached fragment has no activity, so the dialog is skipped and the tap is
            // dropped.
            if (getActivity() != null) {
                // The item id, the labels and this fragment's id go to the dialog, and the host
                // must be a BookDetailsActivity for the cast to hold.
                final ChooseFormatDialog chooseFormatDialog = ChooseFormatDialog
                    .newInstance(item.getId(),
                        formatList, getId());
                ((BookDetailsActivity) getActivity())
                    .showChooseFormatDialog(chooseFormatDialog);
            }
        }
    }

    /**
     * Downloads the file at the position chosen in the format dialog; a position outside the list,
     * such as -1, or 2 when there are two files, does nothing.
     */
    public void receiveFormatSelected(final String itemId, final int selectedPosition) {
        if (selectedPosition >= 0 && selectedPosition < item.getFiles().size()) {
            loadBookFile(item.getFiles().get(selectedPosition),
                BooksLoadService.DL.DL_DOWNLOAD);
        }
    }

    /**
     * Returns the file at formatSelectedPosition, or null when the list is null or the index is
     * past the end; for example, index 2 with two files gives null, which hides the download
     * button.
     */
    private FileModel getFileModel(final Item item) {
        final List<FileModel> fileModelList = item.getFiles();
        return fileModelList == null
            || formatSelectedPosition >= fileModelList.size() ? null
            : fileModelList.get(formatSelectedPosition);
    }

    /**
     * The host activity must be a BaseActivity, because the result of getActivity() is cast
     * without a check.
     */
    private void showNoInternetDialog() {
        final BaseActivity baseActivity = (BaseActivity) getActivity();
        baseActivity.showNoInternetDialog();
    }

    /**
     * Chooses exactly one of three panels: spinner while loading, error panel when the finished
     * state carries an exception, or content otherwise.
     */
    private void setUIByModelState(final BookModel.ModelState state) {
        if (state.getState() == BookModel.ModelState.State.LOADING) {
            reloadLayV.setVisibility(View.GONE);
            progressBP.setVisibility(View.VISIBLE);
            mainDataContainerV.setVisibility(View.GONE);
        } else {
            if (state.getException() != null) {
                reloadLayV.setVisibility(View.VISIBLE);
                progressBP.setVisibility(View.GONE);
                mainDataContainerV.setVisibility(View.GONE);
                // The exception is mapped to a string resource id and not shown raw.
                exceptionMessageVTv.setText(StringUtils
                    .getErrorMessageId(state.getException()));
            } else {
                reloadLayV.setVisibility(View.GONE);
                progressBP.setVisibility(View.GONE);
                mainDataContainerV.setVisibility(View.VISIBLE);

                // The loaded item becomes the fragment's item before any view reads it, because
                // populateUI uses the field.
                item = state.getItem();
                populateUI();
            }
        }
    }

    /**
     * Sets all elements of UI to their values
     */
    private void populateUI() {

        // Both placeholder backgrounds are chosen from the item id, so a book's placeholder stays
        // the same while its cover loads or fails.
        final String itemId = item.getId();
        coverImageVIv.setDefaultBackroundId(ItemCoverUtils.getDefaultCoverBackground(itemId));
        coverImageVIv.setErrorBackgroundResId(ItemCoverUtils.getErrorBackground(itemId));
        coverImageVIv.setImageUrl(item.getPictureBigUrl(), ImageLoaderContainer.getImageLoader());

        bookTitleVTv.setText(item.getTitle());
        // Names are joined with ", " and the last two characters are cut; for example "A" and "B"
        // build "A, B, " of length 6, and substring(0, 4) gives "A, B".
        if (item.getContributorsList() != null && !item.getContributorsList().isEmpty()) {
            final StringBuilder authors = new StringBuilder();
            for (final Contributor con : item.getContributorsList()) {
                authors.append(con.getName());
                authors.append(", ");
            }
            // remove last ", "
            bookAuthorVTv.setText(authors.toString().substring(0,
                    authors.length() - 2)
            );
        }
        bookPublisherVTv.setText(item.getPublisher());
        // Counts as rented when the rented flag is set or the acquiring type is RENT, and only
        // then is the expiry line shown.
        final boolean isRented = item.isRented()
            || ItemShort.AcquiringType.RENT.is(item);
        if (!isRented) {
            bookExpirationVTv.setText("");
            bookExpirationVTv.setVisibility(View.GONE);
        } else {
            // The days-left text uses the expiry and rent dates; the rental duration comes from
            // the renting info, or falls back to 15 when there is none.
            bookExpirationVTv.setText(Utils.strDaysLeft(getActivity(), item
                .getAccessExpireDate(), item.getRentDate(), item.getRenting() != null ? item.getRenting().getDuration() : 15));
            bookExpirationVTv.setVisibility(View.VISIBLE);
        }
        // The description is parsed as HTML, so markup in it is rendered and not shown as text.
        bookDescriptionVTv.setText(Html.fromHtml(item.getDescription()));

        // expanded info lay
        adjustExpandableInfoLay(item);

        // Joins the short format names with the same trailing-separator trim as the authors, then
        // uppercases the whole string.
        if (item.getFiles() != null && !item.getFiles().isEmpty()) {
            final StringBuilder formats = new StringBuilder();
            for (final FileModel fm : item.getFiles()) {
                formats.append(fm.getFileFormat().getShortName());
                formats.append(", ");
            }
            // remove last ", " and format
            formatsAvailableVTv
                .setText(formats.toString().substring(0, formats.length() - 2).toUpperCase());
        }

        // Runs last so that the buttons are computed for the item just assigned.
        populateBottomPanel();
    }

    /**
     * Each button's visibility comes from ownership (purchased or rented), free-download status
     * and the selected file; a null item changes nothing.
     */
    private void adjustActionButtons(final Item item) {
        if (item != null) {
            final boolean isAcquired = item.isAquired() || ItemShort.AcquiringType.PURCHASE.is(item);
            final boolean isRented = item.isRented() || ItemShort.AcquiringType.RENT.is(item);
            final boolean isFreeForDownload = item.isFreeForDownload();
            final FileModel fileModel = getFileModel(item);

            // Open appears only when a local file for the item exists, whatever the item's
            // ownership.
            openBtn.setVisibility(FileUtils.isItemFileExist(item) ? View.VISIBLE
                    : View.GONE);
            // Preview appears only for items that are not owned and not free, and that have a
            // non-blank sample.
            prevBtn.setVisibility(!isAcquired && !isRented
                    && !isFreeForDownload && !StringUtils.isBlank(item.getSample()) ? View.VISIBLE : View.GONE);
            // && binds tighter than ||, so download is hidden when the item is neither owned nor
            // free, or no file is selected, or the file has neither a URL nor a direct URL; an
            // owned item whose file has only a direct URL shows it.
            downloadBtn.setVisibility(!isAcquired && !isRented
                    && !isFreeForDownload || fileModel == null
                    || TextUtils.isEmpty(fileModel.getUrl())
                    && TextUtils.isEmpty(fileModel.getDirectDownloadUrl()) ? View.GONE
                    : View.VISIBLE);
            // Rent needs the item to be neither purchased nor rented, to be rentable, and to carry
            // renting info; the label is built from the rent price and the currency symbol.
            final boolean rentingAble = !isAcquired && !isRented;
            final boolean showRent = rentingAble && item.isRentable()
                    && item.getRenting() != null;
            if (showRent) {
                final Renting renting = item.getRenting();
                rentBtn.setText(
                        getString(R.string.rent_msg,
                                renting.getPrice(), CurrencyUtils.getCurrencySymbol(renting
                                .getCurrency()))
                );
                rentBtn.setVisibility(View.VISIBLE);
            } else
                rentBtn.setVisibility(View.GONE);

            // Purchase does not check the rented flag, so a rented item can still show it; it
            // needs a positive price whose currency passes validateJSONString.
            final boolean showPurchase = !isFreeForDownload && !isAcquired
                    && item.getPrice() != null && item.getPrice().getAmount() > 0
                    && StringUtils.validateJSONString(item
                    .getPrice().getCurrency()) != null;
            if (showPurchase) {
                final Money money = item.getPrice();
                purchaseBtn
                        .setText(getString(R.string.purchase_msg,
                            money
                                .getAmount(), CurrencyUtils.getCurrencySymbol(money
                            .getCurrency()))
                        );
                purchaseBtn.setVisibility(View.VISIBLE);
            } else
                purchaseBtn.setVisibility(View.GONE);
        }
    }

    /**
     * The whole info section is hidden when the item has none of the five fields. The rows are
     * refilled only when expanded, and the arrow shows up when expanded and down when collapsed.
     */
    private void adjustExpandableInfoLay(final Item item) {
        infoBookContainerV
            .setVisibility(hasItemDataForBookInfo(item) ? View.VISIBLE
                : View.GONE);
        if (hasItemDataForBookInfo(item)) {
            if (isInfoLayExpanded)
                populateExpandableInfoLay(item);
            infoExpandedFL
                .setVisibility(isInfoLayExpanded ? View.VISIBLE
                    : View.GONE);
            infoExpandArrowsVIv.setImageResource(isInfoLayExpanded ? R.drawable.arrow_up
                : R.drawable.arrow_down);
        }
    }


    /**
     * Does nothing while item is null, so loader callbacks that come before the item loads are
     * harmless.
     */
    private void populateBottomPanel() {
        if (item != null) {
            final boolean isQueuedOrLoading = booksLoaderModel
                .isQueuedOrLoading(item.getId());
            // A queued or loading item swaps the action buttons for the progress strip until the
            // loader reports a finish or a cancel.
            if (isQueuedOrLoading) {

                bottomPanelScroll.setVisibility(View.GONE);
                fileProgressLayLL.setVisibility(View.VISIBLE);

                // Stays empty when the loader has no file for the item, leaving just the loading
                // text and a trailing space.
                String format = "";
                final FileModel fileModel = booksLoaderModel.getItemFile(item
                    .getId());
                if (fileModel != null)
                    format = fileModel.getFileFormat().getShortName();
                // Uppercasing with Locale.US keeps format names the same on devices whose locale
                // changes letter casing.
                loadLableVTv.setText(getString(R.string.loading) + " " + format.toUpperCase(Locale.US));

                adjustProgressView();

            } else {
                bottomPanelScroll.setVisibility(View.VISIBLE);
                fileProgressLayLL.setVisibility(View.GONE);

                adjustActionButtons(item);
            }
        }
    }

    /**
     * The bar is determinate only while bytes are flowing; a queued item gets a reset,
     * indeterminate bar.
     */
    private void adjustProgressView() {
        if (booksLoaderModel.isLoading(item.getId()))
            fileLoadBP.setIndeterminate(false);
        else {
            fileLoadBP.setProgress(0);
            fileLoadBP.setIndeterminate(true);
        }
    }

    /**
     * True when any of ISBN, a non-zero year, a non-zero page count, categories or languages is
     * present; 0 counts as unknown for year and pages.
     */
    private boolean hasItemDataForBookInfo(final Item item) {
        return !StringUtils.isEmpty(item.getIsbn())
            || item.getPublicationYear() != 0
            || item.getPagesNumber() != 0
            || (item.getCategories() != null && !item
            .getCategories().isEmpty())
            || (item.getLanguages() != null && !item
            .getLanguages().isEmpty());
    }

    /**
     * Each row is hidden when its value is missing, but the ISBN, year and pages rows are given
     * text even when hidden.
     */
    private void populateExpandableInfoLay(final Item item) {
        iEISBNVTv
                .setVisibility(StringUtils.isEmptyOrNull(item.getIsbn()) ? View.GONE
                        : View.VISIBLE);
        iEISBNVTv.setText(getString(R.string.book_details_info_expanded_isbn, item.getIsbn()));


        iEYearVTv
                .setVisibility(item.getPublicationYear() == 0 ? View.GONE
                        : View.VISIBLE);
        iEYearVTv.setText(getString(R.string.book_details_info_expanded_year, item.getPublicationYear() + ""));

        iEPagesNumberVTv
                .setVisibility(item.getPagesNumber() == 0 ? View.GONE
                        : View.VISIBLE);
        iEPagesNumberVTv.setText(getString(R.string.book_details_info_expanded_pages_number, item.getPagesNumber() + ""));

        iECategoriesVTv.setVisibility(item.getCategories() != null
                && !item.getCategories().isEmpty() ? View.VISIBLE
                : View.GONE);
        // Category names use the same join-and-trim as the authors; for example "Fiction" and
        // "Drama" give "Fiction, Drama".
        if (item.getCategories() != null && !item.getCategories().isEmpty()) {
            final StringBuilder categories = new StringBuilder();
            for (final Category cat : item.getCategories()) {
                categories.append(cat.getName());
                categories.append(", ");
            }
            iECategoriesVTv.setText(getString(R.string.book_details_info_expanded_categories,
                    categories.toString().substring(0,
                            categories.length() - 2)));
        }
        iELanguagesVTv
                .setVisibility(item.getLanguages() != null
                        && !item.getLanguages().isEmpty() ? View.VISIBLE
                        : View.GONE);
        // Languages are listed by their native names, joined and trimmed like the other lists.
        if (item.getLanguages() != null && !item.getLanguages().isEmpty()) {
            final StringBuilder langs = new StringBuilder();
            for (final Language lang : item.getLanguages()) {
                langs.append(lang.getNativeName());
                langs.append(", ");
            }
            iELanguagesVTv.setText(getString(R.string.book_details_info_expanded_languages,
                langs.toString().substring(0, langs.length() - 2)));
        }
    }

    /**
     * Intent filter for file scanning service that scan downloaded files
     * (catches a signal of files scan from service kind of a callback)
     */
    private void registerScanFileReceiver() {
        // Because the filter declares the "file" data scheme, only intents that carry a file URI
        // match; the same action with no data is not delivered.
        final IntentFilter inf = new IntentFilter(
            "com.fentaria.reader.bookscanner.action.SCANNER_SCAN_FILE_COMPLETED");
        inf.addDataScheme("file");
        // Registered on the activity, which exists between onResume and onPause, the only window
        // in which this method and its counterpart are called.
        getActivity().registerReceiver(mScanFileReceiver, inf);
    }

    private void unregisterScanFileReceiver() {
        // Matches the registration in onResume, so pause and resume cycles never leave two
        // registrations.
        getActivity().unregisterReceiver(mScanFileReceiver);
    }
}
