package com.belsaro.synthesis.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.belsaro.synthesis.R;
import com.belsaro.synthesis.activities.ComposeActivity;
import com.belsaro.synthesis.activities.LinkingActivity;
import com.belsaro.synthesis.tagging.ComposeTagging;
import com.belsaro.synthesis.tagging.TypingInlineTagging;

/**
 * Compose screen inside ComposeActivity. The activity owns the draft state (title, body,
 * attachments), so the text survives this fragment's view being torn down and rebuilt.
 */
public class ComposeFragment
        extends Fragment {

    private boolean argsLoaded = false;
    private ComposeActivity composeActivity;
    private View rootView;

    private void loadSharedContent() {

        Bundle args = getArguments();

        // With null or empty arguments, argsLoaded stays false, so this method runs again on every
        // onCreateView.
        if (args != null && args.keySet().size() > 0) {

            final String extraText = args.getString(Intent.EXTRA_TEXT);

            // The arguments may carry shared text.
            if (! TextUtils.isEmpty(extraText)) {

                // Check for a URL
                if ((extraText.startsWith("http://") ||
                        extraText.startsWith("https://"))) {

                    // Offer the link as an attachment.
                    final Uri uri = Uri.parse(extraText);
                    // EXTRA_SUBJECT is the page title. If it is empty, the URL itself is used as
                    // the title.
                    final String title = args.getString(Intent.EXTRA_SUBJECT);

                    // This placeholder attachment stays in place if the preview calls
                    // onPreviewFailed, so the link is never dropped.
                    composeActivity.webpageAttachment =
                            new ComposeActivity.WebpageAttachment(
                                    extraText,
                                    TextUtils.isEmpty(title) ? extraText : title,
                                    null,
                                    null,
                                    null);

                    // The preview results replace the placeholder only on success. The two empty
                    // callbacks leave it as it is.
                    LinkingActivity.startPreviewTask(uri, new LinkingActivity.LinkResultListener() {
                        @Override
                        public void onPreviewLoaded(String url, String title, String subTitle, String description, String imageUrl) {

                            composeActivity.webpageAttachment =
                                    new ComposeActivity.WebpageAttachment(
                                            url,
                                            title,
                                            subTitle,
                                            description,
                                            imageUrl);

                            composeActivity.showWebpagePreview();

                        }

                        @Override
                        public void onPreviewStarted() {
                        }

                        @Override
                        public void onPreviewFailed(String err) {
                        }
                    });

                } else {

                    // Use the text as the body of the posting.
                    composeActivity.bodyText = new SpannableStringBuilder(extraText);
                }
            }

            // Setting this after a non-empty load keeps a recreated view from overwriting text the
            // user has since edited.
            argsLoaded = true;
        }
    }

    /**
     * Both onAttach overloads set composeActivity. Any later hook that reads the field expects one
     * of them to have run first.
     */
    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Cast the parent Activity to the instance variable.
        composeActivity = (ComposeActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the view but do not attach it to the parent yet.
        rootView = inflater.inflate(R.layout.fragment_compose, container, false);

        // The first time running the fragment, load any shared text
        // from the arguments to the Fragment instance.
        if(! argsLoaded) {
            // Runs before onResume, which is what copies the loaded bodyText into the body field.
            loadSharedContent();
        }

        return rootView;
    }

    @Override
    public void onPause() {

        super.onPause();

        // Cache the title and body text that the user has entered.
        composeActivity.titleText = ((EditText)rootView.findViewById(R.id.compose_title)).getText();
        // Keeps the live Editable objects so onResume can put the same text and spans back.
        composeActivity.bodyText = ((EditText)rootView.findViewById(R.id.compose_body)).getText();

    }

    @Override
    public void onResume() {

        super.onResume();

        // Pre-populate the entry fields.
        ((EditText)rootView.findViewById(R.id.compose_title)).setText(composeActivity.titleText);
        ((EditText)rootView.findViewById(R.id.compose_body)).setText(composeActivity.bodyText);

        // Show a preview of the selected attachment.
        if(composeActivity.mediaId != null) {
            // A photo (mediaId) takes precedence: when one is set, a webpage attachment is not
            // previewed here.
            rootView.findViewById(R.id.compose_attachment_actions).setVisibility(View.GONE);
            rootView.findViewById(R.id.compose_img_box).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.compose_img_status).setVisibility(View.GONE);
            ((ImageView)rootView.findViewById(R.id.compose_img_preview)).setImageBitmap(composeActivity.photoBitmap);

        } else if (composeActivity.webpageAttachment != null) {
            rootView.findViewById(R.id.compose_attachment_actions).setVisibility(View.GONE);
            composeActivity.showWebpagePreview();
        }

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Choose the appropriate @-tagging code based on the editable field
        // (i.e. for title or body text entry).
        EditText txtTitle = ((EditText)view.findViewById(R.id.compose_title));
        txtTitle.addTextChangedListener(new TypingInlineTagging(composeActivity, txtTitle));

        // Hide any suggestion box when focus moves off of the field.
        txtTitle.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            // Focus moving between the title and the body hides the suggestions list the title's
            // tagging may have opened.
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (! hasFocus) {
                    composeActivity
                            .findViewById(R.id.compose_suggestions_list)
                            .setVisibility(View.GONE);
                }
            }
        });
        EditText txtBody = ((EditText)view.findViewById(R.id.compose_body));
        txtBody.addTextChangedListener(new ComposeTagging(composeActivity, txtBody));

        // Make the entire area of the text entry box touchable.
        view
            .findViewById(R.id.compose_scroller)
            .setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    composeActivity.moveFocusToBody(v);
                    // Returning false leaves the event unconsumed, so the scroller still scrolls
                    // normally after focus moves to the body.
                    return false;
                }
            });

        // Show the preview of the attached photo.
        composeActivity.refreshPhotoPreview();

    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        // Cast the parent activity to the correct class.
        this.composeActivity = (ComposeActivity) activity;

    }

}
