/*
 * Runs the app's launch sequence and opens the main screen once data is ready. On Android 6 and
 * later it first asks for storage and location permissions. It then checks that the system
 * download manager is enabled. If it is, it creates the storage folder, starts BinderService, arms
 * a 1.5-second launch timer, copies and unzips a bundled offline map in the background, and after
 * that fetches the center-menu JSON. startDbDownload registers a completion receiver and shows
 * download progress; with no network it calls prepareDatabase, which tries an existing database,
 * then a downloaded file, then a bundled asset. The timer, prepareDatabase and other callers all
 * funnel into goToMainScreen, which the launchStarted flag lets act only once.
 */
package com.beldario.appid1012.start;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.beldario.appid1012.R;
import com.beldario.appid1012.binder_module.BinderService;
import com.beldario.appid1012.database.MainMenu;
import com.beldario.appid1012.database.UserTable;
import com.beldario.appid1012.display.TitleColorStore;
import com.beldario.appid1012.helper.DownloadHelper;
import com.beldario.appid1012.helper.Helper;
import com.beldario.appid1012.helper.MyPreferencesManager;
import com.beldario.appid1012.helper.MyTaskGet;
import com.beldario.appid1012.helper.Settings;
import com.beldario.appid1012.map_module.easymap.EasyMapActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class StartActivity extends Activity {
    public boolean isDone = false;
    /**
     * Created in startDbDownload and unregistered in goToMainScreen; it stays null until a
     * non-empty download URL arrives, which is why goToMainScreen tests it for null.
     */
    public StartDownloadReceiver downloadReceiver;
    ProgressBar dbProgressBar;
    TextView dbProgressText;
    ProgressBar startProgressBar;
    int accountVersion = 0;
    /**
     * Built in onCreate to target EasyMapActivity; goToMainScreen adds the map_trigger extra just
     * before starting it.
     */
    Intent mapIntent;
    /**
     * Thread returned by DownloadHelper.showProgress that updates the database progress views;
     * onResume starts a new one when this is null or no longer alive.
     */
    Thread progressThread;
    MyPreferencesManager preferences;
    public MainJsonHelper mainJsonHelper;
    private TextView launchStatusText;
    DownloadHelper downloadHelper;
	/**
	 * One-shot guard for goToMainScreen: once true, later calls from the timer, prepareDatabase or
	 * other paths do nothing.
	 */
	boolean launchStarted = false;
	


    Logger logger = Helper.getMyLog(StartActivity.class.getName());
	final String logTag = "StartActivity";
	
	/**
	 * prepareDatabase copies the downloaded main.sqlite only when its length equals this exactly;
	 * while it stays 0 that branch can never run, because zero-length files are rejected first.
	 */
	float expectedFileSize = 0;
	// хранилище для хеша файла sqlite в Preference
	protected String sqliteHashKey = "";
	org.json.simple.JSONArray maps;
	/**
	 * Handed to the download receiver only when non-null, before the receiver is registered.
	 */
	String newSqliteHash;
	/**
	 * Read from Settings in onCreate; used in the map asset, map folder and hash key names.
	 */
	protected String appId = "";

    private final int minWidth = 165;
    /**
     * Matched as a case label in onRequestPermissionsResult, which works because it is a
     * compile-time constant.
     */
    private final int permissionRequestCode = 417;


	
	/**
	 * Writes one zip entry under path, treating the entry name as a relative path. Directory
	 * entries are created only when missing, because mkdirs returns false for an existing folder
	 * and createDirectory would throw. The finally block closes both streams even when the copy
	 * fails.
	 */
	private void extractEntry(ZipFile zipFile, ZipEntry zipEntry, String path) throws IOException {
		if (zipEntry.isDirectory()) {
			File newDirectory = new File(path, zipEntry.getName());
			if (!newDirectory.exists()) {
				createDirectory(newDirectory);
			}
		} else {
			File newFile = new File(path, zipEntry.getName());
			if (!newFile.getParentFile().exists()) {
				File newDir = newFile.getParentFile();
				createDirectory(newDir);
			}
			Log.d(logTag, "Extracting: " + zipEntry);
			BufferedInputStream inputStream = new BufferedInputStream(zipFile.getInputStream(zipEntry));
			BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(newFile));
			try {
				IOUtils.copy(inputStream, outputStream);
			} finally {
				outputStream.close();
				inputStream.close();
			}
		}
	}

    /**
     * Non-cancelable dialog shown after a denial. With goToSettingsAllowed the button opens this
     * app's settings page and finishes the activity, so the user must grant access there and
     * relaunch; otherwise the button re-runs checkPermissions, which asks again. The message is
     * Russian when the device language is "ru" and English otherwise.
     */
    private void showPermissionDialog(final boolean goToSettingsAllowed) {
        AlertDialog.Builder builder = new AlertDialog.Builder(StartActivity.this);

        String userLang = Locale.getDefault().getLanguage();
        String text = userLang.equals("ru") ? "Вы не можете пользоваться приложением, если не разрешите доступ к диску и к GPS" :
                "You can not use the application if you do not allow access to the disk and to the GPS";

        builder.setMessage(text);

        String posButtonText = goToSettingsAllowed ? getString(R.string.settings) : getString(R.string.default_try_again);
        builder.setPositiveButton(posButtonText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (goToSettingsAllowed) {
                    openAppSettings();
                    finish();
                } else {
                    checkPermissions();
                }
            }
        });

        builder.setCancelable(false);
        builder.show();
    }

	/**
	 * Copies the bundled asset "offlineMap<appId>-v2.zip" into the storage folder under the name
	 * locationOnCard. For example, appId "7" reads offlineMap7-v2.zip and writes offlineMap7.zip.
	 * It copies in 1024-byte chunks until read returns -1. Any IOException, including a missing
	 * asset or folder, returns false.
	 */
	private boolean copyMapAsset(String locationOnCard) {
		boolean success = false;
		try {
			String zipName = "offlineMap" + appId + "-v2.zip";
			InputStream myInput = getAssets().open(zipName);

			String path = Environment.getExternalStorageDirectory() + "/mobotex/" + locationOnCard;

			OutputStream myOutput = new FileOutputStream(path);
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			myOutput.flush();
			myOutput.close();
			myInput.close();
			success = true;
		} catch (IOException e) {
			Log.d(logTag, "Map copy IOException");
		}
		return success;
	}
	
	/**
	 * mkdirs also returns false for a folder that already exists, so every caller checks exists()
	 * first. A failure throws, and unzipMap catches that as a general Exception.
	 */
	private void createDirectory(File directory) {
		Log.d(logTag, "Creating dir " + directory.getName());
		if (!directory.mkdirs()) {
			throw new RuntimeException("Can not create dir " + directory);
		}
	}
	
	// распаковка и удаление файла
	private boolean unzipAndDelete(String locationOnCard) {
		// The zip is deleted only after unzipMap reports success; a failed unzip leaves it on disk
		// and returns false.
		boolean success = false;
		
		File fileToDelete = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + locationOnCard);

		if (unzipMap(fileToDelete)) {
			fileToDelete.delete();
			success = true;
		}

		return success;
	}

   /**
    * Continues after permissions are settled. If the download manager is disabled, both dialog
    * buttons finish the activity, and the launch steps below never run.
    */
   private void startupChecks() {
       // Если Download недоступен
      if (!isDownloadManagerEnabled()) {
          logFlurryEvent("start", "download manager", "not active");

          AlertDialog.Builder builder = new AlertDialog.Builder(this);

          builder.setMessage("Download Manager not active. Activate?");
          builder.setPositiveButton(getString(R.string.default_ok), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  logFlurryEvent("start", "download manager", "try active");
                  openDownloadSettings();
                  finish();
              }
          });

          builder.setNegativeButton(getString(R.string.start_close_app), new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int id) {
                  logFlurryEvent("start", "download manager", "close app");
                  finish();
              }
          });

          builder.setCancelable(false);
          builder.show();
      } else {
          // The folder must exist before copyMapAsset opens a FileOutputStream inside it;
          // otherwise the copy fails.
          ensureMapDirectory();
          startBinderService();
          scheduleLaunchTimer();
          startMapCopyTask();
      }
   }

   private void startBinderService() {
       Intent binderService = new Intent(this, BinderService.class);
       startService(binderService);
   }

	/**
	 * Opens the downloads provider's details page. If no activity handles that intent, it falls
	 * back to the general applications list.
	 */
	final void openDownloadSettings() {
		try {
			Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
			intent.setData(Uri.parse("package:" + "com.android.providers.downloads"));
			startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
			startActivity(intent);
		}
	}

	/**
	 * Treats the three disabled states as off; default and enabled both count as usable.
	 */
	private boolean isDownloadManagerEnabled() {
		PackageManager pm = getPackageManager();
		String downloadsPackageName = "com.android.providers.downloads";
		int state = pm.getApplicationEnabledSetting(downloadsPackageName);
		return !(state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
				|| state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED);
	}

	private void scheduleLaunchTimer() {
		// Через 1.5 секунды запускаемся, если хеш БД сохранён в Preference
		// и is_db_need_update = 0
		launchStatusText.setText(R.string.start_begin_receive_data);
		
		// This Handler is created on the thread running startupChecks, the main thread when called
		// from onCreate, so the runnable later runs there.
		Handler launchTimer = new Handler();
		Runnable launchRunnable = new Runnable() {
			public void run() {
				// The check runs once. If no hash is stored or the update flag is non-zero,
				// nothing happens here, and launch must come from the database path instead.
				int dbNeedsUpdate = preferences.loadIntPreferences("is_db_need_update");
				if (!preferences.loadStringPreferences(sqliteHashKey).equals("") && dbNeedsUpdate == 0) {
					Log.d(logTag, "Launch by timer");
					goToMainScreen();
				}
			}
		};
		launchTimer.postDelayed(launchRunnable, 1500);
	}

	/**
	 * Runs MyTaskGet on the center-menu URL from Settings; it is called from the map task's
	 * onPostExecute, so it starts only after the map step ends.
	 */
	final void fetchCenterMenu() {
		logFlurryEvent("start", "main json", "start download");
		Settings settings = new Settings();

		final String url = settings.getCenterMenuUrl(StartActivity.this);
		new MyTaskGet(StartActivity.this, logTag).execute(url);
	}

	// проверка наличия map
	final boolean isOfflineMapPresent() {
		// The map counts as present only if folder offlineMap<appId>-gh is a directory holding
		// offlineMap<appId>.map; for appId "7" that is offlineMap7-gh/offlineMap7.map.
		boolean isOk = false;
		
		File mapFile = new File(Environment.getExternalStorageDirectory() + "/mobotex/offlineMap" + appId + "-gh");
		 boolean isDirectory = mapFile.isDirectory();
		if (isDirectory) {
			File mapFileProper = new File(Environment.getExternalStorageDirectory() + "/mobotex/offlineMap" + appId + "-gh/offlineMap" + appId + ".map");
			if (mapFileProper.exists()) {
				isOk = true;
				Log.d(logTag, "Map exist");
			}
		}
		return isOk;
	}
	
	/**
	 * Returns true only when the folder was missing and mkdirs succeeded, so false can mean either
	 * "already existed" or "could not create".
	 */
	private boolean ensureMapDirectory() {
		String path = Environment.getExternalStorageDirectory() + "/mobotex/";
		File file = new File(path);
		boolean isDirectory = file.isDirectory();
		boolean makeDirectorySuccess = false;
		if (!isDirectory) {
			makeDirectorySuccess= file.mkdirs();
		}
		return makeDirectorySuccess;
	}

    /**
     * Below Android 6 permissions are granted at install, so it goes straight to startupChecks.
     * Otherwise it requests only the missing permissions, and the answer arrives in
     * onRequestPermissionsResult under permissionRequestCode.
     */
    final void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissions = new ArrayList<>();

            int hasStoragePermission = this.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int hasGPSPermission = this.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);

            // Проверяем разрешение на доступ к диску
            if (hasStoragePermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            // Проверяем разрешение на доступ к GPS
            if (hasGPSPermission != PackageManager.PERMISSION_GRANTED) {
                permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }

            boolean userHasSomeDisablePermission = permissions.size() > 0;

            // Смотрим отключены-ли какие нибудь права
            if (userHasSomeDisablePermission) {

                // Логируем, что пользователь не дал права
                Log.d(logTag, "hasStoragePermission = " + hasStoragePermission);
                Log.d(logTag, "hasGPSPermission = " + hasGPSPermission);

                String[] permArray = new String[permissions.size()];
                permArray = permissions.toArray(permArray);
                this.requestPermissions(permArray, permissionRequestCode);
            }
            // Если все разрешения получены
            else {
                startupChecks();
            }
        } else {
            startupChecks();
        }
    }

    /**
     * Opens this app's details page, tagged with request code SETTINGS.
     */
    final void openAppSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, SETTINGS);
    }
	

	
	/**
	 * The background step copies and unzips only when the map is absent. Both branches return
	 * null, so onPostExecute runs fetchCenterMenu on the UI thread whether the copy succeeded,
	 * failed or was skipped. From Honeycomb on it runs on the thread pool rather than queuing
	 * behind other AsyncTasks.
	 */
	protected void startMapCopyTask() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (!isOfflineMapPresent()) {
					String zipMapLocation = "offlineMap" + appId + ".zip";
					boolean copySuccess = copyMapAsset(zipMapLocation);
					boolean unzipSuccess = false;
					if (copySuccess) {
						unzipSuccess = unzipAndDelete(zipMapLocation);
					}
					if (copySuccess && unzipSuccess) {
						Log.d(logTag, "Map copied success");
						return null;
					}
				}
				Log.d(logTag, "Map not copied");
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				fetchCenterMenu();
			}
		};
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
		} else {
			task.execute();
		}
	}
	
	/**
	 * Does nothing for a null or empty URL. The receiver is registered before the download starts
	 * so the completion broadcast cannot arrive unheard. It is also registered when offline, where
	 * prepareDatabase runs instead.
	 */
	protected void startDbDownload(float fileSize, String url) {
		if (url != null && !url.equals("")) {
			downloadReceiver = new StartDownloadReceiver(this,  this.downloadHelper, preferences);
			if (newSqliteHash != null) {
				downloadReceiver.setHash(newSqliteHash);
			}
			IntentFilter filter = new IntentFilter();
			filter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
			filter.addAction(DownloadManager.ACTION_NOTIFICATION_CLICKED);
			registerReceiver(downloadReceiver, filter);
	        // проверка подключения к сети
	        ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
	
	        // All three checks must pass to download; in the else branch each failing check logs
	        // its own event, so one attempt can log two.
	        if (networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable()) {
	            Log.d(logTag, "startDownloadingDatabase");
		        logFlurryEvent("start", "db updater", "start download");
				downloadHelper.startDownloadSQLite(fileSize, url);
				// показываем прогресс
				dbProgressBar.setVisibility(ProgressBar.VISIBLE);
				dbProgressText.setVisibility(TextView.VISIBLE);
				progressThread = downloadHelper.showProgress(dbProgressBar,	dbProgressText, null, DownloadHelper.DB);
				
	
	        } else {
	        	// Если интернет не доступен,
				// вызываем открытие базы.
				if (networkInfo == null) {
					logFlurryEvent("start", "db updater", "start download, connection failed, i==null");
				}
				if (networkInfo != null && !networkInfo.isConnected()) {
					logFlurryEvent("start", "db updater", "start download, connection failed, i.isConnected==false");
				}
				if (networkInfo != null && !networkInfo.isAvailable()) {
					logFlurryEvent("start", "db updater", "start download, connection failed, i.isAvailable==false");
				}
				// открытие базы
				prepareDatabase();
	        }
		}
	}
	
	/**
	 * Sends one event holding a single parameter, action mapped to message; a null or empty
	 * message becomes "load". For example, ("start", "permission", null) logs event "start" with
	 * {permission=load}.
	 */
	public void logFlurryEvent(String event, String action, String message) {
		String eventMessage = message;
		if (message == null || message.isEmpty()) {
			eventMessage = "load";
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put(action, eventMessage);
		FlurryAgent.logEvent(event, params);
	}



   /**
    * Extracts every entry into the zip's own folder. Try-with-resources closes the ZipFile. Any
    * exception, including the RuntimeException from createDirectory, yields false, and entries
    * written before the failure stay on disk.
    */
   @SuppressWarnings("unchecked")
	public boolean unzipMap(File file) {
		String path = file.getParent();
		Enumeration<ZipEntry> enumOfZipFiles;
		boolean success = true;
		try (ZipFile mapZipFile = new ZipFile(file)) {
		    enumOfZipFiles = (Enumeration<ZipEntry>) mapZipFile.entries();
		    while (enumOfZipFiles.hasMoreElements()) {
		        ZipEntry zipEntry = enumOfZipFiles.nextElement();
		        extractEntry(mapZipFile, zipEntry, path);
		    }
		} catch (IOException e) {
			success = false;
		} catch (Exception e) {
			success = false;
		}
		
		return success;
	}

	
	
	final static int SETTINGS = 446;
	
	/**
	 * Runs only once. It fills the start progress bar and saves map mode 2. Only when the
	 * launching intent carries is_need_easymap_activity=true does it open the map screen;
	 * otherwise it just finishes this activity. It then unregisters the download receiver, logging
	 * the IllegalArgumentException raised when it was not registered.
	 */
	public void goToMainScreen() {
		if (!launchStarted) {
			launchStarted = true;
			startProgressBar.setProgress(100);
			
			// сохраняем режим смр.карты по умолчанию в preferences
			int mode = 2;
			preferences.saveIntPreferences("map_setting_type_user", mode);
			boolean isNeedEasyMapActivity = getIntent().getBooleanExtra("is_need_easymap_activity", false);
			
	
			if (isNeedEasyMapActivity) {
				
				Log.d(logTag, "Start MainActivity");
				try {
					mapIntent.putExtra("map_trigger", "offline_map");
					startActivity(mapIntent);
				} catch (IllegalArgumentException e) {
					logFlurryEvent("start", "startMainActivity", "IllegalArgumentException 1"); 
				}
			} else {
				finish();
			}
			if (downloadReceiver != null) {
				try {
					this.unregisterReceiver(downloadReceiver);
				} catch (IllegalArgumentException e) {
					logFlurryEvent("start", "startMainActivity", "IllegalArgumentException 2"); 
				}
			}
		}
	}

	/**
	 * Tries three sources in order. First, an existing database with the main menu table launches
	 * if it has rows. Second, a downloaded main.sqlite whose length matches expectedFileSize is
	 * copied into the app database folder and launched. Third, the bundled asset is copied and the
	 * table checked again; if that fails too, an error dialog appears.
	 */
	protected void prepareDatabase() {
		logFlurryEvent("start", "installation db error", "loads");
		Settings settings = new Settings();
    	String dbName = settings.getDbFileName(this, logTag);
    	MainMenu mainMenu = new MainMenu(this, dbName);
        if (mainMenu.isTableExists()) {
    		logFlurryEvent("start", "installation db error", "db exist");
            SparseArray<HashMap<String, String>> mainMenuData = mainMenu.select(new String[] {"id"});
            mainMenu.closeDatabase();
            
            // там все готово, открываем
            if (mainMenuData.size() > 0 && !launchStarted) {
				goToMainScreen();
            }
            mainMenu.closeDatabase();
            return;
        }
        logFlurryEvent("start", "installation db error", "db isn't exist");
        File file = new File(Environment.getExternalStorageDirectory().getPath() + "/mobotex/main.sqlite");
        // An exact size match skips partial downloads: with 2048 expected and a 1024-byte file, it
        // falls through to the asset copy. The long length is widened to float for the comparison.
        if ((file.length() != 0) && (file.length() == expectedFileSize)) {
        	logFlurryEvent("start", "installation db error", "db file exist");
        	UserTable userTable = new UserTable(this);
        	userTable.closeDatabase();
        	// The parent of user_db.sqlite's path is the copy target, so main.sqlite lands in the
        	// same database directory.
        	String databasePath = this.getDatabasePath("user_db.sqlite").getParent();
        	File directoryTo = new File(databasePath);
        	try {
				FileUtils.copyFileToDirectory(file, directoryTo);
				logFlurryEvent("start", "installation db error", "db file exist copy complete");
				Log.d(logTag, "Копирование выполнено");
				goToMainScreen();
				mainMenu.closeDatabase();
				return;
			} catch (IOException e) {
				Log.d(logTag, "Ошибка копирования");
				logFlurryEvent("start", "installation db error", "db file exist copy error");
			}
        }
        
        mainMenu.copyDatabaseFromAsset();
        if (mainMenu.isTableExists()) {
    		logFlurryEvent("start", "installation db error", "db exist, copied");
        	goToMainScreen();
			mainMenu.closeDatabase();
			return;
        } else {
        	logFlurryEvent("start", "installation db error", "db isn't exist, copied fail");
        	// Создаем AlertDialog с сообщением об ошибке установки
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.installation_error));
            builder.setPositiveButton(getResources().getString(R.string.start_close_app), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                	finish();
                }
            });
            builder.setNegativeButton(getResources().getString(R.string.default_try_again), new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				// Finishes and starts a fresh StartActivity, so the whole launch sequence runs
    				// again from onCreate.
    				finish();
    				startActivity(new Intent(StartActivity.this, StartActivity.class));
    			}
    		});

    		// показываем "installation_error"
    		runOnUiThread((new Runnable() {
    			public void run() {
    				builder.show();
    			}
    		}));
        }

        mainMenu.closeDatabase();
        
    }

    /**
     * Order matters: preferences, appId, sqliteHashKey, the views and mainJsonHelper are all set
     * before the permission and startup path runs, because the timer reads launchStatusText and
     * preferences and the map task reads appId.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.info("User language is " + Locale.getDefault().getLanguage());


		preferences = new MyPreferencesManager(this); // инициализируем Preference
    	mapIntent = new Intent(this, EasyMapActivity.class);
    	
		// Initialize variables.
        downloadHelper = new DownloadHelper(this);
        Settings settings = new Settings();
		appId = settings.getAppId(this);
		sqliteHashKey = "sqlite_hash_" + appId;
        setContentView(R.layout.start);

        this.startProgressBar = (ProgressBar) this.findViewById(R.id.start_progressBar);
        this.dbProgressBar = (ProgressBar) this.findViewById(R.id.start_progressBarDb);
        this.dbProgressText = (TextView) this.findViewById(R.id.start_progressBarDb_int);

        RelativeLayout mainLayout = (RelativeLayout) this.findViewById(R.id.start_main_layout);
        TitleColorStore colorStore = new TitleColorStore(this);
        int color = colorStore.getTitleColor();

        // A stored color of 0 leaves the layout's own background.
        if (color != 0) {
            mainLayout.setBackgroundColor(color);
        }

		TextView textLabel = (TextView) findViewById(R.id.start_text);
		textLabel.setText(this.getString(R.string.app_name));
		launchStatusText = (TextView) this.findViewById(R.id.start_launchstatus);


        mainJsonHelper = new MainJsonHelper(this);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            logFlurryEvent("start", "permission", "first");
            checkPermissions();
        } else {
            startupChecks();
        }
	}

    @Override
    public void onDestroy() {
		Log.d(logTag, "onDestroy");
        super.onDestroy();
    }

    /**
     * If any requested permission was denied, it picks a dialog. When the system would show a
     * rationale, the user can simply retry; when it would not, the user is sent to settings.
     * Either way it returns without starting. When all were granted, or below Android 6, it logs
     * "last" and runs startupChecks.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case permissionRequestCode:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    boolean userHasSomeDisablePermission = false;

                    for (int grantResult : grantResults) {
                        if (grantResult != PackageManager.PERMISSION_GRANTED) {
                            userHasSomeDisablePermission = true;
                        }
                    }

                    if (userHasSomeDisablePermission) {
                        Log.d(logTag, "shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) = "+
                                shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION));
                        Log.d(logTag, "shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) = "+
                                shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE));

                        if (shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE) ||
                            shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION)) {
                            logFlurryEvent("start", "permission", "alert 2");
                            showPermissionDialog(false);
                        } else {
                            logFlurryEvent("start", "permission", "alert 1");
                            showPermissionDialog(true);
                        }
                        return;
                    }
                }

                logFlurryEvent("start", "permission", "last");
                startupChecks();

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

    // Перезапускаем отображение прогресса загрузки
    @Override
    public void onResume() {
        super.onResume();

        // onResume also runs right after onCreate, so a progress thread starts at launch. It is
        // restarted after the activity returns from the background if the previous one has ended.
        if (progressThread == null || ((progressThread != null) && (!progressThread.isAlive()))) {
			progressThread = downloadHelper.showProgress(dbProgressBar,	dbProgressText, null, DownloadHelper.DB);
		}
    }

    @Override
	public void onStart() {
		super.onStart();
		// Flurry sessions are opened in onStart and closed in onStop, so each visible period of
		// this activity is one session.
		FlurryAgent.onStartSession(this);
	}

	@Override
	public void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
	
	
}
