/*
 * Checks the span count ColumnGridLayoutManager settles on once it is attached to a RecyclerView
 * of a given pixel width. The screen size class and width are set through Robolectric qualifiers.
 * A large screen gets a count worked out from the list width, while a normal screen keeps the
 * requested count.
 */
package com.elrizo.SunidhiChauhanSongs;

import static com.elrizo.SunidhiChauhanSongs.Host.app;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {
    private int spanCountOn(String qualifiers, int width) {
        // At mdpi one dp is one pixel, so the 1200dp width is 1200 pixels to compare with the list
        // widths passed in.
        RuntimeEnvironment.setQualifiers(qualifiers);
        RecyclerView view = new RecyclerView(app());
        view.layout(0, 0, width, 500);
        // 3 is the requested span count, which a large screen replaces when the manager is
        // attached.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(app(), 3);
        manager.onAttachedToWindow(view);
        return manager.getSpanCount();
    }

    @Test
    public void aTabletTakesTheSpanCountClosestToTheIdealColumnWidth() {
        // ideal 1200 / 3 = 400; 2500 / 6 = 416 comes closest
        assertEquals(6, spanCountOn("w1200dp-h800dp-large-mdpi", 2500));
        // a list narrower than the screen: 600 / 2 = 300 comes closest
        assertEquals(2, spanCountOn("w1200dp-h800dp-large-mdpi", 600));
    }

    @Test
    public void aPhoneKeepsTheRequestedSpanCount() {
        // A normal-size screen keeps 3 even when the list is 2500 pixels wide.
        assertEquals(3, spanCountOn("w1200dp-h800dp-normal-mdpi", 2500));
    }
}
