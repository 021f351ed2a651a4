/*
 * Test helper shared by the JUnit classes: it starts one StubServer on a free port at first use
 * and builds sessions, document numbers and invoice JSON aimed at it. settingsJson starts the
 * server lazily, session() fills both the settings and the login details from that same JSON,
 * loggedIn() adds a login that must succeed, and genIrn generates an IRN and asserts that it
 * worked.
 */
package BeldeVik.Java.API;

import EInvoiceStub.StubServer;
import com.google.gson.Gson;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertTrue;

/**
 * Test helper: starts the stand-in server once on a free port and builds sessions pointed at it.
 */
class StubSession {
    static final String SELLER_GSTIN = "29AAACB1234C1Z5";
    static final String BUYER_GSTIN = "27AABCM5678D1Z2";
    /**
     * Fixed once when the class loads, in dd/MM/yyyy, so invoices and lookups within one run share
     * a date.
     */
    static final String TODAY = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
    private static final Gson gson = new Gson();
    private static StubServer stub;
    private static int docCount;

    /**
     * Synchronized so that concurrent first callers start only one server; port 0 lets the system
     * pick a free port.
     */
    static synchronized String settingsJson() throws Exception {
        if (stub == null) {
            stub = StubServer.start(0);
        }
        return gson.toJson(stub.settings());
    }

    /** A session holding the stand-in's settings and the seller's login details, not logged in. */
    static EInvoiceSession session() throws Exception {
        EInvoiceSession session = new EInvoiceSession(false, false);
        session.einvoiceAPISetting = gson.fromJson(settingsJson(), E_InvoiceAPISetting.class);
        // The same JSON fills both objects; Gson takes the fields that match each class and
        // ignores the rest.
        session.eInvoiceAPILoginDetails = gson.fromJson(settingsJson(), E_InvoiceAPILoginDetails.class);
        return session;
    }

    static EInvoiceSession loggedIn() throws Exception {
        EInvoiceSession session = session();
        assertTrue(new EInvoiceApiCall().GetAuthToken(session).IsSuccess);
        return session;
    }

    /**
     * Numbers run T/1, T/2 and so on within one run, giving each test a fresh document number and
     * so no duplicate refusal.
     */
    static synchronized String nextDocNo() {
        return "T/" + (++docCount);
    }

    /**
     * Builds an invoice whose amounts agree: 10 at 100 is 1000, plus 18% IGST of 180, for a total
     * of 1180. docNo is inserted without escaping, so it must not contain quotes.
     */
    static String invoiceJson(String docNo) {
        return "{\"Version\":\"1.1\",\"TranDtls\":{\"TaxSch\":\"GST\",\"SupTyp\":\"B2B\"},"
                + "\"DocDtls\":{\"Typ\":\"INV\",\"No\":\"" + docNo + "\",\"Dt\":\"" + TODAY + "\"},"
                + "\"SellerDtls\":{\"Gstin\":\"" + SELLER_GSTIN + "\",\"LglNm\":\"Bengaluru Traders\",\"Addr1\":\"12 MG Road\",\"Loc\":\"Bengaluru\",\"Pin\":560001,\"Stcd\":\"29\"},"
                + "\"BuyerDtls\":{\"Gstin\":\"" + BUYER_GSTIN + "\",\"LglNm\":\"Mumbai Retail\",\"Pos\":\"27\",\"Addr1\":\"7 Marine Drive\",\"Loc\":\"Mumbai\",\"Pin\":400020,\"Stcd\":\"27\"},"
                + "\"ValDtls\":{\"AssVal\":1000,\"IgstVal\":180,\"TotInvVal\":1180},"
                + "\"ItemList\":[{\"SlNo\":\"1\",\"PrdDesc\":\"Steel rods\",\"IsServc\":\"N\",\"HsnCd\":\"7214\",\"Qty\":10,\"Unit\":\"NOS\","
                + "\"UnitPrice\":100,\"TotAmt\":1000,\"AssAmt\":1000,\"GstRt\":18,\"IgstAmt\":180,\"TotItemVal\":1180}]}";
    }

    /** Generates an IRN for a new invoice and asserts that it succeeded. */
    static E_InvoiceCommon.RespPlGenIRN genIrn(EInvoiceSession session, String docNo) {
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> resp = new EInvoiceApiCall().GenIRN(session, invoiceJson(docNo), 0);
        assertTrue(resp.TxnOutcome, resp.IsSuccess);
        return resp.RespObj;
    }
}
