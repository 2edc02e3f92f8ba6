/*
 * Walks the user through a chain of feedback dialogs: a first prompt asks whether they enjoy the
 * app, a yes leads to an offer to rate it in the store and a no leads to an offer to send feedback
 * by email. Each dialog is kept in a static field so its own button closures can hide it before
 * the next step opens, and the store and email steps each handle the case where no app can take
 * their intent.
 */
package immersive.duna.com.immersivemode.util;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.awesomedialog.blennersilva.awesomedialoglibrary.AwesomeSuccessDialog;
import com.awesomedialog.blennersilva.awesomedialoglibrary.interfaces.Closure;

import immersive.duna.com.immersivemode.R;

public class RatingsUtil {

    /**
     * These are static so the anonymous click closures can reach their own dialog; each is
     * assigned before show() is called, so it is set by the time a button is pressed, and a later
     * call replaces the previous one.
     */
    private static AwesomeSuccessDialog ratingDialog;
    private static AwesomeSuccessDialog feedbackDialog;
    private static AwesomeSuccessDialog ratingAppDialog;

    /**
     * The flow starts here: the positive answer leads to the rating prompt and the negative one to
     * the feedback prompt, while cancelling ends the flow with no further dialog.
     */
    public static void showRating(final Context ctx) {
        ratingDialog = new AwesomeSuccessDialog(ctx)
                .setTitle(R.string.feedback_word)
                .setMessage(R.string.enjoy)
                .setColoredCircle(R.color.colorAccent)
                .setDialogIconAndColor(R.drawable.ic_feedback_24px, R.color.white)
                .setCancelable(true)
                .setPositiveButtonText(ctx.getString(R.string.yes))
                .setNegativeButtonText(ctx.getString(R.string.not_really))
                .setPositiveButtonbackgroundColor(R.color.colorAccent)
                .setPositiveButtonClick(new Closure() {
                    @Override
                    public void exec() {
                        // The current dialog is hidden before the next one is built, so only one
                        // prompt is on screen at a time.
                        ratingDialog.hide();
                        showRatingApp(ctx);
                    }
                })
                .setNegativeButtonClick(new Closure() {
                    @Override
                    public void exec() {
                        ratingDialog.hide();
                        showFeedback(ctx);
                    }
                });

        ratingDialog.show();
    }

    private static void showRatingApp(final Context ctx) {
        ratingAppDialog = new AwesomeSuccessDialog(ctx)
                .setTitle(R.string.feedback_word)
                .setMessage(R.string.rating)
                .setColoredCircle(R.color.colorAccent)
                .setDialogIconAndColor(R.drawable.ic_feedback_24px, R.color.white)
                .setCancelable(true)
                .setPositiveButtonText(ctx.getString(R.string.ok_sure))
                .setNegativeButtonText(ctx.getString(R.string.no_thanks))
                .setPositiveButtonbackgroundColor(R.color.colorAccent)
                .setPositiveButtonClick(new Closure() {
                    @Override
                    public void exec() {
                        ratingAppDialog.hide();
                        openStoreForRating(ctx);
                    }
                })
                .setNegativeButtonClick(new Closure() {
                    @Override
                    public void exec() {
                        ratingAppDialog.hide();
                    }
                });
        ratingAppDialog.show();
    }


    /**
     * Used to request feedback.
     */
    private static void showFeedback(final Context ctx) {
        feedbackDialog = new AwesomeSuccessDialog(ctx)
                .setTitle(R.string.feedback_word)
                .setMessage(R.string.feedback)
                .setColoredCircle(R.color.colorAccent)
                .setDialogIconAndColor(R.drawable.ic_feedback_24px, R.color.white)
                .setCancelable(true)
                .setPositiveButtonText(ctx.getString(R.string.ok_sure))
                .setNegativeButtonText(ctx.getString(R.string.no_thanks))
                .setPositiveButtonbackgroundColor(R.color.colorAccent)
                .setPositiveButtonClick(new Closure() {
                    @Override
                    public void exec() {
                        feedbackDialog.hide();
                        sendEmail(ctx);
                    }
                })
                .setNegativeButtonClick(new Closure() {
                    @Override
                    public void exec() {
                        feedbackDialog.hide();
                    }
                });

        feedbackDialog.show();
    }

    /**
     * Opens an email client to send feedback.
     */
    private static void sendEmail(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        // The rfc822 MIME type limits the chooser to apps that handle email messages.
        send.setType("message/rfc822");
        send.putExtra(Intent.EXTRA_EMAIL, new String[]{ "feedback@mail.example"});
        send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.feedback_subject));
        send.putExtra(Intent.EXTRA_TEXT, context.getString(R.string.feedback_message));

        // If no installed app can handle the send intent, startActivity throws, and a short toast
        // reports that no email client exists instead.
        try {
            context.startActivity(
                    Intent.createChooser(send, context.getResources().getString(R.string.send_email)));
        } catch (android.content.ActivityNotFoundException ex) {
            Toast.makeText(context, R.string.no_email_clients, Toast.LENGTH_SHORT).show();
        }
    }

    private static void openStoreForRating(Context context) {
        // The market scheme is handled by the installed store app, and the page is chosen by this
        // app's own package name.
        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY drops the store screen from the back stack once the user leaves it, and
        // NEW_DOCUMENT with MULTIPLE_TASK opens it in a separate task.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            context.startActivity(goToMarket);
        } catch (ActivityNotFoundException e) {
            // When no store app takes the market URI, the same details page is opened over HTTP so
            // a browser can show it.
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
        }
    }



}
