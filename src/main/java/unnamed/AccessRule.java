package unnamed;

import com.alsara.jchat.ChatServer;

/**
 * Access rule with a name and a password
 */
public final class AccessRule {

    private String name;

    private String password ;

    private boolean locked;

    public AccessRule(String name, String password, boolean locked) {

        this.name = name;
        this.password = password;
        this.locked = locked;

    }

    /**
     * check if the password matches the setting
     */
    public final boolean matches(String pass) {

        // A locked rule accepts either a case-insensitive match of the hash or the raw stored
        // value. An unlocked rule needs an exact match. A null pass throws.
        if (locked) {
            return ChatServer.util.hash(pass).equalsIgnoreCase(password)||pass.equals(password);
        } else {
            return pass.equals(password);
        }
    }

    /**
     * get the name
     */
    public final String getName() {

        return name;
    }

    /**
     * get the password
     */
    public final String getPassword() {

        return password;
    }

    /**
     * check if locked password
     */
    public final boolean isLocked() {

        return locked;
    }

    /**
     * set the locked flag to true
     */
    public final void lock(boolean l) {

        locked = true;
    }

    /**
     * set the password
     */
    public final void setPassword(String p) {

        password = p;
    }

}
