/*
 * Holds one e-invoice API session, made of its settings and login details, and sends HTTP requests
 * for it with OkHttp. StartAPITxn checks that the required settings are filled in and, when the
 * token is close to expiry, asks EInvoiceApiCall.GetAuthToken to refresh it; GetAuthToken is
 * handed this session. ExecuteApi builds and sends one request and returns the raw response text.
 * For non-auth actions it encrypts the payload with the session key Sek, fetching a token first if
 * Sek is empty. ScanAPIResponse then turns that text into a success or error log entry.
 */
package BeldeVik.Java.API;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class EInvoiceSession {
    public E_InvoiceAPISetting einvoiceAPISetting = new E_InvoiceAPISetting();
    public E_InvoiceAPILoginDetails eInvoiceAPILoginDetails = new E_InvoiceAPILoginDetails();
    /**
     * Content type of every request body; OkHttp writes the JSON string as UTF-8.
     */
    public static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    public EInvoiceApiCall apiCall = new EInvoiceApiCall();

    public boolean LoadAPISettingsFromConfigFile;
    public boolean LoadAPILoginDetailsFromConfigFile;

    /**
     * When a flag is false, the matching object keeps its field-initializer defaults, such as the
     * empty login fields that make StartAPITxn fail.
     */
    public EInvoiceSession(Boolean LoadAPISettingsFromConfigFile, Boolean LoadAPILoginDetailsFromConfigFile) {
        this.LoadAPISettingsFromConfigFile = LoadAPISettingsFromConfigFile;
        this.LoadAPILoginDetailsFromConfigFile = LoadAPILoginDetailsFromConfigFile;
        if (LoadAPISettingsFromConfigFile) {
            einvoiceAPISetting = Shared.LoadAPISetting();
        }
        if (LoadAPILoginDetailsFromConfigFile) {
            eInvoiceAPILoginDetails = Shared.LoadAPILoginDetails();
        }
    }

    /**
     * The no-argument form loads both the settings and the login details through Shared.
     */
    public EInvoiceSession() {
        this(true, true);
    }

    /**
     * Failures come back as a response with IsSuccess false and the exception message, not as a
     * thrown exception. Sek is read from the eInvoiceSession argument, while the headers come from
     * this instance's fields.
     */
    public APITxnModel.TxnRespWithObj ExecuteApi(EInvoiceSession eInvoiceSession, String Url, String ApiMethod, final String JsonPayload, String UrlSegment, String ApiAction) {

        String strRespContent = "";
        String JsonStr = "";
        APITxnModel.TxnRespWithObj txnResp = null;
        E_InvoiceCommon.ReqPlData reqPl = new E_InvoiceCommon.ReqPlData();

        // Fails before any network work when either ASP credential is blank.
        if (einvoiceAPISetting.AspUserId.trim().isEmpty() || einvoiceAPISetting.AspPassword.trim().isEmpty()) {
            txnResp = new APITxnModel.TxnRespWithObj();
            txnResp.IsSuccess = false;
            txnResp.TxnOutcome = "Invalid Credentials";
            txnResp.RespObj = null;
            return txnResp;
        }

        try {

            Package pack = this.getClass().getPackage();
            final OkHttpClient client = new OkHttpClient();
            final Request.Builder reqBuilder = new Request.Builder();

            try {
                // The auth call sends its payload unchanged; every other action sends a JSON
                // wrapper whose Data holds the payload AES-encrypted under the base64-decoded Sek.
                if (!"auth".equals(ApiAction)) {

                    // With no Sek yet, a token is fetched and the whole call is repeated. If that
                    // fetch fails, execution falls through and encrypts with the current Sek.
                    if (eInvoiceSession.eInvoiceAPILoginDetails.Sek.trim().isEmpty()) {
                        APITxnModel.TxnRespWithObj<EInvoiceSession> txnAuthTokenRefreshResp = apiCall.GetAuthToken(this);
                        if (txnAuthTokenRefreshResp.IsSuccess) {
                            return ExecuteApi(eInvoiceSession, Url, ApiMethod, JsonPayload, UrlSegment, ApiAction);
                        }
                    }

                    Gson gson = new GsonBuilder().create();

                    // Action is filled in only for exactly "CANEWB"; other actions leave
                    // ReqPlData's default value.
                    if ("CANEWB".equals(ApiAction)) {
                        reqPl.Action = ApiAction;
                    }

                    reqPl.Data = CryptoTools.AesEncrypt(JsonPayload.getBytes(), Base64Class.base64Decode(eInvoiceSession.eInvoiceAPILoginDetails.Sek));

                    JsonStr = gson.toJson(reqPl);

                } else {
                    JsonStr = JsonPayload;
                }
            } catch (Exception ex) {
                // The double-brace form is an anonymous subclass whose initializer sets the
                // fields. It returns before any header or request is built.
                return new APITxnModel.TxnRespWithObj() {{
                    IsSuccess = false;
                    TxnOutcome = ex.getMessage();
                    RespObj = null;
                }};
            }

            // The body is built for GET too, but only attached when the method is POST.
            final RequestBody body = RequestBody.create(JSON, JsonStr);

            reqBuilder.addHeader("AppVer", "TPeJa" + pack.getSpecificationVersion());
            reqBuilder.addHeader("client_id", einvoiceAPISetting.client_id);
            reqBuilder.addHeader("client_secret", einvoiceAPISetting.client_secret);
            reqBuilder.addHeader("gstin", eInvoiceAPILoginDetails.GSTIN);
            reqBuilder.addHeader("user_name", eInvoiceAPILoginDetails.UserName);

            // The auth call is the one that obtains the token, so it carries no authtoken header.
            if (!"auth".equals(ApiAction)) {
                reqBuilder.addHeader("authtoken", eInvoiceAPILoginDetails.AuthToken);
            }

            reqBuilder.addHeader("aspid", einvoiceAPISetting.AspUserId);
            reqBuilder.addHeader("password", einvoiceAPISetting.AspPassword);

            // The two parts are joined with no separator, so the caller must supply any slash.
            reqBuilder.url(Url + UrlSegment);

            // Any method string other than exactly "POST" becomes a GET.
            if ("POST".equals(ApiMethod)) {
                reqBuilder.post(body);
            } else {
                reqBuilder.get();
            }

            // get() blocks until the request finishes and rethrows its failure, which the outer
            // catch turns into a failed response. The pool is shut down once the call is submitted.
            ExecutorService pool = Executors.newFixedThreadPool(2);
            Future<String> ApiCallValue = pool.submit(new Callable<String>() {
                public String call() throws Exception {
                    // The body is read for any HTTP status. IsSuccess true below therefore means
                    // that a response arrived, not that the API accepted it; ScanAPIResponse
                    // inspects the content.
                    Response response = client.newCall(reqBuilder.build()).execute();
                    return response.body().string();
                }
            });
            pool.shutdown();

            strRespContent = ApiCallValue.get();

            txnResp = new APITxnModel.TxnRespWithObj();
            txnResp.IsSuccess = true;
            txnResp.TxnOutcome = strRespContent;
            txnResp.RespObj = null;

            return txnResp;

        } catch (Exception ex) {
            txnResp = new APITxnModel.TxnRespWithObj();
            txnResp.IsSuccess = false;
            txnResp.TxnOutcome = ex.getMessage();
            txnResp.RespObj = null;
            return txnResp;
        }
    }

    /**
     * Stamps the current time. ScanAPIResponse builds its entries directly and does not set
     * TxnDateTime or ApiAction.
     */
    public static E_InvoiceCommon.APITxnLogArgs SetAPITxnLogArgs(String ApiAction, Boolean isSuccess, String ErrorMsg, String ErrorCode, String ErrInfo) {
        E_InvoiceCommon.APITxnLogArgs e = new E_InvoiceCommon.APITxnLogArgs();

        e.TxnDateTime = DateTime.now();
        e.IsSuccess = isSuccess;
        e.ApiAction = ApiAction;
        e.OutcomeMsg = ErrorMsg;
        e.ErrCode = ErrorCode;
        e.ErrInfo = ErrInfo;

        return e;
    }

    /**
     * Passing true skips the expiry check and the refresh, so only the settings validation runs.
     */
    public E_InvoiceCommon.TxnResp StartAPITxn(Boolean CallFromAuthAPI) {
        E_InvoiceCommon.TxnResp startResp = new E_InvoiceCommon.TxnResp() {{
            IsSuccess = true;
        }};

        // Any null settings object, or any blank URL, credential, user name, password or GSTIN,
        // fails without contacting the server.
        if (einvoiceAPISetting == null || eInvoiceAPILoginDetails == null || einvoiceAPISetting.AspUserId.trim().isEmpty() || einvoiceAPISetting.AspPassword.trim().isEmpty() || einvoiceAPISetting.AuthUrl.trim().isEmpty() || einvoiceAPISetting.BaseUrl.trim().isEmpty() || eInvoiceAPILoginDetails.UserName.trim().isEmpty() || eInvoiceAPILoginDetails.Password.trim().isEmpty() || eInvoiceAPILoginDetails.GSTIN.trim().isEmpty()) {
            startResp.IsSuccess = false;
            startResp.TxnOutcome = "Start Transaction Failed. Please Check E-InvoiceAPISession Settings and E-InvoiceAPI Login Details.";
        } else {

            APITxnModel.TxnRespWithObj<EInvoiceSession> txnResp = null;
            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

            // The token is refreshed when it expires within ten minutes. Example: expiry 12:05 and
            // now 12:00 gives 12:10, which is after 12:05, so GetAuthToken runs. The expiry is
            // then parsed again to see whether it moved past now.
            if (!CallFromAuthAPI && (DateTime.now().plusMinutes(10)).compareTo(formatter.parseDateTime(eInvoiceAPILoginDetails.E_InvoiceTokenExp)) > 0) {
                txnResp = apiCall.GetAuthToken(this, true);
                if (DateTime.now().compareTo(formatter.parseDateTime(eInvoiceAPILoginDetails.E_InvoiceTokenExp)) > 0) {
                    startResp.IsSuccess = false;
                    startResp.TxnOutcome = "Error : TaxPayers Token Expired. Attempt to Refresh failed. Please Get AuthToken for TaxPayer";
                }
            }

            // When a refresh ran, its success flag and outcome replace both the default and the
            // expiry message set just above.
            if (txnResp != null) {
                startResp.IsSuccess = txnResp.IsSuccess;
                startResp.TxnOutcome = txnResp.TxnOutcome;
            }
        }

        return startResp;
    }

    public E_InvoiceCommon.TxnResp StartAPITxn() {
        return StartAPITxn(false);
    }

    public E_InvoiceCommon.APITxnLogArgs ScanAPIResponse(EInvoiceSession eInvoiceSession, String ApiAction, String response) {

        E_InvoiceCommon.RespPl respPl = null;
        E_InvoiceCommon.APITxnLogArgs TxnLog = null;
        String ErrorCodes = "";
        String ErrorDesc = "";
        // Error code that the loop below flags as an invalid auth token.
        String ERR_CODE_INVALID_AUTH_TOKEN = "1005";


        // The failure check is a plain substring match on two spellings of the status field, a
        // number or a quoted string. Gson parsing here is outside any try, so a parse error
        // propagates to the caller.
        if (response.contains("\"Status\":0") || response.contains("\"status\":\"0\"")) {
            Gson gson = new GsonBuilder().create();
            respPl = gson.fromJson(response, E_InvoiceCommon.RespPl.class);

            Boolean isAuthTokenError = false;

            for (E_InvoiceCommon.RespErrDetailsPl err : respPl.ErrorDetails) {
                ErrorCodes += err.ErrorCode + ",";
                ErrorDesc += err.ErrorCode + ": " + err.ErrorMessage + "\n";

                if (ERR_CODE_INVALID_AUTH_TOKEN.equals(err.ErrorCode)) {
                    isAuthTokenError = true;
                }
            }

            // Drops the trailing comma. Example: codes 2150 and 2172 build "2150,2172," and end as
            // "2150,2172". With no errors the string stays empty.
            if (ErrorCodes.contains(",")) {
                ErrorCodes = ErrorCodes.substring(0, ErrorCodes.length() - 1);
            }

            TxnLog = new E_InvoiceCommon.APITxnLogArgs();
            TxnLog.IsSuccess = false;
            TxnLog.OutcomeMsg = ErrorCodes + "\r\n" + ErrorDesc;

        } else if (response.contains("\"status_cd\":\"0\"")) {
            try {
                final Gson gson = new GsonBuilder().create();
                final E_InvoiceCommon.RespGSPErr errPL = gson.fromJson(response, E_InvoiceCommon.RespGSPErr.class);
                TxnLog = new E_InvoiceCommon.APITxnLogArgs() {{
                    IsSuccess = false;
                    OutcomeMsg = errPL.error.message;
                }};
            } catch (Exception e) {
                TxnLog = new E_InvoiceCommon.APITxnLogArgs();
                TxnLog.IsSuccess = false;
                TxnLog.OutcomeMsg = e.getMessage();
            }

        } else {
            // Any response matching neither failure pattern counts as success, including an empty
            // string.
            TxnLog = new E_InvoiceCommon.APITxnLogArgs();
            TxnLog.IsSuccess = true;
            TxnLog.OutcomeMsg = "Success";
        }

        return TxnLog;
    }

}
