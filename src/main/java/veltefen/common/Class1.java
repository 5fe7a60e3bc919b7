/*
 * Declares an empty public class with no fields, constructors or methods.
 */
package veltefen.common;

public class Class1 {

}
