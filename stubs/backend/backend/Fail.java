// Replacement of the app's backend server (an error reply: err_code and err_message).
package backend;

public final class Fail extends Exception {
    public final String errCode;

    public Fail(String errCode, String message) {
        super(message);
        this.errCode = errCode;
    }
}
