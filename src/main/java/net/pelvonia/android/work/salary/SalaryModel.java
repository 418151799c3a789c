/*
 * One salary slip: an id and its month label, parsed from the server's id:month pairs.
 */
package net.pelvonia.android.work.salary;

//工资条
public class SalaryModel {

	String id;
	String F_Month;
	
	public SalaryModel(String id,String f_Month){
		this.id = id;
		this.F_Month = f_Month;
	}
}
