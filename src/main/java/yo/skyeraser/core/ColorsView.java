/*
 * Plain View with only the layout constructor, so it can be inflated from XML and shown or hidden
 * as a whole.
 */
package yo.skyeraser.core;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * The view beside the drawing that DrawingView shows in colour-kill mode and hides otherwise.
 */
public class ColorsView extends View {
    public ColorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
