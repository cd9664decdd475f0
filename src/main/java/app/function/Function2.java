/*
 * Two-argument callback contract that returns an Object result.
 */
package app.function;

public interface Function2 extends kotlin.Function {

   Object invoke(Object first, Object second);
}
