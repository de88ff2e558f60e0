/*
 * Holds a client identifier as four longs. Both the array constructor and setClientID copy the
 * first four elements of the given array, ignore any extra ones, and do nothing with a null or
 * shorter array; the constructor then leaves all zeros, while setClientID keeps the prior value.
 * Only the no-argument constructor leaves the array null, which is what isNull reports.
 * getClientID hands back the stored array itself, so a caller's writes change this object.
 */
package com.oracle.tuxedo.tjatmi;

public class CLIENTID {
    public static final int CLIENTIDSIZE = 4; /* number of long elements */
    long[] clientid;

    public CLIENTID() {
        clientid = null;
    }

    public CLIENTID(long[] cltid) {
        clientid = new long[CLIENTIDSIZE];
        if ((null == cltid) || (CLIENTIDSIZE > cltid.length)) {
            // Error case
            // nothing copied, elements stay zero
        } else {

            // must init from cltid
            int i;
            for (i = 0; i < CLIENTIDSIZE; i++) {
                clientid[i] = cltid[i];
            }
        }
    }

    public long[] getClientID() {
        return clientid;
    }

    public void setClientID(long[] cltid) {
        if ((null == cltid) || (CLIENTIDSIZE > cltid.length)) {
            // Error case
            // keep current clientid unchanged
        } else {
            if (null == clientid) {
                clientid = new long[CLIENTIDSIZE];
            }
            int i;
            for (i = 0; i < CLIENTIDSIZE; i++) {
                clientid[i] = cltid[i];
            }
        }
    }

    public boolean isNull() {
        if (null == clientid) {
            return true;
        }
        return false;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (null != clientid) {
            sb.append("CLIENTID { ");
            for (int i = 0; i < clientid.length; i++) {
                sb.append(clientid[i] + " ");
            }
            sb.append("}");
        } else {
            sb.append("clientid_is_null");
        }
        return sb.toString();
    }
}
