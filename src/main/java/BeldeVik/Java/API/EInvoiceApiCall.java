/*
 * Wraps calls to an e-invoice web API around a shared EInvoiceSession. GetAuthToken logs in and
 * stores the returned token, expiry and decrypted session key in that session. The other calls go
 * through SharedApiMethod.PostApi or GetApi with a URL segment and an action name. Each takes the
 * raw string reply and, only when the transport reported success, deserializes it with Gson into a
 * typed payload; a parse failure turns IsSuccess false and rewrites the outcome text. Overloads
 * taking typed request objects serialize them and delegate to the string-payload versions, while
 * VerifySignedInvoice posts directly with OkHttp.
 */
package BeldeVik.Java.API;

import com.auth0.jwt.JWT;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Holds no fields: every method builds its own Gson, SharedApiMethod or HTTP client, so the only
 * state carried between calls is what they write into the EInvoiceSession passed in.
 */
public class EInvoiceApiCall {

    /**
     * Logs in and refreshes the session's credentials: it passes the StartAPITxn gate, builds an
     * auth payload with a fresh RSA-encrypted app key, executes it, scans the reply, and on Status
     * 1 copies token, expiry, decrypted Sek, client id and user name into the session.
     * ForceRefreshAccessToken is sent to the server unchanged. The returned RespObj is the same
     * session object that came in, on failure too, so callers read the new token from it.
     */
    public APITxnModel.TxnRespWithObj<EInvoiceSession> GetAuthToken(EInvoiceSession eInvoiceSession, Boolean ForceRefreshAccessToken){
        // Tracks the final result; every branch below sets it before the return, while TxnOutcome
        // is built from txnLogArgs rather than from this flag.
        boolean isSuccess=false;

        // Holds the raw reply from ExecuteApi; its TxnOutcome is the JSON text that is scanned and
        // parsed below.
        APITxnModel.TxnRespWithObj txnResp=new APITxnModel.TxnRespWithObj<>();
        Gson gson = new GsonBuilder().create();
        String ApiAction="auth";
        E_InvoiceCommon.ReqPl reqPl=new E_InvoiceCommon.ReqPl();
        reqPl.data=new E_InvoiceCommon.ReqPl.AuthReqPl();
        E_InvoiceCommon.APITxnLogArgs txnLogArgs=new E_InvoiceCommon.APITxnLogArgs();
        // StartAPITxn(true) must succeed before any request is built; on failure its TxnOutcome
        // becomes the outcome message and no network call is made.
        E_InvoiceCommon.TxnResp startTxnResp=eInvoiceSession.StartAPITxn(true);
        isSuccess=startTxnResp.IsSuccess;
        if(!isSuccess) {
            txnLogArgs=EInvoiceSession.SetAPITxnLogArgs("Auth", isSuccess, startTxnResp.TxnOutcome,  "", "");
        }
        else {
            String strUrl=eInvoiceSession.einvoiceAPISetting.AuthUrl;
            String strMethod = "POST";
            try {
                boolean IsProduction;
                // Chooses which RSA public key CryptoTools uses: a BaseUrl containing the test
                // host substring means non-production, and any other BaseUrl is treated as
                // production.
                if (eInvoiceSession.einvoiceAPISetting.BaseUrl.contains("testapi.taxprogsp.co.in/"))
                {
                    IsProduction = false;
                } else {
                    IsProduction = true;
                }
                // The plaintext app key is kept in the login details before it is encrypted,
                // because the Sek in the reply is AES-encrypted under it and is decrypted further
                // down; only the RSA-encrypted copy goes into the payload.
                reqPl.data.AppKey = CryptoTools.generateSecureKey();
                eInvoiceSession.eInvoiceAPILoginDetails.AppKey = reqPl.data.AppKey;
                reqPl.data.AppKey = CryptoTools.RSAEncryptString(reqPl.data.AppKey, IsProduction);
                reqPl.data.UserName = eInvoiceSession.eInvoiceAPILoginDetails.UserName;
                // The password is turned into UTF-8 bytes and RSA-encrypted with the same
                // production or test choice as the app key.
                reqPl.data.Password = CryptoTools.RSAEncrypt(eInvoiceSession.eInvoiceAPILoginDetails.Password.getBytes("UTF-8"), IsProduction);
                reqPl.data.ForceRefreshAccessToken=ForceRefreshAccessToken;
                String payload = gson.toJson(reqPl);
                String UrlSegment = "/auth";
                // Sends the JSON body by POST to AuthUrl with the "/auth" segment and the "auth"
                // action.
                txnResp = eInvoiceSession.ExecuteApi(eInvoiceSession, strUrl, strMethod, payload, UrlSegment, ApiAction);

                // ScanAPIResponse decides success from the raw outcome text; only when it reports
                // success is that text parsed as an auth reply.
                txnLogArgs=eInvoiceSession.ScanAPIResponse(eInvoiceSession,"Auth",txnResp.TxnOutcome);
                try {
                    isSuccess=txnLogArgs.IsSuccess;
                    if (txnLogArgs.IsSuccess) {
                        E_InvoiceCommon.RespAuthPl respPl = gson.fromJson(txnResp.TxnOutcome, E_InvoiceCommon.RespAuthPl.class);
                        // A Status other than 1 leaves the session untouched and keeps the scan
                        // result as the outcome, with isSuccess still true from the scan.
                        if (respPl.Status == 1) {
                            // When the server returns the same token, the outcome message says
                            // the old token is still valid, and the fields are refreshed anyway.
                            if(respPl.Data.AuthToken.equals(eInvoiceSession.eInvoiceAPILoginDetails.AuthToken)){
                                // In the reused-token case success takes ExecuteApi's own flag,
                                // and the message carries the expiry the server returned.
                                txnLogArgs.IsSuccess=txnResp.IsSuccess;
                                txnLogArgs.OutcomeMsg="Validity of previous Auth Token is not expired. It will expire on : "+respPl.Data.TokenExpiry;
                            }
                            eInvoiceSession.eInvoiceAPILoginDetails.AuthToken = respPl.Data.AuthToken;
                            eInvoiceSession.eInvoiceAPILoginDetails.E_InvoiceTokenExp = respPl.Data.TokenExpiry;
                            // Sek arrives AES-encrypted under the Base64-decoded plaintext app key
                            // saved earlier; a decode or decrypt failure lands in the inner catch
                            // with its own message.
                            eInvoiceSession.eInvoiceAPILoginDetails.Sek = CryptoTools.AesDecrypt(respPl.Data.Sek,Base64Class.base64Decode(eInvoiceSession.eInvoiceAPILoginDetails.AppKey));
                            eInvoiceSession.einvoiceAPISetting.client_id=respPl.Data.ClientId;
                            eInvoiceSession.eInvoiceAPILoginDetails.UserName=respPl.Data.UserName;
                            // Saved only when the session loads its login details from the config
                            // file, so the stored copy keeps in step with the new token.
                            if(eInvoiceSession.LoadAPILoginDetailsFromConfigFile){
                                Shared.SaveApiLoginDetail(eInvoiceSession.eInvoiceAPILoginDetails);
                            }
                            // Notifies AuthTokenHandler only after every session field above has
                            // been updated.
                            AuthTokenHandler.RenewedAuthToken();
                            // Rebuilds the log args from the outcome message, which is the expiry
                            // note when the token was reused, replacing the args returned by the
                            // scan.
                            txnLogArgs=EInvoiceSession.SetAPITxnLogArgs("Auth", isSuccess, txnLogArgs.OutcomeMsg, "", "");
                        }
                    }
                } catch (Exception ex) {
                    // Parse, decrypt or save failures mark the call failed but keep the scanned
                    // ErrCode, so the outcome reads that code followed by this message.
                    isSuccess=false;
                    txnLogArgs.OutcomeMsg="Error while decrypting or decoding received data. "+ ex.getMessage();
                }
            } catch (Exception e) {
                // Reached by failures before the inner block, such as key generation, encryption
                // or the request itself; txnLogArgs is then still the fresh instance created at
                // the top.
                isSuccess=false;
                txnLogArgs.OutcomeMsg= e.getMessage();
            }
        }
        APITxnModel.TxnRespWithObj<EInvoiceSession> txnObj=new APITxnModel.TxnRespWithObj<EInvoiceSession>();
        txnObj.IsSuccess=isSuccess;
        // The outcome text is ErrCode and the message joined by one space.
        txnObj.TxnOutcome=txnLogArgs.ErrCode+" "+txnLogArgs.OutcomeMsg;
        txnObj.RespObj=eInvoiceSession;
        return txnObj;
    }

    /**
     * Never forces a refresh, so the server may hand back the current token, which leads to the
     * not-expired message above.
     */
    public APITxnModel.TxnRespWithObj<EInvoiceSession> GetAuthToken(EInvoiceSession eInvoiceSession){
        return GetAuthToken(eInvoiceSession,false);
    }

    /**
     * Serializes the typed request with default Gson settings, which leave out null fields, and
     * delegates to the string overload.
     */
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> GenIRN(EInvoiceSession eInvoiceSession,E_InvoiceCommon.ReqPlGenIRN reqPlGenIRN,int QRCodeSize){
        Gson gson = new GsonBuilder().create();
        String payload = gson.toJson(reqPlGenIRN);
        return GenIRN(eInvoiceSession,payload,QRCodeSize);
    }

    /**
     * Posts the invoice JSON to /Invoice and, on transport success, fully expands the reply
     * through ParseIrnResp, rendering the QR code QRCodeSize pixels square.
     */
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> GenIRN(EInvoiceSession eInvoiceSession,String JsonPayload,int QRCodeSize) {
        SharedApiMethod apiMethod = new SharedApiMethod();
        Gson gson = new GsonBuilder().create();

        String UrlSegments="/Invoice";
        String ApiAction="GenIRN";

        APITxnModel.TxnRespWithObj<String> respObj= apiMethod.PostApi(eInvoiceSession,JsonPayload,UrlSegments,ApiAction);
        String strOutcome=respObj.TxnOutcome;
        // When the post fails, this empty instance is returned rather than null, unlike the
        // parse-failure paths of the other calls.
        E_InvoiceCommon.RespPlGenIRN respPlGenIRN=new E_InvoiceCommon.RespPlGenIRN();
        if(respObj.IsSuccess){
            try {
                respPlGenIRN=ParseIrnResp(respObj.RespObj,QRCodeSize);
            }
            catch (Exception ex){
                // If JWT decoding or QR encoding fails, the call is reported as failed, but the
                // plain reply fields are still deserialized so the caller keeps the IRN data
                // without the extracted parts.
                strOutcome="Error while parsing Irn Responce"+ex.getMessage();
                respObj.IsSuccess=false;
                respPlGenIRN= gson.fromJson(respObj.RespObj, E_InvoiceCommon.RespPlGenIRN.class);
            }
        }
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> txnRespWithObj=new APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN>();
        txnRespWithObj.IsSuccess=respObj.IsSuccess;
        txnRespWithObj.TxnOutcome=strOutcome;
        txnRespWithObj.RespObj=respPlGenIRN;
        // Info and error details are copied straight from the raw reply, whatever the parse
        // result.
        txnRespWithObj.InfoDetails=respObj.InfoDetails;
        txnRespWithObj.ErrorDetails=respObj.ErrorDetails;

        return txnRespWithObj;

    }

    /// <summary>
/// Cancel IRN
/// </summary>
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlCancelIRN> CancelIRN(EInvoiceSession eInvoiceSession,String reqPlCanelIRN){

        // Posts an already serialized cancel request to /Invoice/Cancel; on a parse failure
        // RespObj becomes null and the outcome names the Gson error.
        SharedApiMethod apiMethod=new SharedApiMethod();
        Gson gson = new Gson();

        String UrlSegments="/Invoice/Cancel";
        String ApiAction="GenIRN";

        APITxnModel.TxnRespWithObj<String> respObj= apiMethod.PostApi(eInvoiceSession,reqPlCanelIRN,UrlSegments,ApiAction);
        String strOutcome=respObj.TxnOutcome;
        E_InvoiceCommon.RespPlCancelIRN respPlCancelIRN=new E_InvoiceCommon.RespPlCancelIRN();
        if(respObj.IsSuccess){
            try {
                respPlCancelIRN= gson.fromJson(respObj.RespObj, E_InvoiceCommon.RespPlCancelIRN.class);
            }
            catch (Exception ex){
                strOutcome="Error while Deaserializing data "+ex.getMessage();
                respObj.IsSuccess=false;
                respPlCancelIRN=null;
            }
        }
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlCancelIRN> txnRespWithObj=new APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlCancelIRN>();
        txnRespWithObj.IsSuccess=respObj.IsSuccess;
        txnRespWithObj.TxnOutcome=strOutcome;
        txnRespWithObj.RespObj=respPlCancelIRN;
        txnRespWithObj.InfoDetails=respObj.InfoDetails;
        txnRespWithObj.ErrorDetails=respObj.ErrorDetails;

        return txnRespWithObj;
    }

    /// <summary>
/// Cancel IRN
/// </summary>
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlCancelIRN> CancelIRN(EInvoiceSession eInvoiceSession,E_InvoiceCommon.ReqPlCancelIRN  reqPlCancelIRN){
        // Serializes the typed cancel request and delegates to the string overload, so both paths
        // share one post and parse.
        Gson gson = new GsonBuilder().create();
        String payload = gson.toJson(reqPlCancelIRN);
        return CancelIRN(eInvoiceSession,payload);
    }

    /// <summary>
/// Get E-Invoice details by IRN number
/// </summary>
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> GetEInvDetailsByIRN(EInvoiceSession eInvoiceSession,String IRN,int QRCodeSize) throws WriterException, IOException {
        // Fetches by GET on /Invoice/irn/ followed by the IRN as given; the reply is deserialized
        // without ParseIrnResp, so the JWT issuer, extracted invoice data and QR image are left
        // unset.
        SharedApiMethod apiMethod=new SharedApiMethod();
        Gson gson = new GsonBuilder().create();

        String UrlSegments="/Invoice/irn/"+IRN;
        String ApiAction="";

        APITxnModel.TxnRespWithObj<String> respObj= apiMethod.GetApi(eInvoiceSession,UrlSegments,ApiAction);
        String strOutcome=respObj.TxnOutcome;
        E_InvoiceCommon.RespPlGenIRN respPlGenIRN=new E_InvoiceCommon.RespPlGenIRN();
        if(respObj.IsSuccess){
            try {
                respPlGenIRN= gson.fromJson(respObj.RespObj, E_InvoiceCommon.RespPlGenIRN.class);
            }
            catch (Exception ex){
                strOutcome="Error while Deaserializing data "+ex.getMessage();
                respObj.IsSuccess=false;
                respPlGenIRN=null;
            }
        }
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> txnRespWithObj=new APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN>();
        txnRespWithObj.IsSuccess=respObj.IsSuccess;
        txnRespWithObj.TxnOutcome=strOutcome;
        txnRespWithObj.RespObj=respPlGenIRN;
        txnRespWithObj.InfoDetails=respObj.InfoDetails;
        txnRespWithObj.ErrorDetails=respObj.ErrorDetails;

        return txnRespWithObj;
    }

    /// <summary>
/// Get IRN details by document details
/// </summary>
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> GetIRNDetailsByDocDetails(EInvoiceSession eInvoiceSession,String DocType,String DocNum,String DocDate) throws WriterException, IOException {
        SharedApiMethod apiMethod=new SharedApiMethod();
        Gson gson = new GsonBuilder().create();

        // DocNum and DocDate are URL-encoded as UTF-8, so "INV/1" becomes "INV%2F1", while DocType
        // is appended as given.
        String UrlSegments="/Invoice/irnbydocdetails?DocType="+DocType+"&DocNum="+ URLEncoder.encode(DocNum, StandardCharsets.UTF_8.toString())+"&DocDate="+URLEncoder.encode(DocDate, StandardCharsets.UTF_8.toString());
        String ApiAction="";

        // The reply is read into the same RespPlGenIRN type as GenIRN, with no JWT or QR
        // expansion.
        APITxnModel.TxnRespWithObj<String> respObj= apiMethod.GetApi(eInvoiceSession,UrlSegments,ApiAction);
        String strOutcome=respObj.TxnOutcome;
        E_InvoiceCommon.RespPlGenIRN respPlGenIRN=new E_InvoiceCommon.RespPlGenIRN();
        if(respObj.IsSuccess){
            try {
                respPlGenIRN= gson.fromJson(respObj.RespObj, E_InvoiceCommon.RespPlGenIRN.class);
            }
            catch (Exception ex){
                strOutcome="Error while Deaserializing data "+ex.getMessage();
                respObj.IsSuccess=false;
                respPlGenIRN=null;
            }
        }
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN> txnRespWithObj=new APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenIRN>();
        txnRespWithObj.IsSuccess=respObj.IsSuccess;
        txnRespWithObj.TxnOutcome=strOutcome;
        txnRespWithObj.RespObj=respPlGenIRN;
        txnRespWithObj.InfoDetails=respObj.InfoDetails;
        txnRespWithObj.ErrorDetails=respObj.ErrorDetails;

        return txnRespWithObj;
    }

    /// <summary>
/// Get raw E-Invoice details by acknowledgement number
/// </summary>
    public APITxnModel.TxnRespWithObj<String> GetEInvDetailsByAck(EInvoiceSession eInvoiceSession,String Ack){
        SharedApiMethod apiMethod=new SharedApiMethod();

        // Returns the GetApi result unchanged, with no Gson parsing, so RespObj is the reply
        // string itself.
        String UrlSegments="/Invoice/"+Ack;
        String ApiAction="";

        return apiMethod.GetApi(eInvoiceSession,UrlSegments,ApiAction);
    }

    /**
     * Get details of a GSTIN
     */
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGetGSTIN> GetGSTINDetails(EInvoiceSession eInvoiceSession,String GSTIN){
        SharedApiMethod apiMethod=new SharedApiMethod();
        Gson gson = new GsonBuilder().create();

        // Looks up a GSTIN by GET on /Master/gstin/ with the value appended as given, and reads
        // the reply into RespPlGetGSTIN.
        String UrlSegments="/Master/gstin/"+GSTIN;
        String ApiAction="GetGSTINDetails";

        APITxnModel.TxnRespWithObj<String> respObj= apiMethod.GetApi(eInvoiceSession,UrlSegments,ApiAction);
        String strOutcome=respObj.TxnOutcome;
        E_InvoiceCommon.RespPlGetGSTIN respPlGetGSTIN=new E_InvoiceCommon.RespPlGetGSTIN();
        if(respObj.IsSuccess){
            try {
                respPlGetGSTIN= gson.fromJson(respObj.RespObj, E_InvoiceCommon.RespPlGetGSTIN.class);
            }
            catch (Exception ex){
                strOutcome="Error while Deaserializing data "+ex.getMessage();
                respObj.IsSuccess=false;
                respPlGetGSTIN=null;
            }
        }
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGetGSTIN> txnRespWithObj=new APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGetGSTIN>();
        txnRespWithObj.IsSuccess=respObj.IsSuccess;
        txnRespWithObj.TxnOutcome=strOutcome;
        txnRespWithObj.RespObj=respPlGetGSTIN;
        txnRespWithObj.InfoDetails=respObj.InfoDetails;
        txnRespWithObj.ErrorDetails=respObj.ErrorDetails;

        return txnRespWithObj;
    }

    /**
     * Sync details of a GSTIN
     */
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGetGSTIN> SyncGSTINDetails(EInvoiceSession eInvoiceSession,String GSTIN){
        SharedApiMethod apiMethod=new SharedApiMethod();
        Gson gson = new GsonBuilder().create();

        // Same flow as GetGSTINDetails but against /Master/syncgstin/ with its own action name,
        // read into the same RespPlGetGSTIN type.
        String UrlSegments="/Master/syncgstin/"+GSTIN;
        String ApiAction="SyncGSTIN";

        APITxnModel.TxnRespWithObj<String> respObj= apiMethod.GetApi(eInvoiceSession,UrlSegments,ApiAction);
        String strOutcome=respObj.TxnOutcome;
        E_InvoiceCommon.RespPlGetGSTIN respPlGetGSTIN=new E_InvoiceCommon.RespPlGetGSTIN();
        if(respObj.IsSuccess){
            try {
                respPlGetGSTIN= gson.fromJson(respObj.RespObj, E_InvoiceCommon.RespPlGetGSTIN.class);
            }
            catch (Exception ex){
                strOutcome="Error while Deaserializing data "+ex.getMessage();
                respObj.IsSuccess=false;
                respPlGetGSTIN=null;
            }
        }
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGetGSTIN> txnRespWithObj=new APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGetGSTIN>();
        txnRespWithObj.IsSuccess=respObj.IsSuccess;
        txnRespWithObj.TxnOutcome=strOutcome;
        txnRespWithObj.RespObj=respPlGetGSTIN;
        txnRespWithObj.InfoDetails=respObj.InfoDetails;
        txnRespWithObj.ErrorDetails=respObj.ErrorDetails;

        return txnRespWithObj;
    }

    /**
     * Get EWB details of an IRN number
     */
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespGetEWBByIRN> GetEWBDetailsByIRN(EInvoiceSession eInvoiceSession,String IRN_No){
        SharedApiMethod apiMethod=new SharedApiMethod();
        Gson gson = new GsonBuilder().create();

        // Reads the e-way bill linked to an IRN by GET on /EwayBill/IRN/; a parse failure sets
        // RespObj to null.
        String UrlSegments="/EwayBill/IRN/"+IRN_No;
        String ApiAction="GetEWBByIRN";

        APITxnModel.TxnRespWithObj<String> respObj= apiMethod.GetApi(eInvoiceSession,UrlSegments,ApiAction);
        String strOutcome=respObj.TxnOutcome;
        E_InvoiceCommon.RespGetEWBByIRN respPlGetEwbByIrn=new E_InvoiceCommon.RespGetEWBByIRN();
        if(respObj.IsSuccess){
            try {
                respPlGetEwbByIrn= gson.fromJson(respObj.RespObj, E_InvoiceCommon.RespGetEWBByIRN.class);
            }
            catch (Exception ex){
                strOutcome="Error while Deaserializing data "+ex.getMessage();
                respObj.IsSuccess=false;
                respPlGetEwbByIrn=null;
            }
        }
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespGetEWBByIRN> txnRespWithObj=new APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespGetEWBByIRN>();
        txnRespWithObj.IsSuccess=respObj.IsSuccess;
        txnRespWithObj.TxnOutcome=strOutcome;
        txnRespWithObj.RespObj=respPlGetEwbByIrn;
        txnRespWithObj.InfoDetails=respObj.InfoDetails;
        txnRespWithObj.ErrorDetails=respObj.ErrorDetails;

        return txnRespWithObj;
    }

    /**
     *  Generate EWB by IRN
     */
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenEwbByIRN> GenEwbByIRN(EInvoiceSession eInvoiceSession,String reqPlGenEwbByIRN){
        SharedApiMethod apiMethod=new SharedApiMethod();
        Gson gson = new Gson();

        // Posts an already serialized request to /ewaybill; the typed overload below feeds this
        // method.
        String UrlSegments="/ewaybill";
        String ApiAction="GenEwbByIRN";

        APITxnModel.TxnRespWithObj<String> respObj= apiMethod.PostApi(eInvoiceSession,reqPlGenEwbByIRN,UrlSegments,ApiAction);
        String strOutcome=respObj.TxnOutcome;
        E_InvoiceCommon.RespPlGenEwbByIRN respPlGenEwbByIRN=new E_InvoiceCommon.RespPlGenEwbByIRN();
        if(respObj.IsSuccess){
            try {
                respPlGenEwbByIRN= gson.fromJson(respObj.RespObj, E_InvoiceCommon.RespPlGenEwbByIRN.class);
            }
            catch (Exception ex){
                strOutcome="Error while Deaserializing data "+ex.getMessage();
                respObj.IsSuccess=false;
                respPlGenEwbByIRN=null;
            }
        }
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenEwbByIRN> txnRespWithObj=new APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenEwbByIRN>();
        txnRespWithObj.IsSuccess=respObj.IsSuccess;
        txnRespWithObj.TxnOutcome=strOutcome;
        txnRespWithObj.RespObj=respPlGenEwbByIRN;
        txnRespWithObj.InfoDetails=respObj.InfoDetails;
        txnRespWithObj.ErrorDetails=respObj.ErrorDetails;

        return txnRespWithObj;
    }

    /**
     *  Generate EWB by IRN
     */
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlGenEwbByIRN> GenEwbByIRN(EInvoiceSession eInvoiceSession,E_InvoiceCommon.ReqPlGenEwbByIRN  reqPlGenEwbByIRN){
        // Serializes the typed request with default Gson settings and delegates to the string
        // overload.
        Gson gson = new GsonBuilder().create();
        String payload = gson.toJson(reqPlGenEwbByIRN);
        return GenEwbByIRN(eInvoiceSession,payload);
    }


    /**
     * Expands a generate-IRN reply: SignedInvoice and SignedQRCode are JWTs whose "data" claim is
     * itself a JSON string, parsed here into typed objects. JWT.decode only reads the header and
     * claims; a malformed token throws JWTDecodeException, which GenIRN catches.
     */
    public E_InvoiceCommon.RespPlGenIRN ParseIrnResp(String RespContent,int QrCodeSize) throws WriterException, IOException {
        Gson gson = new GsonBuilder().create();
        E_InvoiceCommon.RespPlGenIRN resPl= gson.fromJson(RespContent, E_InvoiceCommon.RespPlGenIRN.class);
        // The issuer of the signed invoice token is kept on the payload next to the decoded
        // invoice data.
        DecodedJWT jwt = JWT.decode(resPl.SignedInvoice);
        resPl.JwtIssuer=jwt.getIssuer();
        String strInvData = jwt.getClaim("data").asString();
        E_InvoiceCommon.RespGenIRNInvData irnInvData = gson.fromJson(strInvData, E_InvoiceCommon.RespGenIRNInvData.class);
        resPl.ExtractedSignedInvoiceData=irnInvData;

        DecodedJWT jwtQRData = JWT.decode(resPl.SignedQRCode);
        String strQRData = jwtQRData.getClaim("data").asString();
        E_InvoiceCommon.RespGenIRNQrCodeData irnQrCodeData = gson.fromJson(strQRData, E_InvoiceCommon.RespGenIRNQrCodeData.class);
        resPl.ExtractedSignedQrCode=irnQrCodeData;
        // The QR image encodes the whole signed QR token string, not the extracted data object.
        resPl.QrCodeImage= createQRImage(resPl.SignedQRCode,  QrCodeSize);

        return  resPl;
    }

    /**
     * Returns the BitMatrix of a size-by-size QR code for the given text, leaving the drawing or
     * saving of the image to the caller; an encoding failure comes back as WriterException.
     */
    private BitMatrix createQRImage(String qrCodeText, int size) throws WriterException, IOException {
        // Create the BitMatrix for the QR-Code that encodes the given String
        Hashtable<EncodeHintType, ErrorCorrectionLevel> hintMap = new Hashtable<EncodeHintType, ErrorCorrectionLevel>();
        hintMap.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        QRCodeWriter qrCodeWriter = new QRCodeWriter();
        return qrCodeWriter.encode(qrCodeText, BarcodeFormat.QR_CODE, size,  size );
    }

    /**
     * Posts the whole generated-IRN payload to einvoiceAPISetting.VerifySignedInvoiceUrl,
     * independent of einvoiceAPISetting.BaseUrl. IsSuccess only means a reply body was received and parsed. The
     * verification result itself is in RespObj.
     */
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.VerifyRespPl> VerifySignedInvoice(EInvoiceSession eInvoiceSession, E_InvoiceCommon.RespPlGenIRN respPlGenIRN) {

        APITxnModel.TxnRespWithObj<E_InvoiceCommon.VerifyRespPl> TxnResp=new APITxnModel.TxnRespWithObj<E_InvoiceCommon.VerifyRespPl>();
        Gson gson = new GsonBuilder().create();
        String Payload = gson.toJson(respPlGenIRN);
        String strUrl=eInvoiceSession.einvoiceAPISetting.VerifySignedInvoiceUrl;
        // The package's specification version forms part of the AppVer header; when the manifest
        // gives none it is null and the header ends in the text "null".
        Package aPackage=this.getClass().getPackage();
        try {
            final OkHttpClient client = new OkHttpClient();
            RequestBody body = RequestBody.create(EInvoiceSession.JSON, Payload);
            Request.Builder reqBuilder = new Request.Builder();

            reqBuilder.addHeader("AppVer", "TPeJa" + aPackage.getSpecificationVersion());
            // Authenticates by GSTIN and ASP credential headers rather than by the session's auth
            // token.
            reqBuilder.addHeader("Gstin", eInvoiceSession.eInvoiceAPILoginDetails.GSTIN);
            reqBuilder.addHeader("aspid", eInvoiceSession.einvoiceAPISetting.AspUserId);
            reqBuilder.addHeader("password", eInvoiceSession.einvoiceAPISetting.AspPassword);
            reqBuilder.addHeader("Content-Type", "application/json; charset=utf-8");
            reqBuilder.url(strUrl).post(body);

            // The request runs on a pool thread, and get() below blocks the caller until it ends,
            // so the call is synchronous in effect; an exception inside call() arrives as
            // ExecutionException and is caught below.
            ExecutorService pool = Executors.newFixedThreadPool(2);
            Future<String> ApiCallValue = pool.submit(new Callable<String>() {
                @Override
                public String call() throws Exception {
                    Response response = client.newCall(reqBuilder.build()).execute();
                    // The body is read as text whatever the HTTP status, so an error reply is
                    // still handed to Gson.
                    return response.body().string();
                }
            });
            // the submitted call still runs; this only lets the pool's threads end afterwards
            pool.shutdown();
            String strRespContent= ApiCallValue.get();
            // Success is set before parsing; if Gson then throws, the catch resets it to false and
            // clears RespObj.
            TxnResp.IsSuccess=true;
            TxnResp.TxnOutcome="Api Call for verify Signed Invoice is Successed";
            TxnResp.RespObj=gson.fromJson(strRespContent, E_InvoiceCommon.VerifyRespPl.class);
        } catch (Exception ex) {
            TxnResp.IsSuccess=false;
            TxnResp.TxnOutcome=ex.getMessage();
            TxnResp.RespObj=null;
        }
        return TxnResp;
    }

    /// <summary>
/// Cancel EWB
/// </summary>
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlCancelEWB> CancelEWB(EInvoiceSession eInvoiceSession, String reqPlCanelEWB){

        // Posts an already serialized cancel request to /ewayapi with the "CANEWB" action; on a
        // parse failure RespObj becomes null.
        SharedApiMethod apiMethod=new SharedApiMethod();
        Gson gson = new Gson();

        String UrlSegments="/ewayapi";
        String ApiAction="CANEWB";

        APITxnModel.TxnRespWithObj<String> respObj= apiMethod.PostApi(eInvoiceSession,reqPlCanelEWB,UrlSegments,ApiAction);
        String strOutcome=respObj.TxnOutcome;
        E_InvoiceCommon.RespPlCancelEWB respPlCancelEWB=new E_InvoiceCommon.RespPlCancelEWB();
        if(respObj.IsSuccess){
            try {
                respPlCancelEWB= gson.fromJson(respObj.RespObj, E_InvoiceCommon.RespPlCancelEWB.class);
            }
            catch (Exception ex){
                strOutcome="Error while Deaserializing data "+ex.getMessage();
                respObj.IsSuccess=false;
                respPlCancelEWB=null;
            }
        }
        APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlCancelEWB> txnRespWithObj=new APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlCancelEWB>();
        txnRespWithObj.IsSuccess=respObj.IsSuccess;
        txnRespWithObj.TxnOutcome=strOutcome;
        txnRespWithObj.RespObj=respPlCancelEWB;
        txnRespWithObj.InfoDetails=respObj.InfoDetails;
        txnRespWithObj.ErrorDetails=respObj.ErrorDetails;

        return txnRespWithObj;
    }

    /// <summary>
/// Cancel EWB
/// </summary>
    public APITxnModel.TxnRespWithObj<E_InvoiceCommon.RespPlCancelEWB> CancelEWB(EInvoiceSession eInvoiceSession, E_InvoiceCommon.ReqPlCancelEWB reqPlCancelEWB){
        // Serializes the typed cancel request and delegates to the string overload.
        Gson gson = new GsonBuilder().create();
        String payload = gson.toJson(reqPlCancelEWB);
        return CancelEWB(eInvoiceSession,payload);
    }
}
