/*
 * Base fragment that drives a shared loading and error overlay, found by id in the fragment's
 * view, from a LoadingState and stored error texts. Subclasses call the show methods or
 * setCurrentLoadingState. Only that setter redraws the overlay, so the messages, the retry
 * listener and its enabled flag must be set before the state changes. The state is kept in fields,
 * so a state set before onViewCreated is drawn once the view exists.
 */
package mobi.zennotix.persgroep.tvapp.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import mobi.zennotix.android.common.framework.app.ITPBaseFragment;
import mobi.zennotix.persgroep.tvapp.BuildConfig;
import mobi.zennotix.persgroep.tvapp.R;
import mobi.zennotix.persgroep.tvapp.services.DataService;
import mobi.zennotix.persgroep.tvapp.utils.ServiceMessenger;
import mobi.zennotix.persgroep.tvapp.utils.SkinUtils;

public abstract class AbstractFragment extends ITPBaseFragment {

    private static final String LOG_TAG = AbstractFragment.class.getSimpleName();

    /**
     * Null until onViewCreated, and also if the layout lacks general_loading_view; while it is
     * null, updateLoadingView does nothing.
     */
    private RelativeLayout loadingView;

    /**
     * Starts at DONE, so the first render in onViewCreated hides the overlay.
     */
    private LoadingState currentLoadingState = LoadingState.DONE;
    private String errorMessage;
    private String errorDetailMessage;
    private RetryButtonListener retryButtonListener;
    /**
     * Defaults to true, but the button still stays hidden unless a listener is also set.
     */
    private boolean retryButtonEnabled = true;

    /**
     * Looks up the overlay, then draws the stored state, which may have been set before the view
     * existed.
     */
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Set the views from the layout
        loadingView = (RelativeLayout) view.findViewById(R.id.general_loading_view);

        // Set the layout
        updateLoadingView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Remove obtrusive references
        setRetryButtonListener(null);
    }

    /**
     * Builds a ServiceMessenger for DataService from the current host activity and
     * DataService.MESSENGER_CONFIGURATION, which reports to the given listener.
     */
    protected final ServiceMessenger<DataService> createDataServiceMessenger(ServiceMessenger.ServiceMessengerListener listener) {
        return new ServiceMessenger<>(getActivity(), DataService.class, DataService.MESSENGER_CONFIGURATION, listener);
    }

    /**
     * Run on each LOADING or DONE render, so the texts from one error do not carry over to the
     * next.
     */
    private void resetErrorMessages() {
        setErrorMessage(null);
        setErrorDetailMessage(null);
    }

    /**
     * Updates the layout of the LoadingView, depending on the {@link #currentLoadingState} value.
     */
    private void updateLoadingView() {
        // While the view is absent, a state change is only stored; onViewCreated draws it later.
        if (loadingView != null) {

            // Get the child-views from the layout
            final View loadingSpinner = loadingView.findViewById(R.id.loading_view_progress_bar);
            final View errorContainerView = loadingView.findViewById(R.id.loading_view_error_message_container);
            final TextView errorMessageTextView = (TextView) loadingView.findViewById(R.id.loading_view_error_message);
            final ImageView errorImageView = (ImageView) loadingView.findViewById(R.id.loading_view_error_image);
            final View errorRetryButton = loadingView.findViewById(R.id.loading_view_error_retry_button);
            // Get the retry imageView and colorize it depending on the primary color, only for skinned builds
            final ImageView retryImage = (ImageView) errorRetryButton.findViewById(R.id.imageview_retry);
            // Skinned builds tint the retry icon white on a dark primary colour and black
            // otherwise, so that it contrasts with its background.
            if (retryImage != null && BuildConfig.IS_SKIN) {
                retryImage.setColorFilter(SkinUtils.getColorFilter(SkinUtils.isPrimaryColorDark(loadingView.getContext()) ? Color.WHITE : Color.BLACK));
            }
            final TextView errorDetailTextView = (TextView) loadingView.findViewById(R.id.loading_view_error_message_subtitle);

            // Every error state shows the same container with its texts, icon and retry button;
            // LOADING shows only the spinner, and DONE hides the whole overlay.
            switch (getCurrentLoadingState()) {
                case ERROR_EMPTY:
                case ERROR_NO_CONNECTION:
                case ERROR_GENERIC:
                    // Show the LoadingView
                    loadingView.setVisibility(View.VISIBLE);

                    // Show the error message container
                    loadingSpinner.setVisibility(View.GONE);
                    errorContainerView.setVisibility(View.VISIBLE);

                    // Set the error message
                    if (errorMessageTextView != null) {
                        // TextUtils.isEmpty treats null and an empty string alike, so an unset
                        // message hides its text view rather than showing a blank line.
                        if (TextUtils.isEmpty(getErrorMessage())) {
                            errorMessageTextView.setVisibility(View.GONE);
                        } else {
                            errorMessageTextView.setVisibility(View.VISIBLE);
                            errorMessageTextView.setText(getErrorMessage());
                        }
                    }

                    // Set the error message detail
                    if (errorDetailTextView != null) {
                        if (TextUtils.isEmpty(getErrorDetailMessage())) {
                            errorDetailTextView.setVisibility(View.GONE);
                        } else {
                            errorDetailTextView.setVisibility(View.VISIBLE);
                            errorDetailTextView.setText(getErrorDetailMessage());
                        }
                    }

                    // Set the icon
                    if (errorImageView != null) {
                        // ERROR_EMPTY gets the empty-TV image and ERROR_NO_CONNECTION the wifi
                        // image; ERROR_GENERIC falls to the default alert image.
                        switch (getCurrentLoadingState()) {
                            case ERROR_EMPTY:
                                errorImageView.setImageResource(R.drawable.empty_tv);
                                break;
                            case ERROR_NO_CONNECTION:
                                errorImageView.setImageResource(R.drawable.emptyview_ic_wifi);
                                break;
                            default:
                                errorImageView.setImageResource(R.drawable.emptyview_ic_alert);
                        }
                    }

                    // Set the retry button
                    if (errorRetryButton != null) {
                        // Both conditions are needed. showAlertsErrorMessage clears the flag and
                        // the listener, so its overlay has no retry button, while
                        // showDefaultErrorMessage with a non-null listener shows one.
                        if (isRetryButtonEnabled() && getRetryButtonListener() != null) {
                            // Show the button
                            errorRetryButton.setEnabled(true);
                            errorRetryButton.setVisibility(View.VISIBLE);
                            // A new click handler is attached on each error render, and it reads
                            // the listener through the getter at click time, so a listener set
                            // later without a redraw is the one called.
                            errorRetryButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    getRetryButtonListener().onRetryButtonClicked();
                                }
                            });
                        } else {
                            // Hide the button
                            errorRetryButton.setVisibility(View.GONE);
                        }

                    }

                    break;
                case LOADING:
                    // Show the LoadingView
                    loadingView.setVisibility(View.VISIBLE);

                    loadingSpinner.setVisibility(View.VISIBLE);
                    errorContainerView.setVisibility(View.GONE);

                    resetErrorMessages();

                    break;
                case DONE:
                    // Hide the loadingView
                    loadingView.setVisibility(View.GONE);

                    // The spinner is left visible and the error container hidden inside the hidden
                    // overlay, the same layout as LOADING.
                    loadingSpinner.setVisibility(View.VISIBLE);
                    errorContainerView.setVisibility(View.GONE);

                    resetErrorMessages();
                    break;
            }
        }
    }

    /**
     * The activity check avoids calling getString on a detached fragment. It sets neither the
     * listener nor the detail text, so both keep earlier values; e.g. right after
     * showAlertsErrorMessage, with no LOADING or DONE in between, the alerts subtitle still shows
     * and the retry button stays hidden.
     */
    protected void showEmptyErrorMessage() {
        if (getActivity() != null) {
            setErrorMessage(getString(R.string.general_error_empty_message));
            setRetryButtonEnabled(true);
            setCurrentLoadingState(LoadingState.ERROR_EMPTY);
        }
    }

    /**
     * Uses ERROR_NO_CONNECTION, so the general message appears with the wifi icon, and the retry
     * button shows when the given listener is non-null.
     */
    protected void showDefaultErrorMessage(RetryButtonListener retryButtonClickListener) {
        if (getActivity() != null) {
            setRetryButtonListener(retryButtonClickListener);
            setErrorMessage(getString(R.string.general_error_message));
            setRetryButtonEnabled(true);
            setCurrentLoadingState(LoadingState.ERROR_NO_CONNECTION);
        }
    }

    /**
     * Shows the alerts texts with the alert icon and no retry button, because both the listener
     * and the enabled flag are cleared.
     */
    public void showAlertsErrorMessage() {
        if (getActivity() != null) {
            setRetryButtonListener(null);
            setErrorMessage(getString(R.string.alerts_overview_error_message));
            setErrorDetailMessage(getString(R.string.alerts_overview_error_message_subtitle));
            setRetryButtonEnabled(false);
            setCurrentLoadingState(LoadingState.ERROR_GENERIC);
        }
    }

    // Getters and Setters

    public LoadingState getCurrentLoadingState() {
        return currentLoadingState;
    }

    /**
     * The only setter that redraws; the message, listener and enabled setters just store their
     * values, so call them first.
     */
    public void setCurrentLoadingState(LoadingState currentLoadingState) {
        this.currentLoadingState = currentLoadingState;
        updateLoadingView();
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorDetailMessage() {
        return errorDetailMessage;
    }

    public void setErrorDetailMessage(String errorDetailMessage) {
        this.errorDetailMessage = errorDetailMessage;
    }

    public RetryButtonListener getRetryButtonListener() {
        return retryButtonListener;
    }

    public void setRetryButtonListener(RetryButtonListener retryButtonListener) {
        this.retryButtonListener = retryButtonListener;
    }

    public boolean isRetryButtonEnabled() {
        return retryButtonEnabled;
    }

    public void setRetryButtonEnabled(boolean retryButtonEnabled) {
        this.retryButtonEnabled = retryButtonEnabled;
    }

    // Internal classes

    public enum LoadingState {
        /**
         * LOADING shows the spinner, the three ERROR_ values show the message container, and DONE
         * hides the overlay.
         */
        LOADING,
        ERROR_EMPTY,
        ERROR_GENERIC,
        ERROR_NO_CONNECTION,
        DONE
    }

    public interface RetryButtonListener {
        void onRetryButtonClicked();
    }

}
