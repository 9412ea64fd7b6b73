/*
 * Holds the credentials for the local SOCKS server, which asks a client for them only when a
 * username is set.
 */
package master.app.vpnmaster.socks.config;

/**
 * No authentication when the username is null, else username/password (RFC 1929).
 */
public class SocksConfig {
    private final String mUsername;
    private final String mPassword;

    public SocksConfig(String username, String password) {
        this.mUsername = username;
        this.mPassword = password;
    }

    public boolean requiresAuth() {
        return mUsername != null;
    }

    /**
     * Exact, case-sensitive match. It is meaningful only when requiresAuth() is true, because it
     * calls equals on the stored username.
     */
    public boolean accepts(String username, String password) {
        return mUsername.equals(username) && mPassword.equals(password);
    }
}
