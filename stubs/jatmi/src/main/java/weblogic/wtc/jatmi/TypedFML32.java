/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

/**
 * FML32 buffer. A field id holds the field type in bits 25 and up and the field number in the
 * 25 bits below, so (5 << 25) | 100 is string field 100.
 */
public class TypedFML32 extends FmlFields
{
	public TypedFML32()
	{
		super((FldTbl[]) null);
	}

	public TypedFML32(FldTbl table)
	{
		super(new FldTbl[] { table });
	}

	public TypedFML32(FldTbl[] tables)
	{
		super(tables);
	}

	public TypedFML32(TypedFML32 b)
	{
		super(b);
	}

	int fieldType(int fldid)
	{
		return (fldid & 0x1ffffff) == 0 ? -1 : (fldid >>> 25) & 63;
	}

	public String getType()
	{
		return "FML32";
	}
}
