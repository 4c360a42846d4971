/*
 * Runs the sky-erasing step of the photo editor: a DrawingView edits the photo's mask while a
 * bottom bar swaps between three button scenes (eraser, magic wand, wand results) through
 * showScene. The pen, eraser and smart eraser buttons only change the brush type; the wand button
 * starts an ActionMode, whose lifecycle callbacks and the DrawingView area-mode callbacks move
 * between the wand scenes and back to the eraser scene. The ColorKiller, created once the view
 * exists, is shared with the DrawingView callback and the threshold seek bar, so threshold changes
 * rerun the color kill. The forward menu item writes the edited mask and photo back into the
 * shared photo data before accepting.
 */
package yo.skyeraser.ui.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.NumberPicker;
import android.widget.Toast;

import java.io.IOException;
import java.lang.ref.WeakReference;

import rs.lib.locale.RsLocale;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.skyeraser.R;
import yo.skyeraser.activity.PreviewActivity;
import yo.skyeraser.core.ColorsView;
import yo.skyeraser.core.DrawingView;
import yo.skyeraser.core.PhotoData;
import yo.skyeraser.cv.ColorKiller;
import yo.skyeraser.model.PhotoManager;
import yo.skyeraser.ui.callback.ColorKillerCallback;
import yo.skyeraser.ui.view.ThresholdSeekBar;
import yo.skyeraser.utils.Logger;

/**
 * Serves as its own ActionMode callback, HSV number picker listener, drawing-edit listener and
 * threshold listener, so each of those events lands in the matching method below.
 */
public class SkyEraserFragment extends SkyEraserBaseFragment implements ActionMode.Callback, NumberPicker.OnValueChangeListener, DrawingView.OnEditEventListener, ThresholdSeekBar.OnThresholdChangeListener {

    /**
     * Field-level suppression keeps the inspection from asking for TAG to be turned into a local.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final static String TAG = SkyEraserFragment.class.getCanonicalName();

    public static final String PREVIEW_TAG = "preview";
    private ColorKiller myColorKiller;
    private DrawingView myDrawingView;
    private ViewGroup myBottomBarView;
    private ViewGroup myAdditionalBottomBar;
    private ActionMode myActionMode;
    private BottomBarViewHolder myBottomBarViewHolder;
    private int oldBitmapGenId;
    private final static String LOG_TAG = "SkyEraserFragment";

    /**
     * Scene ids accepted by showScene; myCurentSceneId holds one of these, or -1 when no scene has
     * been built for the current view.
     */
    private static final int SCENE_ERASER = 1;
    private static final int SCENE_MAGIC_WAND = 2;
    private static final int SCENE_MAGIC_WAND_RESULTS = 3;

    /**
     * Checked type declared by toPreviewActivity; the preview button handler catches it together
     * with IOException and shows a toast instead.
     */
    private class NavigationException extends Exception {
        public NavigationException(String detailMessage) {
            super(detailMessage);
        }
    }

    public SkyEraserFragment() {
    }

    /**
     * Caches the selectable buttons of whichever bar layout is currently inflated, so it is
     * rebuilt each time a scene re-inflates the bar. Fields stay null for views the current layout
     * lacks; the wand layouts, for example, are only set up with undo and the threshold seek bar.
     */
    private class BottomBarViewHolder {
        private final View pen;
        private final View eraser;
        private final View undo;
        private final View wand;
        private final View preview;
        private final View wandThreshold;
        private final View smartEraser;

        BottomBarViewHolder(View parent) {
            pen = parent.findViewById(R.id.penButton);
            eraser = parent.findViewById(R.id.eraserButton);
            undo = parent.findViewById(R.id.undoButton);
            wand = parent.findViewById(R.id.colorKillerButton);
            preview = parent.findViewById(R.id.previewButton);
            wandThreshold = parent.findViewById(R.id.magic_threshold_seek_bar);
            smartEraser = parent.findViewById(R.id.smartEraserButton);
        }

        /**
         * Marks only the view whose id equals id as selected and clears the other three, giving
         * radio-button behaviour; undo and preview never take part.
         */
        public void setSelected(int id) {
            selectInternal(pen, id);
            selectInternal(eraser, id);
            selectInternal(wand, id);
            selectInternal(smartEraser, id);
        }

        /**
         * The null check lets the same holder work with bar layouts that leave some of these
         * buttons out.
         */
        private void selectInternal(View v, int id) {
            if (v != null) v.setSelected(v.getId() == id);
        }
    }

    /**
     * Brush-tool listener: applies the tool first, then updates the highlighted button.
     */
    private View.OnClickListener myOnDrawButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            changeButtonsById(v.getId());
            // isInColorKillerAreaState is checked after changeButtonsById, so it reflects the
            // state after the click has been handled.
            if (!myDrawingView.isInColorKillerAreaState()) {
                //don't toggle the buttons while the drawing view is in the color killer area state
                myBottomBarViewHolder.setSelected(v.getId());
            }
        }
    };


    /**
     * Non-selecting actions: undo goes to the DrawingView; preview opens PreviewActivity, and any
     * failure is printed and reported with a toast instead of leaving the fragment.
     */
    private View.OnClickListener myOnControlButtonsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id  = v.getId();
            if (id == R.id.undoButton) {
                myDrawingView.undo();
            } else if (id == R.id.previewButton) {
                try {
                    toPreviewActivity();
                } catch (NavigationException | IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getActivity(), "Preview unavailable", Toast.LENGTH_SHORT).show();
                }
            }

        }
    };
    /**
     * Starts out empty; previewBitmapChanged compares against it and replaces it.
     */
    private WeakReference<Bitmap> myPreviewBitmap = new WeakReference<>(null);
    /**
     * -1 matches no scene id, so the first showScene call always builds a bar.
     */
    private int myCurentSceneId = -1;

    /**
     * The photo, default mask and horizon level go into the DrawingView before the base class
     * handles the loaded data.
     */
    @Override
    public void onPhotoDataLoaded(PhotoData pData) {
        myDrawingView.setPhoto(pData.photo);
        myDrawingView.setDefaultMask(pData.mask);
        myDrawingView.setHorizonLevel(pData.landscapeInfo.getHorizonLevel());
        super.onPhotoDataLoaded(pData);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        DrawingView drawingView = (DrawingView) view.findViewById(R.id.drawing);
        // The ColorKiller is built with the DrawingView's mask color, and it must exist before
        // setCallbacks, which passes it into the ColorKillerCallback.
        myColorKiller = new ColorKiller(drawingView.getMaskColor());
        drawingView.setContext(getActivity());
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        drawingView.setScreenHeight(display.getHeight());
        drawingView.setScreenWidth(display.getWidth());
        drawingView.setColorsView((ColorsView) view.findViewById(R.id.colorsView));
        drawingView.setBrushType(DrawingView.BrushType.PEN);
        myDrawingView = drawingView;
        myBottomBarView = (ViewGroup) view.findViewById(R.id.sky_eraser_bottom_bar);
        setCallbacks(drawingView);
        myAdditionalBottomBar = (ViewGroup) view.findViewById(R.id.additional_bottom_bar_section);
        // The eraser buttons are inflated before measuring, so the measured height covers the real
        // bar contents.
        showScene(SCENE_ERASER);
        // A 0 spec is MeasureSpec.UNSPECIFIED in both directions, so getMeasuredHeight gives the
        // bar's natural height even though layout has not run yet.
        myBottomBarView.measure(0, 0);
        myDrawingView.setBottomBarHeight(myBottomBarView.getMeasuredHeight());
        TypedValue tv = new TypedValue();
        // Only when the theme defines actionBarSize is the height converted to pixels and passed
        // on; for example 56dp at density 3.0 gives 168px.
        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            myDrawingView.setActionBarHeight(actionBarHeight);
        }
    }

    /**
     * Rebuilds the bar only when the scene actually changes; repeated requests for the current
     * scene are ignored, which keeps a redundant area-mode callback from re-inflating the bar.
     */
    private void showScene(int sceneId) {
        Logger.v(LOG_TAG, "showScene: sceneId=%d, currentSceneId=%d", sceneId, myCurentSceneId);
        if (myCurentSceneId != sceneId) {
            switch (sceneId) {
                case SCENE_ERASER:
                    hideAdditionalBottomBar();
                    showEraserScene();
                    break;
                case SCENE_MAGIC_WAND:
                    hideAdditionalBottomBar();
                    showMagicWandScene();
                    break;
                // Unlike the other two scenes, entering the results scene leaves the additional
                // bottom bar as it is.
                case SCENE_MAGIC_WAND_RESULTS:
                    showMagicWandResultScene();
                    break;
            }
            // Recorded even for an id outside the three cases, in which case the bar is left
            // unchanged.
            myCurentSceneId = sceneId;
        }
    }

    /**
     * when scene changes previous bottom bar views should be substituted by new ones.
     * This method is aimed to substitute them
     */
    private void showEraserScene() {
        // Both the activity and the fragment's view must exist; otherwise nothing is inflated and
        // the old bar contents stay.
        FragmentActivity parent = getActivity();
        if (parent != null) {
            ViewGroup parentView = (ViewGroup) getView();
            if (parentView != null) {
                LayoutInflater inflater = LayoutInflater.from(parent);
                myBottomBarView.removeAllViews();
                inflater.inflate(R.layout.eraser_main_bottom_bar_items, myBottomBarView, true);
                myBottomBarViewHolder = new BottomBarViewHolder(myBottomBarView);
                // Pen is highlighted to match the PEN brush set in onViewCreated and
                // onDestroyActionMode.
                myBottomBarViewHolder.setSelected(R.id.penButton);
                //setup
                myBottomBarView.findViewById(R.id.penButton).setOnClickListener(myOnDrawButtonsClickListener);
                myBottomBarView.findViewById(R.id.eraserButton).setOnClickListener(myOnDrawButtonsClickListener);
                myBottomBarView.findViewById(R.id.smartEraserButton).setOnClickListener(myOnDrawButtonsClickListener);
                myBottomBarView.findViewById(R.id.colorKillerButton).setOnClickListener(myOnDrawButtonsClickListener);
                myBottomBarView.findViewById(R.id.undoButton).setOnClickListener(myOnControlButtonsClickListener);
                myBottomBarView.findViewById(R.id.previewButton).setOnClickListener(myOnControlButtonsClickListener);
            }
        }
    }

    /**
     * Stores the new composite threshold and then has the DrawingView rerun the color kill, so the
     * shown selection follows the slider.
     */
    @Override
    public void onThresholdChanged(int value) {
        Logger.v(LOG_TAG, "onThresholdChanged: value=%d", value);
        myColorKiller.setCompositeThreshold(value);
        myDrawingView.restartColorKill();
    }

    /**
     * Bar for after an area is picked: undo plus a threshold seek bar started at the ColorKiller's
     * current composite threshold.
     */
    private void showMagicWandResultScene() {
        FragmentActivity parent = getActivity();
        if (parent != null) {
            ViewGroup parentView = (ViewGroup) getView();
            if (parentView != null) {
                LayoutInflater inflater = LayoutInflater.from(parent);
                myBottomBarView.removeAllViews();
                inflater.inflate(R.layout.eraser_magic_wand_results_bottom_bar_items, myBottomBarView, true);
                myBottomBarViewHolder = new BottomBarViewHolder(myBottomBarView);

                //setup
                myBottomBarView.findViewById(R.id.undoButton).setOnClickListener(myOnControlButtonsClickListener);
                ThresholdSeekBar thresholdSeekBar = (ThresholdSeekBar) myBottomBarView.findViewById(R.id.magic_threshold_seek_bar);
                thresholdSeekBar.setValue(myColorKiller.getCompositeThreshold());
                // The listener is attached after setValue.
                thresholdSeekBar.setThresholdChangeListener(this);
            }
        }
    }

    /**
     * when scene changes previous bottom bar views should be substituted by new ones.
     * This method is aimed to substitute them
     */
    private void showMagicWandScene() {
        FragmentActivity parent = getActivity();
        if (parent != null) {
            ViewGroup parentView = (ViewGroup) getView();
            if (parentView != null) {
                LayoutInflater inflater = LayoutInflater.from(parent);
                myBottomBarView.removeAllViews();
                inflater.inflate(R.layout.eraser_magic_wand_bottom_bar_items, myBottomBarView, true);
                myBottomBarViewHolder = new BottomBarViewHolder(myBottomBarView);

                //setup
                myBottomBarView.findViewById(R.id.undoButton).setOnClickListener(myOnControlButtonsClickListener);
            }
        }
    }

    /**
     * Back is always consumed here: the warning is shown, and back handling goes no further than
     * this fragment.
     */
    @Override
    public boolean handleBackPressed() {
        showBackWarning();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // Forward copies the release mask and current photo into the shared photo data before
        // passing 3 to the accept listener, so later steps read the edited results.
        if (item.getItemId() == R.id.forward) {
            getSeDataHolder().getPhotoData().mask = myDrawingView.getReleaseMask();
            getSeDataHolder().getPhotoData().photo = myDrawingView.getPhoto();
            getOnAcceptListener().onAccept(3);
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so the forward item reaches onOptionsItemSelected.
        setHasOptionsMenu(true);
    }

    private void setCallbacks(final DrawingView drawingView) {
        // The ColorKillerCallback receives the same ColorKiller that onThresholdChanged and
        // onValueChange modify.
        drawingView.setColorKillerCallback(new ColorKillerCallback(myColorKiller, drawingView));
        drawingView.setColorKillerUiCallback(new DrawingView.Callback() {
            @Override
            public void onSelectAreaModeEnabled() {
                if (myActionMode != null) {
                    myActionMode.setTitle(RsLocale.get("Erase the sky now"));
                    myActionMode.invalidate();
                    // Once an area is selected, the bar switches to the threshold scene and the
                    // title asks the user to erase.
                    showScene(SCENE_MAGIC_WAND_RESULTS);
                }
            }

            @Override
            public void onSelectAreaModeDisabled() {
                if (myActionMode != null) {
                    myActionMode.setTitle(RsLocale.get("Select the sky area"));
                    myActionMode.invalidate();
                    showScene(SCENE_MAGIC_WAND);
                }
            }

            @Override
            public void onColorKillStarted() {
                showProgressDialog();
            }

            @Override
            public void onColorKillFinished() {
                hideProgressDialog();
            }
        });
    }

    /**
     * Clearing myCurentSceneId lets showScene(SCENE_ERASER) in the next onViewCreated build a new
     * bar instead of skipping it as the current scene.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        myDrawingView = null;
        myColorKiller = null;
        myCurentSceneId = -1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sky_eraser_fragment, container, false);
        return view;
    }

    @Override
    protected String getTitle() {
        return RsLocale.get("Remove the sky");
    }

    private boolean isAdditionalBottomBarShown() {
        return myAdditionalBottomBar.getVisibility() == View.VISIBLE;
    }

    /**
     * Unregisters itself first, so the extra bar hides only on the first edit after it was armed.
     */
    @Override
    public void onDrawingEdit() {
        myDrawingView.setOnEditEventListener(null);
        hideAdditionalBottomBar();
    }

    /**
     * Does nothing unless the extra bar is visible. The bar is animated out, and its views are
     * cleared only when the animation ends; the button id stored under bottom_bar_item_id is
     * deselected; and this fragment is registered again as the edit listener.
     */
    private void hideAdditionalBottomBar() {
        FragmentActivity activity = getActivity();
        if (activity != null && myAdditionalBottomBar.getVisibility() == View.VISIBLE) {
            Animation animTopBottom = AnimationUtils.loadAnimation(activity, R.anim.up_bottom_animation);
            animTopBottom.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    myAdditionalBottomBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    myAdditionalBottomBar.setVisibility(View.GONE);
                    myAdditionalBottomBar.removeAllViews();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            myAdditionalBottomBar.startAnimation(animTopBottom);
            //un-toggle buttons
            Object tag = myAdditionalBottomBar.getTag(R.id.bottom_bar_item_id);
            if (tag instanceof Integer) {
                Integer wandButtonId = (Integer) tag;
                View wandButton = myBottomBarView.findViewById(wandButtonId);
                if (wandButton != null) wandButton.setSelected(false);
            }
            myDrawingView.setOnEditEventListener(this);
        }

    }

    private void showAdditionalBottomBar(ViewGroup rootView) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            myAdditionalBottomBar.removeAllViews();
            myAdditionalBottomBar.addView(rootView);
            Animation animTopBottom = AnimationUtils.loadAnimation(activity, yo.lib.R.anim.radar_botton_up_animation);
            animTopBottom.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    myAdditionalBottomBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    myAdditionalBottomBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            myAdditionalBottomBar.startAnimation(animTopBottom);
            //hide the bar again on the next drawing edit
            myDrawingView.setOnEditEventListener(this);
        }
    }

    /**
     * The release photo is handed to PhotoManager under PREVIEW_TAG, the same tag put into the
     * intent along with the horizon level. An IOException from that step stops startActivity from
     * running.
     */
    private void toPreviewActivity() throws NavigationException, IOException {
        LandscapeInfo landscapeInfo = getSeDataHolder().getPhotoData().landscapeInfo;
        int horizon = landscapeInfo.getHorizonLevel();
        Intent previewActivityIntent = PreviewActivity.newIntent(getActivity(), horizon, PREVIEW_TAG);
        PhotoManager.keepBitmap(getActivity(), myDrawingView.getReleasePhoto(), PREVIEW_TAG);
        startActivity(previewActivityIntent);
    }

    /**
     * Reports a change when there is no remembered bitmap, the instance differs, or its generation
     * id has moved on since the last call; each reported change stores the new bitmap and
     * generation id.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    private boolean previewBitmapChanged() {
        Bitmap old = myPreviewBitmap.get();
        Bitmap current = myDrawingView.getReleasePhoto();
        boolean result;
        if (old != null && old == current && oldBitmapGenId == current.getGenerationId()) {
            result = false;
        } else {
            oldBitmapGenId = current.getGenerationId();
            myPreviewBitmap = new WeakReference<>(current);
            result = true;
        }
        return result;
    }

    private void changeButtonsById(int btnViewId) {
        if (btnViewId == R.id.penButton) {
            myDrawingView.setBrushType(DrawingView.BrushType.PEN);
        } else if (btnViewId == R.id.eraserButton) {
            myDrawingView.setBrushType(DrawingView.BrushType.ERASER);
        } else if (btnViewId == R.id.colorKillerButton) {
            // Opens the wand action mode only once; while myActionMode is set, further wand clicks
            // do nothing.
            if (getActivity() != null && myActionMode == null) {
                startColorKillerMode();
            }
        } else if (btnViewId == R.id.smartEraserButton) {
            myDrawingView.setBrushType(DrawingView.BrushType.SMART_ERASER);
        }
    }

    private void startColorKillerMode() {
        Activity activity = getActivity();
        if (activity != null) {
            // startActionMode calls onCreateActionMode with this fragment as the callback; the
            // returned mode is kept so area-mode callbacks can update its title.
            myActionMode = activity.startActionMode(this);
        }
    }

    /**
     * Switches the brush to the color killer and the bar to the wand scene, then adds the accept
     * item.
     */
    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        myDrawingView.setBrushType(DrawingView.BrushType.COLOR_KILLER);
        showScene(SCENE_MAGIC_WAND);
        MenuInflater inflater = mode.getMenuInflater();
        inflater.inflate(R.menu.sky_eraser_action_mode, menu);
        mode.setTitle(RsLocale.get("Select the sky area"));
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        // Returning false tells the framework the menu was not changed, even after invalidate is
        // called.
        return false;
    }

    /**
     * Accept needs area state plus a selected sky; then the kill is committed and finish triggers
     * onDestroyActionMode. With an area but no sky it shows a hint and still reports the click
     * handled; outside area state it shows a hint and returns false.
     */
    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        boolean result = false;
        if (item.getItemId() == R.id.accept) {
            if (myDrawingView.isInColorKillerAreaState()) {
                if (myDrawingView.isSkySelected()) {
                    myDrawingView.commitColorKill();
                    mode.finish();
                } else {
                    Toast.makeText(getActivity(), "А теперь проведите пальцем по небу", Toast.LENGTH_SHORT).show();
                }
                result = true;
            } else {
                Toast.makeText(getActivity(), RsLocale.get("You need to select the sky"), Toast.LENGTH_SHORT).show();
            }
        }
        return result;
    }

    /**
     * Runs for both accept and dismissal: clears the mode reference so the wand button works
     * again, leaves color killer mode, and returns to the pen brush and eraser scene.
     */
    @Override
    public void onDestroyActionMode(ActionMode mode) {
        myActionMode = null;
        myDrawingView.disableColorKillerMode();
        myDrawingView.setBrushType(DrawingView.BrushType.PEN);
        showScene(SCENE_ERASER);
    }

    private void showThresholdValues() {
        Toast.makeText(getActivity(), String.format(
                        "H: %2f S: %2f V: %2f", myColorKiller.getHue(), myColorKiller.getSaturation(), myColorKiller.getValue()),
                Toast.LENGTH_SHORT).show();
    }

    /**
     * Picker ids choose the HSV component; saturation is scaled down from a whole number, so 45
     * becomes 0.45, while hue and value pass through unchanged.
     */
    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        int id = picker.getId();
        if (id == R.id.hue) {
            myColorKiller.setHue(newVal);
        } else if (id == R.id.saturation) {
            myColorKiller.setSaturation(newVal / 100f);
        } else if (id == R.id.value) {
            myColorKiller.setValue(newVal);
        }
    }
}
