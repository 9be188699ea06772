/*
 * A switch-list entry holding one unchangeable editor name, which is its shown text, with its
 * starting on/off state set at construction.
 */
package it.zalvora.pikablink.adapters.items;

public class EditorItem extends PBSwitchItem {

	private final String editorName;

	public EditorItem(String editorName,boolean enabled) {
		this.editorName = editorName;
		setEnabled(enabled);
	}
	
	@Override
	public String getText() {
		return getEditorName();
	}

	public String getEditorName() {
		return editorName;
	}

}
