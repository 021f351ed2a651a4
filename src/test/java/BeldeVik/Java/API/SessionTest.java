package BeldeVik.Java.API;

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
        assertEquals("2150,2172\r\n2150: Duplicate IRN\n2172: Bad GSTIN\n", irp.OutcomeMsg);

        E_InvoiceCommon.APITxnLogArgs gateway = session.ScanAPIResponse(session, "GenIRN",
                "{\"status_cd\":\"0\",\"error\":{\"error_cd\":\"GSP102\",\"message\":\"Invalid ASP\"}}");
        assertFalse(gateway.IsSuccess);
        assertEquals("Invalid ASP", gateway.OutcomeMsg);

        E_InvoiceCommon.APITxnLogArgs success = session.ScanAPIResponse(session, "GenIRN", "{\"Status\":1,\"Data\":\"abc\"}");
        assertTrue(success.IsSuccess);
        assertEquals("Success", success.OutcomeMsg);
    }

    @Test
    public void callsLeaveNoPoolThreadRunning() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        for (int i = 0; i < 3; i++) {
            assertTrue(new EInvoiceApiCall().GetGSTINDetails(session, StubSession.SELLER_GSTIN).IsSuccess);
        }
        long deadline = System.currentTimeMillis() + 5000;
        while (poolThreads() > 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertEquals(0, poolThreads());
    }

    private static long poolThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-") && t.isAlive()).count();
    }
}
