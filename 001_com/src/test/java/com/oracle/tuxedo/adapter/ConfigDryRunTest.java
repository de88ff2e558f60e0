package com.oracle.tuxedo.adapter;

import static com.oracle.tuxedo.adapter.AdapterTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import javax.xml.XMLConstants;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.SchemaFactory;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The configuration dry run: TuxedoConfigParser's main on a config file and the schema, in this
 * JVM, activating every section through the configuration manager (no adapter is started).
 */
class ConfigDryRunTest
{
	private static final File SCHEMA = new File("src/main/resources/tja.xsd");
	private File dir;

	@BeforeEach
	void makeDir() throws Exception
	{
		dir = tempDir("dryrun");
	}

	/** The activated configuration goes, as the adapter's stop leaves it. */
	@AfterEach
	void cleanUp()
	{
		ConfigurationManager.getInstance().shutdown();
		ServiceManager.getInstance(true).shutdown();
	}

	/** Every section of a config (valid against the schema) is activated. */
	@Test
	void activatesEverySection() throws Exception
	{
		File cfg = config(dir, "dm.xml",
			"<Resources>" + el("TpusrFile", "tpusr") + el("RemoteMBEncoding", "UTF-8") + "</Resources>",
			lap("LA", "DOMA", 7101), rap("RB", "DOMB", 7102, el("AllowAnonymous", true), el("DefaultApplicationKey", 5)),
			profile("p", "ON_STARTUP", el("Security", "DM_PW"), el("RetryInterval", 7), el("MaxRetries", 3),
				el("MinEncryptBits", 40), el("MaxEncryptBits", 128), el("KeepAlive", 2), el("KeepAliveWait", 4)),
			session("s", "LA", "RB", "p", passwordPair("lpw", "rpw", null, null)),
			"<Import name=\"TOUPPER\" trantime=\"20\" autotran=\"true\">" + el("RemoteName", "UPPER") + el("SessionName", "s")
				+ el("LoadBalancing", "RANDOM") + "</Import>",
			exp("TOLOWER", "s", "com.oracle.tuxedo.test.MyTolower"));
		SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(SCHEMA).newValidator()
			.validate(new StreamSource(cfg));

		TuxedoConfigParser.main(new String[] { cfg.getPath(), SCHEMA.getPath() });

		ConfigurationManager cm = ConfigurationManager.getInstance();
		assertEquals("UTF-8", cm.getDMResources().getRemoteMBEncoding());
		assertEquals("DOMA", cm.getLocalAccessPointByName("LA", null).getAccessPointId());
		assertTrue(cm.getRemoteAccessPointByName("RB", null).getAllowAnonymous());
		assertEquals(7, cm.getSessionProfileByName("p", null).getRetryInterval());
		assertEquals(40, cm.getSessionProfileByName("p", null).getMinEncryptBits());
		assertEquals("RB", cm.getSessionByName("s", null).getRemoteAccessPointName());
		assertNotNull(cm.getSessionByName("s", null).getDomainPassword(1), "password pair");
		assertEquals("UPPER", cm.getImportByName("TOUPPER").getRemoteName());
		assertFalse(ServiceManager.getServiceGroupByName("TOUPPER").isEmpty(), "import routed to the session");
		assertNotNull(ServiceManager.getExportedServiceBySession("TOLOWER", "s"));
	}

	/** Deactivating resources when none are active (the second time) does nothing. */
	@Test
	void deactivatesNoResources()
	{
		ConfigurationManager cm = ConfigurationManager.getInstance();
		cm.deactivateResources();
		cm.deactivateResources();
	}

	/** A value out of its range fails the schema when the file is parsed, and processing stops there. */
	@Test
	void reportsBadValue() throws Exception
	{
		File cfg = config(dir, "bad.xml", lap("LA", "DOMA", 7101), rap("RB", "DOMB", 7102),
			profile("p", "ON_STARTUP", el("MinEncryptBits", 33)), session("s", "LA", "RB", "p"));
		try (LogCapture log = new LogCapture()) {
			TuxedoConfigParser.main(new String[] { cfg.getPath(), SCHEMA.getPath() });
			assertFalse(log.matching("Configuration file could not be parsed").isEmpty(), log.toString());
			assertFalse(log.matching("processing stopped").isEmpty(), log.toString());
		}
		assertNull(ConfigurationManager.getInstance().getSessionByName("s", null), "nothing after the bad section");
	}
}
