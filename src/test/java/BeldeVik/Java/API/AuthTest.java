/*
 * JUnit tests of logging in through EInvoiceApiCall.GetAuthToken against the server StubSession
 * starts: first login, listener notification, keeping or forcing a token, refused credentials, a
 * missing public-key file, renewal before a call, and sessions lacking settings or login details.
 * Each test builds its own sessions from StubSession, so the tests share the server, the saved
 * files and the listeners added to AuthTokenHandler. Each test counts renewals with its own
 * AtomicInteger, registered after any login it should not count.
 */
package BeldeVik.Java.API;

import org.joda.time.DateTime;
import org.junit.Test;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class AuthTest {
    private final EInvoiceApiCall api = new EInvoiceApiCall();

    @Test
    public void firstLoginSetsTheTokenAndSavesTheLoginDetails() throws Exception {
        // Settings and login details are saved first so that the session built by the no-argument
        // constructor loads them from the saved files.
        EInvoiceSession fresh = StubSession.session();
        Shared.SaveAPISetting(fresh.einvoiceAPISetting);
        Shared.SaveApiLoginDetail(fresh.eInvoiceAPILoginDetails);
        EInvoiceSession session = new EInvoiceSession();
        AtomicInteger renewals = new AtomicInteger();
        // Registered before the login so that its single renewal is counted.
        AuthTokenHandler.addListner(renewals::incrementAndGet);

        APITxnModel.TxnRespWithObj<EInvoiceSession> resp = api.GetAuthToken(session);

        assertTrue(resp.TxnOutcome, resp.IsSuccess);
        assertNotNull(session.eInvoiceAPILoginDetails.AuthToken);
        // The Sek is held as Base64 text; decoded, it must be 32 bytes, a 256-bit AES key.
        assertEquals(32, Base64Class.base64Decode(session.eInvoiceAPILoginDetails.Sek).length);
        // The expiry is stored as yyyy-MM-dd HH:mm:ss; replacing the space with T gives ISO text
        // that DateTime.parse reads, and the token must last more than five hours from now.
        assertTrue(DateTime.parse(session.eInvoiceAPILoginDetails.E_InvoiceTokenExp.replace(' ', 'T')).isAfter(DateTime.now().plusHours(5)));
        // After login, client_id is expected to equal the ASP user id.
        assertEquals(fresh.einvoiceAPISetting.AspUserId, session.einvoiceAPISetting.client_id);
        // The new token must also have been saved, since a fresh load of the login details returns
        // it.
        assertEquals(session.eInvoiceAPILoginDetails.AuthToken, Shared.LoadAPILoginDetails().AuthToken);
        assertEquals(1, renewals.get());
    }

    @Test
    public void eachListenerIsToldOncePerRenewal() throws Exception {
        EInvoiceSession session = StubSession.session();
        AtomicInteger first = new AtomicInteger();
        AtomicInteger second = new AtomicInteger();
        AuthTokenHandler.addListner(first::incrementAndGet);
        AuthTokenHandler.addListner(second::incrementAndGet);
        // The true argument forces a renewal even though the first token is still valid, so two
        // calls give two notifications to each listener.
        api.GetAuthToken(session, true);
        api.GetAuthToken(session, true);
        assertEquals(2, first.get());
        assertEquals(2, second.get());
    }

    @Test
    public void validTokenIsKeptUnlessARefreshIsForced() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        String token = session.eInvoiceAPILoginDetails.AuthToken;

        APITxnModel.TxnRespWithObj<EInvoiceSession> again = api.GetAuthToken(session);
        assertTrue(again.IsSuccess);
        assertEquals(token, session.eInvoiceAPILoginDetails.AuthToken);
        // Without force the call succeeds without a new login and says so in its outcome.
        assertTrue(again.TxnOutcome, again.TxnOutcome.contains("Validity of previous Auth Token is not expired"));

        assertTrue(api.GetAuthToken(session, true).IsSuccess);
        assertNotEquals(token, session.eInvoiceAPILoginDetails.AuthToken);
    }

    @Test
    public void wrongPasswordsAreRefusedWithTheServersMessage() throws Exception {
        EInvoiceSession wrongAsp = StubSession.session();
        // Only the ASP password is wrong here, and the gateway's message is expected in the
        // outcome.
        wrongAsp.einvoiceAPISetting.AspPassword = "wrong";
        APITxnModel.TxnRespWithObj<EInvoiceSession> asp = api.GetAuthToken(wrongAsp);
        assertFalse(asp.IsSuccess);
        assertTrue(asp.TxnOutcome, asp.TxnOutcome.contains("Invalid ASP user id or password"));

        EInvoiceSession wrongUser = StubSession.session();
        // Here the ASP credentials are right but the user password is wrong; the outcome must
        // carry the server's error code, and no token may be set.
        wrongUser.eInvoiceAPILoginDetails.Password = "wrong";
        APITxnModel.TxnRespWithObj<EInvoiceSession> user = api.GetAuthToken(wrongUser);
        assertFalse(user.IsSuccess);
        assertTrue(user.TxnOutcome, user.TxnOutcome.contains("AUTH4033"));
        assertEquals(null, wrongUser.eInvoiceAPILoginDetails.AuthToken);
    }

    @Test
    public void missingPublicKeyFileFailsTheLogin() throws Exception {
        EInvoiceSession session = StubSession.session();
        // The production key file is read by name from the working directory, so renaming it makes
        // the login fail, and the outcome must name the file.
        File key = new File("E_InvoiceProductionPublicKey.pem");
        File aside = new File("E_InvoiceProductionPublicKey.pem.aside");
        assertTrue(key.renameTo(aside));
        try {
            APITxnModel.TxnRespWithObj<EInvoiceSession> resp = api.GetAuthToken(session);
            assertFalse(resp.IsSuccess);
            assertTrue(resp.TxnOutcome, resp.TxnOutcome.contains("E_InvoiceProductionPublicKey.pem"));
        } finally {
            // Renaming it back in finally keeps the key file in place for later tests even when
            // the asserts above fail.
            assertTrue(aside.renameTo(key));
        }
    }

    @Test
    public void tokenExpiringWithinTenMinutesIsRenewedBeforeTheCall() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        String token = session.eInvoiceAPILoginDetails.AuthToken;
        // An expiry five minutes ahead, in the stored pattern, is close enough that
        // GetGSTINDetails is expected to renew the token before its request.
        session.eInvoiceAPILoginDetails.E_InvoiceTokenExp = DateTime.now().plusMinutes(5).toString("yyyy-MM-dd HH:mm:ss");
        AtomicInteger renewals = new AtomicInteger();
        // Registered after loggedIn so that only the renewal during the GSTIN call is counted.
        AuthTokenHandler.addListner(renewals::incrementAndGet);

        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGetGSTIN> resp = api.GetGSTINDetails(session, StubSession.BUYER_GSTIN);

        assertTrue(resp.TxnOutcome, resp.IsSuccess);
        assertNotEquals(token, session.eInvoiceAPILoginDetails.AuthToken);
        assertEquals(1, renewals.get());

        // A session that never logged in has no token, and the API call is expected to log in by
        // itself and succeed.
        EInvoiceSession neverLoggedIn = StubSession.session();
        assertTrue(api.GetGSTINDetails(neverLoggedIn, StubSession.BUYER_GSTIN).IsSuccess);
        assertNotNull(neverLoggedIn.eInvoiceAPILoginDetails.AuthToken);
    }

    @Test
    public void sessionWithoutSettingsOrLoginDetailsIsRefusedBeforeAnyRequest() throws Exception {
        // The flags (false, false) give a session that loads neither saved file; each of the two
        // sessions then gets only one of the two parts.
        EInvoiceSession noSettings = new EInvoiceSession(false, false);
        noSettings.eInvoiceAPILoginDetails = StubSession.session().eInvoiceAPILoginDetails;
        EInvoiceSession noLogin = new EInvoiceSession(false, false);
        noLogin.einvoiceAPISetting = StubSession.session().einvoiceAPISetting;
        AtomicInteger renewals = new AtomicInteger();
        AuthTokenHandler.addListner(renewals::incrementAndGet);

        for (EInvoiceSession session : new EInvoiceSession[]{noSettings, noLogin}) {
            APITxnModel.TxnRespWithObj<EInvoiceSession> auth = api.GetAuthToken(session);
            assertFalse(auth.IsSuccess);
            // Both login and IRN generation must stop with Start Transaction Failed and leave no
            // token.
            assertTrue(auth.TxnOutcome, auth.TxnOutcome.contains("Start Transaction Failed"));
            APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> irn = api.GenIRN(session, StubSession.invoiceJson("X/1"), 0);
            assertFalse(irn.IsSuccess);
            assertTrue(irn.TxnOutcome, irn.TxnOutcome.contains("Start Transaction Failed"));
            assertEquals(null, session.eInvoiceAPILoginDetails.AuthToken);
        }
        // No listener fires, because neither session ever logs in.
        assertEquals(0, renewals.get());
    }
}
