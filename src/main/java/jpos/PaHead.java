/*
 * Runs the head panel of a screen: its title, the head office status label, the signed-in user and
 * a sign in/out button. The three ways to sign in (the dialog, reusing another screen's user, a
 * fingerprint match) all call User.attemptLogin with the screen's secidx. On success they pass
 * through loggedIn, which handles clocking on, security, processLogin and focus. Signing off
 * invalidates the user, removes the clock-off menu and calls processLogin. After any change,
 * showUser refreshes the labels.
 */
package jpos;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.text.MessageFormat;

import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import jpos.ui.Colours;
import jpos.ui.DialogButton;
import jpos.ui.LabelHeading;
import jpos.ui.LabelNormal;
import jpos.ui.TouchTextField;

/**
 * The head panel of every screen: its title, the line status, the user signed in and the sign in button.
 * A user signs in here for the screen's security index.
 */
public class PaHead extends JPanel
{
    /**
     * The screen whose user, secidx and menus these methods act on.
     */
    public PosFrame frParent;
    public DialogButton signInButton = new DialogButton("");
    public PaOutstandingOrders panelOutstandingOrders;
    private LabelHeading lTitle = new LabelHeading();
    private LabelNormal lUser = new LabelNormal();
    private LabelNormal lStatus = new LabelNormal();

    public PaHead(PosFrame frame, String title)
    {
        frParent = frame;
        panelOutstandingOrders = new PaOutstandingOrders(frame);
        setLayout(new GridBagLayout());
        lTitle.setText(title);
        // The button signs out when a user is signed in, then asks for the next user; otherwise it
        // signs in.
        signInButton.addActionListener(e -> {
            if (frParent.getUser().isLoggedIn())
            {
                logoff(true);
            }
            else
            {
                signIn();
            }
        });
        // Only the title has horizontal weight, so it takes the spare width and pushes the other
        // four to the right.
        add(lTitle, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(4, 8, 4, 8), 0, 0));
        add(panelOutstandingOrders, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 8, 4, 8), 0, 0));
        add(lStatus, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 8, 4, 8), 0, 0));
        add(lUser, new GridBagConstraints(3, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 8, 4, 8), 0, 0));
        add(signInButton, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(4, 8, 4, 8), 0, 0));
        showUser();
    }

    public void setTitle(String title)
    {
        lTitle.setText(title);
    }

    public void setStatus(boolean online)
    {
        lStatus.setText(StoreParams.res.getString(online ? "Online" : "Offline"));
        lStatus.setForeground(online ? Colours.BLACK : Colours.RED);
    }

    /**
     * Replaces the user label's text until the next showUser call.
     */
    public void setLabelsForScanning(String text)
    {
        lUser.setText(text);
    }

    /**
     * Asks for a user name and password and signs the user in for this screen.
     * @return true if a user is signed in
     */
    public boolean signIn()
    {
        DlgSignIn dlg = new DlgSignIn();
        // The dialog is modal, so this call blocks until OK or Cancel disposes it.
        dlg.setVisible(true);
        // A null name means the dialog was cancelled.
        if (dlg.memName == null)
        {
            return false;
        }
        if (!frParent.getUser().attemptLogin(dlg.memName, dlg.password, frParent.secidx, true, false))
        {
            // After a failed attempt the labels are refreshed to show the current sign-in state.
            DlgMessage.showMessage(frParent, StoreParams.res.getString("Invalid_login"), StoreParams.res.getString("Sign_In"), -1, 0);
            showUser();
            return false;
        }
        return loggedIn();
    }

    /** Signs in the user already signed in on another screen. */
    public boolean login(User origUser)
    {
        // Reuses the other screen's stored name, password and fingerprint flag, checked against
        // this screen's security index.
        if (!frParent.getUser().attemptLogin(origUser.getMemName(), origUser.getMemPass(), frParent.secidx, false, origUser.isFingerprintLogin()))
        {
            DlgMessage.showMessage(frParent, StoreParams.res.getString("no_security"), StoreParams.res.getString("Insufficient_security"), -1, 0);
            showUser();
            return false;
        }
        return loggedIn();
    }

    /** Signs in the member whose name the fingerprint reader matched. */
    public boolean loginWithFingerprint(String memName)
    {
        // A fingerprint match has no password, so an empty one is passed with the fingerprint flag
        // set. A failure shows no message.
        if (!frParent.getUser().attemptLogin(memName, "", frParent.secidx, false, true))
        {
            showUser();
            return false;
        }
        return loggedIn();
    }

    private boolean loggedIn()
    {
        User user = frParent.getUser();
        // A user who must clock on is asked first. Any answer other than 0 invalidates the sign-in
        // and returns false.
        if (user.requireClockOn())
        {
            if (DlgMessage.showMessage(frParent, MessageFormat.format(StoreParams.res.getString("Clock_on_now"), user.getLoginName()),
                    StoreParams.res.getString("Clock_On"), 0, 3) != 0)
            {
                user.invalidate();
                showUser();
                return false;
            }
            user.clockOn("", user.isFingerprintLogin());
        }
        // This also covers a user who clocked on just above.
        if (user.clockedOn())
        {
            frParent.addClockOffMenu(user.getLoginName());
        }
        // The screen's security is updated before processLogin, so the screen reacts to the new
        // user with the new rights already set.
        frParent.updateSec(getSecurity(frParent.secidx));
        frParent.processLogin();
        frParent.setLastAction();
        showUser();
        frParent.setFocus();
        return true;
    }

    public void logoff()
    {
        frParent.getUser().invalidate();
        frParent.removeClockOffMenu();
        // processLogin lets the screen react to having no user.
        frParent.processLogin();
        showUser();
    }

    /** Signs the user off; with promptSignIn, asks for the next user. */
    public void logoff(boolean promptSignIn)
    {
        logoff();
        if (promptSignIn)
        {
            signIn();
        }
    }

    /** Signs off the given member if signed in on this screen. */
    public void logoff(long memidx)
    {
        // A sign-off for any other member leaves this screen's user signed in.
        if (frParent.getUser().getMemidx() == memidx)
        {
            logoff();
        }
    }

    /**
     * Clears the screen's transaction: when signing off, the user is signed off too.
     * @return true if the user was signed off
     */
    public boolean voidTrans(boolean logout)
    {
        // Only a logout with a user signed in does anything; otherwise false tells the caller
        // nobody was signed off.
        if (logout && frParent.getUser().isLoggedIn())
        {
            logoff();
            // the screen clears its transaction before the next user signs in
            SwingUtilities.invokeLater(this::signIn);
            return true;
        }
        return false;
    }

    /**
     * Clocks the signed in user off.
     * @return the member clocked off, or -1
     */
    public long clockOff()
    {
        User user = frParent.getUser();
        // Fails with a message and -1 when no one is signed in or the user is not clocked on.
        if (!frParent.isLoggedIn(true) || !user.clockedOn())
        {
            DlgMessage.showMessage(frParent, StoreParams.res.getString("Not_clocked_on"), StoreParams.res.getString("Clock_Off"), -1, 0);
            return -1;
        }
        // The member is read before clockOff, so the value returned is the one clocked off.
        long memidx = user.getMemidx();
        user.clockOff("", user.isFingerprintLogin());
        return memidx;
    }

    public boolean hasSecurity(long secidx, int secLevel)
    {
        return frParent.getUser().hasSecurity(secidx, secLevel);
    }

    public boolean[] getSecurity(long secidx)
    {
        return frParent.getUser().getSecurity(secidx);
    }

    public void close()
    {
        // Closing the screen also closes its outstanding orders panel.
        panelOutstandingOrders.close();
    }

    private void showUser()
    {
        User user = frParent.getUser();
        if (user.isLoggedIn())
        {
            lUser.setText(user.getLoginName());
            signInButton.setText(StoreParams.res.getString("Sign_Out"));
        }
        else
        {
            lUser.setText(StoreParams.res.getString("Not_logged_in"));
            signInButton.setText(StoreParams.res.getString("Sign_In"));
        }
    }

    /** The user name and password of a sign in. */
    private class DlgSignIn extends PosDialog
    {
        /**
         * memName stays null after Cancel, which is how signIn tells a cancel from an OK.
         */
        String memName, password;
        private TouchTextField tfName = new TouchTextField();
        private JPasswordField tfPassword = new JPasswordField();

        DlgSignIn()
        {
            super(PaHead.this.frParent, StoreParams.res.getString("Sign_In"), true);
            getContentPane().setLayout(new GridBagLayout());
            DialogButton bOK = new DialogButton(StoreParams.res.getString("OK"));
            DialogButton bCancel = new DialogButton(StoreParams.res.getString("Cancel"));
            bOK.addActionListener(e -> okDialog());
            bCancel.addActionListener(e -> cancelDialog());
            tfName.setColumns(15);
            tfPassword.setColumns(15);
            tfPassword.setFont(tfName.getFont());
            LabelNormal lName = new LabelNormal();
            LabelNormal lPassword = new LabelNormal();
            lName.setText(StoreParams.res.getString("User_Name"));
            lPassword.setText(StoreParams.res.getString("Password"));
            Insets insets = new Insets(6, 8, 6, 8);
            getContentPane().add(lName, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
            // The fields span two columns so that OK and Cancel can sit beneath them side by side.
            getContentPane().add(tfName, new GridBagConstraints(1, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
            getContentPane().add(lPassword, new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, insets, 0, 0));
            getContentPane().add(tfPassword, new GridBagConstraints(1, 1, 2, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, insets, 0, 0));
            getContentPane().add(bOK, new GridBagConstraints(1, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
            getContentPane().add(bCancel, new GridBagConstraints(2, 2, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, insets, 0, 0));
            pack();
            PosUtils.centreWindow(this);
        }

        @Override
        public void okDialog()
        {
            memName = tfName.getText();
            // The password field gives a char array, copied here into a String.
            password = new String(tfPassword.getPassword());
            dispose();
        }

        @Override
        public void cancelDialog()
        {
            memName = null;
            dispose();
        }
    }
}
