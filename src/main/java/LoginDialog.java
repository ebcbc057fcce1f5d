import java.awt.Button;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.TextField;
import java.util.Base64;

/**
 * Asks for the user name and password of a protected clip. Modal: the constructor
 * returns when the user has answered; credential is then Base64 of "user:password",
 * for an "Authorization: Basic" header, or null when the user cancelled.
 */

public class LoginDialog extends Dialog {
	public String credential = null;
	public TextField user = new TextField(16), password = new TextField(16);
	public Button ok = new Button("OK"), cancel = new Button("Cancel");

	public LoginDialog ( Frame owner, String realm ) {
		super(owner, "Login: " + realm, true);
		setLayout(new GridLayout(3, 2));
		add(new Label("User"));
		add(user);
		add(new Label("Password"));
		password.setEchoChar('*');
		add(password);
		add(ok);
		add(cancel);
		pack();
		show();
	}

	public boolean action ( Event event, Object what ) {
		if ( event.target != cancel )
			credential = Base64.getEncoder().encodeToString((user.getText() + ":" + password.getText()).getBytes());
		dispose();
		return true;
	}

	public boolean handleEvent ( Event event ) {
		if ( event.id == Event.WINDOW_DESTROY ) {
			dispose();
			return true;
		}
		return super.handleEvent(event);
	}

}
