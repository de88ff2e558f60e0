/*
 * Stand-in for the outside ATMI library (package com.bea.core.jatmi.intf), which no registry serves.
 * Written from this project's callers: a transaction-log record (TJATuxedoLoggable
 * implements it).
 */
package com.bea.core.jatmi.intf;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import weblogic.wtc.jatmi.Txid;

public interface TuxedoLoggable
{
	int getType();

	void forget();

	void readExternal(DataInput in) throws IOException;

	void writeExternal(DataOutput out) throws IOException;

	void onDisk();

	void waitForDisk();

	void onError();

	void onRecovery();

	Txid getTxid();

	void write();
}
