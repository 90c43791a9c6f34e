/*
 * A started service that extracts the zip named by the "mapFileName" extra, found in a "mobotex"
 * folder on external storage, into that same folder. After a successful extraction it deletes the
 * archive, broadcasts a download-finished action, sends an analytics event and stops itself. A
 * missing extra or any extraction error is reported through a toast and an error event. Each start
 * builds a new tracker first, because sendEvent depends on it.
 */
package com.beldario.appid1012.map_module;

import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.beldario.appid1012.R;
import com.beldario.appid1012.helper.Helper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

public class UnZipService extends Service {
	final String LOG_TAG = "UnZipService";

	/**
	 * Overwritten from the intent on every start command.
	 */
	String mapFileName = "";
	
	Logger log = Helper.getMyLog(UnZipService.class.getName());

	Tracker tracker;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(LOG_TAG, "Start Service");
		
		GoogleAnalytics analytics;
	    analytics = GoogleAnalytics.getInstance(this);
		tracker = analytics.newTracker(R.xml.analytics);
		mapFileName = intent.getStringExtra("mapFileName");
		if (mapFileName == null) {
			this.sendEvent("errors", "unzip", "mapFileName == null");
			this.stopSelf(startId);
		} else {
			
			File file = new File(Environment.getExternalStorageDirectory() + "/mobotex/" + mapFileName + ".zip");
			
			Log.d(LOG_TAG, "Start unzip");
			// try-with-resources closes the archive before the file.delete() below runs.
			try (ZipFile zipFile = new ZipFile(file)) {

				int count = zipFile.size();
				Enumeration<? extends ZipEntry> entries = zipFile.entries();
				int currentCount = 0;
				while (entries.hasMoreElements()) {
					ZipEntry zipEntry = entries.nextElement();
					unzipEntry(zipFile, zipEntry, file.getParent());
					int avg = 100 / count;
					currentCount = avg + currentCount;
				}
			} catch (IOException e) {
				Toast.makeText(UnZipService.this, "Unzip error (IOException)", Toast.LENGTH_SHORT).show();
				this.sendEvent("errors", "unzip", "ioexception");
				return Service.START_NOT_STICKY;
			} catch (Exception e) {
				Toast.makeText(UnZipService.this, "Unzip error (Exception)", Toast.LENGTH_SHORT).show();
				this.sendEvent("errors", "unzip", "exception");
				return Service.START_NOT_STICKY;
			}
			
			// Reached only after every entry has been extracted.
			file.delete();
			Log.d(LOG_TAG, "Unzip finished");
			sendBroadcast(new Intent(
					"com.beldario.routing.downloadfinished"));
			// Send an event
			tracker.send(new HitBuilders.EventBuilder()
					.setCategory("map")
					.setAction("vector")
					.setLabel("unzip through service finished")
					.build());

			this.stopSelf(startId);
		}
		
		return Service.START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * A directory entry only creates its directory. A file entry creates any missing parent
	 * directories first, since an archive may list files without separate directory entries.
	 */
	private static void unzipEntry(ZipFile zipfile, ZipEntry entry,
			String outputDir) throws IOException {

		if (entry.isDirectory()) {
			File dir = entryFile(outputDir, entry);
			if (!dir.exists()) {
				createDir(dir);
			}
			return;
		}

		File outputFile = entryFile(outputDir, entry);
		if (!outputFile.getParentFile().exists()) {
			createDir(outputFile.getParentFile());
		}

		// Both streams are closed in the finally block even when the copy fails, so a failing
		// entry leaves no open file handle.
		BufferedInputStream inputStream = new BufferedInputStream(zipfile.getInputStream(entry));
		BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
		try {
			IOUtils.copy(inputStream, outputStream);
		} finally {
			outputStream.close();
			inputStream.close();
		}
	}
	
	/**
	 * Both paths are resolved canonically, which collapses ".." and follows links. The target is
	 * accepted only if it equals the base or lies under the base plus a separator. For example,
	 * with base /x/mobotex, the entry "../a" resolves to /x/a and throws; the separator suffix
	 * keeps a sibling such as /x/mobotex2 from passing the prefix test.
	 */
	private static File entryFile(String outputDir, ZipEntry entry) throws IOException {
		File base = new File(outputDir).getCanonicalFile();
		File target = new File(base, entry.getName()).getCanonicalFile();
		if (!target.equals(base)
				&& !target.getPath().startsWith(base.getPath() + File.separator)) {
			throw new IOException("Entry is outside of the target dir: " + entry.getName());
		}
		return target;
	}

	/**
	 * mkdirs returns false when creation fails. The resulting RuntimeException is caught by the
	 * general Exception handler in onStartCommand.
	 */
	private static void createDir(File dir) {
		if (!dir.mkdirs())
			throw new RuntimeException("Can not create dir " + dir);
	}
	
	private void sendEvent(String category, String action, String label) {
		tracker.send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.build());
	}
}
