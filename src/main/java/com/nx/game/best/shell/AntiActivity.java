package com.nx.game.best.shell;

import android.app.Activity;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * The age check that SplashActivity starts for a result. An adult's resident ID number stores
 * "anti_18" in the "cf" preferences and returns result code 0x2756; anything else keeps the
 * player here.
 */
public class AntiActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_anti);
        EditText idNumber = findViewById(R.id.id_number);
        findViewById(R.id.confirm).setOnClickListener(v -> check(idNumber.getText().toString()));
    }

    private void check(String id) {
        // A null date means the number is malformed; it is told apart from a minor by its own
        // message.
        LocalDate birth = birthDate(id);
        if (birth == null) {
            Toast.makeText(this, R.string.anti_invalid, Toast.LENGTH_SHORT).show();
        } else if (birth.plusYears(18).isAfter(LocalDate.now())) {
            Toast.makeText(this, R.string.anti_minor, Toast.LENGTH_SHORT).show();
        } else {
            getSharedPreferences("cf", MODE_PRIVATE).edit().putBoolean("anti_18", true).apply();
            // The same value 0x2756 is the request code the splash starts this with.
            setResult(0x2756);
            finish();
        }
    }

    /** 17 digits and a digit or X, whose characters 7 to 14 are a real yyyyMMdd date; else null. */
    private static LocalDate birthDate(String id) {
        // The number must be exactly 18 characters, and only an uppercase X may be the last one.
        if (!id.matches("\\d{17}[\\dX]")) {
            return null;
        }
        try {
            // Zero-based indexes 6 to 13 hold the date. BASIC_ISO_DATE resolves strictly, so an
            // impossible day such as 19900230 is refused.
            return LocalDate.parse(id.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is swallowed: leaving would bring the splash to the front, which starts the game.
    }
}
