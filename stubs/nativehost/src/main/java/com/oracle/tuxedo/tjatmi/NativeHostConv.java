/*
 * Stand-in for the buffer conversions of the native server process; see the class comment.
 */
package com.oracle.tuxedo.tjatmi;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import weblogic.wtc.jatmi.Ferror;
import weblogic.wtc.jatmi.FldTbl;
import weblogic.wtc.jatmi.TypedBuffer;
import weblogic.wtc.jatmi.TypedFML;
import weblogic.wtc.jatmi.TypedFML32;
import weblogic.wtc.jatmi.TypedXML;
import weblogic.wtc.jatmi.ViewHelper;

/**
 * Stand-in for the buffer conversions of the native server process (Fvftos/Fvstof and
 * tpxmltofml/tpfmltoxml): done plainly by field names. An FML field and a view member match when
 * the field table of the calling thread's context names the field as the member is named; an XML
 * element names its FML field the same way, with the element text as the value (CARRAY values in
 * base64). The FML and view buffers arrive in the byte form of the typed buffers
 * (TypedBuffer's class comment) and go back as typed buffers. A failure sets the FML error and
 * tperrno of the thread and gives null.
 */
final class NativeHostConv implements TuxATMIConstants, TuxATMIExceptionCode {

	private NativeHostConv() { }

	private static Object fail(int ferror, int tperrno, String why) {
		NativeHostAtmi.ThreadState s = NativeHostAtmi.st();
		s.ferror = ferror;
		s.tperrno = tperrno;
		NativeHostAtmi.userlog("ERROR: buffer conversion failed: " + why);
		return null;
	}

	static String fstrerror(int ferror) {
		switch (ferror) {
		case 0:	return "no error";
		case Ferror.FBADFLD:	return "FBADFLD - bad field id";
		case Ferror.FNOTPRES:	return "FNOTPRES - field occurrence not present";
		case Ferror.FTYPERR:	return "FTYPERR - value not of the field's type";
		case Ferror.FEINVAL:	return "FEINVAL - invalid argument";
		default:	return "unknown FML error " + ferror;
		}
	}

	private static FldTbl[] tables(String fmlType) {
		TuxAppContext ctx = NativeHostAtmi.st().ctx;
		if (null == ctx) {
			return null;
		}
		return "FML32".equals(fmlType) ? ctx.getAppCtxtFML32FldTbls() : ctx.getAppCtxtFML16FldTbls();
	}

	private static TypedBuffer read(byte[] data, String type, String subtype, String fmlType) throws TuxATMITPException {
		FldTbl[] t = tables(fmlType);
		return TuxATMIBufTrans.transByteArrayToJavaTypedBuffer(data, type, subtype, null, t, t);
	}

	/** The fields of an FML byte form, in its order: field id to its occurrences. */
	private static Map<Integer, List<Object>> fields(byte[] form) throws Exception {
		Map<Integer, List<Object>> m = new LinkedHashMap<Integer, List<Object>>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(form));
		for (int n = in.readInt(); n > 0; n--) {
			int fldid = in.readInt();
			Object v;
			switch (in.readUnsignedByte()) {
			case 0: v = in.readShort(); break;
			case 1: v = in.readInt(); break;
			case 2: v = in.readChar(); break;
			case 3: v = in.readFloat(); break;
			case 4: v = in.readDouble(); break;
			case 5:
			case 6:
				int len = in.readInt();
				byte[] b = new byte[Math.max(0, len)];
				in.readFully(b);
				v = b;
				break;
			default:
				throw new Ferror(Ferror.FTYPERR, "unknown value in FML buffer");
			}
			m.computeIfAbsent(fldid, k -> new ArrayList<Object>()).add(v);
		}
		return m;
	}

	private static int fieldType(int fldid, String fmlType) {
		return "FML32".equals(fmlType) ? (fldid >>> TuxMetaTcmUtil.FTSHIFT32) & TuxMetaTcmUtil.FTMASK32 : (fldid >>> 13) & 7;
	}

	/** A value as the FML field of this type holds it. */
	private static Object toField(Object v, int type) {
		if (v instanceof byte[] && 5 == type) {
			return new String((byte[]) v, StandardCharsets.UTF_8);
		}
		if (v instanceof String) {
			String s = ((String) v).trim();
			switch (type) {
			case 0: return Short.valueOf(s);
			case 1: return Integer.valueOf(s);
			case 2: return s.isEmpty() ? '\0' : ((String) v).charAt(0);
			case 3: return Float.valueOf(s);
			case 4: return Double.valueOf(s);
			case 6: return Base64.getDecoder().decode(s);
			default: return v;
			}
		}
		if (v instanceof Character && 2 != type) {
			return toField(String.valueOf(v), type);
		}
		if (v instanceof Long) {
			return Integer.valueOf(((Long) v).intValue());
		}
		return v;
	}

	/** A value as a view member of this class holds it. */
	private static Object toMember(Object v, Class<?> c) {
		if (v instanceof byte[] && String.class == c) {
			return new String((byte[]) v, StandardCharsets.UTF_8);
		}
		if (v instanceof Number) {
			Number n = (Number) v;
			if (short.class == c) return n.shortValue();
			if (int.class == c) return n.intValue();
			if (long.class == c) return n.longValue();
			if (float.class == c) return n.floatValue();
			if (double.class == c) return n.doubleValue();
			if (String.class == c) return n.toString();
		}
		if (v instanceof Character && String.class == c) {
			return v.toString();
		}
		if (v instanceof String && char.class == c) {
			return ((String) v).isEmpty() ? '\0' : ((String) v).charAt(0);
		}
		return v;
	}

	private static List<Field> members(Object view) {
		List<Field> list = new ArrayList<Field>();
		for (Class<?> c = view.getClass(); null != c && Object.class != c; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (0 == (f.getModifiers() & (Modifier.STATIC | Modifier.TRANSIENT)) && !f.isSynthetic()) {
					f.setAccessible(true);
					list.add(f);
				}
			}
		}
		return list;
	}

	private static int fldid(FldTbl[] t, String name) {
		if (null != t) {
			for (FldTbl tbl : t) {
				int id = (null == tbl) ? -1 : tbl.Fldid(name);
				if (-1 != id) {
					return id;
				}
			}
		}
		return -1;
	}

	private static String fname(FldTbl[] t, int fldid) {
		if (null != t) {
			for (FldTbl tbl : t) {
				String name = (null == tbl) ? null : tbl.Fname(fldid);
				if (null != name) {
					return name;
				}
			}
		}
		return null;
	}

	/** Fvftos: a new view buffer filled from the FML fields of the same names. */
	static Object fmlToView(byte[] fml, String fmlType, String vname) {
		try {
			TypedBuffer view = ViewHelper.getInstance().newViewInstance(vname);
			if (null == view) {
				return fail(Ferror.FEINVAL, TPEINVAL, "no view named " + vname);
			}
			FldTbl[] t = tables(fmlType);
			Map<Integer, List<Object>> src = fields(fml);
			for (Field f : members(view)) {
				List<Object> occ = src.get(fldid(t, f.getName()));
				if (null == occ) {
					continue;
				}
				Class<?> c = f.getType();
				if (c.isArray() && byte[].class != c) {
					Object a = f.get(view);
					if (null == a) {
						a = Array.newInstance(c.getComponentType(), occ.size());
						f.set(view, a);
					}
					for (int i = 0; i < occ.size() && i < Array.getLength(a); i++) {
						Array.set(a, i, toMember(occ.get(i), c.getComponentType()));
					}
				} else {
					f.set(view, toMember(occ.get(0), c));
				}
			}
			return view;
		} catch (Exception ex) {
			return fail(Ferror.FTYPERR, TPESYSTEM, ex.toString());
		}
	}

	/**
	 * Fvstof: the view's members into an FML buffer (a new one when fml is null), by mode: 0 or
	 * FUPDATE replaces occurrences, FCONCAT adds them, FJOIN updates the occurrences both have and
	 * deletes the rest, FOJOIN updates the occurrences both have and keeps the rest.
	 */
	static Object viewToFml(byte[] fml, byte[] view, String fmlType, String vname, int mode) {
		try {
			String viewType = "FML32".equals(fmlType) ? "VIEW32" : "VIEW";
			TypedBuffer v = read(view, viewType, vname, fmlType);
			FldTbl[] t = tables(fmlType);
			Map<Integer, List<Object>> dest = (null == fml) ? new LinkedHashMap<Integer, List<Object>>() : fields(fml);
			TypedBuffer out = (null == fml) ? ("FML32".equals(fmlType) ? new TypedFML32(t) : new TypedFML(t))
				: read(fml, fmlType, null, fmlType);
			Map<Integer, List<Object>> src = new LinkedHashMap<Integer, List<Object>>();
			for (Field f : members(v)) {
				int id = fldid(t, f.getName());
				Object val = f.get(v);
				if (-1 == id || null == val) {
					continue;
				}
				List<Object> occ = new ArrayList<Object>();
				if (val.getClass().isArray() && !(val instanceof byte[])) {
					for (int i = 0; i < Array.getLength(val); i++) {
						occ.add(toField(Array.get(val, i), fieldType(id, fmlType)));
					}
				} else {
					occ.add(toField(val, fieldType(id, fmlType)));
				}
				src.put(id, occ);
			}
			for (Map.Entry<Integer, List<Object>> e : src.entrySet()) {
				int id = e.getKey();
				List<Object> occ = e.getValue();
				int have = dest.containsKey(id) ? dest.get(id).size() : 0;
				for (int i = 0; i < occ.size(); i++) {
					if (FCONCAT == mode) {
						fchg(out, id, have + i, occ.get(i));
					} else if ((FJOIN != mode && FOJOIN != mode) || i < have) {
						fchg(out, id, i, occ.get(i));
					}
				}
				if (FJOIN == mode) {
					for (int i = have - 1; i >= occ.size(); i--) {
						fchg(out, id, i, null);
					}
				}
			}
			if (FJOIN == mode) {
				for (Map.Entry<Integer, List<Object>> e : dest.entrySet()) {
					if (!src.containsKey(e.getKey())) {
						for (int i = e.getValue().size() - 1; i >= 0; i--) {
							fchg(out, e.getKey(), i, null);
						}
					}
				}
			}
			return out;
		} catch (Ferror ex) {
			return fail(ex.getFerror(), TPESYSTEM, ex.toString());
		} catch (Exception ex) {
			return fail(Ferror.FTYPERR, TPESYSTEM, ex.toString());
		}
	}

	private static void fchg(TypedBuffer b, int id, int oc, Object v) throws Ferror {
		if (b instanceof TypedFML32) {
			((TypedFML32) b).Fchg(id, oc, v);
		} else {
			((TypedFML) b).Fchg(id, oc, v);
		}
	}

	/**
	 * tpxmltofml: each element below the root (the first element named rtag, if given) sets the
	 * next occurrence of the field of its name.
	 */
	static Object xmlToFml(byte[] xml, String fmlType, String rtag) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setExpandEntityReferences(false);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
			Element root = doc.getDocumentElement();
			if (null != rtag && !rtag.isEmpty()) {
				root = (Element) doc.getElementsByTagName(rtag).item(0);
				if (null == root) {
					return fail(Ferror.FEINVAL, TPEINVAL, "no element " + rtag);
				}
			}
			FldTbl[] t = tables(fmlType);
			TypedBuffer out = "FML32".equals(fmlType) ? new TypedFML32(t) : new TypedFML(t);
			for (Node n = root.getFirstChild(); null != n; n = n.getNextSibling()) {
				if (Node.ELEMENT_NODE != n.getNodeType()) {
					continue;
				}
				int id = fldid(t, n.getNodeName());
				if (-1 == id) {
					return fail(Ferror.FBADFLD, TPEINVAL, "no field named " + n.getNodeName());
				}
				int occ = (out instanceof TypedFML32) ? ((TypedFML32) out).Foccur(id) : ((TypedFML) out).Foccur(id);
				fchg(out, id, occ, toField(n.getTextContent(), fieldType(id, fmlType)));
			}
			return out;
		} catch (Ferror ex) {
			return fail(ex.getFerror(), TPEINVAL, ex.toString());
		} catch (Exception ex) {
			return fail(0, TPEINVAL, ex.toString());
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** tpfmltoxml: one element per field occurrence, named by the field table, below rtag (else the buffer type). */
	static TypedXML fmlToXml(byte[] fml, String fmlType, String rtag) {
		try {
			FldTbl[] t = tables(fmlType);
			String root = (null != rtag && !rtag.isEmpty()) ? rtag : fmlType;
			StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">");
			for (Map.Entry<Integer, List<Object>> e : fields(fml).entrySet()) {
				String name = fname(t, e.getKey());
				if (null == name) {
					fail(Ferror.FBADFLD, TPEINVAL, "no name for field " + e.getKey());
					return null;
				}
				int type = fieldType(e.getKey(), fmlType);
				for (Object v : e.getValue()) {
					String text = (6 == type) ? Base64.getEncoder().encodeToString((byte[]) v)
						: (v instanceof byte[]) ? new String((byte[]) v, StandardCharsets.UTF_8) : String.valueOf(v);
					sb.append('<').append(name).append('>').append(escape(text)).append("</").append(name).append('>');
				}
			}
			sb.append("</").append(root).append(">\n");
			byte[] b = sb.toString().getBytes(StandardCharsets.UTF_8);
			TypedXML x = new TypedXML(b.length);
			System.arraycopy(b, 0, x.xmlarray, 0, b.length);
			return x;
		} catch (Exception ex) {
			fail(0, TPEINVAL, ex.toString());
			return null;
		}
	}
}
