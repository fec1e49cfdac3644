package zenratia.client.net;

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

import java.util.HashMap;
import java.util.Map;

import zenratia.client.GuiState;
import zenratia.net.AccountSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  The new account screen of a joined game: user and password.  The
 *  NetworkState's state machine enables it in the "Create Account" state:
 *  on entering it from the login screen and again when the server refused
 *  the account (the form keeps what was typed; the NetworkState shows the
 *  server's message).  A created account leads back to the login screen.
 */
public class CreateAccountState extends BaseAppState {

    static Logger log = LoggerFactory.getLogger(CreateAccountState.class);

    private StateMachine<String, String> fsm;

    private Container window;
    private TextField userField;
    private PasswordField passwordField;

    public CreateAccountState( StateMachine<String, String> fsm ) {
        this.fsm = fsm;
        setEnabled(false);
    }

    /**
     *  Asks the server for the account, with the password's hash
     *  (LoginState.passwordHash) as credential.  The trigger's payload is the
     *  user name ("Creating account:" shows it); the server answers through
     *  the account listener's accountStatus().
     */
    protected void create() {
        String user = userField.getText().trim();
        Map<String, Object> creds = new HashMap<>();
        creds.put("password", LoginState.passwordHash(user, passwordField.getText()));
        fsm.trigger(NetworkState.T_CREATE, user);
        getAccount().createAccount(user, creds);
    }

    protected void back() {
        fsm.trigger(NetworkState.T_BACK);
    }

    protected AccountSession getAccount() {
        return getState(ConnectionState.class).getService(AccountSession.class);
    }

    @Override
    protected void initialize( Application app ) {
        window = new Container(new ElementId("window"));
        window.addChild(new Label("Create Account", new ElementId("window.title")));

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
        buttons.addChild(new ActionButton(new CallMethodAction(this, "create")));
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
