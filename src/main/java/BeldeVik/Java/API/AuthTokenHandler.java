/*
 * Keeps one static, process-wide list of listeners; RenewedAuthToken calls ReceivedAuthToken on
 * each, in the order added, once per add, so duplicates fire repeatedly.
 */
package BeldeVik.Java.API;

import java.util.ArrayList;
import java.util.List;

public class AuthTokenHandler {

    private static List<AuthTokenListner> ATListners = new ArrayList<AuthTokenListner>();

    public static void addListner(AuthTokenListner toAdd) {
        ATListners.add(toAdd);
    }

    public static void RenewedAuthToken() {
        // Notify everybody that may be interested.
        for (AuthTokenListner atl : ATListners)
            atl.ReceivedAuthToken();
    }

}
