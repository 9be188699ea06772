/*
 * Shows one Switch per PBSwitchItem and reports user toggles to the SwitchActivity it was built
 * with; the constructor casts the context, so it must be that activity. disableListeners and
 * enableListeners turn those reports off and on, and sort reorders the backing list.
 */
package it.zalvora.pikablink.adapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;

import it.zalvora.pikablink.R;
import it.zalvora.pikablink.activities.SwitchActivity;
import it.zalvora.pikablink.adapters.items.PBSwitchItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PBSwitchAdapter extends ArrayAdapter<PBSwitchItem> {

    private final SwitchActivity activity;

    /**
     * This is the same list given to super, so sort reorders what the adapter shows; rows refresh
     * only once the adapter is notified.
     */
    private final List<PBSwitchItem> objects;
    /**
     * While true, toggles still change the Switch but are not reported to the activity.
     */
    private boolean stopWhileScrolling = false;

    public PBSwitchAdapter(@NonNull Context context, List<PBSwitchItem> objects) {
        super(context, R.layout.switch_row, objects);
        this.activity = (SwitchActivity)context;
        this.objects = objects;
    }

    public void enableListeners(){
        stopWhileScrolling = false;
    }

    public void disableListeners(){
        stopWhileScrolling = true;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {

        View row = convertView;

        Switch vi;

        // A new row stores its Switch as its tag, so a recycled row skips the findViewById lookup.
        if (row == null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.switch_row, null);
            vi = (Switch) row.findViewById(R.id.switch_widget);
            row.setTag(vi);
        } else {
            vi = (Switch)row.getTag();
        }

        final PBSwitchItem item = getItem(position);

        vi.setText(item.getText());
        // The previous item's listener is removed first, so showing the state is not a toggle.
        vi.setOnCheckedChangeListener(null);
        vi.setChecked(item.getEnabled());

        vi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // An item flagged isDoNotExecute never reports a toggle.
                if(!item.isDoNotExecute() && ! stopWhileScrolling) {
                    // This branches on item.getEnabled(), not on b: the item still holds the state
                    // from before the toggle, so onSwitchEnabled means an enabled item was switched
                    // off.
                    if (item.getEnabled())
                        activity.onSwitchEnabled(item);
                    else
                        activity.onSwitchDisabled(item);
                }
            }
        });

        return row;
    }

    public void sort(){
        Collections.sort(objects, new Comparator<PBSwitchItem>() {
            @Override
            public int compare(PBSwitchItem lhs, PBSwitchItem rhs) {
                // Boolean.compareTo puts false before true, so disabled items come first, each
                // group ordered by text; a disabled "B" sorts before an enabled "A".
                int result = (Boolean.valueOf(lhs.getEnabled())).compareTo(Boolean.valueOf(rhs.getEnabled()));
                if (result == 0)
                    result = lhs.getText().compareTo(rhs.getText());
                return result;
            }
        });
    }
}
