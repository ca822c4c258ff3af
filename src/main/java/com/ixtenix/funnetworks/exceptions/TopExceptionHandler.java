/*
 * Catches uncaught exceptions for the whole process and writes each one to a trace file in the
 * app's external files directory. For an ANR it writes a dump of every thread's stack instead of
 * the exception's own trace. It then uploads an ErrorObject to a reporting endpoint, and only
 * after that passes ordinary crashes on to the handler that was installed before. The upload runs
 * on its own thread, but the caller joins that thread, so writing and sending both finish before
 * the crash goes any further. On a later start, checkAndShowStackTrace can show a leftover trace
 * file in a dialog, and sendLogs can gather native logs, recent engine logs and a grid dump, zip
 * them and hand them to an email. The fields activity, appId, pid and predefinedMail are set from
 * outside and are read only when a report or an email is built.
 */
package com.ixtenix.funnetworks.exceptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.text.method.ScrollingMovementMethod;
import android.widget.TextView;
import android.widget.Toast;

import com.ixtenix.funnetworks.AppConfig;
import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.util.ActionUtils;
import com.ixtenix.funnetworks.util.Log;
import com.ixtenix.funnetworks.util.Logger;
import com.ixtenix.funnetworks.util.MyHttpResponse;
import com.ixtenix.funnetworks.util.RESTClient;
import com.ixtenix.funnetworks.util.Util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.util.FileCopyUtils;

/**
 * Construction replaces the process default handler, and a second instance would record the first
 * as its defaultExceptionHandler and chain to it.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = TopExceptionHandler.class.getName();

    private static final String ERROR_REPORTING_URL_BASE = "https://apps.crashreports.example/rest/data/report/client/v1/";
    /**
     * STACKTRACE_FILE and ANR_TRACE_FILE get ".txt" appended in the constructor, ENGINE_LOG_FILE
     * is matched anywhere in a name in continueSendingError, and ANDROID_LOG_FILE is matched as a
     * name prefix in getLog.
     */
    private static final String STACKTRACE_FILE = "O7stacktrace";
    private static final String ANR_TRACE_FILE = "O7traces";
    private static final String ENGINE_LOG_FILE = "O7AppLog";
    private static final String ANDROID_LOG_FILE = "o7logger";
    /**
     * Appended after the device ID and errorObject.ts before the request signature is hashed in
     * sendStackTrace.
     */
    private static final String SIGNATURE_MAGIC = "<SIGNATURE_MAGIC>";
    /**
     * Report types become a URL path segment, and deleteStackTraceFile maps "exception" and "anr"
     * to their trace files; REPORT_TYPE_NON_FATAL_EXCEPTION matches neither branch there, so no
     * file is deleted for it.
     */
    private static final String REPORT_TYPE_EXCEPTION = "exception";
    private static final String REPORT_TYPE_ANR = "anr";
    static final String REPORT_TYPE_NON_FATAL_EXCEPTION = "non_fatal";

    private final OnTopExceptionCallback onTopExceptionCallback;
    private final String pathToStackTraceFile;
    private final String pathToAnrTraceFile;
    protected final Context context;
    /**
     * Stays null until checkAndShowStackTrace receives a non-null activity; the dialog, the Toast,
     * the email and the grid lookup all use it.
     */
    protected Activity activity = null;

    /**
     * Copied into every ErrorObject built afterwards; both stay null until their setters are
     * called.
     */
    String appId = null;
    String pid = null;

    /**
     * Crashes that are not ANRs are forwarded here once the report has been written and sent.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;

    /**
     * Recipient handed to sendLogs by continueSendingError; null until setPredefinedMail is
     * called.
     */
    private String predefinedMail;

    public TopExceptionHandler(OnTopExceptionCallback onTopExceptionCallback, Context ctx) {
        this.context = ctx;
        this.onTopExceptionCallback = onTopExceptionCallback;

        // Both paths are fixed once, here. For package com.example the stack trace path is
        // "<external storage>/Android/data/com.example/files/O7stacktrace.txt".
        this.pathToStackTraceFile = getPathToApplicationDir() + STACKTRACE_FILE + ".txt";
        this.pathToAnrTraceFile = getPathToApplicationDir() + ANR_TRACE_FILE + ".txt";

        // setup handler for uncaught exception
        if (this.defaultExceptionHandler == null) {
            this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        }

        // As the process default, this handler covers every thread that has no handler of its own.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {

        Logger.errorST(exception.getMessage(), exception);
        exception.printStackTrace();

        SharedPreferences prefs = context.getSharedPreferences("prefs", Context.MODE_PRIVATE);
        // A missing key defaults to "true", so reporting stays on until another value is stored;
        // the check is an exact equals, so "TRUE" counts as off.
        String sendAnr = prefs.getString("aNRE", "true");
        String sendError = prefs.getString("eE", "true");

        // The callback runs before any file is written or any upload starts.
        onTopExceptionCallback.safelyCloseAndFinish();

        // The ANR branch records all threads via getStackTraceAsString(false, ...) rather than the
        // exception's own trace, and it makes no call to defaultExceptionHandler.
        if (isAnrException(exception)) {
            // When AppConfig.RC is false, the report is sent whatever the stored preference says.
            if (sendAnr.equals("true") || !AppConfig.RC) {
                writeStackTraceToFileAndSendIt(exception, pathToAnrTraceFile, getStackTraceAsString(false, exception));
            }
        } else {
            if (sendError.equals("true") || !AppConfig.RC) {
                writeStackTraceToFileAndSendIt(exception, pathToStackTraceFile, getStackTraceAsString(true, exception));
                // Reached only after the upload thread has been joined, so the report is complete
                // before the previous handler takes over.
                defaultExceptionHandler.uncaughtException(thread, exception);
            } else {
                defaultExceptionHandler.uncaughtException(thread, exception);
            }
        }
    }

    /**
     * Writes the given stack trace to the stack trace file, the same way 'uncaughtException' does, and sends it to the backend
     *
     * @param stackTrace
     */
    public void writeStackTraceToFileAndSendIt(String stackTrace) {
        // Passes a null exception, so isAnrException is false and the text goes to the stack trace
        // file as type "exception", replacing any earlier file there.
        writeStackTraceToFileAndSendIt(null, pathToStackTraceFile, stackTrace);
    }

    private void writeStackTraceToFileAndSendIt(Throwable exception, String path, String stackTrace) {
        // Splitting on LF or CRLF gives one array entry per line, so "a\r\nb\nc" becomes ["a",
        // "b", "c"].
        String[] stacktraces = stackTrace.split("\\r?\\n");
        ErrorObject errorObject = new ErrorObject(context, stacktraces, appId, pid);
        FileOutputStream trace;

        // The file starts with a header line "Timestamp", a tab, ": " and Date.toString(), then a
        // blank line, then the full trace.
        String errorReport = "Timestamp" + "" + "	: " + new Date() + "\n\n" + stackTrace;
        trace = null;
        try {
            // Opened without append, so each report overwrites the previous file at the same path.
            trace = new FileOutputStream(path);

            trace.write(errorReport.getBytes());
            trace.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (trace != null) {
                try {
                    trace.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


            // Sits in the finally block, so the upload still happens when the file could not be
            // written; the report type follows the exception, not the path.
            if (isAnrException(exception)) {
                sendStackTrace(errorObject, REPORT_TYPE_ANR);
            } else {
                sendStackTrace(errorObject, REPORT_TYPE_EXCEPTION);
            }
        }
    }

    /**
     * Returns a series of all stacktraces of all threads. Can also return the stacktrace of the passed throwable
     *
     * @param fromException returns the stacktrace from the passed Throwable
     * @param exception     throwable from which the stacktrace should be taken; can be null
     * @return stacktrace as String
     */
    String getStackTraceAsString(boolean fromException, Throwable exception) {
        StringWriter sw = new StringWriter();

        // exception must not be null when fromException is true, because it is dereferenced
        // directly.
        if (fromException) {
            exception.printStackTrace(new PrintWriter(sw));
        } else {

            // Each thread appears as "Thread: <name>" followed by one tab-indented line per frame;
            // the order of threads follows the map's iteration order.
            Map<Thread, StackTraceElement[]> allThreads = Thread.getAllStackTraces();
            StackTraceElement[] elements;
            for (Map.Entry<Thread, StackTraceElement[]> entry : allThreads.entrySet()) {
                sw.append("Thread: ").append(entry.getKey().getName()).append("\n");
                elements = entry.getValue();
                for (StackTraceElement el : elements) {
                    sw.append("\t").append(el.toString()).append("\n");
                }
            }
        }
        return sw.toString();
    }

    /**
     * Builds a signed URL, posts the ErrorObject as JSON on a worker thread and blocks until that
     * thread ends.
     */
    void sendStackTrace(final ErrorObject errorObject, final String reportType) {

        // sign the request
        String signature = Util.getUDID(context, true) + errorObject.ts + SIGNATURE_MAGIC;
        Log.d(TAG, "uid " + Util.getUDID(context, true));
        Log.d(TAG, "ts " + errorObject.ts);
        // The same device ID and errorObject.ts that feed the hash are also sent as plain query
        // parameters in the URL.
        signature = Util.sha1(signature);
        Log.d(TAG, "sha ." + signature + ".");

        /*
           build the platform part of the URL
           - adding the vendor part for android (i.e. -baidu, -360)
         */
        String platform = "Android";
        String buildVendor = AppConfig.BUILD_VENDOR;
        // The contains checks run before the exact matches, so "baidu-cn" gives "Android-baidu".
        // "google", "gplay" and "obb" keep plain "Android", and any other vendor such as "acme"
        // gives "Android-acme".
        if (buildVendor.contains("baidu")) {
            platform += "-" + "baidu";
        } else if (buildVendor.contains("360")) {
            platform += "-" + "360";
        } else if (buildVendor.equals("google") || buildVendor.equals("gplay") || buildVendor.equals("obb")) {
            // gplay and obb have the same behavior as google
        } else {
            platform += "-" + buildVendor;
        }

        // The base URL may be rewritten by FunNetworks.replaceApps2Maybe, using the host from
        // FunNetworks.getBaseUrl.
        String replaceApps2Maybe = FunNetworks.replaceApps2Maybe(ERROR_REPORTING_URL_BASE, FunNetworks.getBaseUrl(context), context);
        // Resulting shape: base + reportType + "/" + platform + "/?s=" + signature + "&ts=" + ts +
        // "&uid=" + device ID.
        String URL = replaceApps2Maybe + reportType + "/" + platform + "/?s=" + signature + "&ts="
                + errorObject.ts + "&uid=" + Util.getUDID(context, true);

        Logger.debug(TAG, "#sendStackTrace reportType: " + reportType + " to: " + URL);

        final String finalURL = URL;
        // Android forbids network calls on the main thread, so the request runs on a new thread,
        // but join below still makes the caller wait for it.
        Thread thread = new Thread() {
            public void run() {
                try {

                    final String body = Util.ObjToJSONString(errorObject);
                    // A null or empty payload counts as nothing to send, so the matching trace
                    // file is deleted without any request being made.
                    if (body == null || body.length() < 1) {
                        deleteStackTraceFile(reportType);
                        return;
                    } else {
                        Logger.debug(TAG, "#sendStackTrace body/payload: " + body);
                    }

                    Map<String, String> headerMap = new TreeMap<String, String>();
                    headerMap.put("Content-Type", "application/json");

                    MyHttpResponse response = RESTClient.getResponse(finalURL, body, RESTClient.RequestType.POST, FunNetworks.getUserAgent(), new StringBuilder(), null, headerMap);

                    int statusCode = response.getResponseCode();

                    // The connection is closed right after the status code is read, and the
                    // response body is never read.
                    response.closeConnection();

                    Logger.debug(TAG, "#sendStackTrace HTTP statusCode: " + statusCode);

                    // 204 means success. 204 and any 4xx delete the trace file, but only when
                    // AppConfig.RC is true. Any other code, 200 or 500 for example, keeps the
                    // file.
                    switch (statusCode) {
                        case 204: {
                            Logger.debug(TAG, "#sendStackTrace: " + reportType + " success");
                            if (AppConfig.RC) {
                                deleteStackTraceFile(reportType);
                            }
                            break;
                        }
                        default: {
                            if (statusCode >= 400 && statusCode < 500) {
                                if (AppConfig.RC) {
                                    deleteStackTraceFile(reportType);
                                }
                            }
                            break;
                        }
                    }

                } catch (Exception e) {
                    // Network and serialization failures end up here and leave the trace file in
                    // place.
                    e.printStackTrace();
                }
            }
        };

        try {
            thread.start();
            // join has no timeout; an interrupt only ends the wait, and the upload thread keeps
            // running.
            thread.join(); // wait for the upload thread to finish
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * When permission is granted, attaches up to three of the newest engine logs from
     * getExternalFilesDir to a log email; otherwise shows a Toast on activity.
     */
    public void continueSendingError(final boolean isStorageGranted) {
        if(isStorageGranted) {
            String[] extArray = null;
            File logDir = new File(context.getExternalFilesDir(null).getAbsolutePath());
            File[] fileArray = logDir.listFiles();
            if (fileArray != null && fileArray.length > 0) {
                // Sort file array with last modified date.
                Arrays.sort(fileArray, new Comparator<File>() {
                    public int compare(File f1, File f2) {
                        // f2 is compared with f1, so the array is sorted newest first.
                        return Long.valueOf(f2.lastModified()).compareTo(
                                f1.lastModified());
                    }
                });
                List<String> listExtra = new ArrayList<String>();
                for (File file : fileArray) {
                    // A contains match, so ENGINE_LOG_FILE may appear anywhere in the file name.
                    if (file.getName().contains(ENGINE_LOG_FILE)) {
                        listExtra.add(file.getAbsolutePath());
                    }
                }
                // Because the list is sorted newest first, the first three entries are the three
                // newest; five matches become three.
                if (listExtra.size() > 3) {
                    listExtra = listExtra.subList(0, 3);
                }
                // extArray stays null when the directory is empty or cannot be listed, and
                // sendLogs accepts null extra paths.
                extArray = listExtra.toArray(new String[listExtra.size()]);
            }

            // The subject reads "Error report: <app name> - <version>", and the body is the device
            // details text.
            sendLogs(predefinedMail, "Error report: " + getApplicationName(activity) + " - " + Util.getVersionName(activity),
                    getDeviceDetails(context), extArray, 0);
        } else {
            Toast.makeText(activity, "No permission to send logs!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The activity is stored before the AppConfig.RC early return, so later Toasts and emails can
     * use it even when no dialog is shown.
     */
    public void checkAndShowStackTrace(Activity activity) {
        if (activity != null) {
            this.activity = activity;
        }

        if (AppConfig.RC) { // for Release build do nothing
            return;
        }
        // The stack trace file wins; the ANR file is shown only when no stack trace file exists.
        File stackTraceFile = new File(pathToStackTraceFile);
        if (!stackTraceFile.exists()) {
            stackTraceFile = new File(pathToAnrTraceFile);
            if (!stackTraceFile.exists()) {
                return;
            }
        }

        try {
            BufferedReader bufferedReader = new BufferedReader(new FileReader(stackTraceFile));
            StringBuffer report = new StringBuffer();
            String line;

            while ((line = bufferedReader.readLine()) != null) {
                report.append(line).append("\n");
            }

            // The file is read even without an activity, but the dialog needs one.
            if (activity != null) {
                showStackTraceDialog(report);
            }

            bufferedReader.close();

        } catch (Exception e) {
            Logger.error("==889==", "", e);
        }
    }

    /**
     * Shows the report in a text view that scrolls both ways. Send calls
     * continueSendingError(true) and so skips any permission check, Delete removes both trace
     * files, and Keep leaves them, so the dialog comes back on the next check.
     */
    private void showStackTraceDialog(StringBuffer report) {
        TextView textView = new TextView(activity);
        // The unit is sp, the default for setTextSize(float).
        textView.setTextSize(10);
        textView.setPadding(10, 10, 10, 10);
        textView.setMovementMethod(ScrollingMovementMethod.getInstance());
        textView.setHorizontallyScrolling(true);
        textView.setVerticalScrollBarEnabled(true);
        textView.setText(report.toString());

        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setView(textView);
        alertDialog.setCancelable(true);
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
            }
        });
        alertDialog.setPositiveButton("Send log", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                continueSendingError(true);
                dialog.dismiss();
            }
        });

        alertDialog.setNegativeButton("Delete log", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                deleteStackTraceFile(REPORT_TYPE_EXCEPTION);
                deleteStackTraceFile(REPORT_TYPE_ANR);
                dialog.dismiss();
            }
        });

        alertDialog.setNeutralButton("Keep log", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Gathers the native log paths and the extra paths without duplicates, copies them into a
     * fresh sendLogs directory, zips the copies when possible and opens an email with the result
     * attached.
     */
    public void sendLogs(String recipientEmail, String subject, String body, String[] extraLogPaths, int requestId) {

        String[] logPaths = getNativeLogsPaths();
        ArrayList<String> attachmentsList = new ArrayList<String>();

        // Add app logs to the list if they exist
        Logger.debug(TAG, "#Logs: Sending logs");
        addLogToListIfExists(attachmentsList, logPaths);
        addLogToListIfExists(attachmentsList, extraLogPaths);

        // The directory is wiped and recreated on each call, so copies from an earlier send never
        // linger.
        File logDir = new File(Util.getExternalFilesDir(context).getAbsolutePath() + "/sendLogs/");
        Util.deleteRecursive(logDir);
        logDir.mkdirs();

        // Copy the logs into the send directory and attach the copies
        for (ListIterator<String> it = attachmentsList.listIterator(); it.hasNext(); ) {
            String logPath = it.next();
            File f = new File(logPath);
            File newFile = new File(logDir, f.getName());

            try {
                FileCopyUtils.copy(f, newFile);
                it.set(newFile.getAbsolutePath());
                Logger.verbose(TAG, "#Logs: Attaching file: " + newFile.getAbsolutePath());
            } catch (IOException e) {
                it.remove();
                e.printStackTrace();
                Logger.warning(TAG, "#Logs: Couldn't copy file '" + f + "' to file '" + newFile + "'"
                        + "\n" + e.getMessage());
            }
        }

        String[] array = new String[attachmentsList.size()];
        attachmentsList.toArray(array);

        //Zip log files
        String zipPath = logDir.getAbsolutePath() + "/logs.zip";
        // If the zip is created, the zip alone is attached; otherwise the individual copies are
        // sent.
        boolean isZipCreated = Util.zipFiles(array, zipPath);

        if (isZipCreated) {
            array = new String[]{zipPath};
        }

        // Send the email
        ActionUtils.sendEmailWithFileAttachments(activity, recipientEmail, subject, body, array, requestId);
    }

    /**
     * Skips paths already in the list and paths whose file does not exist; a null array adds
     * nothing.
     */
    private void addLogToListIfExists(ArrayList<String> arrayLogPaths, String[] logPaths) {
        if (logPaths != null) {
            for (String logPath : logPaths) {
                if (arrayLogPaths.contains(logPath) || !new File(logPath).exists()) {
                    Logger.debug(TAG, "#Logs: No log file found or already in the list: "
                            + logPath);
                } else {
                    arrayLogPaths.add(logPath);
                }
            }
        }
    }

    /**
     * Retrieves the paths of the native logs (Android log, stack trace log, ANR trace log and grid)
     *
     * @return String array with the paths of the native logs
     */
    public String[] getNativeLogsPaths() {
        // Uses the newest file whose name starts with ANDROID_LOG_FILE, or the plain ".txt" path
        // when there is none.
        File androidLog = getLog(ANDROID_LOG_FILE);
        File stackTraceLog = new File(pathToStackTraceFile);
        File anrLog = new File(pathToAnrTraceFile);

        // Create content array
        File gridFile = new File(getPathToApplicationDir(), "grid.json");
        try {
            //Make sure directory exists
            gridFile.getParentFile().mkdirs();

            //Copy grid data into file
            String grid = Util.retrieveData(activity, "jsonResponseUnity");
            // This FileCopyUtils overload closes the writer when it is done.
            FileCopyUtils.copy(grid, new FileWriter(gridFile));
            Logger.verbose(TAG, "#Logs: Grid data written to file: "
                    + gridFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            Logger.warning(TAG, "#Logs: Couldn't copy grid data to file: " + e.getMessage());
        }
        // All four paths are returned whether or not the files exist; sendLogs filters out missing
        // ones through addLogToListIfExists.
        String[] fileArray = {androidLog.getAbsolutePath(), stackTraceLog.getAbsolutePath(), anrLog.getAbsolutePath(), gridFile.getAbsolutePath()};

        return fileArray;
    }

    /**
     * Retrieves the most recently modified file which starts with the given file name prefix
     *
     * @param logPrefix
     * @return File
     */
    private File getLog(final String logPrefix) {
        File dir = new File(getPathToApplicationDir());
        // This default is returned when the directory is missing or no file matches.
        File log = new File(getPathToApplicationDir(), logPrefix + ".txt");

        // If the application directory is valid, loop through its contents to find logs
        if (dir.exists() && !dir.isFile()) {
            File[] logs = dir.listFiles(new FilenameFilter() {
                public boolean accept(File dir, String filename) {
                    // A prefix match, so both "o7logger.txt" and "o7logger_2.txt" are picked up.
                    return filename.startsWith(logPrefix);
                }
            });

            int numOfFiles = logs.length;
            if (numOfFiles > 0) {
                // Sort logs in ascending order based on their modification date
                Logger.debug(TAG, "unsorted: " + Arrays.toString(logs));
                Arrays.sort(logs, new Comparator<File>() {
                    public int compare(File lhs, File rhs) {
                        // Sorts ascending by modification time, so the last element is the newest.
                        return (lhs.lastModified() <= rhs.lastModified()) ? -1 : 1;
                    }
                });

                Logger.debug(TAG, "sorted: " + Arrays.toString(logs));

                // Select the last modified file
                log = logs[numOfFiles - 1];
            }
        }

        return log;
    }

    /**
     * Accepts null and returns false, which is how writeStackTraceToFileAndSendIt(String) falls
     * into the exception branch.
     */
    private boolean isAnrException(Throwable exception) {
        // An ANR is an ANRException itself, as the watchdog throws it, or one as the direct cause;
        // a deeper ANRException does not count.
        return exception instanceof ANRException || exception != null && exception.getCause() instanceof ANRException;
    }

    /**
     * Creates the path to the application directory
     *
     * @return
     */
    private String getPathToApplicationDir() {
        // Built from the external storage root, not from Context.getExternalFilesDir, though for
        // the app's own package the two usually point to the same place.
        return Environment.getExternalStorageDirectory() + "/Android/data/" + context.getPackageName() + "/files/";
    }

    /**
     * Report types other than "exception" and "anr" do nothing, and errors from File.delete are
     * ignored.
     */
    private void deleteStackTraceFile(String reportType) {
        try {
            if (reportType.equals(REPORT_TYPE_EXCEPTION)) {
                new File(pathToStackTraceFile).delete();
            } else if (reportType.equals(REPORT_TYPE_ANR)) {
                new File(pathToAnrTraceFile).delete();
            }
        } catch (Exception e) {
        }
    }

    public void setPredefinedMail(String predefinedMail) {
        this.predefinedMail = predefinedMail;
    }

    private String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label was given as literal text, so nonLocalizedLabel is used
        // instead of a string resource.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

    /**
     * Builds the email body: platform with GAME_EXPORT_TYPE, app version, manufacturer, model,
     * Android release and device ID, then a prompt asking for a description.
     */
    private String getDeviceDetails(Context context) {

        StringBuilder details = new StringBuilder();
        details.append("Platform: Android-");
        details.append(AppConfig.GAME_EXPORT_TYPE);
        details.append("\n");
        details.append("AppBuild: ");
        details.append(Util.getVersionName(context));
        details.append("\nDevice/OS: ");
        details.append(Build.MANUFACTURER);
        details.append(" ");
        details.append(Build.MODEL);
        details.append("/");
        details.append("Android ");
        details.append(Build.VERSION.RELEASE);
        details.append("\nUiD");
        details.append(Util.getUDID(context, true));
        details.append("\n\nPlease provide short description!");
        return details.toString();

    }

    /**
     * Returns the SHA-1 of the string's UTF-8 bytes as 40 lowercase hex characters, and wraps any
     * failure in a RuntimeException.
     */
    private String sha1(String s) {
        try {
            // get an algorithm SHA1 instance.
            MessageDigest algorithm = MessageDigest.getInstance("SHA-1");
            algorithm.reset();
            // compute hash value
            algorithm.update(s.getBytes("UTF-8"));
            byte[] messageDigest = algorithm.digest();
            return convertByteToHex(messageDigest);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Converts a byte array representing data to the corresponding
     * hexdecimal representation.
     * Example: input represented by the byte-array {(byte) 0xff, (byte) 0x32}
     * yields output "ff32".
     *
     * @param b
     * @return String
     */
    private String convertByteToHex(byte[] b) {
        StringBuffer sigHex = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF turns a signed byte into 0 to 255. For example (byte)0x80, which
            // is -128, becomes 128 and then "80", while 0x0a gives "a", which is padded below to
            // "0a".
            String hex = Integer.toHexString(b[i] & 0xFF);
            if (hex.length() == 1) sigHex.append('0');
            sigHex.append(hex);
        }
        return sigHex.toString();
    }

    /**
     * Affects only ErrorObjects built after this call; reports already written keep the old value.
     */
    public void setCrashReportingAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Like appId, read only when the next ErrorObject is built.
     */
    public void setPlayerId(String pid) {
        this.pid = pid;
    }
}
