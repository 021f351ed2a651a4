/*
 * JUnit tests of EInvoiceSession internals. They check how ScanAPIResponse reads the three reply
 * shapes, that ExecuteApi and SharedApiMethod.PostApi match action and method strings by value,
 * and that API calls leave no pool thread alive.
 */
package BeldeVik.Java.API;

import com.google.gson.Gson;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SessionTest {
    @Test
    public void scanApiResponseTellsTheThreeKindsOfReply() {
        EInvoiceSession session = new EInvoiceSession(false, false);

        E_InvoiceCommon.APITxnLogArgs irp = session.ScanAPIResponse(session, "GenIRN",
                "{\"Status\":0,\"ErrorDetails\":[{\"ErrorCode\":\"2150\",\"ErrorMessage\":\"Duplicate IRN\"},{\"ErrorCode\":\"2172\",\"ErrorMessage\":\"Bad GSTIN\"}]}");
        assertFalse(irp.IsSuccess);
        // IRP errors are reported as the comma-separated codes, then CRLF, then one "code:
        // message" line per error, each ending in a newline.
        assertEquals("2150,2172\r\n2150: Duplicate IRN\n2172: Bad GSTIN\n", irp.OutcomeMsg);

        E_InvoiceCommon.APITxnLogArgs gateway = session.ScanAPIResponse(session, "GenIRN",
                "{\"status_cd\":\"0\",\"error\":{\"error_cd\":\"GSP102\",\"message\":\"Invalid ASP\"}}");
        assertFalse(gateway.IsSuccess);
        // A gateway error with status_cd 0 gives its message alone.
        assertEquals("Invalid ASP", gateway.OutcomeMsg);

        E_InvoiceCommon.APITxnLogArgs success = session.ScanAPIResponse(session, "GenIRN", "{\"Status\":1,\"Data\":\"abc\"}");
        assertTrue(success.IsSuccess);
        // Status 1 counts as success, with the outcome Success.
        assertEquals("Success", success.OutcomeMsg);
    }

    @Test
    public void actionAndMethodBuiltAtRunTimeAreMatchedByValue() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        E_InvoiceCommon.ReqPl login = new E_InvoiceCommon.ReqPl();
        login.data = new E_InvoiceCommon.ReqPl.AuthReqPl();
        login.data.AppKey = CryptoTools.RSAEncryptString(CryptoTools.generateSecureKey(), true);
        login.data.UserName = session.eInvoiceAPILoginDetails.UserName;
        login.data.Password = CryptoTools.RSAEncrypt(session.eInvoiceAPILoginDetails.Password.getBytes("UTF-8"), true);
        // Building "POST" and "auth" through StringBuilder gives new String objects, so a check by
        // reference would fail where a check by value passes.
        String auth = session.ExecuteApi(session, session.einvoiceAPISetting.AuthUrl, new StringBuilder("POST").toString(),
                new Gson().toJson(login), "/auth", new StringBuilder("auth").toString()).TxnOutcome;
        assertTrue(auth, auth.contains("\"Status\":1"));

        APITxnModel.TxnRespWithObj<String> cancel = new SharedApiMethod().PostApi(session,
                "{\"ewbNo\":1,\"cancelRsnCode\":2,\"cancelRmrk\":\"Order cancelled\"}", "/ewayapi", new StringBuilder("CANEWB").toString());
        // Error 312 comes back for e-way bill 1, which shows that the CANEWB action built at run
        // time was recognised.
        assertEquals("312", cancel.ErrorDetails.get(0).ErrorCode);
    }

    @Test
    public void callsLeaveNoPoolThreadRunning() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        for (int i = 0; i < 3; i++) {
            assertTrue(new EInvoiceApiCall().GetGSTINDetails(session, StubSession.SELLER_GSTIN).IsSuccess);
        }
        // Waits up to five seconds, polling every 50 ms, for threads named pool- to end before
        // asserting that none remain.
        long deadline = System.currentTimeMillis() + 5000;
        while (poolThreads() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(0, poolThreads());
    }

    /**
     * Counts live threads with the pool- name prefix that the default thread factory of Executors
     * gives.
     */
    private static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-") && t.isAlive()).count();
    }
}
