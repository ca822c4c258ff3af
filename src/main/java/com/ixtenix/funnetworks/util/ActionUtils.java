/*
 * Opens a URI for the user and sends e-mails and text or video messages through Android intents.
 * openByUri shows a spinner dialog that cannot be cancelled, then queues the real work on the
 * QueueDispatcher background thread. A redirectUrl query parameter with a custom scheme is handled
 * first. Otherwise, hosts from FunNetworks.getHplList are followed through HTTP Location
 * redirects, the result is checked again for custom schemes, and anything left is opened with
 * ACTION_VIEW. The o7msg scheme ends in sendViaTextMessage, whose sendViaMessage tries a chain of
 * messaging intents until one starts.
 */
package com.ixtenix.funnetworks.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.view.Window;
import android.widget.ProgressBar;

import com.ixtenix.funnetworks.FunNetworks;
import com.ixtenix.funnetworks.ui.dialog.ImmersiveDialog;

import java.io.File;
import java.util.ArrayList;

import org.springframework.util.Assert;

public class ActionUtils {

    private static final String TAG = ActionUtils.class.getName();

    /**
     * Uses request code -1, which Android treats as a plain start with no result delivered back.
     */
    public static ActionOpenType openByUri(final Activity activity,
            final Uri uri) {

        return openByUri(activity, uri, -1);

    }

    /**
     * Passes no intent callback and no chooser title; the title is only read if the chooser
     * fallback is reached.
     */
    public static ActionOpenType openByUri(final Activity activity,
            final Uri uri, final int requestCode) {

        return openByUri(activity, uri, null, null, requestCode);

    }

    /**
     * Returns NORMAL as soon as the work is queued, before any redirect is resolved, so the result
     * does not tell the caller whether a custom scheme was handled. The activity, URI and dialog
     * are captured by the queued task and used from the background thread.
     */
    public static ActionOpenType openByUri(final Activity activity,
            final Uri uri, final IntentCallback intentCallback, final String chooserTitle, final int requestCode) {
        final Dialog progress = new ImmersiveDialog(activity);
        // A zero color is fully transparent, so only the large spinner shows.
        progress.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        ProgressBar progressBar = new ProgressBar(activity, null, android.R.attr.progressBarStyleLarge);
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        progress.setContentView(progressBar);
        // Not cancellable, so the spinner stays until the queued task dismisses it.
        progress.setCancelable(false);
        progress.setOwnerActivity(activity);
        // show() can throw if the activity can no longer show windows; the failure is ignored and
        // the task is still queued.
        try {
            progress.show();
        } catch (Exception e) { }

        //do redirectUrl expansion & redirectUrl show in queue
        QueueDispatcher.getInstance().post(new Runnable() {

            @Override
            public void run() {
                // Any exception in the steps below reaches the catch that logs it and dismisses
                // the spinner, so a failure still takes the spinner down.
                try {

                    // First step: a redirectUrl parameter with a custom scheme is handled and
                    // nothing else runs, e.g. ?redirectUrl=o7msg%3A%2F%2Fhi sends the text "hi".
                    ActionOpenType newsOrAddByRedirect = openNewsOrAddByRedirectUri(activity, uri, chooserTitle, requestCode);
                    if (newsOrAddByRedirect != ActionOpenType.NORMAL) {
                        try {
                            progress.dismiss();
                        } catch (Exception e) { }
                        return;
                    }

                    // Follows up to five blocking HTTP requests for listed hosts, which is
                    // possible here because this runs on the queue's background thread.
                    Uri newsUri = handleInternally(uri, 0, activity);
                    // The resolved URI may itself carry a custom scheme, e.g. a redirect whose
                    // Location is an o7wardrobe link, so it is checked again.
                    ActionOpenType redirect = openRedirectUri(activity, newsUri, chooserTitle, requestCode);

                    if (redirect != ActionOpenType.NORMAL) {
                        //we have completed our task
                        try {
                            progress.dismiss();
                        } catch (Exception e) { }
                        return;
                    }

                    // Dismissed before the external activity starts; if a start below throws, the
                    // outer catch dismisses again and that second failure is swallowed.
                    try {
                        progress.dismiss();
                    } catch (Exception e) { }

                    Intent intent = new Intent(Intent.ACTION_VIEW, newsUri);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    if (intentCallback != null) {
                        intentCallback.setProperties(intent);
                    }
                    // When no activity handles the ACTION_VIEW intent directly the start throws,
                    // and a chooser with the given title is tried instead.
                    try {
                        activity.startActivityForResult(intent, requestCode);
                    } catch (Exception e) {
                        activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), requestCode);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        progress.dismiss();
                    } catch (Exception e1) { }
                }

            }
        });
        return ActionOpenType.NORMAL;
    }

    /**
     * Follows HTTP redirects for URIs whose host appears in the comma-separated list, requesting
     * each URI and recursing on its Location header. counter counts hops: calls with counter 0
     * through 4 may fetch, so a chain stops after five requests and the fifth Location is returned
     * unfetched. A URI containing o7noredirectinapp, a host not in the list, a missing Location or
     * an exception ends the chain with the current URI.
     */
    private static Uri handleInternally(Uri uri, int counter, Context activity) {

        // The list is read and split again on every call, including each recursive hop; entries
        // keep any spaces next to the commas.
        String[] hplArrayList = FunNetworks.getHplList(activity).split(",");


        for (int i = 0; i < hplArrayList.length; i++) {
            if (uri.getHost() != null && hplArrayList[i].contains(uri.getHost()) && !uri.toString().contains("o7noredirectinapp") && counter < 5) {
                try {
                    Log.d(TAG, "Calling O7 redirect #" + counter + ": " + uri);
                    MyHttpResponse response = RESTClient.getResponse(uri.toString());

                    String headerLocation = response.getHeaderLocation();
                    // The connection is closed right after the Location header is read; the body
                    // is not used here.
                    response.closeConnection();

                    if (headerLocation != null) {
                        Uri redirected = Uri.parse(headerLocation);
                        Log.d(TAG, "Got O7 redirect location: " + redirected);
                        // A relative Location parses into a URI without a host, which ends the
                        // chain on the next call.
                        return handleInternally(redirected, counter + 1, activity);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        Log.d(TAG, "Not a O7 redirect or exception or limit reached: " + uri);
        return uri;
    }

    /**
     * Handles a redirectUrl query parameter; with none it returns NORMAL so the caller goes on to
     * the HTTP redirect step.
     */
    private static ActionOpenType openNewsOrAddByRedirectUri(final Activity activity, final Uri uri, final String chooserTitle, final int requestCode) {

        // getQueryParameter throws on opaque URIs such as mailto:, so those count as having no
        // parameter; the value it returns is already percent-decoded.
        String requestedUrl = uri.isHierarchical() ? uri.getQueryParameter("redirectUrl") : null;

        if (requestedUrl == null) {
            return ActionOpenType.NORMAL;
        }

        Uri redirectUrl = Uri.parse(requestedUrl);

        return openRedirectUri(activity, redirectUrl, chooserTitle, requestCode);
    }

    /**
     * Dispatches three custom schemes and returns which one was taken; any other or missing scheme
     * gives NORMAL, and the comparison is case-sensitive. The text-message branch starts its
     * intent on the calling thread, while the other two hand the link to FunNetworks on the UI
     * thread and return without waiting.
     */
    private static ActionOpenType openRedirectUri(final Activity activity, final Uri redirectUrl, final String chooserTitle, final int requestCode) {
        String scheme = redirectUrl.getScheme();

        if (scheme != null && (scheme.equals("o7msg") || scheme.equals("o7wardrobe") || scheme.equals("o7talkingapp"))) {
            final String url = redirectUrl.toString();
            if (scheme.equals("o7msg")) {
                String smsUrl = url.replaceFirst(scheme + "://", "");
                smsUrl = Uri.decode(smsUrl);
                sendViaTextMessage(activity, smsUrl, chooserTitle, requestCode);
                return ActionOpenType.O7MSG;
            } else if (scheme.equals("o7wardrobe")) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        FunNetworks.openItemThroughLink(url);
                    }
                });
                return ActionOpenType.O7WARDROBE;
            } else if (scheme.equals("o7talkingapp")) {
                activity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        FunNetworks.openTalkingAppLink(url);
                    }
                });
                return ActionOpenType.O7TALKINGAPP;
            }
        }

        return ActionOpenType.NORMAL;

    }

    /**
     * Open intent for sending email using default android email client
     * 
     * @param activity
     *            activity which do intent
     * @param to
     *            to e-mail adress
     * @param subject
     *            e-mail subject
     * @param body
     *            e-mail body
     */
    public static void sendViaEmail(final Activity activity, final String to,
            final String subject, final String body, final int requestCode) {

        // Only subject and body are encoded; the recipient goes into the URI as given.
        Uri mailUri = Uri.parse("mailto:" + to + "?subject="
                + Uri.encode(subject) + "&body=" + Uri.encode(body));
        Intent intent = new Intent(Intent.ACTION_VIEW, mailUri);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Open intent for sending email with attachments from files using default
     * android email client
     * 
     * @param activity
     *            activity which do intent
     * @param to
     *            to e-mail adress
     * @param subject
     *            e-mail subject
     * @param body
     *            e-mail body
     * @param files
     *            e-mail files attachments
     */
    public static void sendEmailWithFileAttachments(final Activity activity,
            final String to, final String subject, final String body,
            final String[] files, final int requestCode) {

        // Attachments travel in EXTRA_STREAM as content URIs from the app's FileProvider.
        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { to });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        final ArrayList<Uri> uris = new ArrayList<Uri>();

        if (files != null && files.length > 0) {
            for (final String screenshot : files) {
                final File fileIn = new File(screenshot);
                if (fileIn.exists()) {
                    // The authority is the package name plus .fileprovider; getUriForFile throws
                    // IllegalArgumentException for a file outside the provider's configured paths,
                    // which ends this method.
                    final String packageName = activity.getPackageName() + ".fileprovider";
                    final Uri u = FileProvider.getUriForFile(activity, packageName, fileIn);
                    uris.add(u);
                } else {
                    // Missing files are skipped, so the mail may carry fewer attachments than
                    // requested, or none.
                    Logger.debug(TAG, "#Logs: No file found: " + screenshot);
                }
            }
        }

        // The list is attached even when empty, e.g. for a null or empty files array.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        emailIntent.setType("text/html");

        activity.startActivityForResult(emailIntent, requestCode);

    }

    /**
     * Uses the combined MMS/SMS directory type and no attachment.
     */
    public static void sendViaTextMessage(Activity activity, String msg, final String chooserTitle, final int requestCode) {
        sendViaMessage(activity, msg, null, "vnd.android-dir/mms-sms", chooserTitle, requestCode);
    }

    /**
     * type describes the attached video and is set on every intent tried.
     */
    public static void sendViaVideoMessage(Activity activity, String msg, Uri videoFileUri, String type, final String chooserTitle, final int requestCode) {
        sendViaMessage(activity, msg, videoFileUri, type, chooserTitle, requestCode);
    }

    /**
     * Tries a chain of messaging intents and stops at the first whose start does not throw;
     * startActivityForResult throws ActivityNotFoundException when nothing matches. Steps two and
     * three target fixed activities by class name, step four sends with the stream or views
     * without one, and the last is a generic ACTION_SEND through a chooser whose exceptions are
     * not caught.
     */
    private static void sendViaMessage(Activity activity, String msg, Uri streamUri, String type, final String chooserTitle, final int requestCode) {
        // A null message throws IllegalArgumentException before any intent is tried.
        Assert.notNull(msg);

        try {
            // htc sense intent
            Intent intent = new Intent("android.intent.action.SEND_MSG");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
            intent.setType(type);
            intent.putExtra("sms_body", msg);

            if (streamUri != null) {
                intent.putExtra(Intent.EXTRA_STREAM, streamUri);
            }

            activity.startActivityForResult(intent, requestCode);

            Log.d(TAG, "Sending message at HTC Sense try");

        } catch (Exception e) {
            try {
                // stock messaging app intent
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setClassName("com.android.mms",
                        "com.android.mms.ui.ComposeMessageActivity");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                intent.setType(type);
                intent.putExtra("sms_body", msg);

                if (streamUri != null) {
                    intent.putExtra(Intent.EXTRA_STREAM, streamUri);
                }

                activity.startActivityForResult(intent, requestCode);

                Log.d(TAG, "Sending message at plain try");

            } catch (Exception e2) {
                try {
                    // intent for sony ericsson
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setClassName("com.sonyericsson.conversations",
                            "com.sonyericsson.conversations.ui.ConversationListActivity");
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                    intent.setType(type);
                    // This step puts the text in EXTRA_TEXT rather than sms_body.
                    intent.putExtra(Intent.EXTRA_TEXT, msg);

                    if (streamUri != null) {
                        intent.putExtra(Intent.EXTRA_STREAM, streamUri);
                    }

                    activity.startActivityForResult(intent, requestCode);

                    Log.d(TAG, "Sending message at SonyEricsson try");

                } catch (Exception e3) {
                    try {
                        // touch wiz(Samsung style) intent
                        Intent intent = new Intent();

                        // With an attachment the stream needs ACTION_SEND; without one ACTION_VIEW
                        // carries only the sms_body extra.
                        if (streamUri != null) {
                            intent.setAction(Intent.ACTION_SEND);
                            intent.putExtra(Intent.EXTRA_STREAM, streamUri);
                        } else {
                            intent.setAction(Intent.ACTION_VIEW);
                        }

                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        intent.setType(type);
                        intent.putExtra("sms_body", msg);

                        activity.startActivityForResult(intent, requestCode);

                        Log.d(TAG, "Sending message at TouchWiz try");

                    } catch (Exception e4) {
                        Intent intent = new Intent(Intent.ACTION_SEND);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                        intent.setType(type);
                        intent.putExtra("sms_body", msg);
                        // Both extras are set so targets reading either key receive the text.
                        intent.putExtra(Intent.EXTRA_TEXT, msg);

                        // insert video if there is one
                        if (streamUri != null) {
                            intent.putExtra(Intent.EXTRA_STREAM, streamUri);
                        }

                        Log.d(TAG, "Sending message at generic try with chooser");

                        activity.startActivityForResult(Intent.createChooser(intent, chooserTitle), requestCode);
                    }
                }
            }
        }
    }

}
