/*
 * Builds the dialogs shown around a stored server: a network-settings error dialog, a
 * server-details dialog loaded over the network, and, in debug runs, a raw-response dialog.
 * showServerDetails shows a progress dialog and fetches ServerInfo on the io scheduler. Back on
 * the main thread, it swaps the progress dialog for the info dialog, or for the error dialog on
 * failure. The info dialog, and the error dialog when given a server, offer a Remove button that
 * deletes the server from the target's stored set, which in turn emits that target's change event.
 */
package com.evvalor.android.sharelib.chooser;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.evvalor.android.loglib.Lg;
import com.evvalor.android.loglib.RunConfig;
import com.evvalor.android.sharelib.R;
import com.evvalor.android.sharelib.share.Server;
import com.evvalor.android.sharelib.share.ServerInfo;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class ShareTargetDialogFactory {

    /**
     * removeServer rewrites the stored set, or only logs a warning if the server is already gone.
     */
    private static DialogInterface.OnClickListener makeRemoveClickListener(final Context context, final ShareTarget target, final Server server) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                target.removeServer(context, server);
            }
        };
    }

    private static CharSequence boldSpannable(final String text) {
        final SpannableStringBuilder sb = new SpannableStringBuilder(text);
        // Bolds the whole string so the error text stands apart from the generic message it is
        // appended to.
        sb.setSpan(new StyleSpan(Typeface.BOLD), 0, sb.length(),
                Spannable.SPAN_INCLUSIVE_INCLUSIVE);
        return sb;
    }

    public static void showErrorDialog(final Context context, final ShareTarget target, final Server server, final Throwable throwable) {
        // Also logs when throwable is null; the dialog then shows only the generic message.
        Lg.e(ShareTargetDialogFactory.class, throwable, "Showing error dialog");

        final SpannableStringBuilder ssb = new SpannableStringBuilder(
                context.getString(R.string.check_network_settings_message_generic));
        // A throwable without a localized message still adds the blank-line separator but no text
        // after it.
        if (throwable != null) {
            ssb.append("\n\n");
            final String errorMessage = throwable.getLocalizedMessage();
            if (errorMessage != null) {
                ssb.append(boldSpannable(errorMessage));
            }
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(R.string.check_network_settings_title)
                .setMessage(ssb)
                .setPositiveButton(android.R.string.ok, null);
        // Without a server there is nothing to remove, so only OK is offered.
        if (server != null) {
            builder.setNegativeButton(R.string.remove, makeRemoveClickListener(context, target, server));
        }
        builder.show();
    }

    public static void showServerDetails(final Context context, final ShareTarget target, final Server server) {
        // The progress dialog is cancelable by default, and onSubscribe ties cancelling it to
        // disposing the request.
        final AlertDialog progressDialog = new AlertDialog.Builder(context)
                .setView(R.layout.progress)
                .show();
        // getInfo runs on the io scheduler, and its result or error is delivered on the main
        // thread, where dialogs can be shown.
        server.getService().getInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<Response<ServerInfo>>() {
                    @Override
                    public void onSubscribe(final Disposable d) {
                        // After cancelling, the request is disposed, so neither onNext nor onError
                        // shows a dialog.
                        progressDialog.setOnCancelListener(
                                new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(final DialogInterface dialog) {
                                        d.dispose();
                                    }
                                });
                    }

                    @Override
                    public void onNext(final Response<ServerInfo> infoResponse) {
                        progressDialog.dismiss();
                        if (server != null) {
                            // body is null for an unsuccessful HTTP response, which
                            // getServerInfoDialogBuilder turns into the "unavailable" texts.
                            ShareTargetDialogFactory.getServerInfoDialogBuilder(context, server, infoResponse.body())
                                    .setNegativeButton(R.string.remove, makeRemoveClickListener(context, target, server))
                                    .show();
                        }
                    }

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        // A failed request closes the progress dialog and shows the error dialog
                        // with Remove for this server.
                        progressDialog.dismiss();
                        showErrorDialog(context, target, server, throwable);
                    }
                });
    }

    /**
     * Falls back to placeholder title and message when info is null; the builder is returned
     * unshown so callers can add buttons, as showServerDetails adds Remove.
     */
    public static AlertDialog.Builder getServerInfoDialogBuilder(final Context context, final Server server, final ServerInfo info) {
        final String name;
        if (info != null) {
            name = info.FriendlyName;
        }
        else {
            name = "Name unavailable";
        }
        final String message = info != null ? info.getDialogMessage(context, server) : "Unavailable";

        final AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(name)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null);

        // Only debug runs get the Details button, which fetches the raw response and shows its
        // text.
        if (RunConfig.isDebug()) {
            final String title = name;
            builder.setNeutralButton("Details", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    server.getService().getRawInfo()
                            .subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Observer<Response<ResponseBody>>() {
                                @Override
                                public void onSubscribe(final Disposable d) {

                                }

                                @Override
                                public void onNext(@NonNull final Response<ResponseBody> value) {
                                    try {
                                        // Falls back to the error body so a failed request still
                                        // shows what the server returned.
                                        final ResponseBody body = value.body() != null ? value.body() : value.errorBody();
                                        new AlertDialog.Builder(context)
                                                .setTitle(title)
                                                .setMessage(body != null ? body.string() : "Unavailable")
                                                .setPositiveButton(android.R.string.ok, null)
                                                .show();
                                    }
                                    catch (final IOException e) {
                                        Lg.e(this, e, "Failed to read response bytes");
                                    }
                                }

                                @Override
                                public void onError(@NonNull final Throwable e) {

                                }

                                @Override
                                public void onComplete() {

                                }
                            });
                }
            });
        }
        return builder;
    }
}
