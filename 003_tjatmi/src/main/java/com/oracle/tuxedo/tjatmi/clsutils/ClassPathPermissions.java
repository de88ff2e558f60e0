package com.oracle.tuxedo.tjatmi.clsutils;

import java.io.File;
import java.io.FilePermission;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.util.Enumeration;

/**
 * Read permissions for the class-path entries: a directory with everything below it, a file
 * (jar or zip) by itself. The code base is the first entry.
 */
public class ClassPathPermissions extends PermissionCollection {

	private Permissions perms = new Permissions();
	private URL codeBase = null;

	public ClassPathPermissions(File[] cp) throws MalformedURLException {
		if (null == cp) {
			return;
		}
		for (File f : cp) {
			String path = f.getAbsolutePath();

			if (f.isDirectory()) {
				perms.add(new FilePermission(path, "read"));
				path = path + File.separator + "-";
			}
			perms.add(new FilePermission(path, "read"));
			if (null == codeBase) {
				codeBase = f.toURI().toURL();
			}
		}
	}

	public URL getCodeBase() {
		return codeBase;
	}

	@Override
	public void add(Permission permission) {
		if (isReadOnly()) {
			throw new SecurityException("ERROR: ClassPathPermissions is read-only.");
		}
		perms.add(permission);
	}

	@Override
	public boolean implies(Permission permission) {
		return perms.implies(permission);
	}

	@Override
	public Enumeration<Permission> elements() {
		return perms.elements();
	}
}
