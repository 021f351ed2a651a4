package BeldeVik.Java.API;

/**
 * ASP gateway credentials and API URLs. Every field starts empty, so a session without settings
 * is refused by StartAPITxn.
 */
public class E_InvoiceAPISetting {
    public String AspUserId = "";
    public String AspPassword = "";
    public String AuthUrl = "";
    public String BaseUrl = "";
    public String EwbUrl = "";
    public String CancelEwbUrl = "";
    public String VerifySignedInvoiceUrl = "https://api.taxprogsp.co.in/aspapi/v1.0/VerifySignedInvoice";
    /**
     * This field starts empty; after login AuthTest expects client_id to equal AspUserId.
     */
    public String client_id = "";
    public String client_secret = "";
}
