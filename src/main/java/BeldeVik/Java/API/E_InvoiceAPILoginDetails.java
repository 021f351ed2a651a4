package BeldeVik.Java.API;

/**
 * StartAPITxn parses E_InvoiceTokenExp as "yyyy-MM-dd HH:mm:ss"; it starts long past, so a
 * session that never logged in gets its token on the first call. UserName, Password and GSTIN
 * start empty, so StartAPITxn refuses a session without login details.
 */
public class E_InvoiceAPILoginDetails {
    public String UserName = "";
    public String Password = "";
    public String GSTIN = "";
    public String AppKey;
    public String AuthToken;
    public String Sek;
    public String E_InvoiceTokenExp = "1970-01-01 00:00:00";
}
