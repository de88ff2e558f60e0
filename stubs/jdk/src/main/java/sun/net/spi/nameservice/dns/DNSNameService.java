/*
 * Stand-in for the JDK 8 class sun.net.spi.nameservice.dns.DNSNameService (the DNS name service
 * provider of the JDK's extension class path), gone since Java 9. 003_tjatmi names it only in
 * TuxAppSvrClassLoader.main, to print the class loader that loads it; it does no name lookup.
 */
package sun.net.spi.nameservice.dns;

public final class DNSNameService {

	private DNSNameService() {
	}
}
