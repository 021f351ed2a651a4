package BeldeVik.Java.API;

import java.util.ArrayList;

/**
 * Result of an API transaction: whether it succeeded, its outcome message and the object it
 * returned, with the server's error and info lists when it was refused.
 */
public class APITxnModel {
    /**
     * Tests read ErrorDetails and InfoDetails after a refused call; a duplicate's info carries the
     * earlier IRN.
     */
    public static class TxnRespWithObj<T> {
        public boolean IsSuccess;
        public String TxnOutcome;
        public T RespObj;
        public ArrayList<E_InvoiceCommon.RespErrDetailsPl> ErrorDetails;
        public ArrayList<E_InvoiceCommon.RespInfoDtlsPl> InfoDetails;
    }
}
