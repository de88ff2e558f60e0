/*
 * Stand-in for the outside ATMI library (package weblogic.wtc.jatmi), which no registry serves.
 * Written from this project's callers; only the members they use.
 */
package weblogic.wtc.jatmi;

/**
 * FML (16-bit) buffer. A field id is 16 bits: the field type in the top 3 and the field number in
 * the 13 below, so (5 << 13) | 100 is string field 100.
 */
public class TypedFML extends FmlFields
{
	public TypedFML()
	{
		super((FldTbl[]) null);
	}

	public TypedFML(FldTbl table)
	{
		super(new FldTbl[] { table });
	}

	public TypedFML(FldTbl[] tables)
	{
		super(tables);
	}

	public TypedFML(TypedFML b)
	{
		super(b);
	}

	int fieldType(int fldid)
	{
		return (fldid >>> 16) != 0 || (fldid & 0x1fff) == 0 ? -1 : fldid >>> 13;
	}

	public String getType()
	{
		return "FML";
	}
}
