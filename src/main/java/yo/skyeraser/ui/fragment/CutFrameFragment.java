/*
 * Crop step of the editor: shows the photo in a CropImageView, rotates it, and records a pivot and
 * scale separately for portrait and landscape. The forward item saves the parameters for the
 * current orientation into the photo's LandscapeInfo and passes 1 to the accept listener. On
 * rotation of the device, the old orientation's values are saved before the new orientation's
 * stored values are applied. Each rotate button changes the photo, clears all saved parameters and
 * reloads the photo through the base class.
 */
package yo.skyeraser.ui.fragment;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.R;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.editor.CropImageView;
import yo.skyeraser.model.PhotoDataConsumer;
import yo.skyeraser.ui.helper.PhotoOperations;
import yo.skyeraser.utils.Logger;

public class CutFrameFragment extends SkyEraserBaseFragment implements PhotoDataConsumer {
    private static final String LOG_TAG = "CutFrameFragment";
    private CropImageView myCropImageView;
    private Handler myHandler;
    /**
     * A Configuration orientation constant; it selects which parameter set is stored and applied,
     * so it must be current before any store or apply call.
     */
    private int myCurrentOrientation;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    protected boolean requiresPhotoData() {
        // drop the crop and always reload the photo
        getSeDataHolder().getPhotoData().crop = null;
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        myCropImageView = (CropImageView) view.findViewById(R.id.editor_view);
        view.findViewById(R.id.rotate_left).setOnClickListener(myOnRotateClick);
        view.findViewById(R.id.rotate_right).setOnClickListener(myOnRotateClick);
        myHandler = new Handler();

        // setCurrentOrientation also pushes the value into myCropImageView, so it can only run
        // after the view has been found above.
        int orientation = getResources().getConfiguration().orientation;
        setCurrentOrientation(orientation);
    }

    private void setCurrentOrientation(int orientation) {
        Logger.v(LOG_TAG, "setCurrentOrientation: orientation=%d", orientation);
        myCurrentOrientation = orientation;
        myCropImageView.setCurrentOrientation(myCurrentOrientation);
    }

    @Override
    protected String getTitle() {
        return RsLocale.get("Crop");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.forward) {
            // Stored before accepting so that the next step sees the pivot and scale the user just
            // set.
            storeOrientationParams();
            getOnAcceptListener().onAccept(1);
        } else {
            result = false;
        }
        return result;
    }

    private void storeOrientationParams() {
        Logger.v(LOG_TAG, "storeOrientationParams: orientation=%d", myCurrentOrientation);
        LandscapeInfo landscapeInfo = getSeDataHolder().getPhotoData().landscapeInfo;
        Point pivot = myCropImageView.getPhotoPivot();
        float scale = myCropImageView.getPhotoScale();
        // Portrait is stored as mode 0 and landscape as mode 1; any other orientation value stores
        // nothing.
        switch (myCurrentOrientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                landscapeInfo.setDisplayModeParams(1, pivot.x, pivot.y, scale);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                landscapeInfo.setDisplayModeParams(0, pivot.x, pivot.y, scale);
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myCropImageView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cut_frame_fragment, container, false);
    }

    /**
     * After a rotation the old pivot no longer matches the image, so both saved sets and the
     * view's current values are cleared.
     */
    private void resetPivotAndScale() {
        Logger.v(LOG_TAG, "resetPivotAndScale");
        getPhotoData().landscapeInfo.resetDisplayModeParams();
        myCropImageView.setPivotAndScale(null);
    }

    private LandscapeInfo.DisplayModeParams getDisplayModeParams() {
        LandscapeInfo landscapeInfo = getPhotoData().landscapeInfo;
        return (myCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) ? landscapeInfo.getPortraitParams() : landscapeInfo.getLandscapeParams();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        int orientation = newConfig.orientation;
        Logger.v(LOG_TAG, "onConfigurationChanged: orientation=%d", orientation);
        // The values must be read from the view before setCurrentOrientation changes the mode;
        // otherwise they would be saved under the new orientation.
        storeOrientationParams();
        setCurrentOrientation(newConfig.orientation);
        applyPivotAndScale();
    }

    private void applyPivotAndScale() {
        Logger.v(LOG_TAG, "applyPivotAndScale");
        LandscapeInfo.DisplayModeParams params = getDisplayModeParams();
        myCropImageView.setPivotAndScale(params);
    }

    @Override
    public void onPhotoDataLoaded(final PhotoData photoData) {
        Logger.v(LOG_TAG, "onPhotoDataLoaded");
        if (myCropImageView != null) {
            // Posted rather than run directly; the view reference is checked again inside because
            // the view may be destroyed before the post runs.
            myHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (myCropImageView == null) {
                        return;
                    }
                    // Parameters for the current orientation are applied before the photo is set
                    // up in the view.
                    applyPivotAndScale();
                    myCropImageView.setup(photoData.photo, myCurrentOrientation);
                }
            });
        }
        super.onPhotoDataLoaded(photoData);
    }

    private View.OnClickListener myOnRotateClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.rotate_left) {
                PhotoOperations.rotateLeft(getSeDataHolder());
                // Reset comes before the reload, so when onPhotoDataLoaded applies parameters it
                // finds the cleared values, not values for the unrotated photo.
                resetPivotAndScale();
                requestPhotoData();
            } else if (id == R.id.rotate_right) {
                PhotoOperations.rotateRight(getSeDataHolder());
                resetPivotAndScale();
                requestPhotoData();
            } else {
                Logger.e(LOG_TAG, "Unsupported view " + v.toString());
            }
        }
    };

}
