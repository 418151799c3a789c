/*
 * Mode constants that decide whether the household list opens records for viewing or for editing.
 */
package net.pelvonia.android.work.destitutefamilies;

public class DestituteFamiliyListType
{		
	// 查看贫困户
	public static final int FAMILY_INFO_VIEW = 0;
	// 编辑贫困户
	public static final int FAMILY_INFO_EDITE = 1;	

}
