/*
 * Runs background sync jobs on the IntentService worker thread, choosing the job from the integer
 * "action" extra of each intent. Most modes wrap their work in SyncTask objects, enqueue them and
 * drain the queue at once with runQueuedTasks, which runs the tasks in order and reports progress
 * and failure as local broadcasts on progressIntent. The static running flag is shared by every
 * instance and gates enqueuing, draining and broadcasting. A mode must set running to true before
 * it enqueues, and a cancel request (action 4) clears it from the main thread while the worker is
 * busy. Helpers are created lazily and released in onDestroy.
 */
package com.velbevik.dao.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.Kurdistan_tourism.guide.R;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.welsanix.sky.grabsdk.Grab;
import com.velbevik.dao.CoreDataStack;
import com.velbevik.dao.DatabaseManager;
import com.velbevik.dao.GuideDao;
import com.velbevik.dao.JournalDao;
import com.velbevik.dao.db.GuideFileStatus;
import com.velbevik.dao.services.download.ContentUpdater;
import com.velbevik.dao.services.download.JsonSyncTasks;
import com.velbevik.dao.services.download.ResourceSyncTasks;
import com.velbevik.dao.services.download.UserDataSyncTasks;
import com.velbevik.dao.services.download.VoyageSync;
import com.velbevik.handler.AppPaths;
import com.velbevik.model.CityCache;
import com.velbevik.model.GuideCache;
import com.velbevik.sync.JournalSync;
import com.velbevik.sync.PushBindings;
import com.velbevik.sync.SuggestionUploader;
import com.velbevik.sync.UserDataSync;
import com.velbevik.tools.AppPreferences;
import com.velbevik.tools.AppSettings;
import com.velbevik.tools.AppUtils;
import com.velbevik.tools.StringUtils;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONObject;

public class AutoSyncManadgerIntentService extends IntentService implements
		SyncCallback {
	public AutoSyncManadgerIntentService() {
		// IntentService uses this name for its worker thread.
		super("AutoSyncRequestIntentService");
	}

	/**
	 * Created lazily by getSyncManager, shared with getFileSync, and closed in onDestroy.
	 */
	protected JournalDao		syncManager;

	/**
	 * Filled by enqueue and emptied by drainQueue on the same worker thread, in FIFO order.
	 */
	private LinkedList<SyncTask> taskQueue = new LinkedList<SyncTask>();
	/** total number of jobs */
	private int totalCount = 0;
	/** current job */
	private int progress;
	/**
	 * Static, so a cancel from onStartCommand or onDestroy is seen by a drain loop running in the
	 * same process.
	 */
	private static boolean running;

	public static boolean isStopped() {
		return running == false;
	}

	/**
	 * Runs on the main thread before the intent reaches the worker, so action 4 clears running at
	 * once and the current drain stops after its running task. The intent is still handed to
	 * super, and onHandleIntent has no case 4, so it does nothing there. A null intent throws
	 * inside the try and is only logged.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		try {
			int action = intent.getIntExtra("action", -1);
			if (action == 4) {
				running = false;
				if (this.guideSync != null)
					guideSync.setRunning(false);
				broadcastState(125, 4);
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
		return super.onStartCommand(intent, flags, startId);

	}

	private JournalSync fileSync;

	/**
	 * The lazily built helpers are released here, running is cleared, and the pending transfer
	 * runnables are removed so they cannot fire after destruction.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (syncManager != null) {
			syncManager.close();
			syncManager = null;
		}
		if (fileSync != null) {
			fileSync.release();
			fileSync = null;
		}
		if (guideSync != null) {
			guideSync.stop();
			guideSync = null;
		}
		running = false;
		this.handler.removeCallbacks(this.successTask);
		this.handler.removeCallbacks(this.failureTask);
	}
	/**
	 * Package-visible so onStartCommand can stop it. It is built on demand by getGuideSync.
	 */
	SuggestionUploader	guideSync;
	/**
	 * One instance is reused for every progress broadcast. putExtra only overwrites keys, so
	 * extras from an earlier broadcast stay on it until they are replaced.
	 */
	private final Intent	progressIntent = new Intent("com.velbevik.dl2");
	/**
	 * Carries transfer results: fbMode 8 for completion and 88 for failure.
	 */
	final Intent	completeIntent = new Intent("com.velbevik.dl3");

	/**
	 * Handles one intent at a time on the worker thread. Any exception is logged and swallowed, so
	 * a failing mode never stops the service.
	 */
	@Override
	protected void onHandleIntent(final Intent intent) {
		int mode = -1;
		try {
			mode = intent.getIntExtra("action", -1);
			final Context ctx = getApplicationContext();
			switch (mode) {
			case 0:
				// Sync is scheduled only when the main journal share exists and the user is logged
				// in. Otherwise running is left untouched.
				if (getSyncManager().hasMainJournalShare()&&AppPreferences.isLoggedIn(ctx)) {
					running = true;
					JsonSyncTasks.scheduleJsonSync(this, mode);
				}
				break;
			case 3: {
				running = true;
				// Guide identity and flags come from the intent extras. statusInfo.appName is
				// later used as the SQL key and as the download target.
				final GuideFileStatus statusInfo = new GuideFileStatus(
						intent.getStringExtra("KITNEWSK2"),
						intent.getBooleanExtra("GINGERBREAD", false),
						intent.getBooleanExtra("KITNEW", false));
				final boolean import_ = intent.getBooleanExtra(
						"action_import", false);
				enqueue(new SyncTask("") {
					@Override
					public void run() {
						if (import_) {
							GuideDao guideDao = CoreDataStack
									.getGuideDao(ctx);
							String city1 = statusInfo.appName;
							try {
								// Single quotes are doubled to build the SQL literal, so a name
								// ab'c becomes 'ab''c'. A failed delete is ignored.
								guideDao.execSql(" delete from ZDATADOWNLOAD  where  zfile='index'  and zsku = '"
										+ String.valueOf(city1).replace("'", "''") + "'");
							} catch (Exception e) {
								// a missing index entry is not an error here
							}
							// An import with no network counts as a success without any content
							// update.
							if (!AppUtils.isNetworkAvailable(ctx)) {
								this.succeeded = true;
								return;
							}
						}
						this.succeeded = ContentUpdater.updateContent(
								statusInfo, ctx, AutoSyncManadgerIntentService.this,
								intent.getBooleanExtra("COUNTER", true), import_);
					}
				});
				// runQueuedTasks returns -1 when every task succeeded and running is still set, 0
				// when nothing was queued, and -9 on failure, cancellation or error. Only -1 while
				// online leads to the follow-up download and state 122. Every other case still
				// running ends with 121.
				int result = runQueuedTasks();
				if (result == -1 && running) {
					if (AppUtils.isNetworkAvailable(ctx)) {
						UserDataSync.fetchSuggestedItineraries(statusInfo.appName, ctx, this);
						// The key is per guide: appName "paris" sets "KY_FORCE_SYNC_PIC" +
						// "paris".
						AppPreferences.getInstance(ctx).setBooleanCached("KY_FORCE_SYNC_PIC"
								+ statusInfo.appName, true);
						DownloadStarter.startDownload(ctx, statusInfo.appName,
								AppSettings.isPoiTranslated(ctx),
								AppSettings.getCategoryId(ctx), import_,
								statusInfo.forced);
						broadcastState(122, mode);
						return;
					}
				} else {
					if (!running) {
						broadcastState(125, mode);
						return;
					}
				}
				broadcastState(121, mode);
			}
				break;
			case 54:
				break;
			// Runs only when online. The task marks itself succeeded even when the lookups throw.
			case 455:
				running = true;
				if (AppUtils.isNetworkAvailable(getApplicationContext())) {
					enqueue(new SyncTask("") {
						@Override
						public void run() {
							try {
								Context context = getApplicationContext();
								DatabaseManager.getInstance(context);
								AppPreferences.getInstance(context).getUserAccount(context);
							} catch (Exception e) {
								AppUtils.logException(e, false);
							}
							this.succeeded = true;
						}
					});
					runQueuedTasks();
				}
				break;
			case 45556:
				// Airports are requested only while the conf file is missing. saveGrabAirports
				// writes that file, so after one successful save this mode does nothing.
				if (!new File(AppPaths.getInstance(getApplicationContext()).getGrabConfPath()).exists()) {
					Grab.getGrabActiveAirports(new AutoSyncResultProcedure(this));
				}
				break;
			case 5:
				running = true;
				ContentUpdater.syncAll(this);
				break;
			// Chooses at most one UI prompt per intent, checked in order: ad (1321), rating
			// (1322), pop-up (1323), share (1324). The first one chosen broadcasts and returns.
			case 6: {
				running = true;
				DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
				if (intent.getBooleanExtra("action2", false)) {
					AppPreferences settings = AppPreferences.getInstance(db.context);
					boolean showPub;
					// The counter grows by one per call until it passes 150. For example, 151
					// resets it to 0, and then it either shows the ad or, when none is available,
					// becomes 1.
					if (settings.getIntValue("KEY_PUB_COUNT") > 150) {
						settings.setInt("KEY_PUB_COUNT", 0);
						if (GuideCache.isPubAvailable(db)) {
							showPub = true;
						} else {
							settings.setInt("KEY_PUB_COUNT", settings.getIntValue("KEY_PUB_COUNT") + 1);
							showPub = false;
						}
					} else {
						settings.setInt("KEY_PUB_COUNT", settings.getIntValue("KEY_PUB_COUNT") + 1);
						showPub = false;
					}
					if (showPub) {
						broadcastState(1321, -1);
						return;
					}
				}
				// rating prompt
				if (intent.getBooleanExtra("action3", false)) {
					Context context = db.context;
					boolean incrementCounter = intent.getBooleanExtra("action6", false);
					boolean promptAllowed = intent.getBooleanExtra("action7", false);
					AppPreferences settings = AppPreferences.getInstance(context);
					String version = context.getString(R.string.andVersion);
					boolean skipPrompt;
					if (!AppSettings.isPoiTranslated(context)) {
						// a new app version resets the prompt state
						if (!version.equalsIgnoreCase(settings.getString("KY_AND_VERSION", "not_set"))) {
							settings.removeKeys(new String[]{"REMIND_ME_LATER", "COUNTER", "ALREADY_VOTED",
									"DONT_ASK_AGAIN"});
							settings.setStringCached("KY_AND_VERSION", version);
						}
						if (!settings.getBoolean("DONT_ASK_AGAIN", false)) {
							int counter = settings.getInt("COUNTER", 0);
							int limit = 80;
							if (settings.getBoolean("ALREADY_VOTED", false)) {
								limit = 160;
							}
							// With limit 80 and no remind flag, a counter up to 80 is skipped and
							// 81 prompts. With REMIND_ME_LATER set, 41 already prompts (41 >
							// 80/2). ALREADY_VOTED doubles the limit to 160. The counter advances
							// only when action6 is true.
							if (counter <= limit && (!settings.getBoolean("REMIND_ME_LATER", false) || counter <= limit / 2)) {
								if (incrementCounter) {
									settings.setInt("COUNTER", counter + 1);
								}
								skipPrompt = true;
							} else if (promptAllowed && AppUtils.isNetworkAvailable(context)) {
								skipPrompt = false;
							} else {
								skipPrompt = true;
							}
						} else {
							skipPrompt = true;
						}
					} else {
						skipPrompt = true;
					}
					if (!skipPrompt) {
						broadcastState(1322, -1);
						return;
					}
				}
				// Also skipped if the service was cancelled after running was set above.
				if (!isStopped() && intent.getBooleanExtra("action4", false)) {
					Context context = db.context;
					boolean showPopUp;
					if (!AppSettings.isPoiTranslated(context)) {
						AppPreferences settings = AppPreferences.getInstance(context);
						AppSettings.init(context);
						long lastDisplay = settings.getLong("KY_LAST_POP_UP_DISPLAY_" + AppSettings.getCity(), -1L);
						// The pop-up shows when it has never been shown (stored value ≤ 1) or was
						// last shown at least 5 days ago, pop-ups are allowed, and the install is
						// at least 10 days old. The timestamp key is per city.
						showPopUp = (lastDisplay <= 1L || !(StringUtils.daysBetween(lastDisplay, System.currentTimeMillis()) < 5.0))
								&& AppUtils.isPopUpAllowed(context)
								&& StringUtils.daysBetween(GuideCache.getInstallTime(db), System.currentTimeMillis()) >= 10.0;
					} else {
						showPopUp = false;
					}
					if (showPopUp) {
						if (!isStopped()) {
							broadcastState(1323, -1);
							return;
						}
					} else {
						// share prompt
						AppPreferences settings = AppPreferences.getInstance(db.context);
						AppSettings.init(db.context);
						long lastShare = settings.getLong("KY_LAST_SHARE_POP_UP_DISPLAY_" + AppSettings.getCity(), -1L);
						// The share prompt is suppressed if it was shown within 6 days, if pop-ups
						// are disallowed, or if there are no trips. This branch runs whenever the
						// pop-up was not chosen, including when POIs are translated.
						boolean showShare = !(lastShare > 1L && StringUtils.daysBetween(lastShare, System.currentTimeMillis()) < 6.0
								|| !AppUtils.isPopUpAllowed(db.context) || db.getTripCount() <= 0);
						if (showShare && !isStopped()) {
							broadcastState(1324, -1);
						}
					}
				}
			}
				break;
			case 7:

				running = true;

				// The task never sets succeeded, so it keeps the default true.
				enqueue(new SyncTask("") {
					@Override
					public void run() {
						PushBindings.syncBinding(getApplicationContext());
					}
				});

				runQueuedTasks();
				break;
			case 8:
				running = true;
				if ((AppUtils.isNetworkAvailable(getApplicationContext()))) {
					enqueue(new SyncTask("") {
						@Override
						public void run() {
							try {
								Context context = getApplicationContext();
								// Each callback removes its pending runnable before posting it
								// again, so repeated events within 300 ms collapse into a single
								// call on the handler thread.
								new TransferListener() {
									@Override
									public void onStateChanged(int id, TransferState newState) {
										if (newState == TransferState.COMPLETED) {
											handler.removeCallbacks(successTask);
											handler.postDelayed(successTask,300L);
										}
									}

									@Override
									public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
									}

									@Override
									public void onError(int id, Exception ex) {
											handler.removeCallbacks(failureTask);
											handler.postDelayed(failureTask,300L);
									}
								};
								DatabaseManager.getInstance(context);
								AppPreferences.getInstance(context);

								// Sent directly through sendBroadcast, so unlike broadcastState it
								// does not depend on running.
								completeIntent.putExtra("fbMode", 8);
								
								sendBroadcast(completeIntent);
								
							} catch (Exception e) {
								AppUtils.logException(e, false);
							}
							this.succeeded = true;
						}
					});
					runQueuedTasks();
				}
				break;
			case 9:
				// Same scheduling as mode 0, but only login is required.
				if (AppPreferences.isLoggedIn(ctx)) {
					running = true;
					JsonSyncTasks.scheduleJsonSync(this, mode);
				}
				break;
			case 10:
				running = true;

				guideSync = getGuideSync();
				// Pictures and corrections are uploaded first, then suggestions, ratings and
				// reviews for each city CityCache returns for the current city. Errors are logged
				// and the task stays successful.
				enqueue(new SyncTask("") {
					@Override
					public void run() {
						try {
							guideSync.uploadPoiPictures();
							guideSync.uploadPoiCorrections();
							DatabaseManager db = DatabaseManager.getInstance(getApplicationContext());
							AppSettings.init(getApplicationContext());
							for (String object : CityCache
									.getCities(db,AppSettings.getCity())) {
								guideSync.uploadPoiSuggestions(object);
								guideSync.uploadPoiRatings(object);
								guideSync.uploadPoiReviews(object);
							}
						} catch (Exception e) {
							AppUtils.logException(e, false);
						}
					}
				});

				runQueuedTasks();
				break;
			case 11: {

				running = true;

				final UserDataSync userDataSync = new UserDataSync(
						DatabaseManager.getInstance(getApplicationContext()));
				// Picture upload runs immediately on this thread, before the queued itinerary
				// task.
				userDataSync.uploadPictures(this);

				enqueue(new SyncTask("") {
					@Override
					public void run() {
						// Only a return value of 1 counts as success.
						this.succeeded = userDataSync.uploadItinerary(getApplicationContext()) == 1;
					}
				});

				int q = runQueuedTasks();

				if (running) {
					// Maps the drain result to a state: -1 gives 122, 0 gives 125, and -9 gives
					// 121.
					switch (q) {
					case -1:
						broadcastState(122, mode);
						return;
					case 0:
						broadcastState(125, mode);
						return;
					default:
						broadcastState(121, mode);
						break;
					}
				}
			}
				break;
			case 12:
				running = true;
				UserDataSyncTasks.scheduleStatusCheck(this);
				break;
			case 14:
				running = true;
				UserDataSyncTasks.scheduleUserDataSync(this);
				break;
			case 15:
				running = true;
				// The string extra is passed through unchanged.
				String extra = intent
						.getStringExtra("BCD_DL_HACK_FOR_CHINESE_CARACTER");
				ResourceSyncTasks.scheduleResourceSync(extra, this);
				break;
			case 16:
				running = true;
				enqueue(new SyncTask("") {
					@Override
					public void run() {
						// Missing extras default to -1 for the id and false for the flags.
						VoyageSync.fetchVoyage(AutoSyncManadgerIntentService.this,
								AutoSyncManadgerIntentService.this, getApplicationContext(),
								intent.getIntExtra("voy_id", -1),
								intent.getBooleanExtra("voy_id1", false),
								intent.getBooleanExtra("FORCE_DL", false),
								intent.getBooleanExtra("FORCE_DL_ALL_GUIDE", false));
					}
				});
				runQueuedTasks();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			AppUtils.logException(e, false);
		}
	}

	/**
	 * Posted by the transfer listener callbacks and removed in onDestroy.
	 */
	final Runnable successTask = new SuccessRunnable(this);

	final Runnable failureTask = new FailureRunnable(this);

	/**
	 * Bound to the looper of the thread that constructs the service, so posted runnables run there
	 * rather than on the worker.
	 */
	final Handler handler = new Handler();

	/**
	 * The action is sent as rq_code and the city as an empty string.
	 */
	public final void broadcastState(int state, int action) {
		broadcastStateInfo(state, action, "");
	}

	/**
	 * Lets SyncCallback users check whether they should keep working.
	 */
	@Override
	public final boolean isReady() {
		return running;
	}

	private void broadcastStateInfo(int state, int action, String city) {
		broadcastIntent(progressIntent, state, action, city);
	}

	private void broadcastIntent(Intent brodcast, int state, int code,
			String city) {
		// Nothing is sent once running is false, so states broadcast after a cancel are dropped.
		if (brodcast == null || !running)
			return;
		brodcast.putExtra("fbMode", state);
		brodcast.putExtra("BRODCAST_INFO_INTENT", city);
		brodcast.putExtra("rq_code", code);
		sendBroadcast(brodcast);
	}

	/**
	 * Every broadcast sent through this service, including completeIntent, is delivered only
	 * inside the process through LocalBroadcastManager.
	 */
	@Override
	public void sendBroadcast(Intent cmd) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(cmd);
	}

	@Override
	public final void onDataReady(int[] values, String s, GuideFileStatus status) {

		if (progressIntent != null
				&& running == true) {
			progressIntent.putExtra("fbMode", 124);
			progressIntent.putExtra("BRODCAST_INFO_INTENT", values);
			progressIntent.putExtra("BRODCAST_INFO_BUNDLE_TITLE", s);
			sendBroadcast(progressIntent);
		}
	}
	
	/**
	 * Built lazily on first use and reused until onDestroy stops it.
	 */
	public final SuggestionUploader getGuideSync() {
		if (this.guideSync == null) {
			this.guideSync = new SuggestionUploader(getApplicationContext(),
					DatabaseManager.getInstance(getApplicationContext()));
		}
		return this.guideSync;
	}
	
	/**
	 * run must set succeeded. A silent task does not advance the progress count. Subtasks run
	 * after their parent, and taskName is shown as the progress title.
	 */
	public static abstract class SyncTask implements Runnable {
		public boolean silent;
		public boolean succeeded = true;
		private LinkedList<SyncTask> subtasks = new LinkedList<SyncTask>();
		private final String taskName;
		public SyncTask(String taskName) {
			this.taskName = taskName;
		}
		public final SyncTask takeSubtask() {
			return this.hasSubtasks() ? this.subtasks.removeFirst() : null;
		}
		public final boolean hasSubtasks() {
			return this.subtasks != null && !this.subtasks.isEmpty();
		}
	}
	
	/**
	 * Tasks are dropped while stopped, so callers set running first. totalCount is never reset, so
	 * it counts all tasks enqueued during this instance's life.
	 */
	public final void enqueue(SyncTask task) {
		if (isStopped())
			return;
		if (taskQueue == null)
			taskQueue = new LinkedList<SyncTask>();
		synchronized (taskQueue) {
			taskQueue.addLast(task);
			this.totalCount++;
			taskQueue.notify();
		}
	}
	
	
	/**
	 * Run Tasks
	 */
	public final int runQueuedTasks() {
		return drainQueue(this.progressIntent);
	}
	
	
	/**
	 * With two tasks queued into a fresh instance, it sends {2,0} before the first task, {2,1}
	 * after it and {2,2} after the second, then returns -1. progress is also never reset, so later
	 * drains continue from the previous count.
	 */
	public final int drainQueue(Intent brodcast) {
		if (taskQueue == null || taskQueue.isEmpty())
			return 0;
		boolean allOk = true;
		try {
			synchronized (taskQueue) {
				boolean first = true;
				while (running && taskQueue != null && !taskQueue.isEmpty()) {
					SyncTask task = taskQueue.removeFirst();
					if (first) {
						onDataReady(new int[]{totalCount,0}, task.taskName, null);
						first = false;
					}
					task.run();

					// allOk is always true here because a failure breaks the loop, so this starts
					// from the task's own result.
					boolean subtasksOk = allOk & task.succeeded;

					while (running && task.hasSubtasks()) {
						SyncTask subtask = task.takeSubtask();
						subtask.run();
						subtasksOk &= subtask.succeeded;

						// A failing subtask reports its own name and stops the remaining subtasks.
						// The parent then fails as well and reports again under its own name.
						if (running && !subtasksOk) {
							broadcastTaskStatus(brodcast, subtask.taskName);
							break;
						}
						if (running && !subtask.silent) {
							progress++;
							onDataReady(new int[]{totalCount,progress}, subtask.taskName, null);
						}
					}
					allOk = subtasksOk & task.succeeded;
					if (running && !allOk) {
						broadcastTaskStatus(brodcast, task.taskName);
						break;
					}
					if (running && !task.silent) {
						progress++;
						onDataReady(new int[]{totalCount,progress}, task.taskName, null);
					}
				}
				// drop the remaining tasks once halted
				while (!running && taskQueue != null && !taskQueue.isEmpty()) {
					taskQueue.removeFirst();
				}
				if (!running && taskQueue != null)
					taskQueue.clear();
			}
			// Failure takes precedence over cancellation. Both return -9, and -1 only when
			// everything succeeded and running is still set.
			if (!allOk) {
				return -9;
			}
			if (running)
				return -1;
			return -9;
		} catch (Exception e) {
			AppUtils.logException(e, false);
			return -9;
		}
	}
	
	/**
	 * fbMode 121 marks a failure with the failing task's name as the title. The info extra is
	 * replaced with a null Bundle.
	 */
	private void broadcastTaskStatus(Intent brodcast,String info){
		if (brodcast != null&&running) {
			brodcast.putExtra("fbMode", 121);
			brodcast.putExtra("BRODCAST_INFO_INTENT", (Bundle)null);
			brodcast.putExtra("BRODCAST_INFO_BUNDLE_TITLE", info);
			sendBroadcast(brodcast);
		}
	}

	/**
	 * Lets callers broadcast on their own intent under the same running check.
	 */
	public final void onDataReadyBrodcast(Intent i, int mode, int request_code) {
		broadcastIntent(i, mode, request_code, "");
	}

	public final void broadcastCode(int mode) {
		broadcastState(mode, -1);
	}

	/**
	 * Shares the JournalDao from getSyncManager, so onDestroy releases both.
	 */
	public final JournalSync getFileSync() {
		if (this.fileSync == null) {
			this.fileSync = new JournalSync(DatabaseManager
					.getInstance(getApplicationContext()), getSyncManager());

		}
		return this.fileSync;
	}

	private JournalDao getSyncManager() {
		if (this.syncManager == null) {
			this.syncManager = new JournalDao(getApplicationContext(),
					DatabaseManager.getInstance(getApplicationContext()));
		}
		return this.syncManager;
	}

	/**
	 * Sends on completeIntent without checking running.
	 */
	void notifyTransferCompleted() {
		completeIntent.putExtra("fbMode", 8);
		sendBroadcast(completeIntent);
	}

	void notifyTransferFailed() {
		completeIntent.putExtra("fbMode", 88);
		sendBroadcast(completeIntent);
	}

	/**
	 * Writes the string form of "airportIdents" to the conf path. A missing or empty value writes
	 * nothing, and any exception deletes the file so mode 45556 fetches again.
	 */
	void saveGrabAirports(JSONObject object) {
		try {
			Object airports = object.opt("airportIdents");
			if (airports != null) {
				String s = airports.toString();
				if (!StringUtils.isEmpty(s)) {
					StringUtils.writeToFile(AppPaths.getInstance(getApplicationContext()).getGrabConfPath(), s);
				}
			}
		} catch (Exception e) {
			new File(AppPaths.getInstance(getApplicationContext()).getGrabConfPath()).delete();
			AppUtils.logException(e, false);
		}
	}

}
