/*
 * Holds the control values for a queue operation, such as flags, times, priority, ids, queue
 * names, client id and quality-of-service settings, each starting at 0 or null. Public setters and
 * package-level setters fill the fields, and getters return them. Setters for ids, queue names and
 * the array form of the client id return 0 on success; they return -1 on a rejected argument and
 * leave the field unchanged. Message and correlation ids are stored as fixed 32-byte arrays.
 */
package com.oracle.tuxedo.tjatmi;

public class TPQCTL 
{
    /**
     * setMsgID and setCorrID always allocate arrays of exactly these lengths.
     */
    public static final int TMMSGIDLEN	= 32 ;
    public static final int TMCORRIDLEN = 32 ;
    public static final int TMQSNAMELEN = 15 ;
    /**
     * This is the upper bound on the length of replyqueue and failurequeue that their setters
     * check; a name of exactly 127 characters is accepted.
     */
    public static final int TMQNAMELEN = 127 ;

    long		flags ;
    long		deq_time ;
    long		priority ;
    long		diagnostic ;
    byte []	msgid ;
    byte []	corrid ;
    String		replyqueue ;
    String		failurequeue ;
    /**
     * Stays null until one of the setClientID methods succeeds, and then holds
     * CLIENTID.CLIENTIDSIZE elements.
     */
    long []         cltid ;
    long		urcode ;
    long		appkey ;
    long		delivery_qos ;
    long		reply_qos ;
    long		exp_time ;

    public 
    TPQCTL()
    {
      flags = 0 ;
      deq_time = 0 ;
      priority = 0 ;
      diagnostic = 0 ;
      msgid = null ;
      corrid = null ;
      replyqueue = null ;
      failurequeue = null ;
      cltid = null ;
      urcode = 0 ;
      appkey = 0 ;
      delivery_qos = 0 ;
      reply_qos = 0 ;
      exp_time = 0 ;
    }

    /* package */ void
    setDiagnostic(long diag)
    {
      diagnostic = diag ;
    }

    /* package */ void
    setClientID(long id1, long id2, long id3, long id4)
    {
      // The array is allocated only on the first call; later calls overwrite the same array in
      // place.
      if (null == cltid)
        cltid = new long[CLIENTID.CLIENTIDSIZE] ;

      cltid[0] = id1 ;
      cltid[1] = id2 ;
      cltid[2] = id3 ;
      cltid[3] = id4 ;
    }

    /* package */ int
    setClientID(long [] cltid)
    {
        // Accepts an array at least CLIENTIDSIZE long and copies only its first CLIENTIDSIZE
        // entries into a fresh array. A null or shorter array returns -1 and keeps the previous
        // id.
        if (null != cltid && CLIENTID.CLIENTIDSIZE <= cltid.length)
        {
            this.cltid = new long[CLIENTID.CLIENTIDSIZE] ;
            for (int i = 0 ; i < CLIENTID.CLIENTIDSIZE ; i++)
                this.cltid[i] = cltid[i] ;

            return 0 ;
        }
        else
          return -1 ;
    }


    /* package */ void
    setAppKey(long appkey)
    {
      this.appkey = appkey ;
    }

    public void
    setFlags(long flags)
    {
      this.flags = flags ;
    }

    public void
    setDeqTime(long deqtime)
    {
      deq_time = deqtime ;
    }

    public void
    setPriority(long prio)
    {
      priority = prio ;
    }

    public int
    setMsgID(byte [] msgid)
    {
      int i = 0 ;

      if (null != msgid)
      {
        // Each successful call allocates a fresh 32-byte array. For a 5-byte id, bytes 0 to 4 are
        // copied and bytes 5 to 31 are set to 0; an id of 32 bytes or more is cut to its first 32.
        this.msgid = new byte[TMMSGIDLEN] ;

        if (TMMSGIDLEN > msgid.length)
        {
          for (i = 0 ; i < msgid.length ; i++)
            this.msgid[i] = msgid[i] ;

          for (; i < TMMSGIDLEN ; i++)
            this.msgid[i] = 0 ;
        }
        else 
        {
          for (i = 0 ; i < TMMSGIDLEN ; i++)
            this.msgid[i] = msgid[i] ;
        }

        return 0 ;
      }
      else 
        return -1 ;
    }

    /**
     * Padding and truncation work as in the byte form, but the cast narrows each char to a byte
     * and keeps only its low 8 bits.
     */
    public int
    setMsgID(String msgid)
    {
      int i = 0 ;

      if (null != msgid)
      {
        this.msgid = new byte[TMMSGIDLEN] ;

        if (TMMSGIDLEN > msgid.length())
        {
          for (i = 0 ; i < msgid.length() ; i++)
            this.msgid[i] = (byte)msgid.charAt(i) ;

          for (; i < TMMSGIDLEN ; i++)
            this.msgid[i] = 0 ; 
        }
        else 
        {
          for (i = 0 ; i < TMMSGIDLEN ; i++)
            this.msgid[i] = (byte)msgid.charAt(i) ;
        }

        return 0 ;
      }
      else 
        return -1 ;
    }

    public int
    setCorrID(byte [] corrid)
    {
      // As in setMsgID, a shorter id is padded with zeros. Only the first 32 bytes of a longer one
      // are kept.
      if (null != corrid)
      {
        this.corrid = new byte[TMCORRIDLEN] ;

        for (int i = 0 ; i < TMCORRIDLEN && i < corrid.length ; i++)
            this.corrid[i] = corrid[i] ;

        return 0 ;
      }
      else 
        return -1 ;
    }

    public int
    setReplyQueue(String rplyq)
    {
      // The limit is counted in chars by String.length(), not in encoded bytes.
      if (null != rplyq && TMQNAMELEN >= rplyq.length())
      {
        replyqueue = new String(rplyq) ;
        return 0 ;
      }
      else
        return -1 ;
    }

    public int
    setFailureQueue(String failq)
    {
      if (null != failq && TMQNAMELEN >= failq.length())
      {
        failurequeue = new String(failq) ;
        return 0 ;
      }
      else
        return -1 ;
    }

    public void
    setUsrCode(long urcode)
    {
      this.urcode = urcode ;
    }

    public void
    setDeliveryQos(long dqos)
    {
      delivery_qos = dqos ;
    }

    public void
    setReplyQos(long rqos)
    {
      reply_qos = rqos ;
    }

    public void
    setExpTime(long exptime)
    {
      exp_time = exptime ;
    }

    public long
    getFlags()
    {
      return flags ;
    }

    public long
    getDeqTime()
    {
      return deq_time ;
    }

    public long
    getPriority()
    {
      return priority ;
    }

    public long
    getDiagnostic()
    {
      return diagnostic ;
    }

    /**
     * Returns the internal 32-byte array itself, or null if setMsgID has never succeeded.
     */
    public byte []
    getMsgID()
    {
      return msgid ;
    }

    public byte []
    getCorrID()
    {
      return corrid ;
    }

    public String
    getReplyQueue()
    {
      return replyqueue ;
    }

    public String
    getFailureQueue()
    {
      return failurequeue ;
    }

    /**
     * Wraps cltid in a new CLIENTID on every call, even while cltid is still null.
     */
    public CLIENTID
    getClientID()
    {
      return new CLIENTID(cltid) ;
    }

    public long
    getUsrCode()
    {
      return urcode ;
    }

    public long
    getAppKey()
    {
      return appkey ;
    }

    public long
    getDeliveryQos()
    {
      return delivery_qos ;
    }

    public long
    getReplyQos()
    {
      return reply_qos ;
    }

    public long
    getExpTime()
    {
      return exp_time ;
    }

}
