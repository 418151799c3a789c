/*
 * Outcome of a salary download, built by SalaryDownTask and passed to onPostExecute.
 */
package net.pelvonia.android.work.salary;

import java.util.List;

public class SalaryResultSet {

	/**
	 * -1 means no usable network, 0 means a request was attempted without a 200 reply, and 1 means
	 * HTTP 200.
	 */
	public int resultCode = -1;

	public List<SalaryModel> salaryList;
}
