/*
 * Builds an EditorsActivity without running its lifecycle, gives PBSwitchAdapter a mutable list of
 * EditorItems and calls sort. It then reads the texts back from that same list, so the test passes
 * only if sort reorders the caller's list in place.
 */
package it.zalvora.pikablink.adapters;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import it.zalvora.pikablink.activities.EditorsActivity;
import it.zalvora.pikablink.adapters.items.EditorItem;
import it.zalvora.pikablink.adapters.items.PBSwitchItem;

@RunWith(RobolectricTestRunner.class)
public class PBSwitchAdapterTest {

    @Test
    public void blockedEntriesComeFirstThenEachGroupByName() {
        EditorsActivity screen = Robolectric.buildActivity(EditorsActivity.class).get();
        List<PBSwitchItem> items = new ArrayList<>(List.of(new EditorItem("Bar", true), new EditorItem("Zoo", false),
                new EditorItem("Arte", true), new EditorItem("Cinema", false)));
        new PBSwitchAdapter(screen, items).sort();
        List<String> order = new ArrayList<>();
        for (PBSwitchItem item : items) order.add(item.getText());
        // Items made with false come first (Cinema, Zoo), then those made with true (Arte, Bar),
        // and each group is in ascending order of text.
        assertEquals(List.of("Cinema", "Zoo", "Arte", "Bar"), order);
    }
}
