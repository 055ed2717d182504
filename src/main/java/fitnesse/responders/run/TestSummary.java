/*
 * Plain counters for one run's outcomes: right, wrong, ignored and exception rows.
 */
package fitnesse.responders.run;

public class TestSummary {
	public int right;
	public int wrong;
	public int ignores;
	public int exceptions;

	public TestSummary(int right, int wrong, int ignores, int exceptions) {
		this.right = right;
		this.wrong = wrong;
		this.ignores = ignores;
		this.exceptions = exceptions;
	}
}
