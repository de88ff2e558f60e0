/*
 * Stores its three strings as fresh copies and leaves a null argument null. toString prints them
 * as "lmid=..., usrname=..., cltname=...", with a missing one shown as "null".
 */
package com.oracle.tuxedo.tjatmi;

/* target of a broadcast: logical machine id, user name and client name */
class TPBROADCAST {
    String lmid;
    String usrname;
    String cltname;

    public TPBROADCAST(String lmid, String usrname, String cltname) {
        if (null != lmid) {
            this.lmid = new String(lmid);
        }
        if (null != usrname) {
            this.usrname = new String(usrname);
        }
        if (null != cltname) {
            this.cltname = new String(cltname);
        }
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("lmid=" + lmid + ", ");
        sb.append("usrname=" + usrname + ", ");
        sb.append("cltname=" + cltname);

        return sb.toString();
    }
}
