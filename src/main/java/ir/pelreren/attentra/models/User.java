package ir.pelreren.attentra.models;

/**
 * The signed-in user: the token that tells the server whose request it is, and the balance,
 * kept as a string.
 */
public class User {

    private String token;
    /**
     * Kept as text and shown as stored, for example "5000.0".
     */
    private String balance;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }
}
