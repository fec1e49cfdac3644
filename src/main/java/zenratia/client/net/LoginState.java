package zenratia.client.net;

import com.google.common.hash.Hashing;
import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.fsm.StateMachine;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Insets3f;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.PasswordField;
import com.simsilica.lemur.TextField;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.style.ElementId;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zenratia.client.GuiState;
import zenratia.net.AccountSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The login screen of a joined game: user and password.  The NetworkState's
 *  state machine enables it in the "Logging In" state and disables it on
 *  leaving that state; its buttons drive that same state machine.
 */
public class LoginState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(LoginState.class);

    private String host;
    private StateMachine<String, String> fsm;
    private String randomSalt;

    private Container window;
    private TextField userField;
    private PasswordField passwordField;

    public LoginState( String host, StateMachine<String, String> fsm ) {
        this.host = host;
        this.fsm = fsm;
        setEnabled(false);
    }

    /**
     *  The hash of a user's password that the server keeps for the account:
     *  SHA-256 (lower case hex) of "user:password".
     */
    public static String passwordHash( String user, String password ) {
        return Hashing.sha256().hashString(user + ":" + password, StandardCharsets.UTF_8).toString();
    }

    /**
     *  The "password" credential of a login: SHA-256 (lower case hex) of
     *  "randomSalt:passwordHash", so the password itself is never sent.
     */
    public static String challengeAnswer( String randomSalt, String passwordHash ) {
        return Hashing.sha256().hashString(randomSalt + ":" + passwordHash, StandardCharsets.UTF_8).toString();
    }

    /**
     *  Called with the server's login challenge before the state machine
     *  enters "Logging In".  Logins on this connection answer the salt.
     */
    public void challenge( String randomSalt, List<String> caps ) {
        log.info("challenge(" + randomSalt + ", " + caps + ")");
        this.randomSalt = randomSalt;
    }

    /**
     *  Called when the server accepted the login: the password is no longer
     *  kept in the form.
     */
    public void loginSuccessful() {
        log.info("loginSuccessful()");
        passwordField.setText("");
    }

    /**
     *  Sends the login to the server with the challenge answered by the
     *  password.  The trigger's payload is the user name ("Authenticating:"
     *  shows it).
     */
    protected void login() {
        String user = userField.getText().trim();
        Map<String, Object> creds = new HashMap<>();
        creds.put("password", challengeAnswer(randomSalt, passwordHash(user, passwordField.getText())));
        fsm.trigger(NetworkState.T_LOGIN, user);
        getAccount().login(user, creds);
    }

    protected void createAccount() {
        fsm.trigger(NetworkState.T_CREATE);
    }

    /**
     *  Ends the state machine, which closes the connection.
     */
    protected void back() {
        fsm.trigger(NetworkState.T_BACK);
    }

    protected AccountSession getAccount() {
        return getState(ConnectionState.class).getService(AccountSession.class);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Login to: " + host, new ElementId("window.title")));

        Container properties = window.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last)));
        properties.setBackground(null);

        properties.addChild(new Label("User:"));
        userField = properties.addChild(new TextField(""), 1);
        userField.setInsets(new Insets3f(2, 2, 2, 2));
        userField.setPreferredWidth(300);

        properties.addChild(new Label("Password:"));
        passwordField = properties.addChild(new PasswordField(""), 1);
        passwordField.setInsets(new Insets3f(2, 2, 2, 2));

        Container buttons = window.addChild(new Container(new SpringGridLayout(Axis.X, Axis.Y)));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "login")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "createAccount")));
        buttons.addChild(new ActionButton(new CallMethodAction(this, "back")));
    }

    @Override
    protected void cleanup( Application app ) {
    }

    @Override
    protected void onEnable() {
        getState(GuiState.class).center(window);
        GuiGlobals.getInstance().getPopupState().showModalPopup(window, new ColorRGBA(0, 0, 0, 0.5f));
        GuiGlobals.getInstance().requestFocus(userField);
    }

    @Override
    protected void onDisable() {
        window.removeFromParent();
    }
}
