package it.zalvora.pikablink.adapters.items;

// dato riguardante un singolo switch della lista negli impostazioni
public abstract class PBSwitchItem {
	
	// stato del bottone
	private boolean enabled;
	
	// loop nel caso in cui si cambi lo stato
	private boolean doNotExecute = false;

	// GETTERS AND SETTERS

	public boolean getEnabled() {
		return enabled;
	}

	// controlla se si è in loop
	public boolean isDoNotExecute() {
		// Callers raise this flag before changing the state from code, and check it so the change
		// handler does not run again.
		return doNotExecute;
	}

	// definisce che si è in loop
	public void setDoNotExecute(boolean doNotExecute) {
		this.doNotExecute = doNotExecute;
	}

	// definisce lo stato del booleano
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	// testo da mostrare
	public abstract String getText();
}
