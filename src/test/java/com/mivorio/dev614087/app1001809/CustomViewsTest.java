/*
 * Builds three custom views on one activity and checks only what each one shows outward: the
 * image's colour filter, the measured height and the list's adapter. Attributes come from
 * Robolectric's attribute-set builder, as a layout would pass them. The second and third tests
 * replace the activity's content view, so each test sets up the view tree it needs.
 */
package com.mivorio.dev614087.app1001809;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.ShapeDrawable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The custom views doing their jobs with the attributes a layout gives them. */
@RunWith(RobolectricTestRunner.class)
public class CustomViewsTest {
    /**
     * JUnit makes a new test instance for each test method, so every test gets a freshly set-up
     * activity and no views left from another test.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The colour list from the layout tints the image, and follows the view's state. */
    @Test
    public void tintableImageViewTintsFromItsColourList() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.tintColors, "@android:color/primary_text_light").build();
        TintableImageView view = new TintableImageView(activity, attrs);
        ColorStateList list = activity.getResources().getColorStateList(android.R.color.primary_text_light, null);

        // The expected colour comes from the same list and the view's own drawable state, so the
        // test holds for whatever colours the system list defines. The fallback 0 is used only
        // when no state matches.
        int enabled = list.getColorForState(view.getDrawableState(), 0);
        assertEquals(new PorterDuffColorFilter(enabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
        view.setEnabled(false);
        int disabled = list.getColorForState(view.getDrawableState(), 0);
        // This guards the test: if both states gave the same colour, the next check would pass
        // even if the view ignored setEnabled.
        assertNotEquals(enabled, disabled);
        assertEquals(new PorterDuffColorFilter(disabled, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    }

    /** Height follows the drawable's ratio from a width capped to a fraction of the target ancestor. */
    @Test
    public void aspectRatioImageViewMeasuresFromTheDrawable() {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.fitMode, "heightFromWidth")
                .addAttribute(R.attr.widthRatio, "0.5")
                .addAttribute(R.attr.heightRatio, "1")
                .addAttribute(R.attr.targetViewId, "@id/recycler").build();
        AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
        ShapeDrawable drawable = new ShapeDrawable();
        drawable.setIntrinsicWidth(200);
        drawable.setIntrinsicHeight(100);
        // A 200 by 100 drawable gives a height-to-width ratio of 1/2, which both expected heights
        // below are built on.
        view.setImageDrawable(drawable);
        FrameLayout target = new FrameLayout(activity);
        target.setId(R.id.recycler);
        // The target is never measured or laid out, so its width of 400 is given only through
        // these layout params.
        target.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        target.addView(view);

        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The width 300 is capped to 400 * 0.5 = 200, which gives 200 * 100 / 200.
        assertEquals(100, view.getMeasuredHeight());

        // In a window with no ancestor of that id, the width is not capped: 300 * 100 / 200.
        target.setId(View.NO_ID);
        // Setting the content view attaches the tree to a window. The id was cleared first, so no
        // ancestor matches the target id in the second case.
        activity.setContentView(target);
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        assertEquals(150, view.getMeasuredHeight());
    }

    /** The audio screens' list drops its adapter when it leaves the window. */
    @Test
    public void detachingRecyclerViewDropsItsAdapterOnDetach() {
        // The audio layout must declare its list with the custom class, or the instanceof check
        // below fails.
        activity.setContentView(R.layout.audio_main);
        RecyclerView recycler = activity.findViewById(R.id.recycler);
        assertTrue(recycler instanceof DetachingRecyclerView);
        // The adapter has no items. It exists only so that there is a known instance whose
        // identity can be checked before and after detaching.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 0;
            }
        };
        recycler.setAdapter(adapter);
        assertSame(adapter, recycler.getAdapter());

        ((ViewGroup) recycler.getParent()).removeView(recycler);
        // The activity's content view is attached, so removing the list from its parent detaches
        // it from the window. The adapter must already be null, without idling any looper.
        assertNull(recycler.getAdapter());
    }
}
