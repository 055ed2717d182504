/*
 * An empty SecureOperation that adds no behavior of its own.
 */
package fitnesse.authentication;

public class SecureTestOperation implements SecureOperation {
}
