/*
 * The result of one household-list download: a status resultCode, the page of records, and
 * pageSize. pageSize stays -1 unless it is set, and the list activity compares each page's row
 * count against it to detect the last page.
 */
package net.pelvonia.android.work.destitutefamilies;

import java.util.List;

public class DestituteFamilyResultSet 
{
	public int pageSize = -1;	
	public TableInfo tableInfo;
	public List<Attribute> attrList;
	public List<Community> communityList;
	public List<DestituteFamilyModel> resultList;	
	public int resultCode;
	
	public class Attribute  
	{
		String id;
		String value;
	}
	
	public class Community  
	{
		String id;
		String name;
	}

}
