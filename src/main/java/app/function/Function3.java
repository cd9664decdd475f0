/*
 * Three-argument callback contract whose arguments and result are untyped Objects.
 */
package app.function;

public interface Function3 extends kotlin.Function {

   Object invoke(Object first, Object second, Object third);
}
