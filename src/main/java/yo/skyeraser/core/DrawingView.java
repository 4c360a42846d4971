/*
 * A custom Android view that shows a photo under a pan and zoom matrix and lets the user paint a
 * mask over it, mark colours to remove, or pick a spot for a colour eraser. Each touch is mapped
 * through the inverted draw matrix into padded photo space. Finished strokes go to the UndoHolder,
 * or to the ColorKillerHolder in area state, and the photo, mask and fade layers are composited
 * into a photo-sized editor cache that onDraw blits through a screen-sized buffer. Colour kill
 * runs as a chain of messages passed between a worker HandlerThread and a UI handler, both handled
 * in handleMessage. setPhoto sizes every buffer from the screen size, so the screen setters must
 * run first, and onTouchEvent and onDraw do nothing until a photo is set.
 */
package yo.skyeraser.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.view.MotionEventCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import yo.skyeraser.OnColorKillListener;
import yo.skyeraser.core.model.ColorKillerHolder;
import yo.skyeraser.core.model.UndoHolder;
import yo.skyeraser.core.model.UndoHolderImplNew;
import yo.skyeraser.cv.ImageProcessing;
import yo.skyeraser.cv.SkyColorEraser;
import yo.skyeraser.drawable.ColorMarkerPathDrawable;
import yo.skyeraser.drawable.MagnifyGlassDrawable;
import yo.skyeraser.utils.Logger;

/**
 * Contains canvas & bitmap to edit your image. Used to cut out unnecessary things from your image.
 */
public class DrawingView extends View implements Handler.Callback {
    // region themes
    private static final int PEN_BRUSH_COLOR = 0xFFFF0000;

    /**
     * ARGB colours that setBrushType gives to myDrawPaint. myMaskPaint receives its own colour
     * separately, and the holders store both paints together.
     */
    private static final int SKY_BRUSH_COLOR = 0x800000FF;
    private static final int LAND_BRUSH_COLOR = 0x8000FF00;
    private static final int PROBLEM_ZONE_BRUSH_COLOR = 0x40FFFF00;
    /**
     * Fully transparent. Because myDrawPaint uses SRC transfer mode, an eraser stroke writes
     * transparent pixels into the mask buffer instead of blending nothing over them.
     */
    private static final int ERASER_BRUSH_COLOR = 0x00000000;
    private static final int SMART_ERASER_BRUSH_COLOR = 0xFFFF0000;
    /**
     * Stroke widths in density-independent units. onTouchEvent multiplies them by display density
     * and divides by myScaleFactor, so a stroke keeps roughly the same on-screen thickness at any
     * zoom.
     */
    private static final float PEN_STROKE_WIDTH = 50.0F;
    private static final float PZ_STROKE_WIDTH = 70.0F;

    /**
     * Passed to ImageProcessing.grayOut together with PEN_BRUSH_COLOR in initFadeBmp to build the
     * area-mode fade overlay.
     */
    private static final int FADE_COLOR = 0xE0000000;
    private static final float COLOR_PICKER_STROKE_WIDTH = 5;

    // endregion
    public static final int RED_CANVAS_ALPHA = 0xB4;
    private static final String LOG_TAG = "CUT_PIXEL";
    /**
     * Bounds on myScaleFactor. ScaleListener.onScale drops any pinch step whose product would
     * leave this range.
     */
    private static final float MAX_SCALE_FACTOR = 100.0F;
    private static final float MIN_SCALE_FACTOR = 0.3F;
    private static final int UNDO_HOLDER_CAPACITY = 20;
    ///////////////////////////////////////////////////////////////////////////
    // mask
    ///////////////////////////////////////////////////////////////////////////
    private static final int KERNEL_SIZE = 3;
    private static final double SIGMA = 0;
    // cache
    public UndoHolder undoHolder;
    ///////////////////////////////////////////////////////////////////////////
    // messages
    ///////////////////////////////////////////////////////////////////////////
    private static final int MSG_GET_COLORS_TO_KILL = 1;
    /**
     * Colour kill message chain: 1 on the worker, then 2 on the UI handler, then 3 on the worker,
     * then 4 on the UI handler. MSG_RESTART_COLOR_KILL runs on the worker and re-enters the chain
     * at 2 with the colours kept from the last run.
     */
    private static final int MSG_PRE_COLOR_KILL = 2;
    private static final int MSG_KILL_COLORS = 3;
    private static final int MSG_POST_COLOR_KILL = 4;
    private static final int MSG_RESTART_COLOR_KILL = 5;
    /**
     * Shared with handleDragGesture, which reads and writes its last-focus fields, so a two-finger
     * drag and a pinch both pan relative to the same remembered focus point.
     */
    private final ScaleListener myScaleListener;
    /**
     * Bitmap being edited. getColorsToKill reads its pixels, buildEditorCache draws it as the base
     * layer, and the colour eraser receives it.
     */
    private Bitmap myPhoto;
    /**
     * Starts as the fit scale chosen in setPhoto and is multiplied by each accepted pinch step.
     * Drags change the matrix but not this value.
     */
    private float myScaleFactor = 1.0f;
    /**
     * Offset of the photo's top-left corner inside the screen-sized padded space, with the photo
     * centred. For example, a screen 1080 wide and a photo 2000 wide give a padding of -460, so it
     * can be negative.
     */
    private int myPaddingY;
    private int myPaddingX;
    private int myPhotoHeight = 0;
    private int myPhotoWidth = 0;
    /**
     * Set through setScreenWidth and setScreenHeight. setPhoto uses them to size the screen
     * buffer, the padding and the scale, so they must be non-zero before it runs.
     */
    private int myScreenWidth;
    private int myScreenHeight;
    /**
     * Same stroke geometry as myDrawPaint but a separate colour. Its width is set together with
     * myDrawPaint on each ACTION_DOWN, and both paints are handed to the holders when a stroke is
     * saved.
     */
    private Paint myMaskPaint;
    /**
     * Paint for canvas!
     */
    private Paint myDrawPaint;
    /**
     * Draw Path
     */
    private Path myDrawPath;

    /**
     * Non-null only from an ACTION_DOWN in the pixel-pick or colour-eraser state until the touch
     * ends or is cancelled.
     */
    private MagnifyGlassDrawable myMagnifyGlassDrawable;

    private GestureDetector myMoveGestureDetector;
    /**
     * To save old x in ActionMove
     */
    private int myPrevMoveX = 0;
    /**
     * Scratch matrix rebuilt on every drag step and then post-concatenated onto myDrawMatrix.
     */
    private Matrix myDragMatrix = new Matrix();
    /**
     * Dithered paint for the photo. switchPreviewMode toggles its anti-aliasing, and onDraw sets
     * an ambient-light colour filter on it only in preview.
     */
    private Paint myCanvasPhotoPaint;
    /**
     * Clip rectangle for drawing red paths; Note, used only for optimization.
     */
    @NonNull
    private RectF myPathClipRect = new RectF();

    /**
     * Collects the points of a colour-pick touch. At ACTION_UP it is handed to the worker thread
     * and this field is nulled, so the UI no longer touches the instance the worker reads.
     */
    private ColorMarkerPathDrawable myMarkerColorMarkerPathDrawable;
    /**
     * Photo-sized layer that the marker draws into each frame, at the padding offset. It is
     * cleared on every new pick ACTION_DOWN.
     */
    private Bitmap myMarkerDrawBuffer;
    private Canvas myMarkerDrawBufferCanvas;
    private Paint myMarkerDrawPaint;
    private ColorKillerHint myColorKillerHint;
    /**
     * True from a pick ACTION_DOWN until onStartColorKill ends the hint or a drag begins.
     */
    private boolean myShowColorKillerHint = false;

    /**
     * For mask view
     */
    private Bitmap myRedDrawBuffer = null;
    /**
     * myRedDrawBuffer is the photo-sized mask in photo pixel coordinates. It is rebuilt from the
     * holder whenever no stroke is in progress, and the current SIMPLE_EDIT stroke is drawn
     * straight into it.
     */
    private Canvas myRedDrawBufferCanvas = null;
    private Paint myRedCanvasPathPaint;
    /**
     * Built lazily by onDraw in preview mode. It is dropped whenever a non-preview frame draws and
     * in setPhoto.
     */
    private Bitmap myCachedPreviewPhoto = null; // cached blurred preview photo
    private boolean myIsPreviewModeOn = false;

    /**
     * For color killer mode
     */
    private Paint myPzCanvasPathPaint;
    /**
     * Grey overlay built by initFadeBmp and drawn over the editor cache only in COLOR_KILL_AREA.
     */
    private Bitmap myFadeBmp;

    private boolean hasPhoto = false;
    private boolean isInit = false;
    /**
     * Screen centre in view coordinates. adjustPhoto swaps its x and y on each call.
     */
    private float[] myScreenCenter;
    /**
     * Gesture state: END allows drawing; DRAG and SCALE block it; PRE_END waits for the final
     * ACTION_UP before returning to END.
     */
    private MotionType myMotionType = MotionType.END;
    // matrixes
    private Matrix myDrawMatrix = new Matrix();
    /**
     * myDrawMatrix maps padded photo space to the screen. Every change to it is followed by invert
     * into myInvertedDrawMatrix, which onTouchEvent relies on to map touches back.
     */
    private Matrix myInvertedDrawMatrix = new Matrix();
    // horizon
    private boolean myIsInHorizonMode = false;
    /**
     * True only while the HORIZON brush is selected. Touches then set myHorizonLevel instead of
     * drawing.
     */
    private Paint myHorizonPaint;
    private int myActionBarHeight;
    private int myBottomBarHeight;
    private float[] myGlobalFocusPoint = null;
    /**
     * Drives touch routing, what onDraw and buildEditorCache add to the picture, and where a
     * finished stroke is saved.
     */
    private State myState = State.SIMPLE_EDIT;
    private State myPreviousState = myState;
    private OnColorKillListener myColorKillerCallback;
    private Callback myOnColorKillUiCallback;
    /**
     * Used as the multiply colour of a LightingColorFilter over the blurred photo in preview mode.
     */
    private int myAmbientLight;
    /**
     * Horizon row in photo pixels, clamped by onTouchEvent to the range 0 through photo height
     * minus one.
     */
    private int myHorizonLevel;
    private HorizonChangeCallback myHorizonChangeCallback;
    /**
     * Created at the view centre on the first measure after a photo exists, then used by onMeasure
     * to shift the matrix when the view size changes.
     */
    private Point myFocusPoint;
    /**
     * new Handler(this) binds to the looper of the thread that constructs the view. The worker
     * handler runs on its own HandlerThread, and both dispatch to handleMessage.
     */
    private Handler myUIHandler;
    private Handler myWorkerHandler;
    /**
     * Stroke history for COLOR_KILL_AREA, separate from undoHolder. It is initialised by
     * turnIntoColorKillerMode and recycled by disableColorKillerMode.
     */
    private ColorKillerHolder myColorKillerHolder = new ColorKillerHolder();
    private boolean myIsColorKillerMode;
    /**
     * Created on the worker thread when a pick yields colours. It stores those colours for
     * restartColorKill and carries the in-progress flag that blocks overlapping restarts.
     */
    private ColorKillerContext myColorKillerContext;
    private boolean myIsInPzMode;
    private View.OnClickListener myCutoutCallback;
    private SkyColorEraser mySkyColorEraser;
    /**
     * Set on the eraser's ACTION_DOWN and cleared by ACTION_UP or cancelDrawing. The eraser
     * therefore runs only when the down and up of one touch arrive with no gesture in between.
     */
    private boolean mySkyColorEraserWorking = false;
    private OnEditEventListener myEditEventListener;
    /**
     * Supplied through setContext rather than taken from the constructor. onTouchEvent reads
     * display density from it and undo builds its dialog with it, so it must be set before touches
     * arrive.
     */
    private Context context;
    private ScaleGestureDetector myScaleDetector;
    private ColorsView myColorsView;
    private BrushType myBrushType;
    /**
     * Screen-sized off-screen target. onDraw renders everything here under the draw matrix and
     * then copies it to the real canvas, and the magnifier uses it as its shader source.
     */
    private Bitmap myScreenBufferBitmap;
    private Canvas myScreenBufferCanvas;
    private Paint myScreenBufferBitmapPaint;
    /**
     * Photo-sized composite of the photo, the tinted mask and, in area state, the fade layer.
     * onDraw draws it at the padding offset.
     */
    private Bitmap myEditorCache;
    private Canvas myEditorCacheCanvas;


    public DrawingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The three-argument constructor creates the paints, the scale detector and both handlers.
     */
    public DrawingView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupPaints();
        myScaleListener = new ScaleListener();
        myScaleDetector = new ScaleGestureDetector(context, myScaleListener);

        // A dedicated worker thread per view. onDetachedFromWindow quits its looper.
        HandlerThread handlerThread = new HandlerThread("DrawingView worker handler thread");
        handlerThread.start();
        myWorkerHandler = new Handler(handlerThread.getLooper(), this);
        myUIHandler = new Handler(this);
    }

    /**
     * Creates the paths and paints. It ends with setBrushType(PEN), so the pen colours are in
     * place before any touch.
     */
    private void setupPaints() {
        myDrawPath = new Path();
        // used to draw with user selected brush
        myDrawPaint = new Paint();
        myDrawPaint.setStyle(Paint.Style.STROKE);
        myDrawPaint.setStrokeJoin(Paint.Join.ROUND);
        myDrawPaint.setStrokeCap(Paint.Cap.ROUND);
        // SRC mode makes a stroke replace mask pixels outright, which lets the transparent eraser
        // colour clear them.
        myDrawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

        // mask paint
        myMaskPaint = new Paint();
        myMaskPaint.setStyle(Paint.Style.STROKE);
        myMaskPaint.setStrokeJoin(Paint.Join.ROUND);
        myMaskPaint.setStrokeCap(Paint.Cap.ROUND);
        // Runs in the constructor, so state stays SIMPLE_EDIT and only the paint colours and brush
        // type are set.
        setBrushType(BrushType.PEN);

        myCanvasPhotoPaint = new Paint(Paint.DITHER_FLAG);

        // red canvas paint
        myRedCanvasPathPaint = new Paint();
        myRedCanvasPathPaint.setAlpha(RED_CANVAS_ALPHA);

        // pz paint
        myPzCanvasPathPaint = new Paint();

        // horizon
        myHorizonPaint = new Paint();
        myHorizonPaint.setStrokeWidth(1.f);
        myHorizonPaint.setStyle(Paint.Style.FILL);
        myHorizonPaint.setColor(Color.TRANSPARENT);
    }

    public void setActionBarHeight(int actionBarHeight) {
        this.myActionBarHeight = actionBarHeight;
    }

    public void setBottomBarHeight(int bottomBarHeight) {
        this.myBottomBarHeight = bottomBarHeight;
    }

    public boolean isInPreviewMode() {
        return myIsPreviewModeOn;
    }

    /**
     * Toggles preview. A CLEAR transfer mode on the mask paint makes buildEditorCache punch the
     * masked pixels out of the cache instead of tinting them.
     */
    public void switchPreviewMode() {
        this.myIsPreviewModeOn = !myIsPreviewModeOn;
        myRedCanvasPathPaint.setXfermode(myIsPreviewModeOn ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
        invalidate();
        myCanvasPhotoPaint.setAntiAlias(myIsPreviewModeOn);
    }

    /**
     * Undo does nothing while a stroke is in progress, because the path is only reset at ACTION_UP
     * or cancel.
     */
    public void undo() {
        if (myDrawPath.isEmpty()) {
            Logger.v(LOG_TAG, "Undo working...");
            // Area state undoes ColorKillerHolder steps. When nothing is left it exits
            // colour-killer mode back to pixel picking if that mode is active, and otherwise shows
            // a short toast.
            if (myState == State.COLOR_KILL_AREA) {
                UndoStatus status = myColorKillerHolder.undo();
                if (status == UndoStatus.NOTHING) {
                    if (myIsColorKillerMode) {
                        disableColorKillerMode();
                        setBrushType(BrushType.COLOR_KILLER);
                        myOnColorKillUiCallback.onSelectAreaModeDisabled();
                    } else {
                        Toast.makeText(getContext(), "Список изменений пуст!", Toast.LENGTH_SHORT).show();
                    }
                }
            } else {
				// A WARNING_UNDO_AUTO status asks for confirmation before undoAutoCut, and the
				// cache is rebuilt inside the dialog callback. Any other status except NOTHING
				// rebuilds the cache at once.
				if(undoHolder!=null){
					UndoStatus status = undoHolder.undo();
					if (status == UndoStatus.WARNING_UNDO_AUTO) {
						AlertDialog.Builder builder = new AlertDialog.Builder(context);
						builder.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle("Warning")
								.setMessage("Are you sure you want to undo auto cut?")
								.setPositiveButton("Undo", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int i) {
										undoHolder.undoAutoCut();
										buildEditorCache();
										DrawingView.this.invalidate();
									}
								})
								.setNegativeButton("Cancel", null)
								.show();
					} else if (status != UndoStatus.NOTHING) {
						buildEditorCache();
					}
				}
				
            }
            // Reached for every undo attempt once the path is empty, even when nothing changed.
            invalidate();
        }
    }

    /**
     * Drops the colour-killer strokes and hides the colours view. The cache is rebuilt only when
     * leaving COLOR_KILL_AREA, which removes the fade layer that only that state draws.
     */
    public void disableColorKillerMode() {
        myColorKillerHolder.recycle();
        myIsColorKillerMode = false;
        if (myColorsView != null) {
            myColorsView.setVisibility(View.INVISIBLE);
        }
        if (myState == State.COLOR_KILL_AREA) {
            myState = State.SIMPLE_EDIT;
            buildEditorCache();
        } else {
            myState = State.SIMPLE_EDIT;
        }
    }

    /**
     * Returns a new magnifier for COLOR_KILL_PIXEL, or one with a centre cross for COLOR_ERASER,
     * and null for any other state. onTouchEvent calls it only after isMagnifyGlassNeeded accepts
     * the same two states.
     */
    private MagnifyGlassDrawable getMagnifyGlassDrawable() {
        MagnifyGlassDrawable result = null;
        switch (myState) {
            case COLOR_KILL_PIXEL:
                result = new MagnifyGlassDrawable();
                break;
            case COLOR_ERASER:
                result = new MagnifyGlassDrawable();
                result.setCenterCrossEnabled(true);
                break;
        }
        return result;
    }

    /**
     * Routes a touch through gesture handling, preview, magnifier, the pick and eraser states, and
     * horizon mode, and finally into mask drawing.
     */
    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        if (!hasPhoto) return false;

        // get pointer index from the event object
        float eventX = event.getX();
        float eventY = event.getY();

        // mapped pointer
        float[] points = {eventX, eventY};
        // Screen point to padded photo space. For example, with a 1000 by 1000 screen scaled by 2
        // about (500,500), a touch at (600,500) maps to (550,500), and with a padding of 100
        // colorKillX becomes 450.
        myInvertedDrawMatrix.mapPoints(points);
        float pX = points[0];
        float pY = points[1];

        //perform scale
        myScaleDetector.onTouchEvent(event);

        // A two-finger event while idle or dragging pans the view and discards any half-drawn
        // stroke, marker or magnifier.
        if ((myMotionType == MotionType.END || myMotionType == MotionType.DRAG) && handleDragGesture(event)) {
            // Pan (Up/Down only).
            myShowColorKillerHint = false;
            cancelDrawing();
            return true;
        } else if (myMotionType == MotionType.PRE_END && event.getAction() == MotionEvent.ACTION_UP) {
            myMotionType = MotionType.END;
        }

        // Any touch during SCALE, DRAG or PRE_END is consumed without drawing.
        if (myMotionType != MotionType.END) {
            cancelDrawing();
            return true;
        }


        // In preview, touches only feed changeTimeHandler.
        if (myIsPreviewModeOn) {
            changeTimeHandler(event);
            return true;
        }

        final float scale = context.getResources().getDisplayMetrics().density;
        // Touch position in photo pixel coordinates, used by the pick hint and the colour eraser.
        int colorKillX = (int) (pX - myPaddingX);
        int colorKillY = (int) (pY - myPaddingY);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (isMagnifyGlassNeeded()) {
                    myMagnifyGlassDrawable = getMagnifyGlassDrawable();
                    // The magnifier may not extend under the bottom bar.
                    myMagnifyGlassDrawable.setVisibleArea(new Rect(0, 0, myScreenWidth, myScreenHeight - myBottomBarHeight));
                    // The magnifier is drawn under the draw matrix, so its border is divided by
                    // the zoom. Density 3 at scale 2 gives (int) 1.5, which is 1.
                    myMagnifyGlassDrawable.setGlassBorderWidth((int) (1 * scale / myScaleFactor));
                    myMagnifyGlassDrawable.move(eventX, eventY);
                }
                break;
            case MotionEvent.ACTION_UP:
                myMagnifyGlassDrawable = null;
                break;
            case MotionEvent.ACTION_MOVE:
                if (myMagnifyGlassDrawable != null) {
                    myMagnifyGlassDrawable.move(eventX, eventY);
                }
                break;
        }

        if (myState == State.COLOR_KILL_PIXEL) {
            handleTouchInColorPixelState(event, eventX, eventY, pX, pY, colorKillX, colorKillY);
            return true;
        } else if (myState == State.COLOR_ERASER) {
            handleTouchInColorEraserState(event, colorKillX, colorKillY);
            return true;
        } else if (myIsInHorizonMode) {
            // The row under the finger in photo pixels, clamped to the photo. With height 500, -20
            // becomes 0 and 600 becomes 499. The callback and cache rebuild run on every event of
            // the touch, and the callback must be set.
            int horizon = (int) pY - myPaddingY;
            horizon = horizon < 0 ? 0 : horizon >= myPhotoHeight ? myPhotoHeight - 1 : horizon;
            myHorizonLevel = horizon;
            myHorizonChangeCallback.onChange(myHorizonLevel);
            buildEditorCache();
            invalidate();
            return true;
        } else {
            if (myColorsView != null) {
                myColorsView.setVisibility(View.INVISIBLE);
            }
        }
        // Fired for each drawing event that reaches this point, including down, move and up.
        if (myEditEventListener != null) {
            myEditEventListener.onDrawingEdit();
        }

        // For example, density 2 and the pen give 100, and at zoom 4 the width becomes 25.
        // Math.max keeps at least 1 at extreme zoom.
        float strokeWidth = (myIsInPzMode ? PZ_STROKE_WIDTH : PEN_STROKE_WIDTH) * scale;
        strokeWidth = Math.max(1, strokeWidth / myScaleFactor);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Starting with a tiny segment makes a single tap a non-empty path that renders as
                // a round dot.
                myDrawPath.moveTo(pX, pY);
                myDrawPath.rLineTo(0.1f, 0.1f);
                myDrawPaint.setStrokeWidth(strokeWidth);
                myMaskPaint.setStrokeWidth(strokeWidth);
                break;
            case MotionEvent.ACTION_MOVE:
                myDrawPath.lineTo(pX, pY);
                break;
            case MotionEvent.ACTION_UP:
                // A finished stroke goes to ColorKillerHolder in area state and to undoHolder
                // otherwise. SIMPLE_EDIT then rebuilds the cache from the holder before the path
                // is cleared.
                if (!myDrawPath.isEmpty()) {
                    if (myState != State.COLOR_KILL_AREA) {
                        undoHolder.savePath(myDrawPath, myDrawPaint, myMaskPaint, myPaddingY, myPaddingX);
                    } else {
                        myColorKillerHolder.savePath(myDrawPath, myDrawPaint, myMaskPaint, myPaddingY, myPaddingX);
                    }
                    if (myState == State.SIMPLE_EDIT) {
                        buildEditorCache();
                    }
                    // remove path
                    myDrawPath.reset();
                }
                break;
            // Any other action returns false without redrawing. This includes multi-pointer
            // actions, whose getAction value carries pointer-index bits.
            default:
                return false;
        }
        // canvas cache
        if (myState == State.SIMPLE_EDIT && event.getAction() != MotionEvent.ACTION_UP) {
            // Rebuilt on down and move so the growing stroke appears. ACTION_UP already rebuilt
            // above.
            buildEditorCache();
        }

        invalidate();
        return true;
    }

    /**
     * Colour-pick touch. ACTION_DOWN starts a fresh marker that samples points every 3 mm and
     * ignores moves under 1 dp, is offset by the padding, and keeps only points inside the photo
     * bounds in padded space. ACTION_UP submits the marker, and other actions extend it and move
     * the hint.
     */
    private void handleTouchInColorPixelState(MotionEvent event, float eventX, float eventY, float pX, float pY, int colorKillX, int colorKillY) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            myShowColorKillerHint = true;
            myMarkerColorMarkerPathDrawable = new ColorMarkerPathDrawable();
            myMarkerColorMarkerPathDrawable.setPathCalculationStep((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 3, getContext().getResources().getDisplayMetrics()));
            myMarkerColorMarkerPathDrawable.setMinimumPointDistance((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getContext().getResources().getDisplayMetrics()));
            myMarkerColorMarkerPathDrawable.setOffsets(myPaddingX, myPaddingY);
            myMarkerColorMarkerPathDrawable.setPointFilterRect(new Rect(myPaddingX, myPaddingY, myPaddingX + myPhotoWidth, myPaddingY + myPhotoHeight));
            // Clears the previous marker drawing so only the current pick shows.
            myMarkerDrawBuffer.eraseColor(Color.TRANSPARENT);
            myMarkerColorMarkerPathDrawable.addPoint(pX, pY);
            myColorKillerHint.start((int) eventX, (int) eventY, colorKillX, colorKillY, myDrawMatrix);
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            onStartColorKill(eventX, eventY);
        } else {
            if (myMarkerColorMarkerPathDrawable != null) {
                myMarkerColorMarkerPathDrawable.addPoint(pX, pY);
            }
            myColorKillerHint.move((int) eventX, (int) eventY);
        }
        invalidate();
    }

    /**
     * Colour eraser. Nothing happens on ACTION_DOWN except arming the flag; on ACTION_UP the
     * eraser runs at the lifted position and the cache is rebuilt whether or not it ran.
     */
    private void handleTouchInColorEraserState(MotionEvent event, int colorKillX, int colorKillY) {
        int action = MotionEventCompat.getActionMasked(event);
        if (action == MotionEvent.ACTION_DOWN) {
            Logger.v(LOG_TAG, "handleTouchInColorEraserState: picking");
            mySkyColorEraserWorking = true;
        } else if (action == MotionEvent.ACTION_UP) {
            Logger.v(LOG_TAG, "handleTouchInColorEraserState: smart eraser started ...");
            if (mySkyColorEraser != null && mySkyColorEraserWorking) {
                mySkyColorEraser.eraseColor(myPhoto, colorKillX, colorKillY);
            }
            mySkyColorEraserWorking = false;
            buildEditorCache();
            Logger.v(LOG_TAG, "onTouchEvent: smart eraser finished.");
        }
        invalidate();
    }

    /**
     * Releases the eraser and stops the worker looper. Later sends to the worker handler are no
     * longer processed.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mySkyColorEraser != null)
            mySkyColorEraser.recycle();
        myWorkerHandler.getLooper().quit();
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        Logger.v(LOG_TAG, "handleMessage: %s", msg);
        switch (msg.what) {
            // Runs on the worker thread with the marker handed over in msg.obj. An empty color list
            // sends nothing further and only clears the in-progress flag. Either way the marker is
            // reset here, after its points have been read.
            case MSG_GET_COLORS_TO_KILL: {
                final ColorMarkerPathDrawable marker = (ColorMarkerPathDrawable) msg.obj;
                final int[] colors = getColorsToKill(marker);
                if (colors.length > 0) {
                    myColorKillerContext = new ColorKillerContext();
                    myColorKillerContext.setColorsToKill(colors);
                    myUIHandler.obtainMessage(MSG_PRE_COLOR_KILL, colors).sendToTarget();
                } else if (myColorKillerContext != null) {
                    myColorKillerContext.setInProgress(false);
                }
                marker.reset();
                break;
            }
            // UI thread: gives the listener the mask buffer before the kill, then sends the
            // colours on to the worker. The colour-killer callback must be set.
            case MSG_PRE_COLOR_KILL:
                myColorKillerCallback.onPreColorKill(myRedDrawBuffer);
                myWorkerHandler.obtainMessage(MSG_KILL_COLORS, msg.obj).sendToTarget();
                break;
            // Worker thread: runs the listener's kill with the colours, then reports back to the
            // UI handler.
            case MSG_KILL_COLORS:
                final int[] colors = (int[]) msg.obj;
                myColorKillerCallback.onColorKill(colors);
                myUIHandler.obtainMessage(MSG_POST_COLOR_KILL).sendToTarget();
                break;
            // UI thread: final step of each kill, including restarts.
            case MSG_POST_COLOR_KILL:
                onColorKillFinished();
                break;
            // Worker thread: replays the colours stored by the last pick. restartColorKill only
            // posts this after checking that the context exists.
            case MSG_RESTART_COLOR_KILL:
                myUIHandler.obtainMessage(MSG_PRE_COLOR_KILL, myColorKillerContext.getColorsToKill()).sendToTarget();
                break;

        }
        return true;
    }

    /**
     * Resets the marker and drops it. Only call while the field is non-null.
     */
    private void removeMarkerPathDrawable() {
        myMarkerColorMarkerPathDrawable.reset();
        myMarkerColorMarkerPathDrawable = null;
    }

    /**
     * Clearing the in-progress flag lets restartColorKill run again.
     */
    private void onColorKillFinished() {
        myColorKillerCallback.onPostColorKill();
        if (myOnColorKillUiCallback != null)
            myOnColorKillUiCallback.onColorKillFinished();
        myColorKillerContext.setInProgress(false);
    }

    /**
     * Re-runs the last colour kill. It is ignored when nothing has been picked yet or a restart is
     * still running.
     */
    public void restartColorKill() {
        Logger.v(LOG_TAG, "restartColorKill:");
        if (myColorKillerContext == null) {
            return;
        }

        if (myColorKillerContext.isInProgress()) {
            Logger.v(LOG_TAG, "restartColorKill: is in progress");
            return;
        }

        myColorKillerContext.setInProgress(true);
        if (myOnColorKillUiCallback != null)
            myOnColorKillUiCallback.onColorKillStarted();

        // Undoes one ColorKillerHolder step and leaves area mode back to pixel picking before the
        // colours are applied again.
        if (myColorKillerHolder != null) {
            myColorKillerHolder.undo();
        }
        if (myIsColorKillerMode) {
            disableColorKillerMode();
            setBrushType(BrushType.COLOR_KILLER);
        }
        myWorkerHandler.obtainMessage(MSG_RESTART_COLOR_KILL).sendToTarget();
    }

    /**
     * A marker with no recorded points is discarded without posting any work. Otherwise it is
     * handed to the worker, which reads and resets it, so a new touch starts a marker of its own.
     */
    private void onStartColorKill(float eventX, float eventY) {
        if (myMarkerColorMarkerPathDrawable != null) {
            if (!myMarkerColorMarkerPathDrawable.getPathHistory().isEmpty()) {
                if (myOnColorKillUiCallback != null)
                    myOnColorKillUiCallback.onColorKillStarted();
                myWorkerHandler.obtainMessage(MSG_GET_COLORS_TO_KILL, myMarkerColorMarkerPathDrawable).sendToTarget();
                // The worker now owns the marker and resets it after reading. Nulling the field
                // stops onDraw and cancelDrawing from using it meanwhile.
                myMarkerColorMarkerPathDrawable = null;
            } else {
                removeMarkerPathDrawable();
            }
            myMagnifyGlassDrawable = null;
        }
        // The hint is ended even when no marker existed.
        if (myShowColorKillerHint) {
            myColorKillerHint.end((int) eventX, (int) eventY);
            myShowColorKillerHint = false;
        }
    }


    /**
     * Runs on the worker thread. It turns the marker's points inside the photo into a list of
     * distinct photo colours, in order of first appearance.
     */
    private int[] getColorsToKill(ColorMarkerPathDrawable marker) {
        final Rect rect = new Rect(myPaddingX, myPaddingY, myPaddingX + myPhotoWidth, myPaddingY + myPhotoHeight);
        final int historySize = marker.getPathHistory().size();
        // Each point is used directly as a photo pixel coordinate. With a photo width of 800, the
        // point (10,3) reads index 3 times 800 plus 10, which is 2410.
        final List<Point> points = marker.getPathPoints(rect);
        Logger.v(LOG_TAG, "getColorsToKill: points to kill %d, history points %d", points.size(), historySize);
        List<PixelHolder> pixelHolders = new ArrayList<>();
        // Copies the whole photo once, so each lookup is an array read.
        int[] pixelsToProcess = new int[myPhoto.getWidth() * myPhoto.getHeight()];
        myPhoto.getPixels(pixelsToProcess, 0, myPhoto.getWidth(), 0, 0, myPhoto.getWidth(), myPhoto.getHeight());
        int skipped = 0;
        for (int i = 0; i < points.size(); i++) {
            PixelHolder pixelHolder = new PixelHolder(pixelsToProcess[points.get(i).y * myPhoto.getWidth() + points.get(i).x]);
            // List.contains with PixelHolder.equals dedupes by colour. Colours A, B, A give [A, B]
            // with one skipped, and the check costs time linear in the list for each point.
            if (pixelHolders.contains(pixelHolder)) {
                skipped++;
            } else {
                pixelHolders.add(pixelHolder);
            }
        }
        Logger.v(LOG_TAG, "getColorsToKill: filtered colors to kill %d, skipped %d", pixelHolders.size(), skipped);

        final int[] colors = new int[pixelHolders.size()];
        for (int i = 0; i < pixelHolders.size(); i++) {
            colors[i] = pixelHolders.get(i).myColor;
        }
        return colors;
    }

    /**
     * Drains the marker's path history, since pollFirst removes each point. Points outside the
     * photo and repeated points are dropped, and the survivors are returned as parallel
     * photo-space x and y arrays.
     */
    private PointsHolder getColorPointsToKill() {
        Deque<Point> pathHistory = myMarkerColorMarkerPathDrawable.getPathHistory();
        Logger.v(LOG_TAG, "getColorPointsToKill: path size=%d", pathHistory.size());
        List<Point> items = new ArrayList<>();
        final Rect rect = new Rect(myPaddingX, myPaddingY, myPaddingX + myPhotoWidth, myPaddingY + myPhotoHeight);
        while (true) {
            Point point = pathHistory.pollFirst();
            if (point == null) {
                break;
            }
            Logger.v(LOG_TAG, "getColorPointsToKill: processing point %s", point);
            boolean contains = rect.contains(point.x, point.y);
            if (!contains) {
                Logger.v(LOG_TAG, "getColorPointsToKill: skipping cause out of rect");
                continue;
            }
            // Padded space to photo pixels. With padding (100,50), the point (130,60) becomes
            // (30,10).
            Point ofr = new Point(point.x - myPaddingX, point.y - myPaddingY);
            boolean isAlreadyIn = items.contains(ofr);
            if (isAlreadyIn) {
                Logger.v(LOG_TAG, "getColorPointsToKill: skipping cause already have such point");
                continue;
            }
            items.add(ofr);
        }
        Logger.v(LOG_TAG, "getColorPointsToKill: points to kill %d", items.size());
        int[] pointsx = new int[items.size()];
        int[] pointsy = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            pointsx[i] = items.get(i).x;
            pointsy[i] = items.get(i).y;
        }

        PointsHolder pointsHolder = new PointsHolder();
        pointsHolder.myXHolder = pointsx;
        pointsHolder.myYHolder = pointsy;
        return pointsHolder;
    }

    /**
     * Discards any half-finished stroke, marker, magnifier and eraser arming. The cache is rebuilt
     * only if a stroke had started, so its partial drawing disappears.
     */
    private void cancelDrawing() {
        if (!myDrawPath.isEmpty()) {
            myDrawPath.reset();
            buildEditorCache();
        }
        // The field is nulled even when it was already null.
        if (myMarkerColorMarkerPathDrawable != null) {
            myMarkerColorMarkerPathDrawable.reset();
        }
        myMarkerColorMarkerPathDrawable = null;
        myMagnifyGlassDrawable = null;
        mySkyColorEraserWorking = false;

    }

    /**
     * Tracks the horizontal finger position in preview: it is recorded on down, updated on move,
     * and reset to zero on up.
     */
    private void changeTimeHandler(@NonNull MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            myPrevMoveX = (int) e.getX();
        } else if (e.getAction() == MotionEvent.ACTION_MOVE) {
            final float scale = context.getResources().getDisplayMetrics().density;
            float diff = scale * (e.getX() - myPrevMoveX) * 0.01f;
            myPrevMoveX = (int) e.getX();
            invalidate();
        } else if (e.getAction() == MotionEvent.ACTION_UP) {
            myPrevMoveX = 0;
        }
    }

    /**
     * @return Returns false if is impossible to paint red canvas in this pixel
     */
    private boolean isKillPossible(float evX, float evY) {
        // Coordinates are in photo pixels of the mask buffer. A pixel exactly equal to the pen
        // colour counts as already masked.
        int bmpHeight = myRedDrawBuffer.getHeight();
        int bmpWidth = myRedDrawBuffer.getWidth();
        if (evX < 0 || evX > bmpWidth || evY < 0 || evY > bmpHeight) {
            Logger.v(LOG_TAG, "DW reject. Reason - image dims");
            return false;
        }
        if (myRedDrawBuffer.getPixel((int) evX, (int) evY) == PEN_BRUSH_COLOR) {
            Logger.v(LOG_TAG, "DW reject. Reason - color");
            return false;
        }
        return true;
    }

    /**
     * Returns true only for events with exactly two pointers. The first such event records pointer
     * 0's position and enters DRAG, and later ones pan by how far it moved.
     */
    private boolean handleDragGesture(@NonNull MotionEvent event) {
        boolean result;

        // if two-finger gesture
        if (event.getPointerCount() == 2) {
            result = true;
            final float focusX = event.getX();
            final float focusY = event.getY();

            switch (event.getActionMasked()) {
				// Lifting one finger moves to PRE_END, so the single-pointer events that follow
				// cannot draw until ACTION_UP.
				case MotionEvent.ACTION_POINTER_UP:
	                //this case requires because ACTION_UP recognized after ACTION_POINTER_UP
	                myMotionType = MotionType.PRE_END;
	                break;
                default:
                    switch (myMotionType) {
                        case END:
                            myScaleListener.myLastFocusX = focusX;
                            myScaleListener.myLastFocusY = focusY;
                            myMotionType = MotionType.DRAG;
                            break;
                        case DRAG:
                            // The two translations cancel except for the delta. From a last focus
                            // of (100,200) to (110,190), the matrix moves the image by (10,-10).
                            myDragMatrix.reset();
							myDragMatrix.postTranslate(-focusX,-focusY);
							float dX = focusX - myScaleListener.myLastFocusX;
							float dY = focusY - myScaleListener.myLastFocusY;
							myDragMatrix.postTranslate(dX+focusX,dY+focusY);
							myScaleListener.myLastFocusX = focusX;
							myScaleListener.myLastFocusY = focusY;
                            myDrawMatrix.postConcat(myDragMatrix);
                            myDrawMatrix.invert(myInvertedDrawMatrix);
                            invalidate();
                            break;
                        default:
                            break;
                    }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * ----------------------------------------------------------------------------------------------------
     * ========== onDraw
     * -----------------------------------------------------------------------------------------------------
     */
    @Override
    protected void onDraw(@NonNull Canvas canvas) {
        // Each frame is drawn into the screen buffer under the draw matrix and then copied to the
        // canvas at identity. Preview shows only the blurred photo, and otherwise the editor cache
        // is drawn with the marker, magnifier and area-state layers on top.
        if (!hasPhoto) return;
        // fill canvas
        Canvas bufferCanvas = myScreenBufferCanvas;
        // Uncovered screen areas show as white.
        bufferCanvas.drawColor(Color.WHITE);
        bufferCanvas.save();
        bufferCanvas.concat(myDrawMatrix);
        if (undoHolder != null) {
            Bitmap photo = this.myPhoto;
            // draw photo
            // color filter for ambient light
            if (myIsPreviewModeOn) {
                if (myCachedPreviewPhoto == null) {
                    myCachedPreviewPhoto = drawPreviewBlurredPhoto(photo);
                }
                final LightingColorFilter cf = new LightingColorFilter(myAmbientLight, 0);
                myCanvasPhotoPaint.setColorFilter(cf);
                // In preview the frame ends here, after restoring the buffer canvas so its save
                // and restore calls stay balanced.
                bufferCanvas.drawBitmap(myCachedPreviewPhoto, myPaddingX, myPaddingY, myCanvasPhotoPaint);
                bufferCanvas.restore();
                canvas.drawBitmap(myScreenBufferBitmap, 0, 0, myScreenBufferBitmapPaint);
                return;
            } else {
                myCachedPreviewPhoto = null;
                myCanvasPhotoPaint.setColorFilter(null);
                // The editor cache is photo-sized, so it is placed at the padding offset.
                if (myEditorCache != null)
                    bufferCanvas.drawBitmap(myEditorCache, myPaddingX, myPaddingY, null);

            }

            if (myMarkerColorMarkerPathDrawable != null) {
                myMarkerColorMarkerPathDrawable.draw(myMarkerDrawBufferCanvas);
                bufferCanvas.drawBitmap(myMarkerDrawBuffer, myPaddingX, myPaddingY, myMarkerDrawPaint);
            }

            if (myMagnifyGlassDrawable != null) {
                myMagnifyGlassDrawable.setInvertedMatrix(myInvertedDrawMatrix);
                // The magnifier shades from the same buffer it is being drawn into, so it enlarges
                // what this frame has drawn so far.
                myMagnifyGlassDrawable.setShaderBitmap(myScreenBufferBitmap);
                myMagnifyGlassDrawable.draw(bufferCanvas);
            }
            // Area state rebuilds the mask from ColorKillerHolder when no stroke is active, then
            // overlays the live stroke.
            if (myState == State.COLOR_KILL_AREA) {
                if (myDrawPath.isEmpty()) {
                    myRedDrawBuffer.eraseColor(Color.TRANSPARENT);
                    myRedDrawBufferCanvas.drawBitmap(myColorKillerHolder.draw(), 0, 0, null);
                }
                // The path lives in padded space and the buffer in photo space. It is shifted by
                // the padding for drawing and shifted back so later moves continue in the right
                // place.
                myDrawPath.offset(-myPaddingX, -myPaddingY);
                myColorKillerHolder.drawPathInProgress(myRedDrawBuffer, myDrawPath, myDrawPaint);
                myDrawPath.offset(myPaddingX, myPaddingY);
                bufferCanvas.drawBitmap(myRedDrawBuffer, myPaddingX, myPaddingY, myRedCanvasPathPaint);
            }

            if (myColorKillerHint != null && myShowColorKillerHint) {
            }

        }
        bufferCanvas.restore();
        canvas.drawBitmap(myScreenBufferBitmap, 0, 0, myScreenBufferBitmapPaint);
    }

    /**
     * Recomposites the photo-sized cache: the photo, then the mask restored from the holder, then
     * in SIMPLE_EDIT the live stroke, then the mask drawn with the tint or clear paint, and in
     * area state the fade overlay.
     */
    private void buildEditorCache() {
        // Allocated lazily at the current photo size. setPhoto nulls it so a new photo gets a
        // cache of the right size.
        if (myEditorCache == null) {
            myEditorCache = Bitmap.createBitmap(myPhotoWidth, myPhotoHeight, Bitmap.Config.ARGB_8888);
            myEditorCacheCanvas = new Canvas(myEditorCache);
        }
        myEditorCacheCanvas.drawBitmap(myPhoto, 0, 0, myCanvasPhotoPaint);
        // Resets the mask from undoHolder only when no stroke is in progress. During a stroke the
        // buffer keeps the stroke drawn on earlier events.
        drawRedPaths();
        if (myState == State.SIMPLE_EDIT) {
            myDrawPath.offset(-myPaddingX, -myPaddingY);
            myRedDrawBufferCanvas.save();
            myDrawPath.computeBounds(myPathClipRect, true /* unused */);
            // Stroke bounds padded by the stroke width plus one. A width of 20 and bounds
            // (50,50,150,80) give a clip of (29,29,171,101).
            final float k = myDrawPaint.getStrokeWidth() + 1;
            myPathClipRect.union(myPathClipRect.left - k, myPathClipRect.top - k,
                    myPathClipRect.right + k, myPathClipRect.bottom + k);
            // REPLACE replaces whatever clip was in place. The clip only limits the work, because
            // the whole stroke lies inside it.
            myRedDrawBufferCanvas.clipRect(myPathClipRect, Region.Op.REPLACE);
            myRedDrawBufferCanvas.drawPath(myDrawPath, myDrawPaint);
            myRedDrawBufferCanvas.restore();
            myDrawPath.offset(myPaddingX, myPaddingY);

        }
        // Uses the partial-alpha tint normally and CLEAR in preview mode.
        myEditorCacheCanvas.drawBitmap(myRedDrawBuffer, 0, 0, myRedCanvasPathPaint);

        if (myState == State.COLOR_KILL_AREA && myFadeBmp != null) {
            myEditorCacheCanvas.drawBitmap(myFadeBmp, 0, 0, myPzCanvasPathPaint);
        }
    }

    /**
     * Builds the preview by cutting the mask out of the photo, then blurring the cut by shrinking
     * it to half size and scaling it back. The sharp cut copy is drawn over the blur with
     * SRC_ATOP, which keeps the blurred alpha, so the edge of the cut comes out soft. For example,
     * 1000 by 600 becomes 500 by 300 and back.
     */
    private Bitmap drawPreviewBlurredPhoto(Bitmap photo) {
        Bitmap bmp = drawPreviewPhoto(photo);
        // Keeps a sharp copy before the blur, since bmp is recycled below.
        Bitmap blurBmp = bmp.copy(bmp.getConfig(), true);
        // blur by scaling down and back up
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Bitmap b1 = Bitmap.createScaledBitmap(bmp, w / 2, h / 2, true);
        bmp.recycle();

        bmp = Bitmap.createScaledBitmap(b1, w, h, true);
        b1.recycle();

        Canvas c = new Canvas();
        c.setBitmap(bmp);
        Paint clippingPath = new Paint();
        clippingPath.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        c.drawBitmap(blurBmp, 0, 0, clippingPath);
        blurBmp.recycle();

        return bmp;
    }

    /**
     * Returns a new copy of the photo with the masked pixels removed by the mask's alpha through
     * DST_OUT, so the source bitmap is left as it is.
     */
    private Bitmap drawPreviewPhoto(Bitmap photo) {
        Bitmap bmp = photo.copy(photo.getConfig(), true);

        Canvas c = new Canvas(bmp);
        Paint p = new Paint();
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        c.drawBitmap(myRedDrawBuffer, 0, 0, p);

        return bmp;
    }

    /**
     * Restores the mask buffer from undoHolder's bitmap. When a stroke is in progress nothing
     * happens, and the buffer keeps what has been drawn so far.
     */
    private void drawRedPaths() {
        if (myDrawPath.isEmpty()) {
            myRedDrawBuffer.eraseColor(Color.TRANSPARENT);
            Bitmap redBmp = undoHolder.drawRedBitmap();
            if (redBmp != null) {
                myRedDrawBufferCanvas.drawBitmap(redBmp, 0, 0, null);
            }
        }
    }

    private void initFadeBmp(@NonNull Bitmap bmp) {
        // Only the move from pixel picking to area state happens here; any other state returns
        // without building the fade.
        if (myState != State.COLOR_KILL_PIXEL) return;
        myState = State.COLOR_KILL_AREA;
        if (myFadeBmp != null) {
            myFadeBmp.recycle();
        }
        myFadeBmp = ImageProcessing.grayOut(bmp, PEN_BRUSH_COLOR, FADE_COLOR);
        buildEditorCache();
    }

    /**
     * Set the brush type
     */
    public void setBrushType(BrushType brushType) {
        // Sets both paint colours for a drawing brush and switches state for SMART_ERASER and
        // COLOR_KILLER. Only COLOR_ERASER is left here, when a drawing brush is chosen; the
        // colour-killer states are left through disableColorKillerMode.
        invalidate();
        if (myState == State.COLOR_ERASER) {
            switch (brushType) {
                case PEN:
                case ERASER:
                case SKY:
                case LAND:
                case PROBLEM_ZONE:
                case PROBLEM_ZONE_ERASER:
                    myState = State.SIMPLE_EDIT;
                    break;
                default:
                    break;
            }
        }
        // set brush
        switch (brushType) {
            case PEN:
                myDrawPaint.setColor(PEN_BRUSH_COLOR);
                myMaskPaint.setARGB(0xFF, 0, 0, 0);
                break;
            case ERASER:
                myDrawPaint.setColor(ERASER_BRUSH_COLOR);
                myMaskPaint.setARGB(0xFF, 0, 0, 0);
                break;
            case PROBLEM_ZONE:
                myDrawPaint.setColor(PROBLEM_ZONE_BRUSH_COLOR);
                // PROBLEM_ZONE and LAND give the mask paint a different colour from the other
                // brushes.
                myMaskPaint.setARGB(0xFF, 0, 0, 1);
                break;
            case PROBLEM_ZONE_ERASER:
                myDrawPaint.setColor(ERASER_BRUSH_COLOR);
                myMaskPaint.setARGB(0xFF, 0, 0, 0);
                break;
            case HORIZON:
                break;
            // Records the state before entering the colour eraser.
            case SMART_ERASER:
                myDrawPaint.setColor(SMART_ERASER_BRUSH_COLOR);
                myMaskPaint.setARGB(0xFF, 0, 0, 0);
                myPreviousState = myState;
                myState = State.COLOR_ERASER;
                break;
            case LAND:
                myDrawPaint.setColor(LAND_BRUSH_COLOR);
                myMaskPaint.setARGB(0xFF, 0, 0, 1);
                break;
            case SKY:
                myDrawPaint.setColor(SKY_BRUSH_COLOR);
                myMaskPaint.setARGB(0xFF, 0, 0, 0);
                break;
            // Changes only the state and leaves the paint colours as they were.
            case COLOR_KILLER:
                myState = State.COLOR_KILL_PIXEL;
                break;
        }
        // set horizon mode
        myIsInHorizonMode = brushType == BrushType.HORIZON;

        // set global brush type
        Logger.v("BRUSH TYPE", "is set to " + brushType);
        // Also set for HORIZON, which changes no paint and only enables horizon mode.
        myBrushType = brushType;

        invalidate();
    }

    /**
     * True for the two states whose touches sample a single spot under the finger.
     */
    private boolean isMagnifyGlassNeeded() {
        boolean isNeeded;
        switch (myState) {
            case COLOR_KILL_PIXEL:
            case COLOR_ERASER:
                isNeeded = true;
                break;
            default:
                isNeeded = false;
        }
        return isNeeded;
    }

    /**
     * Outside area state this does nothing. The holder's result is committed to undoHolder only
     * when it reports more than one entry, and area mode is left either way.
     */
    public void commitColorKill() {
        if (myState == State.COLOR_KILL_AREA) {
            if (myColorKillerHolder.getSize() > 1) {
                undoHolder.commitColorKill(myColorKillerHolder.draw());
            }
            disableColorKillerMode();
        }
    }

    /**
     * After a photo is set, a change in view size pans the matrix so the view centre stays on the
     * same content. For example, width going from 1000 to 1200 gives dx = -100, which at zoom 2
     * translates by +50.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        Logger.v(getClass().getCanonicalName(), String.format("onMeasure w: %d h: %d; scale: %f", width, height, myScaleFactor));
        if (myPhoto != null) {
            // The first measure places the focus at the centre, so dx and dy are zero. The focus
            // is then moved to the new centre, so repeated measures at the same size add no
            // translation.
            if (myFocusPoint == null) {
                myFocusPoint = new Point(width / 2, height / 2);
            }
            final int dx = myFocusPoint.x - width / 2;
            final int dy = myFocusPoint.y - height / 2;
            myFocusPoint.x -= dx;
            myFocusPoint.y -= dy;
            myDrawMatrix.postTranslate(-dx / myScaleFactor, -dy / myScaleFactor);
            myDrawMatrix.invert(myInvertedDrawMatrix);
        }
    }

    /**
     * Replaces the photo and resets the editing session: a new undo holder, matrices, mask and
     * marker buffers, eraser, scale and padding. It needs the screen size to be set, because the
     * screen buffer is created at that size.
     */
    public void setPhoto(@NonNull Bitmap bitmap) {
		if(undoHolder!=null) {
			undoHolder.recycleBitmaps();
		}
		// New history for the new photo. The eraser below is bound to this same holder.
		undoHolder = new UndoHolderImplNew();
        myDrawMatrix = new Matrix();
        myInvertedDrawMatrix = new Matrix();
        myScaleListener.reset();

        // Blank photo-sized bitmap that seeds both the mask buffer and the marker buffer, and also
        // initialises the holder's mask.
        Bitmap clipMaskBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        myRedDrawBuffer = clipMaskBitmap.copy(Bitmap.Config.ARGB_8888, true);
        myRedDrawBufferCanvas = new Canvas(myRedDrawBuffer);
        if (mySkyColorEraser != null) {
            mySkyColorEraser.recycle();
        }
        mySkyColorEraser = new SkyColorEraser(getContext());
        mySkyColorEraser.setUndoHolder(undoHolder);

        myMarkerDrawBuffer = clipMaskBitmap.copy(Bitmap.Config.ARGB_8888, true);
        myMarkerDrawBufferCanvas = new Canvas(myMarkerDrawBuffer);
        myMarkerDrawPaint = new Paint();

        final int height = myScreenHeight;
        final int width = myScreenWidth;

        // The initial fit is applied as a scale about the screen centre, so the centred photo
        // starts framed.
        myScaleFactor = ImageProcessing.getScaleFactor(bitmap, width, height);
        myScreenCenter = new float[]{width / 2f, height / 2f};

        myDrawMatrix.postScale(myScaleFactor, myScaleFactor, width / 2, height / 2);
        myDrawMatrix.invert(myInvertedDrawMatrix);

        if (myScreenBufferBitmap != null) {
            myScreenBufferBitmap.recycle();
        }
        myScreenBufferBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        myScreenBufferBitmap.eraseColor(Color.TRANSPARENT);
        myScreenBufferBitmapPaint = new Paint();
        myScreenBufferBitmapPaint.setAntiAlias(true);
        myScreenBufferCanvas = new Canvas(myScreenBufferBitmap);

        // set photo
        this.myPhoto = bitmap;
        undoHolder.initRedBitmap(clipMaskBitmap);

        // set padding
        myPaddingY = (myScreenHeight - bitmap.getHeight()) / 2;
        // Photo centred in the screen. (1080 - 800) / 2 gives 140, and a photo larger than the
        // screen gives a negative padding.
        myPaddingX = (myScreenWidth - bitmap.getWidth()) / 2;

        myPhotoHeight = bitmap.getHeight();
        myPhotoWidth = bitmap.getWidth();
        Logger.v("SkyEraser", "Photo width: " + myPhotoWidth + " height: " + myPhotoHeight);
        myColorKillerHint = new ColorKillerHint(bitmap, myRedDrawBuffer, PEN_BRUSH_COLOR, RED_CANVAS_ALPHA);
        hasPhoto = true;
        // Dropped so buildEditorCache allocates a cache at the new photo size.
        myEditorCache = null;
        myCachedPreviewPhoto = null;
        buildEditorCache();
        requestLayout();
        invalidate();
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public BrushType getBrushType() {
        return myBrushType;
    }

    public void setScreenHeight(int screenHeight) {
        this.myScreenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.myScreenWidth = screenWidth;
    }


    public boolean hasPhoto() {
        return hasPhoto;
    }


    public float getPhotoY() {
        return myPaddingY;
    }

    public float getPhotoX() {
        return myPaddingX;
    }

    /**
     * Maps the point (photo width, photo height) through the draw matrix and returns its y. The
     * value therefore includes the matrix translation as well as its scale.
     */
    public float getPhotoHeight() {
        float[] floats = new float[]{myPhotoWidth, myPhotoHeight};
        myDrawMatrix.mapPoints(floats, floats);
        return floats[1];
    }

    public void setCutoutCallback(View.OnClickListener cutoutCallback) {
        this.myCutoutCallback = cutoutCallback;
    }

    public void setColorKillerCallback(OnColorKillListener killerCallback) {
        this.myColorKillerCallback = killerCallback;
    }

    public void setPzMode(boolean b) {
        this.myIsInPzMode = b;
    }

    public boolean isInPzMode() {
        return myIsInPzMode;
    }

    public int getMaskColor() {
        return PEN_BRUSH_COLOR;
    }

    public boolean isInColorKillerAreaState() {
        return myState == State.COLOR_KILL_AREA;
    }

    public Bitmap getPhoto() {
        return this.myPhoto;
    }

    public Bitmap getReleasePhoto() {
        return drawPreviewPhoto(myPhoto);
    }

    /**
     * Returns the live mask buffer itself, so later edits show up in the returned bitmap.
     */
    public Bitmap getReleaseMask() {
        return this.myRedDrawBuffer;
    }

    public void setColorsView(ColorsView colorsView) {
        this.myColorsView = colorsView;
    }

    /**
     * Swaps the stored screen centre's x and y, maps the new centre into photo space, and
     * translates the matrix by that point minus the previous centre. Two calls restore the
     * original centre value.
     */
    public void adjustPhoto() {
        if (hasPhoto()) {
            myGlobalFocusPoint = myScreenCenter.clone();
            myScreenCenter = new float[]{myScreenCenter[1], myScreenCenter[0]};
            float[] pointF = myScreenCenter.clone();
            myInvertedDrawMatrix.mapPoints(pointF, pointF);
            pointF[0] -= myGlobalFocusPoint[0];
            pointF[1] -= myGlobalFocusPoint[1];
            myDrawMatrix.postTranslate(pointF[0], pointF[1]);
            myDrawMatrix.invert(myInvertedDrawMatrix);
        }
    }

    /**
     * A null bitmap is ignored. Otherwise the holder's cached mask is replaced and the cache is
     * rebuilt.
     */
    public void setDefaultMask(Bitmap redBitmap) {
        if (redBitmap != null) {
            undoHolder.setCachedRedBitmap(redBitmap);
            buildEditorCache();
        }
    }

    public void setColorKillerUiCallback(Callback colorKillerUiCallback) {
        this.myOnColorKillUiCallback = colorKillerUiCallback;
    }

    /**
     * Applied only in preview, as the multiply colour of the photo's LightingColorFilter.
     */
    public void setAbmbientLight(int abmbientLight) {
        this.myAmbientLight = abmbientLight;
    }

    public float getPhotoWidth() {
        float[] floats = new float[]{myPhotoWidth, myPhotoHeight};
        myDrawMatrix.mapPoints(floats, floats);
        return floats[0];
    }

    public void setHorizonLevel(int horizonLevel) {
        this.myHorizonLevel = horizonLevel;
    }

    public void setHorizonChangeCallback(HorizonChangeCallback horizonChangeCallback) {
        this.myHorizonChangeCallback = horizonChangeCallback;
    }

    /**
     * Enters area refinement from pixel picking. The holder is initialised before initFadeBmp,
     * whose cache rebuild follows, and initFadeBmp only switches state from COLOR_KILL_PIXEL. The
     * UI callback must be set.
     */
    public void turnIntoColorKillerMode(@NonNull Bitmap editorBitmap) {
        myIsColorKillerMode = true;
        myColorKillerHolder.init(editorBitmap);
        initFadeBmp(editorBitmap);
        myOnColorKillUiCallback.onSelectAreaModeEnabled();
        if (myColorsView != null) {
            myColorsView.setVisibility(View.VISIBLE);
        }
    }

    public State getState() {
        return myState;
    }

    public void setOnEditEventListener(OnEditEventListener onEditEventListener) {
        this.myEditEventListener = onEditEventListener;
    }

    public ColorsView getColorsView() {
        return myColorsView;
    }

    /**
     * True only in area state when the holder reports more than one entry, the same condition
     * commitColorKill uses.
     */
    public boolean isSkySelected() {
        return myState == State.COLOR_KILL_AREA && myColorKillerHolder != null && myColorKillerHolder.getSize() > 1;
    }

    public enum BrushType {
        SKY, LAND, COLOR_KILLER, PROBLEM_ZONE, PEN, ERASER, PROBLEM_ZONE_ERASER, HORIZON, SMART_ERASER
    }

    /**
     * SIMPLE_EDIT paints the mask into undoHolder. COLOR_KILL_PIXEL turns touches into colour-pick
     * markers. COLOR_KILL_AREA saves strokes in ColorKillerHolder with the fade shown.
     * COLOR_ERASER runs the colour eraser on touch up.
     */
    public enum State {
        SIMPLE_EDIT, COLOR_KILL_PIXEL, COLOR_KILL_AREA, COLOR_ERASER
    }

    /**
     * SCALE is set by onScaleBegin and DRAG by handleDragGesture; PRE_END is set by onScaleEnd and
     * by a pointer lifting during a drag.
     */
    private enum MotionType {
        SCALE, DRAG,
		/**
		 * States which is neccessary in this case. Motion event has finished already,
		 * but ScaleDetector wasn't notified about it. There are several events after
		 * the finish (MotionEvent.ACTION_UP)
		 */
		PRE_END, END
        
    }

    /**
     * UI notifications for colour kill. Started and finished bracket each kill run, and the
     * select-area pair reports entering and leaving area state.
     */
    public interface Callback {
        void onColorKillStarted();

        void onColorKillFinished();

        void onSelectAreaModeEnabled();

        void onSelectAreaModeDisabled();
    }

    /**
     * Turns pinch steps into matrix updates and shares its last focus point with two-finger
     * dragging.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float myLastFocusX = 0;
        private float myLastFocusY = 0;

        @Override
        public boolean onScale(@NonNull ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            // A step that would leave the scale bounds is dropped but still reported as handled,
            // so the detector does not carry it into the next step.
            if (myScaleFactor * scaleFactor < MIN_SCALE_FACTOR) {
                return true;
            }
            if (myScaleFactor * scaleFactor > MAX_SCALE_FACTOR) {
                return true;
            }
            myScaleFactor *= scaleFactor;
            final float focusX = detector.getFocusX();
            final float focusY = detector.getFocusY();

            // Scales about the current focus and pans by how far the focus moved. With a factor of
            // 2, focus (100,100) and last focus (90,100), the point (100,100) maps to (110,100).
            Matrix matrix =	new Matrix();
			matrix.postTranslate(-focusX,-focusY);
			matrix.postScale(scaleFactor, scaleFactor );
			final float dX = focusX - myLastFocusX;
			final float dY = focusY - myLastFocusY;
			matrix.postTranslate(dX+focusX,dY+focusY);

			myLastFocusX = focusX;
			myLastFocusY = focusY;

			myDrawMatrix.postConcat(matrix);

            myDrawMatrix.invert(myInvertedDrawMatrix);
            invalidate();
            return true;
        }

        @Override
        public void onScaleEnd(@NonNull ScaleGestureDetector detector) {
            // Drawing stays blocked until the last finger lifts.
            myMotionType = MotionType.PRE_END;
            Logger.v(LOG_TAG, "onScaleEnd: MotionType has been set to PRE_END");
        }

        @Override
        public boolean onScaleBegin(@NonNull ScaleGestureDetector detector) {
            // Starting the baseline at the current focus makes the first onScale pan by zero.
            myMotionType = MotionType.SCALE;
            Logger.v(LOG_TAG, "onScaleBegin: MotionType has been set to SCALE");
            myLastFocusX = detector.getFocusX();
            myLastFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }

        public void reset() {
            myLastFocusX = 0;
            myLastFocusY = 0;
        }
    }

    /**
     * Wraps a colour for the dedupe in getColorsToKill. Two holders are equal when their colours
     * match.
     */
    private class PixelHolder {
        int myColor;

        public PixelHolder(int color) {
            this.myColor = color;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj != PixelHolder.this) {
                if (obj instanceof PixelHolder) {
                    PixelHolder o = (PixelHolder) obj;
                    return myColor == o.myColor;
                } else {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Parallel arrays in which index i of each holds the x and y of one photo pixel.
     */
    private class PointsHolder {
        int[] myXHolder;
        int[] myYHolder;
    }

    /**
     * Notified on each drawing event in the editing paths, before the stroke is updated.
     */
    public interface OnEditEventListener {
        void onDrawingEdit();
    }
}
