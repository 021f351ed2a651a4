/*
 * The library used as a caller uses it, against the stand-in server in stubs/. Start the stand-in
 * first (see README), then run this from the same folder; an optional argument gives its port.
 */

import BeldeVik.Java.API.APITxnModel;
import BeldeVik.Java.API.AuthTokenHandler;
import BeldeVik.Java.API.EInvoiceApiCall;
import BeldeVik.Java.API.EInvoiceSession;
import BeldeVik.Java.API.E_InvoiceAPILoginDetails;
import BeldeVik.Java.API.E_InvoiceAPISetting;
import BeldeVik.Java.API.E_InvoiceCommon;
import BeldeVik.Java.API.Shared;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;

/**
 * Runs one pass of the client flow against a server on localhost: save the settings and login
 * details, log in, generate an IRN, verify its signed invoice and cancel it, printing the outcome
 * of each step.
 */
public class EInvoiceExample {
    public static void main(String[] args) {
        // With no argument the port is 8085; an argument of 9000 gives a base of localhost on port
        // 9000, and every URL below is built from that base.
        String url = "http://localhost:" + (args.length > 0 ? args[0] : "8085");
        E_InvoiceAPISetting setting = new E_InvoiceAPISetting();
        setting.AspUserId = "stub-asp";
        setting.AspPassword = "stub-asp-password";
        setting.AuthUrl = url + "/eivital/v1.04";
        setting.BaseUrl = url + "/eicore/v1.03";
        setting.EwbUrl = url + "/eiewb/v1.03";
        setting.CancelEwbUrl = url + "/ewaybillapi/v1.03";
        setting.VerifySignedInvoiceUrl = url + "/aspapi/v1.0/VerifySignedInvoice";
        // Settings and login details are saved before the session is built, because the
        // no-argument EInvoiceSession constructor loads them from the saved files, as SharedTest
        // checks for a new session.
        Shared.SaveAPISetting(setting);
        E_InvoiceAPILoginDetails login = new E_InvoiceAPILoginDetails();
        login.GSTIN = "29AAACB1234C1Z5";
        login.UserName = "seller29";
        login.Password = "Seller@29";
        Shared.SaveApiLoginDetail(login);

        EInvoiceSession session = new EInvoiceSession();
        // The listener is registered before GetAuthToken so that the token renewal done by this
        // login reaches it; AuthTest expects one call per renewal.
        AuthTokenHandler.addListner(() -> System.out.println("Listener: auth token renewed"));
        EInvoiceApiCall api = new EInvoiceApiCall();
        // TxnOutcome holds the outcome text whether or not the login succeeded.
        System.out.println("GetAuthToken:" + api.GetAuthToken(session).TxnOutcome);

        E_InvoiceCommon.ReqPlGenIRN invoice = new E_InvoiceCommon.ReqPlGenIRN();
        invoice.Version = "1.1";
        invoice.TranDtls = new E_InvoiceCommon.ReqPlGenIRN.TranDetails();
        invoice.TranDtls.TaxSch = "GST";
        invoice.TranDtls.SupTyp = "B2B";
        invoice.DocDtls = new E_InvoiceCommon.ReqPlGenIRN.DocDetails();
        invoice.DocDtls.Typ = "INV";
        // Keeps the last six digits of the millisecond clock, so 5000000123456 gives EX/123456;
        // reruns usually get a new number and are not refused as duplicates, which InvoiceTest
        // shows fail with 2150.
        invoice.DocDtls.No = "EX/" + System.currentTimeMillis() % 1000000;
        // Today's date in day/month/year order, the same pattern StubSession uses for invoice
        // dates.
        invoice.DocDtls.Dt = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        invoice.SellerDtls = new E_InvoiceCommon.ReqPlGenIRN.SellerDetails();
        // The seller GSTIN is taken from the login details so the invoice matches the account that
        // logged in.
        invoice.SellerDtls.Gstin = login.GSTIN;
        invoice.SellerDtls.LglNm = "Bengaluru Traders Private Limited";
        invoice.SellerDtls.Addr1 = "12 MG Road";
        invoice.SellerDtls.Loc = "Bengaluru";
        invoice.SellerDtls.Pin = 560001;
        invoice.SellerDtls.Stcd = "29";
        invoice.BuyerDtls = new E_InvoiceCommon.ReqPlGenIRN.BuyerDetails();
        invoice.BuyerDtls.Gstin = "27AABCM5678D1Z2";
        invoice.BuyerDtls.LglNm = "Mumbai Retail LLP";
        invoice.BuyerDtls.Pos = "27";
        invoice.BuyerDtls.Addr1 = "7 Marine Drive";
        invoice.BuyerDtls.Loc = "Mumbai";
        invoice.BuyerDtls.Pin = 400020;
        invoice.BuyerDtls.Stcd = "27";
        E_InvoiceCommon.ReqPlGenIRN.ItmList item = new E_InvoiceCommon.ReqPlGenIRN.ItmList();
        item.SlNo = "1";
        item.PrdDesc = "Steel rods";
        item.IsServc = "N";
        item.HsnCd = "7214";
        // The item amounts agree: 10 units at 100 give 1000 assessable, 18% IGST on that is 180,
        // and the item total is 1180.
        item.Qty = 10;
        item.Unit = "NOS";
        item.UnitPrice = 100;
        item.TotAmt = 1000;
        item.AssAmt = 1000;
        item.GstRt = 18;
        item.IgstAmt = 180;
        item.TotItemVal = 1180;
        invoice.ItemList = Collections.singletonList(item);
        invoice.ValDtls = new E_InvoiceCommon.ReqPlGenIRN.ValDetails();
        // The invoice totals repeat the single item's values: 1000 assessable plus 180 IGST gives
        // 1180.
        invoice.ValDtls.AssVal = 1000;
        invoice.ValDtls.IgstVal = 180;
        invoice.ValDtls.TotInvVal = 1180;

        // The third argument sets the QR code image size; InvoiceTest expects the image width to
        // equal it, so 200 gives a width of 200.
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> irn = api.GenIRN(session, invoice, 250);
        System.out.println("GenIRN:" + irn.TxnOutcome);
        // Stops when generation fails, since every later step reads irn.RespObj.
        if (!irn.IsSuccess) {
            return;
        }
        System.out.println("  Irn: " + irn.RespObj.Irn);
        System.out.println("  AckNo: " + irn.RespObj.AckNo);
        System.out.println("  QR matrix: " + irn.RespObj.QrCodeImage.getWidth() + " x " + irn.RespObj.QrCodeImage.getHeight());
        // ExtractedSignedInvoiceData is the signed invoice already read back into an object, so
        // its seller GSTIN can be compared with the one sent.
        System.out.println("  Seller GSTIN in the signed invoice: " + irn.RespObj.ExtractedSignedInvoiceData.SellerDtls.Gstin);

        // Verification takes the whole generated response, not only the IRN.
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.VerifyRespPl> verified = api.VerifySignedInvoice(session, irn.RespObj);
        System.out.println("VerifySignedInvoice: " + verified.TxnOutcome);
        // RespObj is checked for null so that a failed verification prints false instead of
        // throwing.
        System.out.println("  IsVerified: " + (verified.RespObj != null && verified.RespObj.IsVerified));

        E_InvoiceCommon.ReqPlCancelIRN cancel = new E_InvoiceCommon.ReqPlCancelIRN();
        cancel.Irn = irn.RespObj.Irn;
        // Cancel reason code 1 with a free-text remark, the same pair InvoiceTest uses.
        cancel.CnlRsn = "1";
        cancel.CnlRem = "Wrong entry";
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlCancelIRN> cancelled = api.CancelIRN(session, cancel);
        System.out.println("CancelIRN:" + cancelled.TxnOutcome);
        System.out.println("  CancelDate: " + cancelled.RespObj.CancelDate);
    }
}
