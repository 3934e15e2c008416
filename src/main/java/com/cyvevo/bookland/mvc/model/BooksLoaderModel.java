/*
 * Queues book downloads on a single background thread and reports each load's life cycle to
 * listeners on the main thread. downloadBook records an item in the queued map and submits a
 * BookLoadTask. The task's start, progress and finish are posted through a main-looper Handler,
 * which moves the entry from the queued map to the loading map, then removes it and notifies
 * LoadsListeners and per-item FileListeners. A task resolves a download URL and writes the
 * response body into the sample, DRM or download folder; it then either registers the file with
 * book tags or hands an ACSM voucher to Adobe DRM fulfilment, whose callbacks finish the load.
 * cancelLoadings clears both maps and interrupts the executor; tasks poll the interrupt flag, and
 * main-thread posts skip items no longer tracked.
 */
package com.cyvevo.bookland.mvc.model;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.cyvevo.adobeDrm.AdobeDrmJni;
import com.cyvevo.adobeDrm.AdobeDrmMessageCallBack;
import com.cyvevo.adobeDrm.StateProgress;
import com.cyvevo.bookland.R;
import com.cyvevo.bookland.managers.ManagersFactory;
import com.cyvevo.bookland.managers.PreferencesManager;
import com.cyvevo.bookland.models.AccountInfo;
import com.cyvevo.bookland.models.FileModel;
import com.cyvevo.bookland.models.Item;
import com.cyvevo.bookland.models.ItemShort;
import com.cyvevo.bookland.mvc.model.AccountModel.AccountChangedException;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel.LoadsListener.LoadResult;
import com.cyvevo.bookland.mvc.model.BooksLoaderModel.LoadsListener.LoadResult.LoadStatus;
import com.cyvevo.bookland.network.CommunicationManager;
import com.cyvevo.bookland.network.NetworkManager;
import com.cyvevo.bookland.network.parser.JSONParserResponseStatus;
import com.cyvevo.bookland.services.BooksLoadService;
import com.cyvevo.bookland.services.BooksLoadService.DL;
import com.cyvevo.bookland.util.FileUtils;
import com.cyvevo.bookland.util.OSTLogger;
import com.cyvevo.bookland.util.StringUtils;
import com.cyvevo.books.GlobalUtils;
import com.cyvevo.bookshelf.lib.BookTags;
import com.cyvevo.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.json.JSONException;

/**
 * Model for managing book loading funcions.
 * 
 */
public class BooksLoaderModel implements AccountModel.AccountStateListener {
	
	private static final String LOG_TAG = BooksLoaderModel.class.getSimpleName();
	
	private static final int CORE_POOLS_SIZE = 1;
	/**
	 * Scale for progress reports: every onProgress call uses 0..1000 as its range.
	 */
	private static final long MAX_PROGRESS = 1000;
	/**
	 * A percent, not a fraction: 0.33 means a progress post needs at least 0.33% of the total size
	 * in new bytes; see the threshold calculation in run.
	 */
	private static final float LOAD_PROGRESS_PERCENT_TRESHOLD = 0.33f;
	/**
	 * Minimum milliseconds between progress posts from the byte loop.
	 */
	private static final int LOAD_PROGRESS_TIME_TRESHOLD_MS = 40;
	private static final boolean DIRECT_DOWNLOAD_ACSM = true;
	private static final String ACSM_EXT = ".acsm";
	private static final String ACSM_MIME_TYPE = "application/vnd.adobe.adept+xml";
	/**
	 * Resource type passed to getIdentifier when mapping DRM error words to strings.
	 */
	private static final String STRING = "string";
	
	/**
	 * Start, progress and finish are posted here so listeners and map updates run on the main
	 * thread; the task thread itself only reads the listener map.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * Item id to file for loads submitted but not yet started; an id moves from here to
	 * currentlyLoadingItemsFiles when its task begins.
	 */
	private final HashMap<String, FileModel> queuedItemFiles = new HashMap<String, FileModel>();
	/**
	 * Item id to file for loads in progress; once an entry is removed, by cancel or finish, later
	 * posts for that id are ignored.
	 */
	private final HashMap<String, FileModel> currentlyLoadingItemsFiles = new HashMap<String, FileModel>();
	private final ArrayList<LoadsListener> loadsListeners = new ArrayList<LoadsListener>();
	private final ArrayList<SettingsListener> modelSettingsListeners = new ArrayList<SettingsListener>();
	/**
	 * Progress listeners keyed by item id; a concurrent map because the task thread checks it
	 * before posting progress.
	 */
	private ConcurrentHashMap<String, ArrayList<FileListener>> fileLoadsListeners = new ConcurrentHashMap<String, ArrayList<FileListener>>();
	private PreferencesManager prefsManager = ManagersFactory.getPrefferencesmanager();
	/**
	 * Volatile because the task thread reads it when choosing the target folder.
	 */
	private volatile String downloadFolderPath; 
	/**
	 * Created lazily by downloadBook and discarded by cancelLoadings, so a new one is built after
	 * every cancel.
	 */
	private ThreadPoolExecutor executor;
	
	/**
	 * Forbid external instantiation.
	 */
	BooksLoaderModel() {
		// Caches the preference value so getDownloadFolder can detect a change.
		downloadFolderPath = prefsManager.getDownloadDirecory();
	}
	
	/**
	 * Re-reads the preference on each call; when it differs from the cached path, adopts it and
	 * notifies settings listeners before returning it.
	 */
	public String getDownloadFolder() {
		String downloadFolderPath = prefsManager.getDownloadDirecory();
		if (this.downloadFolderPath != downloadFolderPath) {
			this.downloadFolderPath = downloadFolderPath;
			for (SettingsListener settingsListener : modelSettingsListeners) {
				settingsListener.onDownloadFolderUpdated(this.downloadFolderPath);
			}
		}
		return this.downloadFolderPath;
	}
	
	/**
	 * A value equal to the current one is ignored (TextUtils.equals handles nulls); otherwise it
	 * is stored in preferences and listeners are notified.
	 */
	public void setDownloadFolder(String downloadFolderPath) {
		if (!TextUtils.equals(this.downloadFolderPath, downloadFolderPath)) {
			this.downloadFolderPath = downloadFolderPath;
			prefsManager.setDownloadDirecory(this.downloadFolderPath);
			for (SettingsListener settingsListener : modelSettingsListeners) {
				settingsListener.onDownloadFolderUpdated(downloadFolderPath);
			}
		}
	}
	
	/**
	 * Does nothing for an id already queued or loading, so a tracked item is not submitted twice.
	 * The requested kind may be upgraded: a sample of an acquired item becomes a purchase
	 * download, a sample of a rented item becomes a rent download, and a rental of an acquired
	 * item becomes a purchase download.
	 */
	public void downloadBook(Context context, ItemShort item, FileModel fileModel, DL dl) {
		// The executor is null before the first download and after cancelLoadings.
		if (executor == null) {
			createExecutor();
		}
		if (!isQueuedOrLoading(item.getId())) {
			if (dl == DL.DL_SAMPLE) {
				boolean isAquired = item.isAquired();
				boolean isRented = item.isRented();
				if(isAquired)
				{
					dl = DL.DL_PURCHACE;
				}
				else if(isRented)
				{
					dl = DL.DL_RENT;
				}
				else if(!(item instanceof Item) || StringUtils.isBlank(((Item)item).getSample())){
					return;
				}
			}
			else if(dl == DL.DL_RENT){
				boolean isAquired = item.isAquired();
				if(isAquired)
				{
					dl = DL.DL_PURCHACE;
				}
			}
			String itemId = item.getId();
			// Recorded before submission so postLoadStarted finds the entry when the task begins.
			queuedItemFiles.put(itemId, fileModel);
			for (LoadsListener loadsListener : loadsListeners) {
				loadsListener.onItemQueued(itemId, fileModel);
			}
			BookLoadTask bookLoad = new BookLoadTask(context, item, fileModel, dl);
			executor.execute(bookLoad);
		}
	}
	
	public boolean isQueuedOrLoading(String itemId) {
		return isQueued(itemId) || isLoading(itemId);
	}
	
	public boolean isQueued(String itemId) {
		return queuedItemFiles.containsKey(itemId);
	}
	
	public boolean isLoading(String itemId) {
		return currentlyLoadingItemsFiles.containsKey(itemId);
	}
	
	public FileModel getItemFile(String itemId) {
		// A queued entry takes precedence over a loading one; returns null for an id in neither
		// map.
		return isQueued(itemId) ? queuedItemFiles.get(itemId) : isLoading(itemId) ? currentlyLoadingItemsFiles.get(itemId) : null;
	}
	
	public void addLoadsListener(LoadsListener loadsListener){
		loadsListeners.add(loadsListener);
	}
	
	public void removeLoadsListener(LoadsListener loadsListener){
		loadsListeners.remove(loadsListener);
	}
	
	public void addSettingsListener(SettingsListener settingsListener){
		modelSettingsListeners.add(settingsListener);
	}
	
	public void removeSettingsListener(SettingsListener settingsListener){
		modelSettingsListeners.remove(settingsListener);
	}
	
	/**
	 * Listener version for item id of item of which there is going to be load.(before load started but after it was added to queue)
	 * @param fileLoadListener listener with callback for loading progress hooks.
	 * @param itemId Id of item which are going to be loaded.
	 */
	public void addFileListener(FileListener fileLoadListener, String itemId) {
		// Listeners may be attached before the load starts; the list for an id is created on first
		// use and kept until removeFileListener(listener, itemId) empties it.
		if(!fileLoadsListeners.containsKey(itemId)) {
			fileLoadsListeners.put(itemId, new ArrayList<FileListener>());
		}
		fileLoadsListeners.get(itemId).add(fileLoadListener);
	}
	
	/**
	 * Removes the listener only from the first item list that holds it; unlike the two-argument
	 * form, an emptied list stays in the map.
	 */
	public boolean removeFileListener(FileListener fileLoadListener) {
		boolean result = false;
		for (String itemId : fileLoadsListeners.keySet()) {
			result = fileLoadsListeners.get(itemId).remove(fileLoadListener);
			if(result) {
				break;
			}
		}
		return result;
	}
	
	public boolean removeFileListener(FileListener fileLoadListener, String itemId) {
		boolean result = false;
		if(fileLoadsListeners.containsKey(itemId) && fileLoadsListeners.get(itemId) != null) {
			final List<FileListener> fileListeners = fileLoadsListeners.get(itemId);
			result = fileListeners.remove(fileLoadListener);
			if(fileListeners.isEmpty()) {
				fileLoadsListeners.remove(itemId);
			}
		}
		return result;
	}
	
	public boolean isFinished() {
		return currentlyLoadingItemsFiles.isEmpty() && queuedItemFiles.isEmpty();
	}
	
	/**
	 * @return number of books in queue and which are currently loading.
	 */
	public int getLoadsCount() {
		return currentlyLoadingItemsFiles.size() + queuedItemFiles.size();
	}
	
	/**
	 * Tracking is cleared before the executor is interrupted, so posts already waiting on the main
	 * thread find no entry and stay silent. shutdownNow also drops tasks still waiting in the
	 * queue, and the running task sees the interrupt through isTerminated.
	 */
	public void cancelLoadings() {
		OSTLogger.d(LOG_TAG, "canceling loadings");
		queuedItemFiles.clear();
		currentlyLoadingItemsFiles.clear();
		if (executor != null) {
			executor.shutdownNow();
			executor = null;
			OSTLogger.d(LOG_TAG, "executor terminated");
		}
		for (LoadsListener loadsListener : loadsListeners) {
			loadsListener.onLoadsCancelled();
		}
	}
	
	@SuppressLint("NewApi")
	private ThreadPoolExecutor createExecutor() {
		// One thread for both core and maximum size, so books download one at a time in submission
		// order while the unbounded queue holds the rest. The core timeout lets that thread end
		// after 10 idle seconds on API 9 and later.
		executor = new ThreadPoolExecutor(CORE_POOLS_SIZE, CORE_POOLS_SIZE, 10L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
		if (Build.VERSION.SDK_INT >= 9) {
			executor.allowCoreThreadTimeOut(true);
		}
		return executor;
	}
	
	private void postLoadStarted(final String itemId, final FileModel fileModel) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Only an entry that is still queued is moved, so a load cancelled before it
				// starts raises no start event. Listeners receive the task's fileModel, while the
				// map keeps the queued one.
				FileModel queuedFileModel = queuedItemFiles.remove(itemId);
				if (queuedFileModel != null) {
					currentlyLoadingItemsFiles.put(itemId, queuedFileModel);
					for (LoadsListener loadsListener : loadsListeners) {
						loadsListener.onStartLoading(itemId, fileModel);
					}
				}
			}
		});
	}
	
	private void postProgress(final long count, final long totalCount, final String itemId, final FileModel fileModel) {
		// Skips posting when nobody listens for this id, which avoids a main-thread message for
		// every chunk.
		if (!fileLoadsListeners.containsKey(itemId) || fileLoadsListeners.get(itemId).size() == 0) {
			return;
		}
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Checked again on the main thread because the listeners or the loading entry may
				// be gone by the time the message runs.
				if(!fileLoadsListeners.containsKey(itemId) || !currentlyLoadingItemsFiles.containsKey(itemId)) {
					return;
				}
				for (FileListener fileLoadListener : fileLoadsListeners.get(itemId)) {
					fileLoadListener.onProgress(count, totalCount, itemId, fileModel);
				}
			}
		});
	}
	
	private void postLoadFinished(final LoadsListener.LoadResult loadResult, final String itemId, final FileModel fileModel) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				// Removing the loading entry ends tracking; if it is already gone through cancel
				// or an earlier finish, no listener is told, so a second finish post for the same
				// load is ignored.
				FileModel queuedFileModel = currentlyLoadingItemsFiles.remove(itemId);
				if (queuedFileModel != null) {
					for (LoadsListener loadsListener : loadsListeners) {
						loadsListener.onLoadFinished(loadResult, itemId, fileModel);
					}
				}
			}
		});
	}
	
	@Override
	public void onLogStateChanged(boolean isLogged) {
		cancelLoadings();
	}
	
	@Override
	public void onAccountInfoUpdated(AccountInfo accountInfo) {};
	
	@Override
	public void onAccountCurrencyChanged() {};
	
	/**
	 * Callback for various events during loading queue life. Always called on main UI thread.
	 * 
	 */
	public static interface LoadsListener {
		public void onItemQueued(String itemId, FileModel fileModel);
		public void onStartLoading(String itemId, FileModel fileModel);
		public void onLoadsCancelled();
		public void onLoadFinished(LoadResult result, String itemId, FileModel fileModel);
		
		/**
		 * Outcome handed to onLoadFinished. Status defaults to ERROR, so a result never marked
		 * SUCCESS reports failure; dl and bookFile are set only on the plain download path.
		 */
		public static class LoadResult {
			private LoadStatus status = LoadStatus.ERROR;
			private Exception e;
			private String statusText;
			private int descriptiveMessageId;
			public BooksLoadService.DL dl;
			public File bookFile;
			
			public LoadStatus getStatus() {
				return status;
			}

			public Exception getE() {
				return e;
			}
			
			public int getDescriptiveMessageId() {
				return descriptiveMessageId;
			}

			public String getStatusText() {
				return statusText;
			}
			
			public static enum LoadStatus {
				ERROR, SUCCESS
			}
		}
	}
	
	public static interface FileListener {
		public void onProgress(long currentProgress, long maxProgress, String itemId, FileModel fileModel);
	}
	
	public static interface SettingsListener {
		public void onDownloadFolderUpdated(String downloadFolderPath);
	}
	
	/**
	 * Runs one download on the executor thread and also receives the Adobe DRM callbacks for the
	 * voucher it fulfils. It writes only to its own LoadResult and reaches shared state through
	 * the post methods.
	 */
	private class BookLoadTask implements Runnable, AdobeDrmMessageCallBack {
		
		private static final String HEADER_ATTACHMENT = "attachment";
		private static final String HEADER_FILENAME = "filename";
		private static final String HEADER_CONTENT_DISPOSITION = "content-disposition";
		
		private final String itemId;
		private final FileModel fileModel;
		private final String fileId;
		private final DL dl;
		private final LoadResult loadResult = new LoadResult();
		
		/**
		 * Access fields filled by initItem, first from the item passed in and then again from the
		 * freshly fetched one.
		 */
		private  String date_from;
		private String date_expire;
		private boolean rented;
		private boolean aquired;
		private String download_url;
		private Context context;
		
		private BookLoadTask(Context context,ItemShort item, FileModel fileModel, DL dl) {
			this.context = context;
			this.fileModel = fileModel;
			this.itemId = item.getId();
			// A file without a positive id is named after the item id instead.
			this.fileId = fileModel.getId() <= 0 ? item.getId() : String.valueOf(fileModel.getId());
			this.dl = dl;
			initItem(item);
		}
		
		private void formResultModel(LoadResult result, LoadStatus loadStatus, Exception e, int descriptiveMessageId) {
			result.status = loadStatus;
			result.e = e;
			result.descriptiveMessageId = descriptiveMessageId;
		}
		
		/**
		 * The sample URL is used only for sample downloads of a full Item, and an acquired or
		 * rented item overrides it with the file's URL. For an item that is both acquired and
		 * rented, the rent dates win because they are set last. A blank URL is stored as null.
		 */
		private void initItem(ItemShort item)
		{
			String mdownload_url = null;
			if (this.dl == DL.DL_SAMPLE && item instanceof Item) {
				Item i = (Item) item;
				mdownload_url = i.getSample();
			}
			aquired = item.isAquired() || ItemShort.AcquiringType.PURCHASE.is(item);
			if (aquired)
				date_from =	item.getAcquiringDate();
			rented = item.isRented() || ItemShort.AcquiringType.RENT.is(item);
			if (rented) {
				date_from = item.getRentDate();
				date_expire = item.getAccessExpireDate();
			}
			
			// Both aquired and rented need this
			if (aquired || rented) {
				mdownload_url = this.fileModel.getUrl();
			}
			if(StringUtils.isBlank(mdownload_url)){
				mdownload_url = null;
			}
			download_url = mdownload_url;
		}
		
		/**
		 * Fetches the full item using cover sizes from resources; any failure is logged and yields
		 * null, so the task works from the item it was built with.
		 */
		private Item getFullItem() {
			Item item = null;
			try {
				item = ManagersFactory.getCommunicationManager().getItem(null, itemId, 
						GlobalUtils.getApplication().getResources().getDimensionPixelSize(R.dimen.book_details_cover_width), 
						GlobalUtils.getApplication().getResources().getDimensionPixelSize(R.dimen.book_details_cover_height));
			} catch (Exception e) {
				OSTLogger.d(LOG_TAG, "canceling loadings" + e.getMessage());
				loadResult.status = LoadStatus.ERROR;
			}
	    	return item;
		}
		
		@Override
		public void run() {
			// The interrupt flag is checked before starting, so a task dropped by cancel produces
			// nothing.
			if (!isTerminated()) {
				postLoadStarted(itemId, this.fileModel);
				CommunicationManager communicationManager = ManagersFactory.getCommunicationManager(); 
				OSTLogger.d(LOG_TAG, "start loading item id:" + itemId + ", file id:" + fileId + ", format:" + this.fileModel.getFileFormat().getIdentifier());
				HttpResponse response = null;
				loadResult.dl = dl;
				try {
					// A successful fetch refreshes the access fields and the URL before a link is
					// chosen.
					Item mItem = getFullItem();
					if(mItem != null)
					{
						initItem(mItem);
						if(isTerminated()) {
							return;
						}
					}
					
					if(ModelsFactory.getAccountModel().isLogged()) {
						String downloadLink = null;
						// Logged-in samples use the sample URL; other kinds look up the file with
						// the same id in the fetched item.
						if (this.dl == DL.DL_SAMPLE) {
							downloadLink = download_url;
						} else if (mItem != null) {
							for (FileModel fileModel : mItem.getFiles()) {
								if(fileModel.getId()== this.fileModel.getId()){
									downloadLink = fileModel.getUrl();
									break;
								}
							}
						}
						
						// fall back to the url taken from the initially passed item
						if (((aquired || rented)) && StringUtils.isEmpty(downloadLink)
								&& download_url != null) {
							downloadLink = download_url;
						}
						if(!StringUtils.isEmpty(downloadLink)) {
							response = communicationManager.getAuthDownloadResponse(downloadLink);
						} else {
							OSTLogger.e(LOG_TAG, "No url to download item for authenticated user");
						}
					} else if(!StringUtils.isEmpty(this.fileModel.getDirectDownloadUrl())){
						OSTLogger.d(LOG_TAG, "direct download (" + this.fileModel.getDirectDownloadUrl() + ")");
						response = communicationManager.getDirectDownloadResponse(this.fileModel.getDirectDownloadUrl());
					} else {
						OSTLogger.e(LOG_TAG, "not able to download file");
						formResultModel(loadResult, LoadStatus.ERROR, new IllegalStateException(), R.string.error_logged_state_changed);
					}
				} catch (AccountChangedException e) {
					OSTLogger.e(LOG_TAG, "account state changed!", e);
					formResultModel(loadResult, LoadStatus.ERROR, e, R.string.error_logged_state_changed);
				} catch (Exception e) {
					OSTLogger.e(LOG_TAG, "could not get download response from server", e);
					formResultModel(loadResult, LoadStatus.ERROR, e, R.string.error_network_error);
				}
				
				// A null response covers every earlier failure, including a logged-in user with no
				// URL; in that case the result keeps its default ERROR status and carries no
				// message.
				if (response == null) {
					OSTLogger.e(LOG_TAG, "could not open connection to load book");
					if (!isTerminated()) {
						postLoadFinished(loadResult, itemId, this.fileModel);
					}
					return;
				}
				OSTLogger.d(LOG_TAG, "got response from server");
				
				// The content type elements are scanned for the ACSM MIME type to decide whether
				// the body is an Adobe DRM voucher rather than a book.
				boolean isAdobeDrm = false;
				Header contentType = response.getEntity().getContentType();
				if (contentType != null) {
					HeaderElement[] elements = contentType.getElements();
					for (int i = 0, length = elements.length; i < length; i++) {
						if (ACSM_MIME_TYPE.equals(elements[i].getName())) {
							isAdobeDrm = true;
							break;
						}
					}
				}
				
				FileOutputStream fos = null;
				InputStream in = null;
				contentType = response.getEntity().getContentType();
				Header hContentDisposition = response.getFirstHeader(HEADER_CONTENT_DISPOSITION);
				// The default name is built from the file id and the model's file name; an
				// attachment filename in Content-Disposition replaces it.
				String fileName = FileUtils.getItemFileName(this.fileId, this.fileModel.getFileName());
				if (hContentDisposition != null) {
					HeaderElement[] elements = hContentDisposition.getElements();
					elems:
					for (int i = 0, length = elements.length; i < length; i++) {
						HeaderElement headerElement = elements[i];
						if (HEADER_ATTACHMENT.equals(headerElement.getName())) {
							NameValuePair fileNameElement = headerElement.getParameterByName(HEADER_FILENAME);
							if (fileNameElement != null) {
								String parameterFileName = fileNameElement.getValue();
								if (parameterFileName != null) {
									// Only the last path segment of the header value is kept, and
									// empty, "." and ".." names are refused, so the file is
									// written directly in the target folder.
									parameterFileName = new File(parameterFileName).getName();
								}
								if (parameterFileName != null && parameterFileName.length() > 0
										&& !".".equals(parameterFileName) && !"..".equals(parameterFileName)) {
									fileName = FileUtils.getItemFileName(this.fileId, parameterFileName);
								}
							}
							// Only the first attachment element is considered.
							break elems;
						}
					}
				}
				
			    /* Ensuring the ACSM file extension */
			    if (isAdobeDrm && (TextUtils.isEmpty(fileName) || !fileName.toLowerCase(Locale.US).endsWith(ACSM_EXT))) {
		    		// An ACSM response is saved with the .acsm suffix; an empty name falls back to
		    		// one built from the item id.
		    		if (TextUtils.isEmpty(fileName)) {
		    			fileName = FileUtils.getItemFileName(this.itemId, this.fileModel.getFileName());
		    		}
		    		fileName = fileName + ACSM_EXT;
			    }
			    
			    /* Append .lndrm to LND books */
			    if (contentType != null && "application/x-libronet-drm".equals(contentType.getValue()) &&
			    		!fileName.toLowerCase(Locale.US).endsWith(".lndrm")) {
		    		// Libronet DRM content gets the .lndrm suffix, which routes it to the
		    		// account's DRM folder below.
		    		fileName = fileName + ".lndrm";
			    }
			    
				// Every download, of any kind, first empties the sample folder and removes those
				// files from the database.
				File sample_folder = new File(GlobalUtils.getProfileDir(),"sample");
		    	if(sample_folder.exists() && sample_folder.isDirectory())
		    	{
		    		File[] files =  sample_folder.listFiles();
		    		if(files!=null)
		    			for(File f:files)
		    			{
		    				f.delete();
		    				FileUtils.deleteFileFromDB(f);
		    			}
		    	}
				File folderToDownload = null;
				// Samples go to the sample folder, .lndrm books to the DRM folder for the account
				// email, and everything else to the configured download folder.
				if(dl == DL.DL_SAMPLE){ 
					folderToDownload = sample_folder;
				} else if(fileName.toLowerCase(Locale.US).endsWith(".lndrm")){
					folderToDownload = FileUtils.getDrmFolder(ModelsFactory.getAccountModel().getEmail());
				}
				if(null == folderToDownload)
				{
					folderToDownload = new File(downloadFolderPath);
				}
				folderToDownload.mkdirs();
				final File bookFile = new File(folderToDownload, fileName);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					OSTLogger.d(LOG_TAG, "writing to file " + fileName);
					try {
						long totalSize = response.getEntity().getContentLength();
						OSTLogger.d(LOG_TAG, "total size : " + (totalSize / 1024) + " KB");
						// The ratio maps bytes onto 0..1000: for a 2,000,000-byte body it is
						// 0.0005, so after 1,000,000 bytes it reports 500.
						double progressDoubleRatio = ((double)MAX_PROGRESS / totalSize);
						postProgress(0, MAX_PROGRESS, itemId, fileModel);
						// The byte threshold is 0.33% of the size: 2,000,000 * 0.33 = 660,000, and
						// dividing by 100 gives 6,600 bytes between posts.
						long unifiedProgressTreshold = (int)(totalSize * LOAD_PROGRESS_PERCENT_TRESHOLD) / 100;
						// Any older copy is removed from disk and from the database before
						// writing.
						bookFile.delete();
						FileUtils.deleteFileFromDB(bookFile);
						fos = new FileOutputStream(bookFile);
						in = response.getEntity().getContent();
						byte[] buff = new byte[1024];
						long downloadedSize = 0;
						
						long lastUpdateTime = 0;
						long lastUpdateProgress = 0;
						while (true) {
							int readed = in.read(buff);
							// read returns -1 at end of stream; 0 is also treated as the end.
							if (readed <= 0) {
								break;
							}
							
							// Cancelling mid-stream deletes the partial file and returns without
							// any finish report.
							if (isTerminated()) {
								bookFile.delete();
								return;
							}
							fos.write(buff, 0, readed);
							
							downloadedSize += readed;
							
							// updating progress only on significant
							// downloadedSize changes
							long currentTime = System.currentTimeMillis();
							boolean passedTimeTreshold = currentTime - lastUpdateTime > LOAD_PROGRESS_TIME_TRESHOLD_MS;
							boolean passedProgressTreshold = downloadedSize - lastUpdateProgress > unifiedProgressTreshold;
							boolean complete = downloadedSize == totalSize;
							// Posts when both 40 ms and the byte threshold have passed, or on the
							// final byte of a body of known length. An unknown length of -1 never
							// equals the count, and the totalSize check below then skips the post.
							if ((passedTimeTreshold && passedProgressTreshold) || complete) {
								lastUpdateTime = currentTime;
								lastUpdateProgress = downloadedSize;
								//Adobe progress is called in jni from server library, no need in double call
								if (!isAdobeDrm && totalSize > 0) {
									postProgress((int) (downloadedSize * progressDoubleRatio), MAX_PROGRESS, itemId, fileModel);
								}
							}
						}
						
						OSTLogger.d(LOG_TAG, "file created!");
						fos.close();
						// For a voucher, the finish comes from the DRM callbacks, so run deletes
						// the voucher and returns without posting its own.
						if (isAdobeDrm) {
							downloadAcsm(bookFile); // loadResult.status would reported back during download.
							bookFile.delete();
							return;
						} else {
							HashMap<String, String> map = new HashMap<String, String>();
		    		        // Metadata for scanFile: the book id and, for rentals, the start and
		    		        // expiry as parseDate values divided by 1000, left empty when parsing
		    		        // gives a negative value.
		    		        map.put("doc.libronet.book_id", itemId);
							if (rented) {
								long tmpTime;
								tmpTime = Utils.parseDate(date_from);
								map.put("doc.libronet.expire_from", tmpTime < 0 ? "" : "" + (tmpTime/1000));
								tmpTime = Utils.parseDate(date_expire);
								map.put("doc.libronet.expire_at", tmpTime < 0 ? "" : "" + (tmpTime/1000));
							} else {
		    		        	map.put("doc.libronet.expire_from", "");
		    		        	map.put("doc.libronet.expire_at", "");
							}
		    		        
		    		        Map<BookTags, String> tagMap = new HashMap<BookTags, String>();
		    		        // Samples are tagged as preview and hidden; other books get both tags
		    		        // empty.
		    		        if(dl == DL.DL_SAMPLE){
		    		        	tagMap.put(BookTags.TAG_PREVIEW, "1");
		    		        	tagMap.put(BookTags.TAG_HIDE, "1");
		    		        } else {
		    		        	tagMap.put(BookTags.TAG_PREVIEW, "");
		    		        	tagMap.put(BookTags.TAG_HIDE, "");
		    		        }
		    		        GlobalUtils.scanFile(GlobalUtils.getApplication(), bookFile.getAbsolutePath(), map, tagMap);
							loadResult.status = LoadStatus.SUCCESS;
							loadResult.bookFile = bookFile;
					        Thread.sleep(1000);
						}
					} catch (Exception e) {
						bookFile.delete();
						int descriptiveMessageId = R.string.error_network_error;
						// The storage message is chosen only for an IOException with exactly this
						// text; every other failure reports a network error.
						if (e instanceof IOException && "There is not enough space on the disk".equals(e.getMessage())) {
							descriptiveMessageId = R.string.error_insufficient_storage;
						}
						formResultModel(loadResult, LoadStatus.ERROR, e, descriptiveMessageId);
					} finally {
						FileUtils.safeClose(in);
						FileUtils.safeClose(fos);
					}
				} else {
					// For a non-200 status the body is read as a JSON status object so its text
					// reaches listeners; any read or parse failure leaves statusText null.
					String statusText = null;
					try {
						String serverAnswer = NetworkManager.getStringFromResponse(response);
						statusText = new JSONParserResponseStatus().getObject(serverAnswer).getStatusText();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (InterruptedException e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					OSTLogger.e(LOG_TAG, "request error");
					formResultModel(loadResult, LoadStatus.ERROR, new IOException("server error"), R.string.error_network_error);
					loadResult.statusText = statusText;
				}
				
				if (!isTerminated()) {
					postLoadFinished(loadResult, itemId, this.fileModel);
				}
			}
		}
		
		/**
		 * Interrupts come from shutdownNow in cancelLoadings.
		 */
		private boolean isTerminated() {
			return Thread.currentThread().isInterrupted();
		}
		
		private boolean downloadAcsm(File acsmFile) {
			AdobeDrmJni adobeDrmJni = new AdobeDrmJni(this);
	        return adobeDrmJni.fulfilmentAdobeDRM(Uri.fromFile(acsmFile));
		}
		
		@Override
		public void errorMessageAdobeDrmCallback(String errMsg) {
			LoadResult loadResult = new LoadResult();
			loadResult.status = LoadStatus.ERROR;
			if (!TextUtils.isEmpty(errMsg)) {
				try {
					String resPrefix = errMsg.split(" ")[0].toLowerCase(Locale.ENGLISH);
					int resId = context.getResources().getIdentifier(resPrefix, STRING, context.getPackageName());
					if (resId == 0 && (resPrefix.startsWith("e_") || resPrefix.startsWith("w_"))) {
						resPrefix = resPrefix.substring(2);
						resId = context.getResources().getIdentifier(resPrefix, STRING, context.getPackageName());
					}
					if (resId > 0) {
						loadResult.statusText = context.getString(resId);
					} else {
						loadResult.statusText = errMsg;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			postLoadFinished(loadResult, itemId, fileModel);
		}
		
		@Override
		public void stateProgressChange(StateProgress state,float percent_current) {
			switch (state) {
			case IN_PROGRESS:
			case FINISHED:
				long progress = (long)(percent_current * MAX_PROGRESS);
				postProgress(progress, MAX_PROGRESS, itemId, fileModel);
				break;
			}
		}
		
		@Override
		public void downloadComplete(String downloadedPath) {
			HashMap<String, String> map = new HashMap<String, String>();
	        map.put("doc.libronet.book_id", itemId);
	        Uri uri = Uri.parse(downloadedPath);
	        String encodedPath = uri.getPath();
	        GlobalUtils.scanFile(GlobalUtils.getApplication(), encodedPath, map, null);
			LoadResult loadResult = new LoadResult();
			loadResult.status = LoadStatus.SUCCESS;
			postLoadFinished(loadResult, itemId, fileModel);
		}
		
	}

}
