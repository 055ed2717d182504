/*
 * An empty marker interface with no methods to implement.
 */
package fitnesse.responders.run;

public interface TestSystem {
}
