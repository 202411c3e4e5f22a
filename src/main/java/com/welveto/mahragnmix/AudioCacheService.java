/*
 * Keeps a store of downloaded audio files keyed by source URI and coordinates the background
 * services that download those files, save the store to a file and load it back. Requests go out
 * as startService intents to the downloader, saver and loader, and their results come back as
 * broadcasts. Three nested receivers handle those broadcasts: they update the shared store and the
 * service's state fields, then rebroadcast the results to the rest of the app under the service's
 * own actions. The loading and saving fields and the pending load file make a save finish before a
 * queued load starts, and a repeat request for a file already in flight is ignored.
 */
package com.welveto.mahragnmix;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the store interface mostly by delegating to the wrapped store. After onDestroy the
 * store is null, so each getter then returns a neutral value and each setter does nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
	
	/**
	 * Replaced as a whole when a load completes and set to null in onDestroy, which is why every
	 * delegating method checks it for null first.
	 */
	AudioCacheStore cache = new AudioCacheMap();
	
	/**
	 * File the current store was last loaded from. It stays empty until a load finishes, and while
	 * it is empty onDestroy saves nothing and loadAudio loads at once.
	 */
	String defaultSaveFile = "";
	/**
	 * File to load once the current save ends. loadAudio sets it, and it is cleared as soon as
	 * that load is started.
	 */
	String pendingLoadFile = "";

	/**
	 * Set by setListener and only stored here; it is not passed on to the wrapped store, which
	 * gets its own listener in onCreate and after each load.
	 */
	CacheListener listener;
	
	/**
	 * The load receiver acts only on broadcasts whose file name equals loadingFileName, and
	 * loadCache refuses a second request for that same name.
	 */
	boolean loading;
	String loadingFileName;
	/**
	 * Same rule for saves: only the broadcast naming savingFileName is handled, and a second save
	 * of that file is refused while it is set.
	 */
	boolean saving;
	String savingFileName;
	
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private FileDownloaderReceiver downloaderReceiver;

	private final Handler handler = new Handler();

	///////////////////////////////////////////////////////////////////////////
	
	@Override
	public void onCreate() {
		
		// A fresh store replaces a null one or the EMPTY_CACHE instance, so the setters write to a
		// store that belongs to this service.
		if (cache == null || cache == AudioCacheMap.EMPTY_CACHE) {
			cache = new AudioCacheMap();
		}
		
		// Store changes are reported to a listener built around this service.
		cache.setListener(new ServiceCacheListener(this));
		
		//
		//Download receiver
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welveto.mahragnmix.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.welveto.mahragnmix.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.welveto.mahragnmix.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.welveto.mahragnmix.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver(this);
			if (downloaderReceiver != null) {
				registerAppReceiver(downloaderReceiver, filter);
			}
		}
		//
		//Save receiver
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welveto.mahragnmix.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.welveto.mahragnmix.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.welveto.mahragnmix.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver(this);
			if (saverReceiver != null) {
				registerAppReceiver(saverReceiver, filter);
				// The state fields are reset only when the receiver that later clears them has
				// been registered.
				saving = false;
				savingFileName = "";
			}
		}		
		//
		//Load receiver
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.welveto.mahragnmix.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.welveto.mahragnmix.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.welveto.mahragnmix.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver(this);
			if (loaderReceiver != null) {
				registerAppReceiver(loaderReceiver, filter);
				loading = false;
				loadingFileName = "";
			}
		}	
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// From API 33 the receiver must be flagged; as not exported it receives only this app's
		// broadcasts. Older versions have no flag and use the plain overload.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The START action only brings the service up, and SET_ITEM is accepted without effect.
		// START_NOT_STICKY means a killed service is not restarted just to receive a null intent.
		String action = intent.getAction();
		if (action.equals("com.welveto.mahragnmix.AudioCache.action.START")) {
			//nothing to do, the service is only started
		} else if (action.equals("com.welveto.mahragnmix.AudioCache.action.SAVE_CACHE")) {
			String file = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
			// A missing or empty FILENAME extra falls back to one fixed default file name, the
			// same for both save and load.
			if (file == null || file.length() == 0) {
				file = "com.welveto.mahragnmix_cache.dat";
			}
			saveCache(file);
		} else if (action.equals("com.welveto.mahragnmix.AudioCache.action.LOAD_CACHE")) {
			String file = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
			if (file == null || file.length() == 0) {
				file = "com.welveto.mahragnmix_cache.dat";
			}
			loadCache(file);
		} else if (action.equals("com.welveto.mahragnmix.AudioCache.action.SET_ITEM")) {
			//not handled
		} else if (action.equals("com.welveto.mahragnmix.AudioCache.action.DOWNLOAD")) {
			String uri  = intent.getStringExtra("com.welveto.mahragnmix.extra.FROM_URI");
			// OVERWRITE skips the cache check in downloadAudio. Both flags default to false.
			boolean force = intent.getBooleanExtra("com.welveto.mahragnmix.extra.OVERWRITE", false);
			boolean play = intent.getBooleanExtra("com.welveto.mahragnmix.extra.AUTOPLAY", false);
			downloadAudio(uri, force, play);
		} else if (action.equals("com.welveto.mahragnmix.AudioCache.action.DELETE")) {
			String uri  = intent.getStringExtra("com.welveto.mahragnmix.extra.FROM_URI");
			deleteAudio(uri);
		}
		
		return START_NOT_STICKY;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true makes the system call onRebind when a client binds again after every
		// client has unbound.
		return true;
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder(this);
	}
	
	@Override
	public void onDestroy() {
		//Unregister receivers
		if (downloaderReceiver != null) {
			// Receivers are unregistered before the final save, so this service no longer handles
			// the SAVED broadcast for that save.
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		//unregister save receiver
		if (saverReceiver != null) {
			unregisterReceiver(saverReceiver);
			saverReceiver = null;
			saving = false;
			savingFileName = "";
		}
		//unregister load receiver
		if (loaderReceiver != null) {
			unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loading = false;
			loadingFileName = "";
		}
		//save current cache if necessary
		saveCache(defaultSaveFile);
		
		if (cache != null) {
			// After the listener is detached and the store dropped, every delegating method
			// returns its neutral value.
			cache.setListener(null);
		}
		cache = null;
	}
	
	
	
////////////////////////////////////AudioCacheStore////////////////////////////////////////////////////////
	public final boolean downloadAudio(String uri, boolean forceDownload, boolean play) {
		if (cache == null || uri == null || uri.length() == 0) {
			return false;
		}
		
		if (!forceDownload && cache.isCached(uri)) {
			String path = cache.getItemPath(uri);
			File file = new File(path);
			if (file.exists()) {
				cache.setItemStatus(uri, CacheStatus.READY);
				//tell the listeners that the file is already in the cache
				Intent intent = new Intent();
				intent.setAction("com.welveto.mahragnmix.AudioCache.broadcast.ALREADY_IN_CACHE");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.welveto.mahragnmix.extra.FROM_URI", uri);
				intent.putExtra("com.welveto.mahragnmix.extra.TO_PATH", path);
				intent.putExtra("com.welveto.mahragnmix.extra.AUTOPLAY", play);
				this.sendBroadcast(intent);
				return true;
			}
			//File is deleted although the item is flagged as cached: download it again
		}
		
		// Without network nothing in the store is changed and false is returned.
		if (NetworkUtils.isNetworkAvailable()) {
			//set download path
			cache.setItemStatus(uri, CacheStatus.QUEUED);
			File cachedir = new File(cache.getCacheDirPath());
			// mkdirs creates the directory and any missing parents. Its result is ignored because
			// it also returns false when the directory already exists.
			cachedir.mkdirs();
			// A new path is generated and stored on every download, including a forced
			// re-download. The TO_PATH extra below then reads it back from the store.
			String path = cache.generateItemPath(uri);
			cache.setItemPath(uri, path);
			
			//send the FROM_URI and TO_PATH to FileDownloader class
			Intent intent = new Intent(this, FileDownloader.class);
			intent.putExtra("com.welveto.mahragnmix.extra.FROM_URI", uri);
			intent.putExtra("com.welveto.mahragnmix.extra.TO_PATH", cache.getItemPath(uri));
			intent.putExtra("com.welveto.mahragnmix.extra.ACCEPT_HEADER", "audio/*");
			intent.putExtra("com.welveto.mahragnmix.extra.AUTOPLAY", play);
			// The downloader always receives false here. The caller's OVERWRITE flag only decides
			// whether the cache check above is skipped.
			intent.putExtra("com.welveto.mahragnmix.extra.OVERWRITE", false);
			ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
			unacceptableMimeTypes.add("text/html");
			intent.putStringArrayListExtra("com.welveto.mahragnmix.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
			this.startService(intent);
			return true;
		}
		return false;
	}
	
	/**
	 * Returns true when the store, a non-empty URI, network access and a cached item are all
	 * present, and false otherwise. If the file exists, it is handed to a background check task
	 * whose callback carries the URI and path. If the file is missing, the item's flag is cleared
	 * and its status set to READY.
	 */
	public final boolean deleteAudio(String uri) {
		String path = "";
		if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isNetworkAvailable() && cache.isCached(uri)) {
			path = cache.getItemPath(uri);
			if (path != null && path.length() > 0) {
				File file = new File(path);
				if (file.exists()) {
					CacheFileCheckTask checkTask = new CacheFileCheckTask(new FileCheckCallback(this, uri, path));
					checkTask.execute(path);
				} else {
					cache.setItemFlag(uri, false);//file is not valid any more
					cache.setItemStatus(uri, CacheStatus.READY);
					return true;
				}
			}
			return true;
			
		}
		return false;
	}

	@Override
	public final boolean containsItem(String uri) {
		// Once the store is null the getters return false, an empty item, NONE or an empty string.
		return cache != null ? cache.containsItem(uri) : false;
	}
	
	@Override
	public final boolean isCached(String uri) {
		return cache != null ? cache.isCached(uri) : false;
	}

	@Override
	public final CacheItem getItem(String uri) {
		return cache != null ? cache.getItem(uri) : CacheItem.empty();
	}

	@Override
	public final CacheStatus getItemStatus(String uri) {
		return cache != null ? cache.getItemStatus(uri) : CacheStatus.NONE;
	}

	@Override
	public final String getItemName(String uri) {
		return cache != null ? cache.getItemName(uri) : "";
	}

	@Override
	public final String getItemPath(String uri) {
		return cache != null ? cache.getItemPath(uri) : "";
	}
	
	@Override
	public final String getCacheDirPath() {
		return cache != null ? cache.getCacheDirPath() : "";
	}

	@Override
	public final String generateItemPath(String uri) {
		return cache != null ? cache.generateItemPath(uri) : "";
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	
	@Override
    public final void setItemSize(String uri, int size) {
		// With no store, the setters silently drop the value.
		if (cache != null) {
			cache.setItemSize(uri, size);
		}
	}

	@Override
    public final void setItemStatus(String uri, CacheStatus status) {
		if (cache != null) {
			cache.setItemStatus(uri, status);
		}
	}

	@Override
    public final void setItemSizeAndStatus(String uri, int size, CacheStatus status) {
		if (cache != null) {
			cache.setItemSizeAndStatus(uri, size, status);
		}
	}

	@Override
    public final void setItemPath(String uri, String path) {
		if (cache != null) {
			cache.setItemPath(uri, path);
		}
	}

	@Override
    public final void setItemFlag(String uri, boolean flag) {
		if (cache != null) {
			cache.setItemFlag(uri, flag);
		}
	}

	@Override
    public final void setListener(CacheListener listener) {
		this.listener = listener;
	}
	
	//////////////////////////////////////////////////////////////////////////////////////////////	
	
	final void loadCache(String file) {
		// A request for the file already being loaded is ignored, so repeated LOAD_CACHE intents
		// start only one loader. Saving is not checked here; loadAudio is the path that waits for
		// a save first.
		if (file == null || file.length() == 0 || cache == null || file.equals(loadingFileName)) {
			return;
		}
		
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.welveto.mahragnmix.extra.FILENAME", file);
		// State is set before the loader starts so that its LOADED broadcast for this file matches
		// loadingFileName.
		loading = true;
		loadingFileName = file;
		this.startService(intent);
		
		// Starting the load consumes the pending request.
		if (file.equals(pendingLoadFile)) {
			pendingLoadFile = "";
		}
	}

	/**
	 * Sends the whole store to the saver as a parcel extra. The cast requires an AudioCacheMap,
	 * which holds both for stores created in onCreate and for the store the load receiver
	 * installs.
	 */
	private void saveCache(String file) {
		if (file == null || file.length() == 0 || cache == null || file.equals(savingFileName)) {
			return;
		}

		Intent intent = new Intent(this, AudioCacheSaver.class);
		intent.putExtra("com.welveto.mahragnmix.extra.AUDIO_CACHE", (AudioCacheMap)cache);
		intent.putExtra("com.welveto.mahragnmix.extra.FILENAME", file);
		saving = true;
		savingFileName = file;
		this.startService(intent);
	}

	/**
	 * Example: with defaultSaveFile "a.dat", loadAudio("b.dat") sets pendingLoadFile to "b.dat"
	 * and saves "a.dat". The saver's SAVED for "a.dat" matches savingFileName, so
	 * loadCache("b.dat") runs, and its LOADED broadcast makes "b.dat" the new defaultSaveFile.
	 */
	public final void loadAudio(String file) {

		if (file == null || file.length() == 0) {
			return;
		}
		
		// With no file loaded yet there is nothing to save, so the load starts at once.
		if (defaultSaveFile != null && defaultSaveFile.length() != 0) {
			if (!file.equals(defaultSaveFile)) {
				//save the current cache first, the load follows when saving ends
				pendingLoadFile = file;
				saveCache(defaultSaveFile);
			} else {
				// Asking for the file that is already loaded starts no load and only clears any
				// pending request.
				pendingLoadFile = "";
			}
		} else {
			loadCache(file);
		}
	}

	/**
	 * These notify methods rebroadcast worker results under the service's own actions with the
	 * default category. Other components therefore listen to one set of actions rather than to
	 * each worker service.
	 */
	final void notifyLoaded(String file) {

		Intent intent = new Intent();
		intent.setAction("com.welveto.mahragnmix.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welveto.mahragnmix.extra.FILENAME", file);
		this.sendBroadcast(intent);
	}
	
	final void notifySaved(String file) {
		Intent intent = new Intent();
		intent.setAction("com.welveto.mahragnmix.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welveto.mahragnmix.extra.FILENAME", file);
		this.sendBroadcast(intent);
	}
	
	final void notifyDownloaded(String from, String to, boolean play) {
		Intent intent = new Intent();
		intent.setAction("com.welveto.mahragnmix.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welveto.mahragnmix.extra.FROM_URI", from);
		intent.putExtra("com.welveto.mahragnmix.extra.TO_PATH", to);
		intent.putExtra("com.welveto.mahragnmix.extra.AUTOPLAY", play);
		this.sendBroadcast(intent);
	}

	final void notifyDownloading(String from, String to) {
		Intent intent = new Intent();
		intent.setAction("com.welveto.mahragnmix.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welveto.mahragnmix.extra.FROM_URI", from);
		intent.putExtra("com.welveto.mahragnmix.extra.TO_PATH", to);
		this.sendBroadcast(intent);
	}
	
	final void notifyDeleted(String from, String to) {

		Intent intent = new Intent();
		intent.setAction("com.welveto.mahragnmix.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welveto.mahragnmix.extra.FROM_URI", from);
		intent.putExtra("com.welveto.mahragnmix.extra.TO_PATH", to);
		this.sendBroadcast(intent);
	}

	/**
	 * Only a DOWNLOADING item is cancelled, by sending CANCEL for its URI to the downloader;
	 * QUEUED and every other status leave the request alone. The item becomes CANCELLED only when
	 * the downloader's CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String uri) {

		if (cache != null && uri != null && uri.length() > 0) {
			CacheStatus status = cache.getItemStatus(uri);
			if (status == CacheStatus.QUEUED) {
				//queued items are not cancelled here
			} else if (status == CacheStatus.DOWNLOADING) {
				//send the FROM_URI to FileDownloader class
				Intent intent = new Intent("com.welveto.mahragnmix.FileDownloader.action.CANCEL", null, this, FileDownloader.class);
				intent.putExtra("com.welveto.mahragnmix.extra.FROM_URI", uri);
				this.startService(intent);
			}
		}
	}	
	
	/**
	 * Despite the parameter name, the receivers pass the file name of the cancelled load or save,
	 * sent as FILENAME.
	 */
	final void notifyCancelled(String path) {

		Intent intent = new Intent();
		intent.setAction("com.welveto.mahragnmix.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welveto.mahragnmix.extra.FILENAME", path);
		this.sendBroadcast(intent);
	}

	/**
	 * Sends an empty FILE extra. notifyErrorMessage adds a message to the same action, and
	 * notifyErrorFile adds a path.
	 */
	final void notifyError() {

		Intent intent = new Intent();
		intent.setAction("com.welveto.mahragnmix.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welveto.mahragnmix.extra.FILE", "");
		this.sendBroadcast(intent);
	}

	final void notifyErrorMessage(String path, String text) {

		Intent intent = new Intent();
		intent.setAction("com.welveto.mahragnmix.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welveto.mahragnmix.extra.ERROR_MESSAGE", text);
		intent.putExtra("com.welveto.mahragnmix.extra.FILE", path);
		this.sendBroadcast(intent);
	}

	final void notifyErrorFile(String path) {

		Intent intent = new Intent();
		intent.setAction("com.welveto.mahragnmix.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welveto.mahragnmix.extra.FILE", path);
		this.sendBroadcast(intent);
	}

	/**
	 * The status is sent as its enum constant name, not as the enum value itself.
	 */
	final void notifyStatusChange(String path, CacheStatus status) {
		Intent intent = new Intent();
		intent.setAction("com.welveto.mahragnmix.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.welveto.mahragnmix.extra.STATUS", status.name());
		intent.putExtra("com.welveto.mahragnmix.extra.FILE", path);
		this.sendBroadcast(intent);
	}
	
	/**
	 * Loads AudioCacheMap on the case of receiving broadcasted load message from AudioCacheLoader
	 */
	public static class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * Each receiver keeps the service that created it and reads and writes that service's
		 * fields directly. Dynamically registered receivers run on the main thread, as the service
		 * callbacks do.
		 */
		final AudioCacheService service;

		public AudioCacheLoaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welveto.mahragnmix.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
				// A broadcast for any file other than the one this service asked to load is
				// ignored, including a stale one from an earlier request.
				if (filename != null && filename.equals(this.service.loadingFileName)) {
					// The loaded file becomes the save target. Example: after loading "b.dat", a
					// later loadAudio("c.dat") or onDestroy first saves back to "b.dat".
					this.service.defaultSaveFile = filename;
					// The whole store is replaced by the parcelled one; items held before are not
					// merged into it.
					this.service.cache = (AudioCacheMap) intent.getParcelableExtra("com.welveto.mahragnmix.extra.AUDIO_CACHE");
					if (filename.equals(this.service.pendingLoadFile)) {
						this.service.pendingLoadFile = "";
					}
					// The new store gets a listener built on this receiver instead of the service
					// listener set in onCreate.
					this.service.cache.setListener(new LoaderCacheListener(this));
					this.service.notifyLoaded(filename);
					this.service.loading = false;
					this.service.loadingFileName = "";
				}
			} else if ("com.welveto.mahragnmix.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
				if (filename != null && filename.equals(this.service.loadingFileName)) {
					this.service.notifyCancelled(filename);
					this.service.loading = false;
					this.service.loadingFileName = "";
				}
			} else if ("com.welveto.mahragnmix.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
				if (filename != null && filename.equals(this.service.loadingFileName)) {
					this.service.notifyError();
					this.service.loading = false;
					this.service.loadingFileName = "";
				}
			}
		}
	}

	/**
	 * Handles the broadcasts of AudioCacheSaver and starts a pending load once saving has ended
	 */
	public static class AudioCacheSaverReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public AudioCacheSaverReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welveto.mahragnmix.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
				// Every outcome of the matching save, whether saved, cancelled or failed, clears
				// the save state and then starts the pending load. A load queued by loadAudio
				// therefore still runs when its save failed.
				if (filename != null && filename.equals(this.service.savingFileName)) {
					this.service.notifySaved(filename);
					this.service.saving = false;
					this.service.savingFileName = "";
					if (this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
						this.service.loadCache(this.service.pendingLoadFile);
						this.service.pendingLoadFile = "";
					}
				}
			} else if ("com.welveto.mahragnmix.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
				if (filename != null && filename.equals(this.service.savingFileName)) {
					this.service.notifyCancelled(filename);
					this.service.saving = false;
					this.service.savingFileName = "";
					if (this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
						this.service.loadCache(this.service.pendingLoadFile);
						this.service.pendingLoadFile = "";
					}
				}
			} else if ("com.welveto.mahragnmix.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.welveto.mahragnmix.extra.FILENAME");
				if (filename != null && filename.equals(this.service.savingFileName)) {
					this.service.notifyError();
					this.service.saving = false;
					this.service.savingFileName = "";
					if (this.service.pendingLoadFile != null && this.service.pendingLoadFile.length() > 0) {
						this.service.loadCache(this.service.pendingLoadFile);
						this.service.pendingLoadFile = "";
					}
				}
			}
		}
	}

	/**
	 * Updates the cache items on the broadcasts of FileDownloader and forwards them to other components
	 */
	public static class FileDownloaderReceiver extends BroadcastReceiver {
		final AudioCacheService service;

		public FileDownloaderReceiver(AudioCacheService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.welveto.mahragnmix.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String from = intent.getStringExtra("com.welveto.mahragnmix.extra.FROM_URI");
				// Only URIs already in the store are updated, so broadcasts for downloads the
				// store does not know change nothing.
				if (from != null && from.length() > 0 && this.service.cache.containsItem(from)) {
					String to = intent.getStringExtra("com.welveto.mahragnmix.extra.TO_PATH");
					this.service.cache.setItemStatus(from, CacheStatus.DOWNLOADING);
					this.service.notifyDownloading(from, to);
				}
			}
			if ("com.welveto.mahragnmix.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String from = intent.getStringExtra("com.welveto.mahragnmix.extra.FROM_URI");
				if (from != null && from.length() > 0 && this.service.cache.containsItem(from)) {
					String to = intent.getStringExtra("com.welveto.mahragnmix.extra.TO_PATH");
					// A finished download sets the item's flag, the same flag deleteAudio clears,
					// and status DOWNLOADED. AUTOPLAY from the original request is passed on to
					// listeners.
					this.service.cache.setItemFlag(from, true);
					this.service.cache.setItemStatus(from, CacheStatus.DOWNLOADED);
					this.service.notifyDownloaded(from, to, intent.getBooleanExtra("com.welveto.mahragnmix.extra.AUTOPLAY", false));
				}
			} else if ("com.welveto.mahragnmix.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String from = intent.getStringExtra("com.welveto.mahragnmix.extra.FROM_URI");
				if (from != null && from.length() > 0 && this.service.cache.containsItem(from)) {
					// A cancel only records CANCELLED in the store; no broadcast is sent to the
					// rest of the app.
					this.service.cache.setItemStatus(from, CacheStatus.CANCELLED);
				}
			} else if ("com.welveto.mahragnmix.FileDownloader.broadcast.ERROR".equals(action)) {
				String from = intent.getStringExtra("com.welveto.mahragnmix.extra.FROM_URI");
				if (from != null && from.length() > 0 && this.service.cache.containsItem(from)) {
					this.service.cache.setItemStatus(from, CacheStatus.ERROR);
					String message = intent.getStringExtra("com.welveto.mahragnmix.extra.ERROR_MESSAGE");
					// A non-empty ERROR_MESSAGE is forwarded through notifyErrorFile, which puts
					// it in the FILE extra. Otherwise a plain error without detail is sent.
					if (message != null && message.length() > 0) {
						this.service.notifyErrorFile(message);
					} else {
						this.service.notifyError();
					}
				}
			}
		}
	}
}
