package com.oracle.tuxedo.adapter;

import javax.resource.cci.ConnectionSpec;

/**
* The TuxedoConnectionSpec class allows application component provider to
* pass connection request specific information to ConnectionFactory.getConnection
* method.
*
*/
public class TuxedoConnectionSpec implements ConnectionSpec
{
}
