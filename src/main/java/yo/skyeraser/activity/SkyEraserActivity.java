/*
 * Runs the editing steps as fragments in the content area, and shares one PhotoData and one
 * PhotoIO with them through SkyEraserDataHolder. Each fragment reports its finished step through
 * onAccept, which puts the next step on the back stack. A back press goes to the current fragment
 * first, then to the previous step.
 */
package yo.skyeraser.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import rs.lib.locale.RsLocale;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoIO;
import yo.skyeraser.model.SkyEraserDataHolder;
import yo.skyeraser.ui.fragment.CutFrameFragment;
import yo.skyeraser.ui.fragment.CutHorizonFragment;
import yo.skyeraser.ui.fragment.OnAcceptListener;
import yo.skyeraser.ui.fragment.SkyEraserBaseFragment;
import yo.skyeraser.ui.fragment.SkyEraserFragment;
import yo.skyeraser.ui.fragment.SkyEraserPreferenceFragment;

/**
 * The editor, started with a photo Uri as its data. It walks the steps crop, horizon, sky eraser
 * and save, each on the back stack, and finishes with RESULT_OK once the landscape is saved.
 */
public class SkyEraserActivity extends AppCompatActivity implements OnAcceptListener, SkyEraserDataHolder {
    private PhotoData myPhotoData;
    private PhotoIO myPhotoIo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // Without a photo there is nothing to edit, so the fields stay null and the activity
        // closes.
        if (uri == null) {
            Toast.makeText(this, RsLocale.get("No photo to edit"), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        LandscapeInfo landscapeInfo = new LandscapeInfo();
        landscapeInfo.setType(LandscapeInfo.TYPE_PICTURE);
        // Each start of the editor makes a new id from the prefix and a fresh uid.
        landscapeInfo.setId(LandscapeInfo.PICTURE_ID_PREFIX + LandscapeInfo.generateUid());
        myPhotoData = new PhotoData(uri, landscapeInfo);
        myPhotoIo = new PhotoIO(this);
        // The first step is not put on the back stack, so a back press from it leaves the
        // activity.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new CutFrameFragment()).commit();
    }

    @Override
    public void onAccept(int step) {
        // Any step number other than those handled here is ignored.
        switch (step) {
            case 1:
                showStep(new CutHorizonFragment());
                break;
            case 2:
                showStep(new SkyEraserFragment());
                break;
            case 3:
                showStep(new SkyEraserPreferenceFragment());
                break;
            case 5:
                setResult(RESULT_OK);
                finish();
                break;
        }
    }

    private void showStep(Fragment fragment) {
        // On the back stack, so popping it returns to the step before.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(android.R.id.content);
        // The current step may consume the back press by returning true, and only then is the rest
        // skipped.
        if (fragment instanceof SkyEraserBaseFragment && ((SkyEraserBaseFragment) fragment).handleBackPressed()) {
            return;
        }
        // Otherwise back pops one step; with no step left, the default handling finishes the
        // activity.
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public PhotoData getPhotoData() {
        return myPhotoData;
    }

    @Override
    public PhotoIO getPhotoIo() {
        return myPhotoIo;
    }
}
