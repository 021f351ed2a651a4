/*
 * JUnit tests of GSTIN lookup and sync, and of e-way bills raised from an IRN, run against the
 * server StubSession starts. Each test logs in through StubSession.loggedIn. The e-way bill tests
 * first generate an IRN under a fresh document number, then build the e-way bill request for it
 * with ewbRequest.
 */
package BeldeVik.Java.API;

import com.google.gson.Gson;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class EwbGstinTest {
    private final EInvoiceApiCall api = new EInvoiceApiCall();

    /**
     * Builds an e-way bill request for the given IRN with a fixed transporter, mode 1, a distance
     * of 450 and a vehicle number; only the IRN changes between tests.
     */
    private static E_InvoiceCommon.ReqPlGenEwbByIRN ewbRequest(String irn) {
        E_InvoiceCommon.ReqPlGenEwbByIRN req = new E_InvoiceCommon.ReqPlGenEwbByIRN();
        req.Irn = irn;
        req.TransId = "29AAACB1234C1Z5";
        req.TransName = "Fast Movers";
        req.TransMode = "1";
        req.Distance = 450;
        req.VehNo = "KA01AB1234";
        req.VehType = "R";
        return req;
    }

    @Test
    public void gstinDetailsAndSync() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();

        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGetGSTIN> buyer = api.GetGSTINDetails(session, StubSession.BUYER_GSTIN);
        assertTrue(buyer.TxnOutcome, buyer.IsSuccess);
        assertEquals("Mumbai Retail", buyer.RespObj.TradeName);
        // StateCode and AddrPncd come back as numbers, 27 and 400020 for the buyer.
        assertEquals(27, buyer.RespObj.StateCode);
        assertEquals(400020, buyer.RespObj.AddrPncd);

        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGetGSTIN> synced = api.SyncGSTINDetails(session, "07AAFCD9012E1Z8");
        assertTrue(synced.TxnOutcome, synced.IsSuccess);
        assertEquals("Delhi Supplies Limited", synced.RespObj.LegalName);
        // Sync returns the details of another GSTIN, here with BlkStatus B.
        assertEquals("B", synced.RespObj.BlkStatus);
    }

    @Test
    public void unknownGstinGivesTheServersError() throws Exception {
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGetGSTIN> resp = api.GetGSTINDetails(StubSession.loggedIn(), "33AAAAA0000A1Z1");
        assertFalse(resp.IsSuccess);
        // An unknown GSTIN fails with the server's error list, and the first code, 3028, is also
        // carried into TxnOutcome.
        assertEquals("3028", resp.ErrorDetails.get(0).ErrorCode);
        assertTrue(resp.TxnOutcome, resp.TxnOutcome.contains("3028"));
    }

    @Test
    public void ewayBillFromAnIrnAndItsDetails() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        E_InvoiceCommon.RespPlGenIRN irn = StubSession.genIrn(session, StubSession.nextDocNo());

        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenEwbByIRN> ewb = api.GenEwbByIRN(session, ewbRequest(irn.Irn));
        assertTrue(ewb.TxnOutcome, ewb.IsSuccess);
        // The e-way bill number is a long with 12 digits.
        assertEquals(12, String.valueOf(ewb.RespObj.EwbNo).length());
        assertNotNull(ewb.RespObj.EwbDt);
        assertNotNull(ewb.RespObj.EwbValidTill);

        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespGetEWBByIRN> details = api.GetEWBDetailsByIRN(session, irn.Irn);
        assertTrue(details.TxnOutcome, details.IsSuccess);
        assertEquals(ewb.RespObj.EwbNo, details.RespObj.EwbNo);
        assertEquals("ACT", details.RespObj.Status);
        assertEquals(StubSession.SELLER_GSTIN, details.RespObj.GenGstin);
        // The lookup by IRN must return the same bill, active, raised by the seller and with the
        // same validity.
        assertEquals(ewb.RespObj.EwbValidTill, details.RespObj.EwbValidTill);
    }

    @Test
    public void cancelEwayBillOnceThenRefused() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        E_InvoiceCommon.RespPlGenIRN irn = StubSession.genIrn(session, StubSession.nextDocNo());
        // GenEwbByIRN also takes the request as JSON text, so both overloads are exercised.
        long ewbNo = api.GenEwbByIRN(session, new Gson().toJson(ewbRequest(irn.Irn))).RespObj.EwbNo;
        E_InvoiceCommon.ReqPlCancelEWB cancel = new E_InvoiceCommon.ReqPlCancelEWB();
        cancel.ewbNo = ewbNo;
        cancel.cancelRsnCode = 2;
        cancel.cancelRmrk = "Order cancelled";

        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlCancelEWB> resp = api.CancelEWB(session, cancel);
        assertTrue(resp.TxnOutcome, resp.IsSuccess);
        assertEquals(String.valueOf(ewbNo), resp.RespObj.ewayBillNo);
        assertNotNull(resp.RespObj.cancelDate);

        // A second cancel of the same bill, sent as JSON text, must be refused, and the bill then
        // shows status CNL.
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlCancelEWB> again = api.CancelEWB(session, new Gson().toJson(cancel));
        assertFalse(again.IsSuccess);
        assertEquals("CNL", api.GetEWBDetailsByIRN(session, irn.Irn).RespObj.Status);
    }
}
