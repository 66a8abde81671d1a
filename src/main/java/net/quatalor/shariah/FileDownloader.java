/*
 * Runs file downloads one at a time on the IntentService worker thread and reports each stage
 * through local broadcasts. onHandleIntent reads the source URI, target path and options from an
 * intent and calls downloadFile. downloadFile holds a Wi-Fi lock while DownloadEngine writes the
 * file and feeds a ProgressReporter, and onHandleIntent then sends a DOWNLOADED or CANCELLED
 * broadcast. Cancel intents are handled on the main thread in onStartCommand, which sets the
 * volatile cancelled flags that the worker reads; fromUri and timestamp describe the running job
 * so that a cancel can be matched to it. Every broadcast copies the requesting intent's extras.
 */
package net.quatalor.shariah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * A new reporter is made for each job; a cancel and onDestroy set its flag from the main
     * thread.
     */
    ProgressReporter progressListener;
    LocalBroadcastManager broadcastManager;
    private volatile boolean cancelled;

    /**
     * URI of the job on the worker, compared with a cancel's FROM_URI in onStartCommand.
     */
    private volatile String fromUri;

    /**
     * A value of 0 means no TIMESTAMP extra was given.
     */
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns one of three things: the written file; the existing file when overwrite is false and
     * the file is already there; or null for null arguments or an IOException, in which case an
     * ERROR broadcast has already gone out.
     */
    private File downloadFile(String from, String to, String acceptHeader, Collection<String> unacceptableMediaTypes, boolean overwrite, Intent parentIntent) {
        File result = null;
        WifiManager.WifiLock wl;

        if (from == null || to == null) {
            return result;
        }

        File toFile = new File(to);
        if (toFile.isDirectory())
        {
            // With no content disposition or MIME type, the name comes from the URL alone; for
            // example, a URL ending in /files/a.zip gives a.zip.
            String filename = URLUtil.guessFileName(from, null, null);
            if (filename == null)
            {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            toFile = new File(toFile, filename);
        }

        // Returning here sends no DOWNLOADING broadcast and takes no Wi-Fi lock.
        if (!overwrite && toFile.exists())
        {
            return toFile;
        }

        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        wl = manager.createWifiLock(WifiManager.WIFI_MODE_FULL, "ExampleMaker-FileDownloader");

        String toPath = null;

        try {
            if (wl != null) {
                // Without reference counting, the one release in finally frees the lock; if
                // acquire throws UnsupportedOperationException, it is only logged and the download
                // runs without the lock.
                wl.setReferenceCounted(false);
                try {
                    wl.acquire();
                } catch (UnsupportedOperationException e) {
                    e.printStackTrace();
                }
            }

            toPath = toFile.getAbsolutePath();
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("net.quatalor.shariah.FileDownloader.broadcast.DOWNLOADING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (parentIntent != null) {
                broadcastIntent.putExtras(parentIntent.getExtras());
            }
            broadcastIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", from);
            broadcastIntent.putExtra("net.quatalor.shariah.extra.TO_PATH", toPath);

            broadcastManager.sendBroadcast(broadcastIntent);

            // The copied parent intent gives progress broadcasts the same extras as the other
            // broadcasts.
            progressListener = new ProgressReporter(from, new Intent(parentIntent));

            // This call blocks the worker thread; the engine takes chunk sizes from the reporter,
            // and the reporter's onProgress returns true once a cancel is set.
            DownloadEngine.download(from, toFile,  acceptHeader, unacceptableMediaTypes, progressListener);

            result = toFile;
        } catch (IOException e) {
            e.printStackTrace();

            // Only IOException is caught; result stays null, so onHandleIntent sends no DOWNLOADED
            // broadcast.
            broadcastError(from, e.getMessage(), parentIntent);
        } finally {
            // isHeld makes the release happen only when acquire succeeded.
            if (wl!= null && wl.isHeld()) wl.release();
        }

        return result;
    }

    private void broadcastCancelled(String from, Intent parentIntent)
    {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.quatalor.shariah.FileDownloader.broadcast.CANCELLED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            broadcastIntent.putExtras(parentIntent.getExtras());
        }
        broadcastIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", from);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    private void broadcastError(String from, String errorMessage, Intent parentIntent) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("net.quatalor.shariah.FileDownloader.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (parentIntent != null) {
            broadcastIntent.putExtras(parentIntent.getExtras());
        }
        broadcastIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", from);
        broadcastIntent.putExtra("net.quatalor.shariah.extra.ERROR_MESSAGE", errorMessage);

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Every broadcast goes through this manager, so it must exist before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Sets both flags, so a download still running on the worker gets true from onProgress and
        // is reported as cancelled.
        cancelled = true;

        //shut down downloader
        if (progressListener != null)
        {
            progressListener.cancelled = true;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel is also queued here; onStartCommand has already acted on it.
        if ("net.quatalor.shariah.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // These are stored in fields rather than locals so that onStartCommand, on the main
        // thread, can match a cancel against the running job.
        fromUri = intent.getStringExtra("net.quatalor.shariah.extra.FROM_URI");
        timestamp = intent.getLongExtra("net.quatalor.shariah.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("net.quatalor.shariah.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("net.quatalor.shariah.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("net.quatalor.shariah.extra.UNACCEPTABLE_MIME_TYPES");
        // When the extra is absent, overwrite defaults to true, so an existing file is replaced.
        boolean overwrite = intent.getBooleanExtra("net.quatalor.shariah.extra.OVERWRITE", true);

        if (fromUri == null || toPath == null) {
            // fromUri may be null in this ERROR broadcast.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);

            return;
        }

        //do the download
        File downloadedFile = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        //send notification that the download has completed or been cancelled
        if (cancelled)
        {
            // A cancel wins over the outcome: even a fully written file gets only CANCELLED here.
            broadcastCancelled(fromUri, intent);
        }
        else
        {
            // Null means the download failed, and any IOException was already broadcast as an
            // ERROR.
            if (downloadedFile != null)
            {
                String from = fromUri;
                String to = downloadedFile.getAbsolutePath();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("net.quatalor.shariah.FileDownloader.broadcast.DOWNLOADED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", from);
                broadcastIntent.putExtra("net.quatalor.shariah.extra.TO_PATH", to);

                broadcastManager.sendBroadcast(broadcastIntent);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect at once rather
     * than waiting behind the running download.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("net.quatalor.shariah.FileDownloader.action.CANCEL"))
                {
                    String fromUri = intent.getStringExtra("net.quatalor.shariah.extra.FROM_URI");
                    long timestamp = intent.getLongExtra("net.quatalor.shariah.extra.TIMESTAMP", 0);

                    boolean isNewer = true;
                    // A cancel stamped 100 against a job stamped 200 is older and is ignored; a 0
                    // on either side counts as newer.
                    if (timestamp != 0 && this.timestamp != 0 && timestamp < this.timestamp) {
                        isNewer = false;
                    }

                    //invalid fromUri or another is using the service
                    if (fromUri != null && !(fromUri.length() > 0 && fromUri.equals(this.fromUri) && isNewer)) {
                        // A null FROM_URI cancels whatever is running; a non-null one must be
                        // non-empty, equal the running job's URI and be newer, or the cancel is
                        // passed on without acting.
                        return super.onStartCommand(intent, flags, startId);
                    }

                    cancelled = true;

                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }

                    // Uses the running job's URI, which is set even when the cancel gave none.
                    broadcastCancelled(this.fromUri, intent);

                    // Asks the whole service to stop, which leads to onDestroy.
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Callback given to DownloadEngine: it stores the total size, sets the chunk size, and turns
     * each progress call into a PROGRESS broadcast.
     */
    final class ProgressReporter implements DownloadEngine.DownloadCallback {

        /**
         * Volatile because the main thread writes it and the worker reads it.
         */
        volatile boolean cancelled;
        private Intent intent;
        private String fromUri;
        private long totalBytes;

        ProgressReporter(String fromUri, Intent intent)
        {
            this.fromUri = fromUri;
            this.intent = intent;
        }

        /**
         * For example, 100,000,000 bytes gives 5,000,000, while 10,000,000 bytes gives 500,000 and
         * so the 2,097,152 floor; before setTotalBytes runs, totalBytes is 0 and the floor
         * applies.
         */
        @Override
        public final int getChunkSize() {
            //ask for 5% chunks (should result in a minimum 2MB chunk downloads)
            return Math.max((int)(0.05 * totalBytes), 2097152);
        }

        @Override
        public final boolean onProgress(long downloadedBytes) {
            if (!cancelled) {
                //report progress to listeners
                Intent progressIntent = new Intent();
                progressIntent.setAction("net.quatalor.shariah.FileDownloader.broadcast.PROGRESS");
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    progressIntent.putExtras(intent.getExtras());
                }
                progressIntent.putExtra("net.quatalor.shariah.extra.FROM_URI", fromUri);
                progressIntent.putExtra("net.quatalor.shariah.extra.PROGRESS_BYTES", downloadedBytes);
                progressIntent.putExtra("net.quatalor.shariah.extra.TOTAL_BYTES", totalBytes);

                broadcastManager.sendBroadcast(progressIntent);
            }

            // Returns true only after a cancel; once cancelled, no more PROGRESS broadcasts are
            // sent.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long bytes) {
            totalBytes = bytes;
        }
    }
}
