package it.dalletia.sistemadiallerta;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Classe che gestisce la prima schermata di avvio, lo splashscreen.
 */
@SuppressLint("Registered")
public class SplashScreen extends Activity {

    /**
     * Metodo che crea l'activity dello splashscreen.
     * @param savedInstanceState Bundle che rappresenta lo stato precedente salvato dell'activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        Thread t = new Thread() {
            @Override
            public void run() {

                try {
                    sleep(1500);
                    ASCommunication.tryRegistrationIdUpdate(getApplicationContext());

                } catch(Exception ex) {
                    ex.printStackTrace();
                } finally {
                    // Esegue l'activity "MainActivity" quando lo splashscreen è terminato
                    startActivity(new Intent(getApplicationContext(), MainActivity.class));
                    finish();
                }
            }
        };
        t.start();
    }
}
