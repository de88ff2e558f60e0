/*
 * Holds event control data: a flag word, two names and an optional queue control. The names are
 * copied as new strings, while the TPQCTL is kept by reference, so later changes to that object
 * show through here. Every setter except setFlags ignores a null argument and keeps the current
 * value, so a name or queue control cannot be cleared once set.
 */
package com.oracle.tuxedo.tjatmi;

public class TPEVCTL {

    long flags;
    String name1;
    String name2;
    TPQCTL qctrl;

    public TPEVCTL() {
        flags   = 0L;
        name1   = null;
        name2   = null;
        qctrl   = null;
    }

    public TPEVCTL(long flags, String name1, String name2, TPQCTL qctrl) {
        this.flags = flags;

        if(null != name1) {
            this.name1 = new String(name1);
        }

        if(null != name2) {
            this.name2 = new String(name2);
        }

        if(null != qctrl) {
            this.qctrl = qctrl;
        }
    }

    // Access Methods
    public long             getFlags() { return flags; }
    public String           getName1() { return name1; }
    public String           getName2() { return name2; }
    public TPQCTL           getQCtrl() { return qctrl; }

    public void setFlags(long flags) {
        this.flags = flags;
    }

    public void setName1(String name1) {
        if(null != name1) {
            this.name1 = new String(name1);
        }
    }

    public void setName2(String name2) {
        if(null != name2) {
            this.name2 = new String(name2);
        }
    }

    public void setQCtrl(TPQCTL qctrl) {
        if(null != qctrl) {
            this.qctrl = qctrl;
        }
    }
}
