/*
 * Final details screen for a processed landscape: it shows a thumbnail of the loaded photo, text
 * fields for title and authors, and a permission switch, with the title pre-filled from the shared
 * LandscapeInfo. The forward menu item runs save, which checks the id and title, builds a
 * gallery-size preview, and writes through PhotoIO, asking to confirm first when the landscape
 * file already exists. When PhotoIO reports completion, onComplete passes 5 to the accept
 * listener.
 */
package yo.skyeraser.ui.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import rs.lib.locale.RsLocale;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.R;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.core.PhotoIO;
import yo.skyeraser.cv.ImageProcessing;
import yo.skyeraser.utils.FieldUtils;

public class SkyEraserPreferenceFragment extends SkyEraserBaseFragment implements PhotoIO.OnCompleteListener {

    private ImageView myPreview;
    private TextView myLandscapeTitle;
    private TextView myPhotoOwner;
    private TextView myLandscapeOwner;

    public SkyEraserPreferenceFragment() {
    }

    /**
     * The thumbnail is built only after the base class has handled the loaded data, using the
     * preview_thumb_side dimension.
     */
    @Override
    public void onPhotoDataLoaded(PhotoData pData) {
        super.onPhotoDataLoaded(pData);
        int previewSize = getResources().getDimensionPixelSize(R.dimen.preview_thumb_side);
        myPreview.setImageBitmap(ImageProcessing.createThumbnail(pData, previewSize));
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        myPreview = (ImageView) view.findViewById(R.id.thumb_preview);
        myLandscapeTitle = (TextView) view.findViewById(R.id.landscape_title);
        myLandscapeTitle.setHint(RsLocale.get("Title"));

        myPhotoOwner = (TextView) view.findViewById(R.id.photo_owner);
        myPhotoOwner.setHint(RsLocale.get("Photo author"));

        myLandscapeOwner = (TextView) view.findViewById(R.id.landscape_owner);
        myLandscapeOwner.setHint("Landscape author");

        SwitchCompat agrBox = (SwitchCompat) view.findViewById(R.id.landscape_legal_note_switch);
        agrBox.setText(RsLocale.get("I give my permission to include this landscape inside YoWindow collection"));

        // The title field is filled from the photo data already in the shared holder when the view
        // is created.
        presetText(getSeDataHolder().getPhotoData().landscapeInfo);

    }

    /**
     * The title view is cast to EditText. An existing name is filled in and gets the cursor; an
     * empty name instead focuses the field and brings up the keyboard.
     */
    private void presetText(LandscapeInfo landscapeInfo) {
        if(!TextUtils.isEmpty(landscapeInfo.getName())) {
            myLandscapeTitle.setText(landscapeInfo.getName());
            FieldUtils.setCursor((EditText) myLandscapeTitle);
        }
        else {
            FieldUtils.setCursorAndShowKeyboard((EditText) myLandscapeTitle);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.landscape_preference_fragment, container, false);
    }

    /**
     * Forward always reports the item handled; a failed validation has already marked the title
     * field, so the exception is dropped.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.forward) {
            try {
                save();
            } catch (ValidationException e) {
            }
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onComplete() {
        getOnAcceptListener().onAccept(5);
    }

    /**
     * Validation runs before the preview is built. With an existing file, saving waits for the
     * dialog's OK; cancel or dismissal saves nothing, and with no activity no dialog appears and
     * nothing is saved.
     */
    private void save() throws ValidationException {
        if (!validateLandscapeInfo(getSeDataHolder().getPhotoData().landscapeInfo)) throw new ValidationException();
        final PhotoData photoData = getSeDataHolder().getPhotoData();
        photoData.preview = ImageProcessing.createThumbnail(photoData, getResources().getDimensionPixelSize(R.dimen.preview_gallery_size));
        if (getSeDataHolder().getPhotoIo().landscapeFileExists(photoData)) {
            FragmentActivity activity = getActivity();
            if (activity != null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(RsLocale.get("Saving"));
                builder.setMessage(RsLocale.get("File already exists. Replace?"));
                // The dialog's anonymous listener needs this fragment as PhotoIO's completion
                // listener, so it is kept under a separate name.
                final SkyEraserPreferenceFragment listener = this;
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getSeDataHolder().getPhotoIo().saveLandscape(getActivity(), photoData, listener);
                    }
                });
                builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.setCancelable(true);
                builder.show();
            }
        } else {
            getSeDataHolder().getPhotoIo().saveLandscape(getActivity(), photoData, this);
        }
    }

    /**
     * Fails without a landscape id. Otherwise the typed title is written into landscapeInfo even
     * when it is empty, and an empty title gets an error and takes focus.
     */
    private boolean validateLandscapeInfo(LandscapeInfo landscapeInfo) {
        boolean valid = false;
        if (!TextUtils.isEmpty(landscapeInfo.getId())) {
            String landscapeTitle = myLandscapeTitle.getText().toString();
            landscapeInfo.setName(landscapeTitle);
            if (TextUtils.isEmpty(landscapeTitle)) {
                myLandscapeTitle.setError(RsLocale.get("Title"));
                myLandscapeTitle.requestFocusFromTouch();
            } else {
                valid = true;
            }
        }
        return valid;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Only signals a failed validation from save to onOptionsItemSelected; it carries no message.
     */
    private static class ValidationException extends Exception {
    }

    @Override
    protected String getTitle() {
        return RsLocale.get("Save");
    }
}
