/*
 * Collects host, port, nickname, password and room from the form and checks that host and nickname
 * are filled. It then hands the values to Dratatro.saveServer, which stores them as server 1, and
 * closes the form. Screens that read the server list on resume then see the new entry.
 */
package org.dratatro.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import org.dratatro.R;
import org.dratatro.Dratatro;

/**
 * The server form: host, port, nickname, NickServ password and room
 */
public class AddServerActivity extends AppCompatActivity implements View.OnClickListener {
    private EditText host;
    private EditText port;
    private EditText nickname;
    private EditText password;
    private EditText room;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_server);

        host     = (EditText) findViewById(R.id.host);
        port     = (EditText) findViewById(R.id.port);
        nickname = (EditText) findViewById(R.id.nickname);
        password = (EditText) findViewById(R.id.password);
        room     = (EditText) findViewById(R.id.room);

        ((Button) findViewById(R.id.save)).setOnClickListener(this);
    }

    /**
     * Save button: checks the form and stores the server
     */
    @Override
    public void onClick(View v) {
        String hostText = host.getText().toString().trim();
        String nicknameText = nickname.getText().toString().trim();

        // Host and nickname are trimmed before the check, so input made only of spaces counts as
        // empty; the form stays open with a toast.
        if (hostText.equals("") || nicknameText.equals("")) {
            Toast.makeText(this, getString(R.string.preencha_servidor_apelido), Toast.LENGTH_SHORT).show();
            return;
        }

        // A blank port field means 6667, the same default Dratatro uses when reading the
        // preferences.
        int portNumber = 6667;
        String portText = port.getText().toString().trim();
        if (!portText.equals("")) {
            portNumber = Integer.parseInt(portText);
        }

        // The password is kept as typed, untrimmed, while the room is trimmed.
        Dratatro.getInstance().saveServer(hostText, portNumber, nicknameText,
                password.getText().toString(), room.getText().toString().trim());
        finish();
    }
}
