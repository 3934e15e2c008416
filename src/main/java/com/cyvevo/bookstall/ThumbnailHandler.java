/*
 * Serves book cover thumbnails on a handler thread. Requests queued in a wait collection are
 * answered from a bound thumbnail storage service, or passed to a consumer thread. That thread
 * asks a bound generator service to render the cover, then writes the result to storage and the
 * app cache. When no request waits, the handler pre-generates covers just outside the visible
 * ranges, then checks every book in the cache snapshots. Storage is bound in onStart and dropped
 * in onStop; the generator is bound on demand and unbound by an idle timer. Two sync objects guard
 * the service references, and their notifyAll wakes waiters when a service connects.
 */
package com.cyvevo.bookstall;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.cyvevo.books.Log;
import com.cyvevo.books.dataholder.CoverSizes;
import com.cyvevo.books.dataholder.GeneratorThumbnail;
import com.cyvevo.books.dataholder.GeneratorThumbnailService;
import com.cyvevo.books.dataholder.ReaderDataService;
import com.cyvevo.books.dataholder.ThumbnailStorage;
import com.cyvevo.bookshelf.lib.BookT;
import com.cyvevo.bookshelf.lib.ThumbnailSrc;
import com.cyvevo.bookstall.behavior.BaseEventBehaviorHandler;
import com.cyvevo.bookstall.info.CreateShortcut;
import com.cyvevo.bookstall.info.ObtainThumbnail;
import com.cyvevo.bookstall.info.ResponseThumbnail;
import com.cyvevo.bookstall.interfaces.ContentContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EmptyStackException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class ThumbnailHandler extends AnotherThreadHandler{
	private static final int MSG_GET_THUMB = 1001;
	private static final int MSG_DISCONNECT_GENERATOR = 1002;
	/**
	 * Ten seconds: each MSG_GET_THUMB restarts this delay, so the generator is unbound only this
	 * long after the last batch of work, and only when no generation is running.
	 */
	private static final long IDLE_DISCONNECT_TIMEOUT = 10000L;
	private final CoverSizes coverSizes;
	/**
	 * False only while handleObtainThumb runs; isStateIdle reports it.
	 */
	private boolean mIdle = true;
	
	/**
	 * Set by the consumer thread for the whole of generate() and cleared in its finally block.
	 * While true, a dead generator is rebound at once and the idle disconnect is postponed.
	 */
	private boolean needThumbsGenerator;
	public ThumbnailHandler(Looper ml, UiHandler uiHandler, CoverSizes coverSizes){
		super(ml, uiHandler);
		// Field initializers have already run after super(), so the thread exists here; run()
		// blocks until a request is queued.
		this.mGeneratedConsumerThread.start();
		this.coverSizes = coverSizes;
		uiHandler.setThumbnailHandler(this);
		this.mBehaviorHandler = uiHandler.getFabric().getBehaviorHandler();
		// Shared with the behavior handler, which also chooses the next request taken from it.
		this.mWaitHandleCollection = this.mBehaviorHandler.getSynchronizedCollectionForThumbs();
	}
	
	private final BaseEventBehaviorHandler mBehaviorHandler;
	private final Collection<ObtainThumbnail> mWaitHandleCollection;
	
	private GeneratorThumbnail mGeneratorThumbnail;
	private boolean mPaused;

	private final GeneratedConsumerThread mGeneratedConsumerThread = new GeneratedConsumerThread();
	/**
	 * Book ids from the cache snapshots still to be checked against storage; refilled only after
	 * it drains and mCacheChange is set.
	 */
	private final Set<Long> mBooks = new TreeSet<Long>();
	/**
	 * Starts true so the first background pass builds the snapshot; bookCacheChange sets it again.
	 */
	private boolean mCacheChange = true;
	/**
	 * Snapshot id array per content context; handled entries are overwritten with -1 so later
	 * passes skip them.
	 */
	private final Map<ContentContext, long[]> mGeneratedBooks = new TreeMap<ContentContext, long[]>();
	
	private IBinder.DeathRecipient mGeneratorThumbnailDeathRecipient = new IBinder.DeathRecipient() {
		@Override
		public void binderDied() {
			// If a generation is in progress, rebinding at once gives the consumer thread, which
			// waits in generate, a new connection.
			unlinkGenerator();
			if(needThumbsGenerator){
				bindThumbsGenerator();
			}
		}
	};
	private final Object mGeneratorThumbnailSync = new Object();
	private ServiceConnection mThumbGeneratorConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			unlinkGenerator();
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized (mGeneratorThumbnailSync) {
				// Publishing under the lock and then calling notifyAll releases the consumer
				// thread waiting for a non-null generator. A failed linkToDeath is ignored.
				mGeneratorThumbnail = GeneratorThumbnail.Stub.asInterface(service);		
				try {
					service.linkToDeath(mGeneratorThumbnailDeathRecipient, 0);
				}catch (RemoteException e) {										
				}			
				mGeneratorThumbnailSync.notifyAll();
			}
			
			// Wakes run() in case it waits on the thread's own monitor; generatorInit repeats the
			// wake-up without changing the pause flag.
			synchronized (mGeneratedConsumerThread) {
				mGeneratedConsumerThread.notifyAll();
			}
			mGeneratedConsumerThread.generatorInit();
		}
	};
	
	private IBinder.DeathRecipient mThumbStorageDeathRecipient = new IBinder.DeathRecipient() {
		@Override
		public void binderDied() {
			bindThumbStorage();
		}
	};
	
	private ThumbnailStorage mThumbnailStorage;
	private final Object mThumbnailStorageSync = new Object();
	private ServiceConnection mThumbnailStorageConnection = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			unlinkThumbStorage();
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			synchronized(mThumbnailStorageSync){
				// A null binder is ignored, so threads waiting on mThumbnailStorageSync keep
				// waiting for a usable one.
				if(service != null){
					mThumbnailStorage = ThumbnailStorage.Stub.asInterface(service);
					try {
						service.linkToDeath(mThumbStorageDeathRecipient, 0);
					} catch (RemoteException e) {
					}					
					mThumbnailStorageSync.notifyAll();
				}
			}
		}
	};
	
	
	/**
	 * Errors from unlinking an already dead binder are swallowed; the reference is cleared either
	 * way.
	 */
	private void unlinkGenerator(){
		synchronized (mGeneratorThumbnailSync) {
			if(mGeneratorThumbnail != null){
				try {
					mGeneratorThumbnail.asBinder().unlinkToDeath(mGeneratorThumbnailDeathRecipient, 0);
				}catch(Exception ex){
					
				}			
			}
			mGeneratorThumbnail = null;
		}
	}
	
	/**
	 * Unlinks the storage and releases it before the reference is cleared; each step's failure is
	 * caught on its own.
	 */
	private void unlinkThumbStorage(){
		synchronized (mThumbnailStorageSync) {
			if(mThumbnailStorage != null){
				try {
					mThumbnailStorage.asBinder().unlinkToDeath(mThumbStorageDeathRecipient, 0);
				}catch (Exception e) {
				}
				try {
					mThumbnailStorage.release();
				}catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			mThumbnailStorage = null;
		}
	}
	
	void unlinkAll(){
		unlinkGenerator();
		unlinkThumbStorage();
	}
	
	private void bindThumbStorage(){
		// The connection callbacks, not this method, fill mThumbnailStorage once the bind
		// completes.
		Intent intent = new Intent(mUiHandler.getContext(), ReaderDataService.class);
		intent.setAction("com.fentaria.reader.books.dataholder.action.BIND_THUMBNAIL_STORAGE");
		mUiHandler.bindService(intent, mThumbnailStorageConnection, this);
	}
	private void bindThumbsGenerator(){
		
		Intent intent = new Intent(mUiHandler.getContext(), GeneratorThumbnailService.class);
		intent.setAction("com.fentaria.reader.books.dataholder.action.BIND_THUMBNAIL_GENERATOR");
		mUiHandler.bindService(intent, mThumbGeneratorConnection, this);
		
	}
	
	public void handleMessage(Message msg){
		try{
			super.handleMessage(msg);
			switch(msg.what){
				case MSG_GET_THUMB:
				{
					// Example: requests handled at 0 s and at 4 s leave a single disconnect
					// message due at 14 s.
					mIdle = false;
					handleObtainThumb();
					removeMessages(MSG_DISCONNECT_GENERATOR);
					sendEmptyMessageDelayed(MSG_DISCONNECT_GENERATOR, IDLE_DISCONNECT_TIMEOUT);
					mIdle = true;
					mUiHandler.onThumbnailThreadWaited();
				}break;
				case MSG_DISCONNECT_GENERATOR:
				{
					// A generation still in progress postpones the unbind by another timeout
					// instead.
					if(needThumbsGenerator){
						sendEmptyMessageDelayed(MSG_DISCONNECT_GENERATOR, IDLE_DISCONNECT_TIMEOUT);
					}else{
						mUiHandler.unbindService(mThumbGeneratorConnection);
					}
					mIdle = true;
					mUiHandler.onThumbnailThreadWaited();
				}break;
			}
		}catch(Exception ex){
			// Exceptions are logged so the handler thread keeps processing later messages.
			Log.e("BookStall", ex, "Error handling message "+msg);
		}
	}

	/**
	 * Works in priority order: waiting requests, then covers around the visible ranges, then the
	 * whole snapshot. The generate methods return true when they stop because a request arrived,
	 * so the loop restarts to serve it. The loop ends when storage is gone, the handler has quit
	 * or it is paused, or no work is left.
	 */
	private void handleObtainThumb(){
		while(mThumbnailStorage != null && !mQuited && !mPaused){
			boolean wasCache = handleThumbnailFromWaitingCollection();
			if(wasCache) continue;
			boolean cont = !mWaitHandleCollection.isEmpty();
			if(cont) continue;
			cont = generateAndPushCoverBeforehand();
			if(cont) continue;
			cont = generateCoversToCoverDb();
			if(cont) continue;
			break;
		}
	}
	
	public void bookCacheChange(){
		mCacheChange = true;
	}
	
	/**
	 * Returns true when the pass stopped early (new request, pause or lost storage), and false
	 * once all contexts were walked. Found books with no stored cover are queued for generation
	 * into storage only, not into the app cache.
	 */
	private boolean generateCoversToCoverDb(){
		UiHandler uiHandler = mUiHandler;
		Set<ContentContext> ccs = uiHandler.getAllContentContexts();
		long []longs;
		if(mBooks.isEmpty() && mCacheChange){
			mCacheChange = false;
			mGeneratedBooks.clear();
			for(ContentContext cc: ccs){
				longs = uiHandler.getBookCache(cc).getSnapshotBooksIds(0);
				if(longs != null){
					mGeneratedBooks.put(cc, longs);
					for(long l :longs){
						// Negative ids are skipped; -1 is also the handled marker written below.
						if(l<0) continue;
						mBooks.add(l);
					}
				}
			}
		}
		
		if(mBooks.isEmpty()) return false;
		BookT book;
		// Visible contexts go first so their books are queued before hidden ones; the contains
		// check keeps each context once.
		List<ContentContext> ccList = new ArrayList<ContentContext>(uiHandler.getVisibleContentContexts());
		for(ContentContext cc:ccs){
			if(!ccList.contains(cc)){
				ccList.add(cc);
			}
		}
		for(ContentContext cc:ccList){
			if(!continueBeforehandGeneration()){
				return true;
			}
			longs = mGeneratedBooks.get(cc);
			if(longs == null) continue;
			for(int i=0; i<longs.length; i++){
				if(!continueBeforehandGeneration()){
					return true;
				}
				long l = longs[i];
				if(l<0) continue;
				book = uiHandler.getBookCache().get(l);
				if(book == null || book.getErrorCount() != 0 || book.getPaths() == null) continue;
				// Example: id 7 in two contexts is queued from the first; in the second it is
				// still marked -1, but mBooks no longer holds it, so it is skipped.
				longs[i] = -1;
				if(!mBooks.contains(l)) continue;
				mBooks.remove(l);
				synchronized (mThumbnailStorageSync) {
					// This continue leaves the lock and moves on to the next id.
					if(mThumbnailStorage == null) continue;
					try {
						boolean[] cExists = mThumbnailStorage.coverExist(new String[]{book.getHash()});
						if(cExists != null && !cExists[0]){
							GeneratedStruct generatedStruct = new GeneratedStruct(
									null,
									book,
									coverSizes,
									true,
									false);
							mGeneratedConsumerThread.add(generatedStruct);
						}
					}catch (RemoteException e) {
						e.printStackTrace();
					}catch(NullPointerException e){
						e.printStackTrace();
					}
				}
			}
		}
		return !continueBeforehandGeneration();
	}
	
	void createShortcut(CreateShortcut createShortcut){
		// The square size comes from the shortcut, and the reply goes to mUiHandler as what 10001.
		// The non-null toHandler makes both handleThumbnailFromWaitingCollection and takeNext
		// serve it ahead of position checks.
		ObtainThumbnail obtainThumbForShortcut = new ObtainThumbnail(ContentContext.NO_CONTEXT_CREATE_SHORTCUT, false);
		obtainThumbForShortcut.createShortcut = createShortcut;
		obtainThumbForShortcut.coverSizes = new CoverSizes(createShortcut.size, createShortcut.size);
		obtainThumbForShortcut.book = createShortcut.book;
		obtainThumbForShortcut.toHandler = mUiHandler;
		obtainThumbForShortcut.toHandlerWhat = 10001;
		mWaitHandleCollection.add(obtainThumbForShortcut);
		this.sendEmptyMessage(MSG_GET_THUMB);
	}
	
	/**
	 * Background work yields as soon as a request is queued, pause is set or storage is lost.
	 */
	private boolean continueBeforehandGeneration(){
		return !mPaused && mWaitHandleCollection.isEmpty() && mThumbnailStorage != null;
	}
	
	/**
	 * For each visible range, length = |end - start|; covers are fetched forward from end+1 and
	 * backward from start-1, but never below 0. Example: start 10, end 15 gives length 5, forward
	 * positions 16..19 and backward 9..6. Positions with no cached book are skipped by
	 * addCoverToCacheFromPosition.
	 */
	private boolean generateAndPushCoverBeforehand(){
		boolean result = true;
		UiHandler uihandler = mUiHandler;
		
		for(ContentContext cc: uihandler.getVisibleContentContexts()){
			final int startPos = uihandler.getStartVisiblePosition(cc);
			final int endPos = uihandler.getEndVisiblePosition(cc);
			int length = Math.abs(endPos-startPos);
			int i=endPos+1;
			for(; i<length+endPos; i++){
				if(!continueBeforehandGeneration()){
					return result;
				}
				addCoverToCacheFromPosition(i, coverSizes, cc);
			}
			for(i=startPos-1; i>=0 && i>startPos-length; i--){
				if(!continueBeforehandGeneration()){
					return result;
				}
				addCoverToCacheFromPosition(i, coverSizes, cc);
			}
		}
		return !continueBeforehandGeneration();
	}
	/**
	 * Only books whose thumbnail is missing in the UI are fetched; without a request, a found
	 * cover goes to the app cache and a missing one is queued for generation and storage.
	 */
	private void addCoverToCacheFromPosition(int i, CoverSizes coverSizes, ContentContext cc){
		BookT book = mUiHandler.getBookFromCache(cc, i);
		
		if(book != null){
			if(!mUiHandler.isThumbnailExist(book)){
				getCover(coverSizes, book, ThumbnailSrc.SRC_ANY, null, true);
			}
		}
	}
	
	/**
	 * Books with errors or no paths get a null reply, but only when the request has a toHandler.
	 * SRC_GENERATE skips storage. Otherwise this blocks until storage is connected. Stored bytes
	 * are decoded and returned; a book absent from storage is queued for generation; a book that
	 * exists but returns no bytes gets a null reply.
	 */
	private void getCover(CoverSizes coverSizes, BookT book, ThumbnailSrc thumbnailSrc, ObtainThumbnail obtainThumbnail, boolean addToAppCache){
		if(book.getErrorCount() != 0){
			if(obtainThumbnail != null && obtainThumbnail.toHandler != null){
				responseCover(obtainThumbnail, null);
			}
			return;
		}
		final String[] pathes = book.getPaths();
		if(pathes == null){
			if(obtainThumbnail != null && obtainThumbnail.toHandler != null){
				responseCover(obtainThumbnail, null);
			}
			return;
		}
		
		boolean exist = false;
		byte[] raw = null;
		
		if(thumbnailSrc != ThumbnailSrc.SRC_GENERATE){
			try {
				synchronized (mThumbnailStorageSync) {
					while(mThumbnailStorage==null){
						try {
							mThumbnailStorageSync.wait();
						} catch (InterruptedException e) {
							Log.e("BookStall", e, "InterruptedException");
						}
					}
					boolean[] exists = null;
					
					exists = mThumbnailStorage.coverExist(new String[]{book.getHash()});
					
					if(exists != null && exists.length > 0){
						exist = exists[0];
					}
					if(exist){
						raw = mThumbnailStorage.getCover(book.getHash());
					}
				}
			}catch (RemoteException e) {
				Log.w("BookStall", e, "storage RemoteException");				
			}catch(NullPointerException e){
				Log.w("BookStall", e, "storage NullPointerException");
			}
		}
		if(raw != null){
			final Bitmap bm = getBitmapFromByteArray(raw);
			// Only background calls, which have no request, add to the app cache here; requests
			// receive the bitmap through the reply.
			if(obtainThumbnail == null && bm != null && addToAppCache){
				mUiHandler.addCoverToCache(book, bm);
			}
			responseCover(obtainThumbnail, bm);
		}else{
			if(!exist){
				GeneratedStruct generatedStruct = new GeneratedStruct(
						obtainThumbnail,
						book,
						coverSizes,
						thumbnailSrc != ThumbnailSrc.SRC_GENERATE,
						addToAppCache);
				mGeneratedConsumerThread.add(generatedStruct);
			}else{
				responseCover(obtainThumbnail, null); 
			}				
		}
	}

	/**
	 * The decoded bitmap passes through the behavior handler; if that returns a different bitmap,
	 * the source is recycled. Undecodable data or OutOfMemoryError yields null.
	 */
	private Bitmap getBitmapFromByteArray(byte[] raw){
		try{
			Bitmap bm = BitmapFactory.decodeByteArray(raw, 0, raw.length);
			if(bm != null){
				Bitmap bm1 = mBehaviorHandler.onRawCoverBitmapObtained(bm);
				if(bm1 != bm){
					bm.recycle();
				}
				return bm1;
			}
		}catch (OutOfMemoryError e) {};
		return null;
	}
	
	private boolean handleThumbnailFromWaitingCollection() {
		boolean result = false;
		// The behavior handler removes the chosen request from the collection. A request that is
		// not for a shortcut, no longer waited for by the UI and has no toHandler is dropped, and
		// false is returned.
		ObtainThumbnail obtainThumbnail = mBehaviorHandler.getNextAndRemoveElementForThumb(mWaitHandleCollection);
	
		if(obtainThumbnail!=null && 
				(obtainThumbnail.contentContext == ContentContext.NO_CONTEXT_CREATE_SHORTCUT ||
						mUiHandler.isThumbnailWaiting(obtainThumbnail.position, obtainThumbnail.contentContext) ||
						(obtainThumbnail.toHandler!=null))){
			getCover(
					obtainThumbnail.coverSizes,
					obtainThumbnail.book,
					obtainThumbnail.addToDbCache ? 
						ThumbnailSrc.SRC_ANY : 
							ThumbnailSrc.SRC_GENERATE, 
					obtainThumbnail,
					obtainThumbnail.addToDbCache
					);
			result = true;
		}
		return result;
	}
	
	/**
	 * A null request is a no-op. Without a toHandler the reply goes straight to mUiHandler;
	 * otherwise it goes as a Message with toHandlerWhat and the response as obj.
	 */
	private void responseCover(ObtainThumbnail obtainThumbnail, Bitmap bitmap){
		if(obtainThumbnail != null){
			ResponseThumbnail responseThumbnail = new ResponseThumbnail();
			responseThumbnail.obtainThumbnail = obtainThumbnail;
			responseThumbnail.image = bitmap;
			try{
				if(responseThumbnail.obtainThumbnail.toHandler == null){
					mUiHandler.responseForRequestThumbnail(responseThumbnail);
				}else{				
					Message.obtain(responseThumbnail.obtainThumbnail.toHandler, responseThumbnail.obtainThumbnail.toHandlerWhat, responseThumbnail).sendToTarget();
				}
			}catch(EmptyStackException ex){
				ex.printStackTrace();
			}
		}
	}
	
	public void obtainThumb(ObtainThumbnail t){
		// Requests after quit are ignored.
		if(!mQuited){
			mWaitHandleCollection.add(t);
			this.sendEmptyMessage(MSG_GET_THUMB);
		}
	}
	@Override
	public void clearLastRequests(){
		mWaitHandleCollection.clear();
		removeMessages(MSG_GET_THUMB);
	}
	
	/**
	 * SRC_GENERATE gives 20; otherwise names ending in epub or pdf, ignoring case, give 100, and
	 * others give 50. Example: "Book.EPUB" becomes "book.epub" and gives 100. The callers here
	 * pass SRC_CACHE, so they get 100 or 50.
	 */
	private static int getPriority(ThumbnailSrc thumbnailSrc, String filename){
		int priority;
		if(thumbnailSrc == ThumbnailSrc.SRC_GENERATE){
			priority = 20;
		}else{
			String fn = filename.toLowerCase(Locale.getDefault());
			if(fn.endsWith("epub") || fn.endsWith("pdf")){
				priority = 100;
			}else{
				priority = 50;
			}
		}		
		return priority;
	}
	
	protected void onQuit(){
		// Interrupting ends run(), either from its wait or at the next loop check.
		mGeneratedConsumerThread.interrupt();
	}

	boolean isStateIdle(){
		return mIdle;
	}
	
	@Override
	public void onStop() {
		// The pause flag stops both handleObtainThumb and the consumer thread before both services
		// are unbound.
		mPaused = true;
		mGeneratedConsumerThread.onPause(true);
		mUiHandler.unbindService(mThumbGeneratorConnection);
		mUiHandler.unbindService(mThumbnailStorageConnection);
		this.unlinkAll();
	}
	
	@Override
	public void onStart(){
		// Storage is bound before unpausing; handleObtainThumb exits at once while
		// mThumbnailStorage is still null.
		bindThumbStorage();
		mPaused = false;
		mGeneratedConsumerThread.onPause(mPaused);
		sendEmptyMessage(MSG_GET_THUMB);		
	}
	
	public void onResume(){
		// Restarts only after onStop has paused the handler.
		if(mPaused){
			onStart();
		}
	}
	
	/**
	 * Таблица асинхронного генерирования обложек.
	 */
	final class GeneratedStruct{
		final ObtainThumbnail obtainThumbnail;
		final BookT book;
		final CoverSizes coverSizes;
		final boolean addTodbStorage;
		final boolean addToCache;
		
		GeneratedStruct(ObtainThumbnail ot, BookT book, CoverSizes cs, boolean addTodbs, boolean addToC){
			this.obtainThumbnail = ot;
			this.book = book;
			this.coverSizes = cs;
			this.addTodbStorage = addTodbs;
			this.addToCache = addToC;
		}

		/**
		 * Two entries are equal when book, sizes and both flags match. Either both have no
		 * request, or both requests target the same handler and what. GeneratedConsumerThread.add
		 * relies on this to drop duplicates.
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = true;
			if(this == o){
				result = true;
			}else
			if(!(o instanceof GeneratedStruct )){
				result = false;
			}else
			{
				GeneratedStruct that = (GeneratedStruct)o;
				result = !book.equals(that.book)?false:
					!coverSizes.equals(that.coverSizes)?false:
						(addToCache!=that.addToCache)?false:
							(addTodbStorage!=that.addTodbStorage)?false:
								(obtainThumbnail == null && that.obtainThumbnail == null)?true:
									(obtainThumbnail == null || that.obtainThumbnail == null)?false:
										(obtainThumbnail.toHandler != that.obtainThumbnail.toHandler)?false:
											(obtainThumbnail.toHandlerWhat != that.obtainThumbnail.toHandlerWhat)?false:
												true;
			}
			return result;
		}
		
		@Override
		public int hashCode() {
			// Only fields compared in equals are hashed, so equal entries share a hash.
			int result = book.hashCode();
			result = 31 * result +coverSizes.hashCode();
			result = 31 * result + (addTodbStorage ? 1 : 0);
			result = 31 * result + (addToCache ? 1 : 0);
			return result;
		}
	}
	
	@Override
	void rebindWithDataService(){
		// The generator is rebound only while a generation runs; an IllegalStateException from the
		// storage rebind is ignored.
		if(needThumbsGenerator){
			mUiHandler.unbindService(mThumbGeneratorConnection);
			bindThumbsGenerator();
		}
		try{
			mUiHandler.unbindService(mThumbnailStorageConnection);
			bindThumbStorage();
		}catch (IllegalStateException e) {
		}
	}
	
	private class GeneratedConsumerThread extends Thread{
		/**
		 * The queue is guarded by this thread's monitor; every accessor is synchronized.
		 */
		LinkedList<GeneratedStruct> generateRequest = new LinkedList<GeneratedStruct>();
		boolean pause = false;
		
		
		synchronized void add(GeneratedStruct generatedStruct){
			if(generatedStruct == null) return;
			// Shortcut entries go to the front; a duplicate shortcut already queued behind another
			// entry is moved to the front. Example: [A, S] plus an S' equal to S gives [S', A].
			if(generatedStruct.obtainThumbnail==null || generatedStruct.obtainThumbnail.createShortcut==null){
				if(!generateRequest.contains(generatedStruct)){
					generateRequest.addLast(generatedStruct);
				}
			}else{
				// shortcut requests go to the front of the queue
				if(!generateRequest.contains(generatedStruct)){
					generateRequest.addFirst(generatedStruct);
				}else{
					GeneratedStruct leader = generateRequest.peek();
					if(!leader.equals(generatedStruct)){
						generateRequest.remove(generatedStruct);
						generateRequest.addFirst(generatedStruct);
					}
				}
			}
			// Re-setting the current pause value only notifies, waking run() for the new entry.
			onPause(pause);
		}
		/**
		 * The first entry with a shortcut or toHandler wins; next, the first request whose
		 * position lies inside its context's visible range; otherwise the queue head. Entries
		 * without a request are skipped in the scan. Example: visible 30..45 and queue
		 * [background, request at 40] gives the request.
		 */
		synchronized GeneratedStruct takeNext(){
			GeneratedStruct result = null;
			for(Iterator<GeneratedStruct> it=generateRequest.iterator(); it.hasNext();){
				final GeneratedStruct gs = it.next();
				if(gs == null ) continue;
				final ObtainThumbnail ot = gs.obtainThumbnail;
				if(ot == null) continue;
				if(ot.createShortcut != null){
					result = gs;
					it.remove();
					break;
				}else if(ot.toHandler!=null){
					result = gs;
					it.remove();
					break;
				}
				
				int position = ot.position;
				ContentContext cc = ot.contentContext;
				if(position<0) continue;
				int startVisible = mUiHandler.getStartVisiblePosition(cc);
				int endVisible = mUiHandler.getEndVisiblePosition(cc);
				if(position<startVisible || position>endVisible) continue;
				result = gs;
				it.remove();
				break;
			}
			if(result==null){
				result = generateRequest.poll();
			}
			return result;
		}
		synchronized void onPause(boolean pause){
				this.pause = pause;
				notifyAll();
		}
		synchronized void generatorInit() {
			onPause(pause);
		}
		private void generate(){
			GeneratedStruct gs = takeNext();
			if(gs == null) return;
			try {
				synchronized (mThumbnailStorageSync) {
					while(mThumbnailStorage==null){
						mThumbnailStorageSync.wait();
					}
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}
			BookT book = gs.book;
			byte[] generated = null;
			Bitmap generatedBitmap = null;
			if(book == null){
				if(gs.obtainThumbnail != null && gs.obtainThumbnail.toHandler != null){
					responseCover(gs.obtainThumbnail, null);
				}
				return;
			}
			String path = null;
			final String[] pathes = book.getPaths();
			try {
				needThumbsGenerator = true;
				// Paths are tried in turn until one yields bytes; a missing generator is bound and
				// waited for inside the loop.
				for(String p: pathes){
					synchronized (mGeneratorThumbnailSync) {
						while(mGeneratorThumbnail==null){
							try {
								bindThumbsGenerator();
								mGeneratorThumbnailSync.wait();
							} catch (InterruptedException e) {
								Thread.currentThread().interrupt();
								return;
							}
						}
						try {
							path = p;
							generated = mGeneratorThumbnail.generate(p,
									gs.coverSizes.w,
									gs.coverSizes.h,
									false);
						} catch (DeadObjectException e) {
							Log.w("BookStall", e, "mGeneratorThumbnail.generate() p="+p);
							
							// Storing the -1 marker keeps the background pass from retrying this
							// book. The remaining paths are still tried with a rebound generator.
							if(gs.addTodbStorage){
								mThumbnailStorage.setCover(book.getHash(),
										new byte[] { -1 }, ThumbnailHandler.getPriority(ThumbnailSrc.SRC_CACHE, path));
							}
							// Dropping and unbinding the generator makes the next path rebind it
							// through the null check above.
							unlinkGenerator();
							mUiHandler.unbindService(mThumbGeneratorConnection);
							continue;
						}
					}
					if(generated != null){
						break;
					}
				}
				// Bytes are stored with the priority of the path that produced them, then decoded
				// for the app cache when requested.
				if(generated != null){
					if(gs.addTodbStorage){
						synchronized (mThumbnailStorageSync) {
							boolean lastExeprion=false;
							while(mThumbnailStorage==null){
								try {
									mThumbnailStorageSync.wait();
								} catch (InterruptedException e) {
									e.printStackTrace();
									Thread.currentThread().interrupt();
									lastExeprion = true;
									break;
								}

							}
							if(lastExeprion){
								return;
							}
							mThumbnailStorage.setCover(book.getHash(),	generated, ThumbnailHandler.getPriority(ThumbnailSrc.SRC_CACHE, path));
						}
					}
					generatedBitmap = getBitmapFromByteArray(generated);
					if(generatedBitmap != null && gs.addToCache){
						mUiHandler.addCoverToCache(book, generatedBitmap);
					}
				}else{
					if(gs.addTodbStorage){
						// a single -1 byte marks a book whose cover could not be generated
						mThumbnailStorage.setCover(book.getHash(), new byte[] { -1 }, ThumbnailHandler.getPriority(ThumbnailSrc.SRC_CACHE, path));
					}
				}
				
				// Background entries have no request, so responseCover ignores them even when a
				// bitmap exists.
				if(gs.obtainThumbnail != null && gs.obtainThumbnail.toHandler != null || generatedBitmap != null){
					responseCover(gs.obtainThumbnail, generatedBitmap);
				}
			}catch (RemoteException e) {
				Log.e("BookStall", e, "RemoteException in generate");
				if(gs.obtainThumbnail != null && gs.obtainThumbnail.toHandler != null){
					responseCover(gs.obtainThumbnail, null);
				}
			}catch(NullPointerException e){
				Log.e("BookStall", e, "nullpoinerex = "+e+" mThumbnailStorage="+mThumbnailStorage);
				// A NullPointerException requeues the entry for a later attempt.
				add(gs);
			}finally{
				// Clearing this lets the idle disconnect unbind the generator.
				needThumbsGenerator = false;
			}
		}
		
		public void run(){
			while(!isInterrupted()){
				synchronized(this){
					// The thread waits while paused or idle; an interrupt during the wait ends it.
					while(pause || generateRequest.isEmpty()){
	             		try {
							wait();
						} catch (InterruptedException e) {
							return;
						}
	             	}
               	}
            	generate();
			}
		}
		
	}
}
