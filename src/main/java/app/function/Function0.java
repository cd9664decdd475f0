/*
 * Callback contract that takes no arguments and returns an Object.
 */
package app.function;

public interface Function0 extends kotlin.Function {

   Object invoke();
}
