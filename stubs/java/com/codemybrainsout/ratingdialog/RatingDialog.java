// Stand-in for the RatingDialog library (com.codemybrainsout.ratingdialog): a star rating that
// opens the app's store page at or above the threshold and a feedback form below it. The dialog
// shows only every "session"-th show() and never after a rating, a feedback or "Never"; it
// keeps that in its own SharedPreferences "RatingDialog".
package com.codemybrainsout.ratingdialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class RatingDialog extends AppCompatDialog {
    private static final String PREFS = "RatingDialog";
    private static final String SESSION_COUNT = "session_count";
    private static final String SHOW_NEVER = "show_never";

    private final Builder builder;
    private final SharedPreferences prefs;
    private final TextView title;
    private final LinearLayout ratingSection;
    private final LinearLayout feedbackSection;
    private final EditText feedback;

    private RatingDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        prefs = builder.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);

        Context context = getContext();
        int padding = dp(24);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, dp(8));

        // Unlike the library's dialog, which can show an icon above the title, this stub builds no
        // icon view.
        title = new TextView(context);
        title.setText("How was your experience with us?");
        title.setTextSize(18);
        title.setGravity(Gravity.CENTER_HORIZONTAL);
        setColor(title, builder.titleTextColor);
        root.addView(title);

        ratingSection = new LinearLayout(context);
        ratingSection.setOrientation(LinearLayout.VERTICAL);
        RatingBar ratingBar = new RatingBar(context);
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1);
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        barParams.gravity = Gravity.CENTER_HORIZONTAL;
        barParams.topMargin = dp(16);
        ratingSection.addView(ratingBar, barParams);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        Button never = new Button(context, null, android.R.attr.borderlessButtonStyle);
        never.setText("Never");
        setColor(never, builder.negativeButtonTextColor);
        Button later = new Button(context, null, android.R.attr.borderlessButtonStyle);
        later.setText("Maybe Later");
        setColor(later, builder.negativeButtonTextColor);
        if (builder.session == 1) {
            never.setVisibility(View.GONE);
        }
        buttons.addView(never);
        buttons.addView(later);
        ratingSection.addView(buttons);
        root.addView(ratingSection);

        feedbackSection = new LinearLayout(context);
        feedbackSection.setOrientation(LinearLayout.VERTICAL);
        feedbackSection.setVisibility(View.GONE);
        feedback = new EditText(context);
        feedback.setHint("Suggest us what went wrong and we'll work on it!");
        feedback.setMinLines(3);
        feedback.setGravity(Gravity.TOP | Gravity.START);
        setColor(feedback, builder.feedbackTextColor);
        feedbackSection.addView(feedback);
        Button submit = new Button(context);
        submit.setText("Submit");
        setColor(submit, builder.positiveButtonTextColor);
        LinearLayout.LayoutParams submitParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        submitParams.gravity = Gravity.END;
        submitParams.topMargin = dp(8);
        feedbackSection.addView(submit, submitParams);
        root.addView(feedbackSection);

        setContentView(root);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar bar, float rating, boolean fromUser) {
                if (fromUser) {
                    onRated(rating);
                }
            }
        });
        never.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setShowNever();
                dismiss();
            }
        });
        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = feedback.getText().toString().trim();
                if (text.isEmpty()) {
                    feedback.setError("Please write your feedback");
                    return;
                }
                setShowNever();
                if (RatingDialog.this.builder.formListener != null) {
                    RatingDialog.this.builder.formListener.onFormSubmitted(text);
                }
                dismiss();
            }
        });
    }

    /** Shows the dialog when its session has come and it was not turned off for good. */
    @Override
    public void show() {
        if (builder.session == 1) {
            super.show();
            return;
        }
        if (prefs.getBoolean(SHOW_NEVER, false)) {
            return;
        }
        int count = prefs.getInt(SESSION_COUNT, 1);
        if (count >= builder.session) {
            prefs.edit().putInt(SESSION_COUNT, 1).apply();
            super.show();
        } else {
            prefs.edit().putInt(SESSION_COUNT, count + 1).apply();
        }
    }

    private void onRated(float rating) {
        boolean thresholdCleared = rating >= builder.threshold;
        setShowNever();
        if (builder.ratingListener != null) {
            builder.ratingListener.onRatingSelected(rating, thresholdCleared);
        }
        if (thresholdCleared) {
            openStore();
            dismiss();
        } else {
            title.setText("Feedback");
            ratingSection.setVisibility(View.GONE);
            feedbackSection.setVisibility(View.VISIBLE);
        }
    }

    private void openStore() {
        String packageName = builder.context.getPackageName();
        try {
            builder.context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            builder.context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    private void setShowNever() {
        prefs.edit().putBoolean(SHOW_NEVER, true).apply();
    }

    private void setColor(TextView view, int colorRes) {
        if (colorRes != 0) {
            view.setTextColor(ContextCompat.getColor(builder.context, colorRes));
        }
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }

    public static class Builder {
        private final Context context;
        private float threshold = 4;
        private int session = 1;
        private int titleTextColor;
        private int positiveButtonTextColor;
        private int negativeButtonTextColor;
        private int feedbackTextColor;
        private RatingDialogListener ratingListener;
        private RatingDialogFormListener formListener;

        public Builder(Context context) {
            this.context = context;
        }

        /** Sets the rating at or above which the store page opens. */
        public Builder threshold(float threshold) {
            this.threshold = threshold;
            return this;
        }

        /** Sets every how many show() calls the dialog really shows. */
        public Builder session(int session) {
            this.session = session;
            return this;
        }

        public Builder titleTextColor(int colorRes) {
            titleTextColor = colorRes;
            return this;
        }

        public Builder positiveButtonTextColor(int colorRes) {
            positiveButtonTextColor = colorRes;
            return this;
        }

        public Builder negativeButtonTextColor(int colorRes) {
            negativeButtonTextColor = colorRes;
            return this;
        }

        /**
         * Sets the colour of the text typed into the feedback form (a colour resource). No text is
         * drawn on it, so the callers' black for every colour call keeps the dialog readable.
         */
        public Builder feedbackTextColor(int colorRes) {
            feedbackTextColor = colorRes;
            return this;
        }

        public Builder onRatingChanged(RatingDialogListener listener) {
            ratingListener = listener;
            return this;
        }

        public Builder onRatingBarFormSumbit(RatingDialogFormListener listener) {
            formListener = listener;
            return this;
        }

        public RatingDialog build() {
            return new RatingDialog(this);
        }

        /** Told of the chosen rating and whether it reached the threshold. */
        public interface RatingDialogListener {
            void onRatingSelected(float rating, boolean thresholdCleared);
        }

        /** Told of the feedback the user submitted. */
        public interface RatingDialogFormListener {
            void onFormSubmitted(String feedback);
        }
    }
}
