package it.zalvora.pikablink.application;

import android.app.Application;

import it.zalvora.pikablink.utils.FusedPositionUpdater;
import it.zalvora.pikablink.utils.H;

import java.util.HashMap;

// CLASSE APPLICATION : punto di inizio di esecuzione di tutta l'applicazione
public class PBApplication extends Application{
    
	// Hashmap di stringhe per memorizzare dati nel sistema.
	// Grazie a questa sistema posso permettere a broadcast di memorizzare biunivocamente dati in modo da rendere possibile la comunicazione tra activity
	// Assolutamente NON è la soluzione più elegante, eseguibile o corretta
    private HashMap<String, String> hashMap = new HashMap<String, String>();
    
    // servizio utilizzato per gestire la posizione dell'utente
    public FusedPositionUpdater fusedPositionUpdater = null;
    
	@Override
	public void onCreate() {
		// Image loader defaults are set first, so later image loads use them; the position updater
		// is created once here and shared through the public field.
		super.onCreate();
		// setta le impostazioni di default del caricamento delle immagini
		H.imageLoaderDefaultSettings(this);
		
		// Crea un servizio che fornisce la posizione dell'utente
		fusedPositionUpdater = new FusedPositionUpdater(this);
	}
	
    // inserisci key e value all'interno di una variabile di sistema che rende possibile la comunicazione tra broadcast e activity
    public void putKeyValue(String key, String value){
        // A later put overwrites the earlier value for the same key, so readers only see the
        // latest; getValueFor returns null for a key never put.
        hashMap.put(key, value);
    }
    
    // ritorna il valore ottenuto dalla chiave all'interno della variabile di sistema
    public String getValueFor(String key){
        return hashMap.get(key);
    }
}
