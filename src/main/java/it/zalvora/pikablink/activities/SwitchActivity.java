/*
 * Base for activities that respond when a PBSwitchItem is enabled or disabled.
 */
package it.zalvora.pikablink.activities;

import it.zalvora.pikablink.adapters.items.PBSwitchItem;

public abstract class SwitchActivity extends BaseActivity {
    abstract public void onSwitchEnabled(PBSwitchItem item);

    abstract public void onSwitchDisabled(PBSwitchItem item);
}
