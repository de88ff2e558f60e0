/*
 * Holds a set of sign-on values: usrname, cltname, passwd, grpname and flags, plus at most one of
 * a String usrpassword or a byte-array data. Each constructor copies its String arguments into new
 * String objects and its byte array element by element. Two booleans record which password form,
 * if any, was given. toString reports the plain fields and prints passwd as an empty quoted
 * string.
 */
package com.oracle.tuxedo.tjatmi;

public class TPINIT 
{
  String usrname ;
  String cltname ;
  String passwd ;
  String grpname ;
  int flags ;

  /**
   * Every constructor keeps these two flags in one of three states: true/false means neither
   * usrpassword nor data was given, false/true means usrpassword holds it, and false/false means
   * data holds it.
   */
  boolean no_usrpasswd	;
  boolean use_string_usrpasswd ;
  String usrpassword ;
  byte [] data ;

  public
  TPINIT()
  {
    usrpassword = null ;
    data = null ;
    no_usrpasswd = true ;
    use_string_usrpasswd = false ;

    usrname = null ;
    cltname = null ;
    passwd = null ;
    grpname = null ;
    flags = 0 ;
  }

  public
  TPINIT(String usrname, String usrpasswd)
  {

    // A null usrname stays null; otherwise a separate String copy is stored.
    if (null != usrname)
      this.usrname = new String(usrname) ;
    else
      this.usrname = null ;

    // A non-null usrpasswd selects the string form, a null one selects the no-password state, and
    // data stays null either way.
    if (null != usrpasswd)
    {
      usrpassword = new String(usrpasswd) ;
      use_string_usrpasswd = true ;
      no_usrpasswd = false ;
    }
    else {
      usrpassword = null ;
      use_string_usrpasswd = false ;
      no_usrpasswd = true ;
    }

    cltname = null ;
    grpname = null ;
    passwd = null ;
    flags = 0 ;
    data = null ;
  }

  /**
   * Takes the password as raw bytes: a non-null array, even an empty one, selects the byte form
   * with both flags false.
   */
  public
  TPINIT(String usrname, byte [] data)
  {
    if (null != usrname)
      this.usrname = new String (usrname) ;
    else
      this.usrname = null ;

    if (null != data)
    {
      // Copying element by element means later writes to the caller's array do not change this
      // object.
      this.data = new byte [data.length] ;
      for (int i = 0 ; i < data.length ; i++)
  this.data[i] = data[i] ;
      no_usrpasswd = false ;
      use_string_usrpasswd = false ;
    }
    else {
      this.data = null ;
      use_string_usrpasswd = false ;
      no_usrpasswd = true ;
    }

    usrpassword = null ;
    cltname = null ;
    grpname = null ;
    passwd = null ;
    flags = 0 ;
  }

  public
  TPINIT(String usrname, String cltname, String usrpasswd)
  {
    if (null != usrname)
      this.usrname = new String(usrname) ;
    else
      this.usrname = null ;

    if (null != cltname)
      this.cltname = new String(cltname) ;
    else
      this.cltname = null ;

    if (null != usrpasswd)
    {
      usrpassword = new String(usrpasswd) ;
      no_usrpasswd = false ;
      use_string_usrpasswd = true ;
    }
    else {
      usrpassword = null ;
      no_usrpasswd = true ;
      use_string_usrpasswd = false ;
    }

    grpname = null ;
    data = null ;
    passwd = null ;
    flags = 0 ;
  }

  public
  TPINIT(String usrname, String cltname, byte [] data)
  {
    if (null != usrname)
      this.usrname = new String (usrname) ;
    else
      this.usrname = null ;

    if (null != cltname)
      this.cltname = new String(cltname) ;
    else
      this.cltname = null ;

    if (null != data)
    {
      this.data = new byte [data.length] ;
      for (int i = 0 ; i < data.length ; i++)
  this.data[i] = data[i] ;
      no_usrpasswd = false ;
      use_string_usrpasswd = false ;
    }
    else {
      this.data = null ;
      no_usrpasswd = true ;
      use_string_usrpasswd = false ;
    }
    usrpassword = null ;
    grpname = null ;
    passwd = null ;
    flags = 0 ;
  }

  /**
   * Unlike the shorter constructors, a null String argument is skipped here, so that field keeps
   * Java's default of null. flags is stored as given, and neither usrpassword nor data is set.
   */
  public
  TPINIT(String usrname, String cltname, String passwd,
         String grpname, int flags)
  {
    if (null != usrname)
      this.usrname = new String (usrname) ;

    if (null != cltname)
      this.cltname = new String (cltname) ;

    if (null != passwd)
      this.passwd = new String (passwd) ;

    if (null != grpname)
      this.grpname = new String (grpname) ;

    this.flags = flags ;
    usrpassword = null ;
    data = null ;
    no_usrpasswd = true ;
    use_string_usrpasswd = false ;
  }

  /**
   * Fields are handled as in the previous constructor, and the password comes in byte form from
   * data.
   */
  public
  TPINIT(String usrname, String cltname, String passwd,
         String grpname, int flags, byte [] data)
  {
    if (null != usrname)
      this.usrname = new String(usrname) ;

    if (null != cltname)
      this.cltname = new String(cltname) ;

    if (null != passwd)
      this.passwd = new String(passwd) ;

    if (null != grpname)
      this.grpname = new String(grpname) ;

    this.flags = flags ;
    usrpassword = null ;
    if (null != data)
    {
      this.data = new byte [data.length] ;
      for (int i = 0 ; i < data.length ; i++)
	this.data[i] = data[i] ;
      no_usrpasswd = false ;
      use_string_usrpasswd = false ;
    }
    else {
      this.data = null ;
      no_usrpasswd = true ;
      use_string_usrpasswd = false ;
    }
  }

  /**
   * usrpassword and data are cleared before the null check, so a null usrpasswd leaves both null.
   */
  public
  TPINIT(String usrname, String cltname, String passwd, 
	 String grpname, int flags, String usrpasswd)
  {
    if (null != usrname)
      this.usrname = new String(usrname) ;

    if (null != cltname)
      this.cltname = new String(cltname) ;

    if (null != passwd)
      this.passwd = new String(passwd) ;

    if (null != grpname)
      this.grpname = new String(grpname) ;

    this.flags = flags ;
    usrpassword = null ;
    data = null ;

    if (null != usrpasswd)
    {
      usrpassword = new String(usrpasswd) ;
      use_string_usrpasswd = true ;
      no_usrpasswd = false ;
    }
    else {
      use_string_usrpasswd = false ;
      no_usrpasswd = true ;
    }
  }

  public String
  toString()
  {
    // Neither usrpassword nor data is written, and passwd always shows as "". flags is printed in
    // hex, so a flags value of 255 appears as ff.
    StringBuffer sb = new StringBuffer() ;

    sb.append("usrname=" + usrname) ;
    sb.append(", cltname=" + cltname) ;
    sb.append(", passwd=\"\"") ;
    sb.append(", grpname=" + grpname) ;
    sb.append(", flags=" + Integer.toHexString(flags)) ;

    return sb.toString();
  }

}
