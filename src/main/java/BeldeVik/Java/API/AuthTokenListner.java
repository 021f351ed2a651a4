/*
 * Callback that AuthTokenHandler.RenewedAuthToken invokes on every registered listener.
 */
package BeldeVik.Java.API;

public interface AuthTokenListner {

    public void ReceivedAuthToken();
}
