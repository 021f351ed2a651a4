/*
 * JUnit tests of the invoice calls of EInvoiceApiCall against the server StubSession starts: IRN
 * generation, refusal of a duplicate, cancellation, lookups by IRN, by document details and by
 * acknowledgement number, and verification of the signed invoice. Each test logs in and generates
 * an IRN under a number from StubSession.nextDocNo, so no two tests collide as duplicates. It then
 * checks the call under test against the values that generation returned.
 */
package BeldeVik.Java.API;

import com.google.gson.Gson;
import org.junit.Test;

import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class InvoiceTest {
    private final EInvoiceApiCall api = new EInvoiceApiCall();

    @Test
    public void genIrnReturnsTheSignedInvoiceAndQrCode() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        String docNo = StubSession.nextDocNo();
        // The helper's JSON is parsed into the request object, so this exercises the overload that
        // takes an object.
        E_InvoiceCommon.ReqPlGenIRN invoice = new Gson().fromJson(StubSession.invoiceJson(docNo), E_InvoiceCommon.ReqPlGenIRN.class);

        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> resp = api.GenIRN(session, invoice, 200);

        // On success TxnOutcome is exactly " Success", with a leading space.
        assertEquals(" Success", resp.TxnOutcome);
        assertTrue(resp.IsSuccess);
        E_InvoiceCommon.RespPlGenIRN irn = resp.RespObj;
        // An IRN is 64 lowercase hex characters.
        assertTrue(irn.Irn, irn.Irn.matches("[0-9a-f]{64}"));
        assertNotNull(irn.AckNo);
        assertNotNull(irn.AckDt);
        assertNotNull(irn.JwtIssuer);
        // The extracted signed invoice and QR data must repeat the IRN, the acknowledgement
        // number, the GSTINs, the document number and the total sent. AckNo is text in the
        // response but a long inside the signed invoice, so it is parsed before the comparison.
        assertEquals(irn.Irn, irn.ExtractedSignedInvoiceData.Irn);
        assertEquals(Long.parseLong(irn.AckNo), irn.ExtractedSignedInvoiceData.AckNo);
        assertEquals(StubSession.SELLER_GSTIN, irn.ExtractedSignedInvoiceData.SellerDtls.Gstin);
        assertEquals(docNo, irn.ExtractedSignedInvoiceData.DocDtls.No);
        assertEquals(StubSession.BUYER_GSTIN, irn.ExtractedSignedQrCode.BuyerGstin);
        assertEquals(1180, irn.ExtractedSignedQrCode.TotInvVal, 0);
        assertEquals(irn.Irn, irn.ExtractedSignedQrCode.Irn);
        // The QR image width equals the requested size of 200.
        assertEquals(200, irn.QrCodeImage.getWidth());
    }

    @Test
    public void sameInvoiceTwiceGivesDuplicateIrnDetails() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        String docNo = StubSession.nextDocNo();
        E_InvoiceCommon.RespPlGenIRN first = StubSession.genIrn(session, docNo);

        // Sending the same document number again is refused with code 2150, and the info list
        // carries the first IRN under DUPIRN.
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> again = api.GenIRN(session, StubSession.invoiceJson(docNo), 0);

        assertFalse(again.IsSuccess);
        assertTrue(again.TxnOutcome, again.TxnOutcome.contains("2150"));
        assertEquals("2150", again.ErrorDetails.get(0).ErrorCode);
        assertEquals("DUPIRN", again.InfoDetails.get(0).InfCd);
        // Desc has no fixed type, so the duplicate's details arrive as a map and are read by key.
        assertEquals(first.Irn, ((Map<?, ?>) again.InfoDetails.get(0).Desc).get("Irn"));
    }

    @Test
    public void cancelIrnOnceThenRefused() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        E_InvoiceCommon.RespPlGenIRN irn = StubSession.genIrn(session, StubSession.nextDocNo());
        E_InvoiceCommon.ReqPlCancelIRN cancel = new E_InvoiceCommon.ReqPlCancelIRN();
        cancel.Irn = irn.Irn;
        cancel.CnlRsn = "1";
        cancel.CnlRem = "Wrong entry";

        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlCancelIRN> resp = api.CancelIRN(session, cancel);
        assertTrue(resp.TxnOutcome, resp.IsSuccess);
        assertEquals(irn.Irn, resp.RespObj.Irn);
        assertNotNull(resp.RespObj.CancelDate);

        // A repeat cancel, sent as JSON, fails with code 9999, and a lookup then shows the invoice
        // as CNL.
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlCancelIRN> again = api.CancelIRN(session, new Gson().toJson(cancel));
        assertFalse(again.IsSuccess);
        assertEquals("9999", again.ErrorDetails.get(0).ErrorCode);
        assertEquals("CNL", api.GetEInvDetailsByIRN(session, irn.Irn, 0).RespObj.Status);
    }

    @Test
    public void eInvoiceByIrn() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        E_InvoiceCommon.RespPlGenIRN irn = StubSession.genIrn(session, StubSession.nextDocNo());

        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> resp = api.GetEInvDetailsByIRN(session, irn.Irn, 0);

        assertTrue(resp.TxnOutcome, resp.IsSuccess);
        assertEquals(irn.AckNo, resp.RespObj.AckNo);
        // The lookup by IRN returns the same signed invoice, with status ACT for an invoice that
        // was not cancelled.
        assertEquals(irn.SignedInvoice, resp.RespObj.SignedInvoice);
        assertEquals("ACT", resp.RespObj.Status);
    }

    @Test
    public void irnByDocumentDetailsWithSlashInDocNum() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        String docNo = StubSession.nextDocNo();
        E_InvoiceCommon.RespPlGenIRN irn = StubSession.genIrn(session, docNo);

        // Every nextDocNo value contains a slash (T/1, T/2 and so on), so the lookup must carry
        // the slash in the document number through intact.
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> resp = api.GetIRNDetailsByDocDetails(session, "INV", docNo, StubSession.TODAY);

        assertTrue(resp.TxnOutcome, resp.IsSuccess);
        assertEquals(irn.Irn, resp.RespObj.Irn);
    }

    @Test
    public void rawEInvoiceByAcknowledgementNumber() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        E_InvoiceCommon.RespPlGenIRN irn = StubSession.genIrn(session, StubSession.nextDocNo());

        // This call returns raw JSON text, which the test parses itself to compare the signed QR
        // code.
        APITxnModel.TxnRespWithObj<String> resp = api.GetEInvDetailsByAck(session, irn.AckNo);

        assertTrue(resp.TxnOutcome, resp.IsSuccess);
        assertEquals(irn.SignedQRCode, new Gson().fromJson(resp.RespObj, E_InvoiceCommon.RespPlGenIRN.class).SignedQRCode);
    }

    @Test
    public void signedInvoiceIsVerifiedUnlessAltered() throws Exception {
        EInvoiceSession session = StubSession.loggedIn();
        E_InvoiceCommon.RespPlGenIRN irn = api.GenIRN(session, StubSession.invoiceJson(StubSession.nextDocNo()), 0).RespObj;

        APITxnModel.TxnRespWithObj<E_InvoiceCommon.VerifyRespPl> genuine = api.VerifySignedInvoice(session, irn);
        assertTrue(genuine.TxnOutcome, genuine.IsSuccess);
        assertTrue(genuine.RespObj.IsVerified);
        assertEquals(irn.JwtIssuer, genuine.RespObj.JwtIssuerIRP);

        // Changes one character in the middle part of the JWT: the eleventh character becomes B if
        // it was A and A otherwise, so the text always changes while the header and signature stay
        // the same.
        String[] parts = irn.SignedInvoice.split("\\.");
        irn.SignedInvoice = parts[0] + "." + parts[1].substring(0, 10) + (parts[1].charAt(10) == 'A' ? 'B' : 'A') + parts[1].substring(11) + "." + parts[2];
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.VerifyRespPl> altered = api.VerifySignedInvoice(session, irn);
        // An altered invoice is still a successful call; only IsVerified turns false.
        assertTrue(altered.IsSuccess);
        assertFalse(altered.RespObj.IsVerified);
    }
}
