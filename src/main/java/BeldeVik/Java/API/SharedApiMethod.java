/*
 * Sends POST and GET calls through an EInvoiceSession and turns each reply into a
 * TxnRespWithObj<String>. Each call first asks the session to start a transaction; if that fails,
 * no request goes out, and the log code, message and info form the result. Otherwise a URL segment
 * picks a base URL from the session settings, ExecuteApi runs the request, ScanAPIResponse judges
 * the raw reply and Gson reads it as a RespPl envelope. On success the envelope's Data is
 * AES-decrypted with the base64-decoded Sek from the session login details; on failure the
 * envelope's error and info lists are returned instead.
 */
package BeldeVik.Java.API;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class SharedApiMethod {
    /**
     * Static and not final, so any code can reassign it; nothing in this class reads it.
     */
    public static String AUTH_TOKEN_REFRESHED_INTERNALLY = "ARI238";

    /**
     * Chooses the base URL by substring, checked in order: "ewaybill" gives EwbUrl, then "ewayapi"
     * gives CancelEwbUrl, and anything else gives BaseUrl. The match is case-sensitive, so
     * "EwayBill" falls through to BaseUrl. The base URL and UrlSegment reach ExecuteApi separately
     * rather than joined.
     */
    public APITxnModel.TxnRespWithObj<String> PostApi(EInvoiceSession eInvoiceSession, String JsonPayload, String UrlSegment, String ApiAction) {
        boolean isSuccess = false;
        String strOutcome = "";
        String strUrl;
        String decData = "";
        E_InvoiceCommon.APITxnLogArgs txnLog = new E_InvoiceCommon.APITxnLogArgs();
        APITxnModel.TxnRespWithObj<String> stctTxnRespWithObj = new APITxnModel.TxnRespWithObj<>();
        E_InvoiceCommon.TxnResp startTxn = eInvoiceSession.StartAPITxn();
        isSuccess = startTxn.IsSuccess;
        if (!isSuccess) {
            strOutcome = startTxn.TxnOutcome;
            txnLog = eInvoiceSession.SetAPITxnLogArgs(ApiAction, isSuccess, strOutcome, "", "");
            stctTxnRespWithObj = new APITxnModel.TxnRespWithObj<String>();
            stctTxnRespWithObj.IsSuccess = isSuccess;
            // If ErrCode is still the empty default, the outcome text starts with a space, for
            // example " msg".
            stctTxnRespWithObj.TxnOutcome = txnLog.ErrCode + " " + txnLog.OutcomeMsg;
            stctTxnRespWithObj.RespObj = txnLog.ErrInfo;
        } else {
            if (UrlSegment.contains("ewaybill")) {
                //EWB-Gen url
                strUrl = eInvoiceSession.einvoiceAPISetting.EwbUrl;
            } else if (UrlSegment.contains("ewayapi")) {
                //EWB-Cnl url
                strUrl = eInvoiceSession.einvoiceAPISetting.CancelEwbUrl;
            } else {
                //ReqIRPUrl
                strUrl = eInvoiceSession.einvoiceAPISetting.BaseUrl;
            }
            //All POST Methods in IRP
            stctTxnRespWithObj = eInvoiceSession.ExecuteApi(eInvoiceSession, strUrl, "POST", JsonPayload, UrlSegment, ApiAction);
            txnLog = eInvoiceSession.ScanAPIResponse(eInvoiceSession, ApiAction, stctTxnRespWithObj.TxnOutcome);
            Gson gson = new GsonBuilder().create();
            //Parse the response envelope
            E_InvoiceCommon.RespPl respPl = gson.fromJson(stctTxnRespWithObj.TxnOutcome, E_InvoiceCommon.RespPl.class);
            // isSuccess is already true here, so this really asks whether ScanAPIResponse judged
            // the reply a success.
            if (isSuccess == txnLog.IsSuccess) {
                decData = CryptoTools.AesDecryptData(respPl.Data, Base64Class.base64Decode(eInvoiceSession.eInvoiceAPILoginDetails.Sek));
                stctTxnRespWithObj = new APITxnModel.TxnRespWithObj<String>();
                stctTxnRespWithObj.IsSuccess = isSuccess;
                stctTxnRespWithObj.RespObj = decData;
                stctTxnRespWithObj.TxnOutcome = txnLog.ErrCode + " " + txnLog.OutcomeMsg;
            } else {
                stctTxnRespWithObj = new APITxnModel.TxnRespWithObj<String>();
                stctTxnRespWithObj.IsSuccess = txnLog.IsSuccess;
                stctTxnRespWithObj.RespObj = null;
                stctTxnRespWithObj.TxnOutcome = txnLog.ErrCode + " " + txnLog.OutcomeMsg;
                // On failure RespObj stays null; callers read the reason from TxnOutcome and these
                // lists.
                stctTxnRespWithObj.ErrorDetails = respPl.ErrorDetails;
                stctTxnRespWithObj.InfoDetails = respPl.InfoDtls;
            }
        }
        return stctTxnRespWithObj;
    }

    /**
     * Builds the full URL by plain concatenation: a segment containing "Master" is joined to
     * AuthUrl, one containing "EwayBill" to EwbUrl, and any other to BaseUrl. For example,
     * "Master/x" becomes AuthUrl + "Master/x", so the segment must carry any needed slash.
     */
    public APITxnModel.TxnRespWithObj<String> GetApi(EInvoiceSession eInvoiceSession, String UrlSegments, String ApiAction) {
        boolean isSuccess = false;
        String strOutcome = "";
        String strUrl;
        String decData = "";
        E_InvoiceCommon.APITxnLogArgs txnLog = new E_InvoiceCommon.APITxnLogArgs();
        APITxnModel.TxnRespWithObj<String> stctTxnRespWithObj = null;
        E_InvoiceCommon.TxnResp startTxn = eInvoiceSession.StartAPITxn();
        isSuccess = startTxn.IsSuccess;
        if (!isSuccess) {
            strOutcome = startTxn.TxnOutcome;
            txnLog = eInvoiceSession.SetAPITxnLogArgs(ApiAction, isSuccess, strOutcome, "", "");
            stctTxnRespWithObj = new APITxnModel.TxnRespWithObj<String>();
            stctTxnRespWithObj.IsSuccess = isSuccess;
            stctTxnRespWithObj.TxnOutcome = txnLog.ErrCode + " " + txnLog.OutcomeMsg;
            stctTxnRespWithObj.RespObj = txnLog.ErrInfo;
        } else {
            if (UrlSegments.contains("Master")) {
                //CompanyGenerateToken url
                strUrl = eInvoiceSession.einvoiceAPISetting.AuthUrl + UrlSegments;
            } else if (UrlSegments.contains("EwayBill")) {
                //EWB-Get EWB
                strUrl = eInvoiceSession.einvoiceAPISetting.EwbUrl + UrlSegments;
            } else {
                //ReqIRPUrl
                strUrl = eInvoiceSession.einvoiceAPISetting.BaseUrl + UrlSegments;
            }
            // GET sends an empty payload, segment and action to ExecuteApi; ApiAction is still
            // given to ScanAPIResponse for logging.
            stctTxnRespWithObj = eInvoiceSession.ExecuteApi(eInvoiceSession, strUrl, "GET", "", "", "");
            txnLog = eInvoiceSession.ScanAPIResponse(eInvoiceSession, ApiAction, stctTxnRespWithObj.TxnOutcome);
            Gson gson = new GsonBuilder().create();
            //Parse the response envelope
            E_InvoiceCommon.RespPl respPl = gson.fromJson(stctTxnRespWithObj.TxnOutcome, E_InvoiceCommon.RespPl.class);

            // The try covers only decryption and building the result, not the request or the parse
            // above. Any exception here gives IsSuccess false with the exception message as the
            // outcome.
            try {
                if (isSuccess == txnLog.IsSuccess) {
                    decData = CryptoTools.AesDecryptData(respPl.Data, Base64Class.base64Decode(eInvoiceSession.eInvoiceAPILoginDetails.Sek));
                    stctTxnRespWithObj = new APITxnModel.TxnRespWithObj<String>();
                    stctTxnRespWithObj.IsSuccess = isSuccess;
                    stctTxnRespWithObj.RespObj = decData;
                    // A success gives the fixed outcome "Success", whereas PostApi returns the log
                    // code and message.
                    stctTxnRespWithObj.TxnOutcome = "Success";
                } else {
                    stctTxnRespWithObj = new APITxnModel.TxnRespWithObj<String>();
                    stctTxnRespWithObj.IsSuccess = txnLog.IsSuccess;
                    stctTxnRespWithObj.RespObj = null;
                    stctTxnRespWithObj.TxnOutcome = txnLog.ErrCode + " " + txnLog.OutcomeMsg;
                    stctTxnRespWithObj.ErrorDetails = respPl.ErrorDetails;
                    stctTxnRespWithObj.InfoDetails = respPl.InfoDtls;
                }
            } catch (Exception ex) {
                stctTxnRespWithObj = new APITxnModel.TxnRespWithObj<String>();
                stctTxnRespWithObj.IsSuccess = false;
                stctTxnRespWithObj.RespObj = null;
                stctTxnRespWithObj.TxnOutcome = ex.getMessage();
            }
        }
        return stctTxnRespWithObj;
    }
}
