/*
 * Boots Tcache4Coherence in NativeHost with a tdc.conf written to a temporary folder, drives its
 * tcache service through requests that carry the command and keys as meta-TCM fields, and sends
 * TA_TDC_UPDATECFG as an FML32 admin request. boot sets the host field, which stop shuts down
 * after each test. Tests that shut the host themselves set it to null. Replies are read through
 * text, field and assertTdcError. Each test names its own Coherence caches, so entries from one
 * test never appear in another.
 */
package com.oracle.tuxedo.tdc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.oracle.tuxedo.tjatmi.NativeHost;
import com.oracle.tuxedo.tjatmi.TuxATMIExceptionCode;
import com.oracle.tuxedo.tjatmi.TuxException;
import com.tangosol.net.CacheFactory;
import com.tangosol.net.NamedCache;

import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedCArray;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedString;

/**
 * Tcache4Coherence as it runs in the stand-in host: start and stop, the tcache service, the
 * TA_TDC_UPDATECFG admin command and ECID logging, then the error paths.
 */
class Tcache4CoherenceTest implements TuxATMIExceptionCode
{
  // meta-TCM fields of a tcache request
  static final int CMD = 197776161, KEY = 197776164, KEYFORMAT = 197776178, ECID = 197775061;
  // FML32 fields of an update request and of its reply
  static final int ITEM = 197776179, MODE = 197776180, ERRTEXT = 197776181, ERRCODE = 33560438;

  /**
   * Holds tdc.conf, the tdc.conf.bak written by updates, and the ULOG of one test.
   */
  @TempDir
  Path dir;

  /**
   * Set by boot; the first test sets it itself and calls boot with no lines, so the copied sample
   * becomes the config.
   */
  Path conf;
  /**
   * Null once a test has shut the host down or failed to boot, so stop does nothing.
   */
  NativeHost host;

  /** Starts the server with "-f dir/tdc.conf"; the lines, when given, are the config file. */
  NativeHost boot(String... lines) throws Throwable
  {
    conf = dir.resolve("tdc.conf");
    // With no lines the file is left alone, so whatever is already at conf, or nothing, is what
    // the server reads.
    if(lines.length > 0) Files.write(conf, Arrays.asList(lines));
    Properties p = new Properties();
    p.setProperty("module.name", "tdc");
    p.setProperty("module.server", Tcache4Coherence.class.getName());
    p.setProperty("module.args", "-f " + conf);
    p.setProperty("ulog", dir.resolve("ULOG").toString());
    host = new NativeHost(p);
    host.boot();
    return host;
  }

  @AfterEach
  void stop()
  {
    if(host != null) host.shutdown();
  }

  /** A tcache request: the command and any keys in the meta TCM, data in the user buffer. */
  NativeHost.Reply req(String svc, String cmd, TypedBuffer data, String... metaKeys) throws Exception
  {
    // CMD gets one occurrence, and KEY gets one occurrence per meta key in the given order. A null
    // cmd leaves CMD out entirely.
    Map<Integer,List<Object>> meta = new HashMap<Integer,List<Object>>();
    if(cmd != null) meta.put(CMD, List.<Object>of(cmd));
    if(metaKeys.length > 0) meta.put(KEY, new ArrayList<Object>(Arrays.asList(metaKeys)));
    // The call uses flags 0.
    return host.call(svc, data, 0L, meta);
  }

  /** An update request as the host's command line sends it: -fml32 MODE=mode -fml32 ITEM=item... */
  NativeHost.Reply update(String mode, String... items) throws Exception
  {
    // Each field is passed as an "id=value" string, MODE first and then one ITEM per item, and
    // fml32Buffer builds the buffer from them.
    List<String> fields = new ArrayList<String>(List.of(MODE + "=" + mode));
    for(String item : items) fields.add(ITEM + "=" + item);
    return host.admin("TA_TDC_UPDATECFG", NativeHost.fml32Buffer(fields));
  }

  static TypedCArray carray(String s)
  {
    TypedCArray a = new TypedCArray();
    a.carray = s.getBytes();
    // The send size is the byte length, so text reads back exactly those bytes.
    a.setSendSize(a.carray.length);
    return a;
  }

  static TypedString str(String s)
  {
    return new TypedString(s);
  }

  static String text(NativeHost.Reply r)
  {
    TypedBuffer b = r.getData();
    // A CARRAY is decoded up to its send size; any other type is cast to TypedString and throws if
    // it is not one.
    return (b instanceof TypedCArray) ? new String(((TypedCArray) b).carray, 0, ((TypedCArray) b).getSendSize())
         : ((TypedString) b).getStringBuffer().toString();
  }

  static Object field(NativeHost.Reply r, int fldid) throws Exception
  {
    TypedFML32 b = (TypedFML32) r.getData();
    // Null when the field has no occurrence, else its first occurrence.
    return (b.Foccur(fldid) == 0) ? null : b.Fget(fldid, 0);
  }

  Properties confFile() throws Exception
  {
    Properties p = new Properties();
    try(Reader in = Files.newBufferedReader(conf))
    {
      p.load(in);
    }
    return p;
  }

  /** Failed request: TPESVCFAIL with the TDCError code as user return code. */
  static void assertTdcError(int code, NativeHost.Reply r)
  {
    assertEquals(TPESVCFAIL, r.getTperrno(), r.toString());
    assertEquals(code, r.getUrcode(), r.toString());
  }

  @Test
  void startAdvertisesEachClientCacheAndDoneReleasesTheCaches() throws Throwable
  {
    conf = dir.resolve("tdc.conf");
    try(InputStream sample = Tcache4Coherence.class.getResourceAsStream("/tdc.conf"))
    {
      Files.copy(sample, conf);
    }
    boot();
    // The sample config names two caches, and only those two are advertised.
    assertEquals(Set.of("ORDERS", "ITEMS"), host.getServices(), "the cache names only: the server turns auto-advertising off");
    assertEquals(0, req("ORDERS", "put", carray("cached reply"), "tdc_svc_TOUPPER").getTperrno());
    assertEquals(0, req("ORDERS", "put", carray("v"), "order1").getTperrno());
    // Handle taken before shutdown; afterwards getCache returns a different instance, showing the
    // server released the cache.
    NamedCache open = CacheFactory.getCache("OrdersCache");

    host.shutdown();

    assertFalse(host.getServices().contains("ORDERS"));
    NamedCache after = CacheFactory.getCache("OrdersCache");
    assertNotSame(open, after);
    // Shutdown drops the tdc_svc_TOUPPER entry but keeps order1 in the same Coherence cache.
    assertNull(after.get("tdc_svc_TOUPPER"));
    assertArrayEquals("v".getBytes(), (byte[]) after.get("order1"));
    host = null;
  }

  @Test
  void tcacheGetconfGetcachePutAndGet() throws Throwable
  {
    boot("coh.cache.name.ORDERS=OrdersRW", "cache.provider.ORDERS=myprov", "provider.library.myprov=libmy",
         "options.encoding=yes");

    // getconf lists provider, library and options for the cache, one per line joined by "\n". The
    // coh.cache.name line is not included, and options.encoding comes back as
    // cache.options.encoding.ORDERS.
    assertEquals("cache.provider.ORDERS=myprov\nprovider.library.myprov=libmy\ncache.options.encoding.ORDERS=yes",
                 text(req("ORDERS", "getconf", str(""))));
    assertEquals(0, req("ORDERS", "getcache", str("")).getTperrno());
    assertEquals(0, req("ORDERS", "put", carray("blue"), "color").getTperrno());

    // get reads its key from the STRING user buffer and answers a CARRAY holding the stored bytes.
    NativeHost.Reply got = req("ORDERS", "get", str("color"));
    assertEquals(0, got.getTperrno(), got.toString());
    assertEquals("CARRAY", got.getData().getType());
    assertEquals("blue", text(got));
  }

  @Test
  void tcacheRemoveMremoveAndRemoveall() throws Throwable
  {
    boot("coh.cache.name.ORDERS=OrdersRM");
    for(String k : new String[] { "a", "b", "c", "d", "user_1", "user_2" })
    {
      assertEquals(0, req("ORDERS", "put", carray("v" + k), k).getTperrno());
    }

    assertEquals(0, req("ORDERS", "remove", str("a")).getTperrno());
    assertTdcError(TDCError.TDC_ERR_KEY_NOTEXIST, req("ORDERS", "get", str("a")));
    assertEquals("vb", text(req("ORDERS", "get", str("b"))));

    // mremove takes its keys from the meta KEY field; the user buffer is empty.
    assertEquals(0, req("ORDERS", "mremove", str(""), "b", "c").getTperrno());
    assertTdcError(TDCError.TDC_ERR_KEY_NOTEXIST, req("ORDERS", "get", str("b")));
    assertTdcError(TDCError.TDC_ERR_KEY_NOTEXIST, req("ORDERS", "get", str("c")));

    // key format "format": the key is a prefix of the keys to remove
    Map<Integer,List<Object>> meta = new HashMap<Integer,List<Object>>();
    meta.put(CMD, List.<Object>of("remove"));
    meta.put(KEYFORMAT, List.<Object>of("format"));
    // With KEYFORMAT "format" the STRING data is a key prefix: "USER" must remove user_1 and
    // user_2, while "d" must survive.
    assertEquals(0, host.call("ORDERS", str("USER"), 0L, meta).getTperrno());
    assertTdcError(TDCError.TDC_ERR_KEY_NOTEXIST, req("ORDERS", "get", str("user_2")));
    assertEquals("vd", text(req("ORDERS", "get", str("d"))));

    assertEquals(0, req("ORDERS", "removeall", str("")).getTperrno());
    assertTdcError(TDCError.TDC_ERR_KEY_NOTEXIST, req("ORDERS", "get", str("d")));
  }

  @Test
  void updateConfigurationAddsModifiesAndDeletes() throws Throwable
  {
    boot("coh.cache.name.ORDERS=OrdersU", "coh.cache.name.ITEMS=ItemsU");
    assertEquals(0, req("ORDERS", "put", carray("v"), "k").getTperrno());

    NativeHost.Reply r = update("new", "cache.provider.ORDERS=p2");
    assertEquals(0, r.getTperrno(), r.toString());
    assertTrue(text(req("ORDERS", "getconf", str(""))).startsWith("cache.provider.ORDERS=p2\n"));

    assertEquals(0, update("modify", "coh.cache.name.ORDERS=OrdersU2").getTperrno());
    // "k" was stored in OrdersU, so once ORDERS maps to OrdersU2 the lookup misses.
    assertTdcError(TDCError.TDC_ERR_KEY_NOTEXIST, req("ORDERS", "get", str("k")));

    // delete takes only the key, and the removed cache then answers TDC_ERR_CACHENAME_INVALID.
    assertEquals(0, update("delete", "coh.cache.name.ITEMS").getTperrno());
    assertTdcError(TDCError.TDC_ERR_CACHENAME_INVALID, req("ITEMS", "getcache", str("")));

    Properties saved = confFile();
    assertEquals("OrdersU2", saved.getProperty("coh.cache.name.ORDERS"));
    assertEquals("p2", saved.getProperty("cache.provider.ORDERS"));
    assertNull(saved.getProperty("coh.cache.name.ITEMS"));
    // Updates rewrite tdc.conf and leave the previous file as tdc.conf.bak.
    assertTrue(Files.exists(dir.resolve("tdc.conf.bak")));
  }

  @Test
  void updateConfigurationAdvertisesANewCacheName() throws Throwable
  {
    boot("coh.cache.name.ORDERS=OrdersA");

    // A new coh.cache.name makes PARTS callable without a restart.
    assertEquals(0, update("new", "coh.cache.name.PARTS=PartsA").getTperrno());
    assertEquals(0, req("PARTS", "put", carray("v"), "k").getTperrno());
    assertEquals("v", text(req("PARTS", "get", str("k"))));
  }

  @Test
  void ecidOfTheRequestIsInTheCacheLogWhenTheLogFormatAsksForIt() throws Throwable
  {
    List<String> logged = new ArrayList<String>();
    Handler capture = new Handler()
    {
      public void publish(LogRecord rec) { logged.add(rec.getMessage()); }
      public void flush() { }
      public void close() { }
    };
    // The capture handler and the log format are installed before boot so the server starts with
    // them. The finally block removes both, so later tests keep the default logging.
    Logger log = Logger.getLogger("com.tangosol");
    log.addHandler(capture);
    System.setProperty(CacheFactory.LOG_FORMAT_PROPERTY, "[{ecid}] {text}");
    try
    {
      boot("coh.cache.name.ORDERS=OrdersE", "options.logging=yes");
      Map<Integer,List<Object>> meta = new HashMap<Integer,List<Object>>();
      meta.put(CMD, List.<Object>of("put"));
      meta.put(KEY, List.<Object>of("k"));
      meta.put(ECID, List.<Object>of("ecid-0001"));
      assertEquals(0, host.call("ORDERS", carray("v"), 0L, meta).getTperrno());
    }
    finally
    {
      System.clearProperty(CacheFactory.LOG_FORMAT_PROPERTY);
      log.removeHandler(capture);
    }
    // The {ecid} placeholder must be filled with the ECID meta field of the request.
    assertTrue(logged.contains("[ecid-0001] get caching request:put on OrdersE"), logged.toString());
    assertTrue(logged.contains("[ecid-0001] put request success"), logged.toString());
  }

  @Test
  void startFailsWithoutAReadableConfigFile() throws Throwable
  {
    Properties p = new Properties();
    p.setProperty("module.server", Tcache4Coherence.class.getName());
    p.setProperty("module.args", "-x");
    p.setProperty("ulog", dir.resolve("ULOG").toString());
    // Arguments without "-f" make boot throw IllegalStateException.
    assertThrows(IllegalStateException.class, () -> new NativeHost(p).boot());

    // No lines and no file at conf: boot throws TuxException.
    assertThrows(TuxException.class, () -> boot());
    host = null;
  }

  @Test
  void unknownCacheAndBadRequests() throws Throwable
  {
    // An empty Coherence name makes getcache on NONE answer TDC_ERR_COHCACHE_NOTEXIST.
    boot("coh.cache.name.ORDERS=OrdersX", "coh.cache.name.NONE=");

    assertTdcError(TDCError.TDC_ERR_COHCACHE_NOTEXIST, req("NONE", "getcache", str("")));
    // A missing CMD field and an unknown command both give TDC_ERR_CMD_INVALID.
    assertTdcError(TDCError.TDC_ERR_CMD_INVALID, req("ORDERS", null, str("")));
    assertTdcError(TDCError.TDC_ERR_CMD_INVALID, req("ORDERS", "freecache", str("")));
    // put without a key in the meta TCM
    assertTdcError(TDCError.TDC_ERR_KEY_INVALID, req("ORDERS", "put", carray("v")));
    // get takes its key from a STRING buffer only
    assertEquals(TPESVCERR, req("ORDERS", "get", carray("k")).getTperrno());
  }

  @Test
  void badPropertyIsRolledBackWithTheMibError() throws Throwable
  {
    boot("coh.cache.name.ORDERS=OrdersP", "options.logging=no", "bogus.key=1");

    // One bad value fails the whole update: TPESVCFAIL, ERRCODE -1 and the text of
    // TDC_ERR_PRO_INVALID. cache.provider stays at tdc4coh, the value getconf shows when the file
    // sets none.
    NativeHost.Reply r = update("new", "cache.provider.ORDERS=p2", "options.logging=maybe");
    assertEquals(TPESVCFAIL, r.getTperrno());
    assertEquals(-1, field(r, ERRCODE));
    assertEquals(TDCError.TDCErrortoStr(TDCError.TDC_ERR_PRO_INVALID), field(r, ERRTEXT));
    assertTrue(text(req("ORDERS", "getconf", str(""))).startsWith("cache.provider.ORDERS=tdc4coh\n"));

    // "replace" is not an accepted mode.
    r = update("replace", "options.logging=yes");
    assertEquals(TDCError.TDCErrortoStr(TDCError.TDC_ERR_PRO_MODE_INVALID), field(r, ERRTEXT));

    // modify of an absent key: the rest is applied and the reply carries the warning
    r = update("modify", "provider.default=x", "options.logging=yes");
    assertEquals(0, r.getTperrno(), r.toString());
    assertEquals(TDCError.TDCErrortoStr(TDCError.TDC_ERR_PRO_NOTEXISTED), field(r, ERRTEXT));
    Properties saved = confFile();
    assertEquals("yes", saved.getProperty("options.logging"));
    assertNull(saved.getProperty("provider.default"));
    // The rewrite after a successful update also drops bogus.key, which was in the loaded file.
    assertNull(saved.getProperty("bogus.key"));
  }

  @Test
  void failedFirstUpdateRollsBackToTheLoadedConfig() throws Throwable
  {
    boot("coh.cache.name.ORDERS=OrdersF", "cache.provider.ORDERS=p1");

    // A STRING buffer instead of FML32 fails with TPESVCERR, and the loaded provider p1 is kept.
    assertEquals(TPESVCERR, host.admin("TA_TDC_UPDATECFG", str("options.logging=yes")).getTperrno());
    assertTrue(text(req("ORDERS", "getconf", str(""))).startsWith("cache.provider.ORDERS=p1\n"));
  }
}
