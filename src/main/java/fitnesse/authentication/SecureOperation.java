/*
 * A marker interface with no methods; TestResponder subclasses return one from getSecureOperation.
 */
package fitnesse.authentication;

public interface SecureOperation {
}
