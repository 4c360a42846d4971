/*
 * Horizon step of the editor: inflates a layout with a HorizonView, hands each loaded PhotoData to
 * that view, and on the forward item passes 2 to the accept listener. Photo loading, the progress
 * dialog and the title come from the base fragment.
 */
package yo.skyeraser.ui.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import rs.lib.locale.RsLocale;

import yo.skyeraser.R;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.model.PhotoDataConsumer;
import yo.skyeraser.ui.view.HorizonView;

public class CutHorizonFragment extends SkyEraserBaseFragment implements PhotoDataConsumer {
    private HorizonView myHorizonView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cut_horizon_fragment, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == R.id.forward) {
            // The crop step passes 1; this step passes 2.
            getOnAcceptListener().onAccept(2);
        } else {
            result = false;
        }
        return result;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myHorizonView = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Assigned before super.onViewCreated, which starts the photo request or posts delivery
        // that ends in onPhotoDataLoaded; that method uses this field.
        myHorizonView = (HorizonView) view.findViewById(R.id.horizon_image_view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    protected String getTitle() {
        return RsLocale.get("Horizon level");
    }

    @Override
    public void onPhotoDataLoaded(PhotoData photoData) {
        super.onPhotoDataLoaded(photoData);
        myHorizonView.setPhotoData(photoData);
    }
}
