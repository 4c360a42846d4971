/*
 * Base for the editor step fragments. The host activity must implement OnAcceptListener, checked
 * in onAttach, and SkyEraserDataHolder, checked in getSeDataHolder. After the view is created,
 * requiresPhotoData decides the path. Either a LoadPhotoHandler is made and PhotoManager loads the
 * photo while an indeterminate progress dialog shows, or the photo data already held is passed on
 * in a posted call. Both paths end in onPhotoDataLoaded, which hides the dialog; subclasses
 * override it and call super. It also adds the forward menu, restores the title when the back
 * stack changes, and offers a back warning dialog.
 */
package yo.skyeraser.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import rs.lib.locale.RsLocale;

import yo.skyeraser.R;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.model.LoadPhotoHandler;
import yo.skyeraser.model.PhotoDataConsumer;
import yo.skyeraser.model.PhotoManager;
import yo.skyeraser.model.SkyEraserDataHolder;
import yo.skyeraser.utils.Logger;

public abstract class SkyEraserBaseFragment extends Fragment implements FragmentManager.OnBackStackChangedListener, PhotoDataConsumer {
    /**
     * Uses the runtime subclass name, so log lines name the concrete fragment.
     */
    protected String myLogTag = getClass().getSimpleName();
    private static final String TAG = SkyEraserBaseFragment.class.getCanonicalName();
    private ProgressDialog myProgressDialog;
    private OnAcceptListener myOnAcceptListener;
    private WarningDialogClickListener warningDialogClickListener = new WarningDialogClickListener(this);
    private Handler myUiHandler;
    /**
     * Created only in onViewCreated when photo data is required; requestPhotoData passes it to
     * PhotoManager, so reloads rely on that path having run.
     */
    private Handler myLoadPhotoHandler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        myUiHandler = new Handler();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The back stack listener is added here and removed in onDetach, so the fragment gets back
        // stack events only while attached.
        try {
            myOnAcceptListener = (OnAcceptListener) activity;
            getFragmentManager().addOnBackStackChangedListener(this);
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnAcceptListener");
        }
    }

    @Override
    public void onDetach() {
        getFragmentManager().removeOnBackStackChangedListener(this);
        super.onDetach();
    }

    protected OnAcceptListener getOnAcceptListener() {
        return myOnAcceptListener;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.forward, menu);
    }

    /**
     * Handler for OnBackStackChangedListener. We use this to restore title after
     * returning to fragment
     */
    @Override
    public void onBackStackChanged() {
        // Several fragments on the stack get this event; only the visible one sets its title.
        if (isVisible()) {
            setActionBarTitle();
        }
    }

    private void setActionBarTitle() {
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        if (activity != null && activity.getSupportActionBar() != null) {
            activity.getSupportActionBar().setTitle(getTitle());
        }
    }

    protected abstract String getTitle();

    /**
     * Override this method and return whether fragment can handle back press itself
     *
     * @return true if back press is handled, false if back press must be handled by activity
     */
    public boolean handleBackPressed() {
        return false;
    }

    protected void showBackWarning() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(RsLocale.get("Warning"));
        builder.setMessage("Your modifications will be lost.");
        builder.setPositiveButton("OK", warningDialogClickListener);
        builder.setNegativeButton(RsLocale.get("Cancel"), warningDialogClickListener);
        builder.setCancelable(false);
        builder.create().show();
    }

    protected void showProgressDialog() {
        FragmentActivity activity = getActivity();
        // At most one dialog is kept; a second call while one is showing, or while detached, does
        // nothing.
        if (activity != null && myProgressDialog == null) {
            myProgressDialog = new ProgressDialog(activity);
            myProgressDialog.setMessage("Подождите");
            // Not cancelable, so it stays until hideProgressDialog, from onPhotoDataLoaded or
            // onDestroyView.
            myProgressDialog.setCancelable(false);
            myProgressDialog.setIndeterminate(true);
            myProgressDialog.show();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        hideProgressDialog();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Checked after the view exists so that subclass overrides, which may read or change the
        // activity's photo data, run on a live fragment.
        boolean required = requiresPhotoData();
        Logger.v(myLogTag, "onViewCreated: requiresPhotoData=%b", required);
        if (required) {
            myLoadPhotoHandler = new LoadPhotoHandler(getActivity(), getSeDataHolder(), this);
            requestPhotoData();
        } else {
            // Posted so that onPhotoDataLoaded runs after onViewCreated returns, the same order as
            // a real load.
            myUiHandler.post(new Runnable() {
                @Override
                public void run() {
                    onPhotoDataNotRequired();
                }
            });
        }
    }

    private void onPhotoDataNotRequired() {
        PhotoData photoData = getPhotoData();
        // With no photo data, or with the view gone before this posted call, nothing is
        // delivered, and no progress dialog was shown.
        if (photoData != null && getView() != null) {
            onPhotoDataLoaded(photoData);
        }
    }

    public final void requestPhotoData() {
        // The progress dialog shows after the request starts; hideProgressDialog in
        // onPhotoDataLoaded or onDestroyView closes it.
        PhotoManager.loadPhotoData(getSeDataHolder(), myLoadPhotoHandler);
        showProgressDialog();
    }

    protected boolean requiresPhotoData() {
        PhotoData photoData = getPhotoData();
        // True when there is no photo data at all, or the data has no photo bitmap.
        return photoData == null || photoData.photo == null;
    }

    protected PhotoData getPhotoData() {
        FragmentActivity activity = getActivity();
        // Null when detached or when the activity does not hold photo data, so callers must handle
        // null.
        return (activity == null || !(activity instanceof SkyEraserDataHolder)) ? null
                : ((SkyEraserDataHolder) activity).getPhotoData();
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        Logger.v(myLogTag, "onPhotoDataLoaded");
        hideProgressDialog();
    }

    protected void hideProgressDialog() {
        if (myProgressDialog != null) {
            // Cleared after cancel so the next showProgressDialog builds a new dialog.
            myProgressDialog.cancel();
            myProgressDialog = null;
        }
    }

    protected AppCompatActivity getSupportActivity() {
        return (AppCompatActivity) getActivity();
    }

    /**
     * Shortcut method to obtain fragment's activity. Same to getActivity, but
     * saves casting.
     */
    public synchronized SkyEraserDataHolder getSeDataHolder() {
        Object activity = getActivity();
        try {
            activity = (SkyEraserDataHolder) activity;
        } catch (ClassCastException ex) {
            throw new ClassCastException(activity.getClass().getName()
                    + " must implement SkyEraserDataHolder");
        }
        return (SkyEraserDataHolder) activity;
    }

    private static class WarningDialogClickListener implements
            DialogInterface.OnClickListener {
        private final SkyEraserBaseFragment fragment;

        public WarningDialogClickListener(SkyEraserBaseFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                // Negative button
                case DialogInterface.BUTTON_NEGATIVE:
                    // Cancel only closes the dialog; the fragment and its data stay as they are.
                    dialog.cancel();
                    break;
                // Positive button
                case DialogInterface.BUTTON_POSITIVE:
                    FragmentManager fragmentManager = fragment
                            .getFragmentManager();
                    // The back stack is popped and the mask cleared only while the fragment is
                    // still attached to a fragment manager.
                    if (fragmentManager != null) {
                        fragmentManager.popBackStack();
                        fragment.getSeDataHolder().getPhotoData().mask = null;
                    }
                    dialog.dismiss();
                    break;
                default:
                    Log.d(TAG, "Unsupported dialog button type: " + which);
                    break;
            }
        }
    }
}
