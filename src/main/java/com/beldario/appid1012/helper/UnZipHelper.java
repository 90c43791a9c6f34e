/*
 * Extracts a zip archive into the directory that holds it, on a background AsyncTask, and deletes
 * the archive once every entry has been written. The task calls unzipEntry for each entry.
 * unzipEntry checks with checkInsideDir that the target path stays under the output directory,
 * creates any missing folders through createDir, then copies the bytes. Progress goes to an
 * optional bar and percentage label. When the task ends, the activity's download button and
 * visible map are refreshed.
 */
package com.beldario.appid1012.helper;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.beldario.appid1012.map_module.SuperMapActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.IOUtils;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class UnZipHelper {

	static Logger log = Helper.getMyLog(SuperMapActivity.class.getName());

    /**
     * Throws when mkdirs returns false, which also happens for a directory that already exists, so
     * callers check exists() before calling.
     */
    private static void createDir(File dir) {
        if(!dir.mkdirs()) throw new RuntimeException("Can not create dir " + dir);
    }

    // rejects entries whose names would place them outside the output directory
    private static void checkInsideDir(File file, String outputDir) throws IOException {
        if (outputDir == null) return;
        // The trailing separator stops a sibling such as "/data/out2" from passing as inside
        // "/data/out". The canonical form resolves "..", so an entry named "../x" fails the check.
        // A null outputDir skips the check entirely.
        String dirPath = new File(outputDir).getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(dirPath)) {
            throw new IOException("Zip entry outside target dir: " + file);
        }
    }

    /**
     * Directory entries only get their folder created. File entries may arrive before or without
     * their directory entry, so the parent folder is created here if it is missing.
     */
    static void unzipEntry(ZipFile zipfile, ZipEntry entry, String outputDir) throws IOException {

        if (entry.isDirectory()) {
            File dir = new File(outputDir, entry.getName());
            checkInsideDir(dir, outputDir);
            if(!dir.exists()){
                createDir(dir);
            }
            return;
        }

        File outputFile = new File(outputDir, entry.getName());
        checkInsideDir(outputFile, outputDir);
        if (!outputFile.getParentFile().exists()) {
            createDir(outputFile.getParentFile());
        }


        BufferedInputStream inputStream = new BufferedInputStream(
                zipfile.getInputStream(entry));
        BufferedOutputStream outputStream = new BufferedOutputStream(
                new FileOutputStream(outputFile));

        // The finally block closes both streams even if the copy throws. Closing the buffered
        // output stream flushes its remaining bytes to the file.
        try {
            IOUtils.copy(inputStream, outputStream);
        } finally {
            outputStream.close();
            inputStream.close();
        }
    }

    public void unzipFile(final SuperMapActivity activity, File zipFile, final ProgressBar progressBar, final TextView textProgress) {
        AsyncTask<File, Integer, Void> unzipTask = new AsyncTask<File, Integer, Void>() {

            @Override
            protected Void doInBackground(File... param) {

                Log.d(LOG_TAG, "Start unzip");

                // try-with-resources closes the ZipFile on every path, including the catch
                // branches below.
                try (ZipFile zipFolder = new ZipFile(param[0])) {

                    log.info("zipFolder.size()= "+zipFolder.size());
                    int zipFileAmount = zipFolder.size();
                    Enumeration entries = zipFolder.entries();
					int progress = 0;

                    while(entries.hasMoreElements()) {
                        ZipEntry entry = (ZipEntry)entries.nextElement();
                        // Entries are extracted next to the archive, in its parent directory.
                        unzipEntry(zipFolder, entry,param[0].getParent());
						// The step uses integer division. With 3 entries each step adds 33, so the
						// bar ends at 99. With more than 100 entries the step is 0 and the bar
						// stays at 0. An empty archive never enters the loop, so there is no
						// division by zero.
						progress += 100/zipFileAmount;
						publishProgress(progress);
                    }
                } catch (IOException e) {
					// Returning here skips the delete below, so a failed extraction leaves the
					// archive in place. onPostExecute still runs afterwards.
					log.log(Level.SEVERE, "IOException",e);
					return null;
                } catch (Exception e) {
                    log.log(Level.SEVERE, "Exception",e);
                    return null;
                }
				param[0].delete();

				return null;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				// Either widget may be null, and then progress is not shown.
				if(progressBar != null && textProgress != null) {
					progressBar.setProgress(values[0]);
					textProgress.setText(values[0]+"%");
				}
			}

			@Override
			protected void onPostExecute(Void aVoid) {
                // This runs on the UI thread after both a successful and a failed extraction,
                // because doInBackground returns null in every case.
                Log.d(LOG_TAG, "Finished unzip");

                Map<String, String> flurryParams = new HashMap<String, String>();
                flurryParams.put("vector", "unzip through activity finished");
                FlurryAgent.logEvent("map", flurryParams);

                activity.checkDownloadButton();

                if (activity.mapOsmForgeFragment != null && activity.mapOsmForgeFragment.isVisible()) {
                    activity.mapOsmForgeFragment.refreshMap();
                }
			}
		};
        // From Honeycomb on, the task runs on the parallel thread pool so it does not wait behind
        // other AsyncTasks on the serial executor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            unzipTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, zipFile); //parallel
        else
            unzipTask.execute(zipFile);             //for old
	}

    final static String LOG_TAG = "UnZipHelper";
}
